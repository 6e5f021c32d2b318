/*
 * Runs whole stitching flows through the real screens: the main activity's pick button, a faked
 * picker result, PreviewActivity driving StitcherService, QuickSettingsActivity for per-preview
 * settings, and finished panoramas saved into the media store. setUp writes four photos, two at
 * 300x200 and two at 200x300, and a run over all four yields two previews. The work runs off the
 * test thread, so each step waits on Host.runUntil until the preview state or the media store
 * reaches the expected condition. Later cases cover the interstitial count, cancelling by Up or by
 * the notification action, failed runs, and quick settings restored after process death.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.panorama.AdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class StitchingTest {
    private BimostitchActivity main;
    private String[] photos;

    @Before
    public void setUp() throws Exception {
        Host.grantPermissions();
        // The main activity is built fresh for each case; it starts every run and is the context
        // for the media-store query.
        main = Robolectric.buildActivity(BimostitchActivity.class).setup().get();
        File dir = new File(main.getFilesDir(), "camera");
        photos = new String[]{
                Photos.jpeg(dir, "a.jpg", 300, 200, Color.RED).getPath(),
                Photos.jpeg(dir, "b.jpg", 300, 200, Color.GREEN).getPath(),
                Photos.jpeg(dir, "c.jpg", 200, 300, Color.BLUE).getPath(),
                Photos.jpeg(dir, "d.jpg", 200, 300, Color.YELLOW).getPath()};
    }

    // The main screen starts PreviewActivity with the picked photos, as after ImageDisplay.
    private PreviewActivity startPreviews(String... paths) {
        main.findViewById(R.id.pick_button).performClick();
        // The pick button starts ImageDisplay for a result, and the test answers that request
        // instead of driving the picker.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ImageDisplay.class.getName(), pick.getComponent().getClassName());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECTED_IMAGES", paths));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        // The preview is built from the exact intent the main screen started, so it carries
        // whatever the main screen put into it.
        return Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
    }

    @Test
    public void previewsAreStitchedAdjustedAndFinishedIntoTheAlbum() throws Exception {
        PreviewActivity preview = startPreviews(photos);
        assertTrue(Host.runUntil(() -> preview.state.paths != null && preview.imageView.getDrawable() != null));
        // Four photos give two previews.
        assertEquals(2, preview.state.paths.length);
        assertTrue(preview.state.progress > 0);
        assertEquals(View.GONE, preview.progressBar.getVisibility());
        assertEquals("Preview 1/2", preview.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, preview.nextButton.getVisibility());
        preview.nextButton.performClick();
        assertEquals("Preview 2/2", preview.getSupportActionBar().getTitle().toString());
        // The next button is hidden on the last preview.
        assertEquals(View.GONE, preview.nextButton.getVisibility());
        preview.prevButton.performClick();
        assertEquals(0, preview.state.selectedIndex);
        // The first preview is its two same-sized photos side by side.
        android.graphics.BitmapFactory.Options size = new android.graphics.BitmapFactory.Options();
        // inJustDecodeBounds reads only the size from the file and decodes no pixels.
        size.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(preview.state.paths[0], size);
        assertEquals(600, size.outWidth);
        assertEquals(200, size.outHeight);

        // Cancel on the settings of a preview changes nothing. A device parcels the intent.
        int seamMode = preview.state.settingsArray[0].seam_mode;
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.previewSettingsBtn));
        // A write and read through a Parcel gives the settings screen copies of the extras rather
        // than the preview's own objects.
        Parcel parcel = Parcel.obtain();
        shadowOf(preview).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The seam mode is switched to whichever of 0 and 2 it is not, so Cancel has a real change
        // to drop.
        QuickSettingsActivity cancelled = Robolectric.buildActivity(QuickSettingsActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        ((PreferenceFragmentCompat) cancelled.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("pref_key_seam_mode").callChangeListener(seamMode == 2 ? "0" : "2");
        cancelled.cancelButton.performClick();
        assertTrue(cancelled.isFinishing());
        Host.runUntil(() -> true);
        assertEquals(seamMode, preview.state.settingsArray[0].seam_mode);
        // Cancel starts no service, so no restitch was requested.
        assertNull(shadowOf(Host.app()).peekNextStartedService());

        // Settings on the first preview: a new seam mode, saved, stitches that preview again.
        long before = new File(preview.state.paths[0]).lastModified();
        // Moving the file time 10 seconds back means the wait below can only pass once the file
        // has been written again.
        new File(preview.state.paths[0]).setLastModified(before - 10_000);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.previewSettingsBtn));
        Intent settingsIntent = shadowOf(preview).getNextStartedActivity();
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, settingsIntent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                quick.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference seam = fragment.findPreference("pref_key_seam_mode");
        // callChangeListener hands the value to the screen's change listener as if the user had
        // picked it; the preference itself is not set by this call.
        seam.callChangeListener("2");
        quick.saveButton.performClick();
        // The restitch counts as done when the first file is rewritten, the preview state's
        // enabled flag is cleared and its settings hold the new seam mode.
        assertTrue(Host.runUntil(() -> new File(preview.state.paths[0]).lastModified() >= before
                && !preview.state.enabled && preview.state.settingsArray[0].seam_mode == 2));
        // The restitch replaces the first preview and keeps the count at two.
        assertEquals(2, preview.state.paths.length);

        // Finish: both panoramas at full size, reported to the main screen and saved to the album.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.previewFinish));
        assertTrue(preview.isFinishing());
        // Saving to the album happens after the preview finishes, so the test waits for both
        // panoramas to appear.
        assertTrue(Host.runUntil(() -> albumPhotos().size() == 2));
        for (String saved : albumPhotos())
            assertTrue(saved, new File(saved).length() > 0);
    }

    private List<String> albumPhotos() {
        List<String> paths = new ArrayList<>();
        // Only rows whose path lies under Pictures/Panoramas and whose is_pending is 0 are
        // counted, so files still being written are left out.
        try (Cursor cursor = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "_data like ? and is_pending = 0",
                new String[]{"%/Pictures/Panoramas/%"}, null)) {
            while (cursor.moveToNext())
                paths.add(cursor.getString(0));
        }
        return paths;
    }

    // With adsInterval 3: stitches 1 and 2 count, the ad is ready after 2 and shown at 3, and so on.
    @Test
    public void finishedStitchesShowAnInterstitialEveryThirdTime() throws Exception {
        // The ad slots are static, so an earlier run in this process may have filled them.
        main.adManager.reset(main);
        // The expected ad counter after each of six finished stitches cycles 1, 2, 0, and an ad is
        // loaded only while the counter stands at 2.
        int[] counts = {1, 2, 0, 1, 2, 0};
        for (int i = 0; i < counts.length; i++) {
            PreviewActivity preview = startPreviews(photos[0], photos[1]);
            assertTrue(Host.runUntil(() -> preview.state.paths != null));
            preview.onOptionsItemSelected(new RoboMenuItem(R.id.previewFinish));
            // saved is a fresh local on each pass so the lambda can capture the album size
            // expected for this stitch.
            int saved = i + 1;
            assertTrue(Host.runUntil(() -> albumPhotos().size() == saved));
            assertEquals(counts[i], AdManager.getAdsCount(main));
            assertEquals(counts[i] == 2, main.adManager.getAd() != null);
        }
    }

    @Test
    public void upDuringARunCancelsItSilentlyAndTheNextRunWorks() throws Exception {
        PreviewActivity preview = startPreviews(photos);
        // Up arrives while the service runs, before the stitcher reaches the task.
        synchronized (StitcherService.pendingTasks) {
            Host.startRequestedServices();
            assertTrue(StitcherService.isRunning());
            preview.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        }
        // A cancelled run ends with no paths and no failure dialog, and keepRunning is set back to
        // true, which is why the second run below succeeds.
        assertTrue(Host.runUntil(() -> !StitcherService.isRunning() && !preview.state.enabled));
        assertTrue(preview.state.cancelled);
        assertNull(preview.state.paths);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(StitcherService.keepRunning);

        PreviewActivity next = startPreviews(photos);
        assertTrue(Host.runUntil(() -> next.state.paths != null));
        assertEquals(2, next.state.paths.length);
    }

    @Test
    public void theNotificationsStopActionCancelsTheRun() throws Exception {
        PreviewActivity preview = startPreviews(photos);
        synchronized (StitcherService.pendingTasks) {
            Host.startRequestedServices();
            // The receiver is called directly with the stop action that the notification sends.
            new StitcherService.StopServiceReceiver().onReceive(main,
                    new Intent("com.facebook.rethinkvision.Bimostitch.pro.action.STOP"));
        }
        assertTrue(Host.runUntil(() -> !StitcherService.isRunning() && !preview.state.enabled));
        assertTrue(preview.state.cancelled);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(StitcherService.keepRunning);
    }

    @Test
    public void anUnreadablePhotoShowsTheFailureMessage() throws Exception {
        File broken = new File(main.getFilesDir(), "broken.jpg");
        // A .jpg file that holds text cannot be decoded as an image.
        java.nio.file.Files.writeString(broken.toPath(), "not a photo");
        PreviewActivity preview = startPreviews(photos[0], broken.getPath());
        assertTrue(Host.runUntil(() -> !preview.state.enabled));
        // A failure is not a cancel, so the failure dialog is shown.
        assertFalse(preview.state.cancelled);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(preview.getString(R.string.failed_to_stitch),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Settings that name no album stitch nothing, and the run ends as failed too.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().remove("outputAlbumPreferences").commit();
        PreviewActivity noAlbum = startPreviews(photos[0], photos[1]);
        assertTrue(Host.runUntil(() -> !noAlbum.state.enabled));
        // A new dialog must appear, not the one left over from the first failure.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(noAlbum.state.paths);
    }

    // After process death the statics are gone; the screen comes back with the edits made so far.
    @Test
    public void quickSettingsComeBackWithTheirEditsAfterProcessDeath() {
        // The settings go in as the intent extra that the screen reads.
        Intent intent = new Intent(main, QuickSettingsActivity.class).putExtra("settings", new BimostitchSettings(main));
        ActivityController<QuickSettingsActivity> first = Robolectric.buildActivity(QuickSettingsActivity.class, intent).setup();
        ((PreferenceFragmentCompat) first.get().getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("pref_key_seam_mode").callChangeListener("2");
        Bundle saved = new Bundle();
        // Saving state and then destroying the activity mimics the system killing it, and clearing
        // the static settings removes what would not survive a process death.
        first.saveInstanceState(saved).pause().stop().destroy();
        QuickSettingsActivity.settings = null;
        // setup(saved) hands the saved bundle to the new activity, which must rebuild the static
        // settings with the seam edit from that bundle.
        QuickSettingsActivity again = Robolectric.buildActivity(QuickSettingsActivity.class, intent).setup(saved).get();
        assertEquals(2, QuickSettingsActivity.settings.seam_mode);
        ListPreference seam = ((PreferenceFragmentCompat) again.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("pref_key_seam_mode");
        assertEquals("2", seam.getValue());
    }
}
