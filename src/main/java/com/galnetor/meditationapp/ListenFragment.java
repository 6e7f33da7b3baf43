/*
 * Lists the user's playable tracks and opens the player for the tapped one, first fetching it over
 * FTP when it is not yet stored on the device. onViewCreated builds the rows from the shipped
 * names given by setLocalFileList, then from the purchases in the per-user JSON buy list, so row p
 * maps to fileList index p minus the shipped count. A tap either puts a PlayerFragment on screen
 * at once or starts FTPClientTaskDownload. That task's callbacks share progressDialog,
 * playerFragment, indexCurrentCellDownload and filenameCurrentDownload with the click handler,
 * which lets them update the dialog, open the player or undo the row highlight.
 */
package com.galnetor.meditationapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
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

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */

public class ListenFragment extends Fragment {

    private View fragmentView;
    /**
     * Shipped track filenames, held by reference; they must be set before onViewCreated for their
     * rows to appear.
     */
    private String[] localFileList;
    /**
     * Purchased tracks; onViewCreated replaces this with the parsed buy list, so a value from
     * setFileList lasts only until the view is built.
     */
    private ArrayList<StoreListing> fileList;
    private ListView listViewListen;
    private ListViewAdapter listViewAdapter;
    private int currentSelectedPosition;
    /**
     * Row of the latest tap, read by both cancel paths to find that row's view and reset its
     * highlight.
     */
    private int indexCurrentCellDownload;
    /**
     * Filename of the track being fetched; onPostExecute and onCancelled delete this file from
     * internal storage when the download does not complete.
     */
    private String filenameCurrentDownload;

    /**
     * Shared with the download task, which sets its maximum and progress in kilobytes and
     * dismisses it at the end.
     */
    private ProgressDialog progressDialog;
    /**
     * Created anew in each doInBackground and read by the copy listener to abort the transfer on
     * cancel.
     */
    FTPClient ftpClient;
    /**
     * Player built for the latest tap; the download task shows this same instance once the file is
     * saved, and onBackPressed forwards to it.
     */
    PlayerFragment playerFragment;

