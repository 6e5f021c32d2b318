/*
 * Shows a bitmap fitted and centred in the view, then lets the user pinch-zoom between minZoom and
 * maxZoom and drag the zoomed image without opening gaps at its edges. All drawing goes through
 * imageMatrix with ScaleType.MATRIX. setImageBitmap records the bitmap size, and onMeasure turns
 * it into the fit-and-centre matrix plus the pan limits offsetX/Y, scaledImageWidth/Height and
 * minTransX/Y. The touch listener and ScaleListener then post translations and scales onto that
 * matrix, clamped with those limits. touchMode is 0 when idle, 1 while dragging and 2 while
 * scaling; a touch that moves under 3 px between down and up counts as a click.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class MultiTouchImageView extends AppCompatImageView {
    public Context context;
    /**
     * Bitmap size in pixels, set by setImageBitmap and used by onMeasure to compute the fit scale.
     */
    public float imageHeight, imageWidth;
    public float viewWidth, viewHeight;
    /**
     * Size of the fitted image in view pixels at zoomScale 1; one of the two always equals the
     * view size.
     */
    public float scaledImageWidth, scaledImageHeight;
    public float minZoom, maxZoom;
    /**
     * Zoom relative to the fitted size, kept within [minZoom, maxZoom] and reset to 1 by every
     * onMeasure.
     */
    public float zoomScale;
    public Matrix imageMatrix = new Matrix();
    public int touchMode = 0;
    /**
     * Half of the empty space on each axis after fitting, used to centre the image and to derive
     * minTransX/Y.
     */
    public float offsetY;
    public float offsetX;
    /**
     * Pan limit: while the image is clamped on an axis, its translation stays within [-minTransX,
     * 0] or [-minTransY, 0].
     */
    public float minTransX;
    public float minTransY;

    public float[] matrixValues;
    public PointF lastTouchPoint = new PointF();
    public PointF downTouchPoint = new PointF();
    public ScaleGestureDetector scaleDetector;

    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        super.setClickable(true);
        this.context = context;
        minZoom = 1f;
        maxZoom = 4f;
        zoomScale = 1f;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Placeholder translation until onMeasure replaces the matrix with the fit-and-centre one.
        imageMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // MATRIX scale type makes the view draw through imageMatrix rather than its own fitting.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first, so a pinch is recognised even while
                // the drag logic below runs.
                scaleDetector.onTouchEvent(event);
                // The current translation is read so the drag can be clamped against the pan
                // limits.
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                PointF touchPoint = new PointF(event.getX(), event.getY());
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchPoint.set(event.getX(), event.getY());
                        downTouchPoint.set(lastTouchPoint);

                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves are ignored while scaling (mode 2) or after a second finger lifts
                        // (mode 0), so the image does not jump when a pinch ends.
                        if (touchMode == 1) {
                            float dx = touchPoint.x - lastTouchPoint.x;
                            float dy = touchPoint.y - lastTouchPoint.y;
                            // from the scaling we get the final image height and width
                            // with those we can calculate when the image matrix has to stop translating
                            // that is left -> zero,    right -> width-scaledImageWidth
                            //            top->zero, bottom -> height-scaledImageHeight
                            float fixTransX = Math.round(scaledImageWidth * zoomScale);
                            float fixTransY = Math.round(scaledImageHeight * zoomScale);
                            // If the zoomed width is still narrower than the view, only vertical
                            // panning is allowed; if the height is, only horizontal.
                            if (fixTransX < viewWidth) {
                                dx = 0;
                                // Keeps y within [-minTransY, 0]; for example, with y = -100 and
                                // dy = 150 the sum 50 exceeds 0, so dy becomes 100 and y lands
                                // exactly on 0.
                                dy = y + dy > 0 ? -y : (y + dy < -minTransY ? -(y + minTransY) : dy);
                            } else if (fixTransY < viewHeight) {
                                dx = x + dx > 0 ? -x : (x + dx < -minTransX ? -(x + minTransX) : dx);
                                dy = 0;
                            } else {
                                dx = x + dx > 0 ? -x : (x + dx < -minTransX ? -(x + minTransX) : dx);
                                dy = y + dy > 0 ? -y : (y + dy < -minTransY ? -(y + minTransY) : dy);
                            }
                            imageMatrix.postTranslate(dx, dy);
                            // The reference point advances only after a move is applied, so the
                            // next delta is measured from here.
                            lastTouchPoint.set(touchPoint.x, touchPoint.y);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        int xDiff = (int) Math.abs(touchPoint.x - downTouchPoint.x);
                        int yDiff = (int) Math.abs(touchPoint.y - downTouchPoint.y);
                        // A release within 3 px of the down point on both axes is treated as a
                        // tap.
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;
                    // Lifting one finger of a pinch ends dragging until the next ACTION_DOWN.
                    case MotionEvent.ACTION_POINTER_UP:
                        touchMode = 0;
                        break;
                }
                // The matrix is reapplied after every event because postTranslate only changes
                // this object.
                setImageMatrix(imageMatrix);
                invalidate();
                return true;
            }
        });
    }

    /**
     * Every measure pass rebuilds the matrix from scratch, so zoom returns to 1 and any panning is
     * dropped.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Fit to screen.
        float scale;
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        // The smaller ratio fits the whole bitmap; for example, a 2000x1000 bitmap in a 1000x1000
        // view gives scaleX 0.5 and scaleY 1, so the scale is 0.5.
        scale = Math.min(scaleX, scaleY);
        imageMatrix.setScale(scale, scale);
        setImageMatrix(imageMatrix);
        zoomScale = 1;

        // Center the image
        float redundantYSpace = viewHeight - (scale * imageHeight);
        float redundantXSpace = viewWidth - (scale * imageWidth);
        // In that example the fitted image is 1000x500, so offsetY is (1000 - 500) / 2 = 250 and
        // offsetX is 0.
        offsetY = redundantYSpace / 2;
        offsetX = redundantXSpace / 2;

        imageMatrix.postTranslate(offsetX, offsetY);
        scaledImageWidth = viewWidth - offsetX * 2;
        scaledImageHeight = viewHeight - offsetY * 2;
        // With offsetX 0 and a 1000 px view, minTransX is 1000 * (zoomScale - 1); at zoomScale 2
        // it is 1000, so x stays in [-1000, 0] for a 2000 px wide image.
        minTransX = viewWidth * zoomScale - viewWidth - offsetX * 2 * zoomScale;
        minTransY = viewHeight * zoomScale - viewHeight - offsetY * 2 * zoomScale;
        setImageMatrix(imageMatrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap keeps the previous dimensions.
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }

    /**
     * Takes effect on the next scale event; a zoom already above the new maximum is pulled down to
     * it then.
     */
    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Mode 2 stops the touch listener from also dragging while the pinch lasts.
            touchMode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is limited to [0.95, 1.05], so each event changes the zoom by
            // at most 5 percent.
            float scale = (float) Math.min(Math.max(.95f, detector.getScaleFactor()), 1.05);
            float origScale = zoomScale;
            zoomScale *= scale;
            // The step is recomputed so the matrix lands exactly on the limit; for example,
            // zoomScale 3.9 times 1.05 gives 4.095, so zoomScale becomes 4 and scale becomes 4 /
            // 3.9, about 1.026.
            if (zoomScale > maxZoom) {
                zoomScale = maxZoom;
                scale = maxZoom / origScale;
            } else if (zoomScale < minZoom) {
                zoomScale = minZoom;
                scale = minZoom / origScale;
            }
            // The limits grow with the zoom and are refreshed before any clamping below uses them.
            minTransX = viewWidth * zoomScale - viewWidth - offsetX * 2 * zoomScale;
            minTransY = viewHeight * zoomScale - viewHeight - offsetY * 2 * zoomScale;
            // While the zoomed image still fits the view on at least one axis, it scales about the
            // view centre to stay centred there. Once it overflows both axes, it scales about the
            // fingers' focus point.
            if (scaledImageWidth * zoomScale <= viewWidth || scaledImageHeight * zoomScale <= viewHeight) {
                imageMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
                // Only zooming out can pull an edge inside the view, so only then is the
                // translation corrected.
                if (scale < 1) {
                    imageMatrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    float fixTransX = Math.round(scaledImageWidth * zoomScale);
                    // When the width still fits, only y needs correcting; otherwise the
                    // overflowing x is pulled back within [-minTransX, 0].
                    if (fixTransX < viewWidth) {
                        if (y < -minTransY)
                            imageMatrix.postTranslate(0, -(y + minTransY));
                        else if (y > 0)
                            imageMatrix.postTranslate(0, -y);
                    } else {
                        if (x < -minTransX)
                            imageMatrix.postTranslate(-(x + minTransX), 0);
                        else if (x > 0)
                            imageMatrix.postTranslate(-x, 0);
                    }
                }
            } else {
                imageMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
                imageMatrix.getValues(matrixValues);
                float x = matrixValues[Matrix.MTRANS_X];
                float y = matrixValues[Matrix.MTRANS_Y];
                // Both axes are clamped after a zoom-out about the focus, since either edge may
                // have moved inward.
                if (scale < 1) {
                    if (x < -minTransX)
                        imageMatrix.postTranslate(-(x + minTransX), 0);
                    else if (x > 0)
                        imageMatrix.postTranslate(-x, 0);
                    if (y < -minTransY)
                        imageMatrix.postTranslate(0, -(y + minTransY));
                    else if (y > 0)
                        imageMatrix.postTranslate(0, -y);
                }
            }
            return true;
        }
    }
}
