/*
 * Shows a settings screen with two on/off toggle pairs (introduction and wakeup) and a play-count
 * stepper, all backed by a JSON file in the app's private files directory. When the view is
 * created, the fragment writes a default file if none exists, reads the file into one Settings
 * object, colours the toggles from it and attaches the click listeners. Each click changes that
 * shared Settings object and then rewrites the whole file. Every file helper resolves its path
 * through fragmentView's context, so onCreateView must run before any of them.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {
	/**
	 * Set in onCreateView; supplies the context, resources and view lookups for every helper
	 * below.
	 */
	private View fragmentView;
	/**
	 * Loaded once in onViewCreated; each listener mutates this same object before serializing all
	 * of it.
	 */
	private Settings settings;
	/**
	 * Together with MIN_PLAY_COUNT, this keeps the stepper within 1 to 5 inclusive; a new file
	 * starts at the minimum.
	 */
	private static int MAX_PLAY_COUNT = 5;
	private static int MIN_PLAY_COUNT = 1;

	
	public SettingFragment()
	{
			
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    }

	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		// The view is not attached here (false), because the fragment framework adds the returned
		// view to the container itself.
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		fragmentView = view;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);		
	
		
	     //Check whether settings file exist in the app folder
		File settingsFile = new File(this.fragmentView.getContext().getFilesDir(), MainActivity.settingsFilename);
		//If not exist, then create a new settings file.
		if(!settingsFile.exists()) {
			//create a new file

			try {
				// If creating the file throws, the error is only printed and the read below still
				// runs. Opening the missing file then fails, the text stays empty, parsing fails,
				// and the Settings fields keep false, false, 0 and null, so the label shows 0.
				createNewSettingsFileJson(MainActivity.settingsFilename);
			} catch (Exception e) {
				e.printStackTrace();				
			}
		}
		
		//Get settings from json
		settings = getSettingsFromJson(MainActivity.settingsFilename);
				
		
		final Button btn_off = (Button)fragmentView.findViewById(R.id.btn_Setting_Off);
		final Button btn_on = (Button)fragmentView.findViewById(R.id.btn_Setting_On);	
		
		final Button btn_wakeup_off = (Button)fragmentView.findViewById(R.id.btn_settings_wakeup_off);
		final Button btn_wakeup_on = (Button)fragmentView.findViewById(R.id.btn_settings_wakeup_on);		
		
		final TextView txtViewPlayCount	= (TextView) fragmentView.findViewById(R.id.textView_PlayCount);	
		// This label also holds the stepper's working value, because both arrow listeners parse
		// the count back from it.
		txtViewPlayCount.setText(Integer.toString(settings.getPlayCount()));
		
		// Only the selected half gets a drawable here; the other half keeps whatever background
		// the layout gives it.
		if(settings.isIntroduction()) {
			btn_on.setBackgroundResource(R.drawable.control_right_selected);
		}
		else {
			btn_off.setBackgroundResource(R.drawable.control_left_selected);
		}		
		
		if(settings.isWakeup()) {
			btn_wakeup_on.setBackgroundResource(R.drawable.control_right_selected);
		}		
		else {
			btn_wakeup_off.setBackgroundResource(R.drawable.control_left_selected);
		}
		
		//Introduction off
		btn_off.setOnClickListener(new OnClickListener() {
			// Marks the left half as selected and the right half as unselected, then saves at
			// once, so every tap costs one file write.
			@Override
					public void onClick(View v) 
					{
						btn_off.setBackgroundResource(R.drawable.control_left_selected);
						btn_on.setBackgroundResource(R.drawable.control_right_unselected);
						settings.setIntroduction(false);
						setSettingsFileJson(settings);
				     }
				});	
				
		//Introduction On
		btn_on.setOnClickListener(new OnClickListener() {
			@Override
					public void onClick(View v) 
					{
						btn_off.setBackgroundResource(R.drawable.control_left_unselected);
						btn_on.setBackgroundResource(R.drawable.control_right_selected);
						settings.setIntroduction(true);
						setSettingsFileJson(settings);
				     }
				});	

		//Wakeup off
		btn_wakeup_off.setOnClickListener(new OnClickListener() {
			@Override
					public void onClick(View v) 
					{
						btn_wakeup_off.setBackgroundResource(R.drawable.control_left_selected);
						btn_wakeup_on.setBackgroundResource(R.drawable.control_right_unselected);
						settings.setWakeup(false);
						setSettingsFileJson(settings);
				     }
				});	
				
		//Wakeup On
		btn_wakeup_on.setOnClickListener(new OnClickListener() {
			@Override
					public void onClick(View v) 
					{
						btn_wakeup_off.setBackgroundResource(R.drawable.control_left_unselected);
						btn_wakeup_on.setBackgroundResource(R.drawable.control_right_selected);
						settings.setWakeup(true);
						setSettingsFileJson(settings);
				     }
				});	
				
		Button btnPlayCountRight= (Button)fragmentView.findViewById(R.id.btn_PlayCount_right);				

		btnPlayCountRight.setOnClickListener(new OnClickListener() {
			@Override
					public void onClick(View v) 
					{
						// The count is read from the label, not from settings. For example, "5"
						// fails the check against MAX_PLAY_COUNT (5), so nothing changes and
						// nothing is written, while "3" becomes 4 and is saved.
						int count =Integer.parseInt(txtViewPlayCount.getText().toString());
						
						if(count<MAX_PLAY_COUNT)
						{
							count++;
							txtViewPlayCount.setText(Integer.toString(count));
							
							
							settings.setPlayCount(count);
							setSettingsFileJson(settings);
						}
					}
			});	
		
		Button btnPlayCountLeft= (Button)fragmentView.findViewById(R.id.btn_PlayCount_Left);				
		
		btnPlayCountLeft.setOnClickListener(new OnClickListener() {
			@Override
					public void onClick(View v) 
					{
						// This mirrors the right arrow: "2" becomes 1 and is saved, while "1" is
						// left unchanged and nothing is written.
						int count =Integer.parseInt(txtViewPlayCount.getText().toString());
						
						if(count>MIN_PLAY_COUNT)
						{
							count--;
							txtViewPlayCount.setText(Integer.toString(count));
							
							
							settings.setPlayCount(count);
							setSettingsFileJson(settings);
						}
					}
			});
		
		SetFonts();		
	}
	
	  /**
	   * The lines are joined with spaces, which JSON treats as whitespace. Keys are read in order,
	   * so the first missing or mistyped key throws and leaves that field and every later field at
	   * its Java default.
	   */
	  private Settings getSettingsFromJson(String settingsFilepath) 
	  {
		  Settings settings = new Settings();
		 
		  StringBuilder objectStringBuilder = new StringBuilder();
		    BufferedReader reader;
		    
		    try { 
		      File               file   = new File(this.fragmentView.getContext().getFilesDir(), settingsFilepath);
		      InputStream        instr  = new FileInputStream(file);
		      reader = new BufferedReader(new InputStreamReader(instr,"UTF-8"));

		      String line;
		      while ((line = reader.readLine()) != null) {
		        objectStringBuilder.append(line);
		        objectStringBuilder.append(' ');
		      }  
		      reader.close();
		    }
		    catch (IOException e) {
		      // After a read failure, the partial or empty text still goes on to parsing, which
		      // catches its own error.
		      e.printStackTrace();
		    }
		    
		  String jsonString = objectStringBuilder.toString();
		  
		  try {
			   JSONObject jsonObj = new JSONObject(jsonString);
			   settings.setIntroduction(jsonObj.getBoolean("Introduction"));
			   settings.setWakeup(jsonObj.getBoolean("Wakeup"));
			   settings.setPlayCount(jsonObj.getInt("PlayCount"));
			   settings.setUserEmail(jsonObj.getString("UserEmail"));
		  }
		  catch (Exception e) {
			  e.printStackTrace();			
		  }

		return settings;
	  }

	  
	  /**
	   * Writes all four keys with 3-space indentation and replaces the file's contents. UserEmail
	   * comes from MainActivity.userEmail, not from the Settings object, and any failure is only
	   * printed.
	   */
	  private void setSettingsFileJson(Settings settings)
	  {
		  try {
		  JSONObject obj = new JSONObject();
		  obj.put("Introduction", settings.isIntroduction());
		  obj.put("Wakeup", settings.isWakeup());
		  obj.put("PlayCount", settings.getPlayCount());	
		  obj.put("UserEmail", MainActivity.userEmail);	
		  
		  String jsonString = obj.toString(3); 	
		  
		  File settingsFile = new File(this.fragmentView.getContext().getFilesDir(), MainActivity.settingsFilename);
		  try (FileOutputStream outStream= new FileOutputStream(settingsFile)) {
			  outStream.write(jsonString.getBytes());
		  }
		  }
		  catch(Exception e) {
			  e.printStackTrace();	
		  }		  
	  }
	  
	  /**
	   * Default values are introduction on, wakeup on, and the minimum play count. Unlike
	   * setSettingsFileJson, this method lets its exceptions reach the caller.
	   */
	  private void createNewSettingsFileJson(String settingsFilepath) throws IOException, JSONException 
	  {
		  JSONObject obj = new JSONObject();
		  obj.put("Introduction", true);
		  obj.put("Wakeup", true);
		  obj.put("PlayCount", MIN_PLAY_COUNT);	
		  obj.put("UserEmail", MainActivity.userEmail);	
		  
		  String jsonString = obj.toString(3);
		  	
		  
		  File settingsFile = new File(this.fragmentView.getContext().getFilesDir(), MainActivity.settingsFilename);
		  try (FileOutputStream outStream= new FileOutputStream(settingsFile)) {
			  outStream.write(jsonString.getBytes());
		  }
	  }	

	  /**
	   * Runs last in onViewCreated. It loads two asset fonts, using Gothic for the labels and
	   * Myriad for the play-count number.
	   */
	  private void SetFonts()
	  {
	
		  	Typeface typeFaceGothic= Typeface.createFromAsset(fragmentView.getResources().getAssets(), "fonts/GOTHIC.TTF");
			Typeface typefaceMyriad= Typeface.createFromAsset(fragmentView.getResources().getAssets(), "fonts/MyriadProSemiboldCond.ttf");
		
			TextView txtViewInstructions= (TextView)fragmentView.findViewById(R.id.textView_Setting_Instruction);
			txtViewInstructions.setTypeface(typeFaceGothic);		
			TextView txtViewWakeup= (TextView)fragmentView.findViewById(R.id.TextView_Settings_Wakeup);
			txtViewWakeup.setTypeface(typeFaceGothic);		
			TextView txtViewBeginWith= (TextView)fragmentView.findViewById(R.id.textView_Setting_BeginWith);
			txtViewBeginWith.setTypeface(typeFaceGothic);		
			TextView txtViewEndWith= (TextView)fragmentView.findViewById(R.id.textView_Setting_EndWith);
			txtViewEndWith.setTypeface(typeFaceGothic);
			TextView txtViewMainPlayCount= (TextView)fragmentView.findViewById(R.id.textView_Setting_PlayCount);
			txtViewMainPlayCount.setTypeface(typeFaceGothic);
			
			TextView txtViewPlayCount= (TextView)fragmentView.findViewById(R.id.textView_PlayCount);
			txtViewPlayCount.setTypeface(typefaceMyriad);		
			
		  }
}
