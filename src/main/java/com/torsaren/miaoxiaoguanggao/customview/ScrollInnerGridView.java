/*
 * A GridView meant to sit inside a MyScrollView, switching touch control between the two during a
 * drag. On each move it forbids the parent from intercepting touches while myScrollView reports it
 * has reached the bottom, and allows interception otherwise. The outer view therefore scrolls
 * first and the grid scrolls once the outer view is at its end.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Scroller;

public class ScrollInnerGridView extends GridView {

    private String TAG="ScrollInnerGridView";
    private MyScrollView myScrollView;

    public ScrollInnerGridView(Context context) {
        super(context);
    }

    public ScrollInnerGridView(Context context, AttributeSet attrs ) {
        super(context, attrs);
        // 这里传入的是容器的上下文对象
        scroller = new Scroller(context);
    }

    public ScrollInnerGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollInnerGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    /**
     * This must be called before any move event reaches the grid, since dispatchTouchEvent reads
     * myScrollView without a check.
     */
    public  void setMyScrollView(MyScrollView myScrollView){
        this.myScrollView=myScrollView;
    }
    private int maxScrollY = 0;

    public   void setMaxScrollY(int maxScrollY) {
        this.maxScrollY = maxScrollY;
    }


    @Override
    public boolean   onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ev.getY();

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                    float endY = ev.getY();
                float dlty=   endY-0;
                    Log.i("endY",""+dlty);
                Log.i("onTouchEvent",""+ev.getAction());
            }
                break;
        }
        // Touch handling only logs, then uses normal grid scrolling.
        return super.onTouchEvent(ev);
    }
    Scroller scroller;


    // 滑动到底部时禁止父视图拦截触摸事件
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.e(TAG, TAG+"dispatchTouchEvent");
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ev.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The bottom check runs again on every move, so control can pass between the views
                // partway through a gesture.
                if(myScrollView.getScrollToBottom()){
                    Log.i(TAG, "到底了");
                    // The framework resets this request at the next down event, which is why it is
                    // set anew on each move.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                else{
                    Log.i(TAG, "还不到底");
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }



}
