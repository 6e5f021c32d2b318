package com.facebook.rethinkvision.Bimostitch;

import I.b_2;

import T.T_2;
import T.v0_2;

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

/**
 * Edits one BimostitchSettings and, on Save, sends it back through the caller's PendingIntent.
 * Both are static so the static preference handlers can reach them, and both are written to the
 * saved state bundle.
 */
public class QuickSettingsActivity extends h.b_2
        implements View.OnClickListener {
  public AppCompatButton saveButton;
  public AppCompatButton cancelButton;
  /**
   * Handlers write into this object as each preference changes; Save sends it, Cancel finishes
   * without sending.
   */
  public static BimostitchSettings settings;
  public static PendingIntent callbackIntent;
  public static BimostitchSettings getSettings() {
    return settings;
  }

  public static class SettingsFragment extends androidx.preference.c_2 {
    public ListPreference seamModePreference;
    public EditTextPreference albumPreference;
    public ListPreference projectionPreference;

    /**
     * newValue must be a Boolean here, as in the other switch handlers, or the cast throws
     * ClassCastException.
     */
    public static boolean onBlendChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.Z0(state);
      getSettings().blend = state;
      return true;
    }

    public static boolean onAutoStraightenChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.Z0(state);
      getSettings().auto_straighten_ = state;
      return true;
    }

    public static boolean onAutoCropChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.Z0(state);
      getSettings().auto_crop = state;
      return true;
    }

    public static boolean onAutoExposureChanged(Preference preference, Object newValue) {
      SwitchPreference switchPreference = (SwitchPreference) preference;

      Boolean state = (Boolean) newValue;
      switchPreference.Z0(state);
      getSettings().auto_exposure = state;
      return true;
    }

    public static boolean onProjectionChanged(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.k1(String.valueOf(newValue));
      listPreference.P0(listPreference.g1().toString());
      // newValue is the chosen entry value and must parse as an integer.
      getSettings().projection_surface = Integer.parseInt((String) newValue);
      return true;
    }
    public static boolean onPanoramaSizeChanged(Preference preference, Object newValue) {
      // Stores sqrt(value) × 1000: 4 gives 2000, 9 gives 3000. setPanoramaSize inverts this with
      // truncation both ways, so 5 gives 2236, which reads back as 4.
      getSettings().pano_maximum_dimension_ = (int) (Math.sqrt((Integer) newValue) * 1000.0);
      return true;
    }

    public final boolean onAlbumNameChanged(Preference preference, Object newValue) {
      getSettings().album_name_ = (String) newValue;
      this.albumPreference.P0(QuickSettingsActivity.getSettings().album_name_);
      return true;
    }

    public final boolean onSeamModeChanged(Preference preference, Object newValue) {
      ListPreference listPreference = (ListPreference) preference;
      listPreference.k1(String.valueOf(newValue));
      // Set the summary to reflect the new value.
      listPreference.P0(
              listPreference.g1().toString());
      getSettings().seam_mode = Integer.parseInt((String) newValue);
      var blendPreference = b("pref_key_blend_state");
      // The blend switch is enabled only when e1 of the current i1 is nonzero; f1 applies the same
      // rule so it also holds when the screen returns.
      boolean isPano = listPreference.e1(listPreference.i1()) != 0;

      blendPreference.E0(isPano);
      return true;
    }

    public void setSwitchValue(String key, boolean value) {
      SwitchPreference switchPreference = (SwitchPreference) b(key);
      switchPreference.Z0(value);
    }

    public void setPanoramaSize(int value) {
      double sqrt = (double) value / 1000.0;
      // (value / 1000)² capped at 1000: 2000 gives 4, 40000 gives 1600, capped to 1000.
      int dimension = Math.min((int) Math.pow(sqrt, 2.0), 1000);

      b("seek_bar_key").O0(false);
      var dimensionPreference = (SeekBarPreference) b("seek_bar_key");
      dimensionPreference.a1(dimension);
    }

    public void setAlbumName(String value) {
      var albumPreference = (EditTextPreference) b("outputAlbumPreferences");
      albumPreference.g1(value);
    }

    public void setSeamMode(int value) {
      ListPreference listPreference = (ListPreference) b("pref_key_seam_mode");
      listPreference.l1(value);
    }

    public void setProjectionSurface(int value) {
      ListPreference projectionPreference = (ListPreference) b("pref_key_projection_surface");
      projectionPreference.l1(value);
    }

    /**
     * Pushes each field of previewSettings into the preference with the matching key.
     */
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
    public void i2(Bundle savedInstanceState, String rootKey) {
      // Relies on the activity having set the static settings, since bindSettings reads every
      // field.
      q2(R.xml.quick_settings, rootKey);

      this.seamModePreference = (ListPreference) b("pref_key_seam_mode");
      this.albumPreference = (EditTextPreference) b("outputAlbumPreferences");
      this.projectionPreference = (ListPreference) b("pref_key_projection_surface");
      this.seamModePreference.L0(this::onSeamModeChanged);
      this.albumPreference.L0(this::onAlbumNameChanged);
      this.projectionPreference.L0(QuickSettingsActivity.SettingsFragment::onProjectionChanged);
      b("pref_key_blend_state").L0(QuickSettingsActivity.SettingsFragment::onBlendChanged);
      b("pref_key_autostraighten").L0(QuickSettingsActivity.SettingsFragment::onAutoStraightenChanged);
      b("pref_key_auto_crop").L0(QuickSettingsActivity.SettingsFragment::onAutoCropChanged);
      b("pref_key_auto_exposure").L0(QuickSettingsActivity.SettingsFragment::onAutoExposureChanged);
      b("seek_bar_key").L0(QuickSettingsActivity.SettingsFragment::onPanoramaSizeChanged);
      this.bindSettings(getSettings());
    }

    @NonNull
    @Override
    public View O0(
                          LayoutInflater inflater,
                          ViewGroup viewGroup,
                          Bundle bundle) {
      var listView = super.O0(inflater, viewGroup, bundle);
      listView.setBackgroundColor(b_2.c(this.D(), R.color.colorPrimary));
      return listView;
    }

    @Override
    public void f1() {
      // Rebuilds summaries from current values, falling back to the title strings when a
      // preference holds none, and reapplies the blend rule.
      super.f1();

      // Update summary values
      if (this.seamModePreference != null) {
        var value = this.seamModePreference.g1();
        if (value != null) {
          this.seamModePreference.P0(value.toString());
          var navigationPreference = b("pref_key_blend_state");
          boolean isPano = this.seamModePreference.e1(this.seamModePreference.i1()) != 0;
          navigationPreference.E0(isPano);
        } else {
          this.seamModePreference.P0(this.n0(R.string.seam_mode_title));
        }
      }

      if (this.albumPreference != null) {
        String value = this.albumPreference.f1();
        if (value != null) {
          this.albumPreference.P0(value);
        } else {
          this.albumPreference.P0(this.n0(R.string.output_album));
        }
      }

      if (this.projectionPreference != null) {
        CharSequence value = this.projectionPreference.g1();
        if (value != null) {
          this.projectionPreference.P0(value.toString());
        } else {
          this.projectionPreference.P0(this.n0(R.string.projection_surface));
        }
      }
    }
  }

  private static v0_2 applyTopBottomInsets(View view, v0_2 insets) {
    int flags = v0_2.m_2.d();
    var topBottom = insets.f(flags);
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.topMargin = topBottom.b;
    mlp.bottomMargin = topBottom.d;
    view.setLayoutParams(mlp);

    return insets;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bimostitch_settings);

    var mainLayoutView = this.findViewById(R.id.bimostitchSettingsMain);
    T_2.C0(mainLayoutView, QuickSettingsActivity::applyTopBottomInsets);

    Intent intent = this.getIntent();
    if (intent != null) {
      // Intent values are read on every creation; on recreation the saved bundle below overrides
      // them with the edits made so far.
      settings = (BimostitchSettings) intent.getSerializableExtra("settings");
      callbackIntent = intent.getExtras().getParcelable("pendingIntent");
    }

    // Added only on first creation; after recreation the restored fragment is reused, and adding
    // again would stack a second copy.
    if (savedInstanceState == null) {
      this.m0().m()
              .o(R.id.settings, new QuickSettingsActivity.SettingsFragment())
              .h();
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
    // Statics do not survive process death, so the current edits and callback go into the bundle.
    savedInstanceState.putSerializable("settings", settings);
    savedInstanceState.putParcelable("pendingIntent", callbackIntent);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    if (v == this.saveButton) {
      var resultIntent = new Intent();
      resultIntent.putExtra("settings", settings);

      // 25 matches the request code the caller gave its pending result, and resultIntent's extras
      // are filled into it. A cancelled callback is ignored and the screen closes either way.
      try {
        int requestId = 25;
        // With no callback nothing is returned.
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
