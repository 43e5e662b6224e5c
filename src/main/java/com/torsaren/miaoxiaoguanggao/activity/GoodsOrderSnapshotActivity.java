/*
 * Shows a read-only snapshot of a goods order passed in the launching intent. The order's price,
 * title, description and photos fill a header view that sits at the top of a comment ListView, and
 * a top-bar price appears once that header has scrolled away. initView must run before
 * initListener, because the listeners attach to views that initView looks up. The adapter renders
 * rows directly from the comments field, so whatever fills that list decides what the list shows.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.GoodsCommentResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.GlideUtil;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

public class GoodsOrderSnapshotActivity extends AppCompatActivity {
    private LinearLayout footerLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout backLayout;
    private TextView shareView;
    private TextView priceLabelView;
    private TextView titleView;
    private TextView topPriceView;
    private TextView headPriceView;
    private TextView descView;
    private TextView buyNowView;
    private LinearLayout imageContainer;
    private ListView commentList;
    private EditText commentInput;
    private GoodsCommentAdapter commentAdapter;
    /**
     * Width of the default display in pixels, read once in initView and combined with density to
     * size each photo slot.
     */
    private int screenWidth = 0;
    float density;
    private LinearLayout actionLayout;
    private GoodsOrderResult.GoodsOrder goodsOrder;
    private String userId;
    private String token;
    /**
     * Backing list for GoodsCommentAdapter; getCount and getView read it directly, so a change
     * only shows after notifyDataSetChanged is called on the adapter.
     */
    private List<GoodsCommentResult.GoodsComment> comments = new ArrayList<>();
    private OkHttpUtil httpUtil;
    private List<Integer> likedIds = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_order_snapshot);
        initView();
        initListener();
    }

    public void initView() {
        userId = SpUtils.getString(getApplicationContext(), "userid", "");
        token = SpUtils.getString(getApplicationContext(), "token", "");

        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        density = getResources().getDisplayMetrics().density;
        // The order is read from the "goods_order" key of the bundle stored under the
        // "goods_order_bundle" extra, so callers must supply that bundle.
        Bundle orderBundle = getIntent().getBundleExtra("goods_order_bundle");
        goodsOrder = (GoodsOrderResult.GoodsOrder) orderBundle.get("goods_order");

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        topPriceView = (TextView) findViewById(R.id.tv_goods_price);

        // The header is inflated without a parent and later added as a ListView header, so it
        // scrolls with the comments. Its price view shares the id tv_goods_price with the top-bar
        // price, but it is looked up on head, not on the activity.
        View head = View.inflate(getApplicationContext(), R.layout.goods_detail_head, null);

        headPriceView = (TextView) head.findViewById(R.id.tv_goods_price);
        descView = (TextView) head.findViewById(R.id.tv_goods_desc);
        ((TextView) head.findViewById(R.id.tv_buy_now_head)).setVisibility(View.GONE);
        titleView = (TextView) head.findViewById(R.id.tv_goods_title);
        imageContainer = (LinearLayout) head.findViewById(R.id.ll_image_container);

        headPriceView.setText("￥" + goodsOrder.goods_price);
        topPriceView.setText("￥" + goodsOrder.goods_price);
        descView.setText(goodsOrder.goods_desc);
        titleView.setText(goodsOrder.goods_title);

        // goods_photos holds comma-separated relative paths. Each path becomes one ImageView,
        // appended to the header's image container in order and loaded from serverUrl + "/" +
        // path.
        String[] imagePaths = goodsOrder.goods_photos.split(",");

        for (int i = 0; i < imagePaths.length; i++) {
            // The aspect ratio is fixed at 300:200 for every photo, so each slot is two thirds as
            // tall as it is wide, and its width is the screen minus 30dp. Example: a 1080px screen
            // at density 3 gives 1080 - 90 = 990px wide and 660px tall.
            String[] rates = { "300", "200" };
            float imageWidth = screenWidth - density * 30;
            float imageHeight = ((float)Integer.parseInt(rates[1])) / Integer.parseInt(rates[0]) * imageWidth;

            final ImageView imageView = new ImageView(getApplicationContext());
            imageView.setBackgroundResource(R.color.colorPrimary);

                // A one-byte-per-pixel ALPHA_8 bitmap of the computed size is wrapped in a
                // drawable. That drawable is handed to GlideUtil together with the URL and the
                // target view.
                final Bitmap mBitmap = Bitmap.createBitmap((int)imageWidth, (int)imageHeight, Bitmap.Config.ALPHA_8);
                BitmapDrawable drawable = new BitmapDrawable(getApplicationContext().getResources(), mBitmap);
                GlideUtil.loadIntoUseFitWidth(getApplicationContext(), ConstantValue.serverUrl + "/" + imagePaths[i], drawable, imageView);

            imageContainer.addView(imageView);

        }

        commentList = (ListView) findViewById(R.id.lv_goods_comments);
        // The header is added before setAdapter, since older Android releases reject addHeaderView
        // after an adapter is set. The header then takes list position 0.
        commentList.addHeaderView(head);

        commentAdapter = new GoodsCommentAdapter();

        commentList.setAdapter(commentAdapter);
    }

    public void initListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll callback recomputes the offset to toggle the top-bar price; the
                // returned value is ignored here.
                getListScrollY();
            }
        });
    }

    /**
     * 根据第一个可见子项的 top 计算列表滚动距离，头部移出屏幕后显示顶部价格
     */
    public int getListScrollY() {
        // Returns 0 when the list has no children yet, for example before the first layout pass.
        View firstVisibleItem = commentList.getChildAt(0);

        if (firstVisibleItem == null) {
            return 0;
        }
        int itemNumber = commentList.getFirstVisiblePosition();

        // rl_head is looked up inside whichever row is first visible, so the threshold is the
        // height of that row's head section. The cast expects that row to contain a RelativeLayout
        // with this id.
        RelativeLayout headLayout = (RelativeLayout) firstVisibleItem.findViewById(R.id.rl_head);
        int height = headLayout.getHeight();
        int itemHeight = firstVisibleItem.getHeight(); // 单个选项的高度
        int top = firstVisibleItem.getTop();

        // The offset approximates scrolled pixels by assuming that every row has the first visible
        // row's height. Example: position 0 with top -250 gives 250, and with a head height of 200
        // the top price becomes visible. Position 2 with itemHeight 300 and top -40 gives 640.
        int firstItemTop = -top + itemNumber * itemHeight;

        if (firstItemTop > height) {
            topPriceView.setVisibility(View.VISIBLE);

            // The buy-now view is only shown to viewers who are not the seller, by comparing
            // seller_user_id with the stored userid. The null check skips it when that view has
            // not been assigned.
            if (!(goodsOrder.seller_user_id.equals(userId)) && buyNowView != null) {
                buyNowView.setVisibility(View.VISIBLE);
            }

        } else {
            // INVISIBLE rather than GONE keeps the top-bar price's layout space reserved, so
            // nothing shifts while scrolling.
            topPriceView.setVisibility(View.INVISIBLE);
        }

        return firstItemTop;
    }

    /**
     * Adapter over the comments field; item ids are simply positions, so they change if the list
     * is reordered.
     */
    class GoodsCommentAdapter extends BaseAdapter {

        @Override
        public Object getItem(int postion) {

            return getComment(postion);
        }
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public GoodsCommentResult.GoodsComment getComment(int postion) {

            return comments.get(postion);
        }

        @Override
        public View getView(final int postion, View convertView, ViewGroup convert) {
            // Rows are recycled through convertView and inflated from goods_comments only when
            // none is offered. Because a recycled view keeps the previous row's values, every
            // child is looked up and set again on each call.
            View view = convertView;
            TextView textView = null, text_color, tv_add_time= null, tv_time=null, tv_remove = null, tv_replys = null;
            MyCornerImageview iv_touxiang = null;
            ImageView iv_good = null;
            TextView tv_goodnumber = null;
            RelativeLayout rl_good = null;

            if (view == null) {
                view = View.inflate(GoodsOrderSnapshotActivity.this, R.layout.goods_comments, null);

            }
            textView = (TextView) view.findViewById(R.id.tv_reply);
            tv_remove = (TextView) view.findViewById(R.id.tv_remove);
            tv_replys = (TextView) view.findViewById(R.id.tv_replys);
            iv_good = (ImageView) view.findViewById(R.id.iv_good);
            rl_good = (RelativeLayout) view.findViewById(R.id.rl_good);
            text_color = (TextView) view.findViewById(R.id.tv_nickname);
            tv_add_time = (TextView) view.findViewById(R.id.tv_description);
            tv_time = (TextView) view.findViewById(R.id.tv_date);
            iv_touxiang = (MyCornerImageview) view.findViewById(R.id.iv_icon);
            tv_goodnumber = (TextView) view.findViewById(R.id.tv_goodnumber);

            // The stored "textsizeposition" picks the reply text size: 1 gives 18sp, 2 gives 20sp,
            // and any other value, including the default 0, keeps the layout's size.
            int textsizeposition =  SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
            if (textsizeposition == 1){
                //中号字体
                textView.setTextSize(18);

            }else if(textsizeposition == 2){
                //大号字体
                textView.setTextSize(20);

            }


            textView.setText(comments.get(postion).content);
            text_color.setText(comments.get(postion).nickname);

            // An empty or null nickname falls back to "小广告" plus the user id, so user 17 shows as
            // 小广告17. This overrides the value set on the line above.
            text_color.setText(TextUtils.isEmpty(comments.get(postion).nickname) ? "小广告" + comments.get(postion).user_id : comments.get(postion).nickname);

            tv_add_time.setText(TextUtils.isEmpty(comments.get(postion).my_description) ? "" : comments.get(postion).my_description);
            tv_time.setText(ParseTime.parseTime(comments.get(postion).add_time));
            // A like count of zero shows as blank rather than "0".
            tv_goodnumber.setText(comments.get(postion).goodnumber == 0 ? "" : (comments.get(postion).goodnumber + ""));

            for (int i = 0; i < likedIds.size(); i++) {
                likedIds.get(i).intValue();
            }
            // The avatar is loaded from serverUrl + "/upload/icon/" + user_id + ".png", with xgg
            // shown as the placeholder. dontAnimate turns off Glide's crossfade.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + comments.get(postion).user_id + ".png").dontAnimate().placeholder(R.drawable.xgg).into(iv_touxiang);

            return view;
        }
    }
}
