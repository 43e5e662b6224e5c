/*
 * Tells an OnPasteListener when the user picks paste from the text context menu, then lets the
 * normal menu handling run.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;

public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnPasteListener onPasteListener;

    public void setOnPasteListener(OnPasteListener onPasteListener) {
        this.onPasteListener = onPasteListener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        Log.d("TAG2", "onTextContextMenuItem: " + id);
        if (id == android.R.id.paste) {
            Log.d("TAG2", "onTextContextMenuItem: paste");
            // Called before super performs the paste, so the listener runs before the pasted text
            // is inserted; a listener must be set first, since there is no null check.
            onPasteListener.pasteCode();
        }
        return super.onTextContextMenuItem(id);
    }

    public interface OnPasteListener {
        void pasteCode();
    }
}
