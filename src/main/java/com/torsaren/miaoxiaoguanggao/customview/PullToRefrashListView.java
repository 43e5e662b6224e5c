/*
 * A ListView whose top header is hidden by a negative top padding equal to its measured height,
 * and is revealed as the finger drags down from the first row. onTouchEvent moves CURENT_STATE
 * from pulling to release-to-refresh once the drag reaches the header height. Releasing past that
 * point switches to refreshing, pins the header open and calls OnRefrashListener.onRefrash. The
 * host then calls refrashComplite to go back to pulling. initPullToRefrashView inflates and
 * measures the header and registers the scroll listener that asks for more data near the bottom.
 * It can also add a second header of category chips, whose taps are reported through
 * MyItemClickListener.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;

import java.util.HashMap;
import java.util.List;

/**
 * 自定义下拉刷新控件
 */
public class PullToRefrashListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * The pull header is null until initPullToRefrashView runs, and its top padding alone decides
     * how much of it shows.
     */
    View headview;
    /**
     * This holds the chip strip with its expand and collapse buttons, and is only added when
     * ad_type is not 1 and titles has entries.
     */
    View second_adtype;//类型二的头
    /**
     * The footer is inflated in init but only attached when addFootView is called.
     */
    public View footView;//底部刷新
    /***
     * 下拉刷新的状态
     */
    public static final int PULL_TO_REFRASH = 1;

    /**
     * 松开刷新
     */
    public static final int RELEASE_REFRASH = 2;

    /**
     * 正在刷新
     */
    public static final int REFRASHING = 3;

    /**
     * 当前状态
     */
    public int CURENT_STATE = PULL_TO_REFRASH;
    //加载更多是否加载完成，布局到底部才去加载
    public boolean  ISLOADING = false;
    /**
     * Within this class this flag is only written to the log.
     */
    public boolean ISNOMORE = false;
    public boolean ISPULLREFRASH = false;
    //自定义刷新状态
    TextView tv_pull_title;
    ImageView iv_pull_arrow;
    private ProgressBar pb_loading;
    RotateAnimation rotateUp, rotateDown;

    /**
     * The header's natural height serves both as the hiding padding (its negative) and as the drag
     * distance that arms a refresh.
     */
    int headviewHeight;
    int footViewHeight;

    //监听ListView接口对象
    private OnRefrashListener mlistener;
    SecondAdTypeView secondAdTypeView;
    /*
    *类型展开所有的item事件
     */
    public MyItemClickListener myItemClickListener;
    List<HashMap<String, String>> titles;
    EditText et_input;
    /**
     * Used to hide the soft keyboard after touches and chip taps.
     */
    InputMethodManager imm;

    public PullToRefrashListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefrashListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefrashListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor runs this, and it only prepares the keyboard service and the footer; the
     * header waits for initPullToRefrashView.
     */
    public void init(Context context) {
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        footView = View.inflate(getContext(), R.layout.pull_to_refrash_foot, null);

    }

    /**
     * 初始化下拉刷新的头view
     */
    public boolean initPullToRefrashView(final List<HashMap<String, String>> titles, int ad_type,EditText et_input) {
        Log.i("初始化刷新", "quniam");
        this.titles = titles;

        this.et_input = et_input;

        // A new pull header is inflated and added on every call.
        headview = View.inflate(getContext(), R.layout.pull_to_refrash_head, null);
        addHeaderView(headview);
        //加入类型
        if (second_adtype != null)
            removeHeaderView(second_adtype);
        // Any earlier chip header has just been removed, so a repeated call replaces the chips
        // instead of stacking them.
        if (ad_type != 1) {//如果不等于1即有子集广告
            if (titles != null && titles.size() > 0) {

                second_adtype = View.inflate(getContext(), R.layout.second_adtype, null);
                secondAdTypeView = (SecondAdTypeView) second_adtype.findViewById(R.id.secondAdTypeView);
                secondAdTypeView.addTextView(titles);
                ImageButton ib_down = (ImageButton) second_adtype.findViewById(R.id.ib_down);
                ImageButton ib_up = (ImageButton) second_adtype.findViewById(R.id.ib_up);
                ib_down.setOnClickListener(this);
                ib_up.setOnClickListener(this);
                addHeaderView(second_adtype);

            }
        }


        tv_pull_title = (TextView) headview.findViewById(R.id.tv_pull_title);
        iv_pull_arrow = (ImageView) headview.findViewById(R.id.iv_pull_arrow);
        pb_loading = (ProgressBar) headview.findViewById(R.id.pb_loading);
        // 设置隐藏头布局
        headview.measure(0, 0);// 提前手动测量View
        // measure(0, 0) passes UNSPECIFIED specs, so the header reports its natural height before
        // layout; a 120px header gets padding -120 and sits entirely above the list top.
        headviewHeight = headview.getMeasuredHeight();// 获取测量后的高度
        headview.setPadding(0, -headviewHeight, 0, 0);// 设置隐藏
        setAnimation();//设置动画
        //对listview设置滚动监听事件
        setOnScrollListener(this);
        // Chip listeners are wired only when a chip header was built, because initEventListener
        // returns at once otherwise.
        initEventListener();

        return true;
    }

    public void initEventListener() {
        if (secondAdTypeView == null) {
            return;
        }
        // The child count is captured once, and each chip's click handler loops over this fixed
        // count.
        final int count = secondAdTypeView.getChildCount();
        //第一次的那个获得焦点
        if (secondAdTypeView.whichItemSelect == 0) {//第一次点击
            TextView textView = (TextView) secondAdTypeView.getChildAt(0);
            textView.setBackgroundResource(R.drawable.shape_corner_selected);
            textView.setTextColor(getResources().getColor(R.color.eee));
            secondAdTypeView.whichItemSelect = (int) textView.getTag();
        }
        for (int i = 0; i < count; i++) {
            View child = secondAdTypeView.getChildAt(i);
            // A tap highlights this chip, grays every other one and hides the keyboard. It then
            // reports the chip's tag, so setOnMyItemClickListener must have been called before any
            // chip is tapped.
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondAdTypeView.whichItemSelect = (int) v.getTag();
                    for (int i = 0; i < count; i++) {
                        if (i == (int) v.getTag()) {
                            et_input.setFocusable(false);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//隐藏软件盘
                            v.setBackgroundResource(R.drawable.shape_corner_selected);
                            ((TextView) v).setTextColor(getResources().getColor(R.color.eee));
                        } else {
                            secondAdTypeView.getChildAt(i).setBackgroundResource(R.drawable.shape_corner_gray_border);
                            ((TextView) secondAdTypeView.getChildAt(i)).setTextColor(getResources().getColor(R.color.color888));
                        }
                    }
                    myItemClickListener.onClick((int) v.getTag());
                }
            });
        }
    }

    /**
     * 二级分类的点击事件
     *
     * @param myItemClickListener
     */
    public void setOnMyItemClickListener(MyItemClickListener myItemClickListener) {
        this.myItemClickListener = myItemClickListener;
    }

    /**
     * 添加底部刷新
     */
    public void addFootView() {
        addFooterView(footView);//添加脚布局
    }

    /**
     * 设置下拉刷新、释放刷新的动画
     */
    public void setAnimation() {
        // The arrow turns from 0 to -180 degrees around its own center in 200ms. fillAfter keeps
        // the final angle, so the arrow stays flipped until rotateDown plays.
        rotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUp.setDuration(200);
        rotateUp.setFillAfter(true);
        rotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDown.setDuration(200);
        rotateDown.setFillAfter(true);
    }

    //触摸事件（开始位置，滑动距离，抬起后判断状态）

    int starty = -1;
    /**
     * starty is -1 when no start position is recorded, and dy is the vertical finger travel since
     * that start.
     */
    int dy = 0;

    /**
     * 触摸事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                Log.i("down", "" + event.getY());
                starty = (int) event.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // While a refresh is running, moves get default list handling, so the fully shown
                // header is left alone.
                if (CURENT_STATE == REFRASHING) {
                    break;
                }
                Log.i("down", "" + event.getY());
                //触摸位置判断
                if (starty == -1) {
                    starty = (int) event.getY();
                }
                //下拉事件判断
                dy = (int) event.getY() - starty;
                int first_position = getFirstVisiblePosition();
                getLastVisiblePosition();
                // The header is only pulled for a downward drag while the first row is visible.
                if (dy > 0 && first_position == 0) {
                    // With a 120px header, a 50px drag gives padding -70 and shows 50px of it. A
                    // 150px drag gives +30, so the whole header shows with a gap above it.
                    int paddingtop = dy - headviewHeight;
                    if (headview != null) {
                        headview.setPadding(0, paddingtop, 0, 0);// 展示下拉刷新
                    }
                    // The state changes only when the threshold is crossed, so each arrow
                    // animation plays once per crossing rather than on every move.
                    if (dy < headviewHeight && CURENT_STATE != PULL_TO_REFRASH) {
                        CURENT_STATE = PULL_TO_REFRASH;
                        updateRefrashStyle();
                    } else if (dy >= headviewHeight && CURENT_STATE != RELEASE_REFRASH) {
                        CURENT_STATE = RELEASE_REFRASH;
                        updateRefrashStyle();
                    }
                    // The list still sees the move, but returning here skips the keyboard hiding
                    // at the end of the method.
                    super.onTouchEvent(event);
                    return true;
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                starty = -1;
                // Released before the threshold, so the header hides again and no refresh starts.
                if (CURENT_STATE == PULL_TO_REFRASH) {
                    if (headview != null) {
                        headview.setPadding(0, -headviewHeight, 0, 0);// 隐藏
                    }

                } else if (CURENT_STATE == RELEASE_REFRASH) {
                    // Released past the threshold, so the header is pinned fully open and the
                    // listener asked to refresh.
                    CURENT_STATE = REFRASHING;//正在刷新
                    if (headview != null) {
                        headview.setPadding(0, 0, 0, 0);// 完整显示
                        updateRefrashStyle();
                    }
                    if (mlistener != null) {
                        Log.i("mlistener", "mlistener");
                        mlistener.onRefrash();
                    }
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture drops an armed release back to pulling. It hides the header
                // only if the first row is still on screen.
                starty = -1;
                if (CURENT_STATE == RELEASE_REFRASH) {
                    CURENT_STATE = PULL_TO_REFRASH;
                    updateRefrashStyle();
                }
                if (getFirstVisiblePosition() == 0) {
                    if (headview != null) {
                        headview.setPadding(0, -headviewHeight, 0, 0);// 隐藏
                    }
                }
            }
        }
        //关闭键盘
        if (et_input != null && imm != null) {
            // Any touch reaching this point takes focus from the search input and closes the
            // keyboard.
            et_input.setFocusable(false);
            imm.hideSoftInputFromWindow(et_input.getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * 更新刷新的布局样式
     */
    public void updateRefrashStyle() {
        // Pulling and release differ only in the title and the arrow turn, while refreshing swaps
        // the arrow for the progress bar.
        switch (CURENT_STATE) {
            case PULL_TO_REFRASH:
                if (tv_pull_title != null && iv_pull_arrow != null) {
                    tv_pull_title.setText("下拉刷新");
                    iv_pull_arrow.startAnimation(rotateDown);
                }

                break;

            case RELEASE_REFRASH:
                if (tv_pull_title != null && iv_pull_arrow != null) {
                    tv_pull_title.setText("松开刷新");
                    iv_pull_arrow.startAnimation(rotateUp);
                }
                break;
            case REFRASHING:
                if (tv_pull_title != null) {
                    tv_pull_title.setText("正在刷新");
                    iv_pull_arrow.setVisibility(GONE);
                    pb_loading.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 显示头部布局
     */
    public void hiddenHead() {
        // Shows the header fully and restyles it for the current state, without changing that
        // state.
        if (headview != null) {
            iv_pull_arrow.setVisibility(VISIBLE);
            updateRefrashStyle();
            headview.setPadding(0, 0, 0, 0);
        }

    }

    /**
     * 刷新完成
     */
    public void refrashComplite() {
        // Hides the header again and swaps the progress bar back for the arrow.
        if (headview != null) {
            headview.setPadding(0, -headviewHeight, 0, 0);// 隐藏
            tv_pull_title.setText("下拉刷新");
            // Until this is called, pulls on this list are ignored because the state stays
            // REFRASHING.
            CURENT_STATE = PULL_TO_REFRASH;
            iv_pull_arrow.setVisibility(View.VISIBLE);
            pb_loading.setVisibility(INVISIBLE);
        }
    }

    /**
     * 设置刷新的监听事件
     *
     * @param listener
     */
    public void setOnRefrashListener(OnRefrashListener listener) {
        this.mlistener = listener;
    }

    /**
     * 下拉刷新回调接口并 实现下拉刷新回调方法
     */
    public interface OnRefrashListener {
        /**
         * Called after a release past the threshold.
         */
        void onRefrash();

        /**
         * Called when scrolling stops near the bottom.
         */
        void onLoadMore();

        /**
         * Called when scrolling stops while the first row is not visible.
         */
        void onChangeHomeButton();
    }

    /**
     * 展开，缩进控件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Swaps which toggle button is visible and has the chip view rebuild its chips with its
        // expanded flag flipped.
        int id = v.getId();
        switch (id) {
            case R.id.ib_down:
                second_adtype.findViewById(R.id.ib_down).setVisibility(INVISIBLE);
                second_adtype.findViewById(R.id.ib_up).setVisibility(VISIBLE);
                secondAdTypeView.showAndHideViews(titles);
                // The rebuild creates new chip views, so their click listeners must be attached
                // again.
                initEventListener();
                break;
            case R.id.ib_up:
                second_adtype.findViewById(R.id.ib_up).setVisibility(INVISIBLE);
                second_adtype.findViewById(R.id.ib_down).setVisibility(VISIBLE);
                secondAdTypeView.showAndHideViews(titles);
                initEventListener();

                break;
        }
        //关闭键盘
        if (et_input != null && imm != null) {
            et_input.setFocusable(false);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Checks run only once scrolling has stopped.
        if (scrollState == SCROLL_STATE_IDLE) {//停止滚动
            if (getFirstVisiblePosition() != 0) {
                //头不可见
                mlistener.onChangeHomeButton();
            }

            // getCount includes header and footer rows. With 30 rows, loading is considered once
            // the last visible position reaches 24.
            if (getLastVisiblePosition() >= getCount() - 6) {//接近底部时加载更多，第一个条目可见时不加载
                Log.i("带展示条目", ISNOMORE + "," + ISLOADING);
                // ISLOADING blocks repeated requests and is never cleared in this class, so the
                // host must reset it after loading. No load is asked for while the first row
                // shows.
                if (!ISLOADING && getFirstVisiblePosition() != 0) {
                    ISLOADING = true;
                    mlistener.onLoadMore();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * 展开时的条目事件
     */
    public interface MyItemClickListener {
        /**
         * The value is the chip's tag, which is its index in titles.
         */
        void onClick(int i);
    }
}
