/*
 * Shows one store item and runs its purchase. A per-user JSON purchase list stored locally decides
 * whether the buy button is active. Buying asks the user to pick a Google account, then an
 * AsyncTask fetches that user's purchase file over FTP, appends the item, saves the file locally
 * and uploads it back. After a successful purchase, the confirmation dialog starts a second
 * AsyncTask that downloads the item's track into app-private storage behind a cancellable progress
 * dialog. Both tasks share the ftpClient field and the dialog fields, and read account and server
 * settings from static MainActivity fields.
 */
package com.galnetor.meditationapp;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailFragment extends Fragment {

	/**
	 * Root view kept from onCreateView, because every later view lookup, Context and Resources
	 * call (in both tasks too) goes through it. It is null until onCreateView has run.
	 */
	private View fragmentView;
	/**
	 * Item being shown and bought. setStoreListing must supply it before the view is created,
	 * because onViewCreated and SetDetails read it straight away.
	 */
	private StoreListing storeListing;
	/**
	 * Overwritten in onViewCreated by casting the hosting activity, so whatever setBuyItemDelegate
	 * stored is replaced and the activity must implement BuyItemDelegate.
	 */
	private BuyItemDelegate buyItemDelegate;
	/**
	 * Each task creates a new client and stores it here. The copy listener and onCancelled abort
	 * the running transfer through this shared field.
	 */
	private FTPClient ftpClient;
	/**
	 * Request code that lets onActivityResult recognise the account chooser's result.
	 */
	private static int CHOOSE_ACCOUNT = 1;
	/**
	 * Name of the track being written, kept so that a failure or cancel can delete the partial
	 * local file.
	 */
	private String filenameCurrentDownload;
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialogDownload;
	
	public StoreDetailFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_store_detail, container, false);

		fragmentView = view;
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		SetDetails();
		
		// Throws ClassCastException if the hosting activity does not implement BuyItemDelegate.
		buyItemDelegate = (BuyItemDelegate) getActivity();
		
		Button btn_Buy = (Button) fragmentView.findViewById(R.id.btn_StoreDetail_Buy);
		
		ArrayList<StoreListing> buyList;
		
		// The purchase file is named after the current user's email. If it does not exist yet, the
		// item is treated as not owned.
		File jsonFile = fragmentView.getContext().getFileStreamPath(MainActivity.userEmail + ".json");
		
		boolean alreadyOwned = false;
		if (jsonFile.exists()) {
			buyList = getBuyListFromJson(MainActivity.userEmail + ".json");
			// Linear scan by item id. For example, item 7 against a saved list with ids 3 and 7
			// matches on the second entry, so the button shows as purchased.
			for (int i = 0; i < buyList.size(); i++) {
				if (buyList.get(i).getItemId() == storeListing.getItemId()) {
					alreadyOwned = true;
					break;
				}
			}
		}
		
		// An owned item gets the purchased label, a fixed colour and a disabled button with no
		// click listener, and its price is hidden.
		if (alreadyOwned) {
			btn_Buy.setText(fragmentView.getResources().getString(R.string.store_button_purchsed));
			btn_Buy.setBackgroundColor(Color.parseColor("#4f5f6f"));
			btn_Buy.setClickable(false);
			TextView textView_StoreDetail_Price = (TextView) fragmentView.findViewById(R.id.textView_StoreDetail_Price);
			textView_StoreDetail_Price.setVisibility(View.INVISIBLE);
		} else {
			btn_Buy.setText(fragmentView.getResources().getString(R.string.store_button_buy));
			btn_Buy.setBackgroundColor(Color.parseColor("#59abdd"));
			
			btn_Buy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chooser lists only accounts of type "com.google". With
					// alwaysPromptForAccount false and exactly one such account, the platform may
					// return it without showing a prompt.
					Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, "Bind purchases to:", null, null, null);
					StoreDetailFragment.this.startActivityForResult(intent, CHOOSE_ACCOUNT);
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a chooser result with a non-null account name stores that name as the current user
		// and hands the item to the delegate.
		if (requestCode == CHOOSE_ACCOUNT && data != null) {
			if (data.getExtras() != null) {
				String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
				
				if (accountName != null) {
					Log.e("StoreDetailFragment", "Buying item for account: " + accountName);
					
					MainActivity.userEmail = accountName;
					
					buyItemDelegate.BuyItem(storeListing);
				}
			}
		}
		
		// When Build.PRODUCT is "sdk", any activity result runs the purchase here directly for the
		// user "null", so the local and remote files become "null.json". On such a device a
		// chooser result that carries an account reaches this branch too, so the delegate call and
		// this task both run. Only other devices pass the result on to super.
		if ("sdk".equals( Build.PRODUCT )) {
			String accountName = "null";
			Log.e("StoreDetailFragment", "Buying item for account: " + accountName);
			
			MainActivity.userEmail = accountName;
			
			progressDialog = new ProgressDialog(fragmentView.getContext());
			progressDialog.setTitle(getResources().getString(R.string.store_button_buy));
			progressDialog.setMessage(getResources().getString(R.string.store_detail_buying_msg));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			
			FTPClientBuyTrackTask ftpTask = new FTPClientBuyTrackTask();
			ftpTask.execute(Integer.toString(storeListing.getItemId()));
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void SetDetails() {
		
		// Both typefaces are loaded from the app's assets each time the details are set.
		Typeface typeFaceGothic = Typeface.createFromAsset(fragmentView.getResources().getAssets(),"fonts/GOTHIC.TTF");
		Typeface typefaceMyriad  = Typeface.createFromAsset(fragmentView.getResources().getAssets(), "fonts/MyriadProSemiboldCond.ttf");
		
		TextView txtViewHeading = (TextView) fragmentView.findViewById(R.id.textView_StoreDetailHeading);
		txtViewHeading.setText(storeListing.getHeading());
		txtViewHeading.setTypeface(typefaceMyriad);
		
		TextView textViewDescription = (TextView) fragmentView.findViewById(R.id.textView_StoreDetail_Description);
		textViewDescription.setText(storeListing.getDescription());
		textViewDescription.setTypeface(typeFaceGothic);
		
		TextView textView_StoreDetail_VersionInfo = (TextView) fragmentView.findViewById(R.id.textView_StoreDetail_VersionInfo);
		// For example, version "1.2" and file size 35 give "Version 1.2  |  35 MB".
		textView_StoreDetail_VersionInfo.setText("Version " + storeListing.getVersion() + "  |  " + storeListing.getFilesize() + " MB");
		textView_StoreDetail_VersionInfo.setTypeface(typefaceMyriad);
		
		TextView textView_StoreDetail_Price = (TextView) fragmentView.findViewById(R.id.textView_StoreDetail_Price);
		// Two decimals in the default locale, so a price of 4.5 shows as "$4.50".
		textView_StoreDetail_Price.setText("$" + String.format("%.2f",storeListing.getPrice()));
		textView_StoreDetail_Price.setTypeface(typefaceMyriad);
		
		Button txtViewButtonBuy = (Button) fragmentView.findViewById(R.id.btn_StoreDetail_Buy);
		txtViewButtonBuy.setTypeface(typefaceMyriad);
	}
	
	/**
	 * Reads the whole file from the app's files directory into one string, joining lines with a
	 * space, then builds StoreListings from the "BuyList" array. Only id, title, description,
	 * filename and price are read back, so version and file size stay at whatever StoreListing
	 * starts with.
	 */
	private ArrayList<StoreListing> getBuyListFromJson(String filename) {

		ArrayList<StoreListing> buyList = new ArrayList<StoreListing>();
		StringBuilder objectStringBuilder = new StringBuilder();
        
		// A missing or unreadable file is only logged. The empty string then fails to parse, and
		// the method returns an empty list.
		try {
			 File file = new File(fragmentView.getContext().getFilesDir(), filename);
			 
	         InputStream instr = new FileInputStream(file);
	
	         BufferedReader reader = new BufferedReader(new InputStreamReader(instr, "UTF-8"));
	         String nextLine = "";
	
	         while ((nextLine = reader.readLine()) != null) {
	            objectStringBuilder.append(nextLine);
	             objectStringBuilder.append(' ');
	         }
	         reader.close();
		 } catch (IOException e) {
			e.printStackTrace();
		 }
		String jsonString = objectStringBuilder.toString();
        
		try {
		    JSONObject jobject = new JSONObject(jsonString);
		    JSONArray tmpArr = jobject.getJSONArray("BuyList");
	
		    // Each entry needs all five keys. If a key is missing, the exception ends the loop,
		    // and the items parsed before it are still returned.
		    for (int i=0; i < tmpArr.length(); i++) {
		        JSONObject itemx = tmpArr.getJSONObject(i);
		        StoreListing storeItem = new StoreListing();
		        storeItem.setItemId(itemx.getInt("store_id"));
		        storeItem.setHeading(itemx.getString("title"));
		        storeItem.setDescription(itemx.getString("description"));
		        storeItem.setFilename(itemx.getString("filename"));
		        storeItem.setPrice((float) itemx.getDouble("price"));
		        buyList.add(storeItem);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buyList;
	}

	/**
	 * Builds {"username", "BuyList": [...]} for the current user, with one object per listing, and
	 * prints it with three-space indentation.
	 */
	private String createUserJson(ArrayList<StoreListing> storeListing) throws JSONException {
		
		JSONObject obj = new JSONObject();
		obj.put("username", MainActivity.userEmail);
		JSONArray list = new JSONArray();
		
		for (StoreListing listing : storeListing) {
			JSONObject objInner = new JSONObject();
			objInner.put("store_id", listing.getItemId());
			objInner.put("title", listing.getHeading());
			objInner.put("description", listing.getDescription());
			objInner.put("filename", listing.getFilename());
			// Rounds the price through its two-decimal text, so 4.499 becomes "4.50" and is stored
			// as 4.5.
			objInner.put("price", Float.parseFloat(String.format("%.2f", listing.getPrice())));
			objInner.put("version", listing.getVersion());
			objInner.put("filesize", listing.getFilesize());
			list.put(objInner);
		}
		
		obj.put("BuyList", list);
		
		return obj.toString(3);
	}
	
	/**
	 * Skeleton for a user with no purchases yet: the given name and an empty BuyList array.
	 */
	private String createNewUserJson(String userEmail) throws Exception {
		
		JSONObject obj = new JSONObject();
		obj.put("username", userEmail);
		JSONArray list = new JSONArray();
		obj.put("BuyList", list);
		
		return obj.toString(3);
	}
	
	/**
	 * Shows a blocking dialog and starts the purchase task. The task appends the storeListing
	 * field to the user's list; the id passed in is only logged.
	 */
	public void buyUpdateFTP(int itemId) {
		
		progressDialog = new ProgressDialog(fragmentView.getContext());
		progressDialog.setTitle(getResources().getString(R.string.store_button_buy));
		progressDialog.setMessage(getResources().getString(R.string.store_detail_buying_msg));
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		FTPClientBuyTrackTask ftpTask = new FTPClientBuyTrackTask();
		ftpTask.execute(Integer.toString(itemId));
	}
	
	public void setStoreListing(StoreListing storeListing) {
		this.storeListing = storeListing;
	}
	
	public void setBuyItemDelegate(BuyItemDelegate buyItemDelegate) {
		this.buyItemDelegate = buyItemDelegate;
	}
	
	/**
	 * Runs off the UI thread: fetch the user's file, append the current item, store it locally and
	 * on the server. The resulting list is handed to onPostExecute on the UI thread.
	 */
	public class FTPClientBuyTrackTask extends AsyncTask<String, Integer, ArrayList<StoreListing>> {
		@Override
		protected ArrayList<StoreListing> doInBackground(String... params) {

			ArrayList<StoreListing> buyList = new ArrayList<StoreListing>();
			
			String userFilename = MainActivity.userEmail + ".json";
			
			// Connection and login errors are only logged. The later FTP calls then throw into the
			// catch below, leaving the returned list empty.
			ftpClient = new FTPClient();
			
			try {
				ftpClient.connect(MainActivity.ftpHostname);
				ftpClient.login(MainActivity.ftpUsername, MainActivity.ftpPassword);
				Log.e("StoreDetailFragment", "status :: " + ftpClient.getStatus());
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			try {
				Log.e("StoreDetailFragment", "Buy: " + params[0]);
				
				FileOutputStream outputStream;
				
				boolean userFound = false;
				
				// Opening the output file truncates the local copy before the server copy is
				// fetched into it.
				outputStream = fragmentView.getContext().openFileOutput(MainActivity.userEmail+".json", Context.MODE_PRIVATE);
				
				// Fetch the user's purchase file from the server, or start a new one
				userFound = ftpClient.retrieveFile(MainActivity.remoteUsersFolderPath + "/" + userFilename, outputStream);
				// retrieveFile returns false when the server has no such file, and the skeleton
				// JSON is then written instead.
				if (!userFound) {
					String newEmptyJson = createNewUserJson(userFilename);
					outputStream.write(newEmptyJson.getBytes());
				}
				
				outputStream.close();
				
				// Parses the file that was just written and appends the item being bought.
				buyList = getBuyListFromJson(userFilename);
				buyList.add(storeListing);
				
				String jsonString = createUserJson(buyList);
				
				Log.e("StoreDetailFragment", "Getting user file: " + MainActivity.remoteUsersFolderPath + "/" + MainActivity.userEmail + ".json");
				
				// Replaces the local file with the merged list, then uploads that same file to the
				// user's remote path.
				outputStream = fragmentView.getContext().openFileOutput(MainActivity.userEmail+".json", Context.MODE_PRIVATE);
				outputStream.write(jsonString.getBytes());
				outputStream.close();
				
				FileInputStream inputStream = fragmentView.getContext().openFileInput(MainActivity.userEmail+".json");
				ftpClient.storeFile(MainActivity.remoteUsersFolderPath + "/" + MainActivity.userEmail + ".json", inputStream);
				inputStream.close();
				
				Log.e("StoreDetailFragment", "Uploaded: " + params[0]);
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Logs out and disconnects whether the purchase succeeded or threw.
				if (ftpClient.isConnected()) {
						try {
							ftpClient.logout();
							ftpClient.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
				
			// The list is non-empty once the item has been appended. An exception before that
			// point returns it empty, which onPostExecute reports as a failed purchase.
			return buyList;
		}
			
		@Override
		protected void onPostExecute(ArrayList<StoreListing> result) {
			Log.e("StoreFragment", "Buy Task Complete!");
			
			// Runs on the UI thread after the background work, closing the dialog opened before
			// the task started.
			progressDialog.dismiss();
			
			// Static flag set after any purchase attempt, success or failure.
			MainActivity.listenViewUpdateReq = true;
			
			if (result.size() > 0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Purchase Complete")
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   	// Puts the button into the same purchased state onViewCreated uses
				        	   	// for owned items, and replaces its listener with one that does
				        	   	// nothing.
				        	   	Button btn_buy = (Button) fragmentView.findViewById(R.id.btn_StoreDetail_Buy);
				        	   	btn_buy.setText(fragmentView.getResources().getString(R.string.store_button_purchsed));
								btn_buy.setBackgroundColor(Color.parseColor("#4f5f6f"));
								btn_buy.setClickable(false);
								btn_buy.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										
									}
								});
								
								TextView textView_StoreDetail_Price = (TextView) fragmentView.findViewById(R.id.textView_StoreDetail_Price);
								textView_StoreDetail_Price.setVisibility(View.INVISIBLE);
								
								// The track download starts only when MainActivity reports a
								// connection; otherwise the purchase stands with no download.
								if (MainActivity.isConnected(fragmentView.getContext())) {
									
									FTPClientTaskDownload ftpClientTaskDownload = new FTPClientTaskDownload();
									
									progressDialogDownload = new ProgressDialog(fragmentView.getContext());
									progressDialogDownload.setMessage(fragmentView.getResources().getString(R.string.main_downloading_msg));
									progressDialogDownload.setTitle("Downloading");
									progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialogDownload.setCancelable(false);
									progressDialogDownload.setCanceledOnTouchOutside(false);
									progressDialogDownload.setProgress(0);
									// Progress is shown in kilobytes. Max is a placeholder of 1
									// until doInBackground sets the real size.
									progressDialogDownload.setProgressNumberFormat("%1d/%2d kB");
									progressDialogDownload.setMax(1);
									progressDialogDownload.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
								    	@Override
								        public void onClick(DialogInterface dialog, int which) {
								    		// cancel(true) marks the task cancelled and interrupts
								    		// its thread. The copy listener then aborts the
								    		// transfer, and onCancelled runs on the UI thread
								    		// instead of onPostExecute.
								    		ftpClientTaskDownload.cancel(true);
							        	   dialog.dismiss();
								        }
								    });
									progressDialogDownload.show();
									
									ftpClientTaskDownload.execute(storeListing.getFilename());
								}
				           }
				       });
				AlertDialog alertDialog = builder.create();
				// Not cancelable, so the download can only start when OK is pressed.
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
				
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Purchase Failed!")
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				AlertDialog alertDialog = builder.create();
				alertDialog.setCancelable(false);
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Downloads each named file from the remote track folder into app-private storage under the
	 * same name, publishing bytes copied as progress. It returns the names that completed.
	 */
	public class FTPClientTaskDownload extends AsyncTask<String, Long, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			
			ArrayList<String> fileList = new ArrayList<String>();
			
			filenameCurrentDownload = params[0];
			
			ftpClient = new FTPClient();
			
			try {
				ftpClient.connect(MainActivity.ftpHostname);
				ftpClient.login(MainActivity.ftpUsername, MainActivity.ftpPassword);
				Log.e("MainFragment", "status :: " + ftpClient.getStatus());
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
				// About 1 MB, used both as the BufferedInputStream size and as the copy chunk
				// size.
				ftpClient.setBufferSize(1024000);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			for (int i = 0; i < params.length; i++) {
				
				InputStream inputStream = null;
				FileOutputStream outputStream = null;
				try {
					Log.e("MainFragment", "Download start: " + params[i]);
					
					filenameCurrentDownload = params[i];
					
					// Size from the MLST reply, used as the stream size for copyStream and to
					// scale the dialog.
					FTPFile ftpFile = ftpClient.mlistFile(MainActivity.remoteTrackFolderPath + "/" + params[i]);
					long filesize = ftpFile.getSize();
					
					inputStream = new BufferedInputStream(ftpClient.retrieveFileStream(MainActivity.remoteTrackFolderPath + "/" + params[i]), ftpClient.getBufferSize());							
					outputStream = fragmentView.getContext().openFileOutput(params[i], Context.MODE_PRIVATE);
								
					// Bytes to kilobytes: 5,242,880 bytes gives a max of 5120.
					progressDialogDownload.setMax((int)(filesize/1024.0));
					
					// The listener runs after every chunk. It publishes the running total and,
					// once the task is cancelled, aborts the FTP transfer so the copy stops with
					// an exception.
					Util.copyStream(inputStream, outputStream, ftpClient.getBufferSize(), filesize, new CopyStreamListener() {
						@Override
						public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
							publishProgress(totalBytesTransferred, streamSize);	
							
							if (isCancelled()) {
								try {
									ftpClient.abort();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}						
						}
									
						@Override
						public void bytesTransferred(CopyStreamEvent copyStreamEvent) {
							publishProgress(copyStreamEvent.getTotalBytesTransferred(), copyStreamEvent.getStreamSize());
							
							if (isCancelled()) {
								try {
									ftpClient.abort();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							//this method will be called everytime some bytes are transferred
						}
					});
								
					// After retrieveFileStream, this reads the server's end-of-transfer reply so
					// the client is ready for another command.
					ftpClient.completePendingCommand();

					fileList.add(filenameCurrentDownload);
								
					Log.e("MainFragment", "Downloaded: " + params[i]);
							
				} catch (Exception e) {
					
					// A failed or aborted copy leaves a partial file, which is deleted so it is
					// not mistaken for a whole track.
					File file = fragmentView.getContext().getFileStreamPath(filenameCurrentDownload);
					if(file.exists()) {
						file.delete();
						Log.e("ListenFragment", "Incomplete Download file deleted!");
					}
					
					e.printStackTrace();
				} finally {
					// Whether the track came whole, failed or was cancelled
					Util.closeQuietly(inputStream);
					Util.closeQuietly(outputStream);
					if (ftpClient.isConnected()) {
						try {
							ftpClient.logout();
							ftpClient.disconnect();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return fileList;
		}
		
		protected void onProgressUpdate(Long... values) {
			
			// Bytes to whole kilobytes: 1,536,000 bytes gives 1500 on the progress bar.
			int kilobytes = (int)(values[0]/1024.0);
			
		    progressDialogDownload.setProgress(kilobytes);
		    
		    super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			
			// Not once the fragment went with its activity (screen turned or closed): the dialog's window is gone too
			if (progressDialogDownload != null && isAdded()) {
				progressDialogDownload.dismiss();
			}
			
			// A cancelled task removes whatever part of the current track was written; a finished
			// one only logs the count.
			if (this.isCancelled()) {
				File file = fragmentView.getContext().getFileStreamPath(filenameCurrentDownload);
				if(file.exists()) {
					file.delete();
					Log.e("ListenFragment", "Incomplete Download file deleted!");
				}
			} else {
				Log.e("MainFragment", "Download Task Complete! - " + result.size() + " file downloaded");
				super.onPostExecute(result);
			}
		}
		
		@Override
	    protected void onCancelled() {
			Log.e("StoreDetailFragment", "Download Cancelled!");
			
			if (ftpClient != null) {
				try {
					ftpClient.abort();
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			File file = fragmentView.getContext().getFileStreamPath(filenameCurrentDownload);
			if(file.exists()) {
				file.delete();
				Log.e("StoreDetailFragment", "Incomplete Download file deleted!");
			}
		    super.onCancelled();
		}
	}
}
