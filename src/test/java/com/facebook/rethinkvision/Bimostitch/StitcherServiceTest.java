/*
 * Checks StitcherService's progress bookkeeping without stitching anything. beginSession and
 * panoramas_recognized fill in the step size of each stage, on_progress adds a stage's step to the
 * running percentage and sends a message, and each callback checked returns false once the static
 * keepRunning flag is cleared. Messages go out through the pendingResult broadcast set in setUp,
 * and lastMessage reads them back from the broadcasts the application recorded.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StitcherServiceTest {
    private StitcherService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(StitcherService.class).create().get();
        // The intent is mutable so that the extras the service fills in when sending it reach the
        // recorded broadcast.
        service.pendingResult = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0,
                new Intent("progress"), PendingIntent.FLAG_MUTABLE);
    }

    private String[] lastMessage() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Each message is a two-item array: the percentage as text, then the stage text. The
        // result is null when nothing has been sent.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getStringArrayExtra("progress message");
    }

    @Test
    public void fixedCountingSplitsTheStagesOverThePanoramas() {
        service.beginSession(2, false, true, false, false, true, 0);
        assertEquals(2.5, service.progressStepFirst, 1e-9);
        assertEquals(7.5, service.progressStepFourth, 1e-9);
        assertTrue(service.panoramas_recognized(2, 4));
        // After two panoramas of four images are recognized, the eighth step is 100/12, the
        // eleventh is half of that (100/24), and the ninth is the seventh step of 18.75 minus that
        // 100/24.
        assertEquals(100d / 12, service.progressStepEighth, 1e-9);
        assertEquals((25 - 100d / 12) / 2, service.progressStepSixth, 1e-9);
        assertEquals(18.75, service.progressStepSeventh, 1e-9);
        assertEquals(100d / 12 / 2, service.progressStepEleventh, 1e-9);
        assertEquals(18.75 - 100d / 24, service.progressStepNinth, 1e-9);
        assertEquals(4, service.imageCount);
    }

    @Test
    public void perImageCountingAndVerticalCrop() {
        service.beginSession(1, false, true, false, true, false, 3);
        service.panoramas_recognized(1, 4);
        assertEquals(1.25, service.progressStepEighth, 1e-9);
        assertEquals(5, service.progressStepFifth, 1e-9);
        assertEquals(11.25, service.progressStepSeventh, 1e-9);
        // Here the ninth step expected next is 22.5 minus this tenth step of 5, which is 17.5.
        assertEquals(5, service.progressStepTenth, 1e-9);
        // Stitch mode 3 without dual pass takes no eleventh step out of the ninth.
        assertEquals(22.5 - 5, service.progressStepNinth, 1e-9);
    }

    @Test
    public void eachModeAndStageAddsItsStepAndReportsIt() {
        service.beginSession(2, false, false, false, false, false, 0);
        service.panoramas_recognized(2, 4);
        // The stages add 2.5, then 7.5 (reaching 10), then 5 (15), then 5 (20). The percentage is
        // sent as a whole number, so 2.5 is reported as 2.
        service.on_progress(0, 0, 0, 0);
        assertEquals(2.5, service.progress, 1e-9);
        assertArrayEquals(new String[]{"2", "Recognizing panorama 1 of 2"}, lastMessage());
        service.on_progress(0, 1, 3, 0);
        assertEquals(10, service.progress, 1e-9);
        service.on_progress(0, 1, 4, 0);
        assertEquals(15, service.progress, 1e-9);
        assertArrayEquals(new String[]{"15", "Projecting panorama 2 of 2"}, lastMessage());
        service.on_progress(2, 0, 6, 1);
        assertEquals(20, service.progress, 1e-9);
        assertArrayEquals(new String[]{"20", "Matching image 3 of 4"}, lastMessage());
        // An unlisted stage adds and sends nothing.
        int sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        service.on_progress(0, 0, 2, 0);
        assertEquals(20, service.progress, 1e-9);
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void progressIsCappedAndAPlainTextStaysPlain() {
        // 130.7 is sent as 100, and the stage text goes out exactly as given.
        service.sendProgress("Saving", 0, 130.7, 0);
        assertArrayEquals(new String[]{"100", "Saving"}, lastMessage());
    }

    @Test
    public void callbacksAnswerFalseOnceStopped() {
        // keepRunning is static, so the finally block restores it to keep later tests in the same
        // process running.
        StitcherService.keepRunning = false;
        try {
            assertFalse(service.panoramas_recognized(1, 2));
            assertFalse(service.on_progress(0, 0, 0, 0));
            assertFalse(service.on_preview_state_saved("state", new int[]{0, 1}));
        } finally {
            StitcherService.keepRunning = true;
        }
    }
}
