/*
 * A stitch job. run prepares the working files, stitches the images through the native wrapper and
 * reports the result to the service. It then calls the onFinished hook, which is empty here and
 * can be overridden.
 */
package app.panorama;

import android.app.PendingIntent;
import android.content.Context;

import com.facebook.rethinkvision.Bimostitch.BimostitchJNIWrapper;
import com.facebook.rethinkvision.Bimostitch.BimostitchSettings;
import com.facebook.rethinkvision.Bimostitch.StitcherService;

import java.io.File;

public class StitchTask implements StitchJob {
    public BimostitchSettings settings;
    public final String[] imagePaths;
    public final boolean saveOutput;
    public final PendingIntent pendingIntent;

    public StitchTask(BimostitchSettings settings, String[] imagePaths, boolean saveOutput,
                      PendingIntent pendingIntent) {
        this.settings = settings;
        this.imagePaths = imagePaths;
        this.saveOutput = saveOutput;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(StitcherService service) {
        // onFinished runs whether or not preparation succeeded; a failed preparation skips the
        // stitch and sends no result.
        if (prepareEnvironment(service))
            stitchImages(service);
        onFinished();
    }

    @Override
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void onFinished() { }

    public boolean prepareEnvironment(Context context) {
        // A null context fails before running is set.
        if(context == null)
            return false;
        StitcherService.running = true;
        // Support files are prepared only when the projection head file is missing; if that fails
        // the method returns false after running was already set to true.
        if(!(new File(settings.projection_head_path_)).exists()) {
            if (!TempImageStore.prepareFiles(context))
                return false;
        }
        return true;
    }

    public void stitchImages(StitcherService service) {
        // Example: preview_id -1 gives false; 0 or more gives true.
        boolean hasPreview = settings.preview_id > -1;
        service.beginSession(imagePaths.length, settings.notification_on, settings.auto_crop,
                settings.auto_exposure, settings.blend, hasPreview, settings.seam_mode);
        // The caller's size limit is saved so each exit path can put it back into the shared
        // settings object.
        int originalMaximumDimension = settings.pano_maximum_dimension_;
        // Preview states are stitched at a reduced size.
        if (settings.save_preview_states)
            settings.pano_maximum_dimension_ = 1000;
        if (settings.album_name_ == null) {
            // Nothing is stitched; the run is reported as failed with the size restored.
            settings.pano_maximum_dimension_ = originalMaximumDimension;
            service.sendStitchDone(null, imagePaths, settings.preview_id, settings.stitchingFromCamera, false);
            return;
        }
        String[] newPaths = null;
        try {
            newPaths = BimostitchJNIWrapper.stitch(
                    imagePaths, settings, service);
        }
        catch (OutOfMemoryError e) {
            // A failed stitch is reported with null results.
        }
        // Restored after both a successful stitch and an out-of-memory failure, before the result
        // is reported.
        settings.pano_maximum_dimension_ = originalMaximumDimension;
        // saveOutput is passed through here, whereas the missing-album branch always passes false.
        service.sendStitchDone(newPaths, imagePaths, settings.preview_id, settings.stitchingFromCamera, saveOutput);
    }
}
