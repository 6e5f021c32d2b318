/*
 * Exercises the photo picker: albums listed from the photos added in setUp, a tap on an album
 * opening its photos, multi-select through an action mode, and the picked paths returned as the
 * activity result. The album and photo lists are RecyclerViews that fill asynchronously, so every
 * lookup waits through Host.runUntil until the wanted view holder, fragment or item count appears.
 * On a phone the photo fragment replaces the album list in the first container; on a wide screen
 * it sits in the second container and follows taps on the first. The last case feeds a hand-built
 * cursor straight to the album grouping.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.util.SparseBooleanArray;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;

import app.panorama.MessageDialogFragment;
import app.panorama.SelectableAdapter;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ImageDisplayTest {
    /**
     * Holds the values returned when the two Home photos are added, in order; the picker's result
     * and the first photo of that album are compared against them.
     */
    private final String[] home = new String[2];

    @Before
    public void setUp() throws Exception {
        Host.grantPermissions();
        File dir = new File(Host.app().getFilesDir(), "photos");
        // Three red photos go into Trip and two blue ones into Home, so the two albums can be told
        // apart by their counts of 3 and 2.
        for (int i = 0; i < 3; i++)
            Host.addPhoto(Photos.jpeg(dir, "trip" + i + ".jpg", 40, 30, Color.RED), "Trip");
        for (int i = 0; i < 2; i++)
            home[i] = Host.addPhoto(Photos.jpeg(dir, "home" + i + ".jpg", 40, 30, Color.BLUE), "Home");
    }

    private static RecyclerView list(Activity activity, int container) {
        return activity.findViewById(container).findViewById(R.id.photo_list);
    }

    private static void tap(RecyclerView list, int position) throws Exception {
        // A RecyclerView binds a row only after layout, so the holder is awaited before its item
        // view is clicked.
        assertTrue(Host.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static ImageSelectionFragment photos(ImageDisplay activity, int container) throws Exception {
        // A tap on an album swaps the fragment in the container through a transaction, which may
        // not have run yet.
        assertTrue(Host.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(container)
                instanceof ImageSelectionFragment));
        return (ImageSelectionFragment) activity.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void pickingPhotosOfTheSecondAlbumReturnsTheirPaths() throws Exception {
        ImageDisplay activity = Robolectric.buildActivity(ImageDisplay.class).setup().get();
        RecyclerView albums = list(activity, R.id.fragment1);
        assertTrue(Host.runUntil(() -> albums.getAdapter().getItemCount() == 2));
        assertTrue(Host.runUntil(() -> albums.findViewHolderForAdapterPosition(1) != null));
        android.view.View row = albums.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Home", ((TextView) row.findViewById(R.id.display_name_view)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.image_count_view)).getText().toString());
        tap(albums, 1);

        ImageSelectionFragment fragment = photos(activity, R.id.fragment1);
        assertTrue(Host.runUntil(() -> fragment.adapter.getItemCount() == 2));
        tap(fragment.imageList, 0);
        // The first tap starts the action mode, whose title counts the selection.
        assertEquals("1 selected", fragment.actionMode.getTitle().toString());
        // Done with one photo: the message, and nothing returned.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.image_select_done));
        Host.runUntil(() -> true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.CLASS_TAG));
        assertEquals(activity.getString(R.string.need_at_least_two),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // A single photo is refused: the action mode ends and the activity stays open with no
        // result.
        assertNull(fragment.actionMode);
        assertFalse(activity.isFinishing());

        // Tapping 1 and then 0 still yields home[0] followed by home[1], so the returned order
        // does not follow the order of the taps.
        tap(fragment.imageList, 1);
        tap(fragment.imageList, 0);
        assertEquals("2 selected", fragment.actionMode.getTitle().toString());
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.image_select_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(home, shadowOf(activity).getResultIntent().getStringArrayExtra("SELECTED_IMAGES"));
    }

    @Test
    public void selectAllAndCancel() throws Exception {
        ImageDisplay activity = Robolectric.buildActivity(ImageDisplay.class).setup().get();
        RecyclerView albums = list(activity, R.id.fragment1);
        tap(albums, 0);
        ImageSelectionFragment fragment = photos(activity, R.id.fragment1);
        assertTrue(Host.runUntil(() -> fragment.adapter.getItemCount() == 3));
        tap(fragment.imageList, 2);
        // After one photo is already picked, select all brings the count to the album's size of 3,
        // not 4.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_select_all));
        assertEquals("3 selected", fragment.actionMode.getTitle().toString());
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_cancel));
        assertNull(fragment.actionMode);
        // Cancel both ends the mode and clears the adapter's selection.
        assertEquals(0, fragment.adapter.getSelectedCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h720dp")
    public void onATabletBothListsShowAndATapSwitchesTheAlbum() throws Exception {
        ImageDisplay activity = Robolectric.buildActivity(ImageDisplay.class).setup().get();
        assertTrue(activity.mIsTwoPane);
        ImageSelectionFragment fragment = photos(activity, R.id.fragment2);
        // The first album opens at once.
        assertTrue(Host.runUntil(() -> fragment.adapter.getItemCount() == 3));
        tap(list(activity, R.id.fragment1), 1);
        // The same fragment instance is reloaded with the tapped album instead of being replaced,
        // which is why the reference taken earlier sees the new count.
        assertTrue(Host.runUntil(() -> fragment.adapter.getItemCount() == 2));
        assertEquals(home[0], fragment.adapter.getItem(0));
    }

    @Test
    public void albumsAreGroupedFromTheImageCursorInTheOrderFirstSeen() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data"});
        cursor.addRow(new Object[]{1, 7, "Trip", "/p/Trip/1.jpg"});
        cursor.addRow(new Object[]{2, 9, "Home", "/p/Home/2.jpg"});
        cursor.addRow(new Object[]{3, 7, "Trip", "/p/Trip/3.jpg"});
        // AlbumAdapter is an inner class, so it is created from a fragment instance that is never
        // attached.
        SelectableAdapter adapter = new AlbumListFragment().new AlbumAdapter(new SparseBooleanArray());
        // Rows with bucket ids 7, 9 and 7 collapse into two albums in first-seen order, Trip then
        // Home, and the ids are kept as strings.
        SelectableAdapter.swapAlbumCursor(cursor, adapter);
        assertEquals(2, adapter.getItemCount());
        assertEquals("7", adapter.albumIds.get(0));
        assertEquals("Home", adapter.albumNames.get(1));
        // Trip's thumbnail is the path of its later row, 3.jpg, so a later row of an album
        // replaces the thumbnail recorded by an earlier one.
        assertEquals("/p/Trip/3.jpg", adapter.thumbnailPaths.get(0));
        assertEquals(2, adapter.imageCounts.get("7"));
        assertEquals(1, adapter.imageCounts.get("9"));
        // A null cursor empties the adapter.
        SelectableAdapter.swapAlbumCursor(null, adapter);
        assertEquals(0, adapter.getItemCount());
    }
}
