/*
 * Shows the signed-in user's own ads in a paged list and lets them open one, delete several or
 * push one to the top. onCreate binds the views, reads the token and calls loadAds, which checks
 * login and network, posts a page request and passes the JSON to showAds; scrolling near the end
 * raises pageIndex and calls loadAds again. The ads list is shared by every handler and by
 * AdAdapter, and selectedPositions holds indices into it, so each change to ads is followed by
 * notifyDataSetChanged. The edit button toggles managerMode, which shows row checkboxes and a
 * bottom bar whose delete and push-to-top actions post the selection and then edit ads locally on
 * success. The no-data, network-off and server-busy layouts also act as retry buttons.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.AlertDialog;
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
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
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

/**
 * Description : 我的发布
 */

public class MyPublishActivity extends AppCompatActivity{

    ImageView backImage;
    TextView managerText;
    ListView adListView;
    private RelativeLayout manageLayout;
    private TextView cancelConcernText;
    private TextView pushTopText;
    Gson gson;
    AdAdapter adapter;
    private RelativeLayout noDataLayout;
    private RelativeLayout loadingLayout;
    private OkHttpUtil httpUtil;
    private RelativeLayout networkOffLayout;
    private RelativeLayout serverBusyLayout;
    /**
     * Every ad loaded so far, in display order; each page is appended, and AdAdapter reads it
     * directly.
     */
    ArrayList<AdResult.Ad> ads = new ArrayList<>();
    /**
     * 1-based page number sent to the server; raised by the scroll listener and set back to 1 by
     * the retry layouts.
     */
    int pageIndex = 1;
    int pageSize = 20;
    private TextView translateBlock;
    /**
     * Set while a scroll-started page load is running so a second idle scroll does not start
     * another; cleared when any load ends.
     */
    boolean loadingMore = false;
    /**
     * When true, showAds only notifies the existing adapter instead of building a new one; set by
     * the scroll listener before loading a later page.
     */
    boolean refreshing = false;
    /**
     * Edit-mode flag; decides whether item clicks toggle selection or open the ad, and whether
     * getView shows the checkbox container.
     */
    private Boolean managerMode = false;
    /**
     * Indices into ads of the rows ticked in edit mode, kept in the order they were ticked; each
     * index appears once because a tick and an untick alternate.
     */
    public List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Read once in initData and sent with the list and push-to-top requests.
     */
    private String token;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_publish);
        initViews();
        initData();
        setListeners();
    }

    /**
     * Every field used by the later steps is bound here, and the spinner animation starts at once
     * so it runs while the first page loads.
     */
    public void initViews(){
        backImage = (ImageView) findViewById(R.id.iv_back);
        managerText = (TextView) findViewById(R.id.tv_manager);
        adListView = (ListView) findViewById(R.id.lv_ad_list);
        manageLayout = (RelativeLayout) findViewById(R.id.rl_manager_buttons);
        cancelConcernText = (TextView) findViewById(R.id.tv_cancel_concern);
        pushTopText = (TextView) findViewById(R.id.tv_push_top);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout) findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) findViewById(R.id.rl_network_off);
        serverBusyLayout = (RelativeLayout) findViewById(R.id.rl_server_busy);
        translateBlock = (TextView) findViewById(R.id.tv_translate_block);
        startLoadingAnimation();
    }

    /**
     * The animation repeats without end; it stops only when loadAds, showAds or the error callback
     * calls clearAnimation on the block.
     */
    public void startLoadingAnimation(){
        //1.加载动画
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        translateBlock.setAnimation(animation);
        //2.启动动画
        animation.start();
    }

    public void initData(){
        // An empty string is stored when no token is saved, so the form fields below never get
        // null.
        token = SpUtils.getString(getApplicationContext(),"token","");
        gson = new Gson();
        loadAds();
    }

    public void setListeners() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        managerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the rows on screen exist as child views, so just their checkbox containers
                // are shown or hidden here; rows created later take their state from managerMode
                // in getView. For example, first visible 3 and last visible 9 give 6, and the loop
                // touches children 0 to 6, seven rows.
                if (!managerMode) {
                    //显示 checkbox
                    int lastPosition = adListView.getLastVisiblePosition();
                    int firstPosition = adListView.getFirstVisiblePosition();
                    int postion = lastPosition-firstPosition;
                    for (int i = 0; i <= postion; i++){
                        RelativeLayout checkLayout = (RelativeLayout) adListView.getChildAt(i).findViewById(R.id.rl_cb);
                        checkLayout.setVisibility(View.VISIBLE);
                    }
                    managerText.setText("取消");
                    // Slides the button bar up from one of its own heights below its place to its
                    // place.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f,
                                                                          Animation.RELATIVE_TO_SELF,0f,
                                                                          Animation.RELATIVE_TO_SELF,1f,
                                                                          Animation.RELATIVE_TO_SELF,0f);
                    animation.setDuration(300);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    manageLayout.startAnimation(animation);
                    manageLayout.setVisibility(View.VISIBLE);
                }
                else {
                    //隐藏 checkbox
                    int lastPosition = adListView.getLastVisiblePosition();
                    int firstPosition = adListView.getFirstVisiblePosition();
                    int postion = lastPosition-firstPosition;
                    for (int i = 0; i <= postion; i++){
                        RelativeLayout checkLayout = (RelativeLayout) adListView.getChildAt(i).findViewById(R.id.rl_cb);
                        checkLayout.setVisibility(View.GONE);
                    }
                    managerText.setText("编辑");
                    // Slides the bar down by its own height while it is hidden.
                    TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0f,
                                                                          Animation.RELATIVE_TO_SELF,0f,
                                                                          Animation.RELATIVE_TO_SELF,0f,
                                                                          Animation.RELATIVE_TO_SELF,1f);
                    animation.setDuration(300);
                    animation.setFillAfter(true);
                    manageLayout.startAnimation(animation);
                    manageLayout.setVisibility(View.GONE);
                }
                // Flipped after the rows are updated, so both branches test the mode that was in
                // force at the click.
                managerMode = !managerMode;
                Log.i("view",""+managerMode);
            }
        });
        cancelConcernText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is selected, so no confirmation dialog is shown.
                if (selectedPositions.size() == 0){
                    return;
                }
                AlertDialog.Builder builder =new AlertDialog.Builder(MyPublishActivity.this);
                // The delete goes through only from the dialog's confirm button, which closes the
                // dialog first and then calls deleteSelected.
                final AlertDialog dialog=builder.create();
                View view = View.inflate(getApplicationContext(), R.layout.dialog_delete_ads,null);
                dialog.setView(view);
                TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                TextView sure = (TextView) view.findViewById(R.id.tv_sure);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        deleteSelected();
                    }
                });
                dialog.show();
            }
        });

        // pushToTop itself ignores the click unless exactly one row is selected.
        pushTopText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushToTop();
            }
        });

        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                Log.i("view",""+ i);
                // In edit mode a tap toggles both the ad's isSelected flag and its index in
                // selectedPositions, so getView can redraw the tick for recycled rows.
                if (managerMode){
                    MyCheckBox checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);
                    if (ads.get(i).isSelected == true){
                        ads.get(i).isSelected = false;
                        checkBox.setChecked(false);
                        // Removes the tapped index by value; since an index is stored at most
                        // once, one entry is removed.
                        for (int j = 0; j < selectedPositions.size(); j++){
                            if (selectedPositions.get(j) == i){
                                selectedPositions.remove(j);
                            }
                        }
                    }
                    else {
                        ads.get(i).isSelected = true;
                        checkBox.setChecked(true);
                        selectedPositions.add(i);

                    }
                    // Button colours follow the selection count: none greys both, one lights both,
                    // more than one lights only delete, matching pushToTop's need for exactly one
                    // row.
                    if (selectedPositions.size() == 0){
                        pushTopText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    if (selectedPositions.size() == 1){
                        pushTopText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        cancelConcernText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }
                    if (selectedPositions.size() > 1){
                        pushTopText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        cancelConcernText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }
                }
                else {
                    // The id comes from getItemId, which returns the position, so getAd(id) is the
                    // tapped ad. mediatype 1 opens VideoActivity with the video fields; null or
                    // any other value opens AdDetailActivity with photos instead.
                    if (adapter.getAd((int) id).mediatype != null && adapter.getAd((int) id).mediatype == 1){
                        Intent intent = new Intent(MyPublishActivity.this, VideoActivity.class);
                        intent.putExtra("ad_id", adapter.getAd((int) id).ad_id);
                        intent.putExtra("ad_own_user_id", adapter.getAd((int) id).user_id);
                        intent.putExtra("nickname", adapter.getAd((int) id).nickname);
                        intent.putExtra("comment_number", adapter.getAd((int) id).comment_number);
                        intent.putExtra("videow", adapter.getAd((int) id).videow);
                        intent.putExtra("videoh", adapter.getAd((int) id).videoh);
                        intent.putExtra("videot", adapter.getAd((int) id).videot);
                        intent.putExtra("video", adapter.getAd((int) id).video);
                        intent.putExtra("poster", adapter.getAd((int) id).poster);
                        intent.putExtra("title", adapter.getAd((int) id).title);
                        intent.putExtra("content", adapter.getAd((int) id).content);
                        intent.putExtra("videoSize", adapter.getAd((int) id).videoSize);
                        intent.putExtra("pull_time", adapter.getAd((int) id).pull_time);
                        intent.putExtra("address", adapter.getAd((int) id).address);
                        intent.putExtra("telNumber", adapter.getAd((int) id).tel);
                        intent.putExtra("storeLon", adapter.getAd((int) id).storeLon);
                        intent.putExtra("storeLat", adapter.getAd((int) id).storeLat);
                        intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                        intent.putExtra("intent_number",adapter.getAd((int) id).intent_number);
                        intent.putExtra("from","myPublish");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(MyPublishActivity.this, AdDetailActivity.class);
                        intent.putExtra("ad_id", adapter.getAd((int) id).ad_id);
                        intent.putExtra("ad_own_user_id",adapter.getAd((int) id).user_id);
                        intent.putExtra("nickname",adapter.getAd((int) id).nickname);
                        intent.putExtra("comment_number", adapter.getAd((int) id).comment_number);
                        intent.putExtra("title", adapter.getAd((int) id).title);
                        intent.putExtra("content", adapter.getAd((int) id).content);
                        intent.putExtra("pull_time", adapter.getAd((int) id).pull_time);
                        intent.putExtra("address", adapter.getAd((int) id).address);
                        intent.putExtra("telNumber", adapter.getAd((int) id).tel);
                        intent.putExtra("photos", adapter.getAd((int) id).photos);
                        intent.putExtra("imagewhs", adapter.getAd((int) id).imagewhs);
                        intent.putExtra("storeLon", adapter.getAd((int) id).storeLon);
                        intent.putExtra("storeLat", adapter.getAd((int) id).storeLat);
                        intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                        intent.putExtra("intent_number",adapter.getAd((int) id).intent_number);
                        intent.putExtra("from","myPublish");
                        startActivity(intent);
                    }
                }
            }
        });

        adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging starts only when the scroll settles. With 20 rows loaded, a last visible
                // position of 15 or more meets the test and the next page is requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { //滑动结束
                    int lastPosition = adListView.getLastVisiblePosition();
                    Log.i("滑动结束了", "qunimade"+lastPosition);
                    //如果滑动结束的时候，发现当前显示的position加上5>=总条目
                    if (lastPosition >= adListView.getCount() - 5) { //正在滑动到底部
                        //判断是否有加载更多
                        if (loadingMore) {
                            //5.1如果有,不加载数据
                            return;
                        }
                        //5.2如果没有,加载更多数据
                        loadingMore = true;
                        // Marks this as a later page so showAds appends through
                        // notifyDataSetChanged rather than replacing the adapter.
                        refreshing = true;
                        pageIndex++;
                        loadAds();
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads page 1 but, unlike the other two retry handlers, leaves ads,
                // selectedPositions and refreshing as they are.
                loadingLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                loadAds();
            }
        });

        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts over from page 1: the list and selection are emptied and refreshing is
                // cleared so showAds builds a fresh adapter. The adapter may still be null if no
                // page has ever loaded.
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                refreshing = false;
                ads.clear();
                selectedPositions.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadAds();
            }
        });

        serverBusyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reset as the network-off retry, used after a failed request.
                loadingLayout.setVisibility(View.VISIBLE);
                serverBusyLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                refreshing = false;
                ads.clear();
                selectedPositions.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadAds();
            }
        });
    }


    public void loadAds(){
        // When not logged in, the spinner is hidden and its animation stopped, and no request is
        // made. A scroll-started load takes its page step back.
        Boolean isLogin = CommonUtils.checkLogin(this);
        if (!isLogin) {
            loadingLayout.setVisibility(View.GONE);
            translateBlock.clearAnimation();
            if (loadingMore) {
                pageIndex--;
            }
            loadingMore = false;
            return;
        }
        // Any state other than 1, 2 or 3 counts as no network: the spinner stops, the network-off
        // layout appears and no request is sent. pageIndex is left as it is here.
        int state = NetworkUtils.checkNetwork(this);
        if (state == 1) {
            networkOffLayout.setVisibility(View.GONE);
        }else if (state == 2){
            networkOffLayout.setVisibility(View.GONE);
        }else if (state == 3){
            networkOffLayout.setVisibility(View.GONE);
        }else {
            loadingLayout.setVisibility(View.GONE);
            translateBlock.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            loadingMore = false;
            return;
        }
        // Both user_id and token fall back to empty strings, so the form parts are never null.
        String userId = SpUtils.getString(getApplicationContext(), "userid","");
        Log.i("userid",userId);
        String url = ConstantValue.serverUrl+"/user/getMyAds.do";
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("pageIndex",""+pageIndex);
        builder.addFormDataPart("pageSize",""+pageSize);
        builder.addFormDataPart("token",token);
        // The HTTP helper is made on first use and shared by the load, delete and push-to-top
        // requests.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onError(String e) {
                // A failed request swaps the spinner for the server-busy layout, whose click
                // reloads from page 1; pageIndex is not changed here.
                loadingLayout.setVisibility(View.GONE);
                translateBlock.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                loadingMore = false;
                Log.i("error",e);
            }

            @Override
            public void onSuccessData(String data) {
                showAds(data);
            }
        });
    }

    /**
     * Stops the spinner and clears loadingMore before parsing, so a later scroll can page again.
     */
    public void showAds(String result){
        loadingLayout.setVisibility(View.GONE);
        translateBlock.clearAnimation();
        loadingMore = false;
        // A page with null data adds nothing; on a later page that leaves the list unchanged.
        AdResult adResult = gson.fromJson(result, AdResult.class);
        if (adResult.data != null){
            ads.addAll(adResult.data);
        }
        // First load or a retry after clearing: the empty layout appears only on this path, and a
        // new adapter is set. On later pages the current adapter is refreshed instead.
        if (!refreshing){
            if (ads.size() == 0) {
                noDataLayout.setVisibility(View.VISIBLE);
            }
            adapter = new AdAdapter();
            adListView.setAdapter(adapter);
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends every selected ad in one request as comma-joined lists. For picks [2, 5], ad_ids is
     * "id2,id5", is_push is "p2,p5" and file_paths has eight entries: photos, thumbnail, poster
     * and video of row 2 and then of row 5. The order follows selection order, not list order.
     */
    public void deleteSelected(){
        if (selectedPositions.size() == 0){
            ToastUtil.show(getApplicationContext(),"请选择要删除的项");
            return;
        }
        String url = ConstantValue.serverUrl+"/user/deleteAd.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid","");
        // Reads the token again rather than using the field set in initData.
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String adIds = "";
        String isPushes = "";
        String file_paths = "";
        for (int i = 0; i < selectedPositions.size(); i++){
            // Every entry but the last gets a trailing comma in ad_ids and is_push; file_paths
            // always joins four values per ad, with no comma after the final video.
            if (i != selectedPositions.size()-1){
                adIds+=ads.get(selectedPositions.get(i)).ad_id + ",";
                isPushes+=ads.get(selectedPositions.get(i)).ispush + ",";
                file_paths += ads.get(selectedPositions.get(i)).photos + ",";
                file_paths += ads.get(selectedPositions.get(i)).thumbnail + ",";
                file_paths += ads.get(selectedPositions.get(i)).poster + ",";
                file_paths += ads.get(selectedPositions.get(i)).video + ",";
            }else {
                adIds+=ads.get(selectedPositions.get(i)).ad_id;
                isPushes+=ads.get(selectedPositions.get(i)).ispush;
                file_paths += ads.get(selectedPositions.get(i)).photos + ",";
                file_paths += ads.get(selectedPositions.get(i)).thumbnail + ",";
                file_paths += ads.get(selectedPositions.get(i)).poster + ",";
                file_paths += ads.get(selectedPositions.get(i)).video;
            }
        }
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("ad_ids", adIds);
        builder.addFormDataPart("is_push", isPushes);
        builder.addFormDataPart("file_paths", file_paths);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MyPublishActivity.this) {
            @Override
            public void onError(String e) {
                Log.i("error",e);
            }

            @Override
            public void onSuccessData(String data) {
                // On status 1 the list is rebuilt without the selected indices, keeping the order
                // of the rest. For ads [A, B, C, D] with picks [1, 3] the result is [A, C]. Any
                // other status only shows the server message and keeps the selection.
                BaseResult baseResult = CommonUtils.getGson().fromJson(data,BaseResult.class);
                if (baseResult.status == 1){
                    List<AdResult.Ad> temp = new ArrayList<>();
                    for (int i = 0; i < ads.size(); i++){
                        boolean same = false;
                        for (int j = 0; j < selectedPositions.size(); j++){
                            if (i == selectedPositions.get(j)){
                                same = true;
                            }
                        }
                        if (same == false){
                            temp.add(ads.get(i));
                        }
                    }
                    ads.clear();
                    ads.addAll(temp);
                    // The selection is cleared because its indices no longer match the rebuilt
                    // list.
                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(),baseResult.msg);
                    pushTopText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                }else {
                    ToastUtil.show(getApplicationContext(),baseResult.msg);
                }
            }
        });

    }

    /**
     * Acts only when exactly one row is selected; zero or several return without a request.
     */
    public void pushToTop(){

        if (selectedPositions.size()>1||selectedPositions.size()==0){
            return;
        }
        else {
            String userId = SpUtils.getString(getApplicationContext(), "userid","");
            String url = ConstantValue.serverUrl + "/user/pushAdTop.do";
            if (httpUtil == null){
                httpUtil = new OkHttpUtil(this);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);
            // The selected index is read when the request is built; the success callback reads it
            // again to find the row to move.
            builder.addFormDataPart("ad_id", ads.get(selectedPositions.get(0)).ad_id);
            builder.addFormDataPart("token", token);
            builder.addFormDataPart("user_id", userId);
            httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(MyPublishActivity.this) {
                @Override
                public void onError(String arg0) {

                }

                @Override
                public void onSuccessData(String result) {
                    AdResult adResult = new Gson().fromJson(result, AdResult.class);
                    // On success every isSelected flag is cleared, then the selected ad moves to
                    // index 0. For [A, B, C, D] with D selected the list becomes [D, A, B, C].
                    if (adResult.status == 1) {
                        for (int i = 0; i < ads.size(); i++) {
                            ads.get(i).isSelected = false;
                        }
                        Log.i("postion", "" + selectedPositions.get(0));
                        AdResult.Ad movedAd = ads.get(selectedPositions.get(0));
                        // The cast to int makes this the remove-by-index overload; an Integer
                        // argument would call remove(Object) and look for an equal element
                        // instead.
                        ads.remove((int) selectedPositions.get(0));
                        ads.add(0, movedAd);
                        for (int i = 0; i < ads.size(); i++) {
                            Log.i("postion", ads.get(i).ad_id);
                        }
                        selectedPositions.clear();
                        adapter.notifyDataSetChanged();
                        pushTopText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        Toast.makeText(getApplicationContext(), adResult.msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), adResult.msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Count and price are sent to PayActivity as strings, not numbers.
     */
    public void startPay(String ad_id, int number, double price){
        Intent intent = new Intent(MyPublishActivity.this, PayActivity.class);
        intent.putExtra("number", String.valueOf(number));
        intent.putExtra("price", String.valueOf(price));
        intent.putExtra("ad_id", ad_id);
        startActivity(intent);
    }

    /**
     * Backed directly by the activity's ads list, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class AdAdapter extends BaseAdapter{

        @Override
        public Object getItem(int postion) {
            return getAd(postion);
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public long getItemId(int postion) {
            // The position doubles as the id, which the item click handler turns back into an
            // index.
            return postion;
        }

        public AdResult.Ad getAd(int postion){
            return ads.get(postion);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // When a row view is first inflated, each badge's default layout text is kept in its
            // tag; later binds can overwrite the text with a status label and restore the default
            // from the tag.
            if (view == null){
                view = View.inflate(MyPublishActivity.this,R.layout.lv_ad_manager,null);
                TextView badge = (TextView) view.findViewById(R.id.tv_payed);
                badge.setTag(badge.getText());
                TextView badge2 = (TextView) view.findViewById(R.id.tv_payed2);
                badge2.setTag(badge2.getText());
            }
            // Views are looked up on every bind, since no holder is kept on the row.
            LinearLayout hasImageLayout = (LinearLayout) view.findViewById(R.id.ll_has_image);
            RelativeLayout hasNoImageLayout = (RelativeLayout) view.findViewById(R.id.rl_has_no_image);
            AdResult.Ad ad = ads.get(position);

            ImageView thrumeImg = (ImageView) view.findViewById(R.id.iv_ad_thrum);
            TextView titleText = (TextView) view.findViewById(R.id.tv_ad_title);
            TextView contenttext = (TextView) view.findViewById(R.id.tv_ad_content);
            TextView timeText = (TextView) view.findViewById(R.id.tv_time);
            TextView clicksText = (TextView) view.findViewById(R.id.tv_clicks);
            TextView payedText = (TextView) view.findViewById(R.id.tv_payed);
            ImageView playImg = (ImageView) view.findViewById(R.id.iv_play);
            TextView videoTimeText = (TextView) view.findViewById(R.id.tv_video_time);
            TextView authorText = (TextView) view.findViewById(R.id.tv_author);
            TextView titleText2 = (TextView) view.findViewById(R.id.tv_ad_title2);
            TextView contentText2 = (TextView) view.findViewById(R.id.tv_ad_content2);
            TextView timeText2 = (TextView) view.findViewById(R.id.tv_time2);
            TextView clicksText2 = (TextView) view.findViewById(R.id.tv_clicks2);
            TextView payedText2 = (TextView)view.findViewById(R.id.tv_payed2);
            RelativeLayout checkBoxLayout = (RelativeLayout) view.findViewById(R.id.rl_cb);
            MyCheckBox checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);
            TextView authorText2 = (TextView) view.findViewById(R.id.tv_author2);


            // Text size setting: 1 gives title 20 and content 18, 2 gives 22 and 20; any other
            // value leaves the sizes already on the view.
            int textSizePosition = SpUtils.getInt(MyPublishActivity.this, "textsizeposition", 0);
            if (textSizePosition == 1){
                titleText.setTextSize(20);
                titleText2.setTextSize(20);
                contenttext.setTextSize(18);
                contentText2.setTextSize(18);
            }else if (textSizePosition == 2){
                titleText.setTextSize(22);
                titleText2.setTextSize(22);
                contenttext.setTextSize(20);
                contentText2.setTextSize(20);
            };

            // Three row layouts: mediatype 1 uses the image layout with the play icon and
            // duration; otherwise an ad with photos uses the image layout without them; otherwise
            // the text-only layout, which shows the comment count instead of clicks.
            if (ad.mediatype != null && ad.mediatype == 1){
                hasImageLayout.setVisibility(View.VISIBLE);
                hasNoImageLayout.setVisibility(View.GONE);
                Glide.with(MyPublishActivity.this)
                        .load(ConstantValue.serverUrl + "/" + ad.thumbnail)
                        .centerCrop()
                        .placeholder(R.drawable.xgg)
                        .into(thrumeImg);
                playImg.setVisibility(View.VISIBLE);
                titleText.setText(ad.title);
                // 去掉正文中的图文插入标记
                String content = ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|","");
                contenttext.setText(content);
                timeText.setText(ParseTime.parseTime(ad.pull_time));
                // A zero click count hides the views label instead of showing zero.
                if (ad.clicks == 0){
                    clicksText.setVisibility(View.GONE);
                }else {
                    clicksText.setVisibility(View.VISIBLE);
                    clicksText.setText("浏览"+ad.clicks+"次");
                }
                videoTimeText.setText(ParseTime.secondToTime(ad.videot));
                videoTimeText.setVisibility(View.VISIBLE);
                // The literal string "null" is treated like an empty nickname, so it is never
                // shown.
                if (!TextUtils.isEmpty(ad.nickname)&&!"null".equals(ad.nickname)){
                    authorText.setText(ad.nickname);
                }else {
                    authorText.setText("");
                }
                // Badge branches are tested in order, so ispush 1 with ispayed 2 shows the
                // layout's default text and opens payment even if status is 0. Next, ispayed 1
                // with status 2 shows "审核中" and opens WaitforCheckActivity; status 0 shows "未通过"
                // and opens RefuseAdActivity with the refusal details. Each shown branch sets its
                // own listener because the view may be recycled. Otherwise the badge is made
                // invisible, keeping its space.
                if (ads.get(position).ispush == 1 && ads.get(position).ispayed == 2){
                    payedText.setVisibility(View.VISIBLE);
                    payedText.setText((CharSequence) payedText.getTag());
                    payedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startPay(ads.get(position).ad_id,ads.get(position).number,ads.get(position).price);
                        }
                    });
                }else if (ads.get(position).ispush == 1 && ads.get(position).ispayed == 1 && ads.get(position).status == 2){
                    payedText.setVisibility(View.VISIBLE);
                    payedText.setText("审核中");
                    payedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MyPublishActivity.this, WaitforCheckActivity.class);
                            startActivity(intent);
                        }
                    });
                }else if (ads.get(position).status == 0){
                    payedText.setVisibility(View.VISIBLE);
                    payedText.setText("未通过");
                    payedText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MyPublishActivity.this, RefuseAdActivity.class);
                            intent.putExtra("refuse_desc", ads.get(position).refuse_desc);
                            intent.putExtra("ad_id", ads.get(position).ad_id);
                            intent.putExtra("media_type", ads.get(position).mediatype);
                            intent.putExtra("is_push", ads.get(position).ispush);
                            intent.putExtra("title", ads.get(position).title);
                            startActivity(intent);
                        }
                    });
                }else {
                    payedText.setVisibility(View.INVISIBLE);
                }
            }else {
                // Non-video ad with photos: same layout and badge rules as the video branch, but
                // the play icon and duration are hidden after the branch.
                if (ad.photos != null){
                    hasImageLayout.setVisibility(View.VISIBLE);
                    hasNoImageLayout.setVisibility(View.GONE);
                    titleText.setText(ad.title);
                    String content = ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|","");
                    contenttext.setText(content);
                    timeText.setText(ParseTime.parseTime(ad.pull_time));
                    if (ad.clicks == 0){
                        clicksText.setVisibility(View.GONE);
                    }else {
                        clicksText.setVisibility(View.VISIBLE);
                        clicksText.setText("浏览"+ad.clicks+"次");
                    }
                    if (!TextUtils.isEmpty(ad.nickname)&&!"null".equals(ad.nickname)){
                        authorText.setText(ad.nickname);
                    }else {
                        authorText.setText("");
                    }
                    Glide.with(MyPublishActivity.this)
                            .load(ConstantValue.serverUrl + "/" + ad.thumbnail)
                            .centerCrop()
                            .placeholder(R.drawable.xgg)
                            .into(thrumeImg);
                    if (ads.get(position).ispush == 1 && ads.get(position).ispayed == 2){
                        payedText.setVisibility(View.VISIBLE);
                        payedText.setText((CharSequence) payedText.getTag());
                        payedText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startPay(ads.get(position).ad_id,ads.get(position).number,ads.get(position).price);
                            }
                        });
                    }else if (ads.get(position).ispush == 1 && ads.get(position).ispayed == 1 && ads.get(position).status == 2){
                        payedText.setVisibility(View.VISIBLE);
                        payedText.setText("审核中");
                        payedText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MyPublishActivity.this, WaitforCheckActivity.class);
                                startActivity(intent);
                            }
                        });
                    }else if (ads.get(position).status == 0){
                        payedText.setVisibility(View.VISIBLE);
                        payedText.setText("未通过");
                        payedText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MyPublishActivity.this, RefuseAdActivity.class);
                                intent.putExtra("refuse_desc", ads.get(position).refuse_desc);
                                intent.putExtra("ad_id", ads.get(position).ad_id);
                                intent.putExtra("media_type", ads.get(position).mediatype);
                                intent.putExtra("is_push", ads.get(position).ispush);
                                intent.putExtra("title", ads.get(position).title);
                                startActivity(intent);
                            }
                        });
                    }else {
                        payedText.setVisibility(View.INVISIBLE);
                    }
                }else {
                    // Without photos the second layout is used; its badge and counter are the
                    // separate views from the tv_*2 ids.
                    hasImageLayout.setVisibility(View.GONE);
                    hasNoImageLayout.setVisibility(View.VISIBLE);
                    titleText2.setText(ad.title);
                    if (!TextUtils.isEmpty(ad.nickname)&&!"null".equals(ad.nickname)){
                        authorText2.setText(ad.nickname);
                    }else {
                        authorText2.setText("");
                    }
                    String content = ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|","");
                    contentText2.setText(content);
                    timeText2.setText(ParseTime.parseTime(ad.pull_time));
                    // This layout counts comments rather than clicks, and hides the label when the
                    // count is zero.
                    if (ad.comment_number == 0){
                        clicksText2.setVisibility(View.GONE);
                    }else {
                        clicksText2.setVisibility(View.VISIBLE);
                        clicksText2.setText("评论"+ad.comment_number+"次");
                    }

                    if (ads.get(position).ispush == 1 && ads.get(position).ispayed == 2){
                        payedText2.setVisibility(View.VISIBLE);
                        payedText2.setText((CharSequence) payedText2.getTag());
                        payedText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startPay(ads.get(position).ad_id,ads.get(position).number,ads.get(position).price);
                            }
                        });
                    }else if (ads.get(position).ispush == 1 && ads.get(position).ispush == 1 && ads.get(position).ispayed == 1 && ads.get(position).status == 2){
                        payedText2.setVisibility(View.VISIBLE);
                        payedText2.setText("审核中");
                        payedText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MyPublishActivity.this, WaitforCheckActivity.class);
                                startActivity(intent);
                            }
                        });
                    }else if (ads.get(position).status == 0){
                        payedText2.setVisibility(View.VISIBLE);
                        payedText2.setText("未通过");
                        payedText2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MyPublishActivity.this, RefuseAdActivity.class);
                                intent.putExtra("refuse_desc", ads.get(position).refuse_desc);
                                intent.putExtra("ad_id", ads.get(position).ad_id);
                                intent.putExtra("media_type", ads.get(position).mediatype);
                                intent.putExtra("is_push", ads.get(position).ispush);
                                intent.putExtra("title", ads.get(position).title);
                                startActivity(intent);
                            }
                        });
                    }else {
                        payedText2.setVisibility(View.INVISIBLE);
                    }
                }
                // Both non-video layouts hide the play icon and duration, since a recycled row may
                // last have shown a video ad.
                playImg.setVisibility(View.GONE);
                videoTimeText.setVisibility(View.GONE);
            }

            // The checkbox is set from the ad's isSelected flag, so a recycled row shows this ad's
            // selection and not the one it was last bound to.
            if (managerMode){
                checkBoxLayout.setVisibility(View.VISIBLE);
                checkBox.setChecked(ad.isSelected);
            }else {
                checkBoxLayout.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
