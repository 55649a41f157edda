/*
 * Provides a helper that crops bitmaps into circles; the view class itself adds nothing to its
 * base image view.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view for round pictures. The rounding itself is done on bitmaps by getRoundedBitmap.
 */
public class RoundImageView extends AppCompatImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a new size x size bitmap holding the source scaled to cover the square (centred,
     * aspect ratio kept) and clipped to a circle; outside the circle it is transparent. The source
     * is left untouched, so callers may recycle it afterwards. Null in gives null out; a size of
     * 0 or less uses the source's shorter side.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int size) {

        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (size <= 0)
            size = Math.max(1, Math.min(width, height));

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        // Centre-crop: scale so the shorter side fills the square, then centre the longer one
        float scale = (float) size / Math.min(width, height);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 200 × 100 source at size 50. The scale is 0.5, giving 100 × 50, and the x
        // shift is (50 − 100) / 2 = −25, which centres the wider side. The y shift is 0.
        matrix.postTranslate((size - width * scale) / 2f, (size - height * scale) / 2f);

        // CLAMP only matters at the edges; the centre-crop already covers the whole circle.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        float radius = size / 2f;
        // Only the pixels inside the circle are painted from the shader; the rest of the new
        // ARGB_8888 bitmap keeps its transparent start.
        canvas.drawCircle(radius, radius, radius, paint);

        return output;
    }

}
