/*
 * Lists, twenty at a time, the ads fetched for the stored user id, and opens IntentUserActivity
 * with the tapped ad's ad_id. onCreate binds views, starts the loading animation, wires listeners,
 * then calls requestData, which checks login and connectivity before posting a form. parseResponse
 * appends each page to ads and attaches or refreshes the adapter. Scrolling near the end requests
 * the next page, with the loading flag keeping one request at a time. Each row shows a video card,
 * an image card or a text-only card, chosen per ad inside one shared row layout.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class IntentUserAdActivity extends AppCompatActivity {
    private RelativeLayout backLayout; //退出界面
    private ListView adListView; //广告列表视图
    private IntentUserAdAdapter adapter; //列表适配器
    private OkHttpUtil httpUtil; //okhttp网络请求
    private RelativeLayout noDataLayout; //暂无数据界面
    private RelativeLayout barLayout; //加载条
    private RelativeLayout serverBusyLayout; //服务繁忙界面
    private RelativeLayout networkOffLayout; //网络未连接界面
    /**
     * One-based page number sent in the form. A scroll raises it before requesting, and scroll
     * requests that are skipped or fail lower it again.
     */
    private int pageIndex = 1; //页码
    private int pageSize = 20; //每页的记录数
    /**
     * Holds every page received; rows and click positions index into it directly.
     */
    private List<AdResult.Ad> ads = new ArrayList<>(); //广告队列
    private TextView translateView; //平移动画
    /**
     * Set by the scroll listener before a request and cleared by parseResponse, onError or the
     * early returns in requestData, so only one page request runs at a time.
     */
    boolean loading = false; //是否正在加载
    boolean loadMore = false; //是否是加载更多操作

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent_user_ad);
        initViews();
        setListeners();
        requestData();
    }

    public void initViews(){
        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        adListView = (ListView)findViewById(R.id.lv_ad_list);
        noDataLayout = (RelativeLayout)findViewById(R.id.rl_no_data);
        barLayout = (RelativeLayout)findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout)findViewById(R.id.rl_network_off);
        serverBusyLayout = (RelativeLayout)findViewById(R.id.rl_server_busy);
        translateView = (TextView)findViewById(R.id.tv_translate_block);
        // Started before the first request; the login, offline, error and parse paths each clear
        // it.
        showLoading();
    }

    public void showLoading(){
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        animation.setDuration(2000);//平移动画时间
        animation.setFillAfter(true);//动画结束后控件停留在最后位置
        // Loops until clearAnimation is called.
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
                // The position indexes ads directly because the adapter maps rows one to one. The
                // ad's ad_id is the extra IntentUserActivity reads to load its own list.
                Intent intent = new Intent(getApplicationContext(), IntentUserActivity.class);
                intent.putExtra("ad_id", ads.get(position).ad_id);
                startActivity(intent);
            }
        });

        adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = adListView.getLastVisiblePosition();
                    int countNumber = adListView.getCount();
                    // Triggers within five rows of the end: with 40 ads loaded, last visible index
                    // 35 qualifies and 34 does not. The loading check then drops repeats while a
                    // request is pending.
                    if (lastVisiblePosition >= countNumber - 5) {
                        if(loading){
                            return;
                        }
                        loading = true;
                        loadMore = true;
                        // Raised before requestData so the form carries the next page number, for
                        // example 2 after the first page.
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
        // When the user is not logged in, the loading UI is stopped and nothing is sent. The
        // rollback is tied to loading, so the first load keeps pageIndex at 1 while a
        // scroll-triggered request gives its increment back.
        if(!CommonUtils.checkLogin(this)){
            barLayout.setVisibility(View.GONE);
            translateView.clearAnimation();
            if(loading){
                pageIndex--;
                loading = false;
            }
            return;
        }

        int networkRet = NetworkUtils.checkNetwork(this);
        // Codes 1, 2 and 3 are treated as connected. Any other value shows the offline layout and
        // ends the request, rolling back a scroll's page the same way the login check does.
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
            if(loading){
                pageIndex--;
                loading = false;
            }
            return;
        }

        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        // The form carries no ad id; ads are asked for by user_id and token along with the page
        // fields.
        String url = ConstantValue.serverUrl+"/user/getHasIntentUserAd.do";
        if(httpUtil==null){
            // Built once and reused for every later page.
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // A failed request shows the server busy layout, and a scroll-triggered page is
                // given back so the next idle scroll retries it.
                barLayout.setVisibility(View.GONE);
                translateView.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                if(loading){
                    pageIndex--;
                }
                loading = false;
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
        // The loading UI and flag are reset first, so any status leaves the list ready for another
        // scroll request.
        barLayout.setVisibility(View.GONE);
        translateView.clearAnimation();
        loading = false;
        AdResult adResult = CommonUtils.getGson().fromJson(result, AdResult.class);
        // Status 1 with data appends the page, attaching a new adapter on page 1 or notifying the
        // existing one later. Statuses 2 and 0 change the screen only on page 1, showing the
        // no-data or offline layout; status -1 shows a toast on any page.
        if(adResult.status==1 && adResult.data!=null){
            ads.addAll(adResult.data);
            if(pageIndex==1){
                adapter = new IntentUserAdAdapter();
                adListView.setAdapter(adapter);
            }
            else{
                adapter.notifyDataSetChanged();
            }
        }
        //无数据
        if(adResult.status==2 && pageIndex==1){
            noDataLayout.setVisibility(View.VISIBLE);
        }
        //未获取到数据
        if(adResult.status==0 && pageIndex==1){
            networkOffLayout.setVisibility(View.VISIBLE);
            Log.i("未获取到数据","hhh");
        }
        if(adResult.status==-1){
            ToastUtil.show(getApplicationContext(), "验证失败，请重新登录");
        }
    }

    /**
     * Backed by ads; getItemId returns the position itself.
     */
    class IntentUserAdAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return ads.size();
        }

        public AdResult.Ad getAd(int position){
            return ads.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getAd(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            if(convertView == null){
                // There is only one row layout, so text sizes and which card is visible are
                // applied again on every bind.
                view = View.inflate(IntentUserAdActivity.this, R.layout.intent_user_ad, null);
            }
            else{
                view = convertView;
            }

            // The row holds two cards: hasImageLayout for video and photo ads, and
            // hasNoImageLayout, with the views suffixed 2, for text-only ads. Each branch below
            // makes one visible and hides the other.
            LinearLayout hasImageLayout = (LinearLayout)view.findViewById(R.id.ll_has_image);
            RelativeLayout hasNoImageLayout = (RelativeLayout)view.findViewById(R.id.rl_has_no_image);

            final AdResult.Ad ad = ads.get(position);
            ImageView thrumView = (ImageView)view.findViewById(R.id.iv_ad_thrum);
            TextView titleTextView = (TextView)view.findViewById(R.id.tv_ad_title);
            TextView contentTextView = (TextView)view.findViewById(R.id.tv_ad_content);
            TextView authorView = (TextView)view.findViewById(R.id.tv_author);
            TextView timeView = (TextView)view.findViewById(R.id.tv_time);
            TextView clicksView = (TextView)view.findViewById(R.id.tv_clicks);
            ImageView playView = (ImageView)view.findViewById(R.id.iv_play);
            TextView videoTimeView = (TextView)view.findViewById(R.id.tv_video_time);

            TextView titleTextView2 = (TextView)view.findViewById(R.id.tv_ad_title2);
            TextView contentTextView2 = (TextView)view.findViewById(R.id.tv_ad_content2);
            TextView authorView2 = (TextView)view.findViewById(R.id.tv_author2);
            TextView timeView2 = (TextView)view.findViewById(R.id.tv_time2);
            TextView clicksView2 = (TextView)view.findViewById(R.id.tv_clicks2);

            // Setting 1 gives 20 for titles and 18 for content, and setting 2 gives 22 and 20. Any
            // other value keeps the sizes the view already has.
            int textSizePosition = SpUtils.getInt(IntentUserAdActivity.this, "textsizeposition", 0);
            if(textSizePosition==1){
                titleTextView.setTextSize(20);
                titleTextView2.setTextSize(20);
                contentTextView.setTextSize(18);
                contentTextView2.setTextSize(18);
            }
            else if(textSizePosition==2){
                titleTextView.setTextSize(22);
                titleTextView2.setTextSize(22);
                contentTextView.setTextSize(20);
                contentTextView2.setTextSize(20);
            }

            // mediatype is a boxed value, so it is null-checked before the comparison with 1 to
            // avoid unboxing null; 1 selects the video card.
            if(ad.mediatype!=null && ad.mediatype==1){
                Glide.with(IntentUserAdActivity.this)
                        .load(ConstantValue.serverUrl+"/"+ad.thumbnail)
                        .asBitmap().placeholder(R.drawable.xgg).into(thrumView);
                playView.setVisibility(View.VISIBLE);
                // videot is formatted by ParseTime.secondToTime into the duration shown over the
                // thumbnail.
                videoTimeView.setText(ParseTime.secondToTime(ad.videot));
                videoTimeView.setVisibility(View.VISIBLE);

                hasImageLayout.setVisibility(View.VISIBLE);
                hasNoImageLayout.setVisibility(View.GONE);
                titleTextView.setText(ad.title);
                // Both branches set the text and the color, so a recycled row never keeps a
                // previous ad's color. A count of zero shows in black and one or more in red.
                if(ad.intent_number>0){
                    contentTextView.setText("已经有"+ad.intent_number+"人报名参加");
                    contentTextView.setTextColor(getResources().getColor(R.color.myRed));
                }
                else{
                    contentTextView.setTextColor(getResources().getColor(R.color.black));
                    contentTextView.setText("已经有"+ad.intent_number+"人报名参加");
                }
                timeView.setText(ParseTime.parseTime(ad.pull_time));
                // A comment count of 0 hides the label; otherwise the label is made visible again,
                // which matters for recycled rows.
                if(ad.comment_number==0){
                    clicksView.setVisibility(View.GONE);
                }
                else{
                    clicksView.setVisibility(View.VISIBLE);
                    clicksView.setText("评论"+ad.comment_number+"次");
                }
                // An empty nickname or the literal text null leaves the author blank.
                if(!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)){
                    authorView.setText(ad.nickname);
                }
                else{
                    authorView.setText("");
                }

            }
            else{
                // Non-video ads with a photos value use the image card with the thumbnail. When
                // photos is null, the text-only card is filled instead.
                if(ad.photos!=null){
                    hasImageLayout.setVisibility(View.VISIBLE);
                    hasNoImageLayout.setVisibility(View.GONE);

                    Glide.with(IntentUserAdActivity.this)
                            .load(ConstantValue.serverUrl + "/" + ad.thumbnail)
                            .asBitmap().placeholder(R.drawable.xgg).into(thrumView);
                    titleTextView.setText(ad.title);
                    if(ad.intent_number>0){
                        contentTextView.setText("已经有"+ad.intent_number+"人报名参加");
                        contentTextView.setTextColor(getResources().getColor(R.color.myRed));
                    }
                    else{
                        contentTextView.setTextColor(getResources().getColor(R.color.black));
                        contentTextView.setText("已经有"+ad.intent_number+"人报名参加");
                    }
                    if(!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)){
                        authorView.setText(ad.nickname);
                    }
                    else{
                        authorView.setText("");
                    }
                    timeView.setText(ParseTime.parseTime(ad.pull_time));
                    if(ad.comment_number==0){
                        clicksView.setVisibility(View.GONE);
                    }
                    else{
                        clicksView.setVisibility(View.VISIBLE);
                        clicksView.setText("评论"+ad.comment_number+"次");
                    }
                }
                else{
                    hasImageLayout.setVisibility(View.GONE);
                    hasNoImageLayout.setVisibility(View.VISIBLE);

                    // The text-only card writes only to the suffixed views, leaving the hidden
                    // image card's views as they were.
                    titleTextView2.setText(ad.title);
                    if(!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)){
                        authorView2.setText(ad.nickname);
                    }
                    else{
                        authorView2.setText("");
                    }
                    if(ad.intent_number>0){
                        contentTextView2.setText("已经有"+ad.intent_number+"人报名参加");
                        contentTextView2.setTextColor(getResources().getColor(R.color.myRed));
                    }
                    else {
                        contentTextView2.setTextColor(getResources().getColor(R.color.black));
                        contentTextView2.setText("已经有" + ad.intent_number + "人报名参加");
                    }
                    timeView2.setText(ParseTime.parseTime(ad.pull_time));
                    if(ad.comment_number==0){
                        clicksView2.setVisibility(View.GONE);
                    }
                    else{
                        clicksView2.setVisibility(View.VISIBLE);
                        clicksView2.setText("评论"+ad.comment_number+"次");
                    }
                }
                // The play icon and duration are hidden for both non-video cards, since a recycled
                // row may still show them from a video ad.
                playView.setVisibility(View.GONE);
                videoTimeView.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
