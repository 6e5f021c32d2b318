/*
 * Edits one preview's BimostitchSettings and returns them to the caller through a PendingIntent.
 * The settings and callback live in static fields, filled from the launch intent or from saved
 * state, so the nested preference fragment can reach them through getSettings(). The fragment
 * loads the settings into its preference widgets, and each change listener writes the new value
 * straight back into the static object. Save sends that object in a result intent through the
 * callback and finishes; Cancel finishes without sending.
 */
package com.facebook.rethinkvision.Bimostitch;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

public class QuickSettingsActivity extends AppCompatActivity
        implements View.OnClickListener {
  public AppCompatButton saveButton;
  public AppCompatButton cancelButton;
  /**
   * Static, so the activity and the fragment share one object; onSaveInstanceState writes it to
   * the bundle so recreation can restore it.
   */
  public static BimostitchSettings settings;
  public static PendingIntent callbackIntent;
  public static BimostitchSettings getSettings() {
    return settings;
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {
    public ListPreference seamModePreference;
    public EditTextPreference albumPreference;
    public ListPreference projectionPreference;

    /**
     * Each switch listener casts the new value, updates the widget, writes one settings field and
     * returns true to accept the change.
     */
    public static boolean onBlendChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.setChecked(state);
      getSettings().blend = state;
      return true;
    }

    public static boolean onAutoStraightenChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.setChecked(state);
      getSettings().auto_straighten_ = state;
      return true;
    }

    public static boolean onAutoCropChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.setChecked(state);
      getSettings().auto_crop = state;
      return true;
    }

    public static boolean onAutoExposureChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.setChecked(state);
      getSettings().auto_exposure = state;
      return true;
    }

    public static boolean onProjectionChanged(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.setValue(String.valueOf(newValue));
      // Read after setValue, getEntry gives the label of the newly chosen value.
      listPreference.setSummary(listPreference.getEntry().toString());
      // The list's entry values must be integer strings, or parseInt throws.
      getSettings().projection_surface = Integer.parseInt((String) newValue);
      return true;
    }
    public static boolean onPanoramaSizeChanged(Preference preference, Object newValue) {
      // The inverse of setPanoramaSize: a seek value of 400 gives sqrt(400) * 1000 = 20000.
      getSettings().pano_maximum_dimension_ = (int) (Math.sqrt((Integer) newValue) * 1000.0);
      return true;
    }

    /**
     * An instance method rather than static, because it updates this fragment's albumPreference
     * summary.
     */
    public final boolean onAlbumNameChanged(Preference preference, Object newValue) {
      getSettings().album_name_ = (String) newValue;
      this.albumPreference.setSummary(QuickSettingsActivity.getSettings().album_name_);
      return true;
    }

    public final boolean onSeamModeChanged(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.setValue(String.valueOf(newValue));
      // Set the summary to reflect the new value.
      listPreference.setSummary(
              listPreference.getEntry().toString());
      getSettings().seam_mode = Integer.parseInt((String) newValue);
      var blendPreference = findPreference("pref_key_blend_state");
      // The blend switch is enabled only when findIndexOfValue of the current getValue is nonzero; onResume applies the same
      // rule so it also holds when the screen returns.
      boolean isPano = listPreference.findIndexOfValue(listPreference.getValue()) != 0;

      blendPreference.setEnabled(isPano);
      return true;
    }

    public void setSwitchValue(String key, boolean value) {
      SwitchPreference switchPreference = findPreference(key);
      switchPreference.setChecked(value);
    }

    public void setPanoramaSize(int value) {
      double sqrt = value / 1000.0;
      // The dimension is converted back to a seek value capped at 1000: 20000 gives (20000 /
      // 1000)^2 = 400, while 40000 gives 1600, which is capped to 1000.
      int dimension = Math.min((int) Math.pow(sqrt, 2.0), 1000);

      // Marked non-persistent so that setting the value does not write it to shared preferences.
      findPreference("seek_bar_key").setPersistent(false);
      SeekBarPreference dimensionPreference = findPreference("seek_bar_key");
      dimensionPreference.setValue(dimension);
    }

    public void setAlbumName(String value) {
      EditTextPreference albumPreference = findPreference("outputAlbumPreferences");
      albumPreference.setText(value);
    }

    public void setSeamMode(int value) {
      ListPreference listPreference = findPreference("pref_key_seam_mode");
      // The int is used as an index into the entries, while onSeamModeChanged stores the parsed
      // entry value; the two agree only if the values are 0, 1, 2 in entry order.
      listPreference.setValueIndex(value);
    }

    public void setProjectionSurface(int value) {
      ListPreference projectionPreference = findPreference("pref_key_projection_surface");
      projectionPreference.setValueIndex(value);
    }

    public void bindSettings(BimostitchSettings previewSettings) {
      setSeamMode(previewSettings.seam_mode);
      setSwitchValue("pref_key_blend_state", previewSettings.blend);
      setProjectionSurface(previewSettings.projection_surface);
      setSwitchValue("pref_key_autostraighten", previewSettings.auto_straighten_);
      setSwitchValue("pref_key_auto_crop", previewSettings.auto_crop);
      setSwitchValue("pref_key_auto_exposure", previewSettings.auto_exposure);
      setPanoramaSize(previewSettings.pano_maximum_dimension_);
      setAlbumName(previewSettings.album_name_);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      setPreferencesFromResource(R.xml.quick_settings, rootKey);

      this.seamModePreference = findPreference("pref_key_seam_mode");
      this.albumPreference = findPreference("outputAlbumPreferences");
      this.projectionPreference = findPreference("pref_key_projection_surface");
      this.seamModePreference.setOnPreferenceChangeListener(this::onSeamModeChanged);
      this.albumPreference.setOnPreferenceChangeListener(this::onAlbumNameChanged);
      this.projectionPreference.setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onProjectionChanged);
      findPreference("pref_key_blend_state").setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onBlendChanged);
      findPreference("pref_key_autostraighten").setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onAutoStraightenChanged);
      findPreference("pref_key_auto_crop").setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onAutoCropChanged);
      findPreference("pref_key_auto_exposure").setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onAutoExposureChanged);
      findPreference("seek_bar_key").setOnPreferenceChangeListener(QuickSettingsActivity.SettingsFragment::onPanoramaSizeChanged);
      // Runs after the listeners are attached and needs the static settings already set; onCreate
      // sets them before the fragment is created or restored.
      this.bindSettings(getSettings());
    }

    @NonNull
    @Override
    public View onCreateView(
                          LayoutInflater inflater,
                          ViewGroup viewGroup,
                          Bundle bundle) {
      var listView = super.onCreateView(inflater, viewGroup, bundle);
      listView.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.colorPrimary));
      return listView;
    }

    @Override
    public void onResume() {
      super.onResume();

      // Update summary values
      if (this.seamModePreference != null) {
        // getEntry is null when the stored value matches no entry, in which case the title is
        // shown as the summary.
        var value = this.seamModePreference.getEntry();
        if (value != null) {
          this.seamModePreference.setSummary(value.toString());
          var blendPreference = findPreference("pref_key_blend_state");
          boolean isPano = this.seamModePreference.findIndexOfValue(this.seamModePreference.getValue()) != 0;
          blendPreference.setEnabled(isPano);
        } else {
          this.seamModePreference.setSummary(this.getString(R.string.seam_mode_title));
        }
      }

      if (this.albumPreference != null) {
        String value = this.albumPreference.getText();
        if (value != null) {
          this.albumPreference.setSummary(value);
        } else {
          this.albumPreference.setSummary(this.getString(R.string.output_album));
        }
      }

      if (this.projectionPreference != null) {
        CharSequence value = this.projectionPreference.getEntry();
        if (value != null) {
          this.projectionPreference.setSummary(value.toString());
        } else {
          this.projectionPreference.setSummary(this.getString(R.string.projection_surface));
        }
      }
    }
  }

  private static WindowInsetsCompat applyTopBottomInsets(View view, WindowInsetsCompat insets) {
    int flags = WindowInsetsCompat.Type.systemBars();
    var topBottom = insets.getInsets(flags);
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.topMargin = topBottom.top;
    mlp.bottomMargin = topBottom.bottom;
    view.setLayoutParams(mlp);

    return insets;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate restores a saved fragment, which binds the static settings at once.
    if (savedInstanceState != null)
      settings = (BimostitchSettings) savedInstanceState.getSerializable("settings");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bimostitch_settings);

    var mainLayoutView = this.findViewById(R.id.bimostitchSettingsMain);
    ViewCompat.setOnApplyWindowInsetsListener(mainLayoutView, QuickSettingsActivity::applyTopBottomInsets);

    Intent intent = this.getIntent();
    if (intent != null) {
      // After recreation getIntent still returns the launch intent, so this overwrites the
      // restored settings; the saved-state branch below puts the saved copy back.
      settings = (BimostitchSettings) intent.getSerializableExtra("settings");
      // Assumes the launch intent has extras.
      callbackIntent = intent.getExtras().getParcelable("pendingIntent");
    }

    // Only a fresh start adds the fragment; on recreation the fragment manager restores the
    // existing one.
    if (savedInstanceState == null) {
      this.getSupportFragmentManager().beginTransaction()
              .replace(R.id.settings, new QuickSettingsActivity.SettingsFragment())
              .commit();
    } else {
      settings = (BimostitchSettings) savedInstanceState.getSerializable("settings");
      callbackIntent = savedInstanceState.getParcelable("pendingIntent");
    }

    this.saveButton = this.findViewById(R.id.bSave);
    this.cancelButton = this.findViewById(R.id.bCancel);

    this.saveButton.setOnClickListener(this);
    this.cancelButton.setOnClickListener(this);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
    savedInstanceState.putSerializable("settings", settings);
    savedInstanceState.putParcelable("pendingIntent", callbackIntent);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    if (v == this.saveButton) {
      var resultIntent = new Intent();
      resultIntent.putExtra("settings", settings);

      try {
        // 25 is passed as the result code of the send.
        int requestId = 25;
        if (callbackIntent != null) {
          callbackIntent.send(this, requestId, resultIntent);
        }
      } catch (PendingIntent.CanceledException ignored) {}

      this.finish();
    } else if (v == this.cancelButton) {
      this.finish();
    }
  }
}