    public ListenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_listen, container, false);
        // Kept so later code, including the download task, can reach the context and the list view
        // after this method returns.
        fragmentView = view;

        currentSelectedPosition = -1;

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<ListenCellType> arrayListListen = new ArrayList<ListenCellType>();
        // The buy list file is the user's email plus ".json" in the app's files directory; a
        // missing or unreadable file yields an empty list, never null.
        fileList = getBuyListFromJson(MainActivity.userEmail+".json");
        // Stays 0 when no shipped list was set, so every row then maps straight onto fileList.
        int localFileListLength = 0;

        if(localFileList != null) {
            for(int i = 0; i < localFileList.length; i++) {
                ListenCellType cell = new ListenCellType();
                // Shipped rows never need a download; the label drops ".mp3", e.g. "Calm.mp3"
                // shows as "Calm".
                cell.setLabel(localFileList[i].replace(".mp3",""));
                cell.setDownloadRequired(false);
                arrayListListen.add(cell);
            }
            localFileListLength = localFileList.length;
        }

        if(fileList != null) {
            for(int i = 0; i < fileList.size(); i++)
            {
                ListenCellType cell = new ListenCellType();
                cell.setLabel(fileList.get(i).getHeading());

                // A purchase counts as present when a file with its listed filename already exists
                // in internal storage, which is where the download task writes it.
                File file = fragmentView.getContext().getFileStreamPath(fileList.get(i).getFilename());

                if(file.exists())
                {
                    cell.setDownloadRequired(false);
                }
                else
                {
                    cell.setDownloadRequired(true);
                }

                arrayListListen.add(cell);
            }
        }

        listViewAdapter = new ListViewAdapter();
        listViewAdapter.setArrayList(arrayListListen);

        listViewListen = (ListView)fragmentView.findViewById(R.id.listViewListen);
        listViewListen.setAdapter(listViewAdapter);

        // Copied to a final local so the listener can split positions, e.g. with 3 shipped tracks,
        // position 5 is fileList index 2.
        final int finalLocalFileListLength = localFileListLength;

        listViewListen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.e("listView","Clicked="+position);
                // Stored before any branch so the cancel handlers can find this row later.
                indexCurrentCellDownload = position;

                // The tapped row is highlighted on its view directly; the no-connectivity and
                // cancel paths undo these same three changes.
                FrameLayout imgViewSelectedBg = (FrameLayout)view.findViewById(R.id.frameLayoutCellListen);
                imgViewSelectedBg.setBackgroundResource(R.drawable.main_cell_bg_active);

                ImageView imgViewSelectedArrow = (ImageView)view.findViewById(R.id.imgViewCellListenArrow);
                imgViewSelectedArrow.setImageResource(R.drawable.main_cell_arrow_active);

                TextView txtViewSelected = (TextView)view.findViewById(R.id.textViewCellListen);
                txtViewSelected.setTextColor(Color.WHITE);

                playerFragment = new PlayerFragment();
                playerFragment.setTrackLabel(txtViewSelected.getText().toString());

                // Shipped tracks are taken as always present, so only purchased rows can lead to a
                // download.
                boolean fileExists = true;

                if(position < finalLocalFileListLength)
                {
                    // For a shipped track a StoreListing is rebuilt from the label, adding ".mp3"
                    // back to get the filename and marking it as shipped.
                    StoreListing storeListingLocal = new StoreListing();

                    storeListingLocal.setHeading(txtViewSelected.getText().toString());
                    storeListingLocal.setFilename(txtViewSelected.getText().toString()+".mp3");
                    storeListingLocal.setShippedTrack(true);
                    playerFragment.setDownloadedTrack(storeListingLocal);
                }
                else
                {
                    // Purchased rows index fileList past the shipped count; whether the file
                    // exists decides between playing and downloading.
                    File file = fragmentView.getContext().getFileStreamPath(fileList.get(position-finalLocalFileListLength).getFilename());
                    fileExists = file.exists();

                    StoreListing storeListing = fileList.get(position - finalLocalFileListLength);
                    // The same listing object from fileList is marked not shipped and handed to
                    // the player.
                    storeListing.setShippedTrack(false);

                    playerFragment.setDownloadedTrack(storeListing);
                }

                // Set before any playing or downloading, so it already names this track while a
                // download runs.
                MainActivity.currentTrack = playerFragment.getDownloadedTrack();

                if(fileExists) {
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_left,
                            R.anim.slide_right, R.anim.slide_back_enter,
                            R.anim.slide_back_exit);
                    // Replaces the page content and pushes onto the back stack under "listen", so
                    // Back returns to this list.
                    transaction.replace(R.id.linearLayoutPageContent, playerFragment, "PlayerFragment").addToBackStack("listen");

                    // Commit the transaction
                    transaction.commit();
                }
                else
                {
                    // Download from remote ftp

                    boolean isConnected = MainActivity.isConnected(fragmentView.getContext());

                    // A download starts only with connectivity; otherwise the highlight is undone
                    // and an error dialog is shown.
                    if(isConnected) {

                        // Final so that the dialog's Cancel button can reach it.
                        final FTPClientTaskDownload downloadTask = new FTPClientTaskDownload();

                        progressDialog = new ProgressDialog(view.getContext());
                        progressDialog.setMessage(fragmentView.getResources().getString(R.string.main_downloading_msg));
                        progressDialog.setTitle("Downloading");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // Back and outside taps do not close the dialog, so for the user the
                        // Cancel button is the only way out, and it always goes through
                        // downloadTask.cancel.
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgress(0);
                        // Progress is shown in kilobytes; the maximum stays at 1 until the task
                        // learns the file size and replaces it.
                        progressDialog.setProgressNumberFormat("%1d/%2d kB");
                        progressDialog.setMax(1);
                        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel(true) also interrupts the background thread; it returns
                                // false once the task has finished or was already cancelled, and
                                // the row and dialog are then left alone here.
                                if(downloadTask.cancel(true))
                                {
                                    //Unselect cell
                                    try {
                                        // Child views exist only for visible rows, hence the shift
                                        // by the first visible position; a row scrolled out of
                                        // view gives null, and the exception that follows is
                                        // caught.
                                        View listCell = listViewListen.getChildAt(indexCurrentCellDownload - listViewListen.getFirstVisiblePosition());

                                        FrameLayout imgViewSelectedBg = (FrameLayout) listCell.findViewById(R.id.frameLayoutCellListen);
                                        ImageView imgViewSelectedArrow = (ImageView) listCell.findViewById(R.id.imgViewCellListenArrow);
                                        TextView txtViewSelected = (TextView) listCell.findViewById(R.id.textViewCellListen);

                                        imgViewSelectedBg.setBackgroundResource(R.drawable.main_cell_bg_inactive);
                                        imgViewSelectedArrow.setImageResource(R.drawable.main_cell_arrow_inactive);
                                        txtViewSelected.setTextColor(Color.BLACK);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }

                                    dialog.dismiss();
                                }
                            }
                        });

                        progressDialog.show();

                        // Remembered for cleanup by the task, then passed as its only parameter.
                        filenameCurrentDownload = fileList.get(position - finalLocalFileListLength).getFilename();
                        downloadTask.execute(fileList.get(position - finalLocalFileListLength).getFilename());
                    }
                    else
                    {
                        Log.e("ListenFragment","No connectivity!");

                        //unselect the cell
                        imgViewSelectedBg.setBackgroundResource(R.drawable.main_cell_bg_inactive);
                        imgViewSelectedArrow.setImageResource(R.drawable.main_cell_arrow_inactive);
                        txtViewSelected.setTextColor(Color.BLACK);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Download error!")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User clicked OK button
                                    }
                                });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    }
                }
            }
        });

        // if player instance is active then open player screen
        if(MainActivity.mplayer != null)
        {
            // When MainActivity.mplayer is set, the player screen is pushed at once with no enter
            // animation (the 0 ids), so coming back to this list shows the player again.
            playerFragment = new PlayerFragment();

            FragmentTransaction transaction = getFragmentManager()
                    .beginTransaction();
            transaction.setCustomAnimations(0,0, R.anim.slide_back_enter,
                    R.anim.slide_back_exit);
            transaction.replace(R.id.linearLayoutPageContent, playerFragment, "PlayerFragment").addToBackStack("listen");

            // Commit the transaction
            transaction.commit();
        }

        // If MainFragment is found and visible, its header text is switched to the listen heading.
        Fragment fragmentMain = getFragmentManager().findFragmentByTag("MainFragment");
        if (fragmentMain instanceof MainFragment && fragmentMain.isVisible()) {
            //Update Header
            TextView txtViewHeading = (TextView)fragmentMain.getView().findViewById(R.id.textViewHeader);
            txtViewHeading.setText(fragmentMain.getResources().getString(R.string.main_heading_listen));
        }
    }

    /**
     * Reads a local json file and parses its buy list.
     */
    private ArrayList<StoreListing> getBuyListFromJson(String filename)
    {
        ArrayList<StoreListing> buyList = new ArrayList<StoreListing>();

        // Lines are joined with spaces, which the JSON parser ignores between tokens.
        StringBuilder objectStringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            File file = new File(fragmentView.getContext().getFilesDir(), filename);
            InputStream instr = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(instr, "UTF-8"));

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                objectStringBuilder.append(line).append(' ');
            }
            reader.close();
        }
        catch(IOException io)
        {
            // A missing file lands here and leaves the builder empty; the parse below then throws
            // and the empty list is returned.
            io.printStackTrace();
        }

        String jsonString = objectStringBuilder.toString();

        try
        {
            JSONObject obj = new JSONObject(jsonString);
            // Expects an object with a "BuyList" array whose entries carry store_id, title,
            // description, filename and price.
            JSONArray tmpArr = obj.getJSONArray("BuyList");

            for(int i =0; i < tmpArr.length(); i++) {
                JSONObject jsonInnerObj = tmpArr.getJSONObject(i);
                StoreListing storeItem = new StoreListing();

                storeItem.setItemId(jsonInnerObj.getInt("store_id"));
                storeItem.setHeading(jsonInnerObj.getString("title"));
                storeItem.setDescription(jsonInnerObj.getString("description"));
                storeItem.setFilename(jsonInnerObj.getString("filename"));
                // The price goes through its decimal string to a float, e.g. 2.99 becomes "2.99"
                // and then 2.99f.
                storeItem.setPrice(Float.parseFloat(Double.toString(jsonInnerObj.getDouble("price"))));

                buyList.add(storeItem);
            }

            return buyList;
        }
        catch (Exception e)
        {
            // A missing key or a bad entry stops the parsing; entries added before it stay in the
            // returned list.
            e.printStackTrace();
        }

        return buyList;
    }

    public void onBackPressed()
    {
        // Forwards Back to the latest player, if one was created here.
        if(playerFragment != null)
            playerFragment.onBackPressed();
    }

    /**
     * Downloads each given filename from MainActivity's remote track folder into private internal
     * storage, publishing byte counts as progress. It returns the names whose transfer the server
     * confirmed, and an empty result means failure.
     */
    public class FTPClientTaskDownload extends AsyncTask<String, Long, ArrayList<String>>
    {
        @Override
        protected ArrayList<String> doInBackground(String... params) {

            // Shadows the outer fileList; this one collects only completed downloads.
            ArrayList<String> fileList = new ArrayList<String>();

            ftpClient = new FTPClient();
            int index = 0;

            // Each parameter gets its own connect, login, transfer and logout.
            while (index < params.length) {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    ftpClient.connect(MainActivity.ftpHostname);
                    ftpClient.login(MainActivity.ftpUsername, MainActivity.ftpPassword);

                    Log.e("MainFragment", "status :: " + ftpClient.getStatus());

                    // Binary type keeps the audio bytes unchanged; passive mode has the client
                    // open the data connection.
                    ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setBufferSize(1024000);

                    Log.e("MainFragment", "Download start: " + params[index]);

                    // MLST is sent first only to learn the size, which is used for the progress
                    // maximum and as copyStream's stream size.
                    FTPFile ftpFile = ftpClient.mlistFile(MainActivity.remoteTrackFolderPath + "/" + params[index]);
                    long filesize = ftpFile.getSize();

                    inputStream = new BufferedInputStream(ftpClient.retrieveFileStream(MainActivity.remoteTrackFolderPath + "/" + params[index]), ftpClient.getBufferSize());
                    outputStream = fragmentView.getContext().openFileOutput(params[index], Context.MODE_PRIVATE);


                    // Maximum in whole kilobytes, e.g. 2,560,000 bytes / 1024 gives 2500.
                    progressDialog.setMax((int) (filesize / 1024.0));

                    // copyStream calls the listener after each chunk, and the isCancelled check
                    // there lets a Cancel tap stop the transfer mid-file instead of after it.
                    Util.copyStream(inputStream, outputStream,
                            ftpClient.getBufferSize(),
                            filesize,
                            new CopyStreamListener() {

                                @Override
                                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                                    // Sends the total and the expected bytes; onProgressUpdate
                                    // uses only the total.
                                    publishProgress(totalBytesTransferred, streamSize);

                                    if(isCancelled()) {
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

                                    if(isCancelled()) {
                                        try {
                                            ftpClient.abort();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                    );

                    // Reads the server's final reply for the transfer; only a positive completion
                    // counts the file as done.
                    boolean operationsCompleted = ftpClient.completePendingCommand();

                    Log.e("ListenFragment","operationsCompleted = "+operationsCompleted);

                    ftpClient.logout();
                    ftpClient.disconnect();

                    if(operationsCompleted) {
                        fileList.add(filenameCurrentDownload); // Only add to updated list if download completed on connection
                    }


                    Log.e("MainFragment", "Downloaded: " + params[index]);
                } catch (Exception e) {
                    // Any failure empties the whole result, so onPostExecute treats the download
                    // as failed and deletes the partial file.
                    fileList.clear();
                    e.printStackTrace();
                } finally {
                    // Whether the track came whole, failed or was cancelled
                    Util.closeQuietly(inputStream);
                    Util.closeQuietly(outputStream);
                    // Covers the exception path, where the logout and disconnect above were
                    // skipped.
                    if (ftpClient.isConnected()) {
                        try {
                            ftpClient.logout();
                            ftpClient.disconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Incremented in finally so that a failed file still moves the loop on.
                    index++;
                }
            }

            return fileList;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Bytes to whole kilobytes, e.g. 512,000 bytes shows as 500.
            int kilobytes = (int) (values[0].longValue() / 1024.0);
            progressDialog.setProgress(kilobytes);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Not once the fragment went with its activity (screen turned or closed): the dialog's window is gone too
            if(progressDialog != null && isAdded()) {
                progressDialog.dismiss();
            }

            // A non-empty result means a file completed; the player built in the click handler is
            // then shown.
            if(result.size() != 0 && !isCancelled())
            {
                // invoke the player, unless the fragment went with its activity
                if(isAdded()) {
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_left,
                            R.anim.slide_right, R.anim.slide_back_enter,
                            R.anim.slide_back_exit);
                    transaction.replace(R.id.linearLayoutPageContent, playerFragment, "PlayerFragment").addToBackStack("listen");

                    // Commit the transaction, also when the user has left and the state is saved
                    transaction.commitAllowingStateLoss();
                }

                Log.e("Listen", "Download Task Complete!");
                super.onPostExecute(result);
            }
            else
            {
                //File was not downloaded correctly
                File file = fragmentView.getContext().getFileStreamPath(filenameCurrentDownload);
                if(file.exists())
                {
                    file.delete();
                    Log.e("ListenFragment","Incomplete Download file deleted!");
                }
            }
        }

        @Override
        protected void onCancelled() {
            Log.e("ListenFragment","Download Cancelled for item = "+indexCurrentCellDownload);

            if(ftpClient != null) {
                // Drops the client reference; the next download creates a new one.
                ftpClient = null;
            }


            // Deletes whatever was written so far, for the same reason as the failure path in
            // onPostExecute.
            File file = fragmentView.getContext().getFileStreamPath(filenameCurrentDownload);
            if(file.exists())
            {
                file.delete();
                Log.e("ListenFragment","Incomplete Download file deleted!");
            }

            try {
                // Resets the tapped row's highlight as the dialog's Cancel button does; errors
                // such as a scrolled-off row are only logged.
                View listCell = listViewListen.getChildAt(indexCurrentCellDownload - listViewListen.getFirstVisiblePosition());

                FrameLayout imgViewSelectedBg = (FrameLayout) listCell.findViewById(R.id.frameLayoutCellListen);
                ImageView imgViewSelectedArrow = (ImageView) listCell.findViewById(R.id.imgViewCellListenArrow);
                TextView txtViewSelected = (TextView) listCell.findViewById(R.id.textViewCellListen);

                imgViewSelectedBg.setBackgroundResource(R.drawable.main_cell_bg_inactive);
                imgViewSelectedArrow.setImageResource(R.drawable.main_cell_arrow_inactive);
                txtViewSelected.setTextColor(Color.BLACK);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            super.onCancelled();
        }
    }

    public void setFileList(ArrayList<StoreListing> fileList) {
        this.fileList = fileList;
    }

    public void setLocalFileList(String[] localFileList) {
        // Must be called before onViewCreated; the array is held by reference, and each entry
        // becomes a row that never needs a download.
        this.localFileList = localFileList;
    }
}
