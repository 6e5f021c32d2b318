package app.panorama;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's temporary files: the stitcher's working folders under the app's cache (the
 * java.io.tmpdir that Android gives each app), the share folder, and the files of finished runs.
 */
public class TempImageStore {
    /**
     * Files of finished runs by key, deleted at the next drain when they lie in the temp folders.
     */
    public static final Map<String, String[]> stored = new HashMap<>();

    public static boolean prepareFiles(Context context) {
        File head = new File(context.getFilesDir(), "projection_head");
        try {
            return makeDirs(getTempDir("previews")) && makeDirs(getTempDir("panoramas"))
                    && makeDirs(head.getParentFile()) && (head.exists() || head.createNewFile());
        } catch (IOException e) {
            return false;
        }
    }

    public static File getTempDir(String name) {
        return new File(System.getProperty("java.io.tmpdir"), name);
    }

    public static boolean makeDirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    // "a/b/pano.1.jpg" gives "pano.1".
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    // "a/b/pano.1.jpg" gives ".jpg"; a name without a dot gives "".
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return (dot > 0) ? name.substring(dot) : "";
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
    }

    // The name MediaStore gives the image, or the file name when it has no entry for it.
    public static String getDisplayName(String path, Context context) {
        try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        }
        return new File(path).getName();
    }

    public static Uri getContentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static void store(String key, String[] files) {
        synchronized (stored) {
            stored.put(key, files);
        }
    }

    public static void clearStale(Context context) {
        Path root = context.getCacheDir().toPath().toAbsolutePath().normalize();
        List<String[]> runs;
        synchronized (stored) {
            runs = new ArrayList<>(stored.values());
            stored.clear();
        }
        for (String[] files : runs) {
            if (files == null) continue;
            for (String path : files) {
                if (Paths.get(path).toAbsolutePath().normalize().startsWith(root))
                    new File(path).delete();
            }
        }
    }
}
