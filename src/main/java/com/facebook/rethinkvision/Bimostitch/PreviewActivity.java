/*
 * Shows stitched preview images one at a time, lets the user page through them and edit settings
 * for each preview, and then queues the final stitching runs. onCreate starts a preview stitch
 * through StitchLauncher. Results come back through onActivityResult, which sends stitch start,
 * done and progress intents to handleStitchResult and records per-preview results with
 * addPreviewResult. Lasting state lives in the StitchViewModel so it survives recreation, and UI
 * work that arrives while paused is queued in state.pending and replayed in onPostResume. Settings
 * edited in QuickSettingsActivity return through a pending result and rerun that preview through
 * persistPreviewState.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.StitchLauncher;
import app.panorama.StitchStopRequest;
import app.panorama.StitchTask;
import app.panorama.StitchViewModel;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Assigned in onCreate before anything else reads it, so every other method assumes it is
   * non-null.
   */
  public StitchViewModel state = null;
  /**
   * True only between onPostResume and onPause; runWhenResumed checks it to decide between running
   * an action now and queueing it.
   */
  public Boolean isResumed = false;
  public MultiTouchImageView imageView;
  public ActionBar actionBar;
  public Button nextButton;
  public Button prevButton;
  public ProgressBar progressBar;
  public TextView progressText;
  public ProgressBar loadingProgressBar;
  // Executor service to run background tasks.
  public final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * The no-argument Handler binds to the Looper of the thread that builds the activity, so posted
   * work runs on the main thread.
   */
  public final Handler handler = new Handler();

  // Shows a message dialog that finishes the activity when confirmed.
  public static void showMessageDialog(final AppCompatActivity activity, String message) {
    // setCancelable(false) keeps back presses and outside taps from dismissing the dialog, so OK
    // is the only way out and it always finishes the activity.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message)
            .setPositiveButton(R.string.ok, (dialog, which) -> dismissAndFinish(activity, dialog, which))
            .setCancelable(false);
    builder.show();
  }

  public static void dismissAndFinish(AppCompatActivity activity, DialogInterface dialogInterface, int buttonId) {
    dialogInterface.dismiss();
    activity.finish();
  }


  public void persistPreviewState(int previewId) {
    // Posting defers the rerun until current main-thread work is done, and the isFinishing check
    // drops it if the activity is closing by then.
    handler.post(() -> {
      if (!this.isFinishing()) {
        // Re-run the preview for this entry and save its state
        var settings = state.settingsArray[previewId];
        // This changes the stored settings object itself, so the flag stays set on
        // state.settingsArray[previewId] for later runs.
        settings.save_preview_states = true;
        StitchLauncher.startStitching(this, settings, state.selectedImages, false);
      }
    });
  }


  private void handleStitchResult(@Nullable Intent data) {
    // Hide progress bar and show the preview content.
    if (data == null)
      return;

    // The done flag is checked before the start flag, and an intent that has neither is treated as
    // a progress update.
    if (data.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", false)) {
      // Recorded right away rather than inside the deferred action, so openSettings sees the
      // cancel even while the UI work is still queued.
      state.cancelled = data.getBooleanExtra("cancelled", false);
      runWhenResumed(() -> {
        this.state.enabled = false;
        // Only one indicator is hidden: the loading spinner if it shows, otherwise the progress
        // bar together with its text.
        if (this.loadingProgressBar.getVisibility() == View.VISIBLE) {
          this.loadingProgressBar.setVisibility(View.GONE);
        } else if (this.progressBar.getVisibility() == View.VISIBLE) {
          this.progressBar.setVisibility(View.GONE);
          this.progressText.setVisibility(View.GONE);
        }
        Bundle extras = data.getExtras();
        String[] reports = extras != null ? extras.getStringArray("progress reports") : null;
        // A missing report array means the stitch produced nothing; the failure dialog appears
        // only when the user did not cancel.
        if (reports == null) {
          if (!state.cancelled) {
            showMessageDialog(this, this.getResources().getString(R.string.failed_to_stitch));
          }
        } else {
          // The reports become the preview paths; a missing preview_id reads as 0, and a negative
          // one keeps the current selection.
          showPreviewAt(reports, extras.getInt("preview_id"));
        }
      });
    } else if (data.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_start", false)) {
      // The loading spinner is shown only while the progress bar is hidden.
      if (this.progressBar.getVisibility() != View.VISIBLE) {
        this.runWhenResumed(this::showProgressBar);
      }
    } else {
      Bundle extras = data.getExtras();
      if (extras != null) {
        // The array is passed on as the arguments of updateProgress, so it must hold a percentage
        // string followed by a message.
        var reports = extras.getStringArray("progress message");
        this.handleProgressMessage(reports);
      }
    }
  }

  /**
   * Entries are appended in arrival order; showPreviewAt later uses sourceList entry i as the
   * preview_state_path of preview i.
   */
  public final void addPreviewResult(Intent data) {
    var previewResult = data.getIntArrayExtra("image_indices");
    state.resultList.add(previewResult);
    state.sourceList.add(data.getStringExtra("preview_state_path"));
  }


  // Runs the action right away while resumed, otherwise queues it until the activity resumes.
  public void runWhenResumed(Runnable r) {
    if (isResumed) {
      runOnUiThread(r);
    } else if (state.pending != null) {
      state.pending.add(r);
    }
  }

  // Preview button on click.
  @Override
  public void onClick(View view) {
    // Taps are ignored until showPreviewAt has adopted a path array.
    if (state.paths == null)
      return;

    int lastIndex = state.selectedIndex;
    int newIndex = lastIndex;
    if (view == this.nextButton) {
      newIndex = lastIndex + 1;
    } else if (view == this.prevButton) {
      newIndex = lastIndex - 1;
    }

    // The new index is clamped to the valid range. For example, with 3 paths at index 2, Next
    // gives 3, which is clamped back to 2; that equals lastIndex, so nothing reloads.
    if (newIndex >= state.paths.length) {
      newIndex = state.paths.length - 1;
    } else if (newIndex <= 0) {
      newIndex = 0;
    }

    if (state.paths.length > 0 && lastIndex != newIndex) {
      showPreviewAt(state.paths, newIndex);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bimostitch_preview);

    var mainLayoutView = this.findViewById(R.id.bimostitchPreviewMain);
    ViewCompat.setOnApplyWindowInsetsListener(mainLayoutView, PreviewActivity::applyTopBottomInsets);

    var intent = getIntent();
    this.imageView = findViewById(R.id.imageView);
    this.progressBar = findViewById(R.id.progressBar);
    this.progressText = findViewById(R.id.progressText);
    this.loadingProgressBar = findViewById(R.id.initializationProgressBar);
    Toolbar toolbar = this.findViewById(R.id.toolbar);
    this.setSupportActionBar(toolbar);
    this.actionBar = this.getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    nextButton = findViewById(R.id.bNext);
    this.prevButton = findViewById(R.id.bPrev);
    this.nextButton.setOnClickListener(PreviewActivity.this);
    this.prevButton.setOnClickListener(PreviewActivity.this);
    nextButton.setVisibility(View.GONE);
    this.prevButton.setVisibility(View.GONE);

    // Initialize view model
    this.state = new ViewModelProvider(this).get(StitchViewModel.class);

    // Runs only on a fresh launch; after recreation the ViewModel already holds the run's state,
    // so no new stitch is started.
    if (intent != null && savedInstanceState == null) {
      // Init view model fields
      state.progressMessage = (String) this.progressText.getText();
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // This pending intent is handed to every final StitchTask queued when the user taps
        // finish.
        state.intent = extras.getParcelable("pendingIntent");

        // Create default settings for the preview run.
        BimostitchSettings settings = new BimostitchSettings(this);

        // Update view model fields
        state.stitchingFromCamera = extras.getBoolean("camera_capture", false);

          settings.preview_id = -1;
          settings.save_preview_states = true;
        state.selectedImages = extras.getStringArray("SELECTED_IMAGES");

        // Start stitching
        StitchLauncher.startStitching(this, settings, state.selectedImages, false);
      }
    } else if (savedInstanceState != null) {
      // Hide every indicator, then show only the one recorded in state.shownIndicator: 1 restores
      // the bar with its text and progress, 2 the loading spinner, anything else none.
      this.progressBar.setVisibility(View.GONE);
      this.progressText.setVisibility(View.GONE);
      this.loadingProgressBar.setVisibility(View.GONE);

      if (state.shownIndicator == 1) {
        this.progressBar.setVisibility(View.VISIBLE);
        this.progressText.setVisibility(View.VISIBLE);
        this.progressText.setText(state.progressMessage);
        this.progressBar.setProgress(state.progress);
      } else if (state.shownIndicator == 2) {
        this.loadingProgressBar.setVisibility(View.VISIBLE);
      }
      // Restores the preview at the saved index; showPreviewAt returns early if no paths or no
      // results exist yet.
      showPreviewAt(state.paths, state.selectedIndex);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) return;
    // Request 23 with result 200 carries stitch status, and request 23 with any other result
    // carries one preview's result. Any other request code is read as settings edited in
    // QuickSettingsActivity, whose preview_id indexes settingsArray.
    if (requestCode == 23) {
      if (resultCode == 200) {
        this.handleStitchResult(data);
      } else {
        this.addPreviewResult(data);
      }
    } else {
      BimostitchSettings settings = (BimostitchSettings) data.getSerializableExtra("settings");
      state.settingsArray[settings.preview_id] = settings;
      this.persistPreviewState(settings.preview_id);
    }
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    int id = item.getItemId();
    // There is no return here, so control falls through to the other id checks, none of which
    // match home.
    if (id == android.R.id.home) {
      StitcherService.keepRunning = false;
      StitcherService.requestStop();
      BimostitchActivity.returnToMain(this);
    }

    if (id == R.id.previewFinish) {
      if (state.settingsArray != null) {
        // Queues one final task per preview, then a stop request after them, and only then starts
        // the service.
        for (BimostitchSettings previewSettings : state.settingsArray) {
          previewSettings.save_preview_states = false;
          previewSettings.stitchingFromCamera = state.stitchingFromCamera;
          StitcherService.queueTask(new StitchTask(previewSettings, state.selectedImages, true, state.intent));
        }

        StitcherService.queueTask(new StitchStopRequest());
        StitcherService.startService(this);
      }
      // Finishes at once only if a completed stitch has already cleared state.enabled; otherwise
      // the activity stays open.
      if (!state.enabled) {
        this.finish();
      }
    }

    // Activity actions
    if (id == R.id.previewSettingsBtn) {
      openSettings();
    }

    // Reports every item as handled, including ids none of the branches above match.
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.preview_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  // Update the progress message.
  @MainThread
  public void updateProgress(String... args) {
    // Updates that arrive while the bar is hidden are dropped, not stored.
    if (this.progressBar.getVisibility() != View.VISIBLE)
      return;

    // args[0] must parse as an integer or this throws NumberFormatException; for example {"40",
    // message} sets the bar to 40.
    state.progress = Integer.parseInt(args[0]);
    state.progressMessage = args[1];

    this.progressBar.setProgress(state.progress);
    this.progressText.setText(state.progressMessage);
  }

  public void handleProgressMessage(String... args) {
    // Going through runWhenResumed means progress that arrives while paused is applied on resume.
    runWhenResumed(() -> updateProgress(args));
  }

  public void showProgressBar() {
    // Show the loading indicator.
    this.loadingProgressBar.setVisibility(View.VISIBLE);
  }


  @Override
  public void onBackPressed() {
    // Stop the stitching service before leaving.
    StitcherService.keepRunning = false;
    StitcherService.requestStop();
    super.onBackPressed();
  }

  @Override
  public void onPostResume() {
    super.onPostResume();

    // Set before draining, so an action that calls runWhenResumed during the drain runs at once
    // instead of being queued again.
    this.isResumed = true;

    // Run the actions that were queued while the activity was not resumed.
    if (null != state.pending) {
      // The loop counts down from the size taken at the start and always removes the head, so
      // queued actions run in FIFO order.
      for (int i = state.pending.size(); i > 0; --i) {
        this.runOnUiThread(state.pending.remove(0));
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.isResumed = false;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
    // The progress bar wins if both indicators are visible, and -1 records that neither is;
    // onCreate reads this value after recreation.
    if (this.progressBar.getVisibility() == View.VISIBLE) {
      state.shownIndicator = 1;
    } else if (this.loadingProgressBar.getVisibility() == View.VISIBLE) {
      state.shownIndicator = 2;
    } else {
      state.shownIndicator = -1;
    }
    super.onSaveInstanceState(savedInstanceState);
  }

  // Load bitmap on a background thread.
  public void loadPreviewAsync() {
    this.executor.execute(this::loadBitmapInBackground);
  }

  public final void loadBitmapInBackground() {
    // The path is read on the worker thread from the current selectedIndex, with 1,000,000 as the
    // size argument to the decoder.
    var bitmap = BitmapHelper.decodeSampledBitmap(
            state.paths[state.selectedIndex],
            1000.0f * 1000.0f, Bitmap.Config.ARGB_8888);
    // Views may only be touched on the UI thread, so the decoded bitmap is handed back there.
    this.runOnUiThread(() -> this.showBitmap(bitmap));
  }

  public final void showBitmap(Bitmap bitmap) {
    if (!this.isFinishing()) {
      this.imageView.setImageBitmap(bitmap);
    }
  }

  public final void openSettings() {
    // -1 means no preview has been shown, so settingsArray may not exist yet.
    if (state.selectedIndex != -1) {
      PendingIntent pendingResultIntent;
      int opt = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        opt = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT; // 背景のアクティビティがこの設定に合わせてIntentを変更できる
      }

      // The edited settings come back to onActivityResult with request code 25, which lands in its
      // settings branch.
      pendingResultIntent = this.createPendingResult(25, new Intent(), opt);

      Intent settingsIntent = new Intent(PreviewActivity.this, QuickSettingsActivity.class);
      // Only the current preview's settings are sent; their preview_id tells onActivityResult
      // which array slot to replace.
      settingsIntent.putExtra("settings", state.settingsArray[state.selectedIndex]);
      settingsIntent.putExtra("pendingIntent", pendingResultIntent);
      this.startActivity(settingsIntent);
    } else if (!state.cancelled) {
      showMessageDialog(this, this.getString(R.string.failed_to_stitch));
    }
  }

  private static WindowInsetsCompat applyTopBottomInsets(View view, WindowInsetsCompat insets) {
    int flags = WindowInsetsCompat.Type.systemBars();
    var topBottom = insets.getInsets(flags);
    // The cast assumes the root view's parent gives it margin layout params.
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.topMargin = topBottom.top;
    mlp.bottomMargin = topBottom.bottom;
    view.setLayoutParams(mlp);

    return insets;
  }


  public final void showPreviewAt(String[] imagePaths, int pos) {
    // Nothing is shown until at least one preview result has been recorded.
    if (imagePaths == null || state.sourceList.size() <= 0)
      return;

    // Runs on the first successful call only: adopts the paths and builds one settings object per
    // path. sourceList must hold at least as many entries as there are paths, or get(i) throws.
    if (this.state.selectedIndex == -1) {
      state.selectedIndex = 0;
      state.paths = imagePaths;
      if (state.settingsArray == null || state.errors == null) {
        state.settingsArray = new BimostitchSettings[state.paths.length];
        state.errors = new String[state.paths.length];
        for (int i = 0; i < this.state.paths.length; i++) {
          state.settingsArray[i] = new BimostitchSettings(this);
          state.settingsArray[i].preview_id = i;
          state.settingsArray[i].preview_state_path = state.sourceList.get(i);
          state.errors[i] = "";
        }
      }
    }

    // A negative pos keeps the current selection.
    if (pos >= 0) {
      state.selectedIndex = pos;
    }

    if (this.state.selectedIndex < 0
        || this.state.paths == null || this.state.paths.length == 0)
      return;

    String actionBarText = this.getString(R.string.title_preview)
            + " " + (this.state.selectedIndex + 1)
            + "/" + this.state.paths.length;

    // The title is set only with more than one preview; for example, the second of three reads as
    // the preview title followed by "2/3".
    if (this.state.paths.length > 1) {
      this.actionBar.setTitle(actionBarText);
    }

    this.loadPreviewAsync();

    // Next is hidden on the last preview and Prev on the first, so a single preview hides both.
    if (state.selectedIndex == this.state.paths.length - 1) {
      this.nextButton.setVisibility(View.GONE);
    } else {
      this.nextButton.setVisibility(View.VISIBLE);
    }

    if (this.state.selectedIndex == 0) {
      this.prevButton.setVisibility(View.GONE);
    } else {
      this.prevButton.setVisibility(View.VISIBLE);
    }
  }
}
