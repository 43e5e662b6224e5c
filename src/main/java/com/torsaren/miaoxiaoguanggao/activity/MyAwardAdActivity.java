/*
 * Shows the signed-in user's award push ads as a paged list whose header holds the total award,
 * and opens a detail screen when a row is tapped. onCreate finds the views, attaches the listeners
 * and fires the first page request. The first page and every retry reset pageIndex to 1, and a
 * scroll near the bottom bumps it for the next page. Each reply goes through handleResponse, which
 * either replaces the shared awardAds list and builds a new AwardAdapter or appends to the list
 * and refreshes the current adapter. The isLoading and isLoadMore flags hold that state across
 * these asynchronous callbacks.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AwardAd;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.StatusBarUtil;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * The screen has four states: the loading overlay, the list, an offline panel and a server-busy
 * panel. Each panel retries the request when tapped.
 */
public class MyAwardAdActivity extends AppCompatActivity {
    ImageView backView;
    ListView adListView;
    TextView totalAwardView;
    private RelativeLayout noDataLayout;
    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private RelativeLayout networkOffLayout, serverBusyLayout;
    private OkHttpUtil httpUtil;
    /**
     * This is the backing list for AwardAdapter, which reads it directly, so a change here shows
     * up once the adapter is notified or replaced.
     */
    private List<AwardAd.AwardPushAd> awardAds = new ArrayList<>();
    /**
     * This is the 1-based page number sent to the server. A scroll past the threshold raises it by
     * one, and a retry puts it back to 1.
     */
    int pageIndex = 1;
    int pageSize = 20;
    /**
     * isLoading is true while a page request is running and keeps the scroll listener from
     * starting a second one. isLoadMore tells handleResponse whether to append to the list or
     * replace it.
     */
    boolean isLoading = false;
    boolean isLoadMore = false;
    Gson gson = new Gson();
    /**
     * This stays null until the first reply reaches handleResponse, so the item click and
     * load-more code rely on a reply having arrived first.
     */
    AwardAdapter adapter = null;



    /**
     * Binds the views and adds the total-award header row. The header moves every data row down
     * one list position, which is why the click handler works from the item id and not the
     * position.
     */
    public void initViews(){
        backView = findViewById(R.id.iv_back);
        adListView = findViewById(R.id.lv_ad_list);
        noDataLayout = findViewById(R.id.rl_no_data);
        loadingLayout = findViewById(R.id.rl_bar);
        networkOffLayout = findViewById(R.id.rl_network_off);
        serverBusyLayout = findViewById(R.id.rl_server_busy);
        loadingText = findViewById(R.id.tv_translate_block);
        View headView = View.inflate(getApplicationContext(), R.layout.my_award_head,null);
        totalAwardView = headView.findViewById(R.id.tv_award_total);
        // The header is added before any adapter is set. Older platform versions reject
        // addHeaderView once an adapter is in place.
        adListView.addHeaderView(headView);
        startLoadingAnimation();

    }

