/*
 * Reports the scroll offset, and whether the content's bottom is reached, to listeners, and can
 * pass finger movement on to an inner grid. Its own interception depends only on a flag that is
 * false by default, so child views get touches first. While callers keep isBottom true, each move
 * scrolls the grid given to setImageGridViews by the finger's step, and a Scroller drives further
 * grid scrolling from computeScroll. setImageGridViews must be called before isBottom is turned
 * on, because the grid is used without a check.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

public class MyScrollView extends ScrollView {
    private OnScrollListener listener;
    private OnScrollToBottomListener mOnScrollToBottomListener;
    private String TAG = "MyScrollView";
    private int maxScrollY = 0;
    private int scrollY = 0;
    private float endY = 0;
    private boolean isFirstImage = false;
    private boolean isBottom = false;
    private boolean isUp = false;
    private ScrollInnerGridView gvImages;
    /**
     * Boxed flag read by onInterceptTouchEvent; starts false.
     */
    private Boolean isInterceptTouchEvent = false;

    public MyScrollView(Context context) {
        super(context);
        scroller = new Scroller(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor creates the scroller. computeScroll uses it without a null check.
        scroller = new Scroller(context);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    public void setMaxScrollY(int maxScrollY) {
        this.maxScrollY = maxScrollY;
    }

    public void setImageGridViews(ScrollInnerGridView gvImages) {
        this.gvImages = gvImages;
    }

    public boolean getScrollToBottom() {
        return isBottom;
    }

    public void setIsInterceptTouchEvent(boolean isInterceptTouchEvent) {
        this.isInterceptTouchEvent = isInterceptTouchEvent;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.i(TAG, isInterceptTouchEvent + "不拦截");

        // Returns the flag alone and skips ScrollView's own drag detection for interception; with
        // false, children keep every event they consume.
        return isInterceptTouchEvent;
    }

    /**
     * The field dy is written only in the move handler, where it holds maxScrollY minus the
     * current scroll, and is read only for logging; the move step uses a local of the same name.
     */
    int dy = 0;
    float mYMove = 0, mYDown = 0, mYLastMove = 0;
    Scroller scroller;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down and last-move points are reset on each gesture, so the first move step is
                // measured from the touch point.
                mYDown = ev.getY();
                mYLastMove = mYDown;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i("onTouchEvent", endY + "");


                mYMove = ev.getY();

                // Positive when the finger moves up: going from y 500 to 470 gives 30, and
                // scrollBy(0, 30) scrolls the grid's content 30 px further.
                int dy = (int) (mYLastMove - mYMove);
                if (isBottom) {
                    this.dy = maxScrollY - getScrollY();
                    Log.i("maxScrollY", maxScrollY + "");

                    Log.i("getScrollY", getScrollY() + "");
                    Log.i("getScrollY", ev.getY() + "");
                    Log.i("getScrollY", dy + "");

                    gvImages.scrollBy(0, dy);
                    invalidate();
                }


                // Storing the last point makes each move apply only the step since the previous
                // event, not the total since down.
                mYLastMove = mYMove;

                break;

            case MotionEvent.ACTION_UP:
                if (isBottom) {
                    Log.i("ACTION_UP", this.dy + "");
                    // Restarts the scroller at its current x toward its final x, with y fixed at
                    // 0, over the time its previous run had left; computeScroll then applies it to
                    // the grid.
                    scroller.startScroll(scroller.getCurrX(), 0, scroller.getFinalX() - scroller.getCurrX(), 0, scroller.getDuration() - scroller.timePassed());
                    postInvalidate();

                }
                break;


        }
        // super runs for every event, so the view still scrolls itself alongside any grid
        // scrolling.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.i(TAG, "dispatchTouchEvent: myScrollview");
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i("move", ev.getY() + "");
                break;
            case MotionEvent.ACTION_UP:
                Log.e("up", "dispatch ");
                break;
        }
        // Each event is logged, and the default dispatch result is returned unchanged.
        boolean handled = super.dispatchTouchEvent(ev);
        Log.i("any", handled + "");
        return handled;

    }


    /**
     * Overrides View.setScrollY so calls only record the value in a field and don't move the view.
     */
    @Override
    public void setScrollY(int value) {
        scrollY = value;
    }

    public void setIsBottom(boolean isBottom) {
        this.isBottom = isBottom;
    }

    public void setIsUp(boolean isUp) {
        this.isUp = isUp;
    }

    public void setImageIsFirst() {
        isFirstImage = true;
    }

    public void setImageNotFirst() {
        isFirstImage = false;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScroll runs during drawing, so the listener hears the offset on every frame
        // drawn, not only when it changes.
        if (listener != null) {
            listener.onScroll(getScrollY());
        }
        // computeScrollOffset advances the scroller and returns false once it has finished; the
        // grid moves only while isBottom is set.
        if (scroller.computeScrollOffset() && isBottom) {
            gvImages.scrollBy(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        //判断内容高度和scrollview高度+scrollY
        if (t + getHeight() >= getChildAt(0).getMeasuredHeight()) {

            // The bottom is reached when the offset plus the visible height is at least the
            // child's measured height: with content 2000, view 800 and t 1200 the sum is 2000, so
            // it counts. Each scroll change fires one of the two callbacks, so onScrollToBottom
            // repeats while at the bottom, and their boolean results are ignored. getChildAt(0)
            // needs the scroll view to have its child.
            if (mOnScrollToBottomListener != null) {

                //回调滑动到底部监听
                mOnScrollToBottomListener.onScrollToBottom();
            }
        } else if (mOnScrollToBottomListener != null) {
            mOnScrollToBottomListener.onNotScrollToBottom();
        }
    }

    public void setScrollToBottomListener(OnScrollToBottomListener scrollToBottomListener) {

        mOnScrollToBottomListener = scrollToBottomListener;
    }

    /**
     * Receives getScrollY from computeScroll.
     */
    public interface OnScrollListener {
        /**
         * 监听ScrollView的scrollY
         *
         * @param scrollY
         */
        void onScroll(int scrollY);
    }

    /**
     * ScrollView滚动监听接口
     */

    public interface OnScrollToBottomListener {
        /**
         * 滚动到底部
         */
        boolean onScrollToBottom();

        boolean onNotScrollToBottom();
    }

}
