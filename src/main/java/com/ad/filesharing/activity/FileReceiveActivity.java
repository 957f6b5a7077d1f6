/*
 * Receives files over Wi-Fi Direct. The activity runs peer discovery and shows connection state.
 * Once a group forms, it starts a background task that listens on TCP port 8988 and reads an int
 * mode. For mode 1 it reads a file count, then a name, a size and that many bytes per file, saving
 * them under "Transfer Data" on external storage and driving the circle progress view. The
 * connected flag and the static transferComplete flag are shared by the UI callbacks and the task.
 * They decide whether the search button returns and whether leaving needs confirmation.
 */
package com.ad.filesharing.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.wifi.ReceiveWifiP2pReceiver;
import com.ad.filetransfer.datasharing.R;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.skyfishjy.library.RippleBackground;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves as the ConnectionInfoListener that ReceiveWifiP2pReceiver is given through its
 * constructor. It is also the click listener for the search button.
 */
public class FileReceiveActivity extends BannerAdActivity implements WifiP2pManager.ConnectionInfoListener, View.OnClickListener {

    /** The toolbar */
    private Toolbar toolbar;

    /** Filter for the Wi-Fi P2P broadcasts */
    private IntentFilter intentFilter;

    /** For discovering wifi p2p devices */
    private WifiP2pManager wifiP2pManager;

    /** For creating communication channel between devices */
    private WifiP2pManager.Channel channel;

    /** Ripple UI for discovering devices */
    private RippleBackground rippleBackground;

    /** Button to discover devices */
    private Button searchButton;

    /** Textview for displaying instructions to the user */
    private TextView instructionsText;

    /** Textview for displaying the device id of the connected device */
    private TextView deviceIdText;

    /** Textview for displaying the connection status of the device */
    private TextView connectionStatusText;

    /** RelativeLayout for showing device id and connection status */
    private RelativeLayout connectionDetailsLayout;

    /** boolean for checking if Wi-Fi is turned on or off */
    private boolean wifiEnabled = false;

    /** Boolean for checking if connected to a peer */
    private boolean connected = false;

    /** CountDownTimer that stops the peer search */
    private CountDownTimer searchTimer;

    /** Progressbar for file transfer animation */
    private AnimatedCircleLoadingView progressBar;

    /** Analytics Tracker to track events */
    private AnalyticsTracker tracker;

    /** LinearLayout to hold adView */
    LinearLayout adsLayout;

    /** WifiP2pReceiver */
    private ReceiveWifiP2pReceiver receiver;

