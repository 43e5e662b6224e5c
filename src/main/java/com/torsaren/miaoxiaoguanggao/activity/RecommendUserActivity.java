/*
 * Lists the users this account has recommended, loading them from the server a page at a time into
 * a ListView, and lets the user share a download page to WeChat. onCreate looks up the views,
 * wires the listeners, then sends two independent form posts: one for a page of users and one for
 * the total shown in the header. Paging state lives in pageIndex, isLoading and the users list.
 * The list grows across pages and backs the inner adapter; a scroll near the end raises pageIndex
 * and reloads, and each failure path steps it back. The share panel and the dimmed background open
 * and close together, tracked by sharePanelShown so that Back closes them first.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseDataResult;
import com.torsaren.miaoxiaoguanggao.entity.RecommendUserResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;
import com.torsaren.miaoxiaoguanggao.utils.Util;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class RecommendUserActivity extends AppCompatActivity{

    private RelativeLayout backLayout;
    private TextView recommendCountText;
    private ListView adListView;
    private RelativeLayout loadingBar,networkOffLayout,serverBusyLayout,noDataLayout;
    private TextView loadingText;
    private OkHttpUtil httpClient;
    private RecommendUserAdapter adapter;
    /**
     * 1-based page number sent to the server. It is raised before a paging request and lowered
     * again when that request fails, but never below 1.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    /**
     * Every user loaded so far, in server order across pages. The adapter reads positions straight
     * from this list, so item clicks index it too.
     */
    private List<UserResult.User> users = new ArrayList<>();
    /**
     * True while a paging request is in flight, so repeated idle scroll events do not ask for the
     * same next page twice. It is cleared on every completion and failure path.
     */
    boolean isLoading = false;
    boolean pagingTriggered = false;

    private LinearLayout sharePanel;
    /**
     * Whether the share panel is open; onBackPressed reads it.
     */
    private boolean sharePanelShown = false;
    private RelativeLayout backgroundHolder;
    private RelativeLayout weixinLayout,friendLayout,faceLayout;
    private TextView cancelText;

    private TextView shareText;

    private IWXAPI wxApi;

    Bitmap shareBitmap = null;

    /**
     * Result of registering with the WeChat SDK. When it is false, the two WeChat share buttons
     * show a toast instead of sharing.
     */
    private boolean wxRegistered;

    private static final int requestCode = 100;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run before setClickListeners and the loads, because they all use the
        // looked-up views. createWXAPI must come before registerWxApp, which calls into wxApi.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_user);
        initViews();
        setClickListeners();
        loadRecommendUsers();
        loadRecommendCount();
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",true);

        registerWxApp();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open share panel and its background, and leaves the screen only
        // when nothing is open.
        if(sharePanelShown){
            hideSharePanel();
            hideBackground();
        }else {
            super.onBackPressed();
        }
    }

    public void registerWxApp(){
        wxRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void initViews(){
        getIntent();
        shareText = (TextView) findViewById(R.id.tv_share);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        recommendCountText = (TextView) findViewById(R.id.tv_recommend_count);
        adListView = (ListView) findViewById(R.id.lv_ad_list);
        loadingBar = (RelativeLayout) findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) findViewById(R.id.rl_network_off);
        serverBusyLayout = (RelativeLayout) findViewById(R.id.rl_server_busy);
        loadingText = (TextView) findViewById(R.id.tv_translate_block);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        sharePanel = (LinearLayout) findViewById(R.id.ll_share_to_wc);
        weixinLayout = (RelativeLayout) findViewById(R.id.rl_weixin);
        friendLayout = (RelativeLayout) findViewById(R.id.rl_friend);
        cancelText = (TextView) findViewById(R.id.tv_cancel);
        faceLayout = (RelativeLayout) findViewById(R.id.rl_face);
        startLoadingAnimation();
    }

    /**
     * Starts a repeating animation on the loading text. It stops only when one of the load paths
     * calls clearAnimation.
     */
    public void startLoadingAnimation(){
        Animation loadingAnim = AnimationUtils.loadAnimation(this,R.anim.loading);
        loadingAnim.setDuration(2000);
        loadingAnim.setFillAfter(true);
        loadingAnim.setRepeatCount(Animation.INFINITE);
        loadingText.setAnimation(loadingAnim);
        loadingAnim.start();
    }

    public void setClickListeners(){

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharePanel();
                showBackground();
            }
        });

        // Tapping the dimmed area outside the panel closes both the panel and the background.
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSharePanel();
                hideBackground();
            }
        });

        weixinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both WeChat targets share the same wxRegistered guard and differ only in the
                // scene they share to.
                if(!wxRegistered){
                    ToastUtil.show(getApplicationContext(),"请检查当前设备是否安装了微信客户端");
                }else {
                    shareToWeixin();
                }

            }
        });

        friendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!wxRegistered){
                    ToastUtil.show(getApplicationContext(),"请检查当前设备是否安装了微信客户端");
                }else {
                    shareToTimeline();
                }

            }
        });

        // Opens ShareCodeActivity instead of WeChat; the panel is not closed, so it is still open
        // on return.
        faceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareCodeIntent = new Intent(getApplicationContext(),ShareCodeActivity.class);
                startActivity(shareCodeIntent);
            }
        });

        sharePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSharePanel();
                hideBackground();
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
                // Checks only once scrolling stops. With 20 items loaded the count is 20, so a
                // last visible position of 15 or more requests the next page; the isLoading guard
                // lets only one such request run at a time.
                if(scrollState == SCROLL_STATE_IDLE){
                    if(adListView.getLastVisiblePosition() >= adListView.getCount() -5){
                        if(isLoading){
                            return;
                        }else {
                            isLoading = true;
                            pagingTriggered = true;
                            pageIndex ++;
                            loadRecommendUsers();
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });


        // Opens the tapped user's profile. position indexes users directly because the adapter
        // shows that list with no header rows.
        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 Intent intent = new Intent(RecommendUserActivity.this,MyOcupationActivity2.class);
                 intent.putExtra("fromAdDetailWithUserId", users.get(position).user_id);
                 startActivity(intent);
            }
        });
    }

    /**
     * Slides the panel up from one panel height below its place into its place over 200 ms;
     * fill-after keeps it at the end position.
     */
    public void showSharePanel(){
        sharePanelShown = true;
        TranslateAnimation panelAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f);
        panelAnimation.setDuration(200);
        panelAnimation.setFillAfter(true);
        sharePanel.setAnimation(panelAnimation);
        sharePanel.setVisibility(View.VISIBLE);
        panelAnimation.start();
    }

    /**
     * sharePanelShown is cleared first so Back stops targeting the panel. Visibility is set to
     * GONE right after the slide-down animation is attached.
     */
    public void hideSharePanel(){
        sharePanelShown = false;
        TranslateAnimation panelAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f);
        panelAnimation.setDuration(200);
        sharePanel.setAnimation(panelAnimation);
        sharePanel.setVisibility(View.GONE);
        panelAnimation.start();
    }

    /**
     * The holder is made visible before the fade, so the 300 ms alpha change from 0 to 1 is drawn.
     */
    public void showBackground(){
        backgroundHolder.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundHolder,"alpha",0.0f,1.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.start();
    }

    /**
     * The fade-out is started, but the holder is set to GONE at once, so it stops taking taps
     * immediately.
     */
    public void hideBackground(){
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(backgroundHolder,"alpha",1.0f,0.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    public void shareToWeixin(){
        // A fresh bitmap is decoded for each share because shareWebpage recycles it after scaling.
        shareBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.xgg);
        shareWebpage(SendMessageToWX.Req.WXSceneSession);
    }

    public void shareToTimeline(){
        shareBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.xgg);
        shareWebpage(SendMessageToWX.Req.WXSceneTimeline);
    }

    public void shareWebpage( int scene){
        String userId =  SpUtils.getString(getApplicationContext(), "userid", "");
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The shared link embeds the stored user id as the user_id query parameter; if no id is
        // stored, the parameter is sent empty.
        webpageObject.webpageUrl = ConstantValue.domainName+"/mobile/download_android.jsp?user_id="+userId;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = "渺小广告下载链接";
        msg.description = "小广告、大宣传，为您精准、快速、轻松推送每一份广告";

        // The thumbnail is a 100 by 100 copy of the decoded image. The full-size source is
        // recycled at once because only the copy is used after this point.
        Bitmap bmp = Bitmap.createScaledBitmap(shareBitmap, 100, 100, true);
        shareBitmap.recycle();
        msg.thumbData = Util.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The request's scene follows the argument: 0 picks a chat session and any other value
        // picks the timeline. shareToWeixin passes WXSceneSession and shareToTimeline passes
        // WXSceneTimeline.
        if(scene == 0){
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type, giving "webpage" followed by digits,
     * so requests get different tags unless sent in the same millisecond. A null type yields the
     * time alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void loadRecommendUsers(){
        // Without a login, no request is sent. The loading UI is stopped and any page bump from
        // scrolling is undone, so the same page is requested next time.
        if(!CommonUtils.checkLogin(this)){
            loadingBar.setVisibility(View.GONE);
            loadingText.clearAnimation();
            isLoading = false;
            if(pageIndex > 1){
                pageIndex --;
            }
            return;}
        int netWorkResult= NetworkUtils.checkNetwork(RecommendUserActivity.this);
        // Results 1, 2 and 3 count as connected. Any other value shows the offline layout and
        // rolls back paging in the same way as the login check.
        switch (netWorkResult){
            case 1:
                networkOffLayout.setVisibility(View.GONE);
                break;
            case 2:
                networkOffLayout.setVisibility(View.GONE);
                break;
            case 3:
                networkOffLayout.setVisibility(View.GONE);
                break;
            default:
                loadingBar.setVisibility(View.GONE);
                loadingText.clearAnimation();
                networkOffLayout.setVisibility(View.VISIBLE);
                isLoading = false;
                if(pageIndex > 1){
                    pageIndex --;
                }
                return;
        }

        String userId =  SpUtils.getString(getApplicationContext(),"userid", "");
        String token =SpUtils.getString(getApplicationContext(), "token", "");
        String  serverPath =  ConstantValue.serverUrl+"/user/getRecommendUser.do";
        // Created lazily and shared with loadRecommendCount, whichever of the two runs first.
        if(httpClient == null){
            httpClient = new OkHttpUtil(RecommendUserActivity.this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("pageIndex",String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize",String.valueOf(pageSize));
        builder.addFormDataPart("token",token);
        // An error shows the server-busy layout and undoes the page bump; a successful body goes
        // to handleRecommendResult.
        httpClient.postForm(serverPath, builder, new OkHttpUtil.HttpCallBack(RecommendUserActivity.this) {
            @Override
            public void onError(String message) {
                loadingBar.setVisibility(View.GONE);
                loadingText.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                isLoading = false;
                if(pageIndex > 1){
                    pageIndex --;
                }
                Log.i("error",message);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                handleRecommendResult(data);
            }
        });
    }

    public void handleRecommendResult(String data){

        // The loading UI and isLoading are reset before the status is examined, so they are
        // cleared whatever the server answered.
        loadingBar.setVisibility(View.GONE);
        loadingText.clearAnimation();
        isLoading = false;
        // Each status is checked on its own: 1 with data appends the page, 2 on the first page
        // shows the no-data layout, 0 shows the server-busy layout, and -1 asks the user to log in
        // again.
        RecommendUserResult result = CommonUtils.getGson().fromJson(data, RecommendUserResult.class);
        if(result.status == 1 && result.data != null){
            users.addAll(result.data);
            // The adapter is created only for the first page. Later pages just notify it, because
            // users already holds the appended rows.
            if(pageIndex == 1){
                adapter = new RecommendUserAdapter();
                adListView.setAdapter(adapter);
            }else {
                adapter.notifyDataSetChanged();
            }

        }

        if(result.status == 2  && pageIndex == 1){
            Log.i("未获取到数据","hhh");
            loadingBar.setVisibility(View.GONE);
            loadingText.clearAnimation();
            noDataLayout.setVisibility(View.VISIBLE);
            isLoading = false;
        }

        if(result.status == 0){
            loadingBar.setVisibility(View.GONE);
            loadingText.clearAnimation();
            serverBusyLayout.setVisibility(View.VISIBLE);
            isLoading = false;
        }

        if(result.status == -1){
            ToastUtil.show(getApplicationContext(),"验证失败，请重新登录");
        }
    }

    /**
     * Fetches only the recommendation total. On status 1 the header shows it in parentheses, so
     * data 7 becomes "(7)"; failures are only logged.
     */
    public void loadRecommendCount(){
        String userId =  SpUtils.getString(getApplicationContext(),"userid", "");
        String token =SpUtils.getString(getApplicationContext(), "token", "");
        String  serverPath =  ConstantValue.serverUrl+"/user/getRecommendCount.do";
        if(httpClient == null){
            httpClient = new OkHttpUtil(RecommendUserActivity.this);
        }


        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        httpClient.postForm(serverPath, builder, new OkHttpUtil.HttpCallBack(RecommendUserActivity.this) {
            @Override
            public void onError(String message) {
                Log.i("error",message);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                BaseDataResult result = CommonUtils.getGson().fromJson(data, BaseDataResult.class);
                if(result.status == 1){
                    recommendCountText.setText("("+result.data+")");
                }
            }
        });
    }

    /**
     * Adapter over the activity's users list. It holds no data of its own, so appending to users
     * and calling notifyDataSetChanged is enough to refresh it.
     */
    class  RecommendUserAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public UserResult.User getUser(int position){
            return users.get(position);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only for new rows. The child
            // views are looked up again on every call.
            if(convertView == null){
                convertView = View.inflate(getApplicationContext(), R.layout.lv_recommend_user, null);
            }


            UserResult.User user  = users.get(position);

            TextView userName = (TextView) convertView.findViewById(R.id.tv_user_name);
            ImageView userIcon = (ImageView) convertView.findViewById(R.id.iv_user_icon);

            // A user with a null or empty nickname gets a default label.
            if(TextUtils.isEmpty(user.nickname)){
                userName.setText("小广告");
            }else {
                userName.setText(user.nickname);
            }

            // The icon is fetched by user id from the server's upload folder, with a bundled image
            // shown while it loads.
            Glide.with(getApplicationContext())
                    .load(ConstantValue.serverUrl+"/upload/icon/"+user.user_id+".png")
                    .asBitmap().placeholder(R.drawable.xgg).into(userIcon);

            return convertView;
        }
    }
}
