package app.panorama;

import android.app.PendingIntent;

import com.facebook.rethinkvision.Bimostitch.StitcherService;

/**
 * Queued after a run's tasks. A cancel clears keepRunning and nothing else sets it back, so this
 * job sets it again for the next run.
 */
public class StitchStopRequest implements StitchJob {
    @Override
    public PendingIntent getPendingIntent() {
        return null;
    }

    @Override
    public void run(StitcherService service) {
        StitcherService.keepRunning = true;
    }
}
