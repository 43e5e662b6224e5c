/*
 * Shows a paged list of the intent users returned for one ad, whose id arrives as the ad_id extra.
 * onCreate binds views, starts the looping loading animation, wires the back button and scroll
 * listener, then asks for page 1. requestData checks connectivity and posts a form, and a
 * successful reply goes through parseResponse. parseResponse appends rows to users and either
 * attaches a new adapter on page 1 or refreshes the existing one. Scrolling near the end raises
 * pageIndex and requests again; the loading flag keeps one request at a time, and a failure rolls
 * the page back.
 */
package com.torsaren.miaoxiaoguanggao.activity;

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
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.IntentUserResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * 描述：意向客户界面
 */
public class IntentUserActivity extends AppCompatActivity {
    private RelativeLayout backLayout; //退出界面
    private ListView adListView; //列表视图
    private IntentUserAdapter adapter; //列表适配器
    private OkHttpUtil httpUtil; //okhttp网络请求
    private RelativeLayout barLayout; //加载条
    private TextView translateView; //平移动画
    private RelativeLayout serverBusyLayout; //服务繁忙界面
    private RelativeLayout networkOffLayout; //网络未连接界面
    /**
     * One-based page sent to the server. It is raised before each scroll-triggered request and
     * lowered again when that request cannot be sent or fails.
     */
    private int pageIndex = 1; //页码
    private int pageSize = 20; //每页的记录数
    /**
     * Grows by each page received and is never cleared, so the adapter always shows every page
     * loaded so far.
     */
    private List<IntentUserResult.IntentUser> users = new ArrayList<>(); //用户队列
    boolean loading = false; //是否正在加载
    boolean loadMore = false; //是否是加载更多操作
    private RelativeLayout noDataLayout; //暂无数据界面
    /**
     * Sent as the ad_id form field with every page request.
     */
    private String adId; //广告编号

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_user);
        initViews();
        setListeners();
        requestData();
    }

    public void initViews(){
        adId = getIntent().getStringExtra("ad_id");
        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        adListView = (ListView)findViewById(R.id.lv_ad_list);
        barLayout = (RelativeLayout)findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout)findViewById(R.id.rl_network_off);
        serverBusyLayout = (RelativeLayout)findViewById(R.id.rl_server_busy);
        translateView = (TextView)findViewById(R.id.tv_translate_block);
        noDataLayout = (RelativeLayout)findViewById(R.id.rl_no_data);
        // Started here so the animation runs while page 1 loads; the offline branch, onError and
        // parseResponse each stop it.
        showLoading();
    }

    public void showLoading(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        animation.setDuration(2000);//平移动画时间
        animation.setFillAfter(true);//动画结束后控件停留在最后位置
        // Repeats until clearAnimation is called on one of those paths.
        animation.setRepeatCount(Animation.INFINITE);
        translateView.setAnimation(animation);
        animation.start();
    }

    public void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = adListView.getLastVisiblePosition();
                    int countNumber = adListView.getCount();
                    // Fires when the last visible row is within five of the end. With 20 rows
                    // loaded, last visible index 15 passes (15 >= 15) but 14 does not.
                    if (lastVisiblePosition >= countNumber - 5) {
                        // Only one page request may be in flight. parseResponse, onError and the
                        // offline path clear this flag, and idle scrolls are ignored until then.
                        if(loading){
                            return;
                        }
                        // pageIndex is raised before requestData because the form reads it, so the
                        // first scroll after page 1 sends pageIndex 2.
                        loading = true;
                        loadMore = true;
                        pageIndex++;
                        requestData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void requestData(){
        // Results 1, 2 and 3 count as connected and hide the offline layout. Any other value shows
        // that layout and returns without sending a request.
        int networkRet = NetworkUtils.checkNetwork(this);
        if(networkRet==1){
            networkOffLayout.setVisibility(View.GONE);
        }
        else if(networkRet==2){
            networkOffLayout.setVisibility(View.GONE);
        }
        else if(networkRet==3){
            networkOffLayout.setVisibility(View.GONE);
        }
        else{
            translateView.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            // Clears the flag and undoes the scroll's increment, so the next idle scroll asks for
            // the same page again; page 1 is never lowered below 1.
            loading = false;
            if(pageIndex>1){
                pageIndex--;
            }
            return;
        }

        // Both are read with an empty string default and sent with every request.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl+"/user/getIntentUser.do";
        // Created on the first request and reused for later pages.
        if(httpUtil==null){
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // On failure the loading bar and animation stop and the server busy layout is
                // shown. pageIndex rolls back as in the offline branch, so the next scroll retries
                // the failed page.
                barLayout.setVisibility(View.GONE);
                translateView.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                loading = false;
                if(pageIndex>1){
                    pageIndex--;
                }
                Log.i("error",error);
            }

            @Override
            public void onSuccessData(String jsonString) {
                Log.i("data",jsonString);
                parseResponse(jsonString);
            }
        });
    }

    public void parseResponse(String result){
        // The bar, animation and loading flag are reset before parsing, so a later scroll can
        // request again whatever status comes back.
        barLayout.setVisibility(View.GONE);
        translateView.clearAnimation();
        loading = false;
        IntentUserResult intentUserResult = CommonUtils.getGson().fromJson(result, IntentUserResult.class);
        // Status 1 with data appends the page: page 1 attaches a new adapter, and later pages
        // notify the existing one, which reads users directly. Status 2 on page 1 shows the
        // no-data layout and status 0 on page 1 the offline layout; other cases leave the list as
        // it was.
        if(intentUserResult.status==1 && intentUserResult.data!=null){
            users.addAll(intentUserResult.data);
            if(pageIndex==1){
                adapter = new IntentUserAdapter();
                adListView.setAdapter(adapter);
            }
            else{
                adapter.notifyDataSetChanged();
            }
        }
        //无数据
        if(intentUserResult.status==2 && pageIndex==1){
            noDataLayout.setVisibility(View.VISIBLE);
        }
        //未获取到数据
        if(intentUserResult.status==0 && pageIndex==1){
            networkOffLayout.setVisibility(View.VISIBLE);
            Log.i("未获取到数据","hhh");
        }
    }

    /**
     * Backed directly by users, so positions map one to one to list entries and the item id is the
     * position itself.
     */
    class IntentUserAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return users.size();
        }

        public IntentUserResult.IntentUser getIntentUser(int position){
            return users.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getIntentUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            if(convertView == null){
                // The saved text size setting picks the row layout only when a row is inflated: 1
                // gives the middle layout, 2 the larger one, and anything else the default.
                int textSizePosition = SpUtils.getInt(IntentUserActivity.this, "textsizeposition", 0);
                if(textSizePosition==1){
                    view = View.inflate(IntentUserActivity.this, R.layout.intent_user_middle, null);
                }
                else if(textSizePosition==2){
                    view = View.inflate(IntentUserActivity.this, R.layout.intent_user_larger, null);
                }
                else {
                    view = View.inflate(IntentUserActivity.this, R.layout.intent_user, null);
                }
            }
            else{
                view = convertView;
            }

            // Final so the phone click listener below captures this row's user.
            final IntentUserResult.IntentUser user = users.get(position);
            MyCornerImageview intentIcon = (MyCornerImageview) view.findViewById(R.id.iv_intent_icon);
            TextView nicknameTextView = (TextView)view.findViewById(R.id.tv_nickname);
            final TextView phoneTextView = (TextView)view.findViewById(R.id.tv_phone);
            TextView createdTimeView = (TextView)view.findViewById(R.id.tv_time);

            // The avatar URL is built from intent_user_id as a PNG under the upload icon path,
            // with a placeholder drawable shown until it loads.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + user.intent_user_id + ".png").asBitmap().placeholder(R.drawable.xgg).into(intentIcon);
            // A null nickname or the literal text null falls back to a fixed default name.
            String nickname = user.nickname;
            if(nickname!=null){
                if(nickname.equals("null")){
                    nickname = "小广告";
                }
            }
            else{
                nickname = "小广告";
            }
            nicknameTextView.setText(nickname);
            phoneTextView.setText(user.phone);
            String createdTime = user.created_time;
            // created_time is reformatted by ParseTime before display.
            createdTime = ParseTime.parseTime(createdTime);
            createdTimeView.setText(createdTime);

            // Set on every bind, so a recycled row dials the phone of the user it now shows rather
            // than the one it showed before.
            phoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty phone shows a toast instead of starting an activity.
                    if(TextUtils.isEmpty(user.phone)){
                        Toast.makeText(getApplicationContext(), "暂时未填写手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // ACTION_VIEW with a tel: URI asks the system to show the number for dialing
                    // rather than placing the call directly.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + user.phone));
                    startActivity(intent);
                }
            });

            return view;
        }
    }
}
