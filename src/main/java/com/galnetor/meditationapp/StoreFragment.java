/*
 * Shows a list of store items read from a JSON listing file in the app's private files directory,
 * and while MainActivity.isStoreListingUpdated is false also downloads a fresh copy over FTP in
 * the background. onViewCreated builds the list from the saved file at once and keeps a progress
 * dialog up only while the download is pending and the saved list is empty.
 * FTPClientStoreUpdateTask overwrites that file and parses it again with jsonToStoreListingArray;
 * its onPostExecute then rebuilds the adapter and sets the shared flag. Tapping an item in either
 * list opens a StoreDetailFragment for that item.
 */
package com.galnetor.meditationapp;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoreFragment extends Fragment {
    private View fragmentView;
    private ListViewAdapterStore listViewAdapterStore;
    private ListView listViewStore;
    private StoreDetailFragment storeDetailFragment;
    private ProgressDialog progressDialog;

    /**
     * Names the listing both on the FTP server (under MainActivity.remoteStoreListingPath) and in
     * the app's files directory; the task uses it for both, so a download replaces the copy read
     * on the next visit.
     */
    private String storeListingFile = "StoreListing.json";

    public StoreFragment() {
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
        View view = inflater.inflate(R.layout.fragment_store, container, false);
        // Kept so later methods, including the background task, can reach the view's context and
        // find the list view.
        fragmentView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Start FTP Task to update store listing file in background
        if(!MainActivity.isStoreListingUpdated)
        {
            // The dialog is created before the task starts, so onPostExecute finds a dialog to
            // dismiss; it is dismissed early below if the saved file already yields items.
            progressDialog = new ProgressDialog(fragmentView.getContext());
            progressDialog.setTitle(fragmentView.getResources().getString(R.string.main_loading_title));
            progressDialog.setMessage(fragmentView.getResources().getString(R.string.store_loading_msg));
            progressDialog.show();


            Log.e("StoreFragment", "FTP Task starting...");
            FTPClientStoreUpdateTask ftpclientStoreupdateTask = new FTPClientStoreUpdateTask();
            // Only the filename is passed; doInBackground reads it as params[0] for both the
            // remote path and the local file.
            ftpclientStoreupdateTask.execute(storeListingFile);
        }


        // jsonToStoreListingArray catches its own errors, so this catch mostly covers view lookup
        // and adapter setup.
        try{
            // Read the store listing already saved on the device
            final ArrayList<StoreListing> storeListingOnDevice = jsonToStoreListingArray(storeListingFile);

            // Define customAdapter
            listViewAdapterStore = new ListViewAdapterStore();
            listViewAdapterStore.setArrayListStore(storeListingOnDevice);

            // If listview already contains items when we enter the fragment, stop the spinner
            if(storeListingOnDevice.size() > 0) {
                if(progressDialog != null)
                    progressDialog.dismiss();
            }

            // Define ListView for Store items
            listViewStore = (ListView)fragmentView.findViewById(R.id.listViewStore);

            // Set customAdapter
            listViewStore.setAdapter(listViewAdapterStore);

            // Add click listener to ListView
            listViewStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    storeDetailFragment = new StoreDetailFragment();
                    // The listener closes over the on-device list, so positions map to it until
                    // onPostExecute installs a listener over the downloaded list.
                    storeDetailFragment.setStoreListing(storeListingOnDevice.get(position));

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_back_enter, R.anim.slide_back_exit);
                    // addToBackStack lets Back return to this fragment, and the last two
                    // animations play on that pop.
                    fragmentTransaction.replace(R.id.linearLayoutPageContent, storeDetailFragment, "StoreDetailFragment").addToBackStack("store");
                    fragmentTransaction.commit();
                }
            });

            // Refresh drawable states
            listViewStore.refreshDrawableState();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the named file from the app's files directory and turns its "StoreList" array into
     * StoreListing objects. A missing file returns an empty list at once. A read error or bad JSON
     * is logged and yields whatever items were parsed before the failure, possibly none. Each item
     * needs store_id, title, description, filename, price, version and filesize, or parsing stops
     * at that item.
     */
    private ArrayList<StoreListing> jsonToStoreListingArray(String jsonFilename)
    {
        ArrayList<StoreListing> storeArray = new ArrayList<StoreListing>();
        StringBuilder objectStringBuilder = new StringBuilder();

        // 1) Get JSON file via input stream
        try {
            File file = new File(fragmentView.getContext().getFilesDir(), jsonFilename);
            if (file.exists())
            {
                InputStream instr = new FileInputStream(file);

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        instr, "UTF-8"));

                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with a space rather than a newline; JSON allows whitespace
                    // between tokens, so the parse is unchanged.
                    objectStringBuilder.append(line).append(' ');
                }
                reader.close();
            }
            else {
                return storeArray;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        // 2) Convert to string
        String jsonString = objectStringBuilder.toString();

        // 3) Convert string to JSONArray
        try {

            // After an IOException the builder may hold part of the file or nothing; an empty
            // string makes the JSONObject constructor throw, which is caught below and gives an
            // empty list.
            JSONObject json = new JSONObject(jsonString);
            JSONArray tmpArr = json.getJSONArray("StoreList");

            // 4) Fill the ArrayList<StoreListing> with items from the JSONArray:
            for (int i = 0; i < tmpArr.length(); i++) {
                JSONObject item = tmpArr.getJSONObject(i);
                StoreListing storeItem = new StoreListing();

                storeItem.setItemId(item.getInt("store_id"));
                storeItem.setHeading(item.getString("title"));
                storeItem.setDescription(item.getString("description"));
                storeItem.setFilename(item.getString("filename"));
                // Price is narrowed from double to float, so 1.99 is stored as the nearest float;
                // filesize keeps full double precision.
                storeItem.setPrice((float)item.getDouble("price"));
                storeItem.setVersion(item.getInt("version"));
                storeItem.setFilesize(item.getDouble("filesize"));

                // 5) Add item to arrayList
                storeArray.add(storeItem);
            }

            Log.e("StoreFragment", "Items added = " + storeArray.size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return storeArray;
    }

    /**
     * Downloads the listing, replaces the saved file and parses it off the main thread;
     * onPostExecute then swaps the list's adapter on the main thread. It returns null on any
     * failure, so onPostExecute can tell a failed update from an empty listing.
     */
    public class FTPClientStoreUpdateTask extends AsyncTask<String, Integer, ArrayList<StoreListing>> {

        @Override
        protected ArrayList<StoreListing> doInBackground(String ... params) {
            // Stays null when the update fails
            ArrayList<StoreListing> fileList = null;
            Log.e("StoreFragment", "FTP Task executed");
            // Initialize FTPClient
            FTPClient ftpClient = new FTPClient();
            try {
                ftpClient.connect(MainActivity.ftpHostname);
                ftpClient.login(MainActivity.ftpUsername, MainActivity.ftpPassword);
                Log.e("StoreFragment", "status :: " + ftpClient.getStatus());

                // Set binary file type
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                // In passive mode the client opens the data connection, which works where incoming
                // connections to the device are blocked.
                ftpClient.enterLocalPassiveMode();

                // Retrieve Listing File whole, before the copy on the device is replaced
                ByteArrayOutputStream listingStream = new ByteArrayOutputStream();
                if (!ftpClient.retrieveFile(MainActivity.remoteStoreListingPath+"/"+params[0], listingStream)) {
                    throw new IOException("Listing not retrieved: " + ftpClient.getReplyString());
                }
                // MODE_PRIVATE overwrites any existing file of that name.
                FileOutputStream outputStream = fragmentView.getContext().openFileOutput(params[0], Context.MODE_PRIVATE);
                outputStream.write(listingStream.toByteArray());
                outputStream.close();

                // Parse the downloaded listing file
                fileList = jsonToStoreListingArray(params[0]);
                Log.e("StoreFragment", "Downloaded: " + params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                } catch (IOException f) {
                    f.printStackTrace();
                }
            }
            return fileList;
        }

        @Override
        protected void onPostExecute(final ArrayList<StoreListing> result) {

            Log.e("StoreFragment","Download Task Complete!");

            // A failed update keeps the list read from the device, and the next visit tries again
            if (result == null) {
                if(progressDialog != null && isAdded())
                    progressDialog.dismiss();
                return;
            }

            // Define customAdapter
            listViewAdapterStore = new ListViewAdapterStore();
            listViewAdapterStore.setArrayListStore(result);

            // Define ListView for Store items
            listViewStore = (ListView)fragmentView.findViewById(R.id.listViewStore);

            // Set customAdapter
            listViewStore.setAdapter(listViewAdapterStore);

            // Add click listener to ListView
            listViewStore.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    storeDetailFragment = new StoreDetailFragment();
                    // Uses the downloaded list, matching the adapter set just above.
                    storeDetailFragment.setStoreListing(result.get(position));


                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.anim.slide_left, R.anim.slide_right, R.anim.slide_back_enter, R.anim.slide_back_exit);
                    fragmentTransaction.replace(R.id.linearLayoutPageContent, storeDetailFragment, "StoreDetailFragment").addToBackStack("store");
                    fragmentTransaction.commit();
                }
            });

            // Update boolean value
            MainActivity.isStoreListingUpdated = true;

            // Not once the fragment went with its activity: the dialog's window is gone too
            if(progressDialog != null && isAdded())
                progressDialog.dismiss();

            super.onPostExecute(result);

        }
    }
}
