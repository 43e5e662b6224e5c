/*
 * A ViewGroup that lays out category chip TextViews left to right and wraps them onto new lines.
 * addTextView makes one chip per map's "name" value, tags it with its index and styles it as
 * selected when the index equals whichItemSelect. showAndHideViews flips isMore, which decides
 * whether onMeasure counts lines past the first. When collapsed, the measured height covers only
 * the first line, so later chips are placed below the view's measured bounds. onLayout reuses
 * line_height from the last measure pass.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SecondAdTypeView extends ViewGroup {

    ArrayList<TextView> tvs;
    private boolean isMore = false;
    private int vSpacing;
    private int hSpacing;
    private int line_height;
    /**
     * The index of the highlighted chip, which PullToRefrashListView also reads and sets.
     */
    public int whichItemSelect = 0;
    int position = 0;

    public SecondAdTypeView(Context context) {
        this(context, null);
    }

    public SecondAdTypeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SecondAdTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 of LineWrapLayout gives the horizontal gap and index 1 the vertical gap, each
        // defaulting to 15px.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.LineWrapLayout);
        hSpacing = a.getDimensionPixelSize(0,
                15);
        vSpacing = a.getDimensionPixelSize(1,
                15);
        a.recycle();
    }


    /***
     * 添加textview
     */
    public void addTextView(List<HashMap<String, String>> list) {
        // tvs is replaced, but views are appended to any existing children, so callers clear the
        // group first as showAndHideViews does.
        tvs = new ArrayList<TextView>();
        for (int i = 0; i < list.size(); i++) {
            TextView tv = new TextView(getContext());
            tv.setText(list.get(i).get("name"));
            tv.setPadding(15, 10, 15, 10);
            tv.setTag(i);
            tvs.add(tv);
            addView(tv);
            if (whichItemSelect == i) {
                tv.setBackgroundResource(R.drawable.shape_corner_selected);
                tv.setTextColor(getResources().getColor(R.color.eee));
            } else {
                tv.setBackgroundResource(R.drawable.shape_corner_gray_border);
                tv.setTextColor(getResources().getColor(R.color.gray_3c3c3c));
            }
        }
    }
    /**
     * 展示或者隐藏
     */
    public void showAndHideViews(List<HashMap<String, String>> titles) {
        // whichItemSelect survives the rebuild, so the same chip keeps its highlight after
        // expanding or collapsing.
        removeAllViews();
        isMore = !isMore;
        addTextView(titles);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lineHeight = 0;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        // The width comes from the width spec's size whatever its mode.
        int specSize =MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = specSize ;
        // This starting value is only used as the cap in AT_MOST mode.
        int height = MeasureSpec.getSize(heightMeasureSpec) + getPaddingBottom() + getPaddingTop();
        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            // 得到child的lp
            LayoutParams lp = child.getLayoutParams();
            // 测量每一个child的宽和高
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.AT_MOST));
            // 当前子空间实际占据的宽度
            int childWidth = child.getMeasuredWidth() ;
            // 当前子空间实际占据的高度
            int childHeight = child.getMeasuredHeight() + vSpacing;
            // vSpacing is folded into each child's height, so every line height already includes
            // the gap below it.
            lineHeight = Math.max(lineHeight, childHeight);
            // 如果加入当前child，则超出最大宽度，则开启新行
            if (paddingLeft + childWidth  > maxWidth) {
                paddingLeft = getPaddingLeft();
                // 如果是展开
                if(isMore){
                    paddingTop+=lineHeight;
                }else { // 如果是缩进
                        // When collapsed, measuring stops at the first overflow, so the height
                        // stays one line.
                        break;
                }

            }
            paddingLeft += childWidth + hSpacing;
        }
        // Saved so onLayout can step down by the same line height.
        line_height =  lineHeight;
        // wrap_content
        if (specMode == MeasureSpec.UNSPECIFIED) {
            height = paddingTop + lineHeight;
        } else if (specMode == MeasureSpec.AT_MOST) {
            if (paddingTop + lineHeight<height) {
                    // 取测量高度与计算高度之间的小值
                    height = paddingTop + lineHeight;
            }
        }else {
            height = paddingTop + lineHeight  ;
        }

        Log.i("width+height", ""+specSize+","+height);
        setMeasuredDimension(specSize, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cCount = getChildCount();
        int width = r - l;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        for (int i = 0; i < cCount; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;
            // 值child的宽度
            int cwidth = child.getMeasuredWidth();
            // 值child的高度
            int cHeight = child.getMeasuredHeight();
            // This uses the same wrap rule as onMeasure against the laid-out width, and every line
            // moves down by the single saved line_height.
            if(paddingLeft  + cwidth > width){
                paddingLeft = getPaddingLeft();
                paddingTop +=line_height;
            }
            child.layout(paddingLeft, paddingTop,
                    paddingLeft+cwidth, paddingTop+cHeight);
            paddingLeft += cwidth + hSpacing;
        }
    }


}
