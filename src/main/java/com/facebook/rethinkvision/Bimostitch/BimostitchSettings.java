/*
 * Holds one stitch run's options, filled from the default shared preferences, so a run starts from
 * what the settings screen saved. Its fields are primitives and strings, so Java serialization
 * covers the whole object.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;

/**
 * The settings of one stitch run, handed to the stitcher. New settings start from the values the
 * settings screen saved.
 */
public class BimostitchSettings implements Serializable {
    public String projection_head_path_;
    public int preview_id;
    public boolean notification_on;
    public boolean auto_crop;
    public boolean auto_exposure;
    public boolean blend;
    public int seam_mode;
    public int pano_maximum_dimension_;
    public boolean save_preview_states;
    public String album_name_;
    public boolean stitchingFromCamera;
    public String preview_state_path;
    public boolean auto_straighten_;
    public int projection_surface;

    /**
     * notification_on, save_preview_states, stitchingFromCamera and preview_state_path are not set
     * here, so they keep false or null.
     */
    public BimostitchSettings(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // List preferences are stored as strings, so a stored value that is not a number throws
        // NumberFormatException here.
        seam_mode = Integer.parseInt(sp.getString("pref_key_seam_mode", "1"));
        projection_surface = Integer.parseInt(sp.getString("pref_key_projection_surface", "0"));
        blend = sp.getBoolean("pref_key_blend_state", true);
        auto_straighten_ = sp.getBoolean("pref_key_autostraighten", true);
        auto_crop = sp.getBoolean("pref_key_auto_crop", true);
        auto_exposure = sp.getBoolean("pref_key_auto_exposure", true);
        // The same conversion as QuickSettingsActivity.onPanoramaSizeChanged: 16 gives 4000.
        pano_maximum_dimension_ = (int) (Math.sqrt(sp.getInt("seek_bar_key", 16)) * 1000.0);
        // Null when no album has been stored.
        album_name_ = sp.getString("outputAlbumPreferences", null);
        preview_id = -1;
        // The same file that TempImageStore.prepareFiles creates in the files directory.
        projection_head_path_ = new File(context.getFilesDir(), "projection_head").getPath();
    }
}
