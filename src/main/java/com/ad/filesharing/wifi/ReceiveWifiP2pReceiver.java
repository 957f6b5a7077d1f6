/*
 * Routes Wi-Fi Direct broadcasts to the receive screen that registered the receiver. A state
 * change is reduced to enabled or not and passed to setWifiEnabled. A connection change asks the
 * manager for connection info, which arrives back at the activity as its ConnectionInfoListener.
 * The activity must be a FileReceiveActivity or a ContactReceiveActivity that implements that
 * listener; any other activity fails the casts.
 */
package com.ad.filesharing.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ad.filesharing.activity.ContactReceiveActivity;
import com.ad.filesharing.activity.FileReceiveActivity;

/**
 * Carries the Wi-Fi Direct broadcasts to a receive screen: the Wi-Fi state and the connection
 * info.
 */
public class ReceiveWifiP2pReceiver extends BroadcastReceiver {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Activity activity;

    public ReceiveWifiP2pReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, Activity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, so it counts as disabled, as does every state other
            // than enabled.
            boolean enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            if (activity instanceof FileReceiveActivity) {
                ((FileReceiveActivity) activity).setWifiEnabled(enabled);
            } else {
                ((ContactReceiveActivity) activity).setWifiEnabled(enabled);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // The answer comes asynchronously on the activity, not in this method.
            manager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) activity);
        }
    }
}
