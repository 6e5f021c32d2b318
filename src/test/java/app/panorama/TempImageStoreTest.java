/*
 * Checks that clearStale deletes a stored path only when its normalized form lies under the cache
 * directory, so a path that climbs out with ".." is kept.
 */
package app.panorama;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TempImageStoreTest {
    @Test
    public void clearStaleDeletesStoredFilesInTheTempFoldersOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This folder lies under the cache here, as java.io.tmpdir does, so the file is deleted.
        File temp = new File(TempImageStore.getTempDir("camera"), "shot.jpg");
        File photo = new File(context.getFilesDir(), "photo.jpg");
        // Spelled under the cache but normalizing to the files directory, so the normalized
        // startsWith check keeps it.
        File sneaky = new File(context.getCacheDir(), "../files/sneaky.jpg");
        TempImageStore.makeDirs(temp.getParentFile());
        // Creates the files directory, which photo and sneaky both need before createNewFile.
        TempImageStore.makeDirs(photo.getParentFile());
        assertTrue(temp.createNewFile() && photo.createNewFile() && sneaky.createNewFile());
        TempImageStore.store("temp_img", new String[]{temp.getPath(), photo.getPath(), sneaky.getPath()});
        TempImageStore.clearStale(context);
        assertFalse(temp.exists());
        assertTrue(photo.exists());
        assertTrue(sneaky.exists());
    }
}
