/*
 * Loads the refund history of one goods order from the server and shows it as a list of entries,
 * each with an avatar, a name, a time, a description chosen by state and type, and an optional
 * grid of photos. onCreate runs initViews, which reads the order from the intent bundle, and only
 * then loadHistory, which posts the order id with the stored user id and token. The success
 * callback parses the reply and replaces historyList before a new adapter is attached. Tapping a
 * photo opens CheckImageByOneActivity with that photo's path.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.BackMoneyHistoryResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class BackMoneyHistoryActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private GoodsOrderResult.GoodsOrder goodsOrder;
    private ListView historyListView;
    /**
     * Starts empty so the list has zero rows until the server reply replaces it in showHistory.
     */
    private List<BackMoneyHistoryResult.BackMoneyHistory> historyList = new ArrayList<>();
    /**
     * Screen width in pixels and display density, read in initViews and used by ImageGridAdapter
     * to size photo cells.
     */
    float density;
    int screenWidth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_money_history);
        // initViews must run before loadHistory, which reads goodsOrder.goods_order_id.
        initViews();
        bindBackButton();
        loadHistory();

    }

    public void initViews() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        density = getResources().getDisplayMetrics().density;
        Intent intent = getIntent();
        Bundle boudle = intent.getBundleExtra("goods_order_bundle");
        // Same precondition as the screen that launches this one: a "goods_order_bundle" bundle
        // holding a serialized GoodsOrder under "goods_order".
        goodsOrder = (GoodsOrderResult.GoodsOrder) boudle.get("goods_order");
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        historyListView = (ListView) findViewById(R.id.lv_history);
    }

    public void bindBackButton() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackMoneyHistoryActivity.this.finish();
            }
        });
    }

    public void loadHistory() {
        // User id and token come from stored preferences with empty defaults; the order id
        // identifies whose history is fetched.
        String uid = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/goods/getBackMoneyHistory.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", uid);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);
        OkHttpUtil httpUtil = new OkHttpUtil(BackMoneyHistoryActivity.this);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(BackMoneyHistoryActivity.this) {
            @Override
            public void onError(String msg) {
                Log.i("msg",msg);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                // The raw reply string is handed to showHistory, which parses it.
                showHistory(data);
            }
        });
    }

    public void showHistory(String data) {
        // Uses the shared Gson from CommonUtils rather than a plain instance, so its parsing rules
        // apply to the history entries.
        Gson gson = CommonUtils.getGson();
        BackMoneyHistoryResult backMoneyHistoryResult = gson.fromJson(data, BackMoneyHistoryResult.class);
        // The list is replaced outright rather than appended to, and a fresh adapter is set, so
        // each call shows only the latest reply.
        historyList = backMoneyHistoryResult.data;
        historyListView.setAdapter(new BackMoneyHistoryAdapter());
    }

    /**
     * Each row is inflated anew on every getView call; convertView is not reused.
     */
    class BackMoneyHistoryAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getHistory(position);
        }

        @Override
        public int getCount() {
            return historyList.size();
        }

        public BackMoneyHistoryResult.BackMoneyHistory getHistory(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View root = View.inflate(getApplicationContext(), R.layout.back_money_history_item, null);
            final MyCornerImageview iv_icon = (MyCornerImageview) root.findViewById(R.id.iv_icon);
            // Avatars are looked up by user id under the server's icon folder as PNG files and
            // loaded as bitmaps without disk caching.
            Glide.with(getApplicationContext())
                    .load(ConstantValue.serverUrl + "/upload/icon/" + historyList.get(position).user_id + ".png")
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_icon);
            TextView tv_name = (TextView) root.findViewById(R.id.tv_name);
            tv_name.setText(historyList.get(position).name);
            TextView tv_time = (TextView) root.findViewById(R.id.tv_time);
            tv_time.setText(ParseTime.parseToDateTime(historyList.get(position).created_time));
            TextView tv_desc = (TextView) root.findViewById(R.id.tv_desc);
            // Entries with state "1" show the server's result text; for the rest, type "0" shows
            // the refund reason, type "1" the refusal reason, and any other type the service
            // arbitration reason, each followed by its explanation only when that text is
            // non-empty.
            if(historyList.get(position).state.equals("1")){
                tv_desc.setText(historyList.get(position).result);
            }else {
                if(historyList.get(position).type.equals("0")){
                    if(!TextUtils.isEmpty(historyList.get(position).back_money_desc)){
                        tv_desc.setText("退款原因:"+historyList.get(position).back_reason+"  退款说明:"+historyList.get(position).back_money_desc);
                    }else {
                        tv_desc.setText("退款原因:"+historyList.get(position).back_reason);
                    }
                }else if(historyList.get(position).type.equals("1")){
                    if(!TextUtils.isEmpty(historyList.get(position).refuse_desc)) {
                        tv_desc.setText("拒绝原因:" + historyList.get(position).refuse_reason + "  拒绝说明:" + historyList.get(position).refuse_desc);
                    }else {
                        tv_desc.setText("拒绝原因:" + historyList.get(position).refuse_reason);
                    }
                }else {
                    if(!TextUtils.isEmpty(historyList.get(position).service_desc)){
                        tv_desc.setText("客服仲裁:"+historyList.get(position).service_reason+"  客服说明:"+historyList.get(position).service_desc);
                    }else {
                        tv_desc.setText("客服仲裁:"+historyList.get(position).service_reason);
                    }

                }
            }
            LinearLayout ll_image_container = (LinearLayout) root.findViewById(R.id.ll_image_container);
            // Photos arrive as one comma-separated string; for example "a.jpg,b.jpg" splits into
            // two maps keyed "image_path", giving a two-cell grid.
            if (!TextUtils.isEmpty(historyList.get(position).photos)) {
                final GridView gv_images = (GridView) root.findViewById(R.id.gv_images);
                ImageGridAdapter gridAdapter = new ImageGridAdapter();
                final String[] photoPaths = historyList.get(position).photos.split(",");
                ArrayList<HashMap<String, String>> photos = new ArrayList<>();
                for (int i = 0; i < photoPaths.length; i++) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("image_path", photoPaths[i]);
                    photos.add(map);
                }
                gridAdapter.setImages(photos);
                gv_images.setAdapter(gridAdapter);
                gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(BackMoneyHistoryActivity.this, CheckImageByOneActivity.class);
                        intent.putExtra("image_path", photoPaths[position]);
                        startActivity(intent);
                    }
                });
            } else {
                // Rows without photos hide the whole image container rather than showing an empty
                // grid.
                ll_image_container.setVisibility(View.GONE);
            }

            return root;
        }
    }

    /**
     * Shows one list entry's photos as grid cells, each loaded from the server path stored under
     * "image_path", with the plus drawable shown while loading and on error.
     */
    class ImageGridAdapter extends BaseAdapter {

        private ArrayList<HashMap<String, String>> imagePaths = new ArrayList<>();

        public void setImages(ArrayList<HashMap<String, String>> images) {
            // The list is replaced by reference; setImages must be called before the adapter is
            // attached to the grid.
            imagePaths = images;
        }

        @Override
        public int getCount() {
            Log.i("size", imagePaths.size() + "");
            return imagePaths.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View root = View.inflate(BackMoneyHistoryActivity.this, R.layout.image_relative, null);
            ImageView iv_upload_image = (ImageView) root.findViewById(R.id.iv_upload_image);
            Glide.with(getApplicationContext())
                    .load(ConstantValue.serverUrl + "/" + imagePaths.get(position).get("image_path"))
                    .placeholder(R.drawable.plus)
                    .error(R.drawable.plus)
                    .into(iv_upload_image);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv_upload_image.getLayoutParams();
            // Four cells share the width left after 45dp of spacing: for 1080 pixels at density 3,
            // (1080 - 135) / 4 = 236 pixels. The params object is edited in place, so the new
            // height applies when the row is laid out.
            layoutParams.height = (screenWidth - (int) (45 * density)) / 4;
            return root;
        }
    }
}
