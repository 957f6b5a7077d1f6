/*
 * Drives the sending side of a Wi-Fi Direct file transfer. The user searches for nearby peers,
 * picks one from a bottom-sheet list and connects as a client. The activity then hands the chosen
 * file paths to a background service and follows its progress. Peer updates come in through the
 * broadcast receiver and rebuild the device dialog, and the connection callback switches the
 * screen from searching to the send state. The flags connected, connecting and transferDone are
 * shared by these callbacks and decide which controls show and whether leaving asks to end the
 * connection first.
 */
package com.ad.filesharing.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ad.filesharing.ads.BannerAdActivity;
import com.ad.filesharing.analytics.AnalyticsTracker;
import com.ad.filesharing.application.GlobalApplication;
import com.ad.filesharing.service.ClientConnectionTerminateRequest;
import com.ad.filesharing.service.FileTransferService;
import com.ad.filesharing.wifi.SendWifiP2pReceiver;
import com.ad.filetransfer.datasharing.R;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the listener for peer lists and connection info; SendWifiP2pReceiver is given this
 * activity in onCreate.
 */
public class FileSendActivity extends BannerAdActivity implements WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.PeerListListener, View.OnClickListener {

    /*Wifi direct and state fields*/
    private Toolbar toolbar;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    private IntentFilter intentFilter;
    private SendWifiP2pReceiver wifiDirectReceiver;
    /**
     * Snapshot of the last non-empty peer list, replaced on each such update; its order matches
     * the rows of the device dialog, so a tapped row position indexes it directly.
     */
    private List<WifiP2pDevice> peers;
    /**
     * Last connection request made from the device list; kept so the connected screen can show the
     * chosen device address.
     */
    private WifiP2pConfig config;
    /**
     * Set only when a formed group is reported; its group owner address is the target of both the
     * file send and the terminate request.
     */
    private WifiP2pInfo connectionInfo;
    /**
     * Changed only through setWifiEnabled; while it is false the search button refuses to start
     * discovery.
     */
    private boolean wifiEnabled = false;
    private boolean connected = false;
    /**
     * True from an accepted connect request until the next connection callback; it keeps fresh
     * peer updates from reopening the device dialog.
     */
    private boolean connecting = false;
    /**
     * Set only when the service reports completion; afterwards back and up leave without the
     * terminate prompt, and a later disconnect leaves the screen as it is.
     */
    private boolean transferDone = false;
    private BottomSheetDialog devicesDialog;
    private ArrayAdapter<String> devicesAdapter;
    private ListView devicesListView;
    /**
     * 30-second limit on a search, built in onCreate and started only after discovery is accepted.
     */
    private CountDownTimer searchTimer;
    /**
     * Replaced in onCreate by the paths the picker passed in, which makes it null if that extra is
     * absent.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private AnalyticsTracker analytics;

    /*Activity fields*/
    private RippleBackground rippleBackground;
    private Button searchButton;
    private Button sendButton;
    private RelativeLayout connectionDetailsLayout;
    private TextView instructionsText;
    private TextView deviceNameText;
    private TextView deviceIdText;
    private TextView connectionStatusText;
    private AnimatedCircleLoadingView progressBar;
    LinearLayout adsLayout;

    /*Check whether wifi direct is supported or not*/
    private boolean isWifiDirectSupported(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Scans the whole system feature list, skipping null entries and matching the Wi-Fi Direct
        // feature name case-insensitively.
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        for (FeatureInfo info : features) {
            if (info != null && info.name != null && info.name.equalsIgnoreCase("android.hardware.wifi.direct")) {
                return true;
            }
        }
        return false;
    }

