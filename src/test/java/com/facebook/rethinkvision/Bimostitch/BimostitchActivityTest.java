/*
 * Starts the app through its launcher intent. It checks that the main screen lists the two photos
 * of the Panoramas album and has a banner, and that the menu opens settings and help.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.awt.Color;
import java.io.File;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class BimostitchActivityTest {
    @Test
    public void theStartShowsTheOutputAlbumAndItsMenus() throws Exception {
        // The gallery loads only with storage permission, so it is granted before the activity
        // starts.
        Host.grantPermissions();
        File dir = new File(Host.app().getFilesDir(), "photos");
        Host.addPhoto(Photos.jpeg(dir, "one.jpg", 60, 20, Color.RED), "Panoramas");
        Host.addPhoto(Photos.jpeg(dir, "two.jpg", 60, 20, Color.BLUE), "Panoramas");
        Intent launcher = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(BimostitchActivity.class.getName(), launcher.getComponent().getClassName());
        BimostitchActivity activity = Robolectric.buildActivity(BimostitchActivity.class, launcher).setup().get();
        // Loading is asynchronous, so the count is awaited before the assertion.
        Host.runUntil(() -> activity.gallery.adapter.getItemCount() == 2);
        assertEquals(2, activity.gallery.adapter.getItemCount());
        assertNotNull(activity.findViewById(R.id.adView));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // help screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
