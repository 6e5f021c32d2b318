// The rest of the host's part that a run (the start command, a test) plays here, as a phone
// would: it grants permissions, puts photos on the device (Robolectric's own MediaStore), starts
// the services that the app asked to start, and runs the main looper while the app works.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.facebook.rethinkvision.Bimostitch.StitcherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

public class Host {
    private static long dateAdded = 1_700_000_000L;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    // Puts a JPEG into Pictures/<album> and returns its path on the device; later ones are newer.
    public static String addPhoto(File jpeg, String album) throws IOException {
        ContentResolver resolver = app().getContentResolver();
        ContentValues values = new ContentValues();
        String name = jpeg.getName();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + album);
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded++);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, album.hashCode());
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(Files.readAllBytes(jpeg.toPath()));
        }
        values.clear();
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, album);
        resolver.update(uri, values, null, null);
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    // Starts each StitcherService that the app asked for, as a phone would.
    public static void startRequestedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (StitcherService.class.getName().equals(intent.getComponent().getClassName()))
                Robolectric.buildService(StitcherService.class, intent).create().startCommand(0, 1);
        }
    }

    // Runs the main looper, starting requested services, until done holds (60 s at most).
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }
}
