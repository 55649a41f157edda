/*
 * Helpers that decode image bytes at a reduced size and rotate bitmaps.
 */
package com.priviza.core.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Bitmap decoding and rotation helpers.
 */
public class ImageTools {

    /**
     * Decodes encoded image bytes (JPEG, PNG, ...) at about the requested size. The image is
     * subsampled by a power of two while both sides stay at least the requested size, so the
     * aspect ratio is kept and the result is never smaller than asked. A requested side of 0 or
     * less decodes at full size.
     * Returns null for null or undecodable data. An empty array throws IllegalArgumentException:
     * PatientDashboard reads an empty profile picture file and relies on the exception to show its
     * default avatar.
     */
    public static Bitmap createBitmap(byte[] data, int reqWidth, int reqHeight) {

        if (data == null)
            return null;
        if (data.length == 0)
            throw new IllegalArgumentException("No image data");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            // Read only the dimensions first
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight. Non-positive sizes mean the data is not an image, so null is returned
            // before a full decode is tried.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0)
                return null;

            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }

        // Without a requested size, inSampleSize stays 1 and the image is decoded at full size. A
        // decode failure returns null here.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Largest power of two that keeps both sides at or above the requested ones.
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {

        int inSampleSize = 1;
        // Example: a 4000 × 3000 image asked at 500 × 500. Step 2 gives 2000 × 1500 and step 4
        // gives 1000 × 750, both accepted. Step 8 would give 500 × 375, whose height is too small,
        // so the result is 4.
        while ((width / (inSampleSize * 2)) >= reqWidth && (height / (inSampleSize * 2)) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Returns a copy rotated clockwise by the given degrees. Null gives null, and a rotation that
     * is a multiple of 360 returns the same bitmap.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {

        if (bitmap == null)
            return null;
        // Also covers −360 and 720, since % keeps the sign and gives 0 for any multiple of 360.
        if (degrees % 360 == 0)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotations other than multiples of 180 swap width and height. The filter flag smooths the
        // resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

}
