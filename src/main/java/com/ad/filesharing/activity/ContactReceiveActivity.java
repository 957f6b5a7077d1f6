/*
 * Runs the receiving side of a contact transfer over Wi-Fi Direct: the user starts a peer search,
 * a group forms, and the activity then listens on a TCP socket for contacts sent by the peer and
 * writes them into the device's address book. Peer discovery, group info and group removal all go
 * through one WifiP2pManager and Channel created in onCreate, and connection changes arrive
 * through onConnectionInfoAvailable. Each formed group starts a ContactReceiveTask, which reads a
 * mode code, then a count and name and phone pairs, and reports progress to the circular loading
 * view. The task ends that view with success after publishing 100 and with failure for any larger
 * value, and in both cases it then tears down the group. The static contactsReceived flag is
 * shared between the task and the activity and decides whether leaving the screen needs
 * confirmation.
 */
package com.ad.filesharing.activity;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.model.DeviceInfo;
import com.ad.filesharing.wifi.ReceiveWifiP2pReceiver;
import com.ad.filetransfer.datasharing.R;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.skyfishjy.library.RippleBackground;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class ContactReceiveActivity extends BannerAdActivity
	implements ConnectionInfoListener, OnClickListener {
	
	/**
	 * Static, so it outlives any one activity instance. The task sets it true once every contact
	 * has been read, and it is cleared when the user backs out or the success animation ends.
	 */
	private static boolean contactsReceived = false;
    private IntentFilter intentFilter;
    private WifiP2pManager wifiP2pManager;
    private Channel channel;
    private ReceiveWifiP2pReceiver receiver;
    private RippleBackground rippleBackground;
    private TextView connectionStatusText, deviceIdText, instructionsText;
    /**
     * wifiEnabled is set from outside through setWifiEnabled and gates the search button.
     * connected mirrors whether a Wi-Fi Direct group is formed and decides which views return when
     * a search stops.
     */
    private boolean wifiEnabled = false, connected = false;
    private Button searchButton;
    private RelativeLayout connectionDetailsLayout;
    private AnimatedCircleLoadingView progressBar;
    /**
     * Limits each search to 30 seconds. It is started only after discoverPeers reports success.
     */
    private CountDownTimer searchTimer;
    LinearLayout adsLayout;
    private Toolbar toolbar;
    private AnalyticsTracker tracker;

    /**
     * Scans every system feature for the Wi-Fi Direct feature name, ignoring case and skipping
     * null entries. When nothing matches it returns false, and onCreate then never creates the
     * manager or the receiver.
     */
    private boolean isWifiDirectSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before anything touches the views, because the other methods use these fields
     * without null checks. The progress view is put into determinate mode so the task can drive it
     * by percentage.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.receive));

        rippleBackground = findViewById(R.id.ripple_view);
        searchButton = findViewById(R.id.device_search_button);

        connectionDetailsLayout = findViewById(R.id.connection_details_layout);
        instructionsText = findViewById(R.id.instructions_text);
        deviceIdText = findViewById(R.id.device_id);
        connectionStatusText = findViewById(R.id.connection_status);
        progressBar = findViewById(R.id.contact_transfer_progress_bar);
        progressBar.startDeterminate();
    }

    /**
     * Discovery starts asynchronously. The UI switches to the ripple animation and the 30-second
     * timer only inside onSuccess, so on failure the search button stays visible and only a toast
     * appears.
     */
    private void startPeerDiscovery() {
        wifiP2pManager.discoverPeers(channel,
            new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reasonCode) {
                    Toast.makeText(ContactReceiveActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess() {
                    searchButton.setVisibility(View.GONE);
                    instructionsText.setVisibility(View.GONE);
                    searchTimer.start();
                    rippleBackground.setVisibility(View.VISIBLE);
                    rippleBackground.startRippleAnimation();
                }
        });   
    }

    /**
     * Finds a method named deletePersistentGroup among WifiP2pManager's public methods by
     * reflection and, if it exists, calls it for network ids 0 to 31 with a null listener. If no
     * such method exists, nothing is called. Any reflection or invocation error is caught and
     * printed, and the activity keeps running.
     */
    private void resetPersistentGroups() {
        try {
            Method method = null;
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                if (method.getName().equals("deletePersistentGroup")) {
                    // Delete any persistent group
                    for (int netId = 0; netId < 32; netId++) {
                        method.invoke(wifiP2pManager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops discovery without waiting for the result, then hides the ripple. The search button and
     * instructions come back only when no group is connected.
     */
    private void stopPeerDiscovery() {
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {}

            @Override
            public void onFailure(int reasonCode) {}
        });
        rippleBackground.stopRippleAnimation();
        rippleBackground.setVisibility(View.GONE);
        if (!connected) {
            searchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the flag; onClick reads it the next time the search button is pressed.
     */
    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    /**
     * Group removal is asynchronous and is requested only when this device owns the group, yet the
     * local state and views reset right away. The search button reappears only if contacts have
     * not been received, so a finished transfer leaves it hidden.
     */
    public void disconnect() {
        if(wifiP2pManager != null && channel != null) {
            wifiP2pManager.requestGroupInfo(channel, new GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    // Checks the manager and channel again because this callback runs later. A
                    // device that is only a client skips removeGroup entirely.
                    if(group != null && wifiP2pManager != null 
                        && channel != null && group.isGroupOwner()) {
                        wifiP2pManager.removeGroup(channel, new ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.d("SuccessTag", "removeGroup onSuccess -");
                            }
                            @Override
                            public void onFailure(int reason) {
                                Log.d("FailedTag", "removeGroup onFailure -" + reason);
                            }
                        });
                    }
                }
            });
        }
        connected = false;
        connectionDetailsLayout.setVisibility(View.GONE);
        if (!contactsReceived) {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While a group is connected and no contacts have arrived, back asks for confirmation. On
     * Terminate it removes the group and clears persistent groups without leaving the screen.
     * Otherwise it leaves and clears the static flag so the next visit starts fresh.
     */
    @Override
    public void onBackPressed() {
        if (connected && !contactsReceived) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            builder.setTitle("Connection will be terminated");
            builder.setMessage("Doing this action will terminate the wifi direct connection");
            builder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.trackEvent("Connection Termination Button", "Button Tapped");
                    disconnect();
                    resetPersistentGroups();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            super.onBackPressed();
            contactsReceived = false;
        }
    }

    /**
     * Only the search button is handled. When Wi-Fi is reported off, discovery is not attempted
     * and a toast asks the user to turn it on.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.device_search_button: 
                if (wifiEnabled) {
                    tracker.trackEvent("Device Search Button", "Button Tapped");
                    startPeerDiscovery();
                } else {
                    Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each callback with a formed group marks the activity connected and swaps the search views
     * for the connection details. It then starts a new ContactReceiveTask that listens for the
     * sender.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        if (wifiP2pInfo.groupFormed) {
            connected = true;
            connectionStatusText.setText(R.string.connected);
            rippleBackground.setVisibility(View.GONE);

            searchButton.setVisibility(View.GONE);
            instructionsText.setVisibility(View.GONE);

            connectionDetailsLayout.setVisibility(View.VISIBLE);

            // On a client device this shows the owner's device address first. The task later
            // writes the connecting peer's IP address into the same view once a socket is
            // accepted.
            wifiP2pManager.requestGroupInfo(channel, new GroupInfoListener(){
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    if (group != null && !group.isGroupOwner()) {
                        deviceIdText.setText(group.getOwner().deviceAddress);
                    }
                }
            });

            ContactReceiveTask task = new ContactReceiveTask(this, progressBar, deviceIdText);
            task.execute();
            searchButton.setVisibility(View.GONE);
        } else {
            // When the group is lost or not formed, the details panel hides. The search controls
            // and progress view are reset only when no contacts were received, so a completed
            // transfer keeps its progress view on screen.
            connected = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            if (!contactsReceived) {
                contactsReceived = false;
                searchButton.setVisibility(View.VISIBLE);
                instructionsText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets up ads, views and, when supported, the Wi-Fi Direct manager, channel and broadcast
     * receiver. Persistent groups are cleared once, right after the channel exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_receive);
        
        tracker = new AnalyticsTracker(this);

        adsLayout = findViewById(R.id.ads_layout);
        setupBanner(this, adsLayout);

        initViews();
        
        // Replaces this thread's StrictMode policy with one that allows every operation on the
        // main thread, including disk and network access.
        ThreadPolicy policy = new ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        // add necessary intent values to be matched.
        intentFilter = new IntentFilter();

        if (isWifiDirectSupported(this)) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            wifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            // Channel callbacks are delivered on the main looper, so the listeners in this class
            // can change views directly.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            resetPersistentGroups();
            receiver = new ReceiveWifiP2pReceiver(wifiP2pManager, channel, this);
        } else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        // Fires after 30 seconds. If the ripple animation is still running, it stops discovery and
        // restores the search views the same way stopPeerDiscovery does. The per-second ticks are
        // ignored.
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onFinish() {
                if (rippleBackground.isRippleAnimationRunning()) {
                    wifiP2pManager.stopPeerDiscovery(channel, new ActionListener() {
                        @Override
                        public void onSuccess() {}
        
                        @Override
                        public void onFailure(int reason) {}
                    });
                    rippleBackground.stopRippleAnimation();
                    rippleBackground.setVisibility(View.GONE);
                    if (!connected) {
                        searchButton.setVisibility(View.VISIBLE);
                        instructionsText.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onTick(long millisUntilFinished) { }
        }; 

        searchButton.setOnClickListener(this);

        // Only a success end closes the screen and clears the static flag. A failure end leaves
        // the user on this screen.
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if (success) {
                    contactsReceived = false;
                    finish();
                }
            }
        });

       tracker.trackScreen(this, "Contacts Receive Screen");
    }

    /**
     * Hides the soft keyboard on teardown. With no focused view, getCurrentFocus returns null, and
     * the resulting exception is caught and printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch(NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * While a transfer is pending, the home arrow goes through the same confirmation as back;
     * otherwise it finishes directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (connected && !contactsReceived) {
                    onBackPressed();
                } else {
                    finish();
                }
                break;
        }
        return false;
    }

    /* register the broadcast receiver with the intent values to be matched */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
        // Without Wi-Fi Direct there is no manager and no search to stop.
        if (wifiP2pManager != null) {
            stopPeerDiscovery();
        }
    }
    
    /* unregister the broadcast receiver */
    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * An AsyncTask that runs the TCP server for one transfer on a background thread. It holds the
     * activity as a Context and casts it back to ContactReceiveActivity to run UI work and
     * teardown on the main thread. Published values below 100 are percentages, 100 means done and
     * 500 means failure.
     */
    public static class ContactReceiveTask extends AsyncTask<Void,Integer,String> {
        private AnimatedCircleLoadingView progressView;
        private Context context;
        /**
         * receiveMode and totalContacts come from the stream. progress grows by progressStep once
         * per contact processed.
         */
        private int receiveMode = -1, progress = 0, progressStep = 0, totalContacts;
        private TextView addressText;
        private ArrayList<DeviceInfo> contacts = new ArrayList<DeviceInfo>();
        private String contactName, contactPhone;
        private ServerSocket serverSocket;
        private Socket client;

        /**
         * Private, so only the enclosing activity creates tasks. The phone's existing contacts are
         * queried here, on the thread that builds the task.
         */
        private ContactReceiveTask(Context context, AnimatedCircleLoadingView progressView, TextView addressText) {
            this.context = context;
            this.progressView = progressView;
            this.addressText = addressText;
            contacts = loadPhoneContacts();
        }
        /**
         * Accepts exactly one connection on port 8988 and reads a big-endian int mode. For mode 0
         * it then reads an int count followed by that many pairs of modified-UTF-8 strings, name
         * first and phone second. Returns an empty string after a complete read, and null on any
         * I/O error, which also publishes 500.
         */
        protected String receiveContacts(Void... p) {
            try {
                serverSocket = new ServerSocket(8988);
                client = serverSocket.accept();
                final DataInputStream data = new DataInputStream(client.getInputStream());

                ((ContactReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The accepted socket's remote address replaces whatever device address is
                        // shown.
                        addressText.setText(client.getInetAddress().getHostAddress());
                    }
                });

                receiveMode = data.readInt();
                // 0: contacts follow, 200: sender asks to disconnect
                if (receiveMode == 0) {
                    totalContacts = data.readInt(); 
                    // 100/totalContacts is integer division. For 3 contacts the step is 33, and
                    // progress runs 33, 66, 99 before the final 100. For 7 contacts the step is 14
                    // and progress reaches 98. For zero contacts the step is 0 and the loop below
                    // does not run.
                    progressStep = totalContacts > 0 ? (int) Math.ceil(Math.round(100/totalContacts)) : 0;
                    for (int i = 0; i < totalContacts; i++) {
                        contactName = data.readUTF();
                        contactPhone = data.readUTF();

                        // Each contact gets its own batch, so a failed insert affects only that
                        // contact and the loop moves on to the next one.
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        int rawContactInsertIndex = operations.size();
                        // The raw contact is not tied to any account, since its account type and
                        // name are null. Its position in the batch, index 0, is what the two data
                        // rows refer back to.
                        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                                .withValue(RawContacts.ACCOUNT_TYPE, null)
                                .withValue(RawContacts.ACCOUNT_NAME, null).build());
                        
                        // The back reference resolves to the id of the raw contact inserted at
                        // index 0 of this batch, which links the name row to it.
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(StructuredName.DISPLAY_NAME, contactName).build());
                        
                        // The number is always stored with the mobile type, whatever type it had
                        // before.
                        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(Phone.RAW_CONTACT_ID, rawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                                .withValue(Phone.NUMBER, contactPhone)
                                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
                        
                        // Errors from the contacts provider are printed and swallowed, and the
                        // contact still counts toward progress.
                        try {
                            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (OperationApplicationException e) {
                            e.printStackTrace();
                        }
                        // With a single contact no partial step is published, and the view goes
                        // straight to 100.
                        if (totalContacts > 1) {
                            progress += progressStep; 
                            publishProgress(progress);
                        }
                    }
                    // Set on the background thread before 100 is published, so the activity
                    // already sees the transfer as complete when the success animation ends.
                    contactsReceived = true;
                    publishProgress(100);
                } else if(receiveMode == 200) {
                    ((ContactReceiveActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ContactReceiveActivity) context).disconnect();
                            ((ContactReceiveActivity) context).resetPersistentGroups();
                        }
                    });
                } else {
                    ((ContactReceiveActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Invalid receiving mode, please select the appropriate type"
                                                    +" of receiving mode from home screen", Toast.LENGTH_LONG).show();
                        }
                    });
                    // 500 is above 100, so updateProgress stops the view with a failure.
                    publishProgress(500);
                }
                // Reached for every mode. Closing the data stream also closes the accepted socket,
                // and closing the listening socket frees the port for the next task.
                data.close();
                serverSocket.close();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", String.valueOf(e.getMessage()));
                // Frees port 8988, so the next receive can listen on it.
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                    if (client != null) {
                        client.close();
                    }
                } catch (IOException closeFailure) {
                    closeFailure.printStackTrace();
                }
                // Any read failure counts as a failed transfer, including the stream ending before
                // all the announced contacts arrive.
                publishProgress(500);
                return null;
            }
        }
    
        /**
         * Reads every phone row sorted by display name and maps it onto DeviceInfo: the row id
         * goes into status, the name into device name and the number into device address. On an
         * empty result the loop never runs, because the cursor is already after the last row.
         */
        public ArrayList<DeviceInfo> loadPhoneContacts() {
            ArrayList<DeviceInfo> contactsList = new ArrayList<DeviceInfo>();
    
            ContentResolver cr = context.getContentResolver();
            String numberField = Phone.NUMBER;
            String displayNameField = Phone.DISPLAY_NAME;
            String idField = Phone._ID;
    
            Uri contactsContentUri = Phone.CONTENT_URI;
            String[] projection = new String[] {numberField, displayNameField, idField};
            String sortOrder = Phone.DISPLAY_NAME + " ASC";
    
            Cursor c = cr.query(contactsContentUri, projection, null, null, sortOrder);
    
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String phoneNumber = c.getString(c.getColumnIndex(numberField));
                String displayName = c.getString(c.getColumnIndex(displayNameField));
                int contactId = c.getInt(c.getColumnIndex(idField));
    
                DeviceInfo contact = new DeviceInfo();
                contact.setStatus(contactId);
                contact.setDeviceName(displayName);
                contact.setDeviceAddress(phoneNumber);
                
                // add the contact to the list
                if(contact != null) {
                    contactsList.add(contact);
                }
                c.moveToNext();
            }
            c.close();

            return contactsList;
        }

        /**
         * Runs on the main thread from onPostExecute. A non-null result shows a toast. In every
         * case the group is removed and persistent groups are cleared.
         */
        protected void showResult(String result) {
            if (result != null) {
                ((ContactReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Received", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            ((ContactReceiveActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ContactReceiveActivity) context).disconnect();
                    ((ContactReceiveActivity) context).resetPersistentGroups();
                }
            });
        }

        /**
         * Runs on the main thread for each publishProgress. Values from 0 to 99 set the percent,
         * exactly 100 sets the percent and ends successfully, and anything above 100 ends with
         * failure.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] <= 99) {
                progressView.setPercent(values[0]);
            } else if(values[0] == 100) {
                progressView.setPercent(values[0]);
                progressView.stopOk();
            } else {
                progressView.stopFailure();
            }
        }

        /**
         * The AsyncTask callbacks only delegate, so the work stays in receiveContacts, showResult
         * and updateProgress.
         */
        @Override
        protected String doInBackground(Void ... voids) {
            return receiveContacts(voids);
        }

        @Override
	    protected void onPostExecute(String result) {
	        showResult(result);
	    }

        /**
         * Shows the progress view before the background read starts, since the activity may have
         * hidden it after an earlier disconnect.
         */
        @Override
        protected void onPreExecute() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
    }
}
