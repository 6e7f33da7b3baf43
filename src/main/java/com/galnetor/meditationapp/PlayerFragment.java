/*
 * Plays a list of audio entries through one MediaPlayer shared in the static field
 * MainActivity.mplayer, with MainActivity.trackNumber as the index of the current entry. When the
 * view is created, a player left from earlier is reconnected to the seek bar and play button. The
 * list is then built from the settings JSON and the current track. The play button calls
 * playMedia, which either builds, prepares and starts a player for the entry or toggles pause and
 * resume on the existing one. A Timer copies the position to the seek bar once a second, and Stop,
 * back, completion and view teardown cancel it.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Keeps no player of its own: every method reads and writes the MainActivity fields, so a new
 * instance of this fragment can pick up audio started by an earlier one.
 */
public class PlayerFragment extends Fragment {
	
	/**
	 * Root view saved in onCreateView; every findViewById lookup goes through it, so no method
	 * below may run before the view exists.
	 */
	private View fragmentView;
	/**
	 * Replaced each time a tick task is scheduled and cancelled by Stop, completion, back and
	 * teardown.
	 */
	private Timer timer;
	/**
	 * Only reached through its getter and setter; nothing here displays it.
	 */
	private String trackLabel;
	/**
	 * Used as the current track when MainActivity.currentTrack is still null as the view is
	 * created.
	 */
	private StoreListing downloadedTrack;
	private Settings settings;
	/**
	 * Play order is the optional intro, then the main track, then the optional wakeup, so it holds
	 * one to three paths.
	 */
	private ArrayList<String> trackList;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container,
	         Bundle savedInstanceState) {
		   // attachToRoot is false because the fragment manager adds the returned view to the
		   // container itself.
		   View view = inflater.inflate(R.layout.fragment_player, container, false);
	       fragmentView = view;
	       return view;
	   }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	
	//Set typeface
    Typeface typefaceFont = Typeface.createFromAsset(fragmentView.getContext().getAssets(), "fonts/GOTHIC.TTF");
    Typeface typefacetrebuc = Typeface.createFromAsset(fragmentView.getContext().getAssets(),"fonts/trebucit.ttf");
    
    
	//***
	//Player GUI Section
    TextView txtViewTrackLabel = (TextView) fragmentView.findViewById(R.id.textViewPlayerTrackLabel);
    txtViewTrackLabel.setTypeface(typefaceFont);
    TextView txtViewTrackTime = (TextView) fragmentView.findViewById(R.id.textView_Player_Time);
    txtViewTrackTime.setTypeface(typefacetrebuc);
    TextView txtViewDuration = (TextView) fragmentView.findViewById(R.id.textView_Player_TotalTime);
    txtViewDuration.setTypeface(typefacetrebuc);
    
    //set the audio playing icon to be invisible
    final ImageView imgView_SpeakerIcon = (ImageView) fragmentView.findViewById(R.id.imgView_player_speaker);
    imgView_SpeakerIcon.setVisibility(View.INVISIBLE);
    
    
    
    
    //Initialise the progress bar as disabled
	SeekBar progressBar = (SeekBar) fragmentView.findViewById(R.id.progressBarPlayer);
	// The seek bar stays inert until there is a player to seek.
	progressBar.setClickable(false);
	progressBar.setFocusable(false);
	progressBar.setEnabled(false);
	
	final Button btnPlay = (Button) fragmentView.findViewById(R.id.btn_ScreenPlay);
	
	    // MediaPlayer already exists
	    if (MainActivity.mplayer != null)
	    {
	    	// The seek bar in this new view has no listener yet, so one is attached here for a
	    	// player that survived from an earlier view.
	    	progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	               // Progress is in seconds because the maximum is the duration in seconds; 90
	               // becomes a seek to 90000 ms.
	               int seconds = seekBar.getProgress();
	               MainActivity.mplayer.seekTo(seconds*1000);
	            }
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {}
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress,
	                  boolean fromUser) {                 
	            	 // Shows seconds as m:ss; for 125, 125/60 gives 2 and 125%60 gives 5, padded
	            	 // to "05", so "2:05".
	            	 txtViewTrackTime.setText(String.valueOf((int) Math.floor(progress/60)) + ":" +
	            			 String.format("%02d", progress % 60));
	            }
	          });
	    	
	    	// The button shows the action the next press will take, so a playing track shows the
	    	// pause image.
	    	if( MainActivity.mplayer.isPlaying() == true ){
		  		imgView_SpeakerIcon.setVisibility(View.VISIBLE);
		  		btnPlay.setBackgroundResource(R.drawable.player_button_screen_pause);
		  	}else{
		  		imgView_SpeakerIcon.setVisibility(View.INVISIBLE);
		  		btnPlay.setBackgroundResource(R.drawable.player_button_screen_play);
		  	}
	    	
	    	// Integer division turns milliseconds into whole seconds; 185400 ms gives 185, shown
	    	// as "3:05".
	    	int duration = Math.round(MainActivity.mplayer.getDuration()/1000);
	    	
			progressBar.setMax(duration);
			txtViewDuration.setText(String.valueOf((int) Math.floor(duration/60)) + ":" + 
					String.format("%02d", duration % 60));
			
			progressBar.setClickable(true);
			progressBar.setFocusable(true);
			progressBar.setEnabled(true);
			
			// Runs on the timer's thread once a second, first at once; a position of 61500 ms
			// becomes progress 61. The null check covers a player dropped between ticks, and any
			// exception is printed so the timer keeps running.
			TimerTask task = new TimerTask(){
				@Override
				public void run() {
					try {
						if(MainActivity.mplayer != null){
							progressBar.setProgress((int) (MainActivity.mplayer.getCurrentPosition()/1000.0));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			};
			
			// Stored in the field so that Stop and the lifecycle methods can cancel it.
			this.timer = new Timer();
			this.timer.scheduleAtFixedRate(task, 0, 1000);
			
	    }
		   
		   //Retrieve the settings from the JSON file
	    	settings = this.getSettingsFromJson(MainActivity.settingsFilename);
	    	// Rebuilt each time the view is created, so changed settings take effect the next time
	    	// the player screen is shown.
	    	trackList = new ArrayList<String>();
	    	
	    	// getSettingsFromJson returns a Settings object even when the file can't be read or
	    	// parsed, and the flags then keep whatever values that object starts with.
	    	if(settings.isIntroduction()==true){
	    		trackList.add(MainActivity.introTrackFilepath);
		    }
		    
	    	if(MainActivity.currentTrack == null){
	    		MainActivity.currentTrack = downloadedTrack;
	    	}
	    	
	    	// The "tracks/" prefix is what playMedia looks for to open the file from assets; a
	    	// downloaded file name without it is opened from the app's files directory.
	    	if(MainActivity.currentTrack.isShippedTrack() == true){
	    		trackList.add("tracks/"+MainActivity.currentTrack.getFilename());
	    	}else{
	    		trackList.add(MainActivity.currentTrack.getFilename());
	    	}
		    
		    if(settings.isWakeup()==true){
		    	trackList.add(MainActivity.wakeupTrackFilepath);
		    }
		    
		    if(MainActivity.currentTrack != null){txtViewTrackLabel.setText(MainActivity.currentTrack.getHeading());}
		    Log.e("PlayerFragment",  "Total tracks = " + trackList.size() );
	    
	    //Set the clickListener for the starting the audio playback
	    btnPlay.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	           try {
	        		// When a player already exists, playMedia only toggles pause and ignores the
	        		// path, so this press picks up the entry only when there is no player.
	        		playMedia(trackList.get(MainActivity.trackNumber));
			   } catch (Exception e) {
					e.printStackTrace();
			  }
	        }
	     });
	    
	    Button btnStop = (Button) fragmentView.findViewById(R.id.btn_ScreenStop);
	    btnStop.setOnClickListener(new View.OnClickListener(){
		        @Override
		        public void onClick(View v) {
		        	// Stop does nothing when there is no player. The timer is cancelled before the
		        	// release, so no further tick reads the player being released.
		        	if(MainActivity.mplayer != null){
			        	timer.cancel();
						MainActivity.mplayer.stop();
						MainActivity.mplayer.release();
						MainActivity.mplayer=null;
			        	
			        	ProgressBar progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBarPlayer);
			        	progressBar.setProgress(0);
			        	TextView txtViewTrackTime = (TextView) fragmentView.findViewById(R.id.textView_Player_Time);
			        	txtViewTrackTime.setText("0:00");
			        	Button btnPlay = (Button) fragmentView.findViewById(R.id.btn_ScreenPlay);
			        	btnPlay.setBackgroundResource(R.drawable.player_button_screen_play);
			        	imgView_SpeakerIcon.setVisibility(View.INVISIBLE);
			        	progressBar.setClickable(false);
			        	progressBar.setFocusable(false);
			        	progressBar.setEnabled(false);
			        	// The next play press starts from the first entry, which is the intro when
			        	// that is enabled.
			        	MainActivity.trackNumber = 0;
		        	}
		        }
		    });
	  	
		//***
		//Update the Main GUI heading if the main fragment is visible
		
		Fragment fragmentMain = getFragmentManager().findFragmentByTag("MainFragment");
		 // instanceof also rules out a null result when no fragment has that tag.
		 if (fragmentMain instanceof MainFragment && fragmentMain.isVisible()) {
			TextView txtViewHeading= (TextView)fragmentMain.getView().findViewById(R.id.textViewHeader);
			txtViewHeading.setText(fragmentMain.getResources().getString(R.string.main_heading_play_audio));
		 }
		 
	}
	
	//Start Media playback by passing in filename to play
	//Audio can be located in assets dir or downloaded from store into the app's files dir
	public void playMedia(String filename){
		// Views are looked up again on every call because this is also reached from the completion
		// listener of a previous player.
		final Button btnPlay = (Button) fragmentView.findViewById(R.id.btn_ScreenPlay);
		final TextView progressText = (TextView) fragmentView.findViewById(R.id.textView_Player_Time);
	  	final ImageView imgView_SpeakerIcon = (ImageView) fragmentView.findViewById(R.id.imgView_player_speaker);
		
	    // Mediaplayer is NULL
	    if (MainActivity.mplayer == null)
	    {
	    	
	    	// A new player is built only when none exists; otherwise the call falls through to the
	    	// pause and resume toggle below.
	    	MainActivity.mplayer = new MediaPlayer();
	    	
	    	SeekBar progressBar = (SeekBar) fragmentView.findViewById(R.id.progressBarPlayer);
			progressBar.setClickable(true);
			progressBar.setFocusable(true);
			progressBar.setEnabled(true);
	    	
	    	imgView_SpeakerIcon.setVisibility(View.VISIBLE);
	    	btnPlay.setBackgroundResource(R.drawable.player_button_screen_pause);
	    	
		    	try
		        {
		    	    //Check to see if shipped or website downloaded load file:
		    	    if(filename.contains("tracksintro/") == true || filename.contains("tracks/") == true){
		    	    	// A path containing "tracksintro/" or "tracks/", such as "tracks/x.mp3",
		    	    	// is opened from assets as an offset and length within a descriptor. Any
		    	    	// other path is a file name inside the files directory.
		    	    	AssetFileDescriptor descriptor = fragmentView.getContext().getApplicationContext().getAssets().openFd(filename);
			            	MainActivity.mplayer.setDataSource(descriptor.getFileDescriptor(), 
			            			descriptor.getStartOffset(), 
			            			descriptor.getLength());
			              descriptor.close();
		    	    }else{
		    	    	File file = new File(fragmentView.getContext().getFilesDir(), filename );
		    	    	
	            		// The stream is opened only to get its descriptor and is closed once
	            		// setDataSource has returned.
	            		FileInputStream is = new FileInputStream(file);
	            		MainActivity.mplayer.setDataSource(is.getFD());
	            		is.close();
		    	    }
		    	    
		    	    
			         // prepare is synchronous and blocks the calling thread until the file is
			         // ready; getDuration is read only after it returns.
			         MainActivity.mplayer.prepare();
			         
			         TextView txtViewTotalTime = (TextView) fragmentView.findViewById(R.id.textView_Player_TotalTime);
			    	
			         int duration = Math.round(MainActivity.mplayer.getDuration()/1000);
			         
			    	 txtViewTotalTime.setText(String.valueOf((int) Math.floor(duration/60)) + ":" + 
			    			String.format("%02d", duration % 60));
			    	
			    	final SeekBar progressBar1 = (SeekBar) fragmentView.findViewById(R.id.progressBarPlayer);
			    	// The maximum in seconds matches the whole-second progress the timer task
			    	// writes.
			    	progressBar1.setMax(duration);
			    	
				  	// Installed here as well because the seek bar may never have had a listener
				  	// when no player existed at view creation. Unlike the one in onViewCreated,
				  	// this listener checks for a null player before seeking.
				  	progressBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			            @Override
			            public void onStopTrackingTouch(SeekBar seekBar) {
			               int seconds = seekBar.getProgress();
			               if(MainActivity.mplayer != null){
			            	   MainActivity.mplayer.seekTo(seconds*1000);
			               }
			            }
			            @Override
			            public void onStartTrackingTouch(SeekBar seekBar) {}
			            @Override
			            public void onProgressChanged(SeekBar seekBar, int progress,
			                  boolean fromUser) {                 
			            	progressText.setText(String.valueOf((int) Math.floor(progress/60)) + ":" +
			            			 String.format("%02d", progress % 60));
			            }
			          });
			  	
			  	
			  		// On completion the player is released and dropped and the index advanced. The next entry
			  		// is then played through playMedia, which builds a new player because mplayer
			  		// is null. After the last entry the index returns to 0, so the next press
			  		// starts the list again.
			  		MainActivity.mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			  		    @Override
			  		    public void onCompletion(MediaPlayer mp) {
			  		    	btnPlay.setBackgroundResource(R.drawable.player_button_screen_play);
			  		    	//Make previous track stop, then play the next one in the list
			  		    	timer.cancel();
			  			   MainActivity.mplayer.stop();
			  			   MainActivity.mplayer.release();
				  		   MainActivity.mplayer = null;
			  		       MainActivity.trackNumber++;
		  		    		// With three entries, trackNumber becomes 3 after index 2 completes,
		  		    		// which is not below 3, so it goes back to 0 and nothing plays.
		  		    		if(MainActivity.trackNumber < trackList.size() ){
		  		    			Log.e("PlayerFragment",  "Track number = " + MainActivity.trackNumber );
		  				    	try {
		  				    		playMedia( trackList.get( MainActivity.trackNumber )  );
		  				    	} catch (Exception e) {
		  						e.printStackTrace();
		  				    	}
		  		    		}else{
		  		    			MainActivity.trackNumber = 0;
		  		    		}
  		    			
  		    				
			  		    }
			  		});
			  		


			         // Playback starts only after the completion listener is set, so the end of
			         // even a very short file moves on to the next entry.
			         MainActivity.mplayer.start();
			  		
					TimerTask task = new TimerTask(){
						@Override
						public void run() {
							try {
								 
								if(MainActivity.mplayer != null){
									progressBar1.setProgress((int) (MainActivity.mplayer.getCurrentPosition()/1000.0));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					};
					
					// A cancelled java.util.Timer can't take new tasks, so every start gets a
					// fresh one.
					timer = new Timer();
					timer.scheduleAtFixedRate(task, 0, 1000);
		        } catch (IOException e) {
			         e.printStackTrace();
			         // A file that can't be played leaves no player behind, so a later press starts afresh
			         MainActivity.mplayer.release();
			         MainActivity.mplayer = null;
			    }
	    	
	    }else{
	    		// With an existing player, the same button pauses a playing track and resumes a
	    		// paused one, and the icons are updated to match.
	    		if(MainActivity.mplayer.isPlaying() == true){
	  			
	    			MainActivity.mplayer.pause();
	    			btnPlay.setBackgroundResource(R.drawable.player_button_screen_play);
	    			imgView_SpeakerIcon.setVisibility(View.INVISIBLE);
	    			
	    		}else{
	  		  		
	    			MainActivity.mplayer.start();
	    			btnPlay.setBackgroundResource(R.drawable.player_button_screen_pause);
	    			imgView_SpeakerIcon.setVisibility(View.VISIBLE);
	    			
	    		}
	    }
	}
	 /**
	  * Only the timer stops here. The player is not released, so audio keeps playing and a later
	  * view reconnects to it in onViewCreated.
	  */
	 @Override
	 public void onDestroy() {
		    super.onDestroy();
		    if(this.timer != null){timer.cancel();}
		  }
	 
	 //Make the timer stop
	 @Override
	 public void onDestroyView() {
	    super.onDestroyView();
	    if(this.timer != null){timer.cancel();}
	}
	 
	 /**
	  * Reads the whole settings file from the files directory and parses it as one JSON object. If
	  * reading fails, the partly built or empty text is still parsed. If a key is missing, the
	  * keys read before it are kept: without "Wakeup", Introduction is set but Wakeup and
	  * PlayCount are not.
	  */
	 private Settings getSettingsFromJson(String settingsFilename) {
			Settings settings = new Settings();
			StringBuilder objectStringBuilder = new StringBuilder();
			try {
				File file = new File(fragmentView.getContext().getFilesDir(), settingsFilename);
				InputStream instr = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						instr, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// A space takes the place of each line break, so tokens on adjacent lines stay
					// apart.
					objectStringBuilder.append(line).append(' ');
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			String jsonString = objectStringBuilder.toString();
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				settings.setIntroduction(jsonObj.getBoolean("Introduction"));
				settings.setWakeup(jsonObj.getBoolean("Wakeup"));
				settings.setPlayCount(jsonObj.getInt("PlayCount"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return settings;
		}
	 
	 //Called when top level activity detects an onBackPressed
	 public void onBackPressed(){
		 Log.e("PlayerFragment","onBackPressed");
		 if(this.isVisible()){
			Log.e("PlayerFragment","onBackPressed - Stopping Audio playback!");
			if(this.timer != null){timer.cancel();}
			if(MainActivity.mplayer != null){
				MainActivity.mplayer.stop();
				MainActivity.mplayer.release();
				MainActivity.mplayer=null;
			}
			// As after Stop, the next press starts from the first entry
			MainActivity.trackNumber = 0;
		 } 
	 }
	 
	 /**
	  * Changes only the button and the speaker icon, not the player, for code elsewhere that
	  * pauses playback.
	  */
	 public void updateGuiPause(){
		 Button btnPlay = (Button) fragmentView.findViewById(R.id.btn_ScreenPlay);
		  ImageView imgView_SpeakerIcon = (ImageView) fragmentView.findViewById(R.id.imgView_player_speaker);
		 			btnPlay.setBackgroundResource(R.drawable.player_button_screen_play);
		    			imgView_SpeakerIcon.setVisibility(View.INVISIBLE);
	 }
	 
	 /**
	  * The counterpart for a resume done outside this fragment: shows the pause action and the
	  * speaker icon.
	  */
	 public void updateGuiPlay(){
		 Button btnPlay = (Button) fragmentView.findViewById(R.id.btn_ScreenPlay);
		 ImageView imgView_SpeakerIcon = (ImageView) fragmentView.findViewById(R.id.imgView_player_speaker);
		 btnPlay.setBackgroundResource(R.drawable.player_button_screen_pause);
		 imgView_SpeakerIcon.setVisibility(View.VISIBLE);
	 }
	 
	 public String getTrackLabel() {
		 return trackLabel;
	 }

	 public void setTrackLabel(String trackLabel) {
		 this.trackLabel = trackLabel;
	 }

	public StoreListing getDownloadedTrack() {
		return downloadedTrack;
	}

	public void setDownloadedTrack(StoreListing downloadedTrack) {
		this.downloadedTrack = downloadedTrack;
	}
	
	/**
	 * Replaces the shared player without releasing the old one and without touching the timer or
	 * the seek bar.
	 */
	public void setMplayer(MediaPlayer m){
		MainActivity.mplayer = m;
	}

}
