/*
 * Makes a text view act as a two-state check box. It keeps its own checked flag, shows one of two
 * backgrounds, and toggles each time the finger lifts unless XML turns clicking off. A tap flips
 * the flag, notifies OnMyClickListener and swaps the background; setChecked sets the flag and
 * background without notifying.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torsaren.miaoxiaoguanggao.R;

public class MyCheckBox extends AppCompatTextView {
    private Boolean state_checked = false;
    /**
     * Read from a "clickable" attribute in a custom XML namespace, defaulting to true; when false,
     * touches are still consumed but never toggle.
     */
    private boolean default_state = true;
    /**
     * Checked state at ACTION_DOWN, used at ACTION_UP to pick the new background.
     */
    boolean down_state = false;

    public MyCheckBox(Context context) {
        super(context);
    }

    public MyCheckBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        default_state = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/com.torsaren.xiaoguanggao", "clickable", true);
    }

    public MyCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean getState() {
        return state_checked;
    }

    public void setChecked(boolean isCheck) {
        state_checked = isCheck;
        if (state_checked)
            setSelectedBackground();
        else
            setNormalBackground();

    }

    /**
     * Flips the flag and reports the new value, but does not change the background, so callers
     * must set it.
     */
    public void changeState() {
        state_checked = !state_checked;
        if (onMyClickListener != null) {
            onMyClickListener.changeCheckState(state_checked);
        }
    }


    public void setNormalBackground() {
        setBackground(getResources().getDrawable(R.drawable.cb_normal, null));
    }

    public void setSelectedBackground() {
        setBackground(getResources().getDrawable(R.drawable.cb_selected, null));
    }

    public void setOnMyClickListener(OnMyClickListener onMyClickListener) {
        this.onMyClickListener = onMyClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                down_state = getState();
                break;
            case MotionEvent.ACTION_UP:
                // A box that was checked at touch-down ends unchecked with the normal background,
                // and an unchecked one ends checked with the selected background.
                if (default_state) {
                    if (down_state) {
                        changeState();
                        setNormalBackground();
                    } else {
                        changeState();
                        setSelectedBackground();
                    }
                }

                break;
            default:
                break;

        }
        // Returning true for every event claims the whole gesture, so ACTION_UP arrives here.
        return true;
    }

    public OnMyClickListener onMyClickListener;

    public interface OnMyClickListener {
        void changeCheckState(boolean checked);
    }

}
