/*
 * Lets the user find a nearby Wi-Fi Direct peer, join it as a client and hand the contact list
 * from the launching intent to ContactTransferService for sending. A search starts from the search
 * button and stops when the 30 second timer ends, the device sheet is cancelled, a group forms or
 * the screen pauses. Each non-empty peer update rebuilds the bottom sheet of device names.
 * SendWifiP2pReceiver gets the manager, the channel and this activity, which supplies the
 * connection-info and peer-list callbacks. The connected, connecting and transferFinished flags
 * are shared by these callbacks and decide which views show and whether leaving needs a
 * confirmation.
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
import com.ad.filesharing.model.DeviceInfo;
import com.ad.filesharing.service.ClientConnectionTerminateRequest;
import com.ad.filesharing.service.ContactTransferService;
import com.ad.filesharing.wifi.SendWifiP2pReceiver;
import com.ad.filetransfer.datasharing.R;
import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ContactSendActivity extends BannerAdActivity implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.PeerListListener, View.OnClickListener {


    /**
     * This is the only place that sets the flag after its false start, and it alone gates the
     * search button: while it is false, onClick shows a toast instead of discovering.
     */
    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    private Toolbar toolbar;
    /**
     * Built when a device is tapped and read later to show the peer's address. It stays null until
     * a tap, and then a placeholder label is shown instead.
     */
    private WifiP2pConfig connectConfig;
    /**
     * Only set once a group has formed; both the send path and the terminate path read its group
     * owner address.
     */
    private WifiP2pInfo connectionInfo;
    private TextView instructionsText;
    private TextView deviceNameText;
    private TextView deviceIdText;
    private TextView connectionStatusText;
    private boolean wifiEnabled = false;
    private boolean connected = false;
    /**
     * Replaced by a fresh list on every non-empty peer update, and null before the first one;
     * sheet row positions index into it.
     */
    private List<WifiP2pDevice> devices;
    private BottomSheetDialog devicesDialog;
    private ListView devicesListView;
    private ArrayAdapter<String> devicesAdapter;
    private IntentFilter intentFilter;
    private WifiP2pManager.Channel channel;
    private WifiP2pManager wifiP2pManager;
    private SendWifiP2pReceiver wifiDirectReceiver;
    private Button searchButton;
    private Button sendContactButton;
    private RippleBackground searchRipple;
    private RelativeLayout connectionDetailsLayout;
    private ArrayList<DeviceInfo> contacts = new ArrayList<>();
    private AnimatedCircleLoadingView progressView;
    /**
     * True from a successful connect request until connection info arrives, so that peer updates
     * in between do not reopen the sheet.
     */
    private boolean connecting = false;
    /**
     * Set by ProgressReceiver when progress reaches the end; it stops the back confirmation and
     * keeps the search views hidden after a disconnect.
     */
    private boolean transferFinished = false;
    private CountDownTimer searchTimer;
    private AnalyticsTracker analytics;
    LinearLayout adsLayout;

    /**
     * Scans the system's feature list for the Wi-Fi Direct feature name, compared
     * case-insensitively and skipping null entries. It returns false when no entry matches.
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

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.send));
        getSupportActionBar().setElevation(getResources().getDimension(R.dimen._5sdp));
        searchRipple = findViewById(R.id.ripple_view);
        searchButton = findViewById(R.id.device_search_button);
        sendContactButton = findViewById(R.id.send_contact_button);
        connectionDetailsLayout = findViewById(R.id.connection_details_layout);
        instructionsText = findViewById(R.id.instructions_text);
        instructionsText.setTypeface(GlobalApplication.lightTypeface);
        deviceNameText = findViewById(R.id.device_name);
        deviceIdText = findViewById(R.id.device_id);
        connectionStatusText = findViewById(R.id.connection_status);
        progressView = findViewById(R.id.contact_transfer_progress_bar);
        progressView.startDeterminate();
    }

    @Override
    public void onBackPressed() {
        // A confirmation is shown only while a link is up and the transfer has not finished;
        // otherwise back behaves normally.
        if (connected && !transferFinished) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyCustomDialog);
            builder.setTitle("Connection will be terminated")
                    .setMessage("Doing this action will terminate the wifi direct connection")
                    .setPositiveButton("Terminate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            analytics.trackEvent("Connection Termination Button", "Button Tapped");
                            Intent i = new Intent(ContactSendActivity.this, ClientConnectionTerminateRequest.class);
                            i.setAction("com.ad.filesharing.service.CONNECTION_TERMINATE");
                            // The terminate request uses the same port and group owner address as
                            // the contact send, so it reaches the same peer.
                            i.putExtra("port", 8988);
                            i.putExtra("address", connectionInfo.groupOwnerAddress.getHostAddress());
                            startService(i);
                            // The flag is cleared at once, so the next back press leaves without
                            // asking again.
                            connected = false;
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.device_search_button:
                if (wifiEnabled) {
                    analytics.trackEvent("Device Search Button", "Button Tapped");
                    startPeerDiscovery();
                } else {
                    Toast.makeText(this, "Please turn Wi-Fi to on", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.send_contact_button:
                analytics.trackEvent("Contact Button", "Button Tapped");
                progressView.setVisibility(View.VISIBLE);
                sendContactButton.setVisibility(View.GONE);
                Intent intent = new Intent(ContactSendActivity.this, ContactTransferService.class);
                intent.setAction("com.ad.filesharing.service.CONTACT_SEND");
                // The Handler is created on the UI thread here, so progress callbacks can update
                // views directly.
                intent.putExtra("receiver", new ContactSendActivity.ProgressReceiver(new Handler()));
                intent.putExtra("contact_array", contacts);
                intent.putExtra("port", 8988);
                intent.putExtra("address", connectionInfo.groupOwnerAddress.getHostAddress());
                startService(intent);
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    private class ProgressReceiver extends ResultReceiver {

        private ProgressReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only result code 1 carries progress; all other codes are ignored.
            if (resultCode == 1) {
                int progress = resultData.getInt("progress");
                sendContactButton.setVisibility(View.GONE);
                // For example, 45 only moves the bar, 500 ends it as a failure, and 99 or 100
                // marks the transfer finished and ends it as a success. Any other value of 99 or
                // more, besides 500, also counts as success.
                if (progress < 99) {
                    progressView.setPercent(progress);
                } else if (progress == 500) {
                    progressView.stopFailure();
                } else {
                    transferFinished = true;
                    progressView.setPercent(progress);
                    progressView.stopOk();
                }
            }
        }
    }

    private void startPeerDiscovery() {
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                searchButton.setVisibility(View.GONE);
                instructionsText.setVisibility(View.GONE);
                // The timeout starts only when the system accepts the discovery request; on
                // failure the search button stays visible.
                searchTimer.start();
                searchRipple.setVisibility(View.VISIBLE);
                searchRipple.startRippleAnimation();
            }

            @Override
            public void onFailure(int reason) {
                Toast.makeText(ContactSendActivity.this, "Failed to initiate search", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The system's result is ignored, and the views are reset regardless. This runs on timeout, on
     * sheet cancel, on pause and when a group forms.
     */
    private void stopPeerDiscovery() {
        wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
        if (devicesDialog != null && devicesDialog.isShowing()) {
            // The device list is cleared only when a sheet is open. The sheet's adapter holds its
            // own array of names, so the rows it shows are unaffected.
            devices.clear();
            devicesDialog.dismiss();
        }
        searchRipple.stopRippleAnimation();
        searchRipple.setVisibility(View.GONE);
        // After a connection the search controls stay hidden, and the connection details take
        // their place.
        if (!connected) {
            searchButton.setVisibility(View.VISIBLE);
            instructionsText.setVisibility(View.VISIBLE);
        }
    }

    private void showDevicesSheet() {
        // Called on each peer update, so the sheet and its adapter are rebuilt from the current
        // device list every time.
        View view = getLayoutInflater().inflate(R.layout.layout_available_devices_list_view_modal_sheet, null);

        // The sheet being replaced is closed, so sheets do not stack up.
        if (devicesDialog != null && devicesDialog.isShowing()) {
            devicesDialog.dismiss();
        }
        devicesDialog = new BottomSheetDialog(this);
        devicesDialog.setContentView(view);
        // Outside taps are ignored, so only a back press cancels the sheet, and that cancel stops
        // discovery. A plain dismiss() does not fire this listener.
        devicesDialog.setCanceledOnTouchOutside(false);
        devicesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopPeerDiscovery();
            }
        });
        devicesListView = devicesDialog.findViewById(R.id.available_devices_list_view);

        // Names are copied in list order, so a tapped row's position is also the index of its
        // device.
        String[] devicesArray = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            devicesArray[i] = devices.get(i).deviceName;
        }
        devicesAdapter = new ArrayAdapter<>(this, R.layout.layout_device_list, R.id.device_name, devicesArray);
        devicesListView.setAdapter(devicesAdapter);
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
                // The tapped device is kept, as a later peer update may replace the list.
                final WifiP2pDevice device = devices.get(position);
                connectConfig = new WifiP2pConfig();
                connectConfig.deviceAddress = device.deviceAddress;
                connectConfig.wps.setup = WpsInfo.PBC;
                // A group owner intent of 0 is the lowest preference for becoming group owner,
                // which asks for this device to join as the client.
                connectConfig.groupOwnerIntent = 0;
                wifiP2pManager.connect(channel, connectConfig, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        analytics.trackEvent("Device Connection Request Button", "Button Tapped");
                        Toast.makeText(ContactSendActivity.this, "Attempting to connect...", Toast.LENGTH_SHORT).show();
                        deviceNameText.setText(device.deviceName);
                        // Set only after the request is accepted; a failed request leaves the
                        // sheet open for another try.
                        connecting = true;
                        if (devicesDialog != null && devicesDialog.isShowing()) {
                            devicesDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int reason) {
                        Toast.makeText(ContactSendActivity.this, "Failed to connect", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    // Removes stored Wi-Fi Direct groups through the hidden deletePersistentGroup method.
    private void clearPersistentGroups() {
        try {
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    for (int netid = 0; netid < 32; netid++)
                        methods[i].invoke(wifiP2pManager, channel, netid, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // The same callback reports both a formed group and a lost one, and the branch chooses
        // between the connected layout and the search layout.
        if (info.groupFormed) {
            connectionInfo = info;
            stopPeerDiscovery();
            if (devicesDialog != null && devicesDialog.isShowing()) {
                devicesDialog.dismiss();
            }
            deviceIdText.setText(connectConfig != null ? connectConfig.deviceAddress : "Device Name");
            instructionsText.setVisibility(View.GONE);
            connectionStatusText.setText(R.string.connected);
            connected = true;
            connecting = false;
            searchRipple.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            sendContactButton.setVisibility(View.VISIBLE);
            connectionDetailsLayout.setVisibility(View.VISIBLE);
        } else {
            connected = false;
            connecting = false;
            connectionDetailsLayout.setVisibility(View.GONE);
            sendContactButton.setVisibility(View.GONE);
            // Once a transfer has finished, the search button, instructions and progress view are
            // left as they are, so the finished state stays on screen.
            if (!transferFinished) {
                transferFinished = false;
                searchButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);

                instructionsText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_send);

        // The list is passed on unchanged to the service when sending; it is null if the caller
        // put nothing under this key.
        contacts = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra("contact_array");

        analytics = new AnalyticsTracker(this);

        adsLayout = findViewById(R.id.ads_layout);

        super.setupBanner(this, adsLayout);

        initViews();

        intentFilter = new IntentFilter();

        // Without the feature, the filter stays empty and no manager, channel or receiver is
        // created.
        if (isWifiDirectSupported(this)) {
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            wifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
            // The channel is bound to the main looper, so peer and connection callbacks run on the
            // UI thread.
            channel = wifiP2pManager.initialize(this, getMainLooper(), null);
            // Stored groups are cleared before the receiver exists, so no state is inherited from
            // earlier pairings.
            clearPersistentGroups();
            wifiDirectReceiver = new SendWifiP2pReceiver(wifiP2pManager, channel, this);
        } else {
            Toast.makeText(this, "Wifi Direct is not supported on this device", Toast.LENGTH_SHORT).show();
        }
        // The search runs for 30 seconds with 1 second ticks. The ticks do nothing, and only
        // onFinish matters.
        searchTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // The running ripple shows that a search is still in progress; if discovery was
                // already stopped another way, nothing is done.
                if (searchRipple.isRippleAnimationRunning()) {
                    stopPeerDiscovery();
                }
            }
        };
        searchButton.setOnClickListener(this);
        sendContactButton.setOnClickListener(this);

        // The screen closes when the loading animation ends in success.
        progressView.setAnimationListener(new AnimatedCircleLoadingView.AnimationListener() {
            @Override
            public void onAnimationEnd(boolean success) {
                if (success) {
                    finish();
                }
            }
        });
        analytics.trackScreen(this, "Contacts Send Screen");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // getCurrentFocus() can return null when no view has focus, and the resulting
            // NullPointerException is caught.
            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up follows the same confirmation path as back while a transfer is pending, and
            // otherwise closes directly.
            if (connected && !transferFinished) {
                onBackPressed();
            } else {
                finish();
            }
        }
        // false is returned even for Up, after it has been handled.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume. Discovery is also stopped whenever the
        // screen leaves the foreground.
        // Without Wi-Fi Direct there is no receiver and no search to stop.
        if (wifiDirectReceiver != null) {
            unregisterReceiver(wifiDirectReceiver);
            stopPeerDiscovery();
        }
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // Empty updates are ignored, so an open sheet is not wiped while the search continues.
        if (peers.getDeviceList().size() > 0) {
            devices = new ArrayList<WifiP2pDevice>();
            devices.addAll(peers.getDeviceList());
            showDevicesSheet();
            // The rebuilt sheet opens only when no connection is forming or formed, and only if it
            // is not already showing.
            if (devicesDialog != null &&
                    !devicesDialog.isShowing() &&
                    !connecting &&
                    !connected) {
                devicesDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause.
        registerReceiver(wifiDirectReceiver, intentFilter);
    }
}
