/*
 * Lets the user pick images by browsing albums: an AlbumListFragment sits in fragment1 and, in
 * two-pane layouts, an ImageSelectionFragment sits in fragment2. When an album is chosen,
 * startImageDisplay passes the intent's extras to showAlbum. In two-pane mode showAlbum retargets
 * the side fragment to the "SELECTED_ALBUM" id; in single-pane mode it pushes a new
 * ImageSelectionFragment onto the back stack unless showPhotos is true. The chosen photos come
 * back through onImagesSelected and are returned to the caller as the activity's result before it
 * finishes.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;

public class ImageDisplay extends AppCompatActivity implements ImageSelectionFragment.OnImagesSelectedListener, AlbumListFragment.OnShowPhotosListener {

    /**
     * Set once in onCreate; it decides whether showAlbum updates the side pane or navigates.
     */
    public boolean mIsTwoPane = false;


    /**
     * Moves the system bar insets into top and bottom margins of the root view and passes the
     * insets on to its children.
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = systemBars.top;
        lp.bottomMargin = systemBars.bottom;
        v.setLayoutParams(lp);
        return insets;
    }

    @Override
    public void onImagesSelected(String[] photos) {
        Intent result = new Intent();
        Bundle extras = new Bundle();
        // The caller reads the selection from the "SELECTED_IMAGES" key of the result intent
        // delivered with RESULT_OK; finish() then returns to it.
        extras.putStringArray("SELECTED_IMAGES", photos);
        result.putExtras(extras);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void startImageDisplay(Intent intent, boolean showPhotos) {
        // The intent only carries the extras; it is never started as an activity.
        showAlbum(intent.getExtras(), showPhotos);

    }

    public void showAlbum(Bundle args, boolean showPhotos) {
        if (mIsTwoPane) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment2);
            // The side fragment is reused and given the new album id from the extras; instanceof
            // is false if the pane holds no such fragment.
            if (f instanceof ImageSelectionFragment) {
                ((ImageSelectionFragment) f).setAlbumId(args.getString("SELECTED_ALBUM"));
            }
        } else if (!showPhotos) {
            // Reached in single-pane mode only when showPhotos is false; when it is true nothing
            // changes here.
            ImageSelectionFragment fragment = new ImageSelectionFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.fragment_enter,
                            R.anim.fragment_exit,
                            R.anim.fragment_pop_enter,
                            R.anim.fragment_pop_exit)
                    .replace(R.id.fragment1, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        View root = findViewById(R.id.image_display_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsets(v, insets));

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        // A single-pane layout has no fragment2, so album picks push fragments instead of updating
        // a side pane.
        mIsTwoPane = findViewById(R.id.fragment2) != null && findViewById(R.id.fragment1) != null;
        // After recreation the fragment manager restores both fragments, so they are added only on
        // a fresh start.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();
            Fragment fragment = new AlbumListFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment1, fragment)
                    .commit();
            if (mIsTwoPane) {
                fragment = new ImageSelectionFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment2, fragment)
                        .commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            BimostitchActivity.returnToMain(this);
            // Up returns to the main screen; every other item falls through to the default
            // handling.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
