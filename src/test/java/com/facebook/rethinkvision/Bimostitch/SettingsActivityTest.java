/*
 * Checks the main settings screen: each list or text preference shows its current value as its
 * summary, the seam mode turns the blend preference on or off, and values changed on the screen
 * are the ones BimostitchSettings reads for the next stitch.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void summariesFollowTheValuesAndTheFirstSeamModeDisablesBlend() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ListPreference seam = fragment.seamModePreference;
        // With nothing saved yet, the summaries show the labels of the default values.
        assertEquals("Voronoi", seam.getSummary().toString());
        assertEquals("Plane", fragment.projectionSurfacePreference.getSummary().toString());
        assertEquals("Equirectangular", fragment.outputPreference.getSummary().toString());
        assertEquals("Panoramas", fragment.outputAlbumPreference.getSummary().toString());
        assertTrue(fragment.findPreference("pref_key_blend_state").isEnabled());

        // Seam value 0 shows as Straight and turns blend off; value 2 turns it back on.
        seam.setValue("0");
        assertEquals("Straight", seam.getSummary().toString());
        assertFalse(fragment.findPreference("pref_key_blend_state").isEnabled());
        seam.setValue("2");
        assertTrue(fragment.findPreference("pref_key_blend_state").isEnabled());

        fragment.projectionSurfacePreference.setValue("2");
        assertEquals("Sphere", fragment.projectionSurfacePreference.getSummary().toString());
        EditTextPreference album = fragment.outputAlbumPreference;
        album.setText("Trip");
        assertEquals("Trip", album.getSummary().toString());

        // The next stitch reads the saved values.
        BimostitchSettings settings = new BimostitchSettings(activity);
        assertEquals(2, settings.seam_mode);
        assertEquals(2, settings.projection_surface);
        assertEquals("Trip", settings.album_name_);
        // The maximum dimension is never set here, so 4000 is what is read when no value is saved.
        assertEquals(4000, settings.pano_maximum_dimension_);
    }

    @Test
    public void anUnsetAlbumShowsTheAutomaticLabel() {
        // commit writes synchronously, so the activity built next already reads seam mode 0 and
        // starts with blend disabled.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("pref_key_seam_mode", "0").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.outputAlbumPreference.setText(null);
        // Calling onResume again refreshes the summaries, so a null album text shows the
        // automatic-album label.
        fragment.onResume();
        assertEquals(activity.getString(R.string.im_album_auto), fragment.outputAlbumPreference.getSummary().toString());
        assertFalse(fragment.findPreference("pref_key_blend_state").isEnabled());
    }
}
