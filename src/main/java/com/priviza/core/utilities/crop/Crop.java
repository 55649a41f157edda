/*
 * Wraps the library's crop builder so that a caller sets up a request with chained calls and then
 * launches it from a fragment. Each setter either changes the wrapped builder or stores the asPng
 * flag, and it returns the same object. start must come last, because the intent is taken from the
 * builder's state at that moment and the flag is added to it only then.
 */
package com.priviza.core.utilities.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Builder for an image crop request. The cropping screen is CropImageActivity of the android-crop
 * library (com.soundcloud.android.crop); the result comes back to the fragment's
 * onActivityResult with the given request code, RESULT_OK meaning the destination was written.
 */
public class Crop {

    /**
     * Intent extra carrying the asPng flag. The library ignores it and always writes JPEG.
     */
    public static final String EXTRA_AS_PNG = "as_png";

    private final com.soundcloud.android.crop.Crop crop;
    private boolean asPng;

    private Crop(Uri source, Uri destination) {
        // One library builder is made per request and holds the source and destination; the later
        // setters only add to it.
        crop = com.soundcloud.android.crop.Crop.of(source, destination);
    }

    /**
     * Crops source into destination.
     */
    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * Largest output size in pixels; bigger crops are scaled down.
     */
    public Crop withMaxSize(int width, int height) {
        crop.withMaxSize(width, height);
        return this;
    }

    /**
     * Fixes the crop frame to a square.
     */
    public Crop asSquare() {
        crop.asSquare();
        return this;
    }

    public Crop asPng(boolean asPng) {
        // Only stored here; start copies it into the intent, so a call made after start has no
        // effect on that request.
        this.asPng = asPng;
        return this;
    }

    /**
     * Opens the crop screen for the fragment. The support library only passes request codes of
     * up to 16 bits to fragments.
     */
    public void start(Activity activity, Fragment fragment, int requestCode) {
        Intent intent = crop.getIntent(activity);
        intent.putExtra(EXTRA_AS_PNG, asPng);
        // The fragment starts the request, so the result is delivered to it rather than to the
        // activity; the activity is used only to build the intent.
        fragment.startActivityForResult(intent, requestCode);
    }

}
