package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void screenTitleAndMenuComeFromThePinnedNumbers() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.help_root));
        assertNotNull(activity.findViewById(R.id.fragment1));

        activity.onItemClick(null, null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Help: settings", activity.getSupportActionBar().getTitle().toString());
        TextView text = activity.findViewById(R.id.text1);
        assertTrue(text.getText().toString().startsWith("The settings set"));

        Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_dont_show));
    }
}
