/*
 * Hosts the help screen as a list and detail layout: an OptionsFragment always goes in fragment1,
 * and a HelpFragment goes in fragment2 when the layout has that container. Clicks on the options
 * list arrive through onItemClick. In two-pane mode the side HelpFragment is told which position
 * to show, while in single-pane mode a new HelpFragment replaces the list and is added to the back
 * stack. mSelectedPosition and mShowingDetails record what is on screen; they are saved on
 * recreation, read back in onCreate and reapplied to the title and side pane in onResumeFragments.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.HelpFragment;
import app.panorama.OptionsFragment;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;

public class HelpActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Bundle key for mSelectedPosition in the saved instance state.
     */
    private static final String STATE_POSITION = "Position";
    private static final String SHOW_HELP_DETAILS = "SHOW_HELP_DETAILS";
    /**
     * Set once in onCreate from whether the inflated layout holds both fragment containers.
     */
    public boolean mIsTwoPane = false;
    /**
     * Last position passed to setTitleForPosition while an action bar exists; 0 and 1 have titles
     * and -1 clears the title.
     */
    public int mSelectedPosition = 0;
    /**
     * True only in single-pane mode between pushing a detail fragment and pressing back.
     */
    public boolean mShowingDetails = false;


    /**
     * Turns the system bar insets into top and bottom margins so the content sits between the
     * status and navigation bars. It returns the insets unchanged so child views still receive
     * them, and the cast requires the root's layout params to be margin params.
     */
    private static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = systemBars.top;
        lp.bottomMargin = systemBars.bottom;
        v.setLayoutParams(lp);
        return insets;
    }

    /**
     * Sets "dontshowagain" in the "apprater" preferences only if it is not already true, then
     * opens the rating page either way. commit() writes synchronously before the page is opened.
     */
    public void markRateDismissedAndExit() {
        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        SharedPreferences.Editor editor;
        boolean dontshow = prefs.getBoolean("dontshowagain", false);
        if (!dontshow) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.commit();
            }
        }
        BimostitchActivity.openRatePage(this);
    }

    public boolean isTwoPane() {
        return mIsTwoPane;
    }

    /**
     * Used only in single-pane mode, where the detail fragment takes over fragment1.
     * addToBackStack lets back pop it and bring the OptionsFragment back with the pop animations.
     */
    public void showDetailFragment(Bundle args) {
        HelpFragment fragment = new HelpFragment();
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

    /**
     * With no action bar it returns before recording the position. An unlisted position such as 2
     * is recorded but leaves the current title as it is.
     */
    public void setTitleForPosition(int position) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        mSelectedPosition = position;
        switch (position) {
            case 0:
                ab.setTitle(R.string.help_title_content);
                break;
            case 1:
                ab.setTitle(R.string.help_title_settings);
                break;
            // -1 is the value onBackPressed passes to blank the title when leaving the details.
            case -1:
                ab.setTitle(null);
                break;
            default:
                break;
        }
    }

    public void showSelectedPosition(int position) {
        setTitleForPosition(position);
        // fragment2 exists only in two-pane layouts; instanceof is also false when no fragment is
        // found, so nothing is shown then.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment2);
        if (f instanceof HelpFragment) {
            ((HelpFragment) f).showHelp(position);
        }
    }

    @Override
    public void onBackPressed() {
        // In two-pane mode nothing was pushed, so only the single-pane details need their title
        // cleared before super pops the back stack.
        if (mShowingDetails && !mIsTwoPane) {
            setTitleForPosition(-1);
            mShowingDetails = false;
        }
        super.onBackPressed();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        View root = findViewById(R.id.help_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> applyInsets(v, insets));

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        // A single-pane layout lacks fragment2, so this is false and clicks push detail fragments
        // instead.
        mIsTwoPane = findViewById(R.id.fragment2) != null && findViewById(R.id.fragment1) != null;
        // After recreation the fragment manager restores the fragments itself, so adding them
        // again would stack duplicates. The position and mShowingDetails are restored.
        if (savedInstanceState == null) {
            // The launching intent's extras, possibly null, are shared as arguments by both
            // fragments.
            Bundle arguments = getIntent().getExtras();
            Fragment fragment = new OptionsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment1, fragment)
                    .commit();
            if (mIsTwoPane) {
                fragment = new HelpFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment2, fragment)
                        .commit();
            }
        } else {
            // The title is not set here; onResumeFragments applies it once the restored fragments
            // are in place.
            mSelectedPosition = savedInstanceState.getInt(STATE_POSITION);
            mShowingDetails = savedInstanceState.getBoolean(SHOW_HELP_DETAILS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (!isTwoPane()) {
            Bundle args = new Bundle();
            // The clicked position travels to HelpFragment under the SHOW_HELP_DETAILS key, in a
            // bundle separate from the saved state.
            args.putInt(SHOW_HELP_DETAILS, position);
            setTitleForPosition(position);
            showDetailFragment(args);
            // Set after the transaction so a later back press or recreation knows the details are
            // showing.
            mShowingDetails = true;
        } else {
            showSelectedPosition(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both ids are checked independently, and true is returned for every item, so super never
        // handles menu items here.
        if (id == android.R.id.home) {
            BimostitchActivity.returnToMain(this);
        }
        if (id == R.id.action_dont_show) {
            markRateDismissedAndExit();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_POSITION, mSelectedPosition);
        outState.putBoolean(SHOW_HELP_DETAILS, mShowingDetails);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // This runs after restored fragments resume, so the side HelpFragment can be found and
        // pointed at the saved position. In single-pane mode only the title is restored, and only
        // if details were showing.
        if (mIsTwoPane) {
            showSelectedPosition(mSelectedPosition);
        } else if (mShowingDetails) {
            setTitleForPosition(mSelectedPosition);
        }
    }
}
