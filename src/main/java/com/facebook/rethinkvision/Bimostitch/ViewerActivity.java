package com.facebook.rethinkvision.Bimostitch;

import app.panorama.XmpReader;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;

import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This activity displays an image. It handles both regular images and
 * panorama images (if they are tagged according to the Photo Sphere XMP
 * specification).
 */
public class ViewerActivity extends AppCompatActivity {
    // This thread pool is used to load the photo in the background.
    public final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    // The path to the currently displayed image file.
    public String photoPath;
    // Progress bar spinner
    public ProgressBar progressBar;
    //  A regular image view.
    public MultiTouchImageView imageView;
    //  A panorama image view
    public VrPanoramaView panoramaView;
    public Bitmap currentBitmap;
    // Handler used to hide the action bar after a delay
    public final Handler handler = new Handler();
    public final Runnable hideActionBarRunnable = this::hideActionBar;
    // Boolean meaning that the activity is in the resumed state
    public Boolean resumed = false;
    // Ui action to run when it is resumed
    public Runnable pendingUiAction = null;

    // Current photo loading task
    public PhotoLoader photoLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title showing
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Use the full screen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.constraint_layout), ViewerActivity::applyWindowInsets);

        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            // we don't want the home indicator
            aBar.setDisplayHomeAsUpEnabled(false);
            aBar.setDisplayShowHomeEnabled(false);
        }

        // Controlled frame layout: intercepts touches and allows to consider them ourselves
        CustomLayout layout = findViewById(R.id.constraint_layout);

        imageView = findViewById(R.id.image_view);
        panoramaView = findViewById(R.id.panorama_view);
        progressBar = findViewById(R.id.progressBar);

        // Every intercepted touch shows the action bar and restarts the hide countdown.
        layout.setOnTouchIntercepted(this::resetHideTimer);

        Intent intent = getIntent();

        // On recreation the path is restored from the bundle; either way it is loaded.
        if (savedInstanceState == null) {
            // Recover the photo path from the intent
            photoPath = intent.getStringExtra("progress reports");

        } else {
            photoPath = savedInstanceState.getString("progress reports");
        }
        startPhotoLoad();
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Apply the system bar insets as top and bottom margins
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = inset.top;
        lp.bottomMargin = inset.bottom;
        v.setLayoutParams(lp);
        return windowInsets;
    }

    public final void resetHideTimer() {
        // Removing the queued hide first keeps at most one pending. The bar then hides 5000 ms
        // after the last touch, not the first.
        handler.removeCallbacks(hideActionBarRunnable);
        showActionBar();
        // Check again in 5 seconds
        handler.postDelayed(hideActionBarRunnable, 5000);
    }

    public final void hideActionBar() {
        ActionBar aBar = getSupportActionBar();
        if (aBar != null && aBar.isShowing()) aBar.hide();
    }

    /**
     * Load a scaled bitmap, retrying with a smaller size if memory runs out
     */
    public Bitmap loadScaledBitmap(String photoPath, double maxSize) {
        Bitmap bitmap;
        // If decoding runs out of memory, one retry is made with maxSize / 5, e.g. 1.2E07 becomes
        // 2.4E06. An OutOfMemoryError from that retry is not caught here.
        try {
            bitmap = BitmapHelper.decodeSampledBitmap(photoPath, maxSize, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            // The allocation failed.
            return BitmapHelper.decodeSampledBitmap(photoPath, maxSize / 5, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    /**
     * Decode a bitmap and crop it according to Photo Sphere metadata.
     */
    public Bitmap decodeCroppedBitmap(PanoramaInfo info, String photoPath, double maxSize) {
        // Only photos flagged by PanoramaInfo are decoded this way. Otherwise null is returned,
        // which onBitmapLoaded reports as a loading failure.
        if (!info.usePanorama) return null;
        Bitmap source;
        Bitmap result = null;
        try {
            source = BitmapHelper.decodeSampledBitmap(photoPath, maxSize, Bitmap.Config.ARGB_8888);
            // Decoded pixels per metadata pixel, e.g. croppedWidth 4000 decoded to 2000 wide gives
            // 2.0. Then croppedLeft 1000 maps to actualX 500 and fullWidth 8000 to actualWidth
            // 4000.
            double scaleFactor = ((double) info.croppedWidth) / source.getWidth();
            // Position of the cropped area inside the full panorama.
            int actualX = (int) (info.croppedLeft / scaleFactor);
            int actualY = (int) (info.croppedTop / scaleFactor);
            int actualWidth = (int) (info.fullWidth / scaleFactor);
            int actualHeight = (int) (info.fullHeight / scaleFactor);

            // Create a new bitmap at the full image dimensions, and draw the cropped image into it.
            result = Bitmap.createBitmap(actualWidth, actualHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(result);

            // Only the cropped region is drawn into the full-size bitmap, at its offset.
            mCanvas.drawBitmap(source, actualX, actualY, null);
            // The drawn pixels now live in result, so the decoded source can be released.
            source.recycle();
            return result;
        } catch (OutOfMemoryError | NullPointerException e) {
            // Decoding failed: no bitmap
        }
        // Reached after an OutOfMemoryError or NullPointerException, e.g. a null source reaching
        // getWidth.
        return null;
    }

    /*
     * Ui related action to do when the activity is resumed or becomes resumed
     */
    public void runWhenResumed(Runnable action) {
        // While not resumed only one action is kept: a later call replaces an earlier pending one,
        // and onPostResume runs it once resumed is set.
        if (resumed) runOnUiThread(action);
        else pendingUiAction = action;
    }
    /*
     * Methods of handling the app bar
     */
    public final void showActionBar() {
        ActionBar aBar = getSupportActionBar();
        if (aBar != null && !aBar.isShowing()) aBar.show();
    }

    /**
     * Launch a new loading process if needed
     */
    public void startPhotoLoad() {
        // A visible progress bar marks a load in progress: start() shows it and hideProgress or
        // showResult hides it. A Reload during a load is therefore ignored.
        if (progressBar.getVisibility() != View.VISIBLE) {
            // Start the loader
            photoLoader = new PhotoLoader(photoPath);
            photoLoader.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * If the user chooses the "Reload" menu item, we reload the photos and metadata.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_reload) {
            startPhotoLoad();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling the loader makes a decode that finishes after destruction get dropped in
     * onBitmapLoaded instead of touching views.
     */
    @Override
    public void onDestroy() {
        // Destroy photo loaded if needed
        if (photoLoader != null) photoLoader.cancel();
        // Destroy the panorama view
        if (panoramaView != null) {
            panoramaView.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pause VR panorama rendering
        if (panoramaView != null) {
            panoramaView.pauseRendering();
        }

        // resumed is cleared after super.onPause, so UI actions requested from here on wait in
        // pendingUiAction.
        super.onPause();
        // Set the activity to paused state
        resumed = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        resetHideTimer();
    }

    @Override
    public void onResume() {
        // Resume VR panorama rendering
        panoramaView.resumeRendering();
        super.onResume();
    }

    /**
     * Preserve the photo path in case the activity needs to be recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the photo path to the bundle
        savedInstanceState.putString("progress reports", photoPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    /*
     * Run the pending ui action once the activity is resumed
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        // Set before the pending action runs, so runWhenResumed calls from now on run directly.
        resumed = true;
        if (pendingUiAction != null) {
            runOnUiThread(pendingUiAction);
            pendingUiAction = null;
        }
    }

    /**
     * Crop parameters from Photo Sphere XMP tags. With null metadata every value stays -1 and
     * usePanorama stays false. usePanorama ends true only if UsePanoramaViewer is true, every tag
     * checked below is present and no exception occurs.
     */
    public static class PanoramaInfo {
        // Panorama metadata fields
        public int fullWidth = -1;
        public int fullHeight = -1;
        public int croppedWidth = -1;
        public int croppedHeight = -1;
        public int croppedLeft = -1;
        public int croppedTop = -1;
        public boolean usePanorama = false;

        public PanoramaInfo(XMPMeta metadata) {
            if (metadata == null) return;
            // Parse the XMP metadata to detect if it is a panorama and retrieve crop parameters.
            try {
                // Check for the tag indicating that this is a panorama.
                if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "UsePanoramaViewer")) {
                    usePanorama = metadata.getPropertyBoolean("http://ns.google.com/photos/1.0/panorama/", "UsePanoramaViewer");
                } else usePanorama = false;

                // If the tag is present, query the other required tags for cropping the bitmap.
                if (usePanorama) {
                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels")) {
                        fullWidth =
                                metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoWidthPixels");
                    } else {
                        usePanorama = false;
                    }

                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels")) {
                        fullHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "FullPanoHeightPixels");
                    } else {
                        usePanorama = false;
                    }

                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageWidthPixels")) {
                        croppedWidth = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageWidthPixels");
                    } else {
                        usePanorama = false;
                    }

                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels")) {
                        croppedHeight = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaImageHeightPixels");
                    } else {
                        usePanorama = false;
                    }

                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaLeftPixels")) {
                        croppedLeft = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaLeftPixels");
                    } else {
                        usePanorama = false;
                    }

                    if (metadata.doesPropertyExist("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaTopPixels")) {
                        croppedTop = metadata.getPropertyInteger("http://ns.google.com/photos/1.0/panorama/", "CroppedAreaTopPixels");
                    } else {
                        usePanorama = false;
                    }

                }
            } catch (XMPException | NullPointerException e) {
                // A metadata error is treated like an untagged photo.
                usePanorama = false;
            }
        }
    }
    /**
     * Cancelable photo loader.
     * Decodes either the plain image or the cropped panorama,
     * depending on the currently active view.
     */
    public class PhotoLoader {
        // Metadata fields of the photo
        public final PanoramaInfo panoramaInfo;
        // Path of the photo to load
        public final String path;
        // Cancelled state of the loader
        public boolean cancelled = false;

        // Whether to decode the plain image instead of the cropped panorama
        public boolean useSimpleDecode = true;

        /**
         * Build a new loader for a given photo path.
         */
        public PhotoLoader(String path) {
            // Metadata is read here on the calling thread, before start() hands decoding to the
            // background executor.
            this.path = path;
            // Retrieve the photo metadata
            panoramaInfo = new PanoramaInfo(XmpReader.readMetadata(path));
        }

        /**
         * Cancel the loading operation.
         */
        public void cancel() {
            cancelled = true;
        }

        /**
         * Decode the photo using the appropriate strategy.
         */
        public Bitmap decodeBitmap() {
            // useSimpleDecode was set on the UI thread before the task was submitted, so the
            // executor thread sees that value. Both paths use the same 1.2E07 limit.
            if (useSimpleDecode)
                return loadScaledBitmap(path, 1.2E07);
            else
                return decodeCroppedBitmap(panoramaInfo, path, 1.2E07);
        }

        /**
         * Launch the photo loading in the background thread
         */
        public void start() {
            showProgress();
            // showProgress must run before the task is queued. It sets useSimpleDecode and the
            // progress bar that startPhotoLoad uses as its busy flag.
            backgroundExecutor.execute(this::loadInBackground);
        }

        public final void postResult(Bitmap result) {
            onBitmapLoaded(result);
        }

        /**
         * Decode the photo in the background and hand the result to the ui thread.
         */
        public final void loadInBackground() {
            Bitmap result = decodeBitmap();
            // Views may only be touched on the UI thread, so the result is passed back there.
            runOnUiThread(() -> postResult(result));
        }


        /**
         * Callback for when the bitmap is loaded.
         */
        public void onBitmapLoaded(Bitmap result) {

            // Nothing to do if  we were cancelled
            if (cancelled) return;

            // Decoding failed: notify the user and hide the progress bar
            if (result == null) {
                Toast.makeText(ViewerActivity.this, getResources().getString(R.string.loading_failed), Toast.LENGTH_LONG).show();
                // Hiding waits for resume, so while paused the spinner, and with it the busy flag,
                // stays visible.
                runWhenResumed(this::hideProgress);
                return;
            }

            // If this is not the first loading, then recycle previous bitmap
            Bitmap previous = currentBitmap;
            currentBitmap = result;

            // The bitmap is stored first, so whenever showResult runs it uses the newest one. The
            // previous one stays on screen until then, so it is recycled only after it is replaced.
            runWhenResumed(() -> {
                showResult();
                if (previous != null) previous.recycle();
            });
        }

        public final void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }


        public final void showResult() {

            progressBar.setVisibility(View.GONE);
            // show image in the currently active image view
            if (panoramaView != null) {
                // This branch matches the decode mode chosen in showProgress. If imageView is
                // visible, the cropped panorama was decoded and goes to panoramaView; otherwise
                // the plain image goes to imageView. Each load therefore switches views.
                if (imageView.getVisibility() == View.VISIBLE) {
                    imageView.setVisibility(View.GONE);
                    panoramaView.setVisibility(View.VISIBLE);
                    VrPanoramaView.Options opts = new VrPanoramaView.Options();
                    opts.inputType = VrPanoramaView.Options.TYPE_MONO;
                    panoramaView.loadImageFromBitmap(currentBitmap,opts);
                } else {
                    panoramaView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(currentBitmap);
                }
            }
        }

        /**
         * Show the progress bar
         */
        public void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
            // Plain decode unless imageView is showing and panoramaView exists. showResult puts
            // the result in the other view, so these two conditions must stay in step.
            useSimpleDecode = imageView.getVisibility() != View.VISIBLE || panoramaView == null;
        }
    }
}
