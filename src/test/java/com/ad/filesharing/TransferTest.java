package com.ad.filesharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ad.filesharing.activity.ContactReceiveActivity;
import com.ad.filesharing.activity.ContactSendActivity;
import com.ad.filesharing.activity.FileReceiveActivity;
import com.ad.filesharing.activity.FileSendActivity;
import com.ad.filesharing.model.DeviceInfo;
import com.ad.filetransfer.datasharing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import phone.PackageManagerShadow;
import phone.WifiDirectShadow;

/**
 * A receive screen and a send screen in one process, joined by the Wi-Fi Direct
 * stand-in, stream over 127.0.0.1:8988.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Both send screens, for tests that loop over the two because each shows the same devices
     * sheet from the same search button.
     */
    private static final List<Class<? extends Activity>> SEND_SCREENS =
            Arrays.asList(FileSendActivity.class, ContactSendActivity.class);
    /**
     * Where the receive screen is expected to save files; the first test compares the received
     * copies here by name, and setUp creates the folder before any screen runs.
     */
    private final File transferDir = new File(Environment.getExternalStorageDirectory(), "Transfer Data");

    @Before
    public void setUp() {
        // Exactly one peer is handed to WifiDirectShadow, so every discovery lists it alone and
        // connect can tap item 0 and check its name.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Receiving phone";
        peer.deviceAddress = "02:00:00:00:00:01";
        WifiDirectShadow.setPeers(peer);
        transferDir.mkdirs();
    }

    @Test
    public void sendsFilesToTheReceiveScreen() throws Exception {
        // Sizes from 3000 bytes down to 1 cover a larger file and a one-byte file in one session;
        // each is written to the app's cache folder.
        File photo = file("photo.jpg", 3000);
        File song = file("song.mp3", 500);
        File note = file("note.pdf", 1);
        Activity receiver = Robolectric.buildActivity(FileReceiveActivity.class).setup().get();
        // Three files move the progress through 33, 66 and 99 before it ends at 100.
        Activity sender = fileSender(paths(photo, song, note));

        search(receiver);
        connect(sender);
        // connect has already idled the looper, so the connection-changed broadcast and the
        // connection info have reached the receive screen, whose channel is the group owner
        // because it is not the one that connected.
        assertEquals(View.VISIBLE, receiver.findViewById(R.id.connection_details_layout).getVisibility());
        // The file send screen uses the send_contact_button id for its send button.
        View send = sender.findViewById(R.id.send_contact_button);
        assertEquals(View.VISIBLE, send.getVisibility());

        send.performClick();
        runService(sender);
        // The receive screen finishing marks the end of the session; only after that are all three
        // files complete in transferDir for the byte comparisons.
        waitFor(receiver::isFinishing);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(transferDir, "photo.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(new File(transferDir, "song.mp3").toPath()));
        assertArrayEquals(Files.readAllBytes(note.toPath()), Files.readAllBytes(new File(transferDir, "note.pdf").toPath()));
        waitFor(sender::isFinishing);
    }

    @Test
    public void searchNeedsWifiOn() {
        // An empty path list is enough, as the search is refused before anything would be sent.
        Activity sender = fileSender(new ArrayList<String>());
        ((FileSendActivity) sender).setWifiEnabled(false);
        sender.findViewById(R.id.device_search_button).performClick();
        assertEquals("Please turn Wi-Fi to on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachablePeerEndsInFailure() throws Exception {
        // No receive screen is built here, so nothing listens on port 8988 and the service's
        // connection fails; a second of looper time lets the failure be handled, after which the
        // send screen must still be open.
        Activity sender = fileSender(paths(file("a.pdf", 10)));
        connect(sender);
        sender.findViewById(R.id.send_contact_button).performClick();
        runService(sender);
        idle(1000);
        assertFalse(sender.isFinishing());
    }

    @Test
    public void unknownTypeAndEscapingNameEndInFailure() throws Exception {
        Activity receiver = Robolectric.buildActivity(FileReceiveActivity.class).setup().get();
        Activity sender = fileSender(new ArrayList<String>());
        connect(sender);
        // Writes only the type 7 and closes; the receive screen must reject the session without
        // finishing.
        peer(7, null);
        idle(1000);
        assertFalse(receiver.isFinishing());

        // A second session: the receive screen listens again once the group forms again.
        connect(sender);
        // The name climbs one folder out of transferDir, which lies directly in external storage,
        // so a file written under it would land at exactly the path checked below.
        peer(1, "../escaped.txt");
        idle(1000);
        assertFalse(receiver.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escaped.txt").exists());
    }

    @Test
    public void sendsContactsThatTheReceiverAdds() throws Exception {
        // Two contacts are already on the phone. The three received ones move the progress
        // through 33, 66 and 99 before it ends at 100.
        PickersTest.contact("Bea", "555-0201");
        PickersTest.contact("Carl", "555-0202");
        Activity receiver = Robolectric.buildActivity(ContactReceiveActivity.class).setup().get();
        // The contacts are sent out of name order; each DeviceInfo carries the name in deviceName
        // and the number in deviceAddress, as the contact helper sets them.
        ArrayList<DeviceInfo> contacts = new ArrayList<>(Arrays.asList(contact("Zoe", "555-0102"),
                contact("Adam", "555-0101"), contact("Dan", "555-0103")));
        Activity sender = contactSender(contacts);
        connect(sender);
        sender.findViewById(R.id.send_contact_button).performClick();
        runService(sender);
        waitFor(receiver::isFinishing);

        // Sorted by name, the five rows run Adam, Bea, Carl, Dan, Zoe, so Adam is row 0, Dan row 3
        // and Zoe row 4; the count of 5 is the 2 stored first plus the 3 received.
        Cursor cursor = receiver.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC");
        assertEquals(5, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Adam", cursor.getString(0));
        assertEquals("555-0101", cursor.getString(1));
        cursor.moveToPosition(3);
        assertEquals("Dan", cursor.getString(0));
        cursor.moveToNext();
        assertEquals("Zoe", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void terminateOnTheSendSideMakesThePeerDropTheGroup() throws Exception {
        Activity receiver = Robolectric.buildActivity(FileReceiveActivity.class).setup().get();
        Activity sender = fileSender(new ArrayList<String>());
        connect(sender);

        // The back press asks for confirmation first; the positive button has the send screen
        // request a service, which runService then starts.
        sender.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Connection will be terminated",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runService(sender);
        // Once the group is removed, WifiDirectShadow drops it for every channel and broadcasts
        // the change, so the receive screen hides its details while the send screen shows its
        // search button again instead of finishing.
        waitFor(() -> receiver.findViewById(R.id.connection_details_layout).getVisibility() == View.GONE
                && sender.findViewById(R.id.device_search_button).getVisibility() == View.VISIBLE);
        assertFalse(sender.isFinishing());
    }

    @Test
    public void terminateOnTheReceiveSideDropsTheGroup() throws Exception {
        Activity receiver = Robolectric.buildActivity(ContactReceiveActivity.class).setup().get();
        Activity sender = contactSender(new ArrayList<DeviceInfo>());
        connect(sender);

        // No service is started on this side: idling the looper alone is enough for both screens
        // to see the group gone.
        receiver.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(View.GONE, receiver.findViewById(R.id.connection_details_layout).getVisibility());
        assertEquals(View.GONE, sender.findViewById(R.id.send_contact_button).getVisibility());
        peer(200, null);   // the peer's own terminate frees the listening port
        idle(100);
    }

    @Test
    public void aTransferCutMidFileEndsInFailure() throws Exception {
        Robolectric.buildActivity(FileReceiveActivity.class).setup();
        Activity sender = fileSender(new ArrayList<String>());
        // Runs the cut twice on the same screens: with linger on and a zero timeout the close
        // resets the connection, with it off the stream just ends; connect is repeated each round
        // so that a new group forms.
        for (boolean reset : new boolean[]{true, false}) {
            connect(sender);
            // Counted per round so that the second round waits for toasts of its own.
            int toasts = ShadowToast.shownToastCount();
            try (Socket socket = connectWithRetry(); DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
                // Type 1, one file named cut.pdf announced as 10 bytes, but only 3 follow before
                // the socket closes, so the receive screen runs out 7 bytes short.
                out.writeInt(1);
                out.writeInt(1);
                out.writeUTF("cut.pdf");
                out.writeLong(10);
                out.write(new byte[]{1, 2, 3});
                out.flush();
                socket.setSoLinger(reset, 0);   // the close resets the connection, or ends it plainly
            }
            // Waits for at least two new toasts; the sleep and idle then let any later toast
            // appear before checking that none said Received.
            waitFor(() -> ShadowToast.shownToastCount() >= toasts + 2);
            Thread.sleep(100);
            idle(100);
            assertFalse(ShadowToast.showedToast("Received"));
        }
    }

    @Test
    public void aDroppedContactSessionLeavesThePortFreeForTheNext() throws Exception {
        Activity receiver = Robolectric.buildActivity(ContactReceiveActivity.class).setup().get();
        Activity sender = contactSender(new ArrayList<>(Arrays.asList(contact("Ann", "555-0100"))));
        connect(sender);
        peer(0, null);   // the type, then the peer is gone
        // The details hide once the broken session is over; the second connect and a real send
        // must then reach the same port, ending with Ann as the only stored contact since none
        // were added first.
        waitFor(() -> receiver.findViewById(R.id.connection_details_layout).getVisibility() == View.GONE);

        connect(sender);
        sender.findViewById(R.id.send_contact_button).performClick();
        runService(sender);
        waitFor(() -> {
            // A null projection reads every column.
            Cursor cursor = receiver.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
            try {
                return cursor.getCount() == 1;
            } finally {
                cursor.close();
            }
        });
    }

    @Test
    public void screensWithoutWifiDirectOpenPauseAndClose() {
        // The flag is static and PackageManagerShadow has no resetter, so the finally restores it
        // for the tests that follow.
        PackageManagerShadow.wifiDirect = false;
        try {
            for (Class<? extends Activity> screen : Arrays.asList(FileSendActivity.class, ContactSendActivity.class,
                    FileReceiveActivity.class, ContactReceiveActivity.class)) {
                // emptyLists gives all four screens the extras they read; after setup each screen
                // goes through pause, resume, pause, stop and destroy, which must not crash with
                // Wi-Fi Direct missing.
                Robolectric.buildActivity(screen, emptyLists()).setup().pause().resume().pause().stop().destroy();
                assertEquals("Wifi Direct is not supported on this device", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            PackageManagerShadow.wifiDirect = true;
        }
    }

    @Test
    public void aNewPeerListReplacesTheShownDevicesSheet() {
        for (Class<? extends Activity> screen : SEND_SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, emptyLists()).setup();
            Activity sender = controller.get();
            search(sender);
            Dialog first = ShadowDialog.getLatestDialog();
            // The same broadcast that discoverPeers sends; a new peer list must close the sheet
            // already shown and open a fresh one.
            sender.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            idle(0);
            assertFalse(first.isShowing());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Pausing before the next screen is built leaves only one send screen resumed at a
            // time.
            controller.pause();
        }
    }

    @Test
    public void aGroupThatNeverFormsLetsTheNextSearchShowPeers() {
        for (Class<? extends Activity> screen : SEND_SCREENS) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, emptyLists()).setup();
            Activity sender = controller.get();
            search(sender);
            ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.available_devices_list_view);
            // The tap connects through WifiDirectShadow, which forms a group at once.
            shadowOf(devices).performItemClick(0);
            // The peer declines: the request was taken, but no group forms.
            ((WifiP2pManager) sender.getSystemService(Context.WIFI_P2P_SERVICE)).removeGroup(null, null);
            idle(0);
            search(sender);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            controller.pause();
        }
    }

    @Test
    public void aGroupGoneBeforeItsInfoArrivesIsNoCrash() throws Exception {
        // A formed group with no owner flag and no owner address, passed straight to the screens'
        // callbacks; no connect has run, so WifiDirectShadow holds no group for these screens.
        WifiP2pInfo formed = new WifiP2pInfo();
        formed.groupFormed = true;
        Activity files = Robolectric.buildActivity(FileReceiveActivity.class).setup().get();
        ((WifiP2pManager.ConnectionInfoListener) files).onConnectionInfoAvailable(formed);
        idle(0);
        peer(200, null);   // frees the port that the receive task listens on
        // The file screen finishes once that empty session ends; the contact screen below only
        // hides its details.
        waitFor(files::isFinishing);

        Activity contacts = Robolectric.buildActivity(ContactReceiveActivity.class).setup().get();
        ((WifiP2pManager.ConnectionInfoListener) contacts).onConnectionInfoAvailable(formed);
        idle(0);
        peer(200, null);
        waitFor(() -> contacts.findViewById(R.id.connection_details_layout).getVisibility() == View.GONE);
    }

    /**
     * setup runs the screen through create, start and resume; the paths go in the files_path_array
     * extra.
     */
    private static Activity fileSender(ArrayList<String> paths) {
        return Robolectric.buildActivity(FileSendActivity.class,
                new Intent().putStringArrayListExtra("files_path_array", paths)).setup().get();
    }

    // What either send screen reads from its intent, both lists empty.
    private static Intent emptyLists() {
        return new Intent().putExtra("contact_array", new ArrayList<DeviceInfo>())
                .putStringArrayListExtra("files_path_array", new ArrayList<String>());
    }

    /**
     * The list goes in as a Serializable extra, since ArrayList is one.
     */
    private static Activity contactSender(ArrayList<DeviceInfo> contacts) {
        return Robolectric.buildActivity(ContactSendActivity.class,
                new Intent().putExtra("contact_array", contacts)).setup().get();
    }

    private void search(Activity activity) {
        activity.findViewById(R.id.device_search_button).performClick();
        // Runs what WifiDirectShadow posted, the discovery success and the peers-changed
        // broadcast, so the devices sheet is in place before the caller looks for it.
        idle(0);
    }

    // Searches from the send screen, then taps the one peer of the devices sheet.
    private void connect(Activity sender) {
        search(sender);
        ListView devices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.available_devices_list_view);
        assertEquals("Receiving phone", devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        // After this idle the connection-changed broadcast has been delivered: the send screen's
        // channel is a plain member and every other screen's channel is the group owner.
        idle(0);
    }

    // Runs the service that the screen asked for, as the host would.
    private static void runService(Activity activity) throws Exception {
        idle(0);
        // getNextStartedService removes the intent it returns, so each call starts the next
        // requested service; the component's class name picks the IntentService subclass, and
        // asSubclass throws if it is not one.
        Intent intent = shadowOf(activity).getNextStartedService();
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().startCommand(0, 1);
    }

    // Plays a sender that writes a transfer type and, for type 1, one file of the given name, all
    // in one write: a receiver that refuses the name drops the connection right after reading it.
    private static void peer(int type, String name) throws Exception {
        // Retries because the receive screen may not have opened its port yet; out is closed
        // before socket, which flushes the buffer while the socket is still open.
        try (Socket socket = connectWithRetry();
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            out.writeInt(type);
            if (name != null) {
                out.writeInt(1);
                out.writeUTF(name);
                // Announces 3 bytes, matching the three written next.
                out.writeLong(3);
                out.write(new byte[]{1, 2, 3});
            }
        }
    }

    private static Socket connectWithRetry() throws Exception {
        // Up to 51 attempts 100 ms apart, about 5 seconds, before the last ConnectException is
        // thrown; any other error is thrown at once.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", 8988);
            } catch (java.net.ConnectException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 rounds of 50 ms real sleep, letting socket threads progress, plus 100 ms of
        // looper time to deliver what they posted; the final call decides the assertion, so a
        // condition met in the last round still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.call());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task due by then; idle(0) runs only what
        // is already due.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is (byte) (i * 31), wrapping past 255: byte 9 is 279 - 256 = 23. Since 31 is
            // odd the values repeat only every 256 bytes, so a shifted or reordered chunk changes
            // the content.
            bytes[i] = (byte) (i * 31);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static ArrayList<String> paths(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private static DeviceInfo contact(String name, String number) {
        DeviceInfo contact = new DeviceInfo();
        contact.setDeviceName(name);
        // The number travels in deviceAddress.
        contact.setDeviceAddress(number);
        return contact;
    }
}
