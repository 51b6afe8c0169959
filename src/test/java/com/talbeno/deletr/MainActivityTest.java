/*
 * Robolectric tests that drive MainActivity through its widgets, against real files made under
 * external storage. Checking media boxes and pressing the floating action button searches for
 * files older than the day count and switches the button into delete mode. A second press deletes
 * the found files, and the cb box cancels. Searches are AsyncTasks held on a paused executor, so
 * press() runs them and then idles the main looper to apply their results before the asserts.
 */
package com.talbeno.deletr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Queued AsyncTask work waits here until runAll(), which puts the tests in charge of when a
     * search runs.
     */
    private final PausedExecutorService searches = new PausedExecutorService();
    private File images;

    @Before
    public void setUp() {
        // Must happen before start(), so that tasks the activity creates land on the paused
        // executor rather than running on their own.
        ShadowPausedAsyncTask.overrideExecutor(searches);
        // The folder the activity reports as "WhatsApp Images". Each test puts its files here.
        images = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Images");
    }

    /**
     * Creates a file of exactly size bytes and backdates its modification time by daysOld days.
     * That is the age the search compares with the day threshold.
     */
    private static File make(File folder, String name, int daysOld, long size) throws Exception {
        // The result is ignored because the folder may already exist from an earlier call.
        folder.mkdirs();
        File f = new File(folder, name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
        }
        f.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld));
        return f;
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The order matters. The click queues the search, runAll executes it, and only then does
     * idling the looper deliver the posted UI updates the asserts read.
     */
    private void press(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        searches.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String output(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.output)).getText().toString();
    }

    private static int tint(MainActivity activity) {
        return ((FloatingActionButton) activity.findViewById(R.id.floatingActionButton))
                .getBackgroundTintList().getDefaultColor();
    }

    /**
     * Reads the resource the button's drawable was built from, which tells the search icon apart
     * from the delete icon.
     */
    private static int icon(MainActivity activity) {
        return shadowOf(((FloatingActionButton) activity.findViewById(R.id.floatingActionButton))
                .getDrawable()).getCreatedFromResId();
    }

    /**
     * The six media boxes. Delete mode is expected to disable every one of them, and finishing or
     * cancelling to enable them again.
     */
    private static final int[] BOXES = {R.id.whatsappimages, R.id.whatsappvideos, R.id.whatsappaudio,
            R.id.whatsappvoicenotes, R.id.whatsappdocuments, R.id.whatsappgifs};

    @Test
    public void startShowsDefaultsAndAsksForStorageOnlyWhenNotGranted() {
        MainActivity activity = start();
        assertEquals("60", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.cb).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // Without the permission, startup asks for WRITE_EXTERNAL_STORAGE. Once it is granted, a
        // fresh activity asks for nothing, so the last request is null.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void permissionAnswerShowsToast() {
        MainActivity activity = start();
        // Empty arrays still produce the denied toast, so the answer counts as granted only with a
        // real granted result.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarWritesDays() {
        MainActivity activity = start();
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(90);
        assertEquals("90", ((EditText) activity.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void searchFindsOldFilesThenDeleteRemovesThem() throws Exception {
        File old1 = make(images, "old1.jpg", 100, 1024 * 1024);
        // At 61 days this file is just past the default of 60, and recent at 10 days stays out.
        // Sizes of 1 MB and 1.5 MB add to 2.5 MB.
        File old2 = make(images, "old2.jpg", 61, 1024 * 1024 + 512 * 1024);
        File recent = make(images, "new.jpg", 10, 10);
        // A 200-day-old subfolder must be neither counted nor deleted. Only plain files fall under
        // the search.
        File folder = new File(images, "Sent");
        folder.mkdirs();
        folder.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(200));
        MainActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.whatsappimages)).setChecked(true);

        press(activity, R.id.floatingActionButton);
        assertEquals("WhatsApp Images:2 file(s). \nPress delete button to confirm.\n", output(activity));
        assertTrue(activity.delBut);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cb).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.DeleteRed), tint(activity));
        assertEquals(R.drawable.ic_delete_forever_white_24dp, icon(activity));
        for (int box : BOXES) {
            assertFalse(activity.findViewById(box).isEnabled());
        }
        assertFalse(activity.findViewById(R.id.editText).isEnabled());

        // Deletion is not awaited through press(). The loop idles the main looper every 10 ms for
        // up to 10 s until the output mentions "deleted".
        activity.findViewById(R.id.floatingActionButton).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!output(activity).contains("deleted") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The 2.5 MB total is shown as "2 MB", so the size is cut to whole megabytes rather than
        // rounded.
        assertEquals("2 file(s) deleted. \nTotal Size:2 MB", output(activity));
        assertFalse(old1.exists() || old2.exists());
        // Both the young file and the old folder survive the delete.
        assertTrue(recent.exists() && folder.exists());
        assertFalse(activity.delBut);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cb).getVisibility());
        for (int box : BOXES) {
            assertTrue(activity.findViewById(box).isEnabled());
        }
        assertTrue(activity.findViewById(R.id.editText).isEnabled());
    }

    @Test
    public void searchReportsMissingFolderAsZeroAndStillEndsInDeleteMode() throws Exception {
        make(images, "old.jpg", 100, 10);
        MainActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.whatsappimages)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.whatsappvideos)).setChecked(true);

        press(activity, R.id.floatingActionButton);
        // A box whose folder does not exist still gets a line with 0 files. That line has no space
        // before its newline, unlike the found-files line, and delete mode is entered anyway.
        assertEquals("WhatsApp Images:1 file(s). \nWhatsApp Videos:0 file(s).\nPress delete button to confirm.\n",
                output(activity));
        assertTrue(activity.delBut);
    }

    @Test
    public void searchWithDaysThatAreNoNumberUsesHundredDays() throws Exception {
        // With a blank day count the threshold becomes 100 days. The 80-day file is skipped and
        // only the 120-day file is found.
        make(images, "eighty.jpg", 80, 10);
        File older = make(images, "older.jpg", 120, 10);
        MainActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.whatsappimages)).setChecked(true);
        ((EditText) activity.findViewById(R.id.editText)).setText("");

        press(activity, R.id.floatingActionButton);
        assertEquals("WhatsApp Images:1 file(s). \nPress delete button to confirm.\n", output(activity));
        // The first entry of DeletingFilesList holds the matches for the first checked box.
        assertEquals(older, activity.DeletingFilesList.get(0).getFileList()[0]);
    }

    @Test
    public void searchWithNothingCheckedRunsNothing() {
        // Text set beforehand shows that a search clears the output even when no box is checked.
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.output)).setText("earlier");

        press(activity, R.id.floatingActionButton);
        assertEquals("", output(activity));
        assertFalse(activity.delBut);
        assertEquals(View.GONE, activity.findViewById(R.id.cb).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void cancelResetsOptionsAndDropsFoundFiles() throws Exception {
        File old = make(images, "old.jpg", 100, 10);
        MainActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.whatsappimages)).setChecked(true);
        press(activity, R.id.floatingActionButton);

        // Pressing cb cancels the search. It unchecks and re-enables all the boxes, empties the
        // found list and restores the search look.
        press(activity, R.id.cb);
        for (int box : BOXES) {
            assertFalse(((CheckBox) activity.findViewById(box)).isChecked());
            assertTrue(activity.findViewById(box).isEnabled());
        }
        assertTrue(activity.DeletingFilesList.isEmpty());
        assertFalse(activity.delBut);
        assertEquals(View.GONE, activity.findViewById(R.id.cb).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.colorPrimary), tint(activity));
        assertEquals(R.drawable.ic_search_white_24dp, icon(activity));

        // After cancel, the button searches again instead of deleting, so the old file is still
        // there.
        press(activity, R.id.floatingActionButton);
        assertTrue(old.exists());
    }
}
