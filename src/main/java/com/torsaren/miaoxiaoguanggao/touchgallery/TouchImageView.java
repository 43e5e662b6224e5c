/*
 * Makes an ImageView that can be pinched, dragged, double-tapped and flung, drawing its bitmap
 * through drawMatrix. onMeasure fits and centers the image and records the fitted content size and
 * margins. updateScrollBounds turns these, together with currentZoom, into the allowed translation
 * range. onTouchEvent first feeds the ScaleGestureDetector, whose ScaleListener changes
 * currentZoom. It then handles single-finger drags through translateBounded, and turns small
 * down/up movements into taps for handleDoubleTap. After the finger lifts, onDraw keeps moving the
 * image by the last drag delta with a decaying speed. transX and transY are copies of the matrix
 * translation that loadMatrixValues must refresh before they are read.
 */
package com.torsaren.miaoxiaoguanggao.touchgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class TouchImageView extends AppCompatImageView {
    /**
     * Both the longest gap between two taps for them to count as a double tap and the delay before
     * a single tap reaches the click listener.
     */
    static final long DOUBLE_TAP_TIME_MS = 300;
    /**
     * Per-draw multiplier on flingSpeed during a fling; onMove also applies it to the measured
     * speed.
     */
    static final float FLING_DECAY = 0.9f;
    static final int STATE_NONE = 0;
    static final int STATE_DRAG = 1;
    static final int STATE_ZOOM = 2;
    static final int CLICK_THRESHOLD = 10; //pixels moved during downup time for considered a click
    private int tapCount = 0;

    /**
     * Zoom levels relative to the fitted scale from onMeasure, not absolute matrix scale. Double
     * tap cycles 1, 2, 3; a pinch may go from 0.5 to 3.
     */
    final float normalZoom = 1.0f, minZoom = 0.5f, midZoom = 2.0f, maxZoom = 3.0f;
    float currentZoom = normalZoom;
    /**
     * contentWidth and contentHeight are the fitted image size in view pixels; offsetX and offsetY
     * are the centering margins on each side.
     */
    float contentHeight, contentWidth, offsetX, offsetY, viewHeight, viewWidth, oldDist = 1.0f;
    /**
     * Largest leftward and upward translation; valid transX lies in [-maxTransX, 0].
     */
    float maxTransX, maxTransY;
    float transX, transY, flingSpeed = 0.0f;
    long lastTapTime = 0;
    long lastFlingTime = 0;
    int touchState = STATE_NONE;
    /**
     * True while no finger is down; onDraw only flings in this state.
     */
    boolean isIdle = true;
    float[] matrixValues;
    PointF lastTouch = new PointF();
    PointF startMid = new PointF();
    /**
     * Where the current gesture started. It is used to test whether a movement was a tap and as
     * the pivot when a double tap zooms in.
     */
    PointF downPoint = new PointF();
    /**
     * Last drag delta in pixels; onDraw multiplies it by flingSpeed for each fling step.
     */
    PointF velocity = new PointF(0.0f, 0.0f);

    Bitmap bitmap;
    public boolean atLeftEdge = false, atTopEdge = false, atRightEdge = false, atBottomEdge = false;
    Matrix drawMatrix, savedMatrix;

    private Context context;
    /**
     * Held as Object and created only on API level FROYO or higher; onTouchEvent casts it back.
     */
    private Object scaleDetector;
    /**
     * Placeholder size until setImageBitmap supplies the real one, so the fit division in
     * onMeasure never divides by zero.
     */
    float imageWidth = 10;
    float imageHeight = 10;

    // Click listener
    private View.OnClickListener clickListener;


    public TouchImageView(Context context) {

        super(context);
        // Clickable so the view keeps receiving the whole touch stream.
        super.setClickable(true); // allows onTouch to system
        this.context = context;
        drawMatrix = new Matrix();
        savedMatrix = new Matrix();
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true); //clickable
        this.context = context;
        drawMatrix = new Matrix();
        savedMatrix = new Matrix();
        init();
    }

    protected void init() {
        // This translation is temporary; onMeasure replaces the matrix with setScale.
        drawMatrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        setImageMatrix(drawMatrix);
        setScaleType(ScaleType.MATRIX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // apply fling gesture if idle
        if (!isIdle) return;
        float dx = velocity.x * flingSpeed;
        float dy = velocity.y * flingSpeed;
        if (dx > viewWidth || dy > viewHeight) return;
        flingSpeed *= FLING_DECAY;
        if (Math.abs(dx) < 0.1 && Math.abs(dy) < 0.1) return;
        translateBounded(dx, dy);
        setImageMatrix(drawMatrix);
    }

    @Override
    protected void onMeasure(int widthMesureSpec, int heightMeasureSpec) {
        // Every measure refits the image and resets currentZoom to 1. The scale is min(viewW/imgW,
        // viewH/imgH). For example, a 1080x1920 view and a 320x240 image give min(3.375, 8) =
        // 3.375, so the image is 1080x810, offsetX is 0 and offsetY is (1920-810)/2 = 555.
        super.onMeasure(widthMesureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMesureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Fit to screen.
        float scale;
        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        scale = Math.min(scaleX, scaleY);
        drawMatrix.setScale(scale, scale);
        setImageMatrix(drawMatrix);
        currentZoom = normalZoom;

        // Center the image
        offsetY = viewHeight - (scale * imageHeight);
        offsetX = viewWidth - (scale * imageWidth);
        offsetY /= (float) 2;
        offsetX /= (float) 2;
        drawMatrix.postTranslate(offsetX, offsetY);

        // Equivalent to the scaled image size, for example 1920 - 2*555 = 810.
        contentWidth = viewWidth - (2 * offsetX);
        contentHeight = viewHeight - (2 * offsetY);

        updateScrollBounds();
        setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch handling depends entirely on the scale detector, so without it every touch throws.
        if (scaleDetector == null) {
            throw new RuntimeException("SDK shoud larger 8");
        } else {
            ((ScaleGestureDetector) scaleDetector).onTouchEvent(event);

            // transX and transY must be current before any case below uses them.
            loadMatrixValues();

            PointF curTouch = new PointF(event.getX(), event.getY());  // Current touch

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    isIdle = false;
                    flingSpeed = 0;
                    // Snapshot of the matrix at gesture start.
                    savedMatrix.set(drawMatrix);
                    lastTouch.set(event.getX(), event.getY());
                    downPoint.set(lastTouch);
                    touchState = STATE_DRAG;
                    break;

                case MotionEvent.ACTION_MOVE:
                    isIdle = false;
                    if (touchState == STATE_DRAG) onMove(curTouch);

                    break;

                case MotionEvent.ACTION_UP:
                    isIdle = true;
                    touchState = STATE_NONE;
                    // A tap is a release that moved less than CLICK_THRESHOLD (10 px) on both axes
                    // from downPoint.
                    int xGap = (int) Math.abs(event.getX() - downPoint.x);
                    int yGap = (int) Math.abs(event.getY() - downPoint.y);
                    if (xGap < CLICK_THRESHOLD && yGap < CLICK_THRESHOLD) {
                        handleDoubleTap();
                        if (currentZoom == normalZoom)
                            centerImage();

                    }
                    // A pinch may shrink the image to 0.5; lifting the finger snaps it back to the
                    // fitted size.
                    if (currentZoom < normalZoom)
                        resetZoom();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:   // second finger down
                    oldDist = spacing(event); // calculates the distance between the two fingers
                    // Fingers closer than 10 px are not treated as a pinch start, which keeps the
                    // spacing from being near zero.
                    if (oldDist > 10f) {
                        savedMatrix.set(drawMatrix);
                        midPoint(startMid, event); // sets the mid-point of the straight line between the two fingers
                        touchState = STATE_ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:     // second finger lifted
                    touchState = STATE_NONE;
                    // Zeroing the speed stops the remaining finger's release from starting a fling
                    // with stale values.
                    flingSpeed = 0;
                    savedMatrix.set(drawMatrix);
                    oldDist = spacing(event); // calculates the distance between the two fingers
                    break;
            }

            setImageMatrix(drawMatrix);
            invalidate();
            return true; // indicate event was handled
        }


    }


    /**
     * flingSpeed is pixels moved divided by milliseconds since the previous move, times 0.9. For
     * example, 20 px in 16 ms gives 1.25 * 0.9 = 1.125. The raw delta is stored in velocity, so
     * onDraw's first step is that delta scaled by this speed.
     */
    private void onMove(PointF curTouch) {
        float dx = curTouch.x - lastTouch.x;    // change in x since last touch event
        float dy = curTouch.y - lastTouch.y;    // change in y since last touch event

        long curTime = System.currentTimeMillis();
        flingSpeed = (float) distance(curTouch, lastTouch) / (curTime - lastFlingTime) * FLING_DECAY;
        lastFlingTime = curTime;

        translateBounded(dx, dy);
        velocity.set(dx, dy);
        lastTouch.set(curTouch.x, curTouch.y);
    }

    // Detect double-tap
    private void handleDoubleTap() {
        long curTapTime = System.currentTimeMillis();
        if (curTapTime - lastTapTime < DOUBLE_TAP_TIME_MS) {
            if (tapCount == 0) {
                if (currentZoom == normalZoom) {
                    float newZoom = midZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = midZoom;
                } else if (currentZoom == midZoom) {
                    float newZoom = maxZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = maxZoom;
                } else {
                    float newZoom = normalZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, viewWidth / 2, viewHeight / 2);
                    currentZoom = normalZoom;
                }
                tapCount++;
            } else if (tapCount == 1) {
                if (currentZoom == normalZoom) {
                    float newZoom = midZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = midZoom;
                } else if (currentZoom == midZoom) {
                    float newZoom = maxZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = maxZoom;
                } else {
                    float newZoom = normalZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, viewWidth / 2, viewHeight / 2);
                    currentZoom = normalZoom;
                }
                tapCount++;
            } else if (tapCount == 2) {
                if (currentZoom == normalZoom) {
                    float newZoom = midZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = midZoom;
                } else if (currentZoom == midZoom) {
                    float newZoom = maxZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, downPoint.x, downPoint.y);
                    currentZoom = maxZoom;
                } else {
                    float newZoom = normalZoom / currentZoom;
                    drawMatrix.postScale(newZoom, newZoom, viewWidth / 2, viewHeight / 2);
                    currentZoom = normalZoom;
                }
                tapCount = 0;
            }
            updateScrollBounds();
            translateBounded(0, 0);
            // Zeroing lastTapTime makes the pending click runnable do nothing, and the next tap
            // starts a new pair.
            lastTapTime = 0;
        } else {
            // The click fires only if, 300 ms later, no second tap has reset lastTapTime to 0.
            lastTapTime = curTapTime;
            // Delay the click detection
            postDelayed(new Runnable() {
                public void run() {
                    if (lastTapTime > 0 && clickListener != null)
                        clickListener.onClick(TouchImageView.this);
                }
            }, DOUBLE_TAP_TIME_MS);
        }
    }

    /**
     * Scales by normal/currentZoom around the view center, clamps the translation, then centers.
     * The adapter calls this on the previous page's image when the page changes.
     */
    public void resetZoom() {
        loadMatrixValues();
        float newZoom = normalZoom / currentZoom;
        drawMatrix.postScale(newZoom, newZoom, viewWidth / 2, viewHeight / 2);
        currentZoom = normalZoom;
        updateScrollBounds();
        translateBounded(0, 0);
        centerImage();
        setImageMatrix(drawMatrix);
        invalidate();
    }

    /**
     * Returns true if image is in normal zoom (not zoomed or drag state), false otherwise.
     */
    public boolean isNormalZoom() {
        // Reports false while a drag or zoom is in progress, even at zoom 1.
        return (touchState != STATE_NONE) ? false : (currentZoom == normalZoom);
    }

    // Bound translation to prevent large dead zones.
    private void translateBounded(float dx, float dy) {
        float scaledWidth = Math.round(contentWidth * currentZoom);
        float scaledHeight = Math.round(contentHeight * currentZoom);
        loadMatrixValues();

        if (scaledWidth < viewWidth) {    // translate y only
            if (transY + dy > 0)
                dy = -transY;
            else if (transY + dy < -maxTransY)
                dy = -(transY + maxTransY);
            dx = 0;
        } else if (scaledHeight < viewHeight) { // translate x only
            if (transX + dx > 0)
                dx = -transX;
            else if (transX + dx < -maxTransX)
                dx = -(transX + maxTransX);
            dy = 0;
        } else { // translate both x and y
            if (transX + dx > 0)
                dx = -transX;
            else if (transX + dx < -maxTransX)
                dx = -(transX + maxTransX);

            if (transY + dy > 0)
                dy = -transY;
            else if (transY + dy < -maxTransY)
                dy = -(transY + maxTransY);
        }
        drawMatrix.postTranslate(dx, dy);
        // Runs after the matrix changes so the flags reflect the new position.
        updateEdgeFlags();
    }

    // Update flags to determine if we reached the edge of the image.
    private void updateEdgeFlags() {
        loadMatrixValues();
        int scaledWidth = Math.round(contentWidth * currentZoom);
        int scaledHeight = Math.round(contentHeight * currentZoom);
        atLeftEdge = atRightEdge = atTopEdge = atBottomEdge = false;

        if (-transX < CLICK_THRESHOLD)
            atLeftEdge = true;

        if (((scaledWidth >= viewWidth) && (scaledWidth + transX - viewWidth) < CLICK_THRESHOLD) ||
                ((scaledWidth <= viewWidth) && (scaledWidth - transX) <= viewWidth))
            atRightEdge = true;

        if (-transY < CLICK_THRESHOLD)
            atTopEdge = true;

        if (Math.abs(-transY + viewHeight - scaledHeight) < CLICK_THRESHOLD)
            atBottomEdge = true;
    }

    // Calculate the maximum pixels to scroll per axis
    private void updateScrollBounds() {
        // This simplifies to contentWidth*zoom - viewWidth. For example, content 1080 wide in a
        // 1080 view at zoom 2 allows 1080 px of scroll. The value is negative when the scaled
        // content is smaller than the view.
        maxTransX = viewWidth * currentZoom - viewWidth - ((2 * offsetX) * currentZoom);
        maxTransY = viewHeight * currentZoom - viewHeight - ((2 * offsetY) * currentZoom);
    }

    // Load scroll and scale parameters from matrix.
    private void loadMatrixValues() {
        drawMatrix.getValues(matrixValues);
        transX = matrixValues[Matrix.MTRANS_X];
        transY = matrixValues[Matrix.MTRANS_Y];
    }

    //Center the image
    private void centerImage() {
        // Moves the translation to -maxTrans/2, the middle of the allowed range, and leaves gaps
        // under 0.5 px alone. It relies on transX and transY having been loaded after the last
        // matrix change.
        if (Math.abs(transX + maxTransX / 2) > 0.5f)
            drawMatrix.postTranslate(-(transX + maxTransX / 2), 0);
        if (Math.abs(transY + maxTransY / 2) > 0.5f)
            drawMatrix.postTranslate(0, -(transY + maxTransY / 2));
    }

    // Calculate the distance between two points.
    private double distance(PointF first, PointF second) {
        return Math.sqrt(Math.pow(first.x - second.x, 2)
                + Math.pow(first.y - second.y, 2));
    }

    // Calculate the distance between two fingers
    private float spacing(MotionEvent event) {
        // Uses pointers 0 and 1, so the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point between two fingers
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    /**
     * ANDROID EVENT CALLBACKS
     **/

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap's size is what onMeasure fits to the view; this needs a non-null bitmap.
        super.setImageBitmap(bitmap);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is stored instead of being passed to super, so clicks arrive only through
        // handleDoubleTap's delayed runnable.
        clickListener = l;
    }

    /**
     * ScaleListener detects user two finger scaling and scales image.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Claiming the gesture switches the state to ZOOM, so further ACTION_MOVE events no longer
         * drag.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            touchState = STATE_ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Each event may change zoom by at most 5%. If the result leaves [0.5, 3], the factor
            // is recomputed to land exactly on the limit. For example, zoom 2.9 times 1.05 gives
            // 3.045, so currentZoom becomes 3 and cappedScale becomes 3/2.9 ≈ 1.0345.
            float cappedScale = (float) Math.min(Math.max(0.95f, detector.getScaleFactor()), 1.05);

            float prevZoom = currentZoom;
            currentZoom *= cappedScale;

            if (currentZoom > maxZoom) {
                currentZoom = maxZoom;
                cappedScale = maxZoom / prevZoom;
            } else if (currentZoom < minZoom) {
                currentZoom = minZoom;
                cappedScale = minZoom / prevZoom;
            }
            // Bounds must match the new zoom before the translation is clamped below.
            updateScrollBounds();

            // If the content fits both axes, it scales about the view center. If it exceeds both,
            // it scales about the pinch focus and, when shrinking, clamps both axes into
            // [-maxTrans, 0]. If it exceeds only one axis, it scales about the center and, when
            // shrinking, clamps the axis that still overflows.
            if (contentWidth * currentZoom <= viewWidth && contentHeight * currentZoom <= viewHeight) // if the content is smaller than viewport then zoom relative to the center
                drawMatrix.postScale(cappedScale, cappedScale, viewWidth / 2, viewHeight / 2);
            else if (contentWidth * currentZoom > viewWidth && contentHeight * currentZoom > viewHeight) { // if both height and width are greater than viewport then zoom relative to the pinch point
                drawMatrix.postScale(cappedScale, cappedScale, detector.getFocusX(), detector.getFocusY());
                drawMatrix.getValues(matrixValues);
                // Indices 2 and 5 are the matrix's X and Y translation.
                float x = matrixValues[2];
                float y = matrixValues[5];
                if (cappedScale < 1) {
                    if (x < -maxTransX)
                        drawMatrix.postTranslate(-(x + maxTransX), 0);
                    else if (x > 0)
                        drawMatrix.postTranslate(-x, 0);
                    if (y < -maxTransY)
                        drawMatrix.postTranslate(0, -(y + maxTransY));
                    else if (y > 0)
                        drawMatrix.postTranslate(0, -y);
                }
            } else if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {

                drawMatrix.postScale(cappedScale, cappedScale, viewWidth / 2, viewHeight / 2);
                if (cappedScale < 1) {
                    drawMatrix.getValues(matrixValues);
                    float x = matrixValues[2];
                    float y = matrixValues[5];

                    // If the width fits the view only Y is clamped; otherwise X is.
                    if (Math.round(contentWidth * currentZoom) < viewWidth) {
                        if (y < -maxTransY)
                            drawMatrix.postTranslate(0, -(y + maxTransY));
                        else if (y > 0)
                            drawMatrix.postTranslate(0, -y);
                    } else {
                        if (x < -maxTransX)
                            drawMatrix.postTranslate(-(x + maxTransX), 0);
                        else if (x > 0)
                            drawMatrix.postTranslate(-x, 0);
                    }
                }

            }
            // Returning true tells the detector the change was applied, so the next scale factor
            // is measured from this event.
            return true;
        }
    }

}
