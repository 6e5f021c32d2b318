/*
 * Contract for queued stitcher work: run it on the service and supply its callback intent.
 */
package app.panorama;

import android.app.PendingIntent;

import com.facebook.rethinkvision.Bimostitch.StitcherService;

public interface StitchJob {
    PendingIntent getPendingIntent();

    void run(StitcherService service);
}
