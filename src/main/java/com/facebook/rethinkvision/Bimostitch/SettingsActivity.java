/*
 * Shows the app's settings screen: the activity sets up a toolbar with an up arrow, keeps its
 * container clear of the system bars and hosts a preference fragment built from the
 * root_preferences XML. The fragment caches four preferences when it builds the hierarchy and
 * refreshes their summaries each time it resumes. From resume until its view is destroyed it
 * listens for shared-preference changes, so each summary follows the value just picked. Choosing
 * the first seam mode disables the blend-state preference, and any other choice enables it.
 */
package com.facebook.rethinkvision.Bimostitch;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.Insets;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Turns the system-bar insets into top and bottom margins on the view, so content sits below
     * the status bar and above the navigation bar. The cast requires the view's layout params to
     * be MarginLayoutParams.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets inset = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.topMargin = inset.top;
        marginLayoutParams.bottomMargin = inset.bottom;
        view.setLayoutParams(marginLayoutParams);
        return windowInsetsCompat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        final View container = findViewById(R.id.settings);
        ViewCompat.setOnApplyWindowInsetsListener(container,
                (view, windowInsetsCompat) -> applyWindowInsets(view, windowInsetsCompat));

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the support action bar first, or getSupportActionBar below
        // returns null and neither the title nor the up arrow is set.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A saved state means the fragment manager is restoring the existing fragment, so a new
        // one is created only on first launch and a recreation keeps the restored fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation starts BimostitchActivity through returnToMain. Every item, home or not,
        // returns true, so none of them reaches super.
        if (item.getItemId() == android.R.id.home) {
            BimostitchActivity.returnToMain(this);
        }
        return true;
    }

    /**
     * Preference screen hosted by the activity; it is also its own shared-preference listener, so
     * summaries track new values while it is registered.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set in onCreatePreferences. Each field is null when its key is absent from the XML,
         * which is why onResume checks each one.
         */
        public ListPreference seamModePreference;
        public ListPreference outputPreference;
        public ListPreference projectionSurfacePreference;
        public EditTextPreference outputAlbumPreference;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_background));
            return rootView;
        }

        @Override
        public void onDestroyView() {
            // Stops change callbacks once the view is gone, pairing with the registration at the
            // end of onResume.
            super.onDestroyView();
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Summaries are set here for the first display and to catch values changed while no
            // listener was registered.
            if (seamModePreference != null) {
                CharSequence seam_entry = seamModePreference.getEntry();
                if (seam_entry != null) {
                    seamModePreference.setSummary(seam_entry.toString());
                    // findIndexOfValue gives the position of the stored value among the entry
                    // values, so blend state is disabled only when the first seam mode is
                    // selected; a value not in the list gives -1 and leaves it enabled.
                    findPreference("pref_key_blend_state").setEnabled(seamModePreference.findIndexOfValue(seamModePreference.getValue()) != 0);
                }
            }
            if (outputAlbumPreference != null) {
                String outputAlbum = outputAlbumPreference.getText();
                // getText is null when no album was ever saved, so the summary falls back to the
                // automatic-album text.
                if (outputAlbum != null) {
                    outputAlbumPreference.setSummary(outputAlbum);
                } else {
                    outputAlbumPreference.setSummary(getString(R.string.im_album_auto));
                }
            }
            if (outputPreference != null) {
                CharSequence output_entry = outputPreference.getEntry();
                // A null entry means no value is stored or it matches no entry value, so the
                // default label is shown instead.
                if (output_entry != null) {
                    outputPreference.setSummary(output_entry.toString());
                } else {
                    outputPreference.setSummary(getString(R.string.output_as_equirectangle));
                }
            }
            if (projectionSurfacePreference != null) {
                CharSequence proj_surface_entry = projectionSurfacePreference.getEntry();
                if (proj_surface_entry != null) {
                    projectionSurfacePreference.setSummary(proj_surface_entry.toString());
                } else {
                    projectionSurfacePreference.setSummary(getString(R.string.plane_projection));
                }
            }
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Builds the hierarchy before the findPreference lookups; this runs during the
            // fragment's creation, so the fields are set before onResume reads them.
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            seamModePreference = findPreference("pref_key_seam_mode");
            outputPreference = findPreference("outputPreferences");
            outputAlbumPreference = findPreference("outputAlbumPreferences");
            projectionSurfacePreference = findPreference("pref_key_projection_surface");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the four cached keys update a summary; other keys, including
            // pref_key_blend_state, are ignored.
            switch (key) {
                case "pref_key_seam_mode":
                    seamModePreference.setSummary(seamModePreference.getEntry().toString());
                    findPreference("pref_key_blend_state").setEnabled(seamModePreference.findIndexOfValue(seamModePreference.getValue()) != 0);
                    break;
                case "pref_key_projection_surface":
                    projectionSurfacePreference.setSummary(projectionSurfacePreference.getEntry().toString());
                    break;
                case "outputAlbumPreferences":
                    outputAlbumPreference.setSummary(outputAlbumPreference.getText());
                    break;
                case "outputPreferences":
                    outputPreference.setSummary(outputPreference.getEntry().toString());
                    break;
            }
        }
    }
}
