/*
 * Drives each picker and the received files screen through Robolectric over seeded data. The data
 * consists of MediaStore rows with files of set lengths written at their DATA paths, contacts
 * inserted as raw-contact batches, and plain files under the external storage root. Lists are read
 * through row, which forces a layout when the wanted position has no view holder, and tapped
 * through tap. Confirming goes through the choose icon, and assertSent checks the started intent,
 * its path list and that the picker finishes.
 */
package com.ad.filesharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ad.filesharing.activity.AudioPickerActivity;
import com.ad.filesharing.activity.ContactPickerActivity;
import com.ad.filesharing.activity.ContactSendActivity;
import com.ad.filesharing.activity.FilePickerActivity;
import com.ad.filesharing.activity.FileSendActivity;
import com.ad.filesharing.activity.ImagePickerActivity;
import com.ad.filesharing.activity.ReceivedFilesActivity;
import com.ad.filesharing.activity.VideoPickerActivity;
import com.ad.filesharing.model.DeviceInfo;
import com.ad.filetransfer.datasharing.R;
import com.adnetwork.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The pickers and the received files list. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * The external storage root as Robolectric reports it; documents and received files are
     * created under it.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    @Test
    public void photosNewestFirstSelectAndConfirm() throws Exception {
        // Two photos with DATE_TAKEN 1000 and 2000. Newest first puts the 2000 photo at row 0,
        // which is the one finally sent.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", "Pictures/", MediaStore.Images.Media.DATE_TAKEN, 1000, 10);
        String newer = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "new.jpg", "Pictures/", MediaStore.Images.Media.DATE_TAKEN, 2000, 10);
        Activity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.images_view);
        // The photo grid has three columns; the video grid below has two.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        HomeScreenTest.assertBanner(picker);

        // Confirming with nothing selected only shows a toast and starts nothing.
        confirm(picker);
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());

        // Row 0 is selected, and row 1 is selected and then deselected, leaving only the newest
        // photo selected.
        tap(grid, 0, R.id.image_view);
        tap(grid, 1, R.id.image_view);
        tap(grid, 1, R.id.image_view);
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.selected_image_view).getVisibility());
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.selected_image_view).getVisibility());
        assertSent(picker, FileSendActivity.class, newer);
    }

    @Test
    public void videosShowNameAndSizeUpToFive() throws Exception {
        // The first video is 2048 bytes and shows as "2KB". Five more of 10 bytes make six rows
        // against the limit of five.
        String first = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", null, 0, 2048);
        for (int i = 1; i < 6; i++) {
            media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", null, 0, 10);
        }
        Activity picker = Robolectric.buildActivity(VideoPickerActivity.class).setup().get();
        RecyclerView grid = picker.findViewById(R.id.videos_view);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(new File(first).getName(), ((TextView) row(grid, 0).findViewById(R.id.video_name)).getText().toString());
        assertEquals("2KB", ((TextView) row(grid, 0).findViewById(R.id.video_size)).getText().toString());
        // The sixth tap exceeds the limit. It shows a toast and leaves row 5 unselected, so only
        // five paths are handed on.
        for (int i = 0; i < 6; i++) {
            tap(grid, i, R.id.video_layout);
        }
        assertEquals("You cannot select more than 5 videos for one transfer", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(grid, 5).findViewById(R.id.selected_video_view).getVisibility());
        // null skips the first-path check; the list size is checked instead.
        Intent sent = assertSent(picker, FileSendActivity.class, null);
        assertEquals(5, sent.getStringArrayListExtra("files_path_array").size());
    }

    @Test
    public void musicLeavesRingtonesOut() throws Exception {
        // IS_MUSIC 1 keeps the song and IS_MUSIC 0 leaves the ringtone out, so one row remains.
        // Its 10 bytes stay below 1024 and show as "10B".
        String song = media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "Music/", MediaStore.Audio.Media.IS_MUSIC, 1, 10);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "ring.ogg", "Ringtones/", MediaStore.Audio.Media.IS_MUSIC, 0, 10);
        Activity picker = Robolectric.buildActivity(AudioPickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.audios_view);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(new File(song).getName(), ((TextView) row(list, 0).findViewById(R.id.audio_name)).getText().toString());
        assertEquals("10B", ((TextView) row(list, 0).findViewById(R.id.audio_size)).getText().toString());
        tap(list, 0, R.id.audio_layout);
        assertSent(picker, FileSendActivity.class, song);
    }

    @Test
    public void documentsByTypeWithIconsAndSizes() throws Exception {
        // 3 MiB shows as "3MB", 2 GiB as "2GB", and 1536 bytes as "1KB" after integer division.
        // The .txt file is left out, so three rows remain, including one found in a nested
        // subfolder.
        sized(new File(storage, "Download/report.pdf"), 3L * 1024 * 1024);
        sized(new File(storage, "Download/old/sheet.xls"), 2L * 1024 * 1024 * 1024);
        sized(new File(storage, "notes.txt"), 10);
        sized(new File(storage, "archive.zip"), 1536);
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.files_view);
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            ImageView icon = row.findViewById(R.id.audio_icon);
            shown.add(((TextView) row.findViewById(R.id.audio_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.audio_size)).getText() + " "
                    + shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Rows are sorted before the comparison, so the check holds whatever order the picker
        // lists them in.
        shown.sort(null);
        assertEquals(Arrays.asList("archive.zip 1KB " + R.drawable.ic_zip, "report.pdf 3MB " + R.drawable.ic_pdf,
                "sheet.xls 2GB " + R.drawable.ic_xls), shown);
    }

    @Test
    public void contactsByNameWithDuplicatesRefused() throws Exception {
        // Zoe is inserted first, yet the list is ordered by name. The two Adam rows therefore take
        // positions 0 and 1, and Zoe takes position 2.
        contact("Zoe", "555-0102");
        contact("Adam", "555-0101");
        contact("Adam", "555-0101");
        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.contacts_view);
        assertEquals("Adam", ((TextView) row(list, 0).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Zoe", ((TextView) row(list, 2).findViewById(R.id.contact_name)).getText().toString());
        // The choose button stays hidden while nothing is selected.
        assertEquals(View.GONE, picker.chooseButton.getVisibility());

        tap(list, 0, R.id.contact_layout);
        // The second Adam has the same name and number as the selected first one, so the picker
        // refuses it with a toast.
        tap(list, 1, R.id.contact_layout);
        assertEquals("You have already selected this contact, it might be a duplicate", ShadowToast.getTextOfLatestToast());
        tap(list, 2, R.id.contact_layout);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.selected_contact_view).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.selected_contact_view).getVisibility());
        assertEquals(View.VISIBLE, picker.chooseButton.getVisibility());
        // Deselecting Zoe and then the first Adam empties the selection, which hides the choose
        // button again.
        tap(list, 2, R.id.contact_layout);
        tap(list, 0, R.id.contact_layout);
        // Called only for its effect: a layout pass when row 0 has no view holder after the taps.
        row(list, 0);
        assertEquals(View.GONE, picker.chooseButton.getVisibility());

        // At the end only Zoe is selected, so contact_array carries one DeviceInfo with her number
        // as its address.
        tap(list, 2, R.id.contact_layout);
        picker.chooseButton.performClick();
        Intent sent = shadowOf(picker).getNextStartedActivity();
        assertEquals(ContactSendActivity.class.getName(), sent.getComponent().getClassName());
        ArrayList<?> contacts = (ArrayList<?>) sent.getSerializableExtra("contact_array");
        assertEquals(1, contacts.size());
        assertEquals("555-0102", ((DeviceInfo) contacts.get(0)).getDeviceAddress());
    }

    @Test
    public void receivedFilesListedOrTheNoFilesMessage() throws Exception {
        // Built before any file exists, so the folder is missing and the no-files text shows.
        Activity empty = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_files_received_texts).getVisibility());

        // A second screen built after one file is written lists that file, and its no-files text
        // stays hidden.
        sized(new File(storage, "Transfer Data/photo.jpg"), 5000);
        Activity screen = Robolectric.buildActivity(ReceivedFilesActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.files_view);
        assertEquals(View.GONE, screen.findViewById(R.id.no_files_received_texts).getVisibility());
        assertEquals("photo.jpg", ((TextView) row(list, 0).findViewById(R.id.audio_name)).getText().toString());
        assertEquals("4KB", ((TextView) row(list, 0).findViewById(R.id.audio_size)).getText().toString());
        HomeScreenTest.assertBanner(screen);
    }

    @Test
    public void eachPickerPacesTheInterstitialOnItsOwnCount() throws Exception {
        // The counters are static and shared across tests, so they are zeroed here before the
        // video and audio counts run separately.
        VideoPickerActivity.adShowCounter = 0;
        AudioPickerActivity.adCounter = 0;
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/", null, 0, 10);
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "Music/", MediaStore.Audio.Media.IS_MUSIC, 1, 10);
        // The first video confirm shows an ad, and so does audio's own first. The second video
        // confirm shows none and the third shows one again, so each picker paces ads on its own
        // count.
        assertEquals(1, confirmShows(VideoPickerActivity.class, R.id.videos_view, R.id.video_layout));
        assertEquals(1, confirmShows(AudioPickerActivity.class, R.id.audios_view, R.id.audio_layout));
        assertEquals(0, confirmShows(VideoPickerActivity.class, R.id.videos_view, R.id.video_layout));
        assertEquals(1, confirmShows(VideoPickerActivity.class, R.id.videos_view, R.id.video_layout));
    }

    // Opens a picker, selects its first row and confirms; returns how many interstitials showed.
    private static int confirmShows(Class<? extends Activity> type, int list, int rowView) {
        Activity picker = Robolectric.buildActivity(type).setup().get();
        tap((RecyclerView) picker.findViewById(list), 0, rowView);
        // Counting only after the tap isolates ads shown by confirming.
        int before = InterstitialAd.getShowCount();
        confirm(picker);
        return InterstitialAd.getShowCount() - before;
    }

    // Adds a MediaStore row and writes its file; returns the row's path.
    private static String media(Uri table, String name, String folder, String column, long value, int size) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH decides the folder in which the resolver places the row's DATA path. The
        // row is read back to learn where the file must go.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        if (column != null) {
            values.put(column, value);
        }
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        // The file is written at the DATA path, so size lookups on that path give the length asked
        // for.
        sized(new File(path), size);
        return path;
    }

    private static void sized(File file, long size) throws Exception {
        // Parent folders are made first. setLength then extends the new file to the exact size
        // without writing any content bytes.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
    }

    static void contact(String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The raw contact is inserted first. Back reference 0 fills RAW_CONTACT_ID in both data
        // rows with the id from that first operation's result.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number).build());
        // applyBatch runs the three inserts together under the contacts authority.
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }

    // The row at a position, laying the list out again when it was changed since.
    private static View row(RecyclerView list, int position) {
        // A list changed since its last layout has no holder at the position until it is laid out
        // again. Measuring it at 480 by 4000 pixels leaves room for every row the tests use.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(RecyclerView list, int position, int target) {
        View row = row(list, position);
        // When the target equals the row's own id, the whole row is clicked, as for the video and
        // contact rows.
        View view = row.getId() == target ? row : row.findViewById(target);
        view.performClick();
    }

    private static void confirm(Activity picker) {
        picker.findViewById(R.id.choose_icon).performClick();
    }

    // Confirms the selection and checks the screen it opens and the first path it hands on.
    private static Intent assertSent(Activity picker, Class<?> screen, String firstPath) {
        // Nothing may have started before confirming, so the intent read afterwards surely comes
        // from the confirm.
        assertNull(shadowOf(picker).getNextStartedActivity());
        confirm(picker);
        Intent sent = shadowOf(picker).getNextStartedActivity();
        assertEquals(screen.getName(), sent.getComponent().getClassName());
        if (firstPath != null) {
            assertEquals(Arrays.asList(firstPath), sent.getStringArrayListExtra("files_path_array"));
        }
        // The picker finishes itself after handing the selection on.
        assertTrue(picker.isFinishing());
        return sent;
    }
}
