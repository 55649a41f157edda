/*
 * Turns an image file's EXIF orientation tag into a clockwise angle in degrees, so that the image
 * can be shown or cropped upright.
 */
package com.priviza.core.utilities.crop;

import android.media.ExifInterface;

import java.io.File;

/**
 * EXIF helpers for images read from files.
 */
public class CropUtil {

    /**
     * Clockwise rotation (0, 90, 180 or 270) that the file's EXIF orientation asks for. Mirrored
     * orientations are not handled. Returns 0 for a null or missing file, a file without EXIF
     * data, or any read error.
     */
    public static int getExifRotation(File imageFile) {

        // This check runs first, so a null or missing file returns 0 without opening
        // ExifInterface.
        if (imageFile == null || !imageFile.exists())
            return 0;

        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // A file with no orientation tag reads as ORIENTATION_UNDEFINED and falls to default,
            // giving 0; a tag of ORIENTATION_ROTATE_90 gives 90.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure to open or parse the file is swallowed, so callers never see an
            // exception and just leave the image unrotated.
            return 0;
        }
    }

}
