/*
 * The activity shows the signed-in user's goods orders as a paged list. Each page is fetched by
 * posting the user id, token, pageIndex and pageSize to the server, and each parsed page is
 * appended to goodsOrders, which the inner adapter reads directly. Scrolling near the end raises
 * pageIndex and loads the next page. An edit mode toggled by managerText shows checkboxes; taps
 * then flip each order's isSelected flag and record positions in selectPositions for bulk
 * deletion. Outside edit mode, a tap opens a screen chosen by the order's state, and
 * onActivityResult patches or reloads the list from the returned "state" extra.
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
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class MyGoodsActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private ListView listView; //商品列表
    private RelativeLayout loadingBar;
    private RelativeLayout serverBusyLayout;
    private RelativeLayout noDataLayout;
    private TextView managerText; //编辑
    /**
     * Button bar that slides up into view when edit mode starts and slides down out of view when
     * it ends.
     */
    private RelativeLayout managerButtons;
    /**
     * Acts as the bulk-delete trigger; its text color shows whether anything is selected:
     * colorPrimary with no selection, xgg_base_color with one or more.
     */
    private TextView cancelConcernText;

    private GoodsOrderAdapter goodsOrderAdapter;
    private OkHttpUtil httpUtil;
    /**
     * 1-based page number sent to the server. It is raised before a scroll-triggered load, lowered
     * again if that load fails, and reset to 1 for a full reload. parseOrders treats 1 as "install
     * a fresh adapter".
     */
    private int pageIndex = 1;
    /**
     * Rows requested per page. The scroll trigger does not depend on it; it fires on the visible
     * position relative to the current count.
     */
    private int pageSize = 20;
    /**
     * Single backing list shared by the adapter, the click handlers and the delete callbacks.
     * Every position in selectPositions and in row listeners is an index into this list, so
     * removals must keep those indexes in step.
     */
    private List<GoodsOrderResult.GoodsOrder> goodsOrders = new ArrayList<GoodsOrderResult.GoodsOrder>();
    /**
     * Parallel record of the isSelected flags, kept as list indexes. Its size drives the
     * delete-text color and the empty checks. Bulk delete builds its id string from these indexes,
     * but after success it removes rows by the isSelected flag.
     */
    public List<Integer> selectPositions = new ArrayList<Integer>(); // 被选中的位置
    /**
     * Set only by the scroll listener and cleared by both load callbacks. It keeps a second page
     * request from starting while one is pending.
     */
    boolean ifLoading = false;
    /**
     * Read by getView when binding rows and by the item-click handler to choose between toggling
     * selection and opening a screen.
     */
    private Boolean isManager = false;
    /**
     * The literal 0 passed when starting ApplyBackMoneyActivity equals this value, so returns from
     * both screens reach the REQUEST_DETAIL branch in onActivityResult.
     */
    public static final int REQUEST_DETAIL = 0;
    /**
     * Set on each row tap outside edit mode. onActivityResult uses it to find the order to patch
     * to state "2".
     */
    private String selectedGoodsOrderId = "";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The views must be bound before listeners are attached to them. The first load then runs
        // with pageIndex 1, so parseOrders installs the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_goods);
        initView();
        initListener();
        loadGoodOrder();
    }

    public void initView() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        listView = (ListView) findViewById(R.id.lv_goods_list);
        loadingBar = (RelativeLayout) findViewById(R.id.rl_bar);
        serverBusyLayout = (RelativeLayout) findViewById(R.id.rl_server_busy);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        managerText = (TextView) findViewById(R.id.tv_manager);
        managerButtons = (RelativeLayout) findViewById(R.id.rl_manager_buttons);
        cancelConcernText = (TextView) findViewById(R.id.tv_cancel_concern);
    }

    public void initListener() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Paging is driven only by scroll-state changes; onScroll is left empty.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            /**
             * scrollState的参数状态值为SCROLL_STATE_FLING,
             * SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL.
             *
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Triggers only once scrolling has stopped and the last visible index is within 5
                // of the end. For example, with 20 rows loaded, it fires once index 15 or later is
                // visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && listView.getLastVisiblePosition() >= (listView.getCount() - 5)) {

                    if (ifLoading) {
                        return;
                    }
                    ifLoading = true;
                    // The page number is raised before the request. The onError callback in
                    // loadGoodOrder lowers it again so the same page is asked for next time.
                    pageIndex++;
                    loadGoodOrder();

                }
            }

            /**
             * 在滚动中被调用
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        managerText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only rows attached to the ListView exist as children. getChildAt counts from the
                // first visible row, so the loop visits lastVisible − firstVisible + 1 children;
                // with first 3 and last 9 that is children 0 to 6. Rows bound later take their
                // checkbox visibility from isManager in getView.
                if (!isManager) {
                    int lastPosition = listView.getLastVisiblePosition();
                    int firstPosition = listView.getFirstVisiblePosition();
                    int shownItemCount = lastPosition - firstPosition;

                    for (int i = 0; i <= shownItemCount; i++) {
                        View shownView = listView.getChildAt(i);
                        RelativeLayout checkBoxLayout = (RelativeLayout) shownView.findViewById(R.id.rl_cb);
                        checkBoxLayout.setVisibility(View.VISIBLE);
                    }
                    managerText.setText("取消");

                    // The Y offset starts at one full height of the bar and ends at 0, so the bar
                    // slides up from below into place. Fill-after keeps it at the end position
                    // once the 300 ms finish.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                    translateAnimation.setDuration(300);
                    translateAnimation.setFillEnabled(true);
                    translateAnimation.setFillAfter(true);

                    managerButtons.startAnimation(translateAnimation);
                    managerButtons.setVisibility(View.VISIBLE);
                } else {
                    int lastPosition = listView.getLastVisiblePosition();
                    int firstPosition = listView.getFirstVisiblePosition();
                    int shownItemCount = lastPosition - firstPosition;
                    for (int i = 0; i <= shownItemCount; i++) {
                        View shownView = listView.getChildAt(i);
                        RelativeLayout checkBoxLayout = (RelativeLayout) shownView.findViewById(R.id.rl_cb);
                        checkBoxLayout.setVisibility(View.GONE);
                    }
                    managerText.setText("编辑");

                    // The reverse movement, from 0 to one bar height downward, slides the bar out
                    // of view.
                    TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                    translateAnimation.setDuration(300);
                    translateAnimation.setFillAfter(true);
                    managerButtons.startAnimation(translateAnimation);
                    managerButtons.setVisibility(View.GONE);
                }

                // Toggled after either branch so getView binds later rows in the new mode. Leaving
                // edit mode does not clear isSelected or selectPositions, so checkboxes show the
                // same choices on re-entry.
                isManager = !isManager;

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("view", "" + position);
                if (isManager) {
                    // The tapped row's checkbox is updated directly, so no adapter refresh is
                    // needed for the tick to change.
                    MyCheckBox checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);
                    if (goodsOrders.get(position).isSelected) {
                        goodsOrders.get(position).isSelected = false;
                        checkBox.setChecked(false);
                        // Removes every entry equal to position. The Integer element is unboxed
                        // for the comparison, so the values are compared, not the references.
                        for (int i = 0; i < selectPositions.size(); i++) {
                            if (selectPositions.get(i) == position) {
                                selectPositions.remove(i);
                            }
                        }
                    } else {
                        goodsOrders.get(position).isSelected = true;
                        checkBox.setChecked(true);
                        selectPositions.add(position);
                    }
                    // The two checks recolor the delete text after each toggle: colorPrimary for
                    // an empty selection, xgg_base_color otherwise.
                    if (selectPositions.size() == 0) {
                        cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    if (selectPositions.size() > 0) {
                        cancelConcernText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }
                } else {
                    // Routing depends on the state string. "5" opens BackMoneyStateActivity with
                    // request code 2, and "6" opens the same screen with code 1. "7" opens
                    // BackMoneySuccessStateActivity without a result, and any other state opens
                    // the detail screen with REQUEST_DETAIL. The id is saved first so a returned
                    // result can find this order again.
                    selectedGoodsOrderId = goodsOrders.get(position).goods_order_id;
                    if (goodsOrders.get(position).state.equals("5")) {
                        Intent intent = new Intent(MyGoodsActivity.this, BackMoneyStateActivity.class);
                        Bundle bundle = new Bundle();
                        // Each screen receives the order as a Serializable inside a Bundle, under
                        // "goods_order" in the extra "goods_order_bundle".
                        bundle.putSerializable("goods_order",goodsOrders.get(position));
                        intent.putExtra("goods_order_bundle",bundle);
                        startActivityForResult(intent, 2);
                    } else if (goodsOrders.get(position).state.equals("6")) { //卖家拒绝退款
                        Intent intent = new Intent(MyGoodsActivity.this, BackMoneyStateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order",goodsOrders.get(position));
                        intent.putExtra("goods_order_bundle",bundle);
                        startActivityForResult(intent, 1);
                    } else if(goodsOrders.get(position).state.equals("7")){ //卖家同意退款
                        Intent intent = new Intent(MyGoodsActivity.this,BackMoneySuccessStateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order",goodsOrders.get(position));
                        intent.putExtra("goods_order_bundle",bundle);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MyGoodsActivity.this, GoodsOrderDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods_order", goodsOrders.get(position));
                        intent.putExtra("goods_order_bundle",bundle);
                        startActivityForResult(intent, REQUEST_DETAIL);
                    }

                }
            }
        });

        cancelConcernText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the tap does nothing and no confirmation dialog appears.
                if (selectPositions.size() == 0) {
                    return;
                }
                final AlertDialog dialog = new AlertDialog.Builder(MyGoodsActivity.this).create();
                View dialogView = View.inflate(MyGoodsActivity.this.getApplicationContext(), R.layout.dialog_delete_goods_order, null);
                dialog.setView(dialogView);
                TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);
                TextView sureText = (TextView) dialogView.findViewById(R.id.tv_sure);

                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                sureText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed before the request starts. Rows change only when
                        // the server's success reply arrives.
                        dialog.dismiss();
                        deleteSelectedOrders();
                    }
                });
                dialog.show();
            }
        });

    }

    public void loadGoodOrder() {
        // Credentials come from SpUtils with empty-string defaults, so a missing login still sends
        // a request with empty fields.
        String user_id = SpUtils.getString(MyGoodsActivity.this.getApplicationContext(),"userid", "");
        String token = SpUtils.getString(MyGoodsActivity.this.getApplicationContext(),"token","");
        String url = ConstantValue.serverUrl+"/goods/getGoodsOrder.do";

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));

        // The helper is created lazily and shared by the page load and both delete requests.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(MyGoodsActivity.this);
        }

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MyGoodsActivity.this) {
            @Override
            public void onError(String message) {
                // Clearing ifLoading lets the next idle scroll retry. Page 1 is never lowered
                // below 1. If loading page 3 fails, pageIndex drops back to 2, and the next
                // trigger asks for 3 again.
                ifLoading = false;
                if (pageIndex > 1) {
                    pageIndex--;
                }
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessData(String result) {
                // The flag is cleared and the spinner hidden before parsing, so these happen even
                // if the reply holds no data.
                ifLoading = false;
                Log.i("data", result);
                loadingBar.setVisibility(View.GONE);
                parseOrders(result);
            }
        });
    }

    public void parseOrders(String json) {
        // The reply is parsed with the shared Gson instance, and new orders are appended after any
        // already shown.
        GoodsOrderResult goodsOrderResult = CommonUtils.getGson().fromJson(json, GoodsOrderResult.class);
        if (goodsOrderResult.data != null) {

            goodsOrders.addAll(goodsOrderResult.data);
            // On page 1, a new adapter is installed; this also covers reloads after
            // onActivityResult cleared the list. Later pages only notify the existing adapter, and
            // only when they brought rows.
            if (pageIndex == 1) {
                goodsOrderAdapter = new GoodsOrderAdapter();
                listView.setAdapter(goodsOrderAdapter);
            } else {
                if (goodsOrderResult.data.size() > 0) {
                    if (goodsOrderAdapter != null) {
                        goodsOrderAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            // A null data field on page 1 shows the empty-state layout. On later pages it leaves
            // the list as it is. A page-1 reply with an empty, non-null list installs an empty
            // adapter and does not show it.
            if (pageIndex == 1) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void deleteSelectedOrders() {
        // Checked again here even though the dialog's caller already returns early on an empty
        // selection.
        if (selectPositions.size() == 0) {
            ToastUtil.show(getApplicationContext(), "请选择要删除的项");
            return;
        }
        String deleteUrl = ConstantValue.serverUrl+"/goods/deleteGoodsOrder.do";
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String goods_order_ids = "";
        // Joins the selected orders' ids with commas, in the order they were selected. Positions
        // [2, 0] give "id-at-2,id-at-0", with no trailing comma.
        for (int i = 0; i < selectPositions.size(); i++) {
            if (i != selectPositions.size() - 1) {
                goods_order_ids += (goodsOrders.get(selectPositions.get(i)).goods_order_id + ",");
            } else {
                goods_order_ids += goodsOrders.get(selectPositions.get(i)).goods_order_id;
            }
        }
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        // The same fixed "state" value "3" is also sent by deleteOrder for a single order.
        builder.addFormDataPart("state", "3");
        builder.addFormDataPart("goods_order_ids", goods_order_ids);
        httpUtil.postForm(deleteUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String message) {
                Log.i("error", message);
            }

            @Override
            public void onSuccessData(String result) {
                BaseResult base = CommonUtils.getGson().fromJson(result, BaseResult.class);
                // A status of 1 is treated as success. Any other status only shows the server's
                // message and leaves the list unchanged.
                if (base.status == 1) {
                    Log.i("goodsOrders", goodsOrders.size() + "");
                    // Removal goes by each order's isSelected flag, not by stored index. The
                    // iterator's remove lets the list shrink during the loop without a
                    // ConcurrentModificationException.
                    Iterator it = goodsOrders.iterator();
                    while (it.hasNext()) {
                        GoodsOrderResult.GoodsOrder goodsOrder = (GoodsOrderResult.GoodsOrder) it.next();
                        if (goodsOrder.isSelected) {
                            it.remove();
                        }
                    }
                    Log.i("goodsOrders", goodsOrders.size() + "");
                    // The stored indexes no longer match the shortened list, so they are dropped
                    // together with the rows.
                    selectPositions.clear();
                    goodsOrderAdapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(), base.msg);
                    // Resets the delete text to the "nothing selected" color to match the cleared
                    // selection.
                    cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    ToastUtil.show(getApplicationContext(), base.msg);
                }


            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This check looks only at resultCode, not requestCode. A "state" extra of 1 marks the
        // order saved by the last row tap as state "2" in place, without reloading. With no extra,
        // the default 0 skips it.
        if(resultCode == 0){
            if(data != null){
                int state = data.getIntExtra("state",0);

                if(state == 1){
                    for(int i = 0; i < goodsOrders.size(); i++){
                        if(goodsOrders.get(i).goods_order_id.equals(selectedGoodsOrderId)){
                            goodsOrders.get(i).state = "2";
                        }
                    }
                    goodsOrderAdapter.notifyDataSetChanged();

                }
            }
        }

        // Returns from the detail screen and from ApplyBackMoneyActivity (both code 0) with state
        // 1 trigger a full reload. Paging is reset, the list and selections are cleared and the
        // adapter is notified so old rows disappear, then page 1 is fetched. These checks are
        // independent ifs, so one return can both patch and reload.
        if(requestCode == REQUEST_DETAIL){
            if(data != null){
                int state = data.getIntExtra("state",-1);
                Log.i("state",""+state);
                if(state == 1){
                    pageIndex = 1;
                    goodsOrders.clear();
                    selectPositions.clear();
                    goodsOrderAdapter.notifyDataSetChanged();
                    loadGoodOrder();
                }
            }
        }

        // Same full reload for returns from the refund-state screen started for state "5" with
        // request code 2.
        if(requestCode == 2){
            if(data != null){
                int state = data.getIntExtra("state",-1);
                Log.i("state",""+state);
                if(state == 1){
                    pageIndex = 1;
                    goodsOrders.clear();
                    selectPositions.clear();
                    goodsOrderAdapter.notifyDataSetChanged();
                    loadGoodOrder();
                }
            }
        }

    }

    /**
     * Deletes one order by list position. The position is captured when the request starts and
     * reused in the success callback.
     */
    public void deleteOrder(final int position){
        String deleteUrl = ConstantValue.serverUrl+"/goods/deleteGoodsOrder.do";
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String goods_order_ids = goodsOrders.get(position).goods_order_id;
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("state", "3");
        builder.addFormDataPart("goods_order_ids", goods_order_ids);
        httpUtil.postForm(deleteUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String message) {
                Log.i("error", message);
            }

            @Override
            public void onSuccessData(String result) {
                BaseResult base = CommonUtils.getGson().fromJson(result, BaseResult.class);
                if (base.status == 1) {
                    Log.i("goodsOrders", goodsOrders.size() + "");
                    // After removing the row, selected indexes are walked from the end. The
                    // deleted index is dropped and higher ones shift down by one; selections [1,
                    // 4, 6] with position 4 become [1, 5]. Walking backwards keeps removals from
                    // skipping entries.
                    goodsOrders.remove(position);
                    for (int i = selectPositions.size() - 1; i >= 0; i--) {
                        int selectedPosition = selectPositions.get(i);
                        if (selectedPosition == position) {
                            selectPositions.remove(i);
                        } else if (selectedPosition > position) {
                            selectPositions.set(i, selectedPosition - 1);
                        }
                    }
                    goodsOrderAdapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(), base.msg);
                    cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    ToastUtil.show(getApplicationContext(), base.msg);
                }
            }
        });
    }

    /**
     * Reads goodsOrders directly with no copy. Item ids are simply list positions.
     */
    class GoodsOrderAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getOrder(position);
        }

        @Override
        public int getCount() {
            return goodsOrders.size();
        }

        public GoodsOrderResult.GoodsOrder getOrder(int position) {
            return goodsOrders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            OrderViewHolder holder;
            if (convertView == null) {
                holder = new OrderViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.activity_my_goods_item, null);
                holder.checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.rl_cb);
                holder.thumbView = (ImageView) convertView.findViewById(R.id.iv_goods_thumb);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_goods_price);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_goods_title);
                holder.stateView = (TextView) convertView.findViewById(R.id.tv_goods_state);
                holder.checkBox = (MyCheckBox) convertView.findViewById(R.id.cb_selected);
                holder.editLayout = (RelativeLayout) convertView.findViewById(R.id.rl_edit);
                holder.contactSellerLayout = (RelativeLayout) convertView.findViewById(R.id.rl_contact_seller);

                convertView.setTag(holder);
            } else {
                holder = (OrderViewHolder) convertView.getTag();
            }

            // the thumbnail's tag remembers the address of the image it already shows
            String thumbUrl = ConstantValue.serverUrl+"/" + goodsOrders.get(position).goods_thumb;
            if (thumbUrl.equals(holder.thumbView.getTag(R.id.iv_goods_thumb))) {
                Log.i("viewHolder_position", "" + position);
            } else {
                Glide.with(getApplicationContext()).load(thumbUrl).asBitmap().placeholder(R.drawable.xgg).into(holder.thumbView);
                holder.thumbView.setTag(R.id.iv_goods_thumb, thumbUrl);
            }
            // The price is prefixed with the ¥ sign and taken from goods_value's string form.
            holder.priceView.setText("￥" + goodsOrders.get(position).goods_value.toString());
            holder.titleView.setText(goodsOrders.get(position).goods_title);
            // State "0" is split by order_state "1", "2" and "3". Codes not listed here leave
            // stateView empty.
            holder.stateView.setText("");
            if (goodsOrders.get(position).state.equals("0")) {
                if (goodsOrders.get(position).order_state.equals("1")) { //等待卖家发货
                    holder.stateView.setText("等待卖家发货");
                } else if (goodsOrders.get(position).order_state.equals("2")) {
                    holder.stateView.setText("卖家已发货");
                } else if (goodsOrders.get(position).order_state.equals("3")) {
                    holder.stateView.setText("已收货");
                }
            } else if (goodsOrders.get(position).state.equals("5")) {
                holder.stateView.setText("申请退款");
            } else if(goodsOrders.get(position).state.equals("6")){
                holder.stateView.setText("卖家拒绝退款");
            } else if(goodsOrders.get(position).state.equals("7")){
                holder.stateView.setText("卖家已同意退款");
            }else if (goodsOrders.get(position).state.equals("10")) {
                holder.stateView.setText("交易完成");
            }
            // Visibility and checked state are set on every bind because a recycled row may come
            // from the other mode or another order.
            if (isManager) {
                holder.checkboxLayout.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(goodsOrders.get(position).isSelected);

            } else {
                holder.checkboxLayout.setVisibility(View.GONE);
            }

            // Listeners are reattached on each bind so the captured position matches the row now
            // shown. The tel: URI with ACTION_VIEW hands the seller's number to the dialer.
            holder.contactSellerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + goodsOrders.get(position).seller_phone));
                    startActivity(intent);
                }
            });


            holder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(MyGoodsActivity.this).create();
                    // A transparent window background lets the inflated layout define the dialog's
                    // look.
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    View dialogView = View.inflate(MyGoodsActivity.this,R.layout.dialog_my_goods_item_edit,null);
                    dialog.setView(dialogView);
                    dialog.show();
                    LinearLayout deleteOrderLayout = (LinearLayout) dialogView.findViewById(R.id.ll_delete_order);
                    LinearLayout backHistoryLayout = (LinearLayout) dialogView.findViewById(R.id.ll_back_history);
                    // The delete option is made visible and wired only for state "10". Choosing it
                    // sends a single-order delete for this row.
                    if(goodsOrders.get(position).state.equals("10")){
                        deleteOrderLayout.setVisibility(View.VISIBLE);
                        deleteOrderLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MyGoodsActivity.this.deleteOrder(position);
                                dialog.dismiss();
                            }
                        });
                    }
                    // Refund history is offered only when the order has a non-empty back_number.
                    if(!TextUtils.isEmpty(goodsOrders.get(position).back_number)){
                        backHistoryLayout.setVisibility(View.VISIBLE);
                        backHistoryLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyGoodsActivity.this,BackMoneyHistoryActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("goods_order",goodsOrders.get(position));
                                intent.putExtra("goods_order_bundle",bundle);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    }

                    LinearLayout backMoneyLayout = (LinearLayout) dialogView.findViewById(R.id.ll_back_money);
                    LinearLayout snapshotLayout = (LinearLayout) dialogView.findViewById(R.id.ll_snapshot);
                    TextView cancelText = (TextView) dialogView.findViewById(R.id.tv_cancel);

                    if(goodsOrders.get(position).state.equals("5") //退款申请中的不能申请退款
                            || goodsOrders.get(position).state.equals("7")  //退款完成的不能申请退款
                            || goodsOrders.get(position).state.equals("10")){ //交易完成的不能申请退款
                        backMoneyLayout.setVisibility(View.GONE);
                    }

                    backMoneyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MyGoodsActivity.this,ApplyBackMoneyActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods_order",goodsOrders.get(position));
                            intent.putExtra("goods_order_bundle",bundle);
                            // Request code 0 equals REQUEST_DETAIL, so a state-1 result from the
                            // refund application reloads the list.
                            startActivityForResult(intent,0);
                            dialog.dismiss();
                        }
                    });

                    snapshotLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MyGoodsActivity.this,GoodsOrderSnapshotActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods_order",goodsOrders.get(position));
                            intent.putExtra("goods_order_bundle",bundle);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });

                    cancelText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
            return convertView;
        }

        /**
         * Holds the cached child views of one row so getView can skip repeated findViewById calls.
         */
        public class OrderViewHolder {

            public RelativeLayout checkboxLayout;
            public ImageView thumbView;
            public TextView priceView;
            public TextView titleView;
            public TextView stateView;
            public MyCheckBox checkBox;
            public RelativeLayout editLayout;
            public RelativeLayout contactSellerLayout;
        }
    }

}
