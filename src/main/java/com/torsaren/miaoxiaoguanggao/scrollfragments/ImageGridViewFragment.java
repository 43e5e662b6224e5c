/*
 * Shows a store's goods as a paged image grid inside a header view pager, fetching pageSize items
 * per page from the server and asking for the next page when the user stops scrolling near the
 * end. onCreateView starts the loading animation, wires the listeners and issues the first
 * loadGoods, and each reply goes through handleGoodsResponse, which fills goodsList and creates or
 * refreshes GoodsAdapter. A long press, offered only when the shown store id equals the saved user
 * id, switches the hosting activity into managerMode, where taps toggle selection instead of
 * opening the detail screen. The selected positions feed deleteSelectedGoods, whose success
 * rebuilds the list and leaves selection mode. The bottom bar and its three text views come in
 * through setters and are dereferenced by the click listener and the selection-mode methods, so
 * they must be set before those run.
 */
package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.GoodsDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class ImageGridViewFragment extends HeaderViewPagerFragment {

    private GridView gridView;

    private List<GoodsResult.Goods> goodsList = new ArrayList<>();
    /**
     * Adapter positions ticked in selection mode, in click order; deleteSelectedGoods maps them
     * back to goodsList entries, so they only stay meaningful while goodsList keeps its current
     * order.
     */
    public List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Every method calls get() on this reference without checking for null, so all of them rely on
     * the hosting activity still being alive when they run.
     */
    WeakReference<MyOcupationActivity2> activityRef;

    private String[] pendingArgs = null;

    /**
     * loadingMore blocks a second page request while one is pending and is released on a reply, on
     * an error, or when no network is found. appending tells handleGoodsResponse whether a reply
     * extends the list, in which case the adapter is only notified, or starts it, in which case a
     * new adapter is installed.
     */
    private boolean loadingMore = false;
    private Boolean appending = false;

    /**
     * 1-based page number sent to the server; the scroll listener raises it by one, and refresh
     * and the retry tap put it back to 1.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    private RelativeLayout bottomBar;

    private TextView editText;
    private TextView shareText;
    private TextView deleteText;

    private RelativeLayout noDataLayout;
    private RelativeLayout loadingBar;
    private RelativeLayout networkOffLayout;
    private TextView loadingView;
    private OkHttpUtil httpUtil;
    private AlertDialog dialog;


    public ImageGridViewFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MyOcupationActivity2.
        activityRef = new WeakReference<>((MyOcupationActivity2) getActivity());

        // Built only when no client is left from an earlier onCreateView on this fragment
        // instance.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(activityRef.get());
        }

        View view = inflater.inflate(R.layout.fragment_gridview, container, false);

        gridView = (GridView) view.findViewById(R.id.gv_images);

        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        loadingBar = (RelativeLayout) view.findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) view.findViewById(R.id.rl_network_off);

        loadingView = (TextView) view.findViewById(R.id.tv_translate_block);

        // Runs after the views are looked up because all three use them; loadGoods may at once
        // show the network-off layout and stop the animation just started.
        startLoadingAnimation();
        initListeners();
        loadGoods();

        return view;
    }

    @Override
    public void onDestroy() {
        clearTextLineCache();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (httpUtil != null) {
            httpUtil.removeMessage();
        }
        // Assumes onCreateView has run, since loadingView is only assigned there.
        loadingView.clearAnimation();
        super.onDestroy();
    }

    // 清空 TextLine 的静态缓存（仅 API 21 及以下）
    public static void clearTextLineCache() {
        if (Build.VERSION.SDK_INT > 21) {
            return;
        }

        try {
            // Any reflection failure, such as the class or field being absent on a given platform
            // build, ends in the catch and is only printed.
            Class<?> textLineClass = Class.forName("android.text.TextLine");
            Field sCahchedFiled = textLineClass.getDeclaredField("sCached");
            if (sCahchedFiled == null) {
                return;
            }
            sCahchedFiled.setAccessible(true);
            Object textLineCached = sCahchedFiled.get(null);
            if (textLineCached == null) {
                return;
            }
            // sCached is handled as an array of any component type, and each slot is set to null
            // so the cached TextLine objects are no longer held by the static field.
            int length = Array.getLength(textLineCached);
            for (int i = 0; i < length; i++) {
                Array.set(textLineCached, i, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startLoadingAnimation() {
        Animation animation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.loading);
        // Duration and fill are set after loading, so they replace whatever the loading resource
        // declares; with the repeat count of -1 the animation loops until clearAnimation is
        // called.
        animation.setDuration(2000);
        animation.setFillAfter(true);
        //播放的次数,-1表示无限次
        animation.setRepeatCount(-1);
        loadingView.setAnimation(animation);
        animation.start();
    }

    public void initListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In managerMode a tap toggles selection: isSelected on the item is what getView
                // reads to restore the checkbox when rows are recycled, and selectedPositions
                // keeps the positions for deletion.
                if (activityRef.get().managerMode) {
                    final MyCheckBox cb = (MyCheckBox) view.findViewById(R.id.cb_selected);

                    if (goodsList.get(position).isSelected) {
                        goodsList.get(position).isSelected = false;
                        cb.setChecked(false);
                        for (int i = 0; i < selectedPositions.size(); i++) {
                            // The Integer from the list is unboxed for the comparison with the int
                            // position, so == compares values here.
                            if (selectedPositions.get(i) == position) {
                                selectedPositions.remove(i);
                            }
                        }
                    } else {
                        goodsList.get(position).isSelected = true;
                        cb.setChecked(true);
                        selectedPositions.add(position);
                    }

                    // Button colours follow the count: with none selected all three use
                    // colorPrimary, with exactly one all three use xgg_base_color, and with two or
                    // more only editText keeps xgg_base_color while delete and share return to
                    // colorPrimary.
                    if (selectedPositions.size() == 0) {
                        deleteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        editText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        shareText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    if (selectedPositions.size() == 1) {
                        deleteText.setTextColor(getResources().getColor(R.color.xgg_base_color));//xgg_base_color
                        editText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        shareText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                    }
                    if (selectedPositions.size() > 1) {
                        deleteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        editText.setTextColor(getResources().getColor(R.color.xgg_base_color));
                        shareText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                } else {
                    Log.i("position", "" + position);

                    // The detail screen gets the goods serialized in a Bundle under
                    // "goods_bundle", plus the seller fields from the activity. putSerializable
                    // requires Goods to be Serializable.
                    Intent intent = new Intent(activityRef.get(), GoodsDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods", goodsList.get(position));
                    intent.putExtra("goods_bundle", bundle);
                    intent.putExtra("seller_name", activityRef.get().getContact());
                    intent.putExtra("seller_phone", activityRef.get().getTel());
                    intent.putExtra("seller_address", activityRef.get().getAddress());
                    startActivity(intent);
                }
            }
        });

        // 监听有没有进入多选模式
        if (activityRef.get().getStoreId().equals(SpUtils.getString(activityRef.get(), "userid", ""))) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning false while the activity reports scrolling leaves the long press
                    // unconsumed, so it does not start selection mode.
                    if (activityRef.get().isScrolling) {
                        return false;
                    }

                    // Cleared so later getView passes go back to the ImageView id check instead of
                    // reloading every thumbnail.
                    forceReloadImage = false;
                    showSelectionMode();

                    return true;
                }
            });
        }

        //监听预加载数量
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        // Prefetch threshold: with 40 items loaded, stopping with position 35 or
                        // later visible requests the next page, because 35 is getCount() minus 5.
                        if (gridView.getLastVisiblePosition() >= gridView.getCount() - 5) {
                            // Stops the same threshold from queuing a second request while the
                            // first is pending.
                            if (loadingMore) {
                                return;
                            }

                            loadingMore = true;
                            appending = true;
                            pageIndex++;
                            loadGoods();
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        forceReloadImage = false;
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // Retry after the network-off layout: clears the list, returns to page 1 with appending
        // false so the reply installs a new adapter, asks the activity to reload the store, then
        // fetches goods again.
        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingBar.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();

                goodsList.clear();
                appending = false;
                pageIndex = 1;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                activityRef.get().loadStore();
                loadGoods();
            }
        });
    }

    /**
     * Notifying the old adapter right after clearing empties the grid at once, before the first
     * page arrives.
     */
    public void refresh() {
        goodsList.clear();
        pageIndex = 1;
        appending = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        loadGoods();
    }

    public void loadGoods() {
        // Types 1, 2 and 3 all count as connected; any other value shows the network-off layout,
        // stops the animation and releases loadingMore so a later scroll can try again.
        int networkType = NetworkUtils.checkNetwork(activityRef.get());
        if (networkType == 1) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (networkType == 2) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (networkType == 3) {
            networkOffLayout.setVisibility(View.GONE);
        } else {
            loadingView.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            loadingMore = false;
            return;
        }

        String url = ConstantValue.serverUrl + "/goods/getGoods.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("seller_user_id", activityRef.get().getStoreId());
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(activityRef.get());
        }
        // Only a non-null body reaches handleGoodsResponse; onError shows the network-off layout
        // and releases loadingMore but leaves pageIndex where it was.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                loadingBar.setVisibility(View.GONE);
                loadingView.clearAnimation();
                networkOffLayout.setVisibility(View.VISIBLE);
                loadingMore = false;
            }

            @Override
            public void onSuccessData(String res) {
                if (res != null) {
                    Log.i("data", res);
                    handleGoodsResponse(res);
                }
            }
        });
    }

    /**
     * Parses the reply into GoodsResult and appends its data to goodsList. On a first load, a new
     * GoodsAdapter is installed, or the no-data layout is shown when the list is still empty; on
     * an appended page the existing adapter is only notified. A null data field on page 1 installs
     * an empty adapter and shows no-data.
     */
    public void handleGoodsResponse(String json) {
        loadingBar.setVisibility(View.GONE);
        loadingView.clearAnimation();

        // Released before parsing, so the next scroll near the end can request another page.
        loadingMore = false;

        GoodsResult result = new Gson().fromJson(json, GoodsResult.class);

        if (result.data != null) {
            goodsList.addAll(result.data);

            if (!appending) {
                if (goodsList.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                } else {
                    adapter = new GoodsAdapter();
                    gridView.setAdapter(adapter);
                    noDataLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (pageIndex == 1) {
                adapter = new GoodsAdapter();
                gridView.setAdapter(adapter);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        // An appended page that brought no goods is requested again on the next scroll.
        if (appending && pageIndex > 1 && (result.data == null || result.data.isEmpty())) {
            // Example: page 3 comes back empty, pageIndex drops to 2, and the next idle scroll
            // near the end raises it to 3 again.
            pageIndex--;
        }

        // Checked after the list handling, so any data in the same reply is still shown alongside
        // the re-login toast.
        if (result.status == -1) {
            ToastUtil.show(activityRef.get(), "验证失败，请重新登录");
        }
    }

    GoodsAdapter adapter;

    /**
     * When true, getView reloads every thumbnail instead of skipping rows whose ImageView id
     * already equals the position; deleteSelectedGoods sets it because positions then point at
     * different goods.
     */
    private boolean forceReloadImage = false;

    public void setBottomBar(RelativeLayout bottomBar) {
        this.bottomBar = bottomBar;
    }

    public void setEditText(TextView editText) {
        this.editText = editText;
    }

    public void setShareText(TextView shareText) {
        this.shareText = shareText;
    }

    public void setDeleteText(TextView deleteText) {
        this.deleteText = deleteText;
    }

    /**
     * Sets managerMode on the activity, shows the checkbox on each attached row (rows bound later
     * get it from getView), then slides bottomBar up from one own height below its place.
     */
    public void showSelectionMode() {
        activityRef.get().managerMode = true;

        int startPosition = gridView.getFirstVisiblePosition();
        int endPosition = gridView.getLastVisiblePosition();

        // Child 0 is the first visible position, so i covers the endPosition minus startPosition
        // plus one attached children.
        for (int i = 0; i <= endPosition - startPosition; i++) {
            View v = gridView.getChildAt(i);
            MyCheckBox checkBox = (MyCheckBox) v.findViewById(R.id.cb_selected);
            checkBox.setVisibility(View.VISIBLE);
        }

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(300);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        bottomBar.startAnimation(animation);
        bottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every isSelected flag and selectedPositions so recycled rows come back unchecked,
     * hides the checkboxes on attached rows, and slides the bar down by its own height before
     * hiding it.
     */
    public void hideSelectionMode() {
        activityRef.get().managerMode = false;

        selectedPositions.clear();
        for (int i = 0; i < goodsList.size(); i++) {
            goodsList.get(i).isSelected = false;
        }

        int startPosition = gridView.getFirstVisiblePosition();
        int endPosition = gridView.getLastVisiblePosition();

        for (int i = 0; i <= endPosition - startPosition; i++) {
            View v = gridView.getChildAt(i);
            MyCheckBox checkBox = (MyCheckBox) v.findViewById(R.id.cb_selected);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        bottomBar.startAnimation(animation);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Same reset as hideSelectionMode; deleteSelectedGoods calls it after the list has been
     * rebuilt and the adapter notified.
     */
    public void resetSelectionMode() {
        activityRef.get().managerMode = false;

        selectedPositions.clear();
        for (int i = 0; i < goodsList.size(); i++) {
            goodsList.get(i).isSelected = false;
        }

        int startPosition = gridView.getFirstVisiblePosition();
        int endPosition = gridView.getLastVisiblePosition();

        for (int i = 0; i <= endPosition - startPosition; i++) {
            if (i == endPosition - startPosition) {
                break;
            }

            View v = gridView.getChildAt(i);
            MyCheckBox checkBox = (MyCheckBox) v.findViewById(R.id.cb_selected);
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(300);
        animation.setFillAfter(true);
        bottomBar.startAnimation(animation);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Sends the selected goods ids and their goods_photos values as comma-joined strings in
     * selection order, together with the store id and the saved token. Picking position 4 and then
     * position 1 sends the id of item 4, a comma, then the id of item 1.
     */
    public void deleteSelectedGoods() {
        String url = ConstantValue.serverUrl + "/goods/deleteGoods.do";

        String token = SpUtils.getString(activityRef.get(), "token", "");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        String goodsIds = "";
        String thumbnails = "";

        for (int i = 0; i < selectedPositions.size(); i++) {
            // The last element gets no trailing comma; an empty selection sends both fields as
            // empty strings.
            if (i != selectedPositions.size() - 1) {
                goodsIds += goodsList.get(selectedPositions.get(i)).goods_id + ",";
                thumbnails += goodsList.get(selectedPositions.get(i)).goods_photos + ",";
            } else {
                goodsIds += goodsList.get(selectedPositions.get(i)).goods_id;
                thumbnails += goodsList.get(selectedPositions.get(i)).goods_photos;
            }
        }
        builder.addFormDataPart("goods_ids", goodsIds);
        builder.addFormDataPart("image_paths", thumbnails);
        builder.addFormDataPart("seller_user_id", activityRef.get().getStoreId());
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(activityRef.get());
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String res) {
                BaseResult result = new Gson().fromJson(res, BaseResult.class);
                // The server message is shown whatever the status; only status 1 changes the list.
                Toast.makeText(activityRef.get(), result.msg, Toast.LENGTH_SHORT).show();

                if (result.status == 1) {
                    // Rebuilds the list without the selected positions, which still hold indexes
                    // into the list before deletion and so must not be cleared before this loop.
                    List<GoodsResult.Goods> newGoodsList = new ArrayList<>();

                    for (int i = 0; i < goodsList.size(); i++) {
                        boolean deleted = false;

                        for (int j = 0; j < selectedPositions.size(); j++) {
                            if (i == selectedPositions.get(j)) {
                                deleted = true;
                            }
                        }
                        if (!deleted) {
                            newGoodsList.add(goodsList.get(i));
                        }
                    }
                    goodsList.clear();
                    goodsList.addAll(newGoodsList);
                    selectedPositions.clear();

                    // Positions now point at different goods, so the ImageView id check would skip
                    // rows that need a new thumbnail.
                    forceReloadImage = true;

                    adapter.notifyDataSetChanged();
                    resetSelectionMode();
                }
            }
        });
    }

    @Override
    public View getScrollableView() {
        return gridView;
    }

    /**
     * Binds goodsList directly, and item ids are the positions themselves.
     */
    public class GoodsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return goodsList.size();
        }

        @Override
        public Object getItem(int position) {
            return getGoods(position);
        }

        public GoodsResult.Goods getGoods(int position) {
            return goodsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;

            // A newly inflated row stores its looked-up views in a ViewHolder tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(activityRef.get().getApplicationContext(), R.layout.store_image, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.imageContainer = (RelativeLayout) convertView.findViewById(R.id.rl_image_container);
                viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
                viewHolder.checkBox = (MyCheckBox) convertView.findViewById(R.id.cb_selected);
                viewHolder.priceText = (TextView) convertView.findViewById(R.id.tv_goods_price);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GoodsResult.Goods goods = goodsList.get(position);

            viewHolder.priceText.setText("￥:" + goods.goods_price + "");
            // A count of zero or below marks the item as sold out through a prefix on the title.
            if (goods.goods_number <= 0) {
                viewHolder.descriptionText.setText("(该商品已卖完)" + goods.goods_title + "");
            } else {
                viewHolder.descriptionText.setText(goods.goods_title);
            }

            if (goods.thumbnail != null && !goods.thumbnail.equals("")) {
                // The ImageView id records the position last loaded into it: a row rebound to
                // position 12 whose ImageView already has id 12 skips the Glide request.
                if (!forceReloadImage) {
                    //imageview的id与适配器视图的position不一致时才重新加载
                    if (position == viewHolder.imageView.getId()) {
                        Log.i("viewHolder_position", position + "");
                    } else {
                        // skipMemoryCache keeps Glide from serving the image out of its in-memory
                        // cache.
                        Glide.with(activityRef.get()).load(ConstantValue.serverUrl + "/" + goods.thumbnail).skipMemoryCache(true).into(viewHolder.imageView);
                        viewHolder.imageView.setId(position);
                    }
                } else {
                    Glide.with(activityRef.get()).load(ConstantValue.serverUrl + "/" + goods.thumbnail).skipMemoryCache(true).into(viewHolder.imageView);
                    viewHolder.imageView.setId(position);
                }
            } else {
                // Loading null clears any image left from a recycled row, and NO_ID can never
                // equal a position, so the next non-empty thumbnail always loads.
                Glide.with(activityRef.get()).load((String) null).into(viewHolder.imageView);
                viewHolder.imageView.setId(View.NO_ID);
            }

            //动态改变布局
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.imageContainer.getLayoutParams();
            // Container height is half of the screen width minus 40dp; a 1080 px screen at density
            // 3 gives (1080 - 120) / 2 = 480 px.
            params.height = (activityRef.get().screenWidth - (int) (activityRef.get().density * 40.0F)) / 2;

            // The checkbox state is restored from isSelected, because recycled rows may carry
            // another item's check.
            if (activityRef.get().managerMode) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(goods.isSelected);
            } else {
                viewHolder.checkBox.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Holds one row's views, attached as the row's tag on first inflation.
         */
        public final class ViewHolder {
            private ImageView imageView;
            private TextView descriptionText;
            private RelativeLayout imageContainer;
            private MyCheckBox checkBox;
            private TextView priceText;
        }
    }
}