    /** For checking if Wi-Fi Direct is supported or not */
    private boolean isWifiDirectSupported(Context context) {

        // Checks the system feature list rather than the manager, so the result is known before
        // any Wi-Fi P2P service is requested.
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        // Entries or names that are null are skipped. The first case-insensitive match returns
        // true, and an empty feature array gives false.
        for (FeatureInfo featureInfo : featureInfos) {

            // If Wi-Fi Direct is supported
            if (featureInfo != null && featureInfo.name != null && featureInfo.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        // If Wi-Fi Direct is not supported
        return false;
    }

    /** Initialises the views */
    private void initViews() {

        // Initialise the toolbar
        toolbar = findViewById(R.id.toolbar);
        // The action bar exists only after setSupportActionBar, so the two getSupportActionBar
        // calls below depend on this order.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.receive));

        // Initialise rippleBackground
        rippleBackground = findViewById(R.id.ripple_view);

        // Initialise discover peers button
        searchButton = findViewById(R.id.device_search_button);

        // Initialise connection details layout
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);

        // Initialise instructions textView
        instructionsText = findViewById(R.id.instructions_text);

        // Initialise device id textView
        deviceIdText = findViewById(R.id.device_id);

        // Initialise connection status textview
        connectionStatusText = findViewById(R.id.connection_status);

        // Initialise progress bar
        progressBar = findViewById(R.id.file_transfer_progress_bar);
        // The circle view is put into determinate mode here, so the task can later drive it with
        // setPercent, stopOk and stopFailure.
        progressBar.startDeterminate();
    }

    /** Used to discover peers after clicking the device search button */
    private void discoverPeers() {

        // Discovery runs asynchronously. The UI switches to the ripple and the 30-second search
        // timer starts only when the framework reports success. On failure only a toast is shown
        // and the button stays visible.
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                searchButton.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
                searchTimer.start();
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackground.startRippleAnimation();
            }

            @Override
            public void onFailure(int errorStatus) {
                Toast.makeText(FileReceiveActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Used to clear persistent groups */
    private void clearPersistentGroups() {
        try {
            // Scans the public methods by name through reflection. Any exception from lookup or
            // invocation is caught and printed, so a failure never reaches the caller.
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    // Delete any persistent group
                    for (int netid = 0; netid < 32; netid++) {
                        // Each matching method is called with network ids 0 through 31 and a null
                        // listener, so no result is reported back. Ids above 31 are not touched.
                        methods[i].invoke(wifiP2pManager, channel, netid, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Used to stop device search when receiving onPause call */
    private void stopSearch() {

        // The stop request's result is ignored. The UI below is reset whether or not the framework
        // stops discovery.
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int errorStatus) {

            }
        });

        rippleBackground.stopRippleAnimation();
        rippleBackground.setVisibility(View.GONE);
        // While connected, the search controls stay hidden, because the connection details layout
        // occupies that space.
        if (!connected) {
            searchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets whether Wi-Fi is turned on or off
     */
    public void setWifiEnabled(boolean wifiEnabled) {
        // Called with the current Wi-Fi state, for example by the broadcast receiver. onClick
        // reads it before starting a search.
        this.wifiEnabled = wifiEnabled;
    }

    /**
     * For disconnecting with peer after receiving files
     */
    public void disconnect() {

        // Both are null when Wi-Fi Direct is unsupported, because onCreate only creates them in
        // that case. The group request is then skipped, but the UI below is still reset.
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {

                    // Only the group owner removes the group. On a client device the group is left
                    // as is, and only the local flags and views change.
                    if (group != null && wifiP2pManager != null && channel != null && group.isGroupOwner()) {
                        wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.d("SuccessTag", "removeGroup onSuccess -");
                            }

                            @Override
                            public void onFailure(int errorStatus) {
                                Log.d("FailedTag", "removeGroup onFailure -" + errorStatus);
                            }
                        });
                    }
                }
            });
        }
        // These UI changes run at once, before the asynchronous group info callback, so the screen
        // shows disconnected even if removeGroup later fails.
        connected = false;
        connectionDetailsLayout.setVisibility(View.GONE);
        // After a finished transfer the search button stays hidden, because the progress
        // animation's success callback is about to finish the activity.
        if (!transferComplete) {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving mid-transfer needs confirmation. In every other state the back press goes
        // straight to the default behaviour.
        if(connected && !transferComplete)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            builder.setTitle("Connection will be terminated");
            builder.setMessage("Doing this action will terminate the wifi direct connection");
            // Terminate disconnects and clears groups but does not finish the activity, so the
            // user stays on this screen in the disconnected state.
            builder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.trackEvent("Connection Termination Button", "Button Tapped");
                    disconnect();
                    clearPersistentGroups();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        // Only the search button is wired to this listener, so any other id falls through without
        // action.
        switch (view.getId()) {

            // If Device Search Button is clicked
            case R.id.device_search_button:

                // If Wi-Fi is turned on
                if (wifiEnabled) {
                    // When Wi-Fi is off, no discovery is attempted and the event is not tracked.
                    tracker.trackEvent("Device Search Button", "Button Tapped");
                    discoverPeers();
                }

                // If Wi-Fi is turned off
                else {
                    Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo wifiP2pInfo) {

        // If connection has been established
        if (wifiP2pInfo.groupFormed) {
            // groupFormed true means a connection exists, so search controls are hidden and the
            // details layout takes their place.
            connected = true;
            connectionStatusText.setText(R.string.connected);
            rippleBackground.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            instructionsText.setVisibility(View.GONE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);
            // The owner's address is filled in only when this device is a client. On the owner,
            // deviceIdText later gets the sender's socket address from the task instead.
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {

                    // If the connected device is not the group owner
                    if(wifiP2pGroup != null && !wifiP2pGroup.isGroupOwner()) {
                        deviceIdText.setText(wifiP2pGroup.getOwner().deviceAddress);
                    }
                }
            });


            // Start the server to receive files
            new ReceiveFileTask(FileReceiveActivity.this, progressBar, deviceIdText).execute();

            // The receive task is started once for each callback that reports a formed group, and
            // each start opens a new server socket on port 8988.
            searchButton.setVisibility(View.GONE);
        } else {
            // A lost or absent group resets the screen. The search controls come back only if no
            // transfer has completed.
            connected = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            if(!transferComplete) {
                transferComplete = false;
                searchButton.setVisibility(View.VISIBLE);
                instructionsText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_photo);

        tracker = new AnalyticsTracker(this);

        adsLayout = findViewById(R.id.ads_layout);
        setupBanner(this, adsLayout);

        initViews();

        // permitAll lifts every thread policy check for the main thread, including disk and
        // network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        intentFilter = new IntentFilter();

        // The filter actions, manager, channel and receiver are created only on supported
        // hardware. Otherwise receiver stays null, which onPause checks.
        if(isWifiDirectSupported(this)) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
            // The channel is bound to the main looper, so the listener callbacks used in this
            // class run on the UI thread.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            // Clearing groups here, right after the channel exists, runs before any discovery or
            // connection starts from this screen.
            clearPersistentGroups();
            receiver = new ReceiveWifiP2pReceiver(wifiP2pManager, channel, this);
        }
        else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }

        // The timer runs for 30000 ms, ticking every 1000 ms, and ticks do nothing. Only onFinish
        // matters, and it ends a search that the user never stopped.
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // A running ripple marks an active search. If onPause already stopped it, the
                // timer's end changes nothing.
                if (rippleBackground.isRippleAnimationRunning()) {
                    wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailure(int errorStatus) {

                        }
                    });

