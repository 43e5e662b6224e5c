/*
 * Shows the signed-in user's followed stores as a paged list, and lets the user open a store or
 * unfollow several stores at once. Pages come from an HTTP GET in loadConcerns. onConcernsLoaded
 * parses each page into the shared concerns list, which ConcernAdapter renders. Scrolling near the
 * end requests the next page. An edit mode, toggled by managerText, shows per-row checkboxes and
 * records the tapped indices in selectedPositions. cancelSelectedConcerns posts those stores' ids
 * and removes the same indices from concerns. The loading, no-data, offline and server-busy
 * layouts show the request state, and the last three restart loading from page 1 when tapped.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.ConcernResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class MyConcernActivity extends AppCompatActivity{

    private ListView concernListView;
    private OkHttpUtil httpUtil;
    private RelativeLayout backLayout;
    /**
     * Holds the last parsed response; it is replaced on every successful page.
     */
    private ConcernResult concernResult;
    private ConcernAdapter adapter;

    /**
     * Current page number; it starts at 1, the scroll listener increments it, and the retry
     * layouts reset it to 1.
     */
    private int pageIndex=1;

    private int pageSize=20;
    /**
     * Set by the scroll listener before it requests a page, so only one next-page request runs at
     * a time.
     */
    boolean loadingInProgress=false;
    /**
     * Tells onConcernsLoaded whether to notify the existing adapter instead of creating and
     * attaching a new one.
     */
    boolean loadingMore=false;
    /**
     * Shared with ConcernAdapter and the click handlers; indices into this list are the ListView
     * positions.
     */
    public List<ConcernResult.Concern> concerns=new ArrayList<>();//关注列表
    private TextView managerText;
    private RelativeLayout managerButtonsLayout;
    private TextView cancelConcernText;
    private RelativeLayout loadingLayout;
    private RelativeLayout noDataLayout;
    private TextView loadingAnimationText;

    private Boolean managing=false;//标识是否处于编辑状态
    /**
     * Each entry is an index into concerns, kept in the order the rows were tapped;
     * cancelSelectedConcerns builds store_ids in that order.
     */
    public List<Integer> selectedPositions=new ArrayList<>();//存储选中的position
    private RelativeLayout networkOffLayout;
    private RelativeLayout serverBusyLayout;
    int screenWidth;
    float screenDensity;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_concern);
        // screenWidth and screenDensity are recorded here and are not read again in this class.
        screenWidth=getWindowManager().getDefaultDisplay().getWidth();
        screenDensity=getResources().getDisplayMetrics().density;
        initViews();
        // The first page is requested before the listeners exist, so the scroll listener cannot
        // start a second request during this one.
        loadConcerns(pageIndex, pageSize);
        setListeners();
    }

    public void initViews(){
        backLayout=(RelativeLayout)findViewById(R.id.rl_back);
        concernListView=(ListView)findViewById(R.id.lv_concerns);
        managerText=(TextView)findViewById(R.id.tv_manager);
        managerButtonsLayout=(RelativeLayout)findViewById(R.id.rl_manager_buttons);
        cancelConcernText=(TextView)findViewById(R.id.tv_cancel_concern);
        noDataLayout=(RelativeLayout)findViewById(R.id.rl_no_data);
        loadingLayout=(RelativeLayout)findViewById(R.id.rl_bar);
        networkOffLayout=(RelativeLayout)findViewById(R.id.rl_network_off);
        serverBusyLayout=(RelativeLayout)findViewById(R.id.rl_server_busy);
        loadingAnimationText=(TextView)findViewById(R.id.tv_translate_block);
        startLoadingAnimation();
    }

    /**
     * The animation repeats forever, so each response path ends it with clearAnimation after
     * hiding loadingLayout.
     */
    public void startLoadingAnimation(){
        Animation animation = AnimationUtils.loadAnimation(this,R.anim.loading);
        animation.setDuration(2000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        loadingAnimationText.setAnimation(animation);
        animation.start();
    }

    public void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyConcernActivity.this.finish();
            }
        });
        managerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout relativeLayout;
                if(!managing) {
                    // Only the attached child rows are changed here, and getChildAt indices run
                    // from 0 to last-first inclusive. For example, with rows 3 to 9 visible,
                    // itemCount is 6 and seven children are changed. Rows bound later pick up
                    // their visibility from getView, which reads managing.
                    int itemCount=MyConcernActivity.this.concernListView.getLastVisiblePosition()-MyConcernActivity.this.concernListView.getFirstVisiblePosition();
                    for(int i=0;i<=itemCount;i++){
                        relativeLayout=(RelativeLayout) MyConcernActivity.this.concernListView.getChildAt(i).findViewById(R.id.rl_cb);
                        relativeLayout.setVisibility(View.VISIBLE);
                    }
                    managerText.setText("取消");
                    // The Y delta goes from 1 to 0 times the view's own height, so the button bar
                    // slides up into place. The hiding animation below runs from 0 to 1 and slides
                    // it down.
                    TranslateAnimation animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                            Animation.RELATIVE_TO_SELF, 0f);
                    animation.setDuration(300);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);//设置此方法后控件会保持到动画结束时的状态
                    managerButtonsLayout.startAnimation(animation);
                    managerButtonsLayout.setVisibility(View.VISIBLE);
                }else{
                    int itemCount=MyConcernActivity.this.concernListView.getLastVisiblePosition()-MyConcernActivity.this.concernListView.getFirstVisiblePosition();
                    for(int i=0;i<=itemCount;i++){
                        relativeLayout=(RelativeLayout) MyConcernActivity.this.concernListView.getChildAt(i).findViewById(R.id.rl_cb);
                        relativeLayout.setVisibility(View.GONE);
                    }
                    managerText.setText("编辑");
                    TranslateAnimation animation=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 1f);
                    animation.setDuration(300);
                    animation.setFillAfter(true);
                    managerButtonsLayout.startAnimation(animation);
                    managerButtonsLayout.setVisibility(View.GONE);
                }
                // The flag flips only after the rows are updated, so the branch above runs on the
                // old mode.
                managing=!managing;
            }
        });
        cancelConcernText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelectedConcerns();
            }
        });
        concernListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles the store's isSelected flag and its entry in
                // selectedPositions. Outside edit mode a tap opens the store's page instead.
                if(managing){
                    MyCheckBox myCheckBox=(MyCheckBox) view.findViewById(R.id.cb_selected);
                    Log.i("concern",""+concerns.get(position).store_name);
                    if(concerns.get(position).isSelected){
                        concerns.get(position).isSelected=false;
                        myCheckBox.setChecked(false);
                        // Removes the entries equal to this position so the store is not
                        // unfollowed twice.
                        for(int i = 0; i< selectedPositions.size(); i++){
                            if(selectedPositions.get(i)==position) {
                                selectedPositions.remove(i);
                            }
                        }
                    }else{
                        concerns.get(position).isSelected=true;
                        myCheckBox.setChecked(true);
                        selectedPositions.add(position);
                    }
                    // The unfollow text takes the highlight color while at least one row is
                    // selected, and goes back to the primary color when none is.
                    if(selectedPositions.size()>=1) {
                        cancelConcernText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }else{
                        cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }else{
                    Intent intent=new Intent(MyConcernActivity.this, MyOcupationActivity2.class);
                    // The store_id is passed under the key "fromAdDetailWithUserId", which the
                    // opened activity reads.
                    intent.putExtra("fromAdDetailWithUserId", concerns.get(position).store_id);
                    startActivity(intent);
                }
            }
        });
        concernListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    int lastVisiblePosition=concernListView.getLastVisiblePosition();
                    Log.i("滑动结束了","qunimade"+lastVisiblePosition);
                    // Prefetches when the list settles within five rows of its end. For example,
                    // with 20 rows loaded, settling with last visible position 15 requests page 2.
                    if (lastVisiblePosition >= concernListView.getCount() - 5) {
                        // This guard allows only one page request at a time. The login and
                        // offline paths, onError and onConcernsLoaded reset it.
                        if(loadingInProgress){
                            return;
                        }else{
                            loadingInProgress=true;
                            loadingMore=true;
                            pageIndex++;
                            loadConcerns(pageIndex,pageSize);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The no-data, offline and server-busy layouts share one retry action: show the loading
        // state again and reload from page 1.
        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                loadConcerns(pageIndex,pageSize);
            }
        });
        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                loadConcerns(pageIndex,pageSize);
            }
        });
        serverBusyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                serverBusyLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex=1;
                loadConcerns(pageIndex,pageSize);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name, so the page number is rolled back through
     * this.pageIndex.
     */
    public void loadConcerns(int pageIndex,int pageSize){
        // When the user is not signed in, no layout replaces the loading one. A scroll-triggered
        // page that got here undoes its increment, so the next scroll requests that page again.
        if(!CommonUtils.checkLogin(this)){
            loadingLayout.setVisibility(View.GONE);
            loadingAnimationText.clearAnimation();
            if(loadingInProgress){
                this.pageIndex--;
                loadingInProgress=false;
            }
            return;
        }
        int result=NetworkUtils.checkNetwork(this);
        // Codes 1, 2 and 3 count as connected. Any other value shows the offline layout and clears
        // the in-flight flag without a request.
        if(result==1){
            networkOffLayout.setVisibility(View.GONE);
        }else if(result==2) {
            networkOffLayout.setVisibility(View.GONE);
        }else if(result==3){
            networkOffLayout.setVisibility(View.GONE);
        }else{
            loadingLayout.setVisibility(View.GONE);
            loadingAnimationText.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            loadingInProgress=false;
            return;
        }
        String userid=SpUtils.getString(this,"userid","");
        String token=SpUtils.getString(this,"token","");
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        // The user id, page and token are sent as query parameters. The token comes from the same
        // preferences as the user id.
        String url= ConstantValue.serverUrl+"/user/getMyConcern.do?" +
                "user_id="+userid+"&pageIndex="+pageIndex+"&pageSize="+pageSize+"&token="+token;

        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // On failure the server-busy layout is shown, and its tap handler retries from
                // page 1.
                loadingLayout.setVisibility(View.GONE);
                loadingAnimationText.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                loadingInProgress=false;
            }

            @Override
            public void onSuccessData(String data) {
                // A null body is ignored, so the loading layout stays visible and
                // loadingInProgress keeps its value.
                if (data!=null){
                    Log.i("data",data);
                    onConcernsLoaded(data);
                }
            }
        });
    }

    /**
     * Each page is appended to concerns, and page 1 replaces it. The first load creates and attaches the adapter, and
     * later pages only notify it. The no-data layout appears only when a first load leaves the
     * list empty.
     */
    public void onConcernsLoaded(String result){
        loadingLayout.setVisibility(View.GONE);
        loadingAnimationText.clearAnimation();
        loadingInProgress=false;
        // The flag is cleared before parsing, so another page can be requested even when this
        // response carries no data.
        concernResult =new Gson().fromJson(result, ConcernResult.class);
        if(concernResult.data!=null) {
            // A first page also drops the old selections, since their indices pointed into the old
            // list.
            if(pageIndex==1){
                concerns.clear();
                selectedPositions.clear();
            }
            concerns.addAll(concernResult.data);
            if(!loadingMore) {
                if(concerns.size()==0){
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                adapter = new ConcernAdapter();
                concernListView.setAdapter(adapter);
            }else{
                adapter.notifyDataSetChanged();
            }
        }else{
            // With no data array, a first load that leaves the list empty still shows the no-data
            // layout.
            if(!loadingMore) {
                if(concerns.size()==0){
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // Status -1 clears the stored login data and shows a message. This runs after any rows
        // from the same response have been applied.
        if (concernResult.status==-1) {
            CommonUtils.clearLoginData(this);
            ToastUtil.show(getApplicationContext(),"登录已失效，请重新登录");
        }
    }

    public void cancelSelectedConcerns(){
        // With nothing selected the tap does nothing and no request is sent.
        if(selectedPositions.size()==0){
            return;
        }
        // 请求接口 取消关注
        String url=ConstantValue.serverUrl+"/concern/mulConcernStore.do";
        String userid=SpUtils.getString(getApplicationContext(),"userid","");
        String token=SpUtils.getString(getApplicationContext(),"token","");
        String store_ids="";
        // Joins the store ids with commas and no trailing comma. For example, selections [3, 0]
        // give "id3,id0".
        for(int i = 0; i<selectedPositions.size(); i++){
            if(i!=selectedPositions.size()-1) {
                store_ids+=concerns.get(selectedPositions.get(i)).store_id+",";
            }else{
                store_ids+=concerns.get(selectedPositions.get(i)).store_id;
            }
        }
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userid);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("store_ids",store_ids);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                Log.i("error",error);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result=CommonUtils.getGson().fromJson(data, BaseResult.class);
                if(result.status==1){
                    // Keeps only the rows whose index is not in selectedPositions. For example,
                    // with 5 rows and selections [1, 3], rows 0, 2 and 4 remain. The indices are
                    // read before the list is rebuilt, because they refer to the old order.
                    List<ConcernResult.Concern> temp=new ArrayList<>();
                    for (int i = 0; i<concerns.size(); i++){
                        boolean delete=false;
                        for(int j = 0; j<selectedPositions.size(); j++){
                            if(i==selectedPositions.get(j))
                                delete=true;
                        }
                        if(!delete)
                            temp.add(concerns.get(i));
                    }
                    concerns.clear();
                    concerns.addAll(temp);
                    // Clearing the selections after the rebuild stops stale indices from pointing
                    // at the shifted rows.
                    selectedPositions.clear();
                    cancelConcernText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(getApplicationContext(),result.msg);
                }else{
                    // On a non-success status the list and selections stay as they were, and only
                    // the server message is shown.
                    ToastUtil.show(getApplicationContext(),result.msg);
                }
            }
        });
    }

    /**
     * Rows are built straight from concerns by position. getItem and getItemId return fixed
     * values, so the click handlers read concerns directly.
     */
    class ConcernAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return concerns.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                // A recycled row is reused as it is, and every field below is set again so it does
                // not show data from its previous position.
                convertView=View.inflate(getApplicationContext(),R.layout.lv_concern,null);
            }
            ConcernResult.Concern concern=concerns.get(position);
            TextView storeNameText=(TextView) convertView.findViewById(R.id.tv_store_name);
            ImageView storeIcon=(ImageView) convertView.findViewById(R.id.iv_store_icon);
            RelativeLayout relativeLayout=(RelativeLayout) convertView.findViewById(R.id.rl_cb);
            MyCheckBox myCheckBox=(MyCheckBox) convertView.findViewById(R.id.cb_selected);
            if(TextUtils.isEmpty(concern.store_name)){
                storeNameText.setText("小广告");
            }else{
                storeNameText.setText(concern.store_name);
            }
            // Memory and disk caching are both off, so each bind fetches the icon again, and the
            // placeholder shows until it arrives. The URL is built from the store_id.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/storeicon/" + concerns.get(position).store_id + ".png").asBitmap().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.xgg).into(storeIcon);
            if(managing){
                Log.i("concerns",""+concerns.get(position).isSelected);
                relativeLayout.setVisibility(View.VISIBLE);
                // The checkbox follows the stored isSelected flag, so selections survive row
                // recycling while scrolling.
                myCheckBox.setChecked(concern.isSelected?concern.isSelected:false);
            }else{
                // Outside edit mode the checkbox area is hidden, and its checked state is left
                // unset.
                relativeLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
