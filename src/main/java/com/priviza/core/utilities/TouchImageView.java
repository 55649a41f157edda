/*
 * Shows an image that can be pinched to zoom and dragged, with a tap still reported as a click.
 * One Matrix holds the image's scale and position. fitImage resets it whenever the drawable or the
 * view size changes; the scale gesture and the one-finger drag add changes to it, and every change
 * passes through keepInside, which pulls the image back into bounds and applies the matrix. zoom
 * tracks the scale relative to the fitted size, so it must be reset together with the matrix.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that starts with the image fitted and centred, and can be zoomed with two fingers
 * (up to MAX_ZOOM times the fitted size) and dragged with one. The image is kept centred along an
 * axis where it is smaller than the view, and its edges never move inside the view otherwise.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 5f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private final PointF lastTouch = new PointF();
    /**
     * 1 means the fitted size; onScale keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    /**
     * Set once a move goes beyond one pixel, so the release after a drag is not taken for a tap.
     */
    private boolean dragged;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is applied relative to the current zoom after clamping.
                // For example, at a zoom of 4.5 a gesture factor of 1.5 would give 6.75. That is
                // clamped to 5, so the matrix is scaled by 5 / 4.5, about 1.11, around the
                // fingers' focus.
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                float factor = newZoom / zoom;
                zoom = newZoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
        // While the view has no size yet, this returns early; onSizeChanged fits the image once
        // the layout has run.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from the ImageView constructor, before init has run
        if (matrix != null)
            fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so it can track pinches while the switch
        // below handles drags and taps.
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                dragged = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the drag from the finger that stays down
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouch.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch in progress, so a pinch never moves the
                // image twice.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - lastTouch.x;
                    float dy = event.getY() - lastTouch.y;
                    if (Math.abs(dx) > 1 || Math.abs(dy) > 1)
                        dragged = true;
                    matrix.postTranslate(dx, dy);
                    keepInside();
                }
                // Updated on every move, even during a pinch, so the drag resumes without a jump
                // when a finger lifts.
                lastTouch.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!dragged)
                    performClick();
                break;
        }
        // All events are consumed, so parent views do not receive this view's touches.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Scales the image to fit the view, centres it and resets the zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Before layout or without an image of known size there is nothing to fit, and the matrix
        // is left as it was.
        if (matrix == null || drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;

        // The smaller ratio fits the whole image inside the view. For example, a 1000 × 500 image
        // in a 500 × 500 view gets a scale of 0.5 and is moved down by 125 to centre it.
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f, (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back so it is centred where it is smaller than the view and covers the
     * view where it is larger, then applies the matrix.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;

        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Maps the image's own bounds through the matrix to get where it now sits on screen.
        matrix.mapRect(bounds);

        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Returns the shift along one axis. Example with a view size of 100: an image from 40 to 100
     * (size 60) moves by 20 − 40 = −20, to 20–80. An image from 10 to 210 moves by −10. An image
     * from −110 to 90 moves by +10.
     */
    private static float correction(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize)
            return (viewSize - size) / 2f - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }

}
