/*
 * Clips the image to a rectangle whose corners are rounded with quadratic curves reaching 20 px in
 * from each edge. When either side is under 40 px, it draws without clipping.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

public class MyCornerImageview extends AppCompatImageView {

    public MyCornerImageview(Context context) {
        // Chains to the three-argument constructor, which already calls init; the repeat only sets
        // the same layer type again.
        this(context,null);
        init(context,null);
    }

    public MyCornerImageview(Context context, AttributeSet attrs) {
        this(context, attrs,0);
        init(context,attrs);
    }

    public MyCornerImageview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }
    private void init(Context context, AttributeSet attrs) {
        // Path clipping isn't hardware accelerated before API 18, so older devices draw this view
        // in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
    float width,height;
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size is cached at layout time for onDraw to use.
        width=this.getWidth();
        height=this.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Below 40 px, the two 20 px corners on one side would overlap, so the image is drawn
        // without clipping.
        if (width < 40 || height < 40) {
            super.onDraw(canvas);
            return;
        }

        Path clipPath = new Path();
        clipPath.moveTo(20, 0);
        clipPath.lineTo(this.width - 20, 0);
        clipPath.quadTo(width, 0, width, 20);
        clipPath.lineTo(width, height - 20);
        clipPath.quadTo(width, height, width - 20, height);
        clipPath.lineTo(20, height);
        clipPath.quadTo(0, height, 0, height - 20);
        clipPath.lineTo(0, 20);
        // Ends back at (20, 0), closing the outline so the clip covers the whole rounded shape.
        clipPath.quadTo(0, 0, 20, 0);

        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