                    rippleBackground.stopRippleAnimation();
                    rippleBackground.setVisibility(View.GONE);

                    if (!connected) {
                        searchButton.setVisibility(View.VISIBLE);
                        instructionsText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        searchButton.setOnClickListener(this);

        // The success callback fires after stopOk completes the animation, which happens when the
        // task publishes exactly 100.
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if(success)
                {
                    // The flag is static and outlives this instance, so it is reset before
                    // finishing. Otherwise the next receive screen would start out as complete.
                    transferComplete = false;
                    finish();
                }
            }
        });

        // Hides the soft keyboard when the screen goes away.
        tracker.trackScreen(this, "Files Receive Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus returns null when no view has focus. The resulting
            // NullPointerException is caught and printed.
            inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Mid-transfer, the up button is routed through onBackPressed so that the same
                // confirmation dialog appears.
                if(connected && !transferComplete)
                {
                    onBackPressed();
                }
                else
                {
                    finish();
                }
                break;

            default:
                break;
        }
        // Returns false even after handling home, so the superclass is never told the item was
        // consumed.
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so broadcasts arrive only
        // while the activity is in the foreground.
        // Without Wi-Fi Direct there is no receiver and no search to stop.
        if (receiver != null) {
            unregisterReceiver(receiver);
            stopSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregisterReceiver in onPause.
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Runs the receiving side of the socket protocol off the main thread. It keeps the activity as
     * a Context and casts it back to post UI work and to call disconnect and
     * clearPersistentGroups.
     */
    public static class ReceiveFileTask extends AsyncTask<Void, Integer, String> {

        private Context context;
        private AnimatedCircleLoadingView progressBar;
        private TextView addressText;
        /**
         * Reset at the start of each file and counted up to that file's announced size.
         */
        private long bytesReceived = 0;
        /**
         * Holds -1 until the first int is read from the socket. 1 means a file batch, 200 means
         * disconnect, and anything else is rejected.
         */
        private int mode = -1;
        private int progress = 0;
        /**
         * Percentage added after each file in a multi-file batch, computed from the file count
         * once the batch starts.
         */
        private int progressStep = 0;
        private ServerSocket serverSocket;
        private Socket socket;

        /**
         * Private, so only the enclosing activity can create tasks.
         */
        private ReceiveFileTask(Context context, AnimatedCircleLoadingView progressBar, TextView addressText) {
            this.context = context;
            this.progressBar = progressBar;
            this.addressText = addressText;
        }

        protected String doInBackground(Void... params) {
            try {
                // Binding fails with an IOException if the port is still taken. That case goes to
                // the outer catch, which reports failure.
                serverSocket = new ServerSocket(8988);
                // Blocks this background thread until one sender connects. Only this single
                // connection is served per task.
                socket = serverSocket.accept();

                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The text view can only be changed on the UI thread, so the peer's IP
                        // address is posted there.
                        addressText.setText(socket.getInetAddress().getHostAddress());
                    }
                });

                DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
                // The stream is read in DataInputStream's big-endian format, so the sender must
                // write the mode, count, names and sizes in that same format.
                mode = dataInputStream.readInt();
                switch (mode) {

                    case 1:
                        // A count of zero or less skips the loop, so the batch ends at once and is
                        // marked complete.
                        int fileNumber = dataInputStream.readInt();
                        for (int i = 0; i < fileNumber; i++) {

                            // Integer division comes first. For example, 3 files give 100/3 = 33
                            // per file, so progress goes 33, 66, 99, and the final 100 ends it. 7
                            // files give 14 each.
                            progressStep =(int) Math.ceil(Math.round(100/fileNumber));

                            // The name is read in modified UTF-8 and may contain subfolders, which
                            // are created below.
                            String fileName = dataInputStream.readUTF();
                            File receivedFile = new File(Environment.getExternalStorageDirectory() + "/Transfer Data/" + fileName);

                            // Reject names that would resolve outside the receive folder
                            String basePath = new File(Environment.getExternalStorageDirectory() + "/Transfer Data").getCanonicalPath();
                            if (!receivedFile.getCanonicalPath().startsWith(basePath + File.separator)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }

                            // Missing parent folders for nested names are created. The result of
                            // mkdirs is not checked.
                            File dir = new File(receivedFile.getParent());
                            if (!dir.exists())
                                dir.mkdirs();
                            // An existing file with the same name is replaced, never appended to.
                            if (receivedFile.exists()) {
                                receivedFile.delete();
                            }
                            receivedFile.createNewFile();

                            OutputStream outputStream = new FileOutputStream(receivedFile);
                            // The size follows the name as a 64-bit value. A size of 0 skips the
                            // copy loop and leaves an empty file.
                            long fileSize = dataInputStream.readLong();
                            byte[] buffer = new byte[1024];
                            int read;
                            bytesReceived = 0;

                            try {
                                while(bytesReceived < fileSize)
                                {
                                    // Asks for at most the bytes still owed to this file, so the
                                    // next file's header is never consumed. For example, 2500
                                    // bytes are read as 1024, 1024 and then 452.
                                    int len = (fileSize - bytesReceived <= buffer.length)?(int) (fileSize - bytesReceived):buffer.length;
                                    read = dataInputStream.read(buffer, 0, len);
                                    // A read of -1 at end of stream means the peer left before
                                    // the whole file came, which fails the transfer.
                                    if (read > 0) {
                                        bytesReceived += read;
                                        outputStream.write(buffer, 0, read);
                                        // Byte-level percentage is shown only for a single file.
                                        // For example, 512 of 2048 bytes gives 25. Batches advance
                                        // by whole files instead.
                                        if(fileNumber == 1)
                                        {
                                            publishProgress((int)((bytesReceived/(float)fileSize)*100));
                                            Log.e("Progress", (int)((bytesReceived/(float)fileSize)*100) + "");
                                        }
                                    } else {
                                        throw new EOFException("Stream ended inside " + fileName);
                                    }
                                }
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                Log.d("IOEXCEPTION", e.toString());
                                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                                        ((FileReceiveActivity) context).disconnect();
                                        ((FileReceiveActivity) context).clearPersistentGroups();
                                    }
                                });
                                // A copy error on one file is reported, and the outer handler
                                // then ends the whole transfer as failed.
                                publishProgress(500);
                                // Rethrown after the UI work has been posted, so the outer catch
                                // still closes the sockets and the task returns null.
                                throw e;
                            }
                            finally {
                                // The output file is closed on both success and failure, before
                                // the next file or the error path.
                                outputStream.close();
                            }

                            if(fileNumber > 1)
                            {
                                // Adds one step per completed file. With 4 files, steps of 25
                                // reach 100 on the last file, which makes onProgressUpdate report
                                // success there.
                                publishProgress(progress+=progressStep);
                            }
                            // The media scanner broadcast is sent for each file whose copy
                            // finished.
                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(receivedFile)));
                        }


                        // Set only after every file in the batch has been copied. The activity
                        // reads it to decide whether to show the search button and whether to
                        // confirm leaving.
                        transferComplete = true;
                        break;

                    // Mode 200 carries no payload. The task only posts a disconnect and group
                    // cleanup, then continues to the shared end of the switch.
                    case 200:
                        ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((FileReceiveActivity) context).disconnect();
                                ((FileReceiveActivity)context).clearPersistentGroups();
                            }
                        });
                        break;

                    // An unknown mode reads nothing more from the stream, shows a toast and marks
                    // the animation as failed with 500.
                    default:
                        ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Invalid receiving mode, please select the appropriate type of receiving mode from home screen", Toast.LENGTH_LONG).show();
                            }
                        });
                        publishProgress(500);
                        break;
                }
                // Reached after every switch case. In mode 1 it completes the animation as a
                // success.
                publishProgress(100);
                dataInputStream.close();
                // The accepted socket is closed through the data stream that wraps it, and the
                // listening socket is closed here.
                serverSocket.close();

                // An empty string signals success to onPostExecute, while null signals failure.
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IOEXCEPTION", String.valueOf(e.getMessage()));
                // Frees port 8988, so the next receive can listen on it.
                closeSockets();
                ((FileReceiveActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                        ((FileReceiveActivity) context).disconnect();
                        ((FileReceiveActivity) context).clearPersistentGroups();
                    }
                });

                publishProgress(500);
                // Returning null makes onPostExecute show the failure toast and run disconnect and
                // cleanup once more.
                return null;
            }
        }

        /**
         * Either socket may still be null if the failure happened before it was created. A close
         * error is printed and ignored.
         */
        private void closeSockets() {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the circle is visible when the first
            // progress value arrives.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Values up to 99 only move the percentage. Exactly 100 ends the animation as success.
            // Any other value, including the 500 sent for an unknown mode, ends it as failure.
            if(values[0] <= 99) {
                progressBar.setPercent(values[0]);
            }
            else if(values[0] == 100)
            {
                progressBar.setPercent(values[0]);
                progressBar.stopOk();
            }
            else
            {
                // Once stopFailure has run, later values still reach this method. For example, the
                // unknown-mode path sends 500 and then 100.
                progressBar.stopFailure();
            }

        }

        /**
         * Runs on the UI thread, so runOnUiThread executes the chosen runnable at once. Any
         * non-null result, including modes 200 and unknown, shows "Received", and both branches
         * disconnect and clear groups.
         */
        @Override
        protected void onPostExecute(String result) {

            ((FileReceiveActivity) context).runOnUiThread(result != null ? new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Received", Toast.LENGTH_SHORT).show();
                    ((FileReceiveActivity) context).disconnect();
                    ((FileReceiveActivity) context).clearPersistentGroups();
                }
            } : new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Failed to receive", Toast.LENGTH_SHORT).show();
                    ((FileReceiveActivity) context).disconnect();
                    ((FileReceiveActivity) context).clearPersistentGroups();
                }
            });
        }
    }

    /**
     * Static, so the flag is shared by the background task and by every instance of the activity.
     * It keeps its value across screens until the success animation resets it.
     */
    private static boolean transferComplete = false;
}
