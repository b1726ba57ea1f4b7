/*
 * Lays pages out in one column at fixed sizes and puts all zoom and pan in a matrix that
 * dispatchDraw applies to the children, so layout positions stay unscaled. Touches never reach the
 * children: the scale detector sees every event, and the gesture detector gets them only while no
 * pinch is running. Each pinch or drag goes through matrixChanged, which clamps the translation to
 * the content and names the visible pages. A restored matrix or a requested page waits for
 * onLayout, because the clamping and the visibility test need child positions.
 */
package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical stack of page views, each laid out at its minimum size. Pinch zoom and pan change a
 * matrix applied when drawing, never the layout, and every change is reported with the first and
 * last child that show. A single tap is reported in the tapped page's own units: PDF points from
 * the page's lower left corner, y growing upward, as getHyperlinkRect makes link rects.
 */
public class ZoomableLinearLayout extends LinearLayout {

    /**
     * The matrix passed is this layout's own object, which later gestures keep changing.
     */
    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix, int firstVisibleChild, int lastVisibleChild);
    }

    public interface OnSingleTapListener {
        void onTap(PointF position, int pageIndex);
    }

    /**
     * Zoom stays between 1, the laid-out size, and this value.
     */
    private static final float MAX_SCALE = 5.0f;

    private final Matrix matrix = new Matrix();
    /**
     * Kept in step with the matrix's scale so onScale can clamp the total without reading it back;
     * the clamp in matrixChanged uses it too.
     */
    private float scaleFactor = 1.0f;
    private OnMatrixChangedListener onMatrixChangedListener;
    private OnSingleTapListener onSingleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * A page to bring to the top once the pages are laid out, or -1. Set before the first layout.
     */
    public int pendingPageIndex = -1;
    /**
     * Set when a report is owed but must wait for the children to have positions.
     */
    private boolean pendingReport;

    public ZoomableLinearLayout(Context context) {
        this(context, null);
    }

    public ZoomableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // For example, at scale 4 a pinch step of 1.5 would give 6, which is clamped to 5,
                // so the matrix is scaled by 1.25 around the fingers' focus.
                float newScale = Math.max(1.0f, Math.min(MAX_SCALE, scaleFactor * detector.getScaleFactor()));
                float change = newScale / scaleFactor;
                scaleFactor = newScale;
                matrix.postScale(change, change, detector.getFocusX(), detector.getFocusY());
                matrixChanged();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to deliver scrolls and taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are the previous position minus the current one, so they are
                // negated to move the content with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                matrixChanged();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapped(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        onMatrixChangedListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        onSingleTapListener = listener;
    }

    public float[] getMatrixValues() {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    /** Takes back a position from getMatrixValues and getScaleFactor; null values are ignored. */
    public void restoreMatrix(float[] values, float scaleFactor) {
        if (values == null) {
            return;
        }
        matrix.setValues(values);
        this.scaleFactor = scaleFactor;
        // The report waits for the next layout, when the children have positions to clamp against.
        pendingReport = true;
        requestLayout();
        invalidate();
    }

    /** Puts view in place of the child at index. */
    public void replaceView(View view, int index) {
        removeViewAt(index);
        addView(view, index);
    }

    /** Lays out and draws the pages again; may be called from any thread. */
    public void refresh() {
        post(() -> {
            requestLayout();
            invalidate();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each page keeps its base size, however large its drawable; zoom is applied in drawing.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getMinimumWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getMinimumHeight(), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Pages stack from the top padding with no gravity or margins: heights 800 and 600
            // give tops 0 and 800 and a content bottom of 1400.
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
        if (pendingPageIndex >= 0 && pendingPageIndex < getChildCount()) {
            View page = getChildAt(pendingPageIndex);
            pendingPageIndex = -1;
            // Replaces any pan so the page's top sits at the view's top at the current zoom; a
            // page at 800 with scale 2 needs a shift of -1600. matrixChanged may pull it back when
            // the pages below cannot fill the view.
            matrix.setScale(scaleFactor, scaleFactor);
            matrix.postTranslate(0, -page.getTop() * scaleFactor);
            pendingReport = true;
        }
        // With no children the report stays pending for a later layout.
        if (pendingReport && getChildCount() > 0) {
            pendingReport = false;
            matrixChanged();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children never receive touches; every gesture is handled here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Pan and tap are held back during a pinch so two fingers do not also drag the pages.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring keep the matrix confined to the children's drawing.
        canvas.save();
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /** Keeps the pages covering the view where they can, then reports the change. */
    private void matrixChanged() {
        float[] values = getMatrixValues();
        float contentWidth = 0;
        float contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth = Math.max(contentWidth, getChildAt(i).getRight());
            contentHeight = Math.max(contentHeight, getChildAt(i).getBottom());
        }
        // Translation is held within [min, 0]: with a view width of 1000, content of 1000 and
        // scale 2, min is -1000, so a pan to -1200 stops at -1000 and one to +50 stops at 0.
        // Content smaller than the view stays pinned at the left or top.
        float minX = Math.min(0, getWidth() - contentWidth * scaleFactor);
        float minY = Math.min(0, getHeight() - contentHeight * scaleFactor);
        float dx = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
        float dy = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
        matrix.postTranslate(dx, dy);
        invalidate();

        if (onMatrixChangedListener == null) {
            return;
        }
        // A page is visible when its mapped bottom lies below the view's top and its mapped top
        // above the view's bottom; since the pages are stacked, first and last bound one unbroken
        // run.
        int first = -1;
        int last = -1;
        float[] edges = new float[4];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            edges[0] = 0;
            edges[1] = child.getTop();
            edges[2] = 0;
            edges[3] = child.getBottom();
            matrix.mapPoints(edges);
            if (edges[3] > 0 && edges[1] < getHeight()) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // Nothing is reported while no page is on screen.
        if (first >= 0) {
            onMatrixChangedListener.onMatrixChanged(matrix, first, last);
        }
    }

    private void tapped(float x, float y) {
        if (onSingleTapListener == null) {
            return;
        }
        // The inverse turns the touch point back into unscaled layout coordinates for the hit
        // test.
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] point = { x, y };
        inverse.mapPoints(point);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Bounds are half-open, so a point on the edge between two pages goes to the lower
            // page.
            if (point[1] < child.getTop() || point[1] >= child.getBottom()
                    || point[0] < child.getLeft() || point[0] >= child.getRight()) {
                continue;
            }
            float localX = point[0] - child.getLeft();
            float localY = point[1] - child.getTop();
            // A page view knows its page's size in points; any other child counts in pixels.
            float pageWidth = child.getWidth();
            float pageHeight = child.getHeight();
            // A pointWidth above 0 marks a page view whose size in points is known.
            if (child instanceof MinSizeView && ((MinSizeView) child).pointWidth > 0) {
                pageWidth = ((MinSizeView) child).pointWidth;
                pageHeight = ((MinSizeView) child).pointHeight;
            }
            float pageX = localX * pageWidth / child.getWidth();
            // Y is flipped to grow upward: for a child of 500 by 1000 px showing a 250 by 500
            // point page, a tap at local (100, 200) gives (50, 400).
            float pageY = pageHeight - localY * pageHeight / child.getHeight();
            onSingleTapListener.onTap(new PointF(pageX, pageY), i);
            return;
        }
    }
}
