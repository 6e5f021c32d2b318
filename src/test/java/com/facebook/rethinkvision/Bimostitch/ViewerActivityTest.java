/*
 * Checks ViewerActivity with Robolectric: opening a photo by path, switching between the flat
 * image view and the panorama view on reload, keeping the shown bitmap alive through a rotation
 * and a paused reload, hiding and showing the action bar, and reporting unreadable files. The
 * helpers build a Photo Sphere JPEG, open the activity on a file, and wait until loading ends. Two
 * further tests call PanoramaInfo and BitmapHelper directly, without an activity.
 */
package com.facebook.rethinkvision.Bimostitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.panorama.XmpReader;
import host.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActivityTest {
    /**
     * All photos for these tests are written to the "viewer" folder under the app's files folder.
     */
    private final File dir = new File(Host.app().getFilesDir(), "viewer");

    // A 200x100 photo tagged as the crop at (100, 50) of a 400x200 Photo Sphere panorama.
    private File taggedPanorama() throws Exception {
        // The tagged panorama starts from a plain 200x100 red JPEG made by Photos.jpeg.
        byte[] jpeg = Files.readAllBytes(Photos.jpeg(dir, "plain.jpg", 200, 100, Color.RED).toPath());
        byte[] xmp = ("http://ns.adobe.com/xap/1.0/\0<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                + " xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:UsePanoramaViewer=\"True\""
                + " GPano:FullPanoWidthPixels=\"400\" GPano:FullPanoHeightPixels=\"200\""
                + " GPano:CroppedAreaImageWidthPixels=\"200\" GPano:CroppedAreaImageHeightPixels=\"100\""
                + " GPano:CroppedAreaLeftPixels=\"100\" GPano:CroppedAreaTopPixels=\"50\"/></rdf:RDF></x:xmpmeta>")
                .getBytes(StandardCharsets.UTF_8);
        // An APP1 segment is spliced in right after the two-byte SOI marker, and the rest of the
        // JPEG follows unchanged. The two length bytes are big-endian and count themselves, hence
        // xmp.length + 2.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xE1, (byte) ((xmp.length + 2) >> 8), (byte) (xmp.length + 2)});
        out.write(xmp);
        out.write(jpeg, 2, jpeg.length - 2);
        File file = new File(dir, "tagged.jpg");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static ViewerActivity open(File photo) throws Exception {
        // The photo's path travels in the extra named "progress reports", the key the activity
        // reads it from.
        Intent intent = new Intent(Host.app(), ViewerActivity.class).putExtra("progress reports", photo.getPath());
        ViewerActivity activity = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        waitForLoad(activity);
        return activity;
    }

    private static void waitForLoad(ViewerActivity activity) throws Exception {
        // Loading counts as done once the progress bar stops being visible. Host.runUntil gives up
        // after 60 s and returns false, which fails the assert.
        assertTrue(Host.runUntil(() -> activity.progressBar.getVisibility() != View.VISIBLE));
    }

    @Test
    public void aPanoramaSwitchesToThePanoramaViewOnReload() throws Exception {
        // The first load shows the photo flat at its own 200-pixel width, even though it carries
        // panorama tags.
        ViewerActivity activity = open(taggedPanorama());
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(200, ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap().getWidth());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        waitForLoad(activity);
        // After a reload the panorama view shows a 400x200 canvas, the full panorama size from the
        // tags.
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(View.VISIBLE, activity.panoramaView.getVisibility());
        Bitmap canvas = ((BitmapDrawable) activity.panoramaView.getDrawable()).getBitmap();
        assertEquals(400, canvas.getWidth());
        assertEquals(200, canvas.getHeight());
        // Pixel (20, 20) lies outside the crop, which covers x 100..300 and y 50..150, so its
        // alpha is 0. Pixel (200, 100) lies inside the crop and is strongly red.
        assertEquals(0, canvas.getPixel(20, 20) >>> 24);
        assertTrue(((canvas.getPixel(200, 100) >> 16) & 0xFF) > 200);

        // A second reload toggles back to the flat view.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        waitForLoad(activity);
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.panoramaView.getVisibility());
    }

    @Test
    public void thePhotoStaysShownAcrossARotationAndAReloadWhilePaused() throws Exception {
        Intent intent = new Intent(Host.app(), ViewerActivity.class)
                .putExtra("progress reports", taggedPanorama().getPath());
        ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class, intent).setup();
        // recreate stands in for a rotation. The new activity must get its drawable back before
        // loading is awaited.
        controller.recreate();
        ViewerActivity activity = controller.get();
        assertTrue(Host.runUntil(() -> activity.imageView.getDrawable() != null));
        waitForLoad(activity);

        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        // While paused, the reload must still replace currentBitmap, and the bitmap on screen must
        // not be recycled, since it may still be drawn.
        controller.pause();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        assertTrue(Host.runUntil(() -> activity.currentBitmap != shown));
        assertFalse(shown.isRecycled());
        controller.resume();
        waitForLoad(activity);
        assertEquals(View.VISIBLE, activity.panoramaView.getVisibility());
    }

    @Test
    public void theBarHidesAfterFiveSecondsAndATouchBringsItBack() throws Exception {
        ViewerActivity activity = open(Photos.jpeg(dir, "plain.jpg", 200, 100, Color.RED));
        assertTrue(activity.getSupportActionBar().isShowing());
        // Five seconds of main-looper idling run the bar's hide timer.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10) on the root layout shows the bar again.
        activity.findViewById(R.id.constraint_layout).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void anUnreadableFileShowsLoadingFailed() throws Exception {
        File text = new File(dir, "notes.jpg");
        dir.mkdirs();
        // A text file with a .jpg name cannot be decoded, so the activity toasts loading_failed.
        Files.writeString(text.toPath(), "no photo");
        open(text);
        assertEquals(Host.app().getString(R.string.loading_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panoramaInfoComesFromThePhotoSphereTags() throws Exception {
        ViewerActivity.PanoramaInfo info = new ViewerActivity.PanoramaInfo(XmpReader.readMetadata(taggedPanorama().getPath()));
        assertTrue(info.usePanorama);
        assertEquals(400, info.fullWidth);
        assertEquals(200, info.fullHeight);
        assertEquals(200, info.croppedWidth);
        assertEquals(100, info.croppedHeight);
        assertEquals(100, info.croppedLeft);
        assertEquals(50, info.croppedTop);

        File plain = Photos.jpeg(dir, "plain.jpg", 200, 100, Color.RED);
        // An untagged photo has no XMP, so readMetadata returns null. PanoramaInfo built from null
        // marks usePanorama false and sets its sizes to -1.
        assertNull(XmpReader.readMetadata(plain.getPath()));
        ViewerActivity.PanoramaInfo untagged = new ViewerActivity.PanoramaInfo(XmpReader.readMetadata(plain.getPath()));
        assertFalse(untagged.usePanorama);
        assertEquals(-1, untagged.fullWidth);
    }

    @Test
    public void decodingSamplesDownByPowersOfTwo() throws Exception {
        File photo = Photos.jpeg(dir, "big.jpg", 400, 300, Color.BLUE);
        // The limit is a pixel count. The 400x300 photo has 120,000 pixels. Halving gives 200x150
        // = 30,000, which fits a limit of 30,000 exactly. A limit of 29,999 forces a quarter,
        // 100x75.
        Bitmap half = BitmapHelper.decodeSampledBitmap(photo.getPath(), 30_000, Bitmap.Config.ARGB_8888);
        assertEquals(200, half.getWidth());
        assertEquals(150, half.getHeight());
        Bitmap quarter = BitmapHelper.decodeSampledBitmap(photo.getPath(), 29_999, Bitmap.Config.ARGB_8888);
        assertEquals(100, quarter.getWidth());
        // A limit equal to the full pixel count keeps the original 400 width.
        assertNotNull(BitmapHelper.decodeSampledBitmap(photo.getPath(), 120_000, Bitmap.Config.ARGB_8888));
        assertEquals(400, BitmapHelper.decodeSampledBitmap(photo.getPath(), 120_000, Bitmap.Config.ARGB_8888).getWidth());
        // A missing file yields null rather than an exception.
        assertNull(BitmapHelper.decodeSampledBitmap(new File(dir, "none.jpg").getPath(), 30_000, Bitmap.Config.ARGB_8888));
    }
}
