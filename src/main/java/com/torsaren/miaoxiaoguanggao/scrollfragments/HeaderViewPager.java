package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Vertical layout whose first child is a header, followed by an optional sticky bar and, last,
 * the tab pages. A vertical drag first scrolls the header away until only topOffset
 * pixels of it would remain, then the current container's list scrolls on its own. Dragging down
 * brings the header back once that list is at its top. An upward fling that reaches the sticky
 * point hands its remaining speed to the list.
 */
public class HeaderViewPager extends LinearLayout {
    private final ScrollableHelper scrollableHelper = new ScrollableHelper();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private OnScrollerScrollListener onScrollListener;
    private int topOffset;
    /**
     * Header height less topOffset: the largest scrollY.
     */
    private int maxY;
    private int headHeight;
    private float downX, downY, lastY;
    private boolean dragging;
    private boolean flingUp;

    public HeaderViewPager(Context context) {
        this(context, null);
    }

    public HeaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        requestLayout();
    }

    public void setCurrentScrollableContainer(ScrollableHelper.ScrollableContainer container) {
        scrollableHelper.setContainer(container);
    }

    public void setOnScrollerScrollListener(OnScrollerScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        View head = getChildAt(0);
        if (head == null) {
            return;
        }
        headHeight = head.getMeasuredHeight();
        maxY = Math.max(0, headHeight - topOffset);
        // Children between the header and the last one (a tab bar) keep their size and stick
        // under topOffset. The last child, the pages, gets the rest of the height, so once the
        // header is scrolled away it fills the screen below them.
        int last = getChildCount() - 1;
        if (last < 1) {
            return;
        }
        int pageHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset;
        for (int i = 1; i < last; i++) {
            pageHeight -= getChildAt(i).getMeasuredHeight();
        }
        View pages = getChildAt(last);
        pages.measure(MeasureSpec.makeMeasureSpec(pages.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, pageHeight), MeasureSpec.EXACTLY));
    }

    @Override
    public void scrollTo(int x, int y) {
        y = Math.max(0, Math.min(y, maxY));
        super.scrollTo(x, y);
        if (onScrollListener != null) {
            onScrollListener.onScroll(y, y == maxY, dragging || !scroller.isFinished());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    return true;
                }
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    boolean onHead = downY + getScrollY() < headHeight;
                    if ((dy < 0 && getScrollY() < maxY)
                            || (dy > 0 && getScrollY() > 0 && (onHead || scrollableHelper.isAtTop()))) {
                        dragging = true;
                        lastY = ev.getY();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch, e.g. on a bare part of the header.
                downY = ev.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastY = ev.getY();
                }
                if (dragging) {
                    scrollBy(0, (int) (lastY - ev.getY()));
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) -velocityTracker.getYVelocity();
                    dragging = false;
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        fling(velocityY);
                    } else {
                        scrollTo(0, getScrollY());
                    }
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A positive velocity moves the content up (scrollY grows).
     */
    private void fling(int velocityY) {
        flingUp = velocityY > 0;
        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        if (flingUp && y >= maxY) {
            // The header is gone: the list takes the rest of the fling.
            int velocity = (int) scroller.getCurrVelocity();
            int distance = scroller.getFinalY() - y;
            int duration = scroller.getDuration() - scroller.timePassed();
            scroller.abortAnimation();
            scrollTo(0, maxY);
            scrollableHelper.fling(velocity, distance, duration);
            return;
        }
        if (!flingUp && y <= 0) {
            scroller.abortAnimation();
            scrollTo(0, 0);
            return;
        }
        scrollTo(0, y);
        invalidate();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public interface OnScrollerScrollListener {
        /**
         * @param currentY the header's scroll offset, 0 to header height less topOffset
         * @param reachTop true when the header is scrolled as far as it goes
         * @param detected true while a drag or fling moves the header
         */
        void onScroll(int currentY, boolean reachTop, boolean detected);
    }
}
