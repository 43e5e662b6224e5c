/*
 * Creates one Paint in every constructor and, on each draw pass, draws a Rect with it before the
 * view's normal drawing.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MyRectImageView extends AppCompatImageView {
    public MyRectImageView(Context context) {
        super(context);
        init();
    }

    public MyRectImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyRectImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        paint = new Paint();
    }

    Paint paint;

    @Override
    public void draw(Canvas canvas) {
        Rect rect = new Rect();
        // Drawn before super.draw, so whatever it paints lies beneath the view's background and
        // image.
        canvas.drawRect(rect, paint);
        super.draw(canvas);
    }
}