    /**
     * The loading text animation lasts 2000 ms, repeats without end and keeps its final frame. It
     * runs until clearAnimation is called when a reply, an error or the offline check ends the
     * load.
     */
    public void startLoadingAnimation(){
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.loading);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        loadingText.setAnimation(animation);
        animation.start();
    }

    public void setListeners(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opens the tapped ad in VideoActivity when it is a video, otherwise in AdDetailActivity.
        // Both get the ad's fields as extras and the source tag "myStore".
        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row reports an id of -1 through the header-wrapping adapter, so
                // tapping it does nothing.
                if (id==-1){
                    return;
                }
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                // The id comes from AwardAdapter.getItemId, which returns the position in
                // awardAds. Tapping the first data row (list position 1) gives id 0, which maps to
                // awardAds.get(0).
                int index = (int)id;
                // The null check comes before the comparison with 1. That comparison unboxes
                // mediatype, and a null value would throw a NullPointerException.
                if (adapter.getAwardAd(index).ad.mediatype!=null&&adapter.getAwardAd(index).ad.mediatype==1){
                    Intent intent = new Intent(MyAwardAdActivity.this, VideoActivity.class);
                    intent.putExtra("ad_id", adapter.getAwardAd(index).ad_id );
                    intent.putExtra("ad_own_user_id", adapter.getAwardAd(index).ad.user_id);
                    intent.putExtra("nickname", adapter.getAwardAd(index).ad.nickname);
                    intent.putExtra("comment_number", adapter.getAwardAd(index).ad.comment_number);
                    intent.putExtra("videow", adapter.getAwardAd(index).ad.videow);
                    intent.putExtra("videoh", adapter.getAwardAd(index).ad.videoh);
                    intent.putExtra("videot", adapter.getAwardAd(index).ad.videot);
                    intent.putExtra("video", adapter.getAwardAd(index).ad.video);
                    intent.putExtra("poster", adapter.getAwardAd(index).ad.poster);
                    intent.putExtra("title", adapter.getAwardAd(index).ad.title);
                    intent.putExtra("content", adapter.getAwardAd(index).ad.content);
                    intent.putExtra("videoSize", adapter.getAwardAd(index).ad.videoSize);
                    intent.putExtra("pull_time", adapter.getAwardAd(index).ad.pull_time);
                    intent.putExtra("address", adapter.getAwardAd(index).ad.address);
                    intent.putExtra("telNumber", adapter.getAwardAd(index).ad.tel);
                    intent.putExtra("storeLon", adapter.getAwardAd(index).ad.storeLon);
                    intent.putExtra("storeLat", adapter.getAwardAd(index).ad.storeLat);
                    intent.putExtra("has_intent_user", adapter.getAwardAd(index).ad.has_intent_user);
                    intent.putExtra("intent_number", adapter.getAwardAd(index).ad.intent_number);
                    intent.putExtra("from", "myStore");
                    startActivity(intent);
                }else {
                    // Non-video ads pass photos and imagewhs in place of the video size, duration,
                    // poster and file fields.
                    Intent intent = new Intent(MyAwardAdActivity.this,AdDetailActivity.class);
                    intent.putExtra("ad_id",adapter.getAwardAd(index).ad_id );
                    intent.putExtra("ad_own_user_id",adapter.getAwardAd(index).ad.user_id );
                    intent.putExtra("nickname",adapter.getAwardAd(index).ad.nickname);
                    intent.putExtra("comment_number",adapter.getAwardAd(index).ad.comment_number);
                    intent.putExtra("title", adapter.getAwardAd(index).ad.title);
                    intent.putExtra("content",adapter.getAwardAd(index).ad.content);
                    intent.putExtra("pull_time", adapter.getAwardAd(index).ad.pull_time);
                    intent.putExtra("address",adapter.getAwardAd(index).ad.address);
                    intent.putExtra("telNumber",adapter.getAwardAd(index).ad.tel);
                    intent.putExtra("photos",adapter.getAwardAd(index).ad.photos);
                    intent.putExtra("imagewhs",adapter.getAwardAd(index).ad.imagewhs);
                    intent.putExtra("storeLon",adapter.getAwardAd(index).ad.storeLon);
                    intent.putExtra("storeLat",adapter.getAwardAd(index).ad.storeLat);
                    intent.putExtra("has_intent_user",adapter.getAwardAd(index).ad.has_intent_user);
                    intent.putExtra("intent_number",adapter.getAwardAd(index).ad.intent_number);
                    intent.putExtra("from", "myStore");
                    startActivity(intent);
                }

            }
        });

        adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // load the next page once scrolling stops near the end of the list
                if (scrollState==SCROLL_STATE_IDLE){
                    int position=adListView.getLastVisiblePosition();
                    Log.i("滑动结束了","qunimade"+position);
                    // getCount includes the header. With 20 ads it is 21, so the next page loads
                    // once the last visible position reaches 16 or more.
                    if (position >= adListView.getCount() - 5) {
                        // This guard stops repeated idle events from piling up requests while a
                        // page is still loading.
                        if (isLoading) {
                            return;
                        } else {
                            isLoading = true;
                            isLoadMore = true;
                            // The page number goes up before the request, because requestAwardAds
                            // reads pageIndex when it builds the form.
                            pageIndex++;
                            requestAwardAds();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Tapping the empty-state panel brings back the loading overlay and asks again for page 1.
        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                requestAwardAds();
            }
        });

        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                // Clearing isLoadMore makes the reply replace the list instead of appending to a
                // partial one.
                isLoadMore = false;
                requestAwardAds();
            }
        });
        serverBusyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                serverBusyLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                isLoadMore = false;
                requestAwardAds();
            }
        });
    }

    /**
     * Checks connectivity, then posts the page request with the stored user id and token. The
     * reply goes to handleResponse, and a failure shows the server-busy panel.
     */
    public void requestAwardAds(){
        int status = NetworkUtils.checkNetwork(this);
        // Statuses 1, 2 and 3 all count as connected and take the same path. Any other value is
        // handled as offline.
        if (status == 1) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (status == 2) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (status == 3) {
           networkOffLayout.setVisibility(View.GONE);
        } else {

            loadingLayout.setVisibility(View.GONE);
            loadingText.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            isLoading = false;
            return;
        }
        // Missing values fall back to empty strings, so the request is still sent and the server
        // decides how to answer.
        String userId = SpUtils.getString(this, "userid", "");
        String token = SpUtils.getString(this, "token", "");
        String url = ConstantValue.serverUrl + "/user/getAllMyPushAds.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        builder.addFormDataPart("token", token);

        // One OkHttpUtil is created lazily and reused for every later page.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onError(String msg) {
                loadingLayout.setVisibility(View.GONE);
                loadingText.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                isLoading = false;
                Log.i("error", msg);
            }

            @Override
            public void onSuccessData(String result) {

                handleResponse(result);
            }
        });

    }

    /**
     * Parses the JSON reply into an AwardAd. On a first-page load it clears awardAds, fills it and
     * sets a new adapter. On load-more it appends and notifies the existing adapter.
     */
    public void handleResponse(String result){
        loadingLayout.setVisibility(View.GONE);
        loadingText.clearAnimation();
        AwardAd response;
        // The flag is reset before parsing, so the next scroll can request another page.
        isLoading = false;
        response = gson.fromJson(result,AwardAd.class);
        // On a first-page or retry load the old rows are dropped, so repeated retries never
        // duplicate entries.
        if (!isLoadMore) {
            awardAds.clear();
        }
        // When data is null, nothing is added. On a first-page load, an adapter is still built
        // over the now-empty list and the total is shown.
        if (response.data != null) {
            awardAds.addAll(response.data);
            if (!isLoadMore){
                if (awardAds.size() == 0) {
                    totalAwardView.setText(""+response.total_award);
                    adapter = new AwardAdapter();
                    adListView.setAdapter(adapter);


                }
                // A new adapter is set on every first-page load. The header total is refreshed
                // only here, not on later pages.
                totalAwardView.setText(""+response.total_award);
                adapter = new AwardAdapter();
                adListView.setAdapter(adapter);
            }else {
                // On load-more the rows were already added to awardAds, which this adapter reads,
                // so notifying it is enough to show them.
                adapter.notifyDataSetChanged();
            }
        } else {
            if (!isLoadMore){
                totalAwardView.setText(""+response.total_award);
                adapter = new AwardAdapter();
                adListView.setAdapter(adapter);
            }
        }
        // A status of -1 clears the saved login data and shows a toast. Whatever list was built
        // above stays on screen.
        if (response.status == -1) {
            CommonUtils.clearLoginData(getApplicationContext());
            ToastUtil.show(getApplicationContext(), "登录已失效，请重新登录");
        }
    }

    /**
     * initViews must run before setListeners, because the listeners are attached to views looked
     * up there. The request is fired last, once both are in place.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_award_ad);
        StatusBarUtil.fixStatusBarMain(this,getResources().getColor(R.color.xgg_base_color));
        initViews();
        setListeners();
        requestAwardAds();

    }

    /**
     * AwardAdapter serves rows straight from the activity's awardAds list. Each row uses one of
     * three layouts: video, with-photos or text-only.
     */
    class AwardAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getAwardAd(position);
        }

        @Override
        public int getCount() {
            return awardAds.size();
        }

        public AwardAd.AwardPushAd getAwardAd(int position){
            return awardAds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the index into awardAds. The click handler turns this id back into an index
            // for getAwardAd.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A scrapped row is reused when one is offered, otherwise a new one is inflated. Its
            // views are looked up again on each call either way.
            if (convertView ==null){
                view = View.inflate(getApplicationContext(),R.layout.lv_ad_award,null);
            }else {
                view = convertView;
            }
            LinearLayout hasImageLayout = view.findViewById(R.id.ll_has_image);
            RelativeLayout noImageLayout = view.findViewById(R.id.rl_has_no_image);
            TextView adTitle = view.findViewById(R.id.tv_ad_title);
            TextView adContent = view.findViewById(R.id.tv_ad_content);
            TextView authorView = view.findViewById(R.id.tv_author);
            TextView timeView = view.findViewById(R.id.tv_time);
            TextView priceView = view.findViewById(R.id.tv_price);
            ImageView thumbView = view.findViewById(R.id.iv_ad_thrum);
            ImageView playIcon = view.findViewById(R.id.iv_play);
            TextView videoTimeView = view.findViewById(R.id.tv_video_time);
            TextView clicksView = view.findViewById(R.id.tv_clicks);
            AwardAd.AwardPushAd pushAd = awardAds.get(position);
            // The play icon and duration start hidden, so a recycled row from a video ad does not
            // keep them.
            playIcon.setVisibility(View.GONE);
            videoTimeView.setVisibility(View.GONE);
            TextView adTitle2 = view.findViewById(R.id.tv_ad_title2);
            TextView adContent2 = view.findViewById(R.id.tv_ad_content2);
            TextView authorView2 = view.findViewById(R.id.tv_author2);
            TextView timeView2 = view.findViewById(R.id.tv_time2);
            TextView priceView2 = view.findViewById(R.id.tv_price2);
            TextView clicksView2 = view.findViewById(R.id.tv_clicks2);
            // The stored text size setting is read for every row. A value of 0 keeps the layout's
            // sizes, 1 sets title and content to 20 and 18, and 2 sets them to 22 and 20.
            int i = SpUtils.getInt(MyAwardAdActivity.this,"textsizeposition",0);
            if (i==1){
                adTitle.setTextSize(20);
                adTitle2.setTextSize(20);
                adContent.setTextSize(18);
                adContent2.setTextSize(18);
            }else if (i==2){
                adTitle.setTextSize(22);
                adTitle2.setTextSize(22);
                adContent.setTextSize(20);
                adContent2.setTextSize(20);
            }
                // the content text is shown with its image markers stripped
                if (pushAd.ad.mediatype!=null&&pushAd.ad.mediatype==1){
                    hasImageLayout.setVisibility(View.VISIBLE);
                    noImageLayout.setVisibility(View.GONE);
                    Glide.with(getApplicationContext())
                            .load(ConstantValue.serverUrl + "/" + pushAd.ad.thumbnail)
                            .centerCrop()
                            .placeholder(R.drawable.xgg)
                            .into(thumbView);
                    playIcon.setVisibility(View.VISIBLE);
                    // videot is passed to ParseTime.secondToTime for the duration label shown over
                    // the thumbnail.
                    videoTimeView.setText(ParseTime.secondToTime(pushAd.ad.videot));
                    videoTimeView.setVisibility(View.VISIBLE);
                    adTitle.setText(pushAd.ad.title);
                    // Three replaceAll passes remove the marker pairs first and then any lone
                    // separator, leaving plain text in the preview.
                    adContent.setText(pushAd.ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    timeView.setText(ParseTime.parseTime(pushAd.ad.pull_time));
                    // The comment count is wrapped in fixed label text on both sides.
                    clicksView.setText("评论"+pushAd.ad.comment_number+"次");
                    authorView.setText(pushAd.ad.nickname);
                    // The price is only written when present; otherwise the view is emptied.
                    if (awardAds.get(position).price != null) {
                        priceView.setText("￥:"+awardAds.get(position).price);
                    } else {
                        priceView.setText("");
                    }
                } else {
                // A photo ad uses the same image layout as a video but without the play icon or
                // duration. Its thumbnail is loaded from the server path with a placeholder shown
                // until it arrives.
                if (pushAd.ad.photos != null) {
                    hasImageLayout.setVisibility(View.VISIBLE);
                    noImageLayout.setVisibility(View.GONE);
                    adTitle.setText(pushAd.ad.title);
                    adContent.setText(pushAd.ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    authorView.setText(pushAd.ad.nickname);
                    timeView.setText(ParseTime.parseTime(pushAd.ad.pull_time));
                    clicksView.setText("评论"+pushAd.ad.comment_number+"次");
                    if (awardAds.get(position).price != null) {
                        priceView.setText("￥:"+awardAds.get(position).price);
                    } else {
                        priceView.setText("");
                    }
                    Glide.with(MyAwardAdActivity.this)
                            .load(ConstantValue.serverUrl + "/" + pushAd.ad.thumbnail)
                            .centerCrop()
                            .placeholder(R.drawable.xgg)
                            .into(thumbView);
                }else {
                    // An ad with neither a video type nor photos uses the text-only layout, which
                    // has its own copy of each view with the "2" suffix.
                    hasImageLayout.setVisibility(View.GONE);
                    noImageLayout.setVisibility(View.VISIBLE);
                    adTitle2.setText(pushAd.ad.title);
                    adContent2.setText(pushAd.ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    authorView2.setText(pushAd.ad.nickname);
                    timeView2.setText(ParseTime.parseTime(pushAd.ad.pull_time));
                    clicksView2.setText("评论"+pushAd.ad.comment_number+"次");
                    if (awardAds.get(position).price != null) {
                        priceView2.setText("￥:"+awardAds.get(position).price);
                    } else {
                        priceView2.setText("");
                    }

                }
                    // For any non-video row the video markers are hidden again, as this branch
                    // never shows them.
                    playIcon.setVisibility(View.GONE);
                    videoTimeView.setVisibility(View.GONE);
                   }




            return view;
        }
    }
}
