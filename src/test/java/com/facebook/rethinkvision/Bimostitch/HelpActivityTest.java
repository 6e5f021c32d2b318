/*
 * Drives the help screen under Robolectric: each case builds the activity, taps a topic in the
 * list inside the first container, lets the main looper run, and then checks the action-bar title,
 * the shown text and the menu. Where the text lands depends on the pane mode: beside the list in
 * the second container on a wide screen, or in place of the list in the first container otherwise,
 * so both helpers read the pane mode from the activity. Menu handling is checked by passing menu
 * items straight to onOptionsItemSelected.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Fails early if the layout picked for the configuration does not match the expected pane
     * mode, or if the list does not hold exactly two topics.
     */
    private static HelpActivity tap(int position, boolean twoPane) {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(twoPane, activity.isTwoPane());
        ListView topics = activity.findViewById(R.id.fragment1).findViewById(android.R.id.list);
        assertEquals(2, topics.getAdapter().getCount());
        shadowOf(topics).performItemClick(position);
        // The click only queues the topic change; idling the main looper runs it before the caller
        // reads the title or the text.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static CharSequence helpText(HelpActivity activity) {
        // In single-pane mode the topic replaces the list in the first container, so the text is
        // looked up there.
        int pane = activity.isTwoPane() ? R.id.fragment2 : R.id.fragment1;
        return ((TextView) activity.findViewById(pane).findViewById(R.id.text1)).getText();
    }

    @Test
    public void screenTitleAndMenuComeFromThePinnedNumbers() {
        HelpActivity activity = tap(1, false);
        assertNotNull(activity.findViewById(R.id.help_root));
        assertEquals("Help: settings", activity.getSupportActionBar().getTitle().toString());
        assertTrue(helpText(activity).toString().startsWith("The settings set"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_dont_show));
    }

    @Test
    public void aTopicShowsItsTextWithItsImageAndBackClearsTheTitle() {
        HelpActivity activity = tap(0, false);
        assertEquals(activity.getString(R.string.help_title_content), activity.getSupportActionBar().getTitle().toString());
        Spanned text = (Spanned) helpText(activity);
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        // The one inline image in the first topic must have bounds 48 pixels wide.
        assertEquals(48, images[0].getDrawable().getBounds().width());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back returns to the list and leaves no title at all, not an empty or default string.
        assertNull(activity.getSupportActionBar().getTitle());
        // The list that Back brings back still opens topics.
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Help: settings", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h720dp")
    public void onATabletTheTextShowsBesideTheList() {
        HelpActivity activity = tap(1, true);
        assertNotNull(activity.findViewById(android.R.id.list));
        assertEquals("Help: settings", activity.getSupportActionBar().getTitle().toString());
        assertTrue(helpText(activity).toString().startsWith("The settings set"));
    }

    @Test
    public void dontShowAgainMarksTheRatePromptAndOpensTheRatePage() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_dont_show));
        // Choosing the item records the choice under the key that the rate prompt reads in its own
        // preferences file, then opens the store page for this app's package.
        assertTrue(activity.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().endsWith("id=com.facebook.rethinkvision.Bimostitch"));

        // Home goes up to the main screen with CLEAR_TOP set, so activities above an existing main
        // screen are cleared instead of a new one being stacked.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(BimostitchActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
