package com.customphotoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import scroll.ScrollerCompat;

/**
 * ImageView that fits its picture in the view; pinch and double tap zoom it, a drag moves it and
 * a fling lets it glide on.
 */
public class PhotoView extends ImageView {
    static final float MIN_SCALE = 1f, MID_SCALE = 2f, MAX_SCALE = 4f;

    // baseMatrix fits the drawable in the view, suppMatrix holds the user's zoom and drag
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private FlingRunnable flingRunnable;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // the factor is cut so that the zoom stays between MIN_SCALE and MAX_SCALE
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // each double tap steps the zoom min -> mid -> max -> min
                float scale = getScale();
                if (scale < MID_SCALE) {
                    setScale(MID_SCALE, e.getX(), e.getY());
                } else if (scale < MAX_SCALE) {
                    setScale(MAX_SCALE, e.getX(), e.getY());
                } else {
                    setScale(MIN_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flingRunnable = new FlingRunnable(getContext());
                flingRunnable.fling((int) velocityX, (int) velocityY);
                ViewCompat.postOnAnimation(PhotoView.this, flingRunnable);
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // the matrix does the fitting, so the scale type stays MATRIX
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void setScale(float scale, float focusX, float focusY) {
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /**
     * The drawable's bounds on the view, or null without a drawable.
     */
    public RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    private void resetMatrix() {
        if (suppMatrix == null) {
            // ImageView's constructor sets an android:src drawable before the fields exist
            return;
        }
        cancelFling();
        suppMatrix.reset();
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    // Keeps the picture on the view: centred along a side where it is smaller than the view,
    // otherwise with no gap at either edge.
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            suppMatrix.postTranslate(edgeShift(rect.left, rect.right, viewWidth), edgeShift(rect.top, rect.bottom, viewHeight));
            getDisplayRect();
        }
        setImageMatrix(drawMatrix);
    }

    private static float edgeShift(float start, float end, int viewSize) {
        if (end - start <= viewSize) {
            return (viewSize - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    private void cancelFling() {
        if (flingRunnable != null) {
            flingRunnable.scroller.forceFinished(true);
            flingRunnable = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelFling();
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private class FlingRunnable implements Runnable {
        final ScrollerCompat scroller;
        int currentX, currentY;

        FlingRunnable(Context context) {
            scroller = ScrollerCompat.getScroller(context);
        }

        // The scroller's position is how far the picture's left/top edge lies before the view's.
        void fling(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int maxX = rect.width() > viewWidth ? Math.round(rect.width() - viewWidth) : startX;
            int maxY = rect.height() > viewHeight ? Math.round(rect.height() - viewHeight) : startY;
            int minX = rect.width() > viewWidth ? 0 : startX;
            int minY = rect.height() > viewHeight ? 0 : startY;
            currentX = startX;
            currentY = startY;
            scroller.fling(startX, startY, -velocityX, -velocityY, minX, maxX, minY, maxY, 0, 0);
        }

        @Override
        public void run() {
            if (!scroller.isFinished() && scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();
                currentX = newX;
                currentY = newY;
                ViewCompat.postOnAnimation(PhotoView.this, this);
            }
        }
    }
}
