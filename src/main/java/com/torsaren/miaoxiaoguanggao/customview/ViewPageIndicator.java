/*
 * A horizontal tab strip kept in step with a ViewPager. setTabs builds a new LinearLayout with one
 * TextView per AdType, replacing any earlier one. setViewPage listens to the pager: on each page
 * change it recolors the tabs, scrolls so the selected tab is centered and forwards the event to
 * the listener from setOnPageChangeListener. Tapping a tab hides the keyboard, recolors the tabs
 * and moves the pager, which then fires its page callback when the page changes. Both setTabs and
 * setViewPage must run before tabs are tapped or pages change, because the handlers read tvs,
 * vp_home and et_input.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;

import java.util.ArrayList;
import java.util.List;

public class ViewPageIndicator extends HorizontalScrollView implements View.OnClickListener {
    private LinearLayout ll_container;
    List<TextView> tvs = null;
    ViewPager vp_home;
    /**
     * Screen width minus 34dp, set in setTextView and used as the width around which the selected
     * tab is centered.
     */
    private float visableWidth;

    ArrayList<AdTypeResult.AdType> adTypes = null;

    InputMethodManager imm;
    EditText et_input;

    public ViewPageIndicator(Context context) {
        this(context, null);
    }

    public ViewPageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void setTextView(LinearLayout ll_container, ArrayList<AdTypeResult.AdType> adTypes) {

        tvs = new ArrayList<TextView>();

        for (int i = 0; i < adTypes.size(); i++) {
            TextView tv = new TextView(getContext().getApplicationContext());
            tv.setText(adTypes.get(i).adname);
            tv.setTextSize(16);


            // The first tab gets a wider left padding of 35 against 25 for the rest, and 15 on the
            // right.
            if (i == 0) {
                tv.setPadding(35, 20, 15, 20);

            } else {
                tv.setPadding(25, 20, 25, 20);
            }


            tv.setTextColor(getResources().getColor(R.color.text_default_color));
            tvs.add(tv);
            tv.setOnClickListener(this);
            ll_container.addView(tv);

        }
        // Measured after the tabs are added, so centering works only once setTabs has run.
        visableWidth = getDisplay(getContext().getApplicationContext());
    }

    public  void setViewPage(ViewPager vp_home,EditText et_input){
        this.vp_home = vp_home;
        this.et_input=et_input;
        // setOnPageChangeListener on the pager replaces any listener the pager held before.
        vp_home.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.i("position",""+position);

                // scrollTo is absolute, so the strip's position depends only on the selected
                // index.
                int dx = changeScrollAndTabStyle(position);
                scrollTo(dx, 0);

                for (int i = 0; i < tvs.size(); i++) {
                    if (i == position) {
                        tvs.get(i).setTextColor(getResources().getColor(R.color.xgg_base_color));

                    } else {
                        tvs.get(i).setTextColor(getResources().getColor(R.color.text_default_color));
                    }
                }
                if (ViewPageIndicator.this.mListener != null) {
                    ViewPageIndicator.this.mListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener){
        this.mListener = listener;
    }
    /**
     * Only onPageSelected is forwarded to this listener.
     */
    private ViewPager.OnPageChangeListener mListener;
    public void setTabs(ArrayList<AdTypeResult.AdType> adTypes) {

        this.adTypes = adTypes;
        if (ll_container != null) {
            // The old container is removed so a second call replaces the tabs rather than adding
            // more.
            removeView(ll_container);
            ll_container = null;
        }
        ll_container = new LinearLayout(getContext());
        setTextView(ll_container, adTypes);
        addView(ll_container);
    }
    public void setCurrentItem(int position) {
        // Requires setViewPage to have supplied the pager.
        vp_home.setCurrentItem(position);
    }

    @Override
    public void scrollTo(int x, int y) {


        super.scrollTo(x, y);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * tab监听器
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // et_input is used without a check, so setViewPage must have passed a non-null input.
        et_input.setFocusable(false);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//隐藏软键盘

        for (int i = 0; i < tvs.size(); i++) {
            if (v == tvs.get(i)) {
                tvs.get(i).setTextColor(getResources().getColor(R.color.xgg_base_color));
                vp_home.setCurrentItem(i);

            } else {

                tvs.get(i).setTextColor(getResources().getColor(R.color.text_default_color));
            }

        }
    }

    /***
     * 计算让选中标签居中所需的滚动距离
     */
    public int changeScrollAndTabStyle(int currentPosition) {
        // Tab widths come from getWidth, so before layout they are all 0 and the result is 0.
        float selectedItemWidth = 0;
        //选中标签之前所有标签的宽度
        float totalOffSet = 0;
        for (int i = 0; i < tvs.size(); i++) {
            if (currentPosition == i) {
                selectedItemWidth = tvs.get(i).getWidth();
            }
        }

        for (int i = 0; i < currentPosition; i++) {
            totalOffSet = totalOffSet + tvs.get(i).getWidth();

        }
        // This is the selected tab's center in strip coordinates. With tabs 100, 120 and 80 wide
        // and position 2, it is 220 + 40 = 260. With visableWidth 400 the strip scrolls 60; with
        // 600 it stays at 0.
        float scroll_x = totalOffSet + selectedItemWidth / 2;
        int dx=0;
        if(scroll_x>visableWidth/2){
            dx= (int) (( scroll_x - visableWidth/2 ));
        }else{
            dx=0;
        }

        return dx;
    }

    /**
     * @param c Context
     * @return 屏幕宽度减去34dp后的可见宽度
     */
    public  static float getDisplay(Context c) {

        // density turns 34dp into pixels, so a 1080px-wide screen at density 3 gives 1080 - 102 =
        // 978.
        float density =      c.getResources().getDisplayMetrics().density;

        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return  size.x-34 * density;
    }

}
