/*
 * Drives the home screen, MainActivity, through Robolectric. Each test builds a fresh activity
 * after zeroing the static ad counters, taps buttons and the dialogs they open, and checks which
 * activity was started. Permission flows are simulated by granting through the shadow application
 * and by calling onRequestPermissionsResult directly with chosen results. assertStarted drains the
 * started intents, so each check sees only the screens started since the previous one.
 */
package com.ad.filesharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ad.filesharing.activity.AboutUsActivity;
import com.ad.filesharing.activity.ContactPickerActivity;
import com.ad.filesharing.activity.ContactReceiveActivity;
import com.ad.filesharing.activity.FileReceiveActivity;
import com.ad.filesharing.activity.ImagePickerActivity;
import com.ad.filesharing.activity.MainActivity;
import com.ad.filesharing.activity.ReceivedFilesActivity;
import com.ad.filesharing.activity.VideoPickerActivity;
import com.ad.filetransfer.datasharing.R;
import com.adnetwork.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The home screen, its menu, about, feedback, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Every runtime permission the home screen's choices ask for. Granting all of them up front
     * lets a choice start its screen directly, without a prompt.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void setUp() {
        // The counters are static and outlive any activity. Without zeroing them, interstitial
        // pacing in one test would depend on taps made in earlier tests.
        MainActivity.adShowCounter = 0;
        VideoPickerActivity.adShowCounter = 0;
        // setup runs create, start, resume and makes the window visible, so views are laid out,
        // shown and clickable.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
    }

    @Test
    public void startsWithTitleButtonsLabelsInstructionsAndBanner() {
        assertEquals("Data Sharing", home.getSupportActionBar().getTitle());
        int[] buttons = {R.id.photos_button, R.id.videos_button, R.id.audios_button, R.id.files_button,
                R.id.contacts_button, R.id.received_files_buttons};
        for (int id : buttons) {
            // isShown is true only when the view and all of its ancestors are visible and attached
            // to a window.
            assertTrue(home.findViewById(id).isShown());
        }
        assertEquals("Photos", text(R.id.tv_sendphotos));
        assertEquals("Received files", text(R.id.tv_receivedfiles));
        assertFalse(text(R.id.instructions_text).isEmpty());
        assertBanner(home);
    }

    @Test
    public void menuButtonsOpenTheSheetAndItsChoices() {
        grant(ALL);
        assertSheetOpens(R.id.photos_button, R.id.send_button, ImagePickerActivity.class);
        // The videos sheet's receive choice goes to the generic file receiver, not to a
        // video-specific screen.
        assertSheetOpens(R.id.videos_button, R.id.receive_button, FileReceiveActivity.class);
        assertSheetOpens(R.id.contacts_button, R.id.send_button, ContactPickerActivity.class);
        assertSheetOpens(R.id.contacts_button, R.id.receive_button, ContactReceiveActivity.class);
        // The received files button has no sheet and starts its screen directly.
        home.findViewById(R.id.received_files_buttons).performClick();
        assertStarted(ReceivedFilesActivity.class);
    }

    @Test
    public void grantCarriesOnToTheTappedScreen() {
        // No permission is granted here, so the send choice requests them with request code 1
        // instead of starting the picker.
        home.findViewById(R.id.photos_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        grant(request.requestedPermissions);
        // The photos request lists three permissions; reporting all three as granted makes the
        // home screen go on to the picker it held back.
        home.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{GRANTED, GRANTED, GRANTED});
        assertStarted(ImagePickerActivity.class);
    }

    @Test
    public void refusalShowsTheExplanationForWhatWasRefused() {
        home.findViewById(R.id.photos_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        String[] storage = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Only the first entry, storage read, is denied, and that alone brings up the storage
        // explanation.
        home.onRequestPermissionsResult(1, storage, new int[]{DENIED, GRANTED, GRANTED});
        assertEquals("Storage Read/Write Permission Required", dialogTitle());

        home.findViewById(R.id.contacts_button).performClick();
        // The contacts button requests its permissions before any sheet opens, in the order
        // contacts read, coarse location, contacts write.
        String[] contacts = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_CONTACTS}, contacts);
        // Denying the second entry selects the location explanation, and denying only the third
        // selects the contacts one. The title therefore follows which entry was refused, not just
        // whether any was.
        home.onRequestPermissionsResult(1, contacts, new int[]{GRANTED, DENIED, GRANTED});
        assertEquals("Coarse Location Access Permission Required", dialogTitle());
        home.onRequestPermissionsResult(1, contacts, new int[]{GRANTED, GRANTED, DENIED});
        assertEquals("Contacts Read/Write Permission Required", dialogTitle());
    }

    @Test
    public void allowInTheExplanationCarriesOnToTheTappedScreen() {
        home.findViewById(R.id.photos_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        String[] storage = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Both storage entries are refused. Allow in the explanation requests them again, and
        // granting them starts the picker.
        home.onRequestPermissionsResult(1, storage, new int[]{DENIED, DENIED, GRANTED});
        allowAndGrant();
        assertStarted(ImagePickerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();   // the sheet's dismissal clears the modes

        home.findViewById(R.id.contacts_button).performClick();
        String[] contacts = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Contacts read and write are refused while location is granted. After Allow and the
        // grant, the contacts sheet opens, and its send choice starts the contact picker.
        home.onRequestPermissionsResult(1, contacts, new int[]{DENIED, GRANTED, DENIED});
        allowAndGrant();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_button).performClick();
        assertStarted(ContactPickerActivity.class);
    }

    @Test
    public void optionsMenuOpensAboutAndUpClosesIt() {
        // clickMenuItem passes the item to onOptionsItemSelected as if it had been chosen from the
        // overflow menu.
        shadowOf(home).clickMenuItem(R.id.about_us_item);
        Intent intent = assertStarted(AboutUsActivity.class);
        // The about screen is built from the very intent the home screen started, so any extras it
        // carries are used.
        AppCompatActivity about = (AppCompatActivity) Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
        assertEquals("About us", about.getSupportActionBar().getTitle());
        // android.R.id.home is the action bar's Up button, and the about screen finishes on it.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackOpensTheStoreOnceAndNeverAsksAgain() {
        // Back on the home screen asks for feedback before leaving, while the stored flag is still
        // false.
        home.onBackPressed();
        assertEquals("Feedback", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click handling is posted to the main looper, so idling runs it before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://market.android.com/details?id=com.ad.filetransfer.datasharing", store.getDataString());

        // A second activity reads the stored feedback flag, so back now finishes at once. The
        // identity comparison with the latest dialog proves that no new dialog was created.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        again.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertTrue(again.isFinishing());
    }

    @Test
    public void exitClosesTheApp() {
        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void interstitialShowsOnTheFirstAndEverySecondOpening() {
        grant(ALL);
        // Each slot holds how many interstitials showed for one tap of the received files button.
        // With the counter zeroed in setUp, the pattern 1, 0, 1, 0 means an ad on the first
        // opening and on every second one after it.
        int[] shown = new int[4];
        for (int i = 0; i < shown.length; i++) {
            int before = InterstitialAd.getShowCount();
            home.findViewById(R.id.received_files_buttons).performClick();
            shown[i] = InterstitialAd.getShowCount() - before;
        }
        assertArrayEquals(new int[]{1, 0, 1, 0}, shown);
    }

    @Test
    public void screensAndTapsAreRecorded() {
        grant(ALL);
        home.findViewById(R.id.photos_button).performClick();
        boolean screen = false, tap = false;
        // ShadowLog keeps every line logged in the test. Both the screen line written when the
        // activity was created and the tap line are therefore found.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker")) {
            screen |= item.msg.contains("Home Screen");
            tap |= item.msg.contains("Images Menu Button");
        }
        assertTrue(screen && tap);
    }

    /**
     * Also used by PickersTest. The banner must be the first child of ads_layout, showing the text
     * "Ad" on screen.
     */
    static void assertBanner(Activity activity) {
        ViewGroup ads = activity.findViewById(R.id.ads_layout);
        assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
        assertTrue(ads.getChildAt(0).isShown());
    }

    private void assertSheetOpens(int menuButton, int choice, Class<?> screen) {
        home.findViewById(menuButton).performClick();
        // The sheet is the latest dialog. A choice must both start its screen and dismiss the
        // sheet.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(choice).performClick();
        assertStarted(screen);
        assertFalse(sheet.isShowing());
    }

    // The one screen started since the last look; the host's permission prompts aside.
    private Intent assertStarted(Class<?> screen) {
        Intent started = null;
        // Drains every started intent, so a later call sees only newer ones. Robolectric records a
        // permission request as a started intent with ACTION_REQUEST_PERMISSIONS, and those
        // intents are passed over.
        for (Intent intent; (intent = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // Fails when more than one screen has been started since the last look.
                assertNull(started);
                started = intent;
            }
        }
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    // Taps Allow in the explanation dialog, and the user grants what it asks for.
    private void allowAndGrant() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click reaches the dialog through the main looper. Idling runs it, along
        // with the new permission request it makes.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        grant(request.requestedPermissions);
        // A new int array holds only zeros, and PERMISSION_GRANTED is 0, so every requested
        // permission reads as granted.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    private void grant(String... permissions) {
        // The grant is made on the application's shadow, so permission checks from any activity of
        // the app see it.
        shadowOf(home.getApplication()).grantPermissions(permissions);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String dialogTitle() {
        // alertTitle is the id of the appcompat AlertDialog's title view.
        return ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
