/*
 * Shows the logged-in user's collected ads as a paged list and lets the user tick rows to remove
 * them from the collection or move one of them to the top. onCreate fills the view fields,
 * requests page 1 and then wires the listeners. loadCollections checks login and network, issues a
 * GET, and hands the body to handleResponse, which parses it with Gson, appends it to ads, and
 * installs or refreshes the adapter. Scrolling near the end requests the next page, guarded by the
 * shared isLoading and isLoadingMore flags. Manage mode is driven by isManaging, and selections
 * live both in each ad's isSelected flag and in selectedPositions, which deleteSelected and
 * setAdToTop read and then clear.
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
 * All list state lives in fields shared by the listeners, the network callbacks and the inner
 * adapter: ads holds every loaded row in display order, and the adapter reads it directly.
 */
public class MyCollectionActivity extends AppCompatActivity {

    private RelativeLayout backLayout;
    private ListView adListView;
    private RelativeLayout managerButtonsLayout;
    private TextView cancelConcernButton;
    private RelativeLayout noDataLayout;
    private RelativeLayout loadingLayout;
    private TextView translateBlock;
    private RelativeLayout networkOffLayout;
    private RelativeLayout serverBusyLayout;

    /**
     * pageIndex is raised by the scroll listener before a load-more request, lowered again by
     * loadCollections when that request stops at the login check, and reset to 1 by the retry
     * layouts; pageSize stays 20.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    private CollectionAdapter adapter;
    /**
     * isLoading is true from the start of loadCollections until a response, an error or an early
     * return, and it blocks new scroll-triggered loads. The scroll listener sets isLoadingMore,
     * and two of the retry handlers clear it. handleResponse reads it to choose between appending
     * to the existing adapter and installing a new one.
     */
    boolean isLoading = false;
    boolean isLoadingMore = false;

    private List<AdResult.Ad> ads = new ArrayList<>();

    TextView manageButton;
    /**
     * isManaging is read by getView and by the item click listener, and is flipped only by the
     * manage button.
     */
    boolean isManaging = false;

