/*
 * Stand-in for the phone's Wi-Fi Direct, which the host Robolectric lacks (its own shadow throws
 * on discovery and peer requests). Every channel opened in the process is one phone in the same
 * room: Wi-Fi Direct is announced as enabled, discovery succeeds and announces the peers given
 * with setPeers, and a connect forms a group whose owner is every other channel, at the address
 * of the system property "wifidirect.groupOwnerAddress" (127.0.0.1 when unset). Forming or
 * removing the group is announced to every channel with the connection-changed broadcast.
 */
package phone;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class WifiDirectShadow extends ShadowWifiP2pManager {
    private static final List<Channel> channels = new ArrayList<>();
    private static final List<WifiP2pDevice> peers = new ArrayList<>();
    private static final Map<Channel, WifiP2pInfo> connections = new HashMap<>();
    private static final Map<Channel, WifiP2pGroup> groups = new HashMap<>();

    /** The devices that a discovery finds from now on. */
    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        for (WifiP2pDevice device : devices) {
            peers.add(device);
        }
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        channels.clear();
        peers.clear();
        connections.clear();
        groups.clear();
    }

    @Implementation
    @Override
    protected Channel initialize(android.content.Context context, Looper looper,
            WifiP2pManager.ChannelListener listener) {
        Channel channel = super.initialize(context, looper, listener);
        channels.add(channel);
        // Wi-Fi Direct is announced as enabled, as a sticky broadcast, on every initialize,
        // whereas on a phone the state follows the radio.
        Intent state = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        state.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(state);
        return channel;
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        // Succeeds at once and announces the peers, unlike a phone, where discovery can fail and
        // peers appear only as they are found.
        succeed(listener);
        broadcast(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void deletePersistentGroup(Channel channel, int netId, ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(list);
            }
        });
    }

    @Implementation
    @Override
    protected void connect(Channel channel, WifiP2pConfig config, ActionListener listener) {
        InetAddress ownerAddress;
        try {
            ownerAddress = InetAddress.getByName(
                    System.getProperty("wifidirect.groupOwnerAddress", "127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceAddress = config.deviceAddress;
        for (Channel member : channels) {
            WifiP2pInfo info = new WifiP2pInfo();
            info.groupFormed = true;
            info.isGroupOwner = member != channel;
            info.groupOwnerAddress = ownerAddress;
            connections.put(member, info);
            WifiP2pGroup group = new WifiP2pGroup();
            group.setIsGroupOwner(info.isGroupOwner);
            group.setOwner(owner);
            groups.put(member, group);
        }
        succeed(listener);
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(Channel channel,
            final WifiP2pManager.ConnectionInfoListener listener) {
        WifiP2pInfo known = connections.get(channel);
        final WifiP2pInfo info = known != null ? known : new WifiP2pInfo();
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    @Override
    protected void requestGroupInfo(Channel channel, final WifiP2pManager.GroupInfoListener listener) {
        final WifiP2pGroup group = groups.get(channel);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGroupInfoAvailable(group);
            }
        });
    }

    @Implementation
    @Override
    protected void removeGroup(Channel channel, ActionListener listener) {
        connections.clear();
        groups.clear();
        succeed(listener);
        broadcast(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    }

    private static void succeed(final ActionListener listener) {
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
