/*
 * Runs panorama stitch jobs one after another in a foreground service and reports each job's
 * start, progress, saved previews and result to that job's caller through a PendingIntent. Jobs
 * enter through dispatchTask: while the service is running they wait in a shared static queue,
 * otherwise they run at once on the cached pool without callbacks. onStartCommand posts the
 * ongoing notification, takes a partial wake lock and starts drainTasks, which runs each queued
 * job with this service as its callbacks until the queue is empty and then stops the service.
 * During a job the BimostitchCallBacks methods turn stage events into a percentage, using step
 * sizes set by beginSession and panoramas_recognized. Each of them returns keepRunning, which the
 * notification's stop action clears.
 */
package com.facebook.rethinkvision.Bimostitch;

import app.panorama.StitchJob;
import app.panorama.StitchStopRequest;
import app.panorama.TempImageStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StitcherService extends Service implements BimostitchCallBacks {

    /**
     * Receives the broadcast from the notification's stop action, built in onStartCommand.
     */
    public static class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pressing the stop action clears this flag. The callbacks below return it to the
            // stitcher, and sendStitchDone reports it as "cancelled". The queued stop request sets
            // it again for the next run.
            keepRunning = false;
            requestStop();
        }
    }

    /**
     * True from the first onStartCommand until drainTasks finds the queue empty or onDestroy runs.
     * dispatchTask reads it to decide between queueing a job and running it at once.
     */
    static public boolean running = false;

    /**
     * Static so that StopServiceReceiver, which has no service instance, can clear it for the job
     * in progress.
     */
    static public boolean keepRunning = true;

    /**
     * Jobs waiting for drainTasks, taken first in, first out; queueTask, dispatchTask and
     * drainTasks each lock on the deque itself before touching it.
     */
    public static final Deque<StitchJob> pendingTasks = new ArrayDeque<>();

    /**
     * Runs drainTasks and the jobs dispatched while no service is running.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public PowerManager.WakeLock wakeLock;

    /**
     * Callback target of the job now running; drainTasks swaps it in before each job, so every
     * send method reports to that job's caller, and while it is null reports are dropped.
     */
    public PendingIntent pendingResult = null;

    public int panoramaCount, imageCount = 0;

    public boolean fixedCount = false;
    public boolean keepTemp = true;

    /**
     * Running percentage for the current session: beginSession resets it to zero, on_progress adds
     * one of the step sizes below per stage event, and sendProgress caps what it shows at 100.
     */
    public double progress;
    public double progressStepFirst;
    public double progressStepSecond;
    public double progressStepThird;
    public double progressStepFourth;
    public double progressStepFifth;
    public double progressStepSixth;
    public double progressStepSeventh;
    public double progressStepEighth;
    public double progressStepNinth;
    public double progressStepTenth;
    public double progressStepEleventh;

    /**
     * Session options stored by beginSession and read by panoramas_recognized to size the steps.
     */
    public boolean horizontalCrop, verticalCrop, dualPass;
    public int stitchMode;

    public NotificationManagerCompat notifier;
    public NotificationCompat.Builder progressBuilder;

    public StitcherService() {
    }

    /**
     * Up to Android 10 the image is removed through MediaStore by matching its path in the _data
     * column; on later versions the file itself is deleted if it exists. The delete results are
     * not checked.
     */
    public final void deleteImageFile(String filename) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?",
                    new String[]{filename});
        else {
            File file = new File(filename);
            if (file.exists()) file.delete();
        }
    }

    public final void deleteFiles(String[] fileNames) {
        // A null list deletes nothing.
        if (fileNames != null)
            for (String file : fileNames) {
                deleteImageFile(file);
            }
    }

    /**
     * Goes through dispatchTask, so while a session runs the stop request waits behind any jobs
     * already queued.
     */
    public static void requestStop() {
        StitcherService.dispatchTask(new StitchStopRequest());
    }

    //Reports the finished stitch to the caller and handles the source files.
    public void sendStitchDone(String[] stitchResults, String[] fileListToDelete, int previewStartIndex, boolean updateGallery, boolean success) {
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        // Result paths and the preview start index are attached only when there are results.
        if (stitchResults != null) {
            bundle.putStringArray("progress reports", stitchResults);
            bundle.putInt("preview_id", previewStartIndex);
        }
        i.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", true);
        i.putExtra("cancelled", !keepRunning);
        i.putExtras(bundle);
        // Files are deleted only for a successful stitch that updates the gallery with auto delete
        // on; the list is stored under temp_img on every success, whether or not the files were
        // deleted.
        if (success) {
            if (updateGallery) {
                boolean auto_delete = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_key_auto_delete_settings", false);
                if (auto_delete) {
                    deleteFiles(fileListToDelete);
                }
            }
            TempImageStore.store("temp_img", fileListToDelete);
        }
        // Sent with code 200, the same code as start and progress messages; the stitch_done extra
        // tells this one apart.
        sendCallback(200, i);
    }

    /**
     * Returns a result PendingIntent with request code 23 for the activity to give a job. From
     * Android 12 a mutability flag is required, and FLAG_MUTABLE lets the extras passed to send be
     * filled into the delivered intent.
     */
    public static PendingIntent createCallbackIntent(AppCompatActivity baseActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return baseActivity.createPendingResult(23, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else return baseActivity.createPendingResult(23, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void queueTask(StitchJob stitchJob) {
        synchronized (pendingTasks) {
            pendingTasks.offer(stitchJob);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    // Queues the job while the service is running, otherwise runs it right away.
    // running is read under the queue's lock, which drainTasks also holds when it clears it.
    public static void dispatchTask(final StitchJob stitchJob) {
        synchronized (pendingTasks) {
            if (isRunning()) {
                StitcherService.queueTask(stitchJob);
            } else {
                // No service is running, so the job runs with null callbacks and nothing is
                // reported through this class.
                executor.execute(() -> {
                    stitchJob.run(null);
                });
            }
        }
    }

    static public void startService(Context context) {
        try {
            // On success the system calls onStartCommand, which begins draining the queue. Any
            // exception from the start request is caught and dropped, so callers get no sign of
            // failure.
            ContextCompat.startForegroundService(context,
                    new Intent(context, StitcherService.class));
        } catch (final Exception e) {
            //do nothing
        }
    }

    public void beginSession(int panoramaCount, boolean is_keeping_files,
                             boolean isHorizontalCrop, boolean isDual, boolean isVerticalCrop,
                             boolean isManual, int stitchMode) {
        // sendStart reports to the current job's pendingResult before any session field changes.
        sendStart();
        this.keepTemp = is_keeping_files;
        this.horizontalCrop = isHorizontalCrop;
        this.dualPass = isDual;
        this.stitchMode = stitchMode;
        this.verticalCrop = isVerticalCrop;
        this.fixedCount = isManual;
        this.panoramaCount = panoramaCount;
        // Per-panorama steps for the first four stages; with 2 panoramas they are 2.5, 5, 5 and
        // 7.5.
        progressStepFirst = 5d / panoramaCount;
        progressStepSecond = 10d / panoramaCount;
        progressStepThird = 10d / panoramaCount;
        progressStepFourth = 15d / panoramaCount;
        progress = 0d;
    }

    public final void drainTasks() {
        TempImageStore.clearStale(this);
        // running is cleared under the lock in the same step that finds the queue empty, so a job
        // dispatched after that runs at once instead of waiting in the queue.
        while (true) {
            StitchJob nextTask;
            synchronized (pendingTasks) {
                nextTask = pendingTasks.poll();
                if (nextTask == null) {
                    running = false;
                    break;
                }
            }
            // Set before run so every callback during this job reports to the caller that queued
            // it.
            pendingResult = nextTask.getPendingIntent();

            nextTask.run(this);
        }
        // Reached only once the queue is empty; stopForeground(true) also removes the progress
        // notification before the service stops itself.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        stopForeground(true);
        stopSelf();
    }

    public void sendCallback(int code, Intent data) {
        try {
            if (pendingResult != null)
                pendingResult.send(this, code, data);
        } catch (PendingIntent.CanceledException e) {
        }
    }

    public void sendProgress(String pref, int i, double progress, int panoramaCnt) {
        // Progress is capped at 100 and truncated for display, so 42.9 becomes "42". With
        // panoramaCnt 3 and i 0 the message is pref, 1, the periodic text and 3, joined by spaces;
        // with a count of 0 or less only pref is sent.
        if (progress > 100d) progress = 100d;

        Intent msgIntent = new Intent();
        String[] progressPack = new String[2];
        progressPack[0] = "" + (int) progress;

        if (panoramaCnt > 0) {
            String periodic = getResources().getString(R.string.periodic_text);
            progressPack[1] = pref + " " + (i + 1) + " " + periodic + " " + panoramaCnt;
        } else progressPack[1] = pref;

        Bundle bundle = new Bundle();
        bundle.putStringArray("progress message", progressPack);
        msgIntent.putExtras(bundle);

        // Notification 1, the one posted by startForeground, is updated only when the notification
        // permission is granted; the progress intent to the caller is sent either way.
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {

            progressBuilder.setProgress(100, (int) progress, false);
            progressBuilder.setContentText(progressPack[1]);
            notifier.notify(1, progressBuilder.build());
        }

        try {
            if (pendingResult != null)
                pendingResult.send(this, 200, msgIntent);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    public void sendPreviewSaved(String state_path, int[] indexes) {
        Intent progress_msg_intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putIntArray("image_indices", indexes);
        bundle.putString("preview_state_path", state_path);
        progress_msg_intent.putExtras(bundle);
        // Code 100 lets the caller tell a saved preview from the code-200 start, progress and done
        // messages.
        sendCallback(100, progress_msg_intent);
    }

    public void sendStart() {
        Intent intent = new Intent();
        intent.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_start", true);
        sendCallback(200, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Cleared so that a later dispatchTask runs jobs at once instead of queueing them for a
        // service that is gone.
        running = false;
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification uses channel Bimostitch and id 1, the id sendProgress updates, and its
        // stop action broadcasts to StopServiceReceiver.
        notifier = NotificationManagerCompat.from(this);
        Intent stopTask = new Intent(this, StopServiceReceiver.class);
        stopTask.setAction("com.facebook.rethinkvision.Bimostitch.pro.action.STOP");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getBroadcast(this, 0, stopTask, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        else
            pendingIntent = PendingIntent.getBroadcast(this, 0, stopTask, PendingIntent.FLAG_UPDATE_CURRENT);

        progressBuilder = new NotificationCompat.Builder(this, "Bimostitch")
                .setContentTitle(getString(R.string.in_progress_text))
                .setContentText(getString(R.string.in_progress_note))
                .setSmallIcon(R.drawable.ic_bimostitch_notification)
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.ic_stop_24, getString(R.string.stop_button_text), pendingIntent);
        Notification notification = progressBuilder.build();

        try {
            // Called on every start, since a service started with startForegroundService must
            // promptly enter the foreground.
            startForeground(1, notification);

            // Only the first start of a session marks it running, takes a partial wake lock capped
            // at 12 hours and launches drainTasks; later starts leave the drain already running to
            // pick up queued jobs.
            if (!running) {
                running = true;
                PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bimostitch:wakeTag");
                wakeLock.acquire(12 * 60 * 60 * 1000L /*12 hours*/);
                executor.execute(this::drainTasks);
            }
        } catch (Exception e) {
            //do nothing
        }

        // Not sticky: if the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean on_preview_state_saved(String state_path, int[] start_end_ids) {
        sendPreviewSaved(state_path, start_end_ids);
        return keepRunning;
    }

    @Override
    public boolean on_progress(int index, int jpeg_count, int stage, int mode) {
        // Mode 0 reports against panoramaCount with jpeg_count as position; modes 1 and 2 report
        // against imageCount with index, except stages 9 and 10. Pairs of mode and stage not
        // listed change nothing but still return keepRunning.
        if (mode == 0) {
            if (stage == 0) {
                progress += progressStepFirst;
                sendProgress(getResources().getString(R.string.progress_images_recognized), jpeg_count, progress, panoramaCount);
            } else if (stage == 1) {
                progress += progressStepSecond;
                sendProgress(getResources().getString(R.string.progress_background_remove), jpeg_count, progress, panoramaCount);
            } else if (stage == 3) {
                // Stage 3 adds the fourth step and stage 4 the third; both show the spherical
                // text.
                progress += progressStepFourth;
                sendProgress(getResources().getString(R.string.progress_images_spherical), jpeg_count, progress, panoramaCount);
            } else if (stage == 4) {
                progress += progressStepThird;
                sendProgress(getResources().getString(R.string.progress_images_spherical), jpeg_count, progress, panoramaCount);
            }
        } else if (mode == 1) {
            if (stage == 6) {
                progress += progressStepFifth;
                sendProgress(getResources().getString(R.string.progress_images_hatched), index, progress, imageCount);
            }
        } else if (mode == 2) {
            if (stage == 0) {
                progress += progressStepSixth;
                sendProgress(getResources().getString(R.string.progress_images_aligned), index, progress, imageCount);
            } else if (stage == 5) {
                progress += progressStepSeventh;
                sendProgress(getResources().getString(R.string.progress_images_aligned), index, progress, imageCount);
            } else if (stage == 7) {
                progress += progressStepEighth;
                sendProgress(getResources().getString(R.string.progress_horizontal_crop), index, progress, imageCount);
            } else if (stage == 8) {
                progress += progressStepNinth;
                sendProgress(getResources().getString(R.string.progress_images_aligned), index, progress, imageCount);
            } else if (stage == 9) {
                progress += progressStepTenth;
                sendProgress(getResources().getString(R.string.progress_background_remove), jpeg_count, progress, panoramaCount);
            } else if (stage == 10) {
                progress += progressStepEleventh;
                sendProgress(getResources().getString(R.string.progress_background_remove), jpeg_count, progress, panoramaCount);
            }
        }
        return keepRunning;
    }

    //Recalculate progress steps from the recognized panorama and image counts.
    @Override
    public boolean panoramas_recognized(int panorama_count, int images_count) {
        // Each divisor has a floor of 1, so a count of zero does not divide by zero.
        this.panoramaCount = panorama_count;
        // Fixed count example with horizontal crop and 2 panoramas: eighth is 8.33, sixth (25
        // minus 8.33) / 2 = 8.33, seventh and ninth 37.5 / 2 = 18.75; stitch mode 0 then sets
        // eleventh to 8.33 / 2 = 4.17 and ninth becomes 14.58.
        if (fixedCount) {
            if (horizontalCrop)
                progressStepEighth = 100d / 12d;
            else progressStepEighth = 0d;

            progressStepSixth = (25d - progressStepEighth) / Math.max(panorama_count, 1);
            progressStepSeventh = (150d / 4d) / Math.max(panorama_count, 1);
            progressStepNinth = (150d / 4d) / Math.max(panorama_count, 1);

            if (stitchMode == 2 ||
                    stitchMode == 1 ||
                    stitchMode == 0 || dualPass) {
                progressStepEleventh = (100d / 12d) / Math.max(panorama_count, 1);
                progressStepNinth -= progressStepEleventh;
            }
            // The halving comes after ninth was reduced, so in modes 1 and 2 ninth loses the full
            // 4.17 while eleventh adds only 2.08.
            if (stitchMode == 2 ||
                    stitchMode == 1)
                progressStepEleventh /= 2;

            // With 2 panoramas vertical crop halves seventh to 9.375 and moves a tenth step of
            // 4.17 out of ninth.
            if (verticalCrop) {
                progressStepSeventh /= 2;
                progressStepTenth = (100d / 12d) / Math.max(panorama_count, 1);
                progressStepNinth -= progressStepTenth;
            }
            imageCount = images_count;
        } else {
            // Free count example with 10 images, 2 panoramas and horizontal crop: eighth is 0.5
            // per image, fifth (10 minus 0.5 × 10) / 2 = 2.5, sixth 2.5, seventh and ninth 11.25;
            // without crop eighth is 0 and fifth is 5.
            if (horizontalCrop)
                progressStepEighth = 5d / (Math.max(images_count, 1));
            else progressStepEighth = 0d;

            progressStepFifth = (10d - progressStepEighth * images_count) / Math.max(panorama_count, 1);
            progressStepSixth = (5d) / Math.max(panorama_count, 1);
            progressStepSeventh = (45d / 2d) / Math.max(panorama_count, 1);
            progressStepNinth = (45d / 2d) / Math.max(panorama_count, 1);

            if (stitchMode == 2 ||
                    stitchMode == 1 ||
                    stitchMode == 0 || dualPass) {
                // Same split as the fixed branch with 5 in place of 8.33: with 2 panoramas
                // eleventh is 2.5 and ninth drops to 8.75.
                progressStepEleventh = 5d / Math.max(panorama_count, 1);
                progressStepNinth -= progressStepEleventh;
            }
            if (stitchMode == 2 ||
                    stitchMode == 1)
                progressStepEleventh /= 2;

            if (verticalCrop) {
                progressStepSeventh /= 2;
                progressStepTenth = 5d / Math.max(panorama_count, 1);
                progressStepNinth -= progressStepTenth;
            }
            imageCount = images_count;
        }
        return keepRunning;
    }
}
