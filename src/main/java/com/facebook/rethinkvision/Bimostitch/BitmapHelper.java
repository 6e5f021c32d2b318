package com.facebook.rethinkvision.Bimostitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
    /**
     * Decodes with the smallest power-of-two sample size that brings width x height to at most
     * maxPixels; null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, double maxPixels, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sampleSize = 1;
        while ((double) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxPixels)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }
}
