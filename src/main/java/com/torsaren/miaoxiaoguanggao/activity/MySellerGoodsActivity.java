/*
 * Shows the signed-in seller's goods orders as a paged list loaded from the server, with an edit
 * mode for deleting several orders at once. Every request is a multipart form post carrying the
 * user id and token read from preferences, and it goes through one lazily created OkHttpUtil. Each
 * page is appended to the shared orders list, which backs the adapter. Scrolling near the end
 * requests the next page, and pageIndex and loadingMore make sure only one scroll-triggered
 * request runs at a time. A row tap either toggles the row's selection (kept in both the order's
 * isSelected flag and selectedPositions) or opens a screen chosen by the order's state. Results
 * from those screens can update a row or reload the whole list from page 1.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult.GoodsOrder;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class MySellerGoodsActivity extends AppCompatActivity {

    private RelativeLayout backLayout;

    private ListView goodsListView;

    /**
     * Created by whichever request method runs first and reused after that.
     */
    private OkHttpUtil httpUtil;

    /**
     * Created only when a page-1 response with a non-null data list arrives; until then it is
     * null.
     */
    private GoodsOrderAdapter adapter;//商品订单适配器

    private RelativeLayout loadingLayout;

    private RelativeLayout serverBusyLayout;

    private RelativeLayout noDataLayout;

    private TextView manageButton;

    private RelativeLayout managerButtonsLayout;

    private TextView deleteButton;

    /**
     * Passed to startActivityForResult for the detail screens whose outcome can change this list.
     */
    public static final int REQUEST_CODE_ORDER = 0;//订单请求码

    /**
     * Compared with the result code in onActivityResult, whatever the request code was.
     */
    public static final int RESULT_CODE_ORDER = 1;//订单结果码

    /**
     * One-based page number. It is moved forward before a load-more request and moved back if that
     * request fails.
     */
    private int pageIndex = 1;

    private int pageSize = 20;

    /**
     * All loaded pages in server order. A list position is an index into this list, and each
     * entry's isSelected flag mirrors selectedPositions.
     */
    private List<GoodsOrder> orders = new ArrayList<>();

    /**
     * Positions in orders, kept in the order they were tapped. deleteSelectedOrders builds its id
     * string from this list.
     */
    public List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Set only by the scroll listener before it requests a page, and cleared in both request
     * callbacks. The first load from onCreate does not set it.
     */
    boolean loadingMore = false;// 标记是否正在加载更多

    private Boolean editMode = false;

    /**
     * Id of the order last opened outside edit mode, so onActivityResult can find that row again.
     */
    private String selectedOrderId = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_seller_goods);

        // Views must be bound before listeners are attached to them and before the first load,
        // because the load callback uses loadingLayout and goodsListView.
        bindViews();
        bindListeners();
        loadOrders();
    }

    /*绑定视图*/
    public void bindViews() {
        backLayout = (RelativeLayout) this.findViewById(R.id.rl_back);
        goodsListView = (ListView) this.findViewById(R.id.lv_goods_list);
        loadingLayout = (RelativeLayout) this.findViewById(R.id.rl_bar);
        serverBusyLayout = (RelativeLayout) this.findViewById(R.id.rl_server_busy);
        noDataLayout = (RelativeLayout) this.findViewById(R.id.rl_no_data);
        manageButton = (TextView) this.findViewById(R.id.tv_manager);
        managerButtonsLayout = (RelativeLayout) this.findViewById(R.id.rl_manager_buttons);
        deleteButton = (TextView) this.findViewById(R.id.tv_cancel_concern);
    }

    /*绑定监听器*/
    public void bindListeners() {

        /*返回上一页*/
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        /*ListView加载更多操作*/
        goodsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            /*当滑动状态变化时的回调*/
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {// 空闲状态
                    // The next page is requested once the list settles with one of its last five
                    // rows visible. For example, with 40 rows the threshold is 35, so a last
                    // visible position of 35 or higher loads more. With fewer than five rows the
                    // threshold is negative, so every idle state requests another page.
                    if (goodsListView.getLastVisiblePosition() >= goodsListView.getCount() - 5) {//到了最底部的5个item时，触发加载下一页
                        if (loadingMore)//如果正在加载，直接返回
                            return;
                        loadingMore = true;
                        // The page is advanced before the request is sent, and onError steps it
                        // back so the same page is tried again.
                        pageIndex += 1;
                        loadOrders();
                    }
                }
            }

            /*滑动时的回调*/
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        /*管理按钮点击事件*/
        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {//进入编辑模式
                    // Only rows on screen exist as children, and getChildAt counts from the first
                    // visible row. If positions 10 to 16 are visible, lastChildIndex is 6 and
                    // children 0 to 6 are updated. Rows that scroll in later get their checkbox
                    // visibility from editMode in getView.
                    int lastChildIndex = goodsListView.getLastVisiblePosition() - goodsListView.getFirstVisiblePosition();
                    for (int i = 0; i <= lastChildIndex; i++) {
                        View view = goodsListView.getChildAt(i);
                        RelativeLayout checkboxLayout = view.findViewById(R.id.rl_cb);
                        checkboxLayout.setVisibility(View.VISIBLE);
                    }
                    manageButton.setText("取消");
                    // Slides the action bar up from one full height below its place to its resting
                    // place.
                    TranslateAnimation anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
                    anim.setDuration(300);
                    anim.setFillEnabled(true);
                    // Keeps the bar at the animation's end position after the 300 ms run.
                    anim.setFillAfter(true);
                    managerButtonsLayout.startAnimation(anim);
                    managerButtonsLayout.setVisibility(View.VISIBLE);
                } else {//退出编辑模式
                    int lastChildIndex = goodsListView.getLastVisiblePosition() - goodsListView.getFirstVisiblePosition();
                    for (int i = 0; i <= lastChildIndex; i++) {
                        View view = goodsListView.getChildAt(i);
                        RelativeLayout checkboxLayout = view.findViewById(R.id.rl_cb);
                        checkboxLayout.setVisibility(View.GONE);
                    }
                    manageButton.setText("编辑");
                    // Slides the action bar down by its own height, then it is hidden.
                    TranslateAnimation anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                            0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    managerButtonsLayout.startAnimation(anim);
                    managerButtonsLayout.setVisibility(View.GONE);
                }
                // The flag is flipped only after the branch runs, so each branch acts on the mode
                // in force when the button was tapped.
                editMode = !editMode;
            }
        });

        /*ListView 项目点击事件*/
        goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("view", position + "");
                // In edit mode a tap only toggles that row's selection. The position is used
                // directly as an index into orders.
                if (editMode) {
                    MyCheckBox checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);
                    if (orders.get(position).isSelected) {//如果已经处于选中状态
                        orders.get(position).isSelected = false;// 取消选中
                        checkBox.setChecked(false);
                        // Removes the stored copy of this position. A position is added only when
                        // its row goes from unselected to selected, so at most one entry matches.
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            if (selectedPositions.get(i) == position) {
                                selectedPositions.remove(i);//移除该位置
                            }
                        }
                    } else {
                        orders.get(position).isSelected = true;
                        checkBox.setChecked(true);// 选中
                        selectedPositions.add(position);//添加已选中项
                    }
                    // The delete button shows the highlight colour only while at least one row is
                    // selected.
                    if (selectedPositions.size() == 0) {//点击后，如果已选中的项目为0个，还原“删除”按钮颜色
                        deleteButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    if (selectedPositions.size() > 0) {//点击后，如果已选中项目大于0个，高亮“删除”按钮
                        deleteButton.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }
                } else {
                    // Remembered so a result coming back from the opened screen can be applied to
                    // this order.
                    selectedOrderId = orders.get(position).goods_order_id;
                    // State "0" with order_state "1" opens the seller detail screen for a result.
                    // Other state "0" orders open the generic detail screen, marked as coming from
                    // this list. State "5" opens the buyer refund-request screen for a result, and
                    // "6" and "7" open their refund status screens. Any other state opens the
                    // generic detail screen.
                    if (orders.get(position).state.equals("0")) {//订单没有纠纷
                        if (orders.get(position).order_state.equals("1")) {
                            Intent intent = new Intent(MySellerGoodsActivity.this, SellerGoodsOrderDetailActivity.class);
                            Bundle bundle = new Bundle();
                            // Each target screen receives the whole order as a Serializable under
                            // "goods_order" inside a bundle stored as "goods_order_bundle".
                            bundle.putSerializable("goods_order", orders.get(position));
                            intent.putExtra("goods_order_bundle", bundle);
                            startActivityForResult(intent, REQUEST_CODE_ORDER);
                        } else {
                            Intent intent = new Intent(MySellerGoodsActivity.this, GoodsOrderDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods_order", orders.get(position));
                            intent.putExtra("goods_order_bundle", bundle);
                            intent.putExtra("from", "MySellerGoods");
                            startActivity(intent);
                        }
                    } else if (orders.get(position).state.equals("5")) {
                        Intent intent = new Intent(MySellerGoodsActivity.this, BuyerApplyBackMoneyActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order", orders.get(position));
                        intent.putExtra("goods_order_bundle", bundle);
                        startActivityForResult(intent, REQUEST_CODE_ORDER);
                    } else if (orders.get(position).state.equals("6")) {
                        Intent intent = new Intent(MySellerGoodsActivity.this, RefuseBackMoneyStateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order", orders.get(position));
                        intent.putExtra("goods_order_bundle", bundle);
                        startActivity(intent);
                    } else if (orders.get(position).state.equals("7")) {
                        Intent intent = new Intent(MySellerGoodsActivity.this, BackMoneySuccessStateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order", orders.get(position));
                        intent.putExtra("goods_order_bundle", bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MySellerGoodsActivity.this, GoodsOrderDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order", orders.get(position));
                        intent.putExtra("goods_order_bundle", bundle);
                        intent.putExtra("from", "MySellerGoods");
                        startActivity(intent);
                    }
                }
            }
        });

        /*删除按钮点击事件*/
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, no confirmation dialog is shown.
                if (selectedPositions.size() == 0) {//已选中项为0个
                    return;
                }
                final AlertDialog dialog = new AlertDialog.Builder(MySellerGoodsActivity.this).create();
                // Only the confirm button starts the deletion, and it dismisses the dialog first.
                // Cancel just closes it.
                View view = View.inflate(getApplicationContext(), R.layout.dialog_delete_goods_order, null);
                dialog.setView(view);
                TextView cancelButton = view.findViewById(R.id.tv_cancel);//取消
                TextView sureButton = view.findViewById(R.id.tv_sure);//确定
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                sureButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteSelectedOrders();
                    }
                });
                dialog.show();
            }
        });
    }

    /*加载订单*/
    public void loadOrders() {
        // Identity for the request is read from the "userid" and "token" preference keys.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/goods/getSellerGoodsOrder.do";

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        // Sent as strings, so each call asks for page pageIndex with pageSize, which is 20, orders
        // per page.
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(MySellerGoodsActivity.this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MySellerGoodsActivity.this) {
            @Override
            public void onError(String error) {
                loadingMore = false;
                // Undoes the increment made by the scroll listener so a later scroll retries the
                // same page. Page 1 is never moved below 1.
                if (pageIndex > 1) {
                    pageIndex -= 1;
                }
                // The loading overlay is hidden on both outcomes.
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessData(String data) {
                loadingMore = false;
                Log.i("data", data);
                loadingLayout.setVisibility(View.GONE);
                handleOrderResult(data);
            }
        });
    }

    /*处理订单请求结果*/
    public void handleOrderResult(String data) {
        // Example: page 1 with 20 orders fills orders with 20 entries and attaches a new adapter.
        // Page 2 with 5 orders brings the total to 25 and only refreshes the adapter. A later page
        // with an empty list adds nothing and skips the refresh.
        GoodsOrderResult result = CommonUtils.getGson().fromJson(data, GoodsOrderResult.class);
        if (result.data != null) {
            orders.addAll(result.data);
            if (pageIndex == 1) {
                // A fresh adapter is built for page 1. This also runs after the list is cleared
                // for a reload in onActivityResult.
                adapter = new GoodsOrderAdapter();
                goodsListView.setAdapter(adapter);
            } else {
                if (result.data.size() > 0 && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            // The empty-state view appears only when the first page has a null data list. A
            // non-null empty page 1 attaches an adapter with zero rows and leaves this view
            // hidden.
            if (pageIndex == 1) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /*删除选中的所有订单*/
    public void deleteSelectedOrders() {
        // Also guards direct calls, not only calls from the confirmation dialog.
        if (selectedPositions.size() == 0) {
            ToastUtil.show(getApplicationContext(), "请选择要删除的项");
            return;
        }
        String url = ConstantValue.serverUrl + "/goods/deleteGoodsOrder.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        // Joins the ids in the order the rows were selected, with no trailing comma. Selecting
        // positions 3 and then 0 sends the id of position 3, a comma, then the id of position 0.
        String ids = "";
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (i != selectedPositions.size() - 1) {
                ids += orders.get(selectedPositions.get(i)).goods_order_id + ",";
            } else {
                ids += orders.get(selectedPositions.get(i)).goods_order_id;
            }
        }
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(MySellerGoodsActivity.this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        // Both delete methods send the same fixed state value with the ids.
        builder.addFormDataPart("state", "4");
        builder.addFormDataPart("goods_order_ids", ids);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MySellerGoodsActivity.this) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (result.status == 1) {
                    Log.i("goodsOrders", orders.size() + "");
                    // Rows are removed by their isSelected flags, not by stored positions, so
                    // removing rows never shifts which ones are deleted.
                    Iterator iterator = orders.iterator();
                    while (iterator.hasNext()) {
                        GoodsOrder goodsOrder = (GoodsOrder) iterator.next();
                        if (goodsOrder.isSelected) {
                            iterator.remove();
                        }
                    }
                    Log.i("goodsOrders", orders.size() + "");
                    // Every selected row is gone, so the position list is emptied. Edit mode and
                    // the action bar stay as they were.
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(), result.msg);
                    deleteButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0 with state 1 sets the opened order's state to "1" in place. The same state
        // 1 also matches the next block for this request code, so the whole list is then reloaded
        // as well.
        if (requestCode == REQUEST_CODE_ORDER && resultCode == 0 && data != null) {
            int state = data.getIntExtra("state", -1);
            if (state == 1) {
                for (int i = 0; i < orders.size(); i++) {
                    if (orders.get(i).goods_order_id.equals(selectedOrderId)) {
                        orders.get(i).state = "1";
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
        // Reload procedure: reset to page 1, drop all rows and selections, refresh so the list
        // shows empty, then request page 1, which attaches a new adapter.
        if (requestCode == REQUEST_CODE_ORDER && data != null) {
            int state = data.getIntExtra("state", -1);
            Log.i("state", state + "");
            if (state == 1) {
                pageIndex = 1;
                orders.clear();
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
                loadOrders();
            }
        }
        // This branch checks only the result code, so any screen returning RESULT_CODE_ORDER with
        // state 2 triggers the same full reload.
        if (resultCode == RESULT_CODE_ORDER && data != null) {
            int state = data.getIntExtra("state", -1);
            Log.i("state", state + "");
            if (state == 2) {
                pageIndex = 1;
                orders.clear();
                selectedPositions.clear();
                adapter.notifyDataSetChanged();
                loadOrders();
            }
        }
    }

    /*删除Position位置对应的商品订单*/
    public void deleteOrder(int position) {
        String url = ConstantValue.serverUrl + "/goods/deleteGoodsOrder.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String goods_order_id = orders.get(position).goods_order_id;
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(MySellerGoodsActivity.this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("state", "4");
        builder.addFormDataPart("goods_order_ids", goods_order_id);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MySellerGoodsActivity.this) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (result.status == 1) {
                    // The position is an int, so this removes by index.
                    orders.remove(position);
                    // Walks backwards so removing an entry does not skip the next one. Selections
                    // above the deleted row shift down by one: with [2, 5, 7] selected and 5
                    // deleted, the list becomes [2, 6].
                    for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                        int selected = selectedPositions.get(i);
                        if (selected == position) {
                            selectedPositions.remove(i);
                        } else if (selected > position) {
                            selectedPositions.set(i, selected - 1);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(), result.msg);
                    // The delete button colour is reset whether or not other selections remain.
                    deleteButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }

    /*商品订单适配器*/
    class GoodsOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count is always the current size of the shared orders list, so adding rows
            // to it and calling notifyDataSetChanged shows them.
            return orders.size();
        }

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        public GoodsOrder getOrder(int position) {
            return orders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so an id is not kept by an order when rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated once and its child views are cached in a ViewHolder stored as
            // the view's tag. Recycled rows reuse that holder.
            if (view == null) {
                holder = new ViewHolder();
                view = view.inflate(getApplicationContext(), R.layout.activity_my_seller_goods_item, null);

                holder.checkboxLayout = (RelativeLayout) view.findViewById(R.id.rl_cb);//现实多选框的父容器
                holder.thumbView = (ImageView) view.findViewById(R.id.iv_goods_thumb);//商品缩略图
                holder.priceView = (TextView) view.findViewById(R.id.tv_goods_price);//商品价格
                holder.titleView = (TextView) view.findViewById(R.id.tv_goods_title);//商品标题
                holder.stateView = (TextView) view.findViewById(R.id.tv_goods_state);//商品状态
                holder.checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);

                holder.operateLayout = (RelativeLayout) view.findViewById(R.id.rl_operate);//操作按钮或状态的父容器
                holder.editLayout = (RelativeLayout) view.findViewById(R.id.rl_edit);//编辑按钮的父容器
                holder.contactLayout = (RelativeLayout) view.findViewById(R.id.rl_contact_seller);//联系买家按钮的父容器
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The thumbnail keeps the URL it last loaded an image for under a keyed tag. When a
            // recycled row is rebound to the same image, the image request is skipped. After
            // each load, the keyed tag records the new URL.
            String thumbUrl = ConstantValue.serverUrl + "/" + orders.get(position).goods_thumb;
            if (thumbUrl.equals(holder.thumbView.getTag(R.id.iv_goods_thumb))) {//如果图片地址相同，跳过
                Log.i("viewHolder_position", position + "");
            } else {
                // The placeholder drawable is shown until the bitmap has loaded.
                Glide.with(getApplicationContext()).load(thumbUrl)
                        .asBitmap().placeholder(R.drawable.xgg).into(holder.thumbView);
                holder.thumbView.setTag(R.id.iv_goods_thumb, thumbUrl);
            }
            // The price is shown with a yuan sign in front of the order's goods_value.
            holder.priceView.setText("￥" + orders.get(position).goods_value.toString());
            holder.titleView.setText(orders.get(position).goods_title);
            /*state 0--正常 5--申请退款 6--拒绝退款 7--同意退款 10--结束*/
            holder.stateView.setText("");
            if (orders.get(position).state.equals("0")) {
                if (orders.get(position).order_state.equals("1")) {
                    holder.stateView.setText("等待发货");
                } else if (orders.get(position).order_state.equals("2")) {
                    holder.stateView.setText("已发货");
                } else if (orders.get(position).order_state.equals("3")) {
                    holder.stateView.setText("已收货");
                }

            } else if (orders.get(position).state.equals("5")) {
                holder.stateView.setText("买家申请退款");
            } else if (orders.get(position).state.equals("6")) {
                holder.stateView.setText("拒绝退款");
            } else if (orders.get(position).state.equals("7")) {
                holder.stateView.setText("同意退款");
            } else if (orders.get(position).state.equals("10")) {
                holder.stateView.setText("交易完成");
            }
            // The manage button only updates rows that are on screen, so rows bound later take
            // checkbox visibility and checked state from editMode and isSelected here.
            if (editMode) {//如果是编辑模式，显示多选框
                holder.checkboxLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(orders.get(position).isSelected);
            } else {//否则把多选框的父容器隐藏
                holder.checkboxLayout.setVisibility(View.GONE);
            }

            /*联系买家按钮点击事件*/
            holder.contactLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //步骤1：创建一个描述打电话动作的意图对象
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("tel:" + orders.get(position).buyer_phone));
                    //步骤2：开启一个去打电话的意图
                    startActivity(intent);
                }
            });

            /*编辑按钮点击事件*/
            holder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built for each tap, and its window background is made
                    // transparent so only the custom layout is drawn.
                    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MySellerGoodsActivity.this).create();
                    //去掉窗体背景
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    View dialogView = View.inflate(MySellerGoodsActivity.this, R.layout.dialog_seller_goods_item_edit, null);
                    dialog.setView(dialogView);
                    dialog.show();
                    LinearLayout deleteOrder = (LinearLayout) dialogView.findViewById(R.id.ll_delete_order);
                    //state 0--正常 5--申请退款 6--拒绝退款 7--同意退款 10--结束
                    if (orders.get(position).state.equals("10")) {
                        deleteOrder.setVisibility(View.VISIBLE);
                        deleteOrder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteOrder(position);
                                dialog.dismiss();
                            }
                        });
                    }
                    LinearLayout backMoney = (LinearLayout) dialogView.findViewById(R.id.ll_back_money);
                    LinearLayout backHistoryLayout = (LinearLayout) dialogView.findViewById(R.id.ll_back_history);
                    // The refund-handling option is shown only for state "5" orders.
                    if (orders.get(position).state.equals("5")) {
                        backMoney.setVisibility(View.VISIBLE);
                        backMoney.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MySellerGoodsActivity.this, SellerHandleBackMoneyActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goods_order", orders.get(position));
                                intent.putExtra("goods_order_bundle", bundle);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    }
                    // The refund history option appears whenever the order has a non-empty
                    // back_number, whatever its state.
                    if (!TextUtils.isEmpty(orders.get(position).back_number)) {//如果退款单号不为空
                        backHistoryLayout.setVisibility(View.VISIBLE);
                        backHistoryLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MySellerGoodsActivity.this, BackMoneyHistoryActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goods_order", orders.get(position));
                                intent.putExtra("goods_order_bundle", bundle);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    }
                    // The snapshot and cancel options are wired for every order.
                    LinearLayout snapshot = (LinearLayout) dialogView.findViewById(R.id.ll_snapshot);
                    TextView cancel = dialogView.findViewById(R.id.tv_cancel);
                    snapshot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MySellerGoodsActivity.this, GoodsOrderSnapshotActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods_order", orders.get(position));
                            intent.putExtra("goods_order_bundle", bundle);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return view;
        }

        /**
         * Caches the row's child views after the single findViewById pass for each inflated row.
         */
        public class ViewHolder {
            public RelativeLayout checkboxLayout;
            public ImageView thumbView;
            public TextView priceView;
            public TextView titleView;
            public TextView stateView;
            public MyCheckBox checkBox;
            public RelativeLayout operateLayout;
            public RelativeLayout editLayout;
            public RelativeLayout contactLayout;
        }
    }
}
