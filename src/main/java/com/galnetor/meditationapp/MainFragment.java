/*
 * Hosts a tab bar and swaps child fragments into one content area, showing the listen tab once the
 * host activity exists. On first start it writes a default settings JSON into app-private storage.
 * The listen tab combines track names from the bundled assets folder with a buy list read from a
 * per-user JSON file. When that file is absent, an AsyncTask downloads it over FTP and parses it
 * off the UI thread, then replaces the listen fragment with one carrying the result. Paths, file
 * names and FTP values come from static fields of MainActivity.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment 
{
	//on-screen controls
	private ListView listViewListen;
	
	//children fragments
	ListenFragment listenFragment;
	StoreFragment storeFragment;
	SupportFragment supportFragment;
	
	//data
	private View fragmentView;
	private URL[] urlList;
	
	/**
	 * Shown only by tap_listen when a download starts while listenViewUpdateReq is set, and
	 * dismissed in FTPClientTask.onPostExecute; it stays null when no download was needed.
	 */
	ProgressDialog progressDialog;
	
	//FTP variables from MainActivity
	 private String ftpUsername = MainActivity.ftpUsername;
	 /**
	  * These copies are taken when the fragment is constructed, so later changes to the
	  * MainActivity statics are not seen by this instance.
	  */
	 private String ftpPassword = MainActivity.ftpPassword;
	 private String ftpHostname = MainActivity.ftpHostname;
	 private String remoteTrackFolderPath = MainActivity.remoteTrackFolderPath;
	 private String remoteUsersFolderPath = MainActivity.remoteUsersFolderPath;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
	{
		// attachToRoot is false because the framework adds the returned view to the container
		// itself; the view is kept since every later lookup goes through it.
		fragmentView = inflater.inflate( R.layout.fragment_main, container, false );
		
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		
		// Fonts and tab state are set here rather than in onCreate because they need the view
		// returned by onCreateView.
		SetFonts();
		
		//Create new settings file if none exists yet
		File settingsFile = new File( this.fragmentView.getContext().getFilesDir(), MainActivity.settingsFilename );
		// Written only when missing, so stored values survive restarts; a failed write is just
		// logged and setup continues.
		if ( !settingsFile.exists() ) {
			try {
				createNewSettingsFileJson( MainActivity.settingsFilename );
			} 
			catch( Exception e ) {
				e.printStackTrace();
			}
		}
		
		// set selected tab
		LinearLayout tmpLayout = (LinearLayout)fragmentView.findViewById( R.id.LinearLayout_Main_Tab_Listen );
		tmpLayout.setBackgroundResource(R.drawable.main_tabs_selected);
		
		
		tap_listen( this.fragmentView );
	}
	
	//Create new settings file and initialize default values
	private void createNewSettingsFileJson( String settingsFilepath ) throws IOException, JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put( "Introduction", true );
		obj.put( "Wakeup", true );
		obj.put( "PlayCount", 1 );
		obj.put( "UserEmail", MainActivity.userEmail );
		
		
		// The argument 3 pretty-prints with a three-space indent; readers parse the JSON
		// regardless of whitespace.
		String jsonString = obj.toString(3);
		
		File settingsFile = new File( this.fragmentView.getContext().getFilesDir(), MainActivity.settingsFilename );
		
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // write throws; the IOException goes back to onActivityCreated, which logs it.
        try ( FileOutputStream fos = new FileOutputStream( settingsFile ) ) {
            fos.write(jsonString.getBytes());
        }
	}
	
	
	
	/**
	 * Loads one typeface from assets and applies it to the header and the four tab labels; a
	 * missing view id would make findViewById return null and the setTypeface call throw.
	 */
	private void SetFonts()
	{
		// set the custom font on the header and the tabs
		Typeface typefaceFont = Typeface.createFromAsset(this.fragmentView.getContext().getAssets(), "fonts/centabel.ttf");
		
		TextView txtViewHeader = (TextView) fragmentView.findViewById(R.id.textViewHeader);
		txtViewHeader.setTypeface(typefaceFont);
		
		TextView txtViewTabListen = (TextView) fragmentView.findViewById(R.id.textView_Tab_Listen);
		txtViewTabListen.setTypeface(typefaceFont);
		
		TextView txtViewTabSettings = (TextView) fragmentView.findViewById(R.id.textView_Tab_Setting);
		txtViewTabSettings.setTypeface(typefaceFont);
		
		TextView txtViewTabStore = (TextView) fragmentView.findViewById(R.id.textView_Tab_Store);
		txtViewTabStore.setTypeface(typefaceFont);
		
		TextView txtViewTabSupport = (TextView) fragmentView.findViewById(R.id.textView_Tab_Support);
		txtViewTabSupport.setTypeface(typefaceFont);
	}
	
	/**
	 * Builds a new ListenFragment on every tap: shipped track names are always set, while the buy
	 * list comes from the cached per-user file or, failing that, from FTPClientTask, which later
	 * commits a second ListenFragment.
	 */
	public void tap_listen(View viewObj)
	{
		Log.i("Main Fragment", "tap_listen - Adapter Created");
		
		//include local track file list
		String[] shippedTrackList = null;
		try 
		{
        	// Names come from the assets tracks folder; on IOException the array stays null and is
        	// handed to the fragment as null.
        	shippedTrackList = fragmentView.getContext().getAssets().list( "tracks" );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}	
				
		//create the listen fragment; the buy list is set on it below
		listenFragment = new ListenFragment();
		listenFragment.setLocalFileList(shippedTrackList);

		// getFileStreamPath resolves in the same files directory that openFileOutput and
		// getBuyListFromJson use, so a download cached by an earlier run is found here.
		File file = fragmentView.getContext().getFileStreamPath( MainActivity.userEmail + ".json" );
		
		if ( file.exists() ) 
		{
			listenFragment.setFileList( getBuyListFromJson( MainActivity.userEmail + ".json" ) );
		}
		else 
		{
			//Show progress dialog once while purchases are fetched
			if ( MainActivity.listenViewUpdateReq ) 
			{
				progressDialog = new ProgressDialog( fragmentView.getContext() );
				progressDialog.setTitle( fragmentView.getResources().getString( R.string.main_loading_title ) );
				progressDialog.setMessage( "Updating purchases" );
				progressDialog.show();
				
				// Clearing the flag limits the dialog to one showing until something sets the flag
				// again; later downloads run without it.
				MainActivity.listenViewUpdateReq = false;
			}
			
			FTPClientTask ftpClientTask = new FTPClientTask();
			// Order matters: doInBackground reads params[0] as the user name, params[1] as the
			// password and params[2] as the host.
			ftpClientTask.execute( ftpUsername, ftpPassword, ftpHostname, remoteTrackFolderPath );
		}
		
		//Set Fragment in View
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.linearLayoutPageContent, listenFragment, "ListenFragment" );
		// commit is asynchronous, so the fragment attaches on a later main-thread pass; it is not
		// added to the back stack.
		fragmentTransaction.commit();
		
        Log.i("Main Fragment", "tap_listen - Scroller Set");
	}
	
	public void tap_setting(View viewObj)
	{
		Log.i("Main Fragment", "tap_setting - Adapter Created");
		
		//create settings fragment
		SettingFragment settingFragment = new SettingFragment();
		
        //Set Fragment in View
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Each tab replaces the content area with a fresh fragment under a fixed tag, without a
		// back stack entry, so Back does not step between tabs.
		fragmentTransaction.replace( R.id.linearLayoutPageContent, settingFragment, "SettingFragment" );
		fragmentTransaction.commit();
	}
	
	
	//Store Tab Functionality
	public void tap_store(View viewObj)
	{
		Log.i("Main Fragment", "tap_store - Adapter Created");
		storeFragment = new StoreFragment();
		
        //Set Fragment in View
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.linearLayoutPageContent, storeFragment, "StoreFragment" );
		fragmentTransaction.commit();
	}
	
	public void tap_support(View viewObj)
	{
		Log.i("Main Fragment", "tap_support - Adapter Created");
		supportFragment = new SupportFragment();
		
        //Set Fragment in View
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace( R.id.linearLayoutPageContent, supportFragment, "SupportFragment" );
		fragmentTransaction.commit();
	}
	
	//Create user json
	private String createUserJson( String userEmail ) throws Exception {
		//Create JSON object
		JSONObject obj = new JSONObject();
		
		// Builds {"username": ..., "BuyList": []}, using the same BuyList key that
		// getBuyListFromJson reads, so such a file parses to an empty list.
		obj.put( "username", userEmail );
		
		//Create buy list array
		JSONArray list = new JSONArray();
		
		obj.put( "BuyList", list );
		
		return obj.toString(3);
	}
	
	//Load json to an arraylist
	private ArrayList<StoreListing> getBuyListFromJson( String filename ) {
		
		// The result is never null: a read or parse failure returns whatever was added before it,
		// often an empty list.
		ArrayList<StoreListing> buyList = new ArrayList<StoreListing>();
		
		StringBuilder objectStringBuilder = new StringBuilder();
		
		try {
			File file = new File( fragmentView.getContext().getFilesDir(), filename );
			InputStream in = new FileInputStream( file );		
			
			BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
			String line = null;
			while ( ( line = reader.readLine() ) != null ) {
				objectStringBuilder.append( line );
				// readLine strips line terminators, so a space keeps tokens apart; JSON ignores
				// the extra whitespace.
				objectStringBuilder.append( ' ' );
			}
			reader.close();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
				
		String jsonString = objectStringBuilder.toString();
		
		//Create objects from json file
		try {
			
			// An empty file yields an empty string, which JSONObject rejects; the exception is
			// caught below and an empty list returned.
			JSONObject obj = new JSONObject( jsonString );
			
			JSONArray tmpArr = obj.getJSONArray( "BuyList" );
			
			for( int i = 0; i < tmpArr.length(); i++ ) {
				JSONObject jsonInnerObj = tmpArr.getJSONObject( i );
				StoreListing storeItem = new StoreListing();
				
				// Every entry needs store_id, title, description, filename and price; a missing
				// key throws and ends the loop, keeping the entries already added.
				storeItem.setItemId( jsonInnerObj.getInt( "store_id" ) );
				storeItem.setHeading( jsonInnerObj.getString( "title" ) );
				storeItem.setDescription( jsonInnerObj.getString( "description" ) );
				storeItem.setFilename( jsonInnerObj.getString( "filename" ) );
				// The price goes double to decimal string to float, for example 2.99 becomes
				// "2.99" and then 2.99f.
				storeItem.setPrice( Float.parseFloat( Double.toString( jsonInnerObj.getDouble( "price" ) ) ) );
				
				buyList.add( storeItem );
			}
			
			return buyList;
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return buyList;
	}
	
	/**
	 * Called by the host rather than by the framework, since Fragment has no such callback; it
	 * reaches the last ListenFragment created here, even while another tab is showing.
	 */
	public void onBackPressed() 
	{
		if( listenFragment != null ) 
		{
			listenFragment.onBackPressed();
		}
	}
	
	//FTP user file download
	public class FTPClientTask extends AsyncTask<String, Void, ArrayList<StoreListing>> 
	{
		@Override
		protected ArrayList<StoreListing> doInBackground(String... params) {
			
			// Stays empty on any exception or when the remote user file is missing, which
			// onPostExecute treats as nothing to show.
			ArrayList<StoreListing> fileList = new ArrayList<StoreListing>();
			
			try {
				
				FTPClient ftpClient = new FTPClient();
	
				ftpClient.connect( params[2] );
				ftpClient.login( params[0], params[1] );
				
				Log.e( "MainFragment", "status :: "+ ftpClient.getStatus() );

				// Binary mode copies the file bytes unchanged, and passive mode has the client
				// open the data connection, which works behind NAT.
				ftpClient.setFileType( FTP.BINARY_FILE_TYPE );
				ftpClient.enterLocalPassiveMode();
				
				// MODE_PRIVATE creates or truncates the local per-user file before the transfer,
				// in the directory tap_listen checks.
				FileOutputStream outputStream = fragmentView.getContext().openFileOutput( MainActivity.userEmail + ".json", Context.MODE_PRIVATE );
				
				Log.e( "MainFragment", "Getting user file: " + remoteUsersFolderPath + "/" + MainActivity.userEmail + ".json" );
				
				// retrieveFile streams the remote file into outputStream and returns false when
				// the transfer does not complete, for example when the file does not exist.
				boolean userFound = ftpClient.retrieveFile( remoteUsersFolderPath + "/" + MainActivity.userEmail + ".json", outputStream );
				
				if ( !userFound ) 
				{
					Log.e( "MainFragment", "User not found: " + MainActivity.userEmail );
				}
				else {
					// Closing flushes the bytes before getBuyListFromJson reopens the same file to
					// parse it.
					outputStream.close();			
					
					fileList = getBuyListFromJson( MainActivity.userEmail + ".json" );
					
					Log.e( "MainFragment", "User file downloaded" );
				}
			} 
			catch( Exception e ) 
			{
				e.printStackTrace();
			}
			
			return fileList;
		}
		
		@Override
		protected void onPostExecute( ArrayList<StoreListing> result ) {
			//find and close progress dialog, unless it went with the activity (screen turned or closed)
			
			if ( progressDialog != null && isAdded() ) 
			{
				progressDialog.dismiss();
			}
			
			//a fragment gone with its activity shows nothing more; its successor fetches anew
			if ( result != null && result.size() != 0 && isAdded() )
			{
	        	//include local track file list
				String[] shippedTrackList = null;
	        	try 
	        	{
	            	shippedTrackList = fragmentView.getContext().getAssets().list( "tracks" );
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
	        	
	        	// Both lists are set on a new fragment that replaces the one tap_listen committed
	        	// under the same tag.
	        	listenFragment = new ListenFragment();
	        	listenFragment.setFileList( result );
	        	listenFragment.setLocalFileList( shippedTrackList );
	        	
	        	//Set Fragment in View, also when the user has left and the state is saved
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				fragmentTransaction.replace( R.id.linearLayoutPageContent, listenFragment, "ListenFragment" );
				// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws
				// after the activity saved its state; the change may then be lost on restore.
				fragmentTransaction.commitAllowingStateLoss();
				
				
				try 
	        	{
					// The tracks folder is listed again only to log its entry count.
					String[] appLocalFiles = fragmentView.getContext().getAssets().list( "tracks" );
					Log.e( "MainFragment", "Size = " + appLocalFiles.length );
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
	        	
				Log.e( "MainFragment", "Downloading Files..." );
				
				super.onPostExecute( result );
			}
		}
	}
	
}
