/*
 * Drives GalleryFragment through the main screen, with photos added to MediaStore albums. It
 * covers listing order and numbering, the empty state, saving new panoramas, sharing, and moving
 * to another album. Loading and file work are asynchronous, so each step waits with Host.runUntil
 * before it asserts. Each test grants permissions and adds its photos before the activity starts.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GalleryFragmentTest {
    private File dir;

    @Before
    public void setUp() {
        Host.grantPermissions();
        // The folder the test JPEGs are written to before Host.addPhoto adds them to an album.
        dir = new File(Host.app().getFilesDir(), "photos");
    }

    private BimostitchActivity start() throws Exception {
        BimostitchActivity activity = Robolectric.buildActivity(BimostitchActivity.class).setup().get();
        // Either outcome ends the wait, so the same helper serves albums with and without photos.
        Host.runUntil(() -> activity.gallery.adapter.getItemCount() > 0
                || activity.emptyView.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static View row(BimostitchActivity activity, int position) throws Exception {
        RecyclerView list = activity.gallery.recyclerView;
        // A row has no view holder until the list lays it out, so the wait itself is asserted to
        // succeed.
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int count(String album) {
        // Matches paths under /Pictures/<album>/, e.g. "%/Pictures/Trip/%". is_pending = 0 leaves
        // out entries that are still being written.
        try (Cursor cursor = Host.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data like ? and is_pending = 0", new String[]{"%/Pictures/" + album + "/%"}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theAlbumIsListedNewestFirstAndNumbered() throws Exception {
        String older = Host.addPhoto(Photos.jpeg(dir, "older.jpg", 60, 20, Color.RED), "Panoramas");
        String newer = Host.addPhoto(Photos.jpeg(dir, "newer.jpg", 60, 20, Color.BLUE), "Panoramas");
        Host.addPhoto(Photos.jpeg(dir, "other.jpg", 60, 20, Color.GREEN), "Trip");
        BimostitchActivity activity = start();
        // The Trip photo is not counted, because only the output album is listed.
        assertEquals(2, activity.gallery.adapter.getItemCount());
        assertEquals(newer, activity.gallery.adapter.getItem(0));
        assertEquals(older, activity.gallery.adapter.getItem(1));
        // Numbers count from the oldest: with two items, position 0 shows #2 and position 1 shows
        // #1.
        assertEquals("#2", ((TextView) row(activity, 0).findViewById(R.id.text_count)).getText().toString());
        assertEquals("#1", ((TextView) row(activity, 1).findViewById(R.id.text_count)).getText().toString());
        // The name shown follows the file name, so the older row starts with older.
        assertTrue(((TextView) row(activity, 1).findViewById(R.id.text_name)).getText().toString().startsWith("older"));
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // A plain click opens the viewer with that row's path.
        row(activity, 1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(older, viewer.getStringExtra("progress reports"));

        // A long click starts selection mode and checks that row's box.
        row(activity, 0).performLongClick();
        assertNotNull(activity.gallery.actionMode);
        assertTrue(((android.widget.CheckBox) row(activity, 0).findViewById(R.id.item_checkbox)).isChecked());
    }

    @Test
    public void anEmptyAlbumShowsTheEmptyState() throws Exception {
        BimostitchActivity activity = start();
        assertEquals(0, activity.gallery.adapter.getItemCount());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
    }

    @Test
    public void aNewPanoramaIsSavedIntoTheAlbumAndAFailedOneNotifies() throws Exception {
        BimostitchActivity activity = start();
        // Written into the cache's panoramas folder, then handed to the gallery as a finished
        // panorama.
        File panorama = Photos.jpeg(new File(activity.getCacheDir(), "panoramas"), "new.jpg", 90, 30, Color.RED);
        activity.gallery.scanNewImage(panorama.getPath());
        // Saving copies the file into the album and removes the source, so both conditions are
        // awaited together.
        assertTrue(Host.runUntil(() -> count("Panoramas") == 1 && !panorama.exists()));

        // A file that was never written makes the save fail. That raises notification id 2, and
        // the album count stays at one.
        File missing = new File(activity.getCacheDir(), "missing.jpg");
        activity.gallery.scanNewImage(missing.getPath());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertTrue(Host.runUntil(() -> shadowOf(notifications).getNotification(2) != null));
        assertEquals(1, count("Panoramas"));
    }

    @Test
    public void shareSendsACopyThroughTheFileProvider() throws Exception {
        Host.addPhoto(Photos.jpeg(dir, "shared.jpg", 60, 20, Color.RED), "Panoramas");
        BimostitchActivity activity = start();
        row(activity, 0).performLongClick();
        // Calls the action mode callback directly, as tapping the menu item would.
        activity.gallery.actionModeCallback.onActionItemClicked(activity.gallery.actionMode,
                new RoboMenuItem(R.id.action_share));
        // Sharing ends selection mode at once, while the chooser starts only later, so the chooser
        // is awaited.
        assertNull(activity.gallery.actionMode);
        assertTrue(Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, the one
        // TempImageStore.getContentUri uses.
        assertEquals("com.facebook.rethinkvision.Bimostitch.fileprovider", uri.getAuthority());
        // The shared file is a copy in the cache's share folder, named after the original with its
        // extension kept.
        File copy = new File(new File(activity.getCacheDir(), "share"), uri.getLastPathSegment());
        assertTrue(copy.getName().startsWith("shared") && copy.getName().endsWith(".jpg"));
        assertTrue(copy.length() > 0);
    }

    /**
     * Searches the view tree depth-first for the first EditText and returns null when there is
     * none. The dialog holds its text field only as a custom view, so it is found this way.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static AlertDialog changeAlbum(BimostitchActivity activity) throws Exception {
        row(activity, 0).performLongClick();
        activity.gallery.actionModeCallback.onActionItemClicked(activity.gallery.actionMode,
                new RoboMenuItem(R.id.change_album));
        Host.runUntil(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field starts with the current album name, which is Panoramas here.
        assertEquals("Panoramas", editText(dialog.getWindow().getDecorView()).getText().toString());
        return dialog;
    }

    @Test
    public void changeAlbumMovesThePanoramaAndCancelLeavesIt() throws Exception {
        String path = Host.addPhoto(Photos.jpeg(dir, "moved.jpg", 60, 20, Color.RED), "Panoramas");
        BimostitchActivity activity = start();

        // Cancel ends selection mode and leaves the file and the Trip album untouched.
        changeAlbum(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.runUntil(() -> true);
        assertNull(activity.gallery.actionMode);
        assertTrue(new File(path).exists());
        assertEquals(0, count("Trip"));

        AlertDialog dialog = changeAlbum(activity);
        // The move runs in the background and reports only after the copy, so the end of selection
        // mode is awaited before the albums are checked.
        editText(dialog.getWindow().getDecorView()).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> activity.gallery.actionMode == null));
        assertEquals(1, count("Trip"));
        // The source is gone once the copy is in Trip.
        assertFalse(new File(path).exists());
    }
}
