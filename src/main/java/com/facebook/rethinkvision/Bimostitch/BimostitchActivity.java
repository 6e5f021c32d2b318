/*
 * Hosts the main screen: a gallery fragment listing the output album, a pick button, two menu
 * entries and an ad banner. A pick goes to ImageDisplay. Its result is forwarded, with a stitcher
 * callback intent, to PreviewActivity. A stitch-done result hands the finished panoramas to the
 * gallery and then shows or preloads an ad. The gallery reports back through showContent,
 * showEmptyState and onImageSelected. The permission, rate-page and return helpers are static, so
 * any activity can call them.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.AdManager;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * The main screen: the panoramas of the output album, a button that picks photos to stitch, and
 * the banner.
 */
public class BimostitchActivity extends AppCompatActivity implements GalleryFragment.GalleryListener {
    /**
     * onActivityResult matches this code to forward the chosen paths.
     */
    public static final int REQUEST_PICK_IMAGES = 21;
    /**
     * Used for the combined storage and notification request in onCreate.
     */
    public static final int REQUEST_PERMISSIONS = 22;

    public GalleryFragment gallery;
    public View emptyView;
    public AdManager adManager;

    /**
     * API 33 and up read images through READ_MEDIA_IMAGES, so the permission checked and requested
     * depends on the running version.
     */
    public static String storagePermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * A null context gives false rather than an exception.
     */
    public static boolean hasStoragePermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, storagePermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    // The store page of this app, or its web page when no store app answers.
    public static void openRatePage(Activity activity) {
        String id = activity.getPackageName();
        try {
            // The market scheme is handled only when a store app is installed. Otherwise
            // startActivity throws ActivityNotFoundException and the web address is opened
            // instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    // Back to the main screen, clearing the screens above it.
    public static void returnToMain(Activity activity) {
        Intent intent = new Intent(activity, BimostitchActivity.class);
        // CLEAR_TOP closes the screens above an existing main screen. SINGLE_TOP makes that
        // instance receive the intent instead of being recreated.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GalleryFragment and BimostitchSettings read the album and stitch defaults from here.
        PreferenceManager.setDefaultValues(this, R.xml.root_preferences, false);
        // On API 26 and up a notification shows only on an existing channel. Creating the same id
        // again on each start does not add a second channel.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "Bimostitch", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        setContentView(R.layout.activity_bimostitch);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The fragment comes from the layout, so it exists once setContentView returns. The
        // stitch-done branch relies on this field.
        gallery = (GalleryFragment) getSupportFragmentManager().findFragmentById(R.id.gallery);
        emptyView = findViewById(R.id.empty_view);
        findViewById(R.id.pick_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ImageDisplay.class), REQUEST_PICK_IMAGES));
        // The banner request this builds asks for a collapsible ad, as AdManagerTest checks.
        adManager = new AdManager(this, findViewById(R.id.adView));

        // Once granted, the gallery loads when it resumes.
        if (!hasStoragePermission(this) || ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{storagePermission(),
                    Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without data is dropped, whatever its request or result code.
        if (data == null) return;
        if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK) {
            // The chosen paths go on under the same key, together with a PendingIntent from
            // StitcherService.
            Intent preview = new Intent(this, PreviewActivity.class);
            preview.putExtra("SELECTED_IMAGES", data.getStringArrayExtra("SELECTED_IMAGES"));
            preview.putExtra("pendingIntent", StitcherService.createCallbackIntent(this));
            startActivity(preview);
        } else if (requestCode == 23 && resultCode == 200
                && data.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", false)) {
            // The final panoramas of PreviewActivity's Finish.
            String[] panoramas = data.getStringArrayExtra("progress reports");
            // A missing array skips the scan but still reaches the ad step below.
            if (panoramas != null)
                for (String path : panoramas)
                    gallery.scanNewImage(path);
            InterstitialAd ad = adManager.getAd();
            // A stitch with no ad ready counts toward the next one; a shown ad leaves its slot.
            if (ad != null) {
                ad.show(this);
                adManager.reset(this);
            } else
                adManager.loadRewarded(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // Each handled item consumes the click. Other items go to the superclass.
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showContent() {
        // Only the placeholder's visibility changes here.
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImageSelected(String path) {
        // The viewer gets a single path under "progress reports", the key the stitch-done branch
        // reads as an array.
        startActivity(new Intent(this, ViewerActivity.class).putExtra("progress reports", path));
    }
}
