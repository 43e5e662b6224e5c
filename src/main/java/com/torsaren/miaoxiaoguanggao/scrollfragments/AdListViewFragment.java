/*
 * Lists one store's ads in a paged ListView hosted by MyOcupationActivity2, fetching pages of 20
 * from the server's getStoreAds.do and appending them to the ads list that AdAdapter reads
 * directly. Scrolling to within five rows of the end raises pageIndex and calls loadAds, and the
 * loading flag stops a second request until handleAdResult, onError or the offline branch clears
 * it. Tapping the offline view restarts from page 1 and asks the activity to reload the store
 * header. Tapping a row opens VideoActivity or AdDetailActivity with extras copied from that ad.
 */
package com.torsaren.miaoxiaoguanggao.scrollfragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.Glide;

public class AdListViewFragment extends HeaderViewPagerFragment {

    /**
     * Held weakly so pending callbacks do not keep the activity alive; WeakReference.get() returns
     * null once the activity has been collected.
     */
    private WeakReference<MyOcupationActivity2> activityRef;
    private ListView listView;
    /**
     * The single data store shared with AdAdapter: each page is appended here, and a retry clears
     * it.
     */
    private List<AdResult.Ad> ads = new ArrayList<>();
    /**
     * True while a page request is in flight; the scroll listener refuses to start another one
     * until it is reset.
     */
    private Boolean loading = false;
    /**
     * Page numbers start at 1, and page 1 gets special handling for the loader and adapter
     * creation.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    //加载更多的图标
    private RelativeLayout loadingLayout;
    /**
     * Shown when there is no network or a request fails; tapping it retries from the first page.
     */
    private RelativeLayout networkOffLayout;
    /**
     * Shown when page 1 comes back empty or when the response has no data list.
     */
    private RelativeLayout noDataLayout;
    /**
     * Carries the looping loading animation, which is cleared whenever a load ends.
     */
    private TextView translateText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MyOcupationActivity2, because getStoreId and loadStore are called on it
        // later.
        activityRef = new WeakReference<>((MyOcupationActivity2) getActivity());
        View rootView = inflater.inflate(R.layout.fragment_ad_listview, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv_ads);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) rootView.findViewById(R.id.rl_network_off);
        translateText = (TextView) rootView.findViewById(R.id.tv_translate_block);
        setListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stops the endlessly repeating animation before the fragment is torn down.
        translateText.clearAnimation();
        super.onDestroy();
    }

    //平移动画(显示加载图标)
    public void startLoadingAnimation() {
        Animation anim = AnimationUtils.loadAnimation(activityRef.get(), R.anim.loading);
        // The 2000 ms duration overrides any duration set in R.anim.loading.
        anim.setDuration(2000);
        anim.setFillAfter(true);  //停在最后一个动画，如不设置会断在动画开始位置
        anim.setRepeatCount(-1);  //动画无限循环
        // Attaching and then starting runs the animation until clearAnimation is called in
        // handleAdResult, onError, the offline branch or onDestroy.
        translateText.setAnimation(anim);
        anim.start();
    }

    public void setListeners() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                //用true表示正在加载
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Holds the adapter index of the last row on screen and is compared with the
                    // total count to decide whether to prefetch.
                    int lastVisible = listView.getLastVisiblePosition();

                    Log.i("滑动结束了", "qunimade" + lastVisible);
                    // Prefetches once the last visible index is within five of the end: with 40
                    // rows loaded, index 35 or higher triggers the next page.
                    if (lastVisible >= listView.getCount() - 5) {
                        // The flag check comes before the increment, so a second idle event during
                        // a request neither skips a page nor duplicates one.
                        if (loading == true)
                            return;
                        loading = true;
                        // The page number is raised before loadAds because loadAds reads pageIndex
                        // to build the URL.
                        pageIndex++;
                        loadAds();

                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // mediatype 1 opens the video player, and a null or any other value opens the
                // image/text detail page.
                if (ads.get(position).mediatype != null && ads.get(position).mediatype.intValue() == 1) {
                    Intent intent = new Intent(activityRef.get(), VideoActivity.class);
                    intent.putExtra("ad_id", ads.get(position).ad_id);
                    intent.putExtra("ad_own_user_id", ads.get(position).user_id);
                    intent.putExtra("nickname", ads.get(position).nickname);
                    intent.putExtra("comment_number", ads.get(position).comment_number);
                    intent.putExtra("videow", ads.get(position).videow);
                    intent.putExtra("videoh", ads.get(position).videoh);
                    intent.putExtra("videot", ads.get(position).videot);
                    intent.putExtra("video", ads.get(position).video);
                    intent.putExtra("poster", ads.get(position).poster);
                    intent.putExtra("title", ads.get(position).title);
                    intent.putExtra("content", ads.get(position).content);
                    intent.putExtra("videoSize", ads.get(position).videoSize);
                    intent.putExtra("pull_time", ads.get(position).pull_time);
                    intent.putExtra("address", ads.get(position).address);
                    intent.putExtra("telNumber", ads.get(position).tel);
                    intent.putExtra("storeLon", ads.get(position).storeLon);
                    intent.putExtra("storeLat", ads.get(position).storeLat);
                    // getItemId returns the position, so adapter.getAd((int) id) reads the same ad
                    // as ads.get(position).
                    intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                    intent.putExtra("intent_number", adapter.getAd((int) id).intent_number);
                    // Tags the launch with the source "myStore" for the target screen.
                    intent.putExtra("from", "myStore");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activityRef.get(), AdDetailActivity.class);
                    intent.putExtra("ad_id", ads.get(position).ad_id);
                    intent.putExtra("ad_own_user_id", ads.get(position).user_id);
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
                    intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                    intent.putExtra("intent_number", adapter.getAd((int) id).intent_number);
                    intent.putExtra("from", "myStore");
                    startActivity(intent);
                }
            }
        });
        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry order: show the loader, reset to page 1, empty the list and refresh the
                // adapter so stale rows vanish, then fetch.
                loadingLayout.setVisibility(View.VISIBLE);
                networkOffLayout.setVisibility(View.GONE);
                startLoadingAnimation();
                //加载首页
                pageIndex = 1;
                ads.clear();
                // The adapter is still null if no non-empty first page has loaded yet, so the
                // refresh is skipped then.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadAds();
                //重新加载header
                activityRef.get().loadStore();
            }
        });
    }

    public void loadAds() {

        // Only the first page shows the full loading overlay; later pages load without it.
        if (pageIndex == 1) {
            loadingLayout.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        }
        //1.获取网络状态
        int type = NetworkUtils.checkNetwork(activityRef.get());
        // checkNetwork results 1, 2 and 3 count as connected; any other value takes the offline
        // branch.
        if (type == 1) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (type == 2) {
            networkOffLayout.setVisibility(View.GONE);
        } else if (type == 3) {
            networkOffLayout.setVisibility(View.GONE);
        } else {
            //无网络
            translateText.clearAnimation();
            networkOffLayout.setVisibility(View.VISIBLE);
            // Resetting the flag here lets a later scroll or the retry tap start a new request.
            loading = false;
            return;
        }
        // Falls back to an empty token when none is stored, and the request is sent anyway.
        String token = SpUtils.getString(activityRef.get(), "token", "");
        // Example: store 7 on the second page gives
        // getStoreAds.do?user_id=7&pageIndex=2&pageSize=20&token=….
        String loadUrl = ConstantValue.serverUrl + "/user/getStoreAds.do?user_id=" + activityRef.get().getStoreId() + "&pageIndex=" + pageIndex + "&pageSize=" + pageSize + "&token=" + token;
        OkHttpUtil client = new OkHttpUtil(activityRef.get());
        // onError stops the loader, shows the retry view and clears loading; onSuccessData passes
        // the raw body on to handleAdResult.
        client.get(loadUrl, new OkHttpUtil.HttpCallBack(activityRef.get()) {
            @Override
            public void onError(String error) {
                loadingLayout.setVisibility(View.GONE);
                translateText.clearAnimation();
                networkOffLayout.setVisibility(View.VISIBLE);
                loading = false;
                Log.i("error", error);

            }

            @Override
            public void onSuccessData(String data) {
                Log.i("error", data);
                handleAdResult(data);

            }
        });
    }

    public void handleAdResult(String data) {

        // The loader is hidden and loading is cleared first, so every outcome below leaves the
        // list ready for the next scroll.
        loadingLayout.setVisibility(View.GONE);
        translateText.clearAnimation();
        loading = false;
        // Parses the body into AdResult with the shared Gson instance from CommonUtils.
        final AdResult result = CommonUtils.getGson().fromJson(data, AdResult.class);
        if (result.data != null) {
            // Rows are appended, never replaced. For example, page 1 with 20 ads followed by page
            // 2 with 20 leaves 40 rows.
            ads.addAll(result.data);
            // Page 1 creates and attaches a new adapter, unless the list is still empty, in which
            // case the no-data view appears; later pages only notify the existing adapter.
            if (pageIndex == 1) {
                if (ads.size() == 0) {
                    noDataLayout.setVisibility(View.VISIBLE);
                }else {
                    adapter = new AdAdapter();
                    listView.setAdapter(adapter);
                }
            } else
                adapter.notifyDataSetChanged();
        } else {
            // A missing data list shows the no-data view, whatever the page.
            noDataLayout.setVisibility(View.VISIBLE);
        }

        // Status -1 is treated as a failed token check, and a toast asks the user to log in again;
        // this check runs after the list handling above.
        if (result.status == -1) {
            ToastUtil.show(activityRef.get(), "验证失败，请重新登录");
        }
    }

    @Override
    public View getScrollableView() {
        // Exposes the list as the scrollable view that the HeaderViewPagerFragment contract asks
        // for.
        return listView;
    }

    /**
     * Stays null until the first non-empty page arrives; handleAdResult assigns it, and the retry
     * path checks it.
     */
    AdAdapter adapter;

    /**
     * Reads the fragment's ads list directly, so every change to that list needs
     * notifyDataSetChanged.
     */
    public class AdAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ads.size();
        }

        @Override
        public Object getItem(int position) {
            return getAd(position);
        }

        @Override
        public long getItemId(int position) {
            // Position is used as the id, which onItemClick relies on when it calls getAd((int)
            // id).
            return position;
        }

        public AdResult.Ad getAd(int position) {
            return ads.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            View view;
            // Only the thumbnail is cached in the holder; the other views are looked up again on
            // every bind.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(activityRef.get(), R.layout.lv_store_ad, null);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_ad_thrum);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            LinearLayout hasImageLayout = (LinearLayout) view.findViewById(R.id.ll_has_image);
            RelativeLayout hasNoImageLayout = (RelativeLayout) view.findViewById(R.id.rl_has_no_image);
            TextView authorView = (TextView) view.findViewById(R.id.tv_author);
            TextView titleView = (TextView) view.findViewById(R.id.tv_ad_title);
            TextView contentView = (TextView) view.findViewById(R.id.tv_ad_content);
            TextView clicksView = (TextView) view.findViewById(R.id.tv_clicks);
            ImageView playImageView = (ImageView) view.findViewById(R.id.iv_play);
            TextView videoTimeView = (TextView) view.findViewById(R.id.tv_video_time);
            TextView pullTimeView = (TextView) view.findViewById(R.id.tv_time);
            TextView titleView2 = (TextView) view.findViewById(R.id.tv_ad_title2);
            TextView contentView2 = (TextView) view.findViewById(R.id.tv_ad_content2);
            TextView authorView2 = (TextView) view.findViewById(R.id.tv_author2);
            TextView pullTimeView2 = (TextView) view.findViewById(R.id.tv_time2);
            TextView clicksView2 = (TextView) view.findViewById(R.id.tv_clicks2);

            // Text-size preference: 0, the default, keeps the layout sizes, 1 sets titles to 20sp
            // and content to 18sp, and 2 sets 22sp and 20sp; setTextSize(float) takes sp units.
            int fontSize = SpUtils.getInt(activityRef.get(), "textsizeposition", 0);
            if (fontSize == 1) {
                titleView.setTextSize(20);
                titleView2.setTextSize(20);
                contentView.setTextSize(18);
                contentView2.setTextSize(18);
            } else if (fontSize == 2) {
                titleView.setTextSize(22);
                titleView2.setTextSize(22);
                contentView.setTextSize(20);
                contentView2.setTextSize(20);
            }
            AdResult.Ad ad = ads.get(position);
            // There are three row styles: video (mediatype 1) uses the image layout plus the play
            // icon and duration, a non-null photos field uses the image layout alone, and anything
            // else uses the text-only layout.
            if (ad.mediatype != null && ad.mediatype.intValue() == 1) {
                hasImageLayout.setVisibility(View.VISIBLE);
                hasNoImageLayout.setVisibility(View.GONE);
                // Video thumbnails are loaded from serverUrl + "/" + thumbnail and show the
                // fallback drawable only on error.
                Glide.with(activityRef.get())
                        .load(ConstantValue.serverUrl + "/" + ad.thumbnail)
                        .error(R.drawable.xgg)
                        .into(holder.thumbnail);
                // A literal "null" nickname is treated the same as an empty one and shown as
                // blank.
                if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname))
                    authorView.setText(ad.nickname);
                else
                    authorView.setText("");
                titleView.setText(ad.title);
                // Strips the three marker patterns in this order, so the combined markers go first
                // and then any lone "|ggxm|". For example, "a|ggxm|b" becomes "ab".
                contentView.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));

                // A click count of zero hides the counter, and otherwise it reads 浏览N次.
                if (ad.clicks == 0) {
                    clicksView.setVisibility(View.GONE);
                } else {
                    clicksView.setVisibility(View.VISIBLE);
                    clicksView.setText("浏览" + ad.clicks + "次");
                }

                pullTimeView.setText(ParseTime.parseTime(ad.pull_time));

                playImageView.setVisibility(View.VISIBLE);
                // videot is formatted by ParseTime.secondToTime into the duration label.
                videoTimeView.setText(ParseTime.secondToTime(ad.videot));
                videoTimeView.setVisibility(View.VISIBLE);
            } else {
                if (ad.photos != null) {
                    hasImageLayout.setVisibility(View.VISIBLE);
                    hasNoImageLayout.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname))
                        authorView.setText(ad.nickname);
                    else
                        authorView.setText("");
                    titleView.setText(ad.title);
                    contentView.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    if (ad.clicks == 0) {
                        clicksView.setVisibility(View.GONE);
                    } else {
                        clicksView.setVisibility(View.VISIBLE);
                        clicksView.setText("浏览" + ad.clicks + "次");
                    }
                    pullTimeView.setText(ParseTime.parseTime(ad.pull_time));
                    // Photo thumbnails are decoded as a bitmap and show the fallback drawable as a
                    // placeholder while loading.
                    Glide.with(activityRef.get())
                            .load(ConstantValue.serverUrl + "/" + ad.thumbnail)
                            .asBitmap()
                            .placeholder(R.drawable.xgg)
                            .into(holder.thumbnail);

                } else {
                    hasImageLayout.setVisibility(View.GONE);
                    hasNoImageLayout.setVisibility(View.VISIBLE);
                    titleView2.setText(ad.title);
                    contentView2.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname))
                        authorView2.setText(ad.nickname);
                    else
                        authorView2.setText("");
                    pullTimeView2.setText(ParseTime.parseTime(ad.pull_time));
                    if (ad.clicks == 0) {
                        clicksView2.setVisibility(View.GONE);
                    } else {
                        clicksView2.setVisibility(View.VISIBLE);
                        clicksView2.setText("浏览" + ad.clicks + "次");
                    }
                }
                // Hidden for every non-video row so a recycled view from a video ad does not keep
                // its play icon or duration.
                playImageView.setVisibility(View.GONE);
                videoTimeView.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Caches only the thumbnail ImageView between binds of a recycled row.
         */
        public class ViewHolder {
            public ImageView thumbnail;
        }
    }
}
