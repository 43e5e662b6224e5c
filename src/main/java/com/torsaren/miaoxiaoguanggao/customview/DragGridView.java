/*
 * Turns a grid of ad type names into a drag-to-reorder list. A long press on any cell but the
 * first two lifts a copy of it into a floating window added through WindowManager and hides the
 * original cell. Each move then places that window under the finger, and when the finger enters
 * another cell, the cells in between slide one slot with translate animations. When the last of
 * those animations ends, the backing list is reordered and the grid redrawn; lifting the finger
 * removes the window and commits the move or shows the item again. setTypes, which calls init,
 * must run before any drag, since init gets the WindowManager and installs the adapter and the
 * long-click listener.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;

import java.util.ArrayList;

public class DragGridView extends GridView implements AdapterView.OnItemLongClickListener {
    /**
     * Backing list for the inner adapter; setTypes replaces it with the result's data list, and
     * exchangePosition reorders it in place.
     */
    public ArrayList<AdTypeResult.AdType> adtypes = new ArrayList<>();
    WindowManager mWindowManager;
    View view;
    private WindowManager.LayoutParams layoutParams;
    public static final int MODE_DRAG = 0;
    public static final int MODE_NORMAL = 1;
    /**
     * Starts as MODE_NORMAL and is MODE_DRAG while the floating window is shown; that routes move
     * and up events in onTouchEvent and stops a second long press from opening another window.
     */
    private int MODE = 1;
    private View dragView;
    /**
     * Index in adtypes where the dragged item's data currently sits; it follows tempPosition once
     * each reorder is applied.
     */
    private int position;
    // 初始拖拽下来item位置
    private int tempPosition;

    // 用来临时记录一下已经替换动画的子View的位置

    private float mX;
    /**
     * mX and mY hold where the finger sits inside the pressed cell, so the floating window keeps
     * that same offset from the finger while dragging.
     */
    private float mY;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, captured in onInterceptTouchEvent because
     * onItemLongClick receives no MotionEvent.
     */
    private float mWindowX;
    private float mWindowY;
    /**
     * Index the adapter hides while its isMove flag is set; -1 until the first reorder.
     */
    public int movePosition = -1;
    MyGridViewAdapter myAdapter;
    /**
     * Stays null until the first slide animation ends and onAnimationEnd reads getAdapter();
     * itemDrop commits a reorder only once it is set.
     */
    MyGridViewAdapter adapter;
    /**
     * Set when the finger lifts, so an animation that ends after the drop makes the item visible
     * again instead of leaving it hidden.
     */
    boolean isItemDropDone = false;

    public OnChangeListener mOnChangeListener;


    public DragGridView(Context context) {
        super(context);


    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void init() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        setOnItemLongClickListener(this);
        myAdapter = new MyGridViewAdapter();
        setAdapter(myAdapter);
    }

    public void setTypes(AdTypeResult result) {
        adtypes = result.data;
        init();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only records the down point; the decision to intercept is left to GridView.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mWindowX = ev.getRawX();
            mWindowY = ev.getRawY();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //非法位置
        if (position == 0 || position == 1) {
            return false;
        }
        // A press that arrives while a drag is active must not add a second window.
        if (MODE == MODE_DRAG) {
            return false;
        }
        isItemDropDone = false;
        this.view = view;
        this.position = position;
        this.tempPosition = position;
        // Offset of the touch inside the cell: the raw down point minus the cell's left and the
        // grid's left. Example: raw x 300, grid left 0 and cell left 240 give mX 60, so
        // updateWindow later sets the window x to rawX - 60.
        mX = mWindowX - view.getLeft() - this.getLeft();
        mY = mWindowY - view.getTop() - this.getTop();
        initWindow();
        return true;
    }

    public void initWindow() {
        if (dragView == null) {
            // closeWindow clears dragView, so it is null at the start of every drag and the copy
            // always shows the pressed cell's current text.
            dragView = View.inflate(getContext(), R.layout.adtype, null);
            TextView textView = (TextView) dragView.findViewById(R.id.tv_ad_name);
            textView.setText(((TextView) view.findViewById(R.id.tv_ad_name)).getText());
            textView.setTextColor(getResources().getColor(R.color.xgg_base_color));
            textView.setTextSize(16);
        }

        // Also cleared by closeWindow, so the size and position come from the cell pressed this
        // time.
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Not touchable, so every touch keeps reaching the grid underneath, which is what
            // delivers the move and up events that drive the drag.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            //界面大小和位置
            layoutParams.width = view.getWidth() + 10;
            // The window is 10 px wider and 20 px taller than the cell and is shifted 5 px left
            // and 7 px up, so it sits slightly larger around the cell it lifts.
            layoutParams.height = view.getHeight() + 20;

            layoutParams.x = view.getLeft() + getLeft() - 5;
            layoutParams.y = view.getTop() + getTop() - 7;
            // Hiding the original cell leaves its slot empty under the floating copy.
            view.setVisibility(View.INVISIBLE);
        }
        // Added on every call; the matching removeView is in closeWindow.
        mWindowManager.addView(dragView, layoutParams);
        MODE = MODE_DRAG;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (MODE == MODE_DRAG) {
                    closeWindow(ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (MODE == MODE_DRAG) {
                    updateWindow(ev);
                }
                break;
        }
        // super still runs for every event, so the grid keeps its own scrolling and click handling
        // during a drag.
        return super.onTouchEvent(ev);
    }

    public void updateWindow(MotionEvent ev) {
        if (MODE == MODE_DRAG) {
            // Raw coordinates place the window on screen, while pointToPosition below needs the
            // grid-local getX and getY.
            float x = ev.getRawX() - mX;
            float y = ev.getRawY() - mY;

            if (layoutParams != null) {
                layoutParams.x = (int) x;
                layoutParams.y = (int) y;
                mWindowManager.updateViewLayout(dragView, layoutParams);
            }

            int tempPos = pointToPosition((int) ev.getX(), (int) ev.getY());
            // 手指落在position和tempPosition上时，不做处理，避免抖动
            if (tempPos == tempPosition || tempPos == AdapterView.INVALID_POSITION || tempPos == 0||tempPos == 1) return;

            // Reached only for a new, valid target cell; cells 0 and 1 are excluded here just as
            // they are for the long press.
            itemMove(tempPos);

        }
    }

    /**
     * Starts a slide animation on every cell between the old target and the new one, and records
     * the new target at once, before any animation ends. Example: tempPosition 5 and tempPos 2
     * slide cells 2, 3 and 4 toward slots 3, 4 and 5; tempPosition 2 and tempPos 5 slide cells 3,
     * 4 and 5 toward slots 2, 3 and 4. getChildAt is offset by the first visible position, so
     * every cell in the range must be on screen.
     */
    public void itemMove(int tempPos) {

        if (tempPos < tempPosition) {
            // 如果是向前拖动，则往后的子View们全部向后挪动一个位置
            for (int i = tempPos; i < tempPosition; i++) {
                View v = getChildAt(i - getFirstVisiblePosition());
                View vNext = getChildAt(i + 1 - getFirstVisiblePosition());
                // Deltas are fractions of the cell's own size, as RELATIVE_TO_SELF needs: a next
                // cell directly to the right gives x 1.0 and y 0, while a next cell that wraps to
                // the following row gives a negative x and y 1.0.
                float fromXDelta = (vNext.getLeft() - v.getLeft()) * 1.0f / v.getWidth();
                float fromYDelta = (vNext.getTop() - v.getTop()) * 1.0f / v.getHeight();
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, fromXDelta,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, fromYDelta);
                anim.setInterpolator(new LinearInterpolator());
                // Fill-after keeps each cell in its shifted spot until the adapter rebuilds the
                // grid.
                anim.setFillAfter(true);
                anim.setDuration(300);
                // Only the last animation of the run gets the listener, so the list is reordered
                // once per move.
                if (i == tempPosition - 1) {
                    anim.setAnimationListener(animationListener);
                }
                v.startAnimation(anim);
            }

        } else {
            // 如果是向后拖动，则往前的子Vie们全部向前挪动一个位置
            for (int i = tempPosition + 1; i <= tempPos; i++) {
                View v = getChildAt(i - getFirstVisiblePosition());
                View vPre = getChildAt(i - 1 - getFirstVisiblePosition());
                float fromXDelta = (vPre.getLeft() - v.getLeft()) * 1.0f / v.getWidth();
                float fromYDelta = (vPre.getTop() - v.getTop()) * 1.0f / v.getHeight();
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, fromXDelta,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, fromYDelta);
                anim.setInterpolator(new LinearInterpolator());
                anim.setFillAfter(true);
                anim.setDuration(300);
                if (i == (tempPos)) {
                    anim.setAnimationListener(animationListener);
                }
                v.startAnimation(anim);
            }
        }
        // Updated immediately, so the next move compares against this target even while animations
        // are still running.
        tempPosition = tempPos;
    }

    public void closeWindow(float x, float y) {
        if (dragView != null) {
            // Clearing both makes the next drag inflate a fresh copy and build fresh layout
            // params.
            mWindowManager.removeView(dragView);
            dragView = null;
            layoutParams = null;
        }
        itemDrop();
        MODE = MODE_NORMAL;

    }

    /**
     * Marks the drop and notifies the change listener, which must already be set because it is
     * called without a check. Then it either shows the untouched cell again or commits the pending
     * move. Example: drag from 4 to 7 and release before the slide finishes; the list moves the
     * item from 4 to 7 at once with isMove false and position becomes 7. The animation end then
     * sees position equal to tempPosition, so both of its exchanges keep the order and only
     * redraw.
     */
    private void itemDrop() {
        isItemDropDone = true;
        mOnChangeListener.isChanged();
        // 如果在点击事件中调用itemDrop，此时tempPos等于position。若拖动原本position的view，则tempPos不等于-1
        // 此时修改数据源顺序：从position到tempPosition

        if (tempPosition == position || tempPosition == AdapterView.INVALID_POSITION) {
            // No pending move, so the hidden cell is just shown again.
            getChildAt(position - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
        } else {
            if (adapter != null) {
                adapter.exchangePosition(position, tempPosition, false);
                position = tempPosition;
            }
        }

    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.mOnChangeListener = onChangeListener;

    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // adapter is first assigned here, which is what lets itemDrop commit later moves.
            adapter = (MyGridViewAdapter) getAdapter();
            // Moves the dragged item's data to the target and keeps it hidden there with isMove
            // true, because the floating copy still stands for it.
            if (adapter != null)
                adapter.exchangePosition(position, tempPosition, true);
            position = tempPosition;
            // After a drop, position equals tempPosition, so this exchange keeps the order and
            // only clears isMove, which makes the item visible again.
            if (isItemDropDone)
                adapter.exchangePosition(position, tempPosition, false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Adapter over adtypes; exchangePosition is the only method here that changes the list.
     */
    class MyGridViewAdapter extends BaseAdapter {
        private boolean isMove = false;

        /**
         * Removes the item and reinserts it at tempPosition, so the items in between shift by one.
         * Example: [A,B,C,D,E] moved from 1 to 3: the remove gives [A,C,D,E] and the insert gives
         * [A,C,D,B,E]. Equal indices leave the list unchanged. The refresh goes through myAdapter,
         * the instance init installed.
         */
        public void exchangePosition(int position, int tempPosition, boolean ismove) {
            AdTypeResult.AdType item = adtypes.get(position);
            adtypes.remove(position);
            adtypes.add(tempPosition, item);
            movePosition = tempPosition;
            this.isMove = ismove;
            myAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return adtypes.size();
        }

        @Override
        public Object getItem(int position) {
            return adtypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list indices, so they change whenever items are reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new view is inflated on every call and convertView is not reused, so cells rebuilt
            // after a reorder carry no leftover translate animation.
            View v = View.inflate(getContext(), R.layout.adtype, null);

            TextView textView = (TextView) v.findViewById(R.id.tv_ad_name);
            textView.setText(adtypes.get(position).adname);

            // Keeps the dragged item's cell hidden at its new index while the drag is still in
            // progress.
            if (position == movePosition && isMove) {
                v.setVisibility(View.INVISIBLE);
            }
            // The two fixed leading cells get a different text color; they are also excluded from
            // dragging and as drop targets.
            if (position == 0 || position == 1) {
                textView.setTextColor(getResources().getColor(R.color.color888));
            }
            return v;

        }

    }

    /**
     * Called once each time a drag ends, whether or not the order changed.
     */
    public interface OnChangeListener {
        void isChanged();
    }

}
