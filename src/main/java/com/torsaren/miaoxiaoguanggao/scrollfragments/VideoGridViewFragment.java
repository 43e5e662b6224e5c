/*
 * Loads a store's videos page by page from the server into a GridView. Tapping a cell opens a
 * player, and when the store id equals the saved userid, a long press enters a selection mode used
 * to delete selected videos, move one to first place or edit its description. The list videos and
 * the index list selectedPositions are shared state: item taps toggle both, and the delete, move
 * and edit requests read selectedPositions to choose their targets and then rewrite videos when
 * the server reports success. The host MyOcupationActivity2 holds the managerMode flag, the store
 * id and the screen metrics. The host must also supply the bottom bar and its three action texts
 * through the setters before selection mode is used.
 */
package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.StoreVideoPlayActivity;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.StoreVideo;
import com.torsaren.miaoxiaoguanggao.entity.StoreVideoResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class VideoGridViewFragment extends HeaderViewPagerFragment{

    /**
     * A weak reference does not stop the activity from being collected; every use in this class
     * calls get() and works on the result directly.
     */
    private WeakReference<MyOcupationActivity2> activityRef;
    private GridView posterGrid;
    /**
     * Null until refreshData or a page-1 request creates it. The adapter reads this field live, so
     * once the adapter exists the list is cleared and refilled in place.
     */
    private List<StoreVideo> videos = null;
    private VideoGridAdapter adapter;
    private RelativeLayout noDataLayout;
    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private OkHttpUtil httpClient;
    private boolean isLoading = false;
    private RelativeLayout networkOffLayout;
    private RelativeLayout bottomBar;
    private TextView leftActionText;
    private TextView rightActionText;
    private TextView middleActionText;
    /**
     * Adapter positions of selected items in the order they were tapped. Delete uses all of them,
     * while move and edit act only on the first entry.
     */
    public List<Integer> selectedPositions = new ArrayList<>();

    /**
     * When false, a successful response rebuilds the adapter. When true, it only notifies the
     * existing adapter, which then has to exist already.
     */
    private Boolean isLoadMore = false;
    /**
     * Page number sent to the server, starting at 1. Page 1 also empties the list and shows the
     * loading overlay.
     */
    private int pageIndex = 1;
    private int pageSize = 20;//每页的数量

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Casts the host, so attaching this fragment to any other activity throws
        // ClassCastException here.
        activityRef = new WeakReference<>((MyOcupationActivity2) getActivity());
        View rootView = inflater.inflate(R.layout.fragment_video_gridview, container, false);
        posterGrid = (GridView) rootView.findViewById(R.id.gv_posters);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) rootView.findViewById(R.id.rl_network_off);
        loadingText = (TextView) rootView.findViewById(R.id.tv_translate_block);

        // Must run after the findViewById calls, because it attaches handlers to posterGrid and
        // networkOffLayout.
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the endlessly repeating loading animation before the fragment goes away.
        loadingText.clearAnimation();
        super.onDestroy();
    }

    /**
     * 启动加载动画
     */
    public void startLoadingAnimation() {
        Animation loadingAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.loading);
        // Each cycle lasts 2 s and repeats until a clearAnimation call in requestVideos,
        // handleVideoResponse, the error callback or onDestroy stops it.
        loadingAnimation.setDuration(2000);
        loadingAnimation.setFillAfter(true);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
        loadingText.setAnimation(loadingAnimation);
        loadingAnimation.start();
    }

    public void setListeners() {
        posterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //如果进入了管理模式
                if(activityRef.get().managerMode) {
                    // In selection mode a tap flips the item's isSelected flag and its entry in
                    // selectedPositions together, so the two stay in step. The checkbox is set
                    // here for the visible cell, and getView redraws it from isSelected later.
                    MyCheckBox selected = (MyCheckBox) view.findViewById(R.id.cb_selected);

                    //如果是已选中的状态
                    if(videos.get(position).isSelected) {
                        videos.get(position).isSelected = false;
                        selected.setChecked(false);
                        // selectedPositions holds Integers, but position is an int, so each entry
                        // is unboxed and compared by value; a matching index is removed.
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            if(selectedPositions.get(i) == position) {
                                selectedPositions.remove(i);
                            }
                        }
                    } else { //如果是未选中的状态
                        videos.get(position).isSelected = true;
                        selected.setChecked(true);
                        selectedPositions.add(position);
                    }

                    //如果没有item被选中
                    if(selectedPositions.size() == 0) {
                        // Colours follow the selection count. With 0 selected, all three texts use
                        // colorPrimary; with exactly 1, all three use xgg_base_color. With 2 or
                        // more, only the left text keeps xgg_base_color.
                        middleActionText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        leftActionText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        rightActionText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                    //当有一个item被选中时
                    if(selectedPositions.size() == 1) {
                        middleActionText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        leftActionText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        rightActionText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }

                    //当有多个item被选中
                    if(selectedPositions.size() > 1) {
                        middleActionText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        leftActionText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        rightActionText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                } else { //如果不是在管理模式
                    // Outside selection mode the tapped item's video, videow, videoh and poster
                    // fields are sent as extras of the same names.
                    Intent intent = new Intent(activityRef.get(), StoreVideoPlayActivity.class);
                    intent.putExtra("video", videos.get(position).video);
                    intent.putExtra("videow", videos.get(position).videow);
                    intent.putExtra("videoh", videos.get(position).videoh);
                    intent.putExtra("poster", videos.get(position).poster);
                    startActivity(intent);
                }
            }
        });

        //如果GridView管理的是自己的店铺
        if(activityRef.get().getStoreId().equals(SpUtils.getString(activityRef.get(), "userid", ""))) {
            // The store-ownership check runs once, when onCreateView calls setListeners, so
            // another store's grid never gets this long-press handler.
            posterGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false while the host reports scrolling leaves the long press
                    // unused, so selection mode is not entered mid-scroll.
                    if(activityRef.get().isScrolling)
                        return false;

                    //使用长按开启管理模式
                    enterSelectionMode();
                    // Returning true consumes the long press, so no item click follows it.
                    return true;
                }
            });
        }

        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry path: it shows the overlay, restarts from page 1 and also reloads the
                // host's store info.
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                pageIndex = 1;
                requestVideos();
                //重新加载店铺信息
                activityRef.get().loadStore();
            }
        });
    }

    /**
     * 刷新店铺内所有数据
     */
    public void refreshData() {
        // The list is cleared in place when it exists, because the adapter reads this same object.
        if(videos != null) {
            videos.clear();
        } else {
            videos = new ArrayList<>();
        }

        pageIndex = 1;
        requestVideos();
    }

    /**
     * 申请店铺的视频相关信息
     */
    public void requestVideos() {
        // Page 1 starts from an empty list and notifies any existing adapter, so old cells are not
        // drawn while the new page loads.
        if(pageIndex == 1) {
            if (videos != null) {
                videos.clear();
            } else {
                videos = new ArrayList<>();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            loadingLayout.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        }

        int networkState = NetworkUtils.checkNetwork(activityRef.get());

        // States 1, 2 and 3 all continue with the request. Any other value stops the animation,
        // shows the offline layout and returns without contacting the server.
        if(networkState == 1) {
            networkOffLayout.setVisibility(View.GONE);
        } else if(networkState == 2) {
            networkOffLayout.setVisibility(View.GONE);
        } else if(networkState == 3) {
            networkOffLayout.setVisibility(View.GONE);
        } else {
            //其他网络状态下显示断网提示
            loadingText.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            isLoading = false;
            return;
        }

        String url = ConstantValue.serverUrl + "/store/getStoreVideos.do";
        // Created once and then reused by every request method in this class.
        if(httpClient == null) {
            httpClient = new OkHttpUtil(activityRef.get());
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        // Form fields are the store id plus pageIndex and pageSize as decimal strings, for example
        // 1 and 20 on the first load.
        bodyBuilder.addFormDataPart("store_id", activityRef.get().getStoreId());
        bodyBuilder.addFormDataPart("pageIndex", pageIndex+"");
        bodyBuilder.addFormDataPart("pageSize", pageSize+"");

        httpClient.postForm(url, bodyBuilder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                // A failure ends like the offline path: hide the overlay, stop the animation and
                // show the offline layout, whose click handler retries.
                loadingLayout.setVisibility(View.GONE);
                loadingText.clearAnimation();
                networkOffLayout.setVisibility(View.VISIBLE);
                isLoading = false;
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String result) {
                // A null body is ignored, and handleVideoResponse is not called.
                if(result != null) {
                    Log.i("data", result);
                    handleVideoResponse(result);
                }
            }
        });
    }

    /**
     * 处理店铺所有视频相关信息
     * @param result    申请得到的json字符串
     */
    public void handleVideoResponse(String result) {
        // Loading UI is cleared before parsing, so it ends whether or not the payload carries
        // data.
        loadingLayout.setVisibility(View.GONE);
        loadingText.clearAnimation();
        isLoading = false;
        StoreVideoResult response = CommonUtils.getGson().fromJson(result, StoreVideoResult.class);
        //如果有返回数据
        if(response.data != null) {
            Log.i("size", ""+response.data.size()+"");

            // Appends to the list that requestVideos emptied for page 1, so further pages would
            // follow after earlier ones.
            videos.addAll(response.data);

            //如果不是加载更多
            if(!isLoadMore) {
                // On a first load an empty result shows the no-data layout. Any items install a
                // new adapter over the shared list.
                if(videos.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    noDataLayout.setVisibility(View.GONE);
                    adapter = new VideoGridAdapter();
                    posterGrid.setAdapter(adapter);
                }
            } else { //如果是加载更多
                adapter.notifyDataSetChanged();
            }
            //如果没有数据并且不是加载更多
        } else if(!isLoadMore){
            noDataLayout.setVisibility(View.VISIBLE);
        }

        // Status -1 shows a re-login toast, checked whether or not data came back.
        if(response.status == -1) {
            ToastUtil.show(activityRef.get(), "验证失败，请重新登录");
        }
    }

    public class VideoGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the fragment's list live, so after notifyDataSetChanged the grid reflects any
            // change made to videos.
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return getVideo(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 根据index获取videos中的数据
         */
        public StoreVideo getVideo(int index) {
            return videos.get(index);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused as is, and every widget below is rebound, so nothing
            // carries over from the position it showed before.
            if(view == null) {
                view = View.inflate(activityRef.get(), R.layout.store_video, null);
            }

            StoreVideo video = videos.get(position);
            ImageView imgPoster = (ImageView) view.findViewById(R.id.iv_image);
            TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
            MyCheckBox selected = (MyCheckBox) view.findViewById(R.id.cb_selected);

            // An empty video path clears the image, including any pending Glide load on a recycled
            // cell. Otherwise the thumbnail field is loaded from serverUrl plus a slash plus
            // thumbnail.
            if(!videos.get(position).video.equals("")) {
                Glide.with(activityRef.get())
                        .load(ConstantValue.serverUrl + "/" + videos.get(position).thumbnail)
                        .into(imgPoster);
            } else {
                Glide.clear(imgPoster);
                imgPoster.setImageDrawable(null);
            }

            tvDescription.setText(videos.get(position).description);

            //计算背景图片的大小
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imgPoster.getLayoutParams();
            // Height is half of the screen width minus 20 dp on each side. For example, 1080 px at
            // density 3 gives (1080 - 120) / 2 = 480 px. The existing params object is changed in
            // place.
            layoutParams.height = activityRef.get().screenWidth
                    - (int)(20*2*activityRef.get().density);
            layoutParams.height /= 2;

            //如果进入管理模式
            if(activityRef.get().managerMode) {
                // Visibility comes from the host's managerMode and the checked state from
                // isSelected, so cells scrolled in during selection mode show the right state.
                selected.setVisibility(View.VISIBLE);
                selected.setChecked(video.isSelected);
            } else {
                selected.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * 设置底部栏
     */
    public void setBottomBar(RelativeLayout bottomBar) {
        // The host supplies the bottom bar and the three action texts. enterSelectionMode,
        // exitSelectionMode and the tap handler use them, so these setters must be called before
        // selection mode starts.
        this.bottomBar = bottomBar;
    }

    /**
     * 设置左侧文字
     */
    public void setLeftActionText(TextView textView) {
        this.leftActionText = textView;
    }

    /**
     * 设置右侧文字
     */
    public void setRightActionText(TextView textView) {
        this.rightActionText = textView;
    }

    /**
     * 设置中间文字
     */
    public void setMiddleActionText(TextView textView) {
        this.middleActionText = textView;
    }

    /**
     * 进入管理模式
     */
    public void enterSelectionMode() {
        // The host flag is set first, so getView shows checkboxes on cells bound from now on; the
        // loop below updates the cells already on screen.
        activityRef.get().managerMode = true;

        //让所有看得到的checkbox可见
        int first = posterGrid.getFirstVisiblePosition();
        int last = posterGrid.getLastVisiblePosition();
        // Child 0 is the first visible position, so last - first + 1 children are visited. For
        // example, positions 4 to 9 visit children 0 to 5.
        for (int i = 0; i <= last-first; i++) {
            View view = posterGrid.getChildAt(i);
            MyCheckBox selected = (MyCheckBox) view.findViewById(R.id.cb_selected);
            selected.setVisibility(View.VISIBLE);
        }

        // The bar slides up from one of its own heights below its place to rest over 300 ms, and
        // fill-after holds the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(300);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillAfter(true);

        //让底部栏出现
        bottomBar.startAnimation(translateAnimation);
        bottomBar.setVisibility(View.VISIBLE);
    }

    public void exitSelectionMode() {
        activityRef.get().managerMode = false;
        selectedPositions.clear();
        // Both selection records are reset together, so the next selection mode starts with
        // nothing selected.
        for (int i = 0; i < videos.size(); i++) {
            videos.get(i).isSelected = false;
        }

        //让所有看得到的checkbox都消失
        int first = posterGrid.getFirstVisiblePosition();
        int last = posterGrid.getLastVisiblePosition();
        for (int i = 0; i <= last-first; i++) {
            View view = posterGrid.getChildAt(i);
            MyCheckBox selected = (MyCheckBox) view.findViewById(R.id.cb_selected);
            selected.setChecked(false);
            selected.setVisibility(View.GONE);
        }

        // Reverse of the entry slide: the bar moves from rest down by its own height.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);

        //让底部栏消失
        bottomBar.startAnimation(translateAnimation);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * 完成管理，不处理最后一个可见的item
     */
    public void finishSelection() {
        activityRef.get().managerMode = false;
        selectedPositions.clear();
        for (int i = 0; i < videos.size(); i++) {
            videos.get(i).isSelected = false;
        }

        //让看得到的checkbox都消失
        int first = posterGrid.getFirstVisiblePosition();
        int last = posterGrid.getLastVisiblePosition();
        // The bound is strict, so with positions 4 to 9 visible only children 0 to 4 are hidden
        // and cleared.
        for (int i = 0; i < last-first; i++) {
            View view = posterGrid.getChildAt(i);
            MyCheckBox selected = (MyCheckBox) view.findViewById(R.id.cb_selected);
            selected.setChecked(false);
            selected.setVisibility(View.GONE);
        }

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);

        //让底部栏消失
        bottomBar.startAnimation(translateAnimation);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * 删除选中的视频
     * @param type 为2时上传1，其他情况上传0
     */
    public void deleteSelected(int type) {
        type = type == 2 ? type - 1 : 0;

        String url = ConstantValue.serverUrl + "/store/deleteStoreMedia.do";
        String token = SpUtils.getString(activityRef.get(), "token", "");
        if(httpClient == null) {
            httpClient = new OkHttpUtil(activityRef.get());
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        // Builds comma-joined strings with no trailing comma. For selected positions 2 and 5,
        // media_ids becomes the two video_ids joined by a comma, and media_paths holds four
        // entries: video and poster for each item.
        String media_ids = "";
        String media_paths = "";
        for (int i = 0; i < selectedPositions.size(); i++) {
            if(i != selectedPositions.size()-1) {
                media_ids += videos.get(selectedPositions.get(i)).video_id + ",";
                media_paths += videos.get(selectedPositions.get(i)).video + ","
                        + videos.get(selectedPositions.get(i)).poster + ",";
            } else {
                media_ids += videos.get(selectedPositions.get(i)).video_id;
                media_paths += videos.get(selectedPositions.get(i)).video + ","
                        + videos.get(selectedPositions.get(i)).poster;
            }
        }

        builder.addFormDataPart("media_ids", media_ids);
        builder.addFormDataPart("media_paths", media_paths);
        builder.addFormDataPart("type", type+"");
        // The store id is sent as user_id, together with the saved login token.
        builder.addFormDataPart("user_id", activityRef.get().getStoreId());
        builder.addFormDataPart("token", token);

        httpClient.postForm(url, builder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String result) {
                BaseResult baseResult = new Gson().fromJson(result, BaseResult.class);
                Toast.makeText(activityRef.get(), baseResult.msg, Toast.LENGTH_SHORT).show();

                // On status 1 a new list keeps every index not found in selectedPositions, so the
                // original positions stay valid while scanning. The result is then copied back
                // into the same list object the adapter holds.
                if(baseResult.status == 1) {
                    List<StoreVideo> newVideos = new ArrayList<>();

                    for (int i = 0; i < videos.size(); i++) {
                        boolean exist = false;
                        for (int j = 0; j < selectedPositions.size(); j++) {
                            if(i == selectedPositions.get(j)) {
                                exist = true;
                            }
                        }
                        if(!exist) {
                            newVideos.add(videos.get(i));
                        }
                    }

                    videos.clear();
                    videos.addAll(newVideos);

                    selectedPositions.clear();
                    adapter.notifyDataSetChanged();
                    // Hides checkboxes and slides the bottom bar away. selectedPositions was
                    // already cleared just above.
                    finishSelection();
                }
            }
        });
    }

    /**
     * 将选中的视频放置在第一位
     */
    public void moveSelectedToFirst(int type) {
        // type is sent one lower than passed in, so 2 is sent as 1.
        type -= 1;
        String token = SpUtils.getString(activityRef.get(), "token", "");
        String url = ConstantValue.serverUrl + "/store/moveToFirst.do";
        if(httpClient == null) {
            httpClient = new OkHttpUtil(activityRef.get());
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();

        // Returns before any request when nothing is selected.
        if(selectedPositions.size() == 0) {
            return;
        }
        builder.addFormDataPart("media_id", videos.get(selectedPositions.get(0)).video_id);
        builder.addFormDataPart("type", type+"");
        builder.addFormDataPart("user_id", activityRef.get().getStoreId());
        builder.addFormDataPart("token", token);

        httpClient.postForm(url, builder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String result) {
                BaseResult baseResult = new Gson().fromJson(result, BaseResult.class);
                Toast.makeText(activityRef.get(), baseResult.msg, Toast.LENGTH_SHORT).show();

                if(baseResult.status == 1) {
                    //将选中的视频移动到第一位，并且取消选中的状态
                    videos.get(selectedPositions.get(0)).isSelected = false;
                    // Insert then remove: with the item at index 3, putting its reference at 0
                    // shifts the original to index 4, and the Integer plus 1 becomes an int, so
                    // remove(int) drops index 4.
                    videos.add(0, videos.get(selectedPositions.get(0)));
                    videos.remove(selectedPositions.get(0)+1);
                    adapter.notifyDataSetChanged();
                    exitSelectionMode();
                }
            }
        });

    }

    /**
     * 显示修改描述的对话框
     */
    public void showEditDialog(final int type) {
        final AlertDialog dialog = new AlertDialog.Builder(activityRef.get()).create();
        View view = View.inflate(activityRef.get(), R.layout.dialog_store_action, null);

        final EditText etDescription = (EditText) view.findViewById(R.id.et_description);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tvModify = (TextView) view.findViewById(R.id.tv_modify);
        ImageView ivModiyImg = (ImageView) view.findViewById(R.id.iv_modify_img);
        ImageView ivPlayer = (ImageView) view.findViewById(R.id.iv_player);

        // Opens only when something is selected. It edits the first selected item, shows its
        // poster and fills in its current description.
        if(this.selectedPositions.size() >0) {
            String imgUrl = videos.get(selectedPositions.get(0)).poster;
            Glide.with(activityRef.get()).load(ConstantValue.serverUrl + "/" + imgUrl).asBitmap()
                    .into(ivModiyImg);
            tvModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read when the button is clicked, not when the dialog was built,
                    // and type is passed on unchanged.
                    updateDescription(etDescription.getText().toString(), selectedPositions.get(0), dialog, type);
                }
            });
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            etDescription.setText(videos.get(selectedPositions.get(0)).description);
            dialog.setView(view);
            dialog.show();
        }

    }

    /**
     * 启动修改描述的网络申请
     * @param position 在list中的位置
     */
    public void updateDescription(final String description, final int position, final AlertDialog dialog, int type){
        // As in moveSelectedToFirst, type is lowered by one before it is sent.
        type -= 1;
        String token = SpUtils.getString(activityRef.get(), "token", "");
        String url = ConstantValue.serverUrl + "/store/updateMediaDescription.do";
        if(httpClient == null) {
            httpClient = new OkHttpUtil(activityRef.get());
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("description", description);
        builder.addFormDataPart("media_id", videos.get(position).video_id);
        builder.addFormDataPart("type", type+"");
        builder.addFormDataPart("user_id", activityRef.get().getStoreId());
        builder.addFormDataPart("token", token);

        httpClient.postForm(url, builder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String result) {
                Log.i("data", result);
                BaseResult baseResult = new Gson().fromJson(result, BaseResult.class);
                Toast.makeText(activityRef.get(), baseResult.msg, Toast.LENGTH_SHORT).show();

                // The local description, grid and dialog change only on status 1. On any other
                // status or on onError the dialog stays open with the typed text.
                if(baseResult.status == 1) {
                    videos.get(position).description = description;
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                    exitSelectionMode();
                }
            }
        });
    }


    @Override
    public View getScrollableView() {
        // Returns the grid as the view to scroll; a GridView is an AdapterView and an AbsListView,
        // which is what ScrollableHelper's isAtTop and fling branches test for.
        return posterGrid;
    }
}