    /**
     * Holds indices into ads in the order they were ticked, not ad ids, so any change to the order
     * of ads must clear it, as deleteSelected and setAdToTop do on success.
     */
    public List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Keeps the most recently parsed page; handleResponse reads its data list and its status.
     */
    private AdResult adResult;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // initViews must run before loadCollections and setListeners because both use the fields
        // it fills; the first request is page 1 of size 20.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        initViews();
        loadCollections(pageIndex,pageSize);
        setListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        adListView = (ListView)findViewById(R.id.lv_ad_list);
        manageButton = (TextView)findViewById(R.id.tv_manager);
        managerButtonsLayout = (RelativeLayout)findViewById(R.id.rl_manager_buttons);
        cancelConcernButton = (TextView)findViewById(R.id.tv_cancel_concern);
        noDataLayout = (RelativeLayout)findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout)findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout)findViewById(R.id.rl_network_off);
        serverBusyLayout = (RelativeLayout)findViewById(R.id.rl_server_busy);
        translateBlock = (TextView)findViewById(R.id.tv_translate_block);
        // The spinner is started here for the first load; every path that ends a load stops it
        // with translateBlock.clearAnimation().
        startLoadingAnimation();
    }

    /**
     * Loads R.anim.loading, sets its duration to 2000 ms and makes it repeat forever. Because
     * clearAnimation removes it from the view, the retry handlers call this again to restart it.
     */
    public void startLoadingAnimation() {
        Animation operatingAnim = AnimationUtils.loadAnimation(MyCollectionActivity.this, R.anim.loading);
        operatingAnim.setDuration(2000);
        operatingAnim.setFillAfter(true);
        operatingAnim.setRepeatCount(Animation.INFINITE);
        translateBlock.setAnimation(operatingAnim);
        operatingAnim.start();
    }

    public void setListeners() {

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCollectionActivity.this.finish();
            }
        });

        manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering manage mode shows the checkbox area on attached rows, changes the
                // button label and slides the button bar into view over 300 ms.
                if (!isManaging) {
                    int lastVisible = adListView.getLastVisiblePosition();
                    int firstVisible = adListView.getFirstVisiblePosition();
                    // Example: with first visible position 10 and last visible 16, lastChildIndex
                    // is 6 and the loop visits children 0 to 6; getChildAt counts from the first
                    // visible row, so child 0 is position 10.
                    int lastChildIndex = lastVisible - firstVisible;
                    // Only the attached child views are touched, which is lastChildIndex + 1 rows.
                    // Rows created later by scrolling get their checkbox visibility from getView,
                    // which reads isManaging.
                    for (int i = 0; i <= lastChildIndex; i++) {
                        View view = adListView.getChildAt(i);
                        RelativeLayout rl_cb = (RelativeLayout) view.findViewById(R.id.rl_cb);
                        rl_cb.setVisibility(View.VISIBLE);
                    }
                    manageButton.setText("取消");
                    // The Y offset runs from 1f to 0f of the bar's own height, so the bar starts
                    // one full height below its resting place and slides up into it.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 1f,
                            Animation.RELATIVE_TO_SELF, 0f);
                    animation.setDuration(300);//动画持续时间
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    managerButtonsLayout.startAnimation(animation);
                    managerButtonsLayout.setVisibility(View.VISIBLE);
                } else {

                    // Leaving manage mode hides the checkboxes and slides the bar away, but the
                    // isSelected flags and selectedPositions are kept, so re-entering shows the
                    // same ticks because getView reads isSelected.
                    int lastVisible = adListView.getLastVisiblePosition();
                    int firstVisible = adListView.getFirstVisiblePosition();
                    int lastChildIndex = lastVisible - firstVisible;
                    for (int i = 0; i <= lastChildIndex; i++) {
                        View view = adListView.getChildAt(i);
                        RelativeLayout rl_cb = (RelativeLayout) view.findViewById(R.id.rl_cb);
                        rl_cb.setVisibility(View.GONE);
                    }
                    manageButton.setText("编辑");
                    // The Y offset runs from 0f to 1f of the bar's own height, moving it down by
                    // one full height before it is set to GONE.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 0f,
                            Animation.RELATIVE_TO_SELF, 1f);
                    animation.setDuration(300);//动画持续时间
                    animation.setFillAfter(true);
                    managerButtonsLayout.startAnimation(animation);
                    managerButtonsLayout.setVisibility(View.GONE);
                }
                // The flag is flipped after both branches so each branch acts on the state from
                // before the tap.
                isManaging = !isManaging;
            }
        });

        cancelConcernButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        // As in MyPublishActivity, moving to the top acts on exactly one selected ad.
        findViewById(R.id.tv_push_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPositions.size() == 1) {
                    setAdToTop(selectedPositions.get(0));
                }
            }
        });

        adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In manage mode a tap toggles selection, keeping the ad's isSelected flag, the
                // visible checkbox and selectedPositions in step.
                if (isManaging) {
                    MyCheckBox checkBox = (MyCheckBox) view.findViewById(R.id.cb_selected);
                    if (ads.get(position).isSelected == true) {
                        ads.get(position).isSelected = false;
                        checkBox.setChecked(false);
                        // A position is added only when its ad was unselected, so it appears in
                        // the list at most once before this loop removes it.
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            if (selectedPositions.get(i) == position) {
                                selectedPositions.remove(i);
                            }
                        }
                    } else {
                        ads.get(position).isSelected = true;
                        checkBox.setChecked(true);
                        selectedPositions.add(position);
                    }
                    // The delete button uses xgg_base_color while at least one row is ticked and
                    // colorPrimary when none is; deleteSelected and setAdToTop reset it to
                    // colorPrimary after clearing the selection.
                    if (selectedPositions.size() >= 1) {
                        cancelConcernButton.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    } else {
                        cancelConcernButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                } else {
                    // mediatype is checked for null before the comparison because unboxing a null
                    // value would throw. A value of 1 opens VideoActivity with the video fields,
                    // and any other value, null included, opens AdDetailActivity with photos and
                    // imagewhs instead; both pass from as "myStore".
                    if(ads.get(position).mediatype != null && (ads.get(position).mediatype == 1)) {
                        Intent intent = new Intent(MyCollectionActivity.this,VideoActivity.class);
                        intent.putExtra("ad_id",ads.get(position).ad_id);
                        intent.putExtra("ad_own_user_id",ads.get(position).user_id);
                        intent.putExtra("nickname",ads.get(position).nickname);
                        intent.putExtra("comment_number",ads.get(position).comment_number);
                        intent.putExtra("videow",ads.get(position).videow);
                        intent.putExtra("videoh",ads.get(position).videoh);
                        intent.putExtra("videot",ads.get(position).videot);
                        intent.putExtra("video",ads.get(position).video);
                        intent.putExtra("poster",ads.get(position).poster);
                        intent.putExtra("title",ads.get(position).title);
                        intent.putExtra("content",ads.get(position).content);
                        intent.putExtra("videoSize",ads.get(position).videoSize);
                        intent.putExtra("pull_time",ads.get(position).pull_time);
                        intent.putExtra("address",ads.get(position).address);
                        intent.putExtra("telNumber",ads.get(position).tel);
                        intent.putExtra("storeLon",ads.get(position).storeLon);
                        intent.putExtra("storeLat",ads.get(position).storeLat);
                        intent.putExtra("type",ads.get(position).type);
                        intent.putExtra("second_type",ads.get(position).secondtype);
                        intent.putExtra("has_intent_user",ads.get(position).has_intent_user);
                        intent.putExtra("intent_number",ads.get(position).intent_number);
                        intent.putExtra("from", "myStore");
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(MyCollectionActivity.this, AdDetailActivity.class);
                        intent.putExtra("ad_id", ads.get(position).ad_id);
                        intent.putExtra("ad_own_user_id",ads.get(position).user_id);
                        intent.putExtra("nickname", ads.get(position).nickname);
                        intent.putExtra("comment_number", ads.get(position).comment_number);
                        intent.putExtra("title", ads.get(position).title);
                        intent.putExtra("content", ads.get(position).content);
                        intent.putExtra("pull_time", ads.get(position).pull_time);
                        intent.putExtra("address", ads.get(position).address);
                        intent.putExtra("telNumber", ads.get(position).tel);
                        intent.putExtra("photos", ads.get(position).photos);
                        intent.putExtra("imagewhs", ads.get(position).imagewhs);
                        intent.putExtra("storeLon", ads.get(position).storeLon);
                        intent.putExtra("storeLat", ads.get(position).storeLat);
                        intent.putExtra("type",ads.get(position).type);
                        intent.putExtra("second_type",ads.get(position).secondtype);
                        intent.putExtra("has_intent_user",ads.get(position).has_intent_user);
                        intent.putExtra("intent_number",ads.get(position).intent_number);
                        intent.putExtra("from", "myStore");
                        startActivity(intent);
                    }
                }
            }
        });

        adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The listener acts only when scrolling stops. A load starts when the last visible
                // position is within five rows of the count. Example: with 20 rows loaded the
                // threshold is 15, so resting with position 15 or later visible requests page 2.
                if (scrollState == SCROLL_STATE_IDLE) {
                    int lastVisiblePosition = adListView.getLastVisiblePosition();
                    Log.i("滑动结束了", "qunimade" + lastVisiblePosition);
                    if (lastVisiblePosition >= adListView.getCount() - 5) {
                        // isLoading is cleared only by a response, an error or the login or offline
                        // branch, so this check keeps a second idle scroll from requesting the same next
                        // page twice.
                        if (isLoading) {
                            return;
                        } else {
                            // isLoadingMore is set before the call so handleResponse appends
                            // instead of replacing the adapter. pageIndex is raised first, so the
                            // not-logged-in branch of loadCollections can lower it again.
                            isLoadingMore = true;
                            pageIndex += 1;
                            loadCollections(pageIndex, pageSize);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Retries from the empty state at page 1; unlike the two handlers below, it leaves ads,
        // selectedPositions and isLoadingMore as they are.
        noDataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                loadCollections(pageIndex,pageSize);
            }
        });

        // A full reset before retrying: page 1, isLoadingMore false so handleResponse installs a
        // fresh adapter, and ads and selections emptied. The adapter is notified, when one exists,
        // so the list does not show rows that ads no longer holds.
        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                isLoadingMore = false;
                ads.clear();
                selectedPositions.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadCollections(pageIndex,pageSize);
            }
        });

        // Same full reset as the offline retry, used after a request error.
        serverBusyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                serverBusyLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                isLoadingMore = false;
                ads.clear();
                selectedPositions.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadCollections(pageIndex,pageSize);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same names; the request uses the parameters, while
     * this.pageIndex below changes the field.
     */
    public void loadCollections(int pageIndex,int pageSize) {
        // Every load, the first and the retries too, holds isLoading until it ends, so a scroll
        // that comes to rest meanwhile asks for no page of its own.
        isLoading = true;
        if (!CommonUtils.checkLogin(MyCollectionActivity.this)) {
            loadingLayout.setVisibility(View.GONE);
            translateBlock.clearAnimation();
            isLoading = false;
            if (isLoadingMore) {
                // Only a load-more raised pageIndex, so only then is it lowered. Example: a scroll
                // raises it from 1 to 2, the login check fails, and it returns to 1 so the next
                // scroll asks for page 2 again.
                this.pageIndex -= 1;
            }
            return;
        }
        int network = NetworkUtils.checkNetwork(MyCollectionActivity.this);
        // Values 1, 2 and 3 hide the offline layout and go on to the request; any other value
        // stops the spinner, shows the offline layout and ends the load.
        if (network == 1) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (network == 2){
            networkOffLayout.setVisibility(View.GONE);
        } else if (network == 3) {
            networkOffLayout.setVisibility(View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            translateBlock.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            isLoading = false;
            return;
        }

        // User id and token come from SharedPreferences through SpUtils with empty defaults and
        // are concatenated into the query string as they are.
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        OkHttpUtil okHttpUtil = new OkHttpUtil(MyCollectionActivity.this);
        okHttpUtil.get(ConstantValue.serverUrl + "/user/getMyCollection.do?user_id="+userId+"&pageIndex="+pageIndex+"&pageSize="+pageSize+"&token="+token, new OkHttpUtil.HttpCallBack(MyCollectionActivity.this) {
            // On error the spinner stops, the server-busy layout appears and isLoading is cleared,
            // so tapping that layout can retry.
            @Override
            public void onError(String msg) {
                loadingLayout.setVisibility(View.GONE);
                translateBlock.clearAnimation();
                serverBusyLayout.setVisibility(View.VISIBLE);
                isLoading = false;
                Log.i("msg",msg);
            }

            @Override
            public void onSuccessData(String data) {
                if (data != null) {
                    Log.i("data",data);
                    handleResponse(data);
                }
            }
        });
    }

    public void handleResponse(String data) {
        // The spinner is stopped and isLoading is cleared before parsing, so a later scroll can
        // request another page.
        loadingLayout.setVisibility(View.GONE);
        translateBlock.clearAnimation();
        isLoading = false;
        Gson gson = new Gson();
        adResult = gson.fromJson(data, AdResult.class);
        // Example: a first load returning 20 ads leaves ads at 20 and installs a new adapter; a
        // load-more returning 5 makes it 25 and only notifies. The no-data layout appears only for
        // a non-load-more response that leaves ads empty.
        if (adResult.data != null) {
            ads.addAll(adResult.data);
            if(!isLoadingMore) {
                if(ads.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }
                adapter = new CollectionAdapter();
                adListView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (!isLoadingMore) {
                if(ads.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }

            }
        }
        // Status -1 clears the stored login data and shows a toast; this check runs after the list
        // update, whatever data held.
        if (adResult.status == -1) {
            CommonUtils.clearLoginData(getApplicationContext());
            ToastUtil.show(getApplicationContext(),"登录已失效，请重新登录");
        }
    }

    /**
     * Sends the ids of all ticked ads in one form post and, on success, removes those rows
     * locally; with nothing selected it returns without a request.
     */
    public void deleteSelected() {

        if(selectedPositions.size() == 0) {
            return;
        }
        String url = ConstantValue.serverUrl + "/user/removeMulCollections.do";
        String userId = SpUtils.getString(getApplicationContext(),"userid","");;
        String token = SpUtils.getString(getApplicationContext(),"token","");

        // Ids are joined with commas in selection order, with no trailing comma. Example:
        // positions [3, 0] whose ads have ids 42 and 17 give "42,17".
        String ad_ids = "";
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (i != selectedPositions.size() -1) {
                ad_ids += (ads.get(selectedPositions.get(i)).ad_id + ",");
            } else {
                ad_ids += (ads.get(selectedPositions.get(i)).ad_id);
            }
        }
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);
        multipartBuilder.addFormDataPart("ad_ids",ad_ids);
        okHttpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(MyCollectionActivity.this) {
            @Override
            public void onError(String msg) {
                // On error only a log line is written; the list and the selection stay as they
                // were.
                Log.i("error",msg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (baseResult.status == 1) {
                    // The list is rebuilt by keeping rows whose index is not selected, because
                    // removing by index in place would shift the later indices. Example: ads [A,
                    // B, C, D] with selectedPositions [3, 1] leaves [A, C].
                    List<AdResult.Ad> tempAds = new ArrayList<>();
                    for (int i = 0; i < ads.size(); i++) {
                        boolean isSelected = false;
                        for (int j = 0; j < selectedPositions.size(); j++) {
                            if (i == selectedPositions.get(j)) {
                                isSelected = true;
                            }
                        }
                        if (!isSelected) {
                            tempAds.add(ads.get(i));
                        }
                    }
                    ads.clear();
                    ads.addAll(tempAds);
                    selectedPositions.clear();
                    cancelConcernButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    adapter.notifyDataSetChanged();
                    ToastUtil.show(MyCollectionActivity.this.getApplicationContext(), baseResult.msg);
                } else {
                    ToastUtil.show(MyCollectionActivity.this.getApplicationContext(), baseResult.msg);
                }
            }
        });
    }

    /**
     * Posts the ad id at the given position and, on success, moves that ad to index 0 of ads.
     */
    public void setAdToTop(int position) {
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String url = ConstantValue.serverUrl + "/ad/pushCollectAdTop.do";
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.addFormDataPart("user_id", userId);
        multipartBuilder.addFormDataPart("ad_id",ads.get(position).ad_id);
        multipartBuilder.addFormDataPart("token",token);

        okHttpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(MyCollectionActivity.this) {
            @Override
            public void onError(String msg) {
                Log.i("error",msg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                if (baseResult.status == 1) {
                    // Example: moving position 4 of [A, B, C, D, E] gives [E, A, B, C, D].
                    AdResult.Ad ad = ads.get(position);
                    ads.remove(position);
                    ads.add(0,ad);
                    // As in MyPublishActivity, the moved ad is unchecked and the old positions
                    // are dropped, since they no longer point at the same rows.
                    ad.isSelected = false;
                    selectedPositions.clear();
                    cancelConcernButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    adapter.notifyDataSetChanged();
                } else {
                    // On failure the server's message is shown directly with a short Toast.
                    Toast.makeText(getApplicationContext(),baseResult.msg,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads ads and isManaging from the activity. getItem returns null and getItemId returns 0, so
     * the listeners look rows up in ads by position.
     */
    class CollectionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ads.size();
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
            View view = null;
            // convertView is reused when given, so the code below sets the visibility of both
            // layouts, the play icon, the duration and the checkbox area for every row, keeping a
            // recycled row from showing its earlier row's state.
            if (convertView == null) {
                view  = View.inflate(getApplicationContext(), R.layout.lv_collection_ad_manager,null);
            } else {
                view = convertView;
            }

            LinearLayout hasImageLayout = (LinearLayout)view.findViewById(R.id.ll_has_image);
            RelativeLayout hasNoImageLayout = (RelativeLayout)view.findViewById(R.id.rl_has_no_image);
            AdResult.Ad ad = ads.get(position);
            ImageView adThrum = (ImageView)view.findViewById(R.id.iv_ad_thrum);
            TextView adTitle = (TextView)view.findViewById(R.id.tv_ad_title);
            TextView adContent = (TextView)view.findViewById(R.id.tv_ad_content);
            TextView adTime = (TextView)view.findViewById(R.id.tv_time);
            TextView adClicks = (TextView)view.findViewById(R.id.tv_clicks);
            TextView authorName = (TextView)view.findViewById(R.id.tv_author);
            ImageView ivPlay = (ImageView)view.findViewById(R.id.iv_play);
            TextView tvVideoTime = (TextView)view.findViewById(R.id.tv_video_time);
            TextView adTitle2 = (TextView)view.findViewById(R.id.tv_ad_title2);
            TextView adContent2 = (TextView)view.findViewById(R.id.tv_ad_content2);
            TextView adTime2 = (TextView)view.findViewById(R.id.tv_time2);
            TextView adClicks2 = (TextView)view.findViewById(R.id.tv_clicks2);
            TextView authorName2 = (TextView)view.findViewById(R.id.tv_author2);
            RelativeLayout checkBoxLayout = (RelativeLayout)view.findViewById(R.id.rl_cb);
            MyCheckBox checkBox = (MyCheckBox)view.findViewById(R.id.cb_selected);

            // textsizeposition 1 gives a title of 20 and content of 18, and 2 gives 22 and 20;
            // setTextSize with one argument uses sp units. Other values leave the sizes unchanged.
            int textSizePosition = SpUtils.getInt(getApplicationContext(), "textsizeposition",0);
            if(textSizePosition == 1) {
                adTitle.setTextSize(20);
                adTitle2.setTextSize(20);
                adContent.setTextSize(18);
                adContent2.setTextSize(18);
            } else if (textSizePosition == 2) {
                adTitle.setTextSize(22);
                adTitle2.setTextSize(22);
                adContent.setTextSize(20);
                adContent2.setTextSize(20);
            }
            // Three row forms: mediatype 1 uses the image layout with a play icon and duration,
            // non-null photos use the image layout without them, and anything else uses the
            // text-only layout built from the views ending in 2.
            if(ad.mediatype != null &&(ad.mediatype == 1)) {
                hasImageLayout.setVisibility(View.VISIBLE);
                hasNoImageLayout.setVisibility(View.GONE);
                Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + ad.thumbnail).asBitmap().placeholder(R.drawable.xgg).into(adThrum);
                ivPlay.setVisibility(View.VISIBLE);
                tvVideoTime.setVisibility(View.VISIBLE);
                adTitle.setText(ad.title);
                // replaceAll takes a regular expression, so the pipes are escaped. The two longer
                // marker patterns are removed first and the bare separator last, so a separator is
                // never stripped out of one of the longer patterns before it can match.
                adContent.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|",""));
                adTime.setText(ParseTime.parseTime(ad.pull_time));
                // A click count of 0 hides the counter; any other value shows it.
                if(ad.clicks == 0) {
                    adClicks.setVisibility(View.GONE);
                } else {
                    adClicks.setVisibility(View.VISIBLE);
                    adClicks.setText("浏览" + ad.clicks + "次");
                }
                // videot is formatted by ParseTime.secondToTime. A nickname that is empty or the
                // literal string "null" shows as blank.
                tvVideoTime.setText(ParseTime.secondToTime(ad.videot));
                if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                    authorName.setText(ad.nickname);
                } else {
                    authorName.setText("");
                }
            } else {
                if (ad.photos != null) {
                    hasImageLayout.setVisibility(View.VISIBLE);
                    hasNoImageLayout.setVisibility(View.GONE);
                    adTitle.setText(ad.title);
                    adContent.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|",""));
                    adTime.setText(ParseTime.parseTime(ad.pull_time));
                    if (ad.clicks == 0) {
                        adClicks.setVisibility(View.GONE);
                    } else {
                        adClicks.setVisibility(View.VISIBLE);
                        adClicks.setText("浏览" + ad.clicks + "次");
                    }
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                        authorName.setText(ad.nickname);
                    } else {
                        authorName.setText("");
                    }
                    Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + ad.thumbnail).asBitmap().placeholder(R.drawable.xgg).into(adThrum);
                } else {
                    hasImageLayout.setVisibility(View.GONE);
                    hasNoImageLayout.setVisibility(View.VISIBLE);
                    adTitle2.setText(ad.title);
                    adContent2.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|","").replaceAll("\\|ggxm\\|xggimagedxc","").replaceAll("\\|ggxm\\|",""));
                    adTime2.setText(ParseTime.parseTime(ad.pull_time));
                    if(ad.clicks == 0) {
                        adClicks2.setVisibility(View.GONE);
                    } else {
                        adClicks2.setVisibility(View.VISIBLE);
                        adClicks2.setText("浏览" + ad.clicks + "次");
                    }
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                        authorName2.setText(ad.nickname);
                    } else {
                        authorName2.setText("");
                    }
                }
                // Both non-video forms hide the play icon and duration, because a recycled row may
                // come from a video row.
                ivPlay.setVisibility(View.GONE);
                tvVideoTime.setVisibility(View.GONE);
            }

            // Checkbox visibility and state come from isManaging and ad.isSelected, so rows that
            // scroll into view during manage mode match the current selection.
            if (isManaging) {
                Log.i("ad_ids","" + ad.isSelected);
                checkBoxLayout.setVisibility(View.VISIBLE);
                checkBox.setChecked(ad.isSelected);
            } else {
                checkBoxLayout.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
