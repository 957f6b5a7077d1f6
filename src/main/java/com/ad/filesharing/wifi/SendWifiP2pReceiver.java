/*
 * Routes Wi-Fi Direct broadcasts to the send screen that registered the receiver. A state change
 * becomes an enabled flag for setWifiEnabled. A peers change asks for the peer list, and a
 * connection change asks for connection info; both answers are delivered back to the activity
 * through the listener interfaces it is cast to. Any activity other than FileSendActivity is
 * treated as a ContactSendActivity, and it must implement PeerListListener and
 * ConnectionInfoListener.
 */
package com.ad.filesharing.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;

import com.ad.filesharing.activity.ContactSendActivity;
import com.ad.filesharing.activity.FileSendActivity;

/**
 * Carries the Wi-Fi Direct broadcasts to a send screen: the Wi-Fi state, the peer list and the
 * connection info.
 */
public class SendWifiP2pReceiver extends BroadcastReceiver {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Activity activity;

    public SendWifiP2pReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, Activity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1 and counts as disabled, as does every state other than
            // enabled.
            boolean enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                    == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
            if (activity instanceof FileSendActivity) {
                ((FileSendActivity) activity).setWifiEnabled(enabled);
            } else {
                ((ContactSendActivity) activity).setWifiEnabled(enabled);
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The peer list answers later through the activity, so no peers are read here.
            manager.requestPeers(channel, (WifiP2pManager.PeerListListener) activity);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            manager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) activity);
        }
    }
}
