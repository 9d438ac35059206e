package com.obralix.andlocalmusic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes artwork bytes at about the size they are shown.
 */
public class BitmapUtils {

    /**
     * Returns null when the bytes are not an image.
     */
    public static Bitmap loadBitmap(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Halve the size while the image stays at least as large as asked
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
