/*
 * Queues a stitch of the given image paths on StitcherService and then starts the service, so the
 * queue is filled before it runs.
 */
package app.panorama;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.rethinkvision.Bimostitch.BimostitchSettings;
import com.facebook.rethinkvision.Bimostitch.StitcherService;

public abstract class StitchLauncher {
    public static void startStitching(AppCompatActivity context, BimostitchSettings settings,
                                           String[] paths, boolean autoSave) {
        // Any null argument makes the call do nothing, with no error reported.
        if(context == null || settings == null || paths == null)
            return;
        StitcherService.queueTask(
                new StitchTask(settings, paths, autoSave,
                        StitcherService.createCallbackIntent(context)));
        // With autoSave, a StitchStopRequest is queued right after the stitch task.
        if(autoSave)
            StitcherService.queueTask(new StitchStopRequest());
        StitcherService.startService(context);
    }
}