    /*Initialize all the layout fields*/
    private void initViews() {
        /*Initialize the toolbar*/
        toolbar = findViewById(R.id.toolbar);
        // Setting the toolbar as action bar is what makes the getSupportActionBar calls below
        // return it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.send));

        /*Set shadow to toolbar*/
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));

        /*Initialize remaining fields*/
        rippleBackground = findViewById(R.id.ripple_view);
        searchButton = findViewById(R.id.device_search_button);
        sendButton = findViewById(R.id.send_contact_button);
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);
        instructionsText = findViewById(R.id.instructions_text);
        instructionsText.setTypeface(GlobalApplication.customTypeface);
        deviceNameText = findViewById(R.id.device_name);
        deviceIdText = findViewById(R.id.device_id);
        connectionStatusText = findViewById(R.id.connection_status);
        progressBar = findViewById(R.id.file_transfer_progress_bar);
        // Puts the loading view into percentage mode before any progress arrives; the send button
        // later makes it visible.
        progressBar.startDeterminate();
    }

    /*Start scanning for devices nearby*/
    private void startDiscovery() {
        // The UI switches to the searching state only once the framework accepts the request; on
        // failure the search button stays visible so the user can try again.
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                /*Update UI elements*/
                searchButton.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
                // Starts the 30-second limit, whose onFinish calls stopDiscovery if the ripple is
                // still running.
                searchTimer.start();
                rippleBackground.setVisibility(View.VISIBLE);
                rippleBackground.startRippleAnimation();
            }

            @Override
            public void onFailure(int reasonCode) {
                Toast.makeText(FileSendActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*Stop scanning for devices nearby*/
    private void stopDiscovery() {
        // The result of the stop request is ignored; the UI below is reset at once whether or not
        // the framework succeeds.
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(int reasonCode) {

            }
        });

        /*Update UI elements*/
        if (devicesDialog != null && devicesDialog.isShowing()) {
            // peers is non-null here, because a dialog only exists after a peer update filled it.
            peers.clear();
            devicesDialog.dismiss();
        }

        rippleBackground.stopRippleAnimation();
        rippleBackground.setVisibility(View.GONE);
        // Once connected, the search controls stay hidden, so calling this after a connection does
        // not bring them back.
        if (!connected) {
            searchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    /*Show the list of available devices in a dialog with a list view*/
    private void showAvailableDevices() {
        /*Inflate the modal sheet layout*/
        View modalSheetView = getLayoutInflater().inflate(R.layout.layout_available_devices_list_view_modal_sheet, null);
        // A new dialog is built on every peer update, so its list is always a fresh snapshot of
        // peers. The one it replaces is closed.
        if (devicesDialog != null && devicesDialog.isShowing())
            devicesDialog.dismiss();
        devicesDialog = new BottomSheetDialog(this);
        devicesDialog.setContentView(modalSheetView);
        // Touching outside does not close the sheet; only a cancel, such as back, does, and that
        // also ends the search.
        devicesDialog.setCanceledOnTouchOutside(false);
        devicesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                stopDiscovery();
            }
        });
        devicesListView = devicesDialog.findViewById(R.id.available_devices_list_view);

        //Show the peers in the list and set the click listener
        String[] devices = new String[peers.size()];
        // Array order follows peers, so a clicked position indexes the same peers list.
        for (int i = 0; i < peers.size(); i++)
            devices[i] = peers.get(i).deviceName;

        // Each row uses layout_device_list, with the name shown in its device_name text view.
        devicesAdapter = new ArrayAdapter<String>(this, R.layout.layout_device_list, R.id.device_name, devices);
        devicesListView.setAdapter(devicesAdapter);
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped peer is kept, as a later update may replace the list.
                final WifiP2pDevice device = peers.get(position);
                // Requests a push-button connection with group owner intent 0, the least willing
                // value, so this side is expected to join as client and later send to the group
                // owner address.
                config = new WifiP2pConfig();
                config.deviceAddress = device.deviceAddress;
                config.wps.setup = WpsInfo.PBC;
                config.groupOwnerIntent = 0;

                // Success only means the request was accepted; the actual link is reported later
                // through onConnectionInfoAvailable.
                wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        analytics.trackEvent("Device Connection Request Button", "Button Tapped");

                        Toast.makeText(FileSendActivity.this, "Attempting to connect...", Toast.LENGTH_SHORT).show();
                        deviceNameText.setText(device.deviceName);
                        // Marks the request as pending so further peer updates do not pop the list
                        // up again.
                        connecting = true;

                        //Dismiss the dialog box
                        if (devicesDialog != null && devicesDialog.isShowing())
                            devicesDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int reasonCode) {
                        Toast.makeText(FileSendActivity.this, "Failed to connect", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /*Delete all the device's persistent p2p groups*/
    private void deletePersistentGroups(){
        /*Use reflection to delete the groups*/
        try {
            // deletePersistentGroup is not in the public API, so it is looked up by name among the
            // public methods and invoked reflectively.
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    //Delete any persistent group
                    for (int netId = 0; netId < 32; netId++) {
                        methods[i].invoke(wifiP2pManager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public setter for the Wi-Fi state flag that onClick checks before starting a search.
     */
    public void setWifiEnabled(boolean enabled) {
        wifiEnabled = enabled;
    }


    @Override
    public void onBackPressed() {
        // Only a live connection with no finished transfer needs confirmation; otherwise back
        // behaves normally.
        if (connected && !transferDone) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            alertDialogBuilder.setTitle("Connection will be terminated");
            alertDialogBuilder.setMessage("Doing this action will terminate the wifi direct connection");
            alertDialogBuilder.setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    analytics.trackEvent("Connection Termination Button", "Button Tapped");

                    /*Ask the service to terminate the connection*/
                    Intent intent = new Intent(FileSendActivity.this, ClientConnectionTerminateRequest.class);
                    intent.setAction("com.ad.filesharing.service.CONNECTION_TERMINATE");
                    intent.putExtra("port", 8988);
                    intent.putExtra("address", connectionInfo.groupOwnerAddress.getHostAddress());
                    startService(intent);
                    /*Set the connected flag to false */
                    connected = false;
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.device_search_button:
                // wifiEnabled stays false until setWifiEnabled(true) is called, so until then the
                // search is refused with a toast.
                if (wifiEnabled) {
                    analytics.trackEvent("Device Search Button", "Button Tapped");
                    startDiscovery();
                } else
                    Toast.makeText(FileSendActivity.this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                break;

            case R.id.send_contact_button:
                analytics.trackEvent("Files Send Button", "Button Tapped");
                // Showing progress and hiding the send button at once prevents a second send while
                // this transfer runs.
                progressBar.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.GONE);
                //Send the file paths and start the file transfer service
                Intent intent = new Intent(this, FileTransferService.class);
                intent.setAction("com.ad.filesharing.service.FILE_SEND");
                // The Handler is created here on the main thread, so progress callbacks run there
                // and may update views.
                intent.putExtra("receiver", new ProgressReceiver(new Handler()));
                intent.putStringArrayListExtra("file_paths_array", filePaths);
                intent.putExtra("port", 8988);
                // connectionInfo is set by now, because the send button only becomes visible after
                // a formed group was reported.
                intent.putExtra("address", connectionInfo.groupOwnerAddress.getHostAddress());
                startService(intent);
                break;
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
        // groupFormed decides between showing the connected screen and resetting to the search
        // screen.
        if (wifiP2pInfo.groupFormed) {
            connectionInfo = wifiP2pInfo;

            //Stop discovering after every successful connection
            stopDiscovery();
            if (devicesDialog != null && devicesDialog.isShowing())
                devicesDialog.dismiss();

            // Shows the address from the last connect request, or the placeholder text when config
            // is null.
            deviceIdText.setText(config != null ? config.deviceAddress : "Device Name");
            connectionStatusText.setText(R.string.connected);
            connected = true;
            connecting = false;

            /*Update the ui*/
            instructionsText.setVisibility(View.GONE);
            rippleBackground.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);

        } else {
            /*Set the connected and connecting flags to false*/
            connected = false;
            connecting = false;

            /*Update the ui*/
            connectionDetailsLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            // After a finished transfer, the search controls and progress view are left untouched,
            // keeping the completion animation on screen.
            if (!transferDone) {
                transferDone = false;
                searchButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                instructionsText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);

        adsLayout = findViewById(R.id.ads_layout);
        super.setupBanner(this, adsLayout);

        // The picker puts the selected paths under this key.
        filePaths = getIntent().getStringArrayListExtra("files_path_array");

        analytics = new AnalyticsTracker(FileSendActivity.this);

        /*Initialize the layout elements*/
        initViews();

        //Add intent filters
        intentFilter = new IntentFilter();
        // Without Wi-Fi Direct, the manager, channel and receiver all stay null, and only a toast
        // tells the user.
        if (isWifiDirectSupported(this)) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            //Initialize the wifi direct components
            wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
            // A null channel listener means loss of the framework channel is not reported to this
            // activity.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            // Runs right after the channel exists, since the reflective calls need it.
            deletePersistentGroups();
            wifiDirectReceiver = new SendWifiP2pReceiver(wifiP2pManager, channel, this);
        } else
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();

        //Setup a count down timer for 30 seconds for device scanning
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (rippleBackground.isRippleAnimationRunning())
                    stopDiscovery();
            }
        };

        searchButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        // A successful finish animation, started by stopOk in ProgressReceiver, closes the screen.
        progressBar.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if (success)
                    finish();
            }
        });

        //set screen tracking
        analytics.trackScreen(FileSendActivity.this, "Files Send Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getCurrentFocus returns null when nothing has focus, which shows up as the caught
        // NullPointerException.
        try {
            InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes through the same termination prompt as back while a connection is up and no
            // transfer has finished.
            if (connected && !transferDone) {
                onBackPressed();
            } else {
                finish();
            }
        }
        // Returning false lets other handlers see the item as well.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Discovery also stops whenever the screen is
        // left.
        // Without Wi-Fi Direct there is no receiver and no search to stop.
        if (wifiDirectReceiver != null) {
            unregisterReceiver(wifiDirectReceiver);
            stopDiscovery();
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
        // Empty lists are ignored, so the previous snapshot and dialog stay in place.
        if (wifiP2pDeviceList.getDeviceList().size() > 0) {
            peers = new ArrayList<>();
            peers.addAll(wifiP2pDeviceList.getDeviceList());

            // The dialog is rebuilt on every update but only shown while no connection is pending
            // or up.
            showAvailableDevices();
            if (devicesDialog != null && !devicesDialog.isShowing() && !connecting && !connected)
                devicesDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens only while the screen is in the foreground; onPause unregisters it.
        registerReceiver(wifiDirectReceiver, intentFilter);
    }

    @SuppressLint("RestrictedApi")
    private class ProgressReceiver extends ResultReceiver {

        private ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Only result code 1 carries a progress value; any other code is ignored.
            if (resultCode == 1) {
                int amount = resultData.getInt("progress");
                sendButton.setVisibility(View.GONE);

                // Values below 99 only move the bar, and 500 marks a failure. Anything else, such
                // as 99 or 100, counts as done: transferDone is set and stopOk plays the success
                // animation, which then finishes the activity.
                if (amount < 99) {
                    progressBar.setPercent(amount);
                } else if (amount == 500) {
                    /*Transfer failed*/
                    progressBar.stopFailure();
                } else {
                    transferDone = true;
                    progressBar.setPercent(amount);
                    progressBar.stopOk();
                }
            }
        }
    }
}
