/*
 * Shows one home tab's paged list of ads, fetched from the server's getAds.do endpoint and
 * rendered by the inner AdListAdapter. requestAds builds a multipart form from the current page,
 * type, category, keyword, user id and region codes kept in SpUtils, then posts it; the callbacks
 * pass the JSON to handleAdData, which parses it into the shared ads list. Pull-to-refresh,
 * search, category taps and the retry layout reset paging and call requestAds again, while
 * load-more raises currentPage. The inherited loading flag lets only one request run at a time.
 * For type 1 without a keyword, the first page is cached as JSON and replayed by loadCachedAds and
 * onError. Tapping a row opens a video or detail screen, and the callbacks increaseIntentNumber,
 * setRedPackageState and removeAd patch the list in place.
 */
package adpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.customview.PullToRefrashListView;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeResult;
import com.torsaren.miaoxiaoguanggao.fragment.HomeFragment;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class HomeAdTab extends AdPage {
    /**
     * Sent as pageSize on every request; the end of the list is detected only by an empty
     * load-more page, not by a page shorter than this.
     */
    public static final int pageSize = 20;
    RelativeLayout barLayout;
    /**
     * 1-based page index sent as pageIndex. Refresh, search and category taps set it back to 1,
     * and onLoadMore raises it before it requests.
     */
    int currentPage = 1;
    PullToRefrashListView listView;
    AdListAdapter adapter;
    /**
     * Backing list that the adapter reads directly, so an index here equals an adapter position
     * and the item id passed to onItemClick.
     */
    ArrayList<AdResult.Ad> ads = new ArrayList<>();
    boolean dataLoaded = false;
    InputMethodManager inputMethodManager;
    List<HashMap<String, String>> categoryMaps;
    private RelativeLayout networkOffLayout;
    private Activity activity;
    /**
     * Records whether a footer was added, so the next first-page load removes it before deciding
     * again.
     */
    private boolean footerAdded;
    private AdResult result;
    /**
     * Holds the "position" and "ad_id" of the last tapped row as strings, for removeAd to check
     * against when a detail screen reports back.
     */
    private HashMap<String, String> clickInfo = new HashMap<>();
    private TextView loadingText;

    public HomeAdTab(Activity context, int type, EditText editText, ArrayList<AdTypeResult.SecondType> secondTypes) {
        super(context, type, editText, secondTypes);
        this.activity = context;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void increaseIntentNumber(String ad_id) {
        for (int i = 0; i < ads.size(); i++) {
            if (ad_id.equals(ads.get(i).ad_id)) {
                ads.get(i).intent_number = ads.get(i).intent_number + 1;
                break;
            }
        }
    }

    @Override
    public void setRedPackageState(String ad_id, int has_red_package) {
        Log.i("ad_id", ad_id);
        for (int i = 0; i < ads.size(); i++) {
            if (ad_id.equals(ads.get(i).ad_id)) {
                ads.get(i).has_red_package = has_red_package;
                break;
            }
        }
        if (adapter == null) {
            adapter = new AdListAdapter();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeAd(String ad_id) {
        if (clickInfo.get("ad_id").equals(ad_id)) {
            Log.d("dsds", "removeAd: .i" + clickInfo.get("position"));
            ads.remove(Integer.parseInt(clickInfo.get("position")));
            adapter = null;
            adapter = new AdListAdapter();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void loadCachedAds() {
        String first_date = SpUtils.getString(context, "homefirstdate", "");
        if (TextUtils.isEmpty(first_date))
            return;
        barLayout.setVisibility(View.GONE);
        loadingText.clearAnimation();
        Log.i("lastInitData", first_date);
        result = gson.fromJson(first_date, AdResult.class);
        ads.addAll(result.data);
        if (adapter == null) {
            adapter = new AdListAdapter();
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View createView() {
        View view = View.inflate(context, R.layout.home_tab_pager, null);
        listView = (PullToRefrashListView) view.findViewById(R.id.lv_ad);
        barLayout = (RelativeLayout) view.findViewById(R.id.rl_bar);
        networkOffLayout = (RelativeLayout) view.findViewById(R.id.rl_network_off);
        loadingText = (TextView) view.findViewById(R.id.tv_translate_block);
        listView.setOnMyItemClickListener(new PullToRefrashListView.MyItemClickListener() {
            @Override
            public void onClick(int position) {
                // Category tap: ads are cleared and the adapter notified first, so old rows
                // disappear before the response arrives. position indexes categoryMaps, so
                // buildCategories must already have run.
                currentPage = 1;
                ads.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                secondType = categoryMaps.get(position).get("number");
                requestAds(type, false, false);
                // Cleared so load-more is allowed again for the new category.
                listView.ISNOMORE = false;
            }
        });
        setListeners();
        startLoadingAnimation();
        return view;
    }

    /**
     * Registers the refresh, load-more, row-click and retry listeners; it needs the views found in
     * createView.
     */
    public void setListeners() {
        //listview的回调函数
        listView.setOnRefrashListener(new PullToRefrashListView.OnRefrashListener() {
            @Override
            public void onRefrash() {
                ((HomeFragment) context.getSupportFragmentManager().findFragmentByTag("home")).startRefreshAnimation();
                // Setting ISPULLREFRASH makes onSuccessData clear ads and collapse the header.
                // Nulling adapter makes handleAdData create and attach a fresh one. dohappy=true
                // also refreshes the home-page cache on success.
                if (ads.size() >= 0) {
                    listView.ISPULLREFRASH = true;
                    currentPage = 1;
                    adapter = null;
                    requestAds(type, false, true);
                    listView.ISNOMORE = false;
                }
            }

            @Override
            public void onLoadMore() {
                // Page is raised before the request, so after page 1 the first load-more sends
                // pageIndex 2.
                listView.ISPULLREFRASH = false;
                currentPage++;
                requestAds(type, true, false);
            }

            @Override
            public void onChangeHomeButton() {
                context.showTopText();
            }
        });

        //点击条目跳转详情页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                // HeaderViewListAdapter reports id -1 for header and footer rows. adapter is null
                // between a refresh and its response, so taps are ignored then.
                if (id == -1 || adapter == null) {
                    return;
                }
                if (CommonUtils.isFastDoubleClick()) {
                    return;
                }
                clickInfo.put("position", (int) id + "");
                clickInfo.put("ad_id", adapter.getAd((int) id).ad_id);
                searchInput.setFocusable(false);
                inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
                AdResult.Ad ad;
                ad = adapter.getAd((int) id);
                // The click count is bumped locally. For example, 5 becomes 6, is passed as the
                // "clicks" extra, and is redrawn by the notify at the end.
                Integer clicks = ad.clicks;
                ad.clicks = ++clicks;
                // mediatype 1 opens the video screen. A null or any other value opens the detail
                // screen with photos.
                if (adapter.getAd((int) id).mediatype != null && adapter.getAd((int) id).mediatype == 1) {
                    Intent intent = new Intent(context, VideoActivity.class);

                    // The red-package value is passed only when it is set and not -1. It is then
                    // set to -1 locally, so a second tap does not pass it again and getView hides
                    // the badge, which shows only for 0 or 2.
                    if (adapter.getAd((int) id).has_red_package != null && adapter.getAd((int) id).has_red_package != -1) {
                        intent.putExtra("has_red_package", adapter.getAd((int) id).has_red_package);
                        ads.get((int) id).has_red_package = -1;
                    }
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
                    intent.putExtra("clicks", adapter.getAd((int) id).clicks);
                    intent.putExtra("content", adapter.getAd((int) id).content);
                    intent.putExtra("videoSize", adapter.getAd((int) id).videoSize);
                    intent.putExtra("pull_time", adapter.getAd((int) id).pull_time);
                    intent.putExtra("thumbnail", adapter.getAd((int) id).thumbnail);

                    intent.putExtra("address", adapter.getAd((int) id).address);
                    intent.putExtra("telNumber", adapter.getAd((int) id).tel);
                    intent.putExtra("storeLon", adapter.getAd((int) id).storeLon);
                    intent.putExtra("storeLat", adapter.getAd((int) id).storeLat);
                    intent.putExtra("type", adapter.getAd((int) id).type);
                    intent.putExtra("second_type", adapter.getAd((int) id).secondtype);
                    intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                    intent.putExtra("intent_number", adapter.getAd((int) id).intent_number);
                    // For video the first image is the poster. The other branch uses the first
                    // comma-separated photo, e.g. "a.jpg,b.jpg" gives "a.jpg".
                    if (!TextUtils.isEmpty(adapter.getAd((int) id).poster))
                        intent.putExtra("firstImg", adapter.getAd((int) id).poster);
                    // Both branches use request code 12.
                    context.startActivityForResult(intent, 12);
                } else {
                    Intent intent = new Intent(context, AdDetailActivity.class);
                    if (adapter.getAd((int) id).has_red_package != null && adapter.getAd((int) id).has_red_package != -1) {
                        intent.putExtra("has_red_package", adapter.getAd((int) id).has_red_package);
                        ads.get((int) id).has_red_package = -1;
                    }
                    intent.putExtra("ad_id", adapter.getAd((int) id).ad_id);
                    intent.putExtra("ad_own_user_id", adapter.getAd((int) id).user_id);
                    Log.d("content", "onItemClick: " + adapter.getAd((int) id).nickname);
                    intent.putExtra("nickname", adapter.getAd((int) id).nickname);
                    intent.putExtra("comment_number", adapter.getAd((int) id).comment_number);
                    intent.putExtra("title", adapter.getAd((int) id).title);
                    intent.putExtra("clicks", adapter.getAd((int) id).clicks);
                    Log.d("content", "onItemClick: " + adapter.getAd((int) id).content);
                    intent.putExtra("content", adapter.getAd((int) id).content);
                    intent.putExtra("pull_time", adapter.getAd((int) id).pull_time);

                    intent.putExtra("address", adapter.getAd((int) id).address);
                    intent.putExtra("telNumber", adapter.getAd((int) id).tel);
                    intent.putExtra("thumbnail", adapter.getAd((int) id).thumbnail);
                    intent.putExtra("photos", adapter.getAd((int) id).photos);
                    intent.putExtra("imagewhs", adapter.getAd((int) id).imagewhs);
                    intent.putExtra("storeLon", adapter.getAd((int) id).storeLon);
                    intent.putExtra("storeLat", adapter.getAd((int) id).storeLat);
                    intent.putExtra("type", adapter.getAd((int) id).type);
                    intent.putExtra("second_type", adapter.getAd((int) id).secondtype);
                    intent.putExtra("has_intent_user", adapter.getAd((int) id).has_intent_user);
                    intent.putExtra("intent_number", adapter.getAd((int) id).intent_number);
                    if (!TextUtils.isEmpty(adapter.getAd((int) id).photos))
                        intent.putExtra("firstImg", adapter.getAd((int) id).photos.split(",")[0]);
                    context.startActivityForResult(intent, 12);

                }
                // Redraws the row so the new click count and the cleared badge show.
                adapter.notifyDataSetChanged();
            }
        });
        networkOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry from the offline layout shows the bar and animation again and requests the
                // current page with the current filters.
                barLayout.setVisibility(View.VISIBLE);
                startLoadingAnimation();
                requestAds(type, false, false);
            }
        });
    }

    @Override
    public void scrollToFirst() {
        // Selects list position 1; ListView positions count any header views.
        listView.setSelection(1);
    }

    public void startLoadingAnimation() {
        // The duration is overridden to 2000 ms and the animation repeats without end. Only
        // clearAnimation in loadCachedAds, onError or onSuccessData stops it.
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        loadingText.setAnimation(rotateAnimation);
        rotateAnimation.start();
    }

    @Override
    public void searchAds(String keyword) {
        // New keyword: paging restarts at 1 and the list is emptied before requesting, so results
        // never mix with the previous query's rows.
        this.keyword = keyword;
        currentPage = 1;
        ads.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        requestAds(type, false, false);
        listView.ISNOMORE = false;
    }

    @Override
    public void refreshAds(boolean isNetWork) {
        ((HomeFragment) context.getSupportFragmentManager().findFragmentByTag("home")).startRefreshAnimation();
        // With isNetWork true, paging resets and adapter is dropped, so handleAdData builds a
        // fresh one. With false, currentPage and the adapter are kept.
        if (isNetWork) {
            listView.ISNOMORE = false;
            currentPage = 1;
            adapter = null;
        }
        Log.i("startLoadingAnim", "nima");
        startLoadingAnimation();
        // Categories are rebuilt from secondTypes before requesting, so category taps and
        // initPullToRefrashView see the current list.
        buildCategories();
        this.requestAds(type, false, isNetWork);
    }

    public void buildCategories() {
        // One map per second type, with keys "name" and "number" (secondtype as a string). An
        // empty secondTypes leaves categoryMaps empty but not null.
        categoryMaps = new ArrayList<>();
        if (secondTypes.size() > 0) {
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < secondTypes.size(); i++) {
                map = new HashMap<>();
                map.put("name", secondTypes.get(i).adname);
                map.put("number", String.valueOf(secondTypes.get(i).secondtype));
                categoryMaps.add(map);
            }
        }
    }

    public void requestAds(final int type, final boolean isLoadMore, final boolean dohappy) {
        // The inherited loading flag drops any call made while a request is in flight; every path
        // that gets past here clears the flag again.
        if (loading) {
            Log.i("dsds", "dsdsd");
            return;
        }
        loading = true;
        int netState = NetworkUtils.checkNetwork(context);
        // States 1, 2 and 3 are all treated as online. Any other value shows the offline layout,
        // clears loading and aborts without a request.
        if (netState == 1) {
            networkOffLayout.setVisibility(View.GONE);
            networkError = false;
        } else if (netState == 2) {
            networkOffLayout.setVisibility(View.GONE);
            networkError = false;
        } else if (netState == 3) {
            networkOffLayout.setVisibility(View.GONE);
            networkError = false;
        } else {
            networkOffLayout.setVisibility(View.VISIBLE);
            loading = false;
            networkError = true;
            return;
        }
        String user_id = SpUtils.getString(context, "userid", "");
        String url = ConstantValue.serverUrl + "/ad/getAds.do";
        String method = SpUtils.getString(context, "islocation", "");
        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String country;
        String provinceCode;
        String districtCode;
        String townCode;
        String cityCode;
        // Location mode derives the province and city codes by padding the first 2 and 4
        // characters of the district code to nine digits. For example, "123456" gives "120000000"
        // and "123400000". The latest code is preferred, then the last one. If neither is stored,
        // all three stay "-1", and the code must have at least 4 characters.
        if (method.equals("location")) {
            country = "-1";
            provinceCode = "-1";
            cityCode = "-1";
            districtCode = SpUtils.getString(context, "latestadcode", "");
            if (districtCode.equals("")) {
                districtCode = SpUtils.getString(context, "lastadcode", "");
                if (districtCode.equals("")) {
                    districtCode = "-1";
                } else {
                    provinceCode = districtCode.substring(0, 2) + "0000000";
                    cityCode = districtCode.substring(0, 4) + "00000";
                }
            } else {
                provinceCode = districtCode.substring(0, 2) + "0000000";
                cityCode = districtCode.substring(0, 4) + "00000";
            }
            townCode = SpUtils.getString(context, "selecttowncode", "-1");
        } else {
            // Manual mode sends the region codes saved from the user's selection, each defaulting
            // to "-1".
            country = SpUtils.getString(context, "selectcountry", "-1");
            provinceCode = SpUtils.getString(context, "selectProvinceCode", "-1");
            cityCode = SpUtils.getString(context, "selectcitycode", "-1");
            districtCode = SpUtils.getString(context, "selectdistrictcode", "-1");
            townCode = SpUtils.getString(context, "selecttowncode", "-1");
        }
        // pageIndex comes from currentPage, which must already be updated by the caller.
        multipartBody.addFormDataPart("pageIndex", String.valueOf(currentPage));
        multipartBody.addFormDataPart("pageSize", String.valueOf(pageSize));
        multipartBody.addFormDataPart("type", type + "");
        multipartBody.addFormDataPart("secondtype", secondType);
        multipartBody.addFormDataPart("country", country);
        multipartBody.addFormDataPart("provinceCode", provinceCode);
        multipartBody.addFormDataPart("cityCode", cityCode);
        multipartBody.addFormDataPart("districtCode", districtCode);
        multipartBody.addFormDataPart("townCode", townCode);
        multipartBody.addFormDataPart("keyword", keyword);
        multipartBody.addFormDataPart("user_id", user_id);
        // The method part is always the literal "location". The stored islocation value only
        // decides which codes are sent.
        multipartBody.addFormDataPart("method", "location");
        Log.i("method", method);
        Log.i("keyword", keyword + "dfdfdfd");
        Log.i("keyword", country);
        Log.i("keyword", provinceCode);
        Log.i("keyword", cityCode);
        Log.i("keyword", townCode);
        // Created lazily and reused by every later request from this tab.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil();
        }
        httpUtil.postForm(url, multipartBody, new OkHttpUtil.HttpCallBack(activity) {

            @Override
            public void onStartRequest() {
                Log.i("start", "开始请求");
            }

            @Override
            public void onError(String data) {
                // Error path: stops the refresh spinner, collapses the header and marks the list
                // idle before deciding what to show.
                HomeFragment fragment = (HomeFragment) context.getSupportFragmentManager().findFragmentByTag("home");
                if (fragment != null)
                    fragment.stopRefreshAnimation();
                listView.hiddenHead();
                listView.refrashComplite();
                listView.CURENT_STATE = 1;
                barLayout.setVisibility(View.GONE);
                // Type 1 first page: falls back to the cached JSON, or shows the offline layout if
                // there is none. A failed type 1 load-more shows nothing new. Other types always
                // show the offline layout.
                if (type == 1 && !isLoadMore) {
                    ads.clear();
                    String first_date = SpUtils.getString(context, "homefirstdate", "");
                    if (!TextUtils.isEmpty(first_date)) {
                        handleAdData(first_date, isLoadMore);
                    } else {
                        networkOffLayout.setVisibility(View.VISIBLE);
                    }
                } else if (type != 1) {
                    networkOffLayout.setVisibility(View.VISIBLE);
                }
                // Cleared here, not earlier, so another request cannot start while the cached data
                // is being rendered.
                loading = false;
                loadingText.clearAnimation();
            }

            @Override
            public void onSuccessData(String data) {
                // Pull refresh: ads are cleared before handleAdData, so the first-page path
                // appends to an empty list.
                if (dohappy) {
                    ((HomeFragment) context.getSupportFragmentManager().findFragmentByTag("home")).stopRefreshAnimation();
                    ads.clear();
                    if (type == 1 && TextUtils.isEmpty(keyword)) {
                        ads.clear();
                        SpUtils.setString(context, "homefirstdate", data);
                    }
                }
                // This file only ever sets ISPULLREFRASH back to false in onLoadMore, so once a
                // pull refresh has happened, later first-page successes such as search or category
                // taps also clear ads here.
                if (listView.ISPULLREFRASH) {
                    ads.clear();
                    listView.hiddenHead();
                    listView.refrashComplite();
                }
                listView.CURENT_STATE = 1;
                // Cleared before parsing, so a request issued while the rows are handled is not
                // dropped.
                loading = false;
                dataLoaded = false;
                handleAdData(data, isLoadMore);
                loadingText.clearAnimation();
            }
        });
    }


    /**
     * Parses the JSON with the inherited gson. A first page fills and attaches the adapter and
     * manages the "no data" footer; a load-more page only appends or marks the end.
     */
    public void handleAdData(String data, boolean isLoadMore) {
        barLayout.setVisibility(View.GONE);
        result = gson.fromJson(data, AdResult.class);
        if (!isLoadMore) {
            // Every first page of type 1 without a keyword overwrites the cached JSON that
            // loadCachedAds and onError read back.
            if (type == 1 && TextUtils.isEmpty(keyword))
                SpUtils.setString(context, "homefirstdate", data);
            // The adapter is attached before rows are added; the notify further down then draws
            // them.
            if (adapter == null) {
                adapter = new AdListAdapter();
                listView.setAdapter(adapter);
            }
            if (result != null)
                ads.addAll(result.data);
            // The pull view is set up once, with the categories built so far. Later rebuilds of
            // categoryMaps do not re-run this.
            if (!pullInit) {
                pullInit = listView.initPullToRefrashView(categoryMaps, type, searchInput);
            }
            if (footerAdded) {
                listView.removeFooterView(listView.footView);
                footerAdded = false;
            }
            // An empty first page shows a footer reading "暂时没有数据" (no data for now) instead of
            // rows.
            if (ads.size() == 0) {
                footerAdded = true;
                TextView textView = (TextView) listView.footView.findViewById(R.id.tv_title);
                textView.setText("暂时没有数据");
                listView.addFootView();
            }
            if (adapter == null) {
                adapter = new AdListAdapter();
                listView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Lets the list trigger load-more again.
            listView.ISLOADING = false;
        } else {
            // A non-empty page appends and clears ISLOADING. An empty page adds the footer and
            // sets ISNOMORE, which refresh, search and category taps reset.
            if (result.data.size() > 0) {
                ads.addAll(result.data);
                listView.ISLOADING = false;
                adapter.notifyDataSetChanged();
            } else {
                footerAdded = true;
                listView.addFootView();
                listView.ISNOMORE = true;
            }
        }
    }

    /**
     * Reads ads directly, so any change to ads must be followed by notifyDataSetChanged or by
     * setting a new adapter.
     */
    class AdListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getAd(position);
        }

        @Override
        public int getCount() {
            return ads.size();
        }

        public AdResult.Ad getAd(int position) {
            return ads.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            int textSizePosition = SpUtils.getInt(context, "textsizeposition", 0);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(context, R.layout.lv_ad, null);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_ad_thrum);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            LinearLayout ll_has_image = (LinearLayout) convertView.findViewById(R.id.ll_has_image);
            LinearLayout ll_has_no_image = (LinearLayout) convertView.findViewById(R.id.ll_has_no_image);

            AdResult.Ad ad = ads.get(position);
            TextView ad_title = (TextView) convertView.findViewById(R.id.tv_ad_title);
            TextView ad_content = (TextView) convertView.findViewById(R.id.tv_ad_content);
            TextView tv_author = (TextView) convertView.findViewById(R.id.tv_author);
            TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            TextView tv_clicks = (TextView) convertView.findViewById(R. id.tv_clicks);
            ImageView iv_play = (ImageView) convertView.findViewById(R.id.iv_play);
            TextView tv_video_time = (TextView) convertView.findViewById(R.id.tv_video_time);
            RelativeLayout rl_red_package = (RelativeLayout) convertView.findViewById(R.id.rl_red_package);

            TextView ad_title2 = (TextView) convertView.findViewById(R.id.tv_ad_title2);
            TextView ad_content2 = (TextView) convertView.findViewById(R.id.tv_ad_content2);
            TextView tv_author2 = (TextView) convertView.findViewById(R.id.tv_author2);
            TextView tv_time2 = (TextView) convertView.findViewById(R.id.tv_time2);
            TextView tv_clicks2 = (TextView) convertView.findViewById(R. id.tv_clicks2);
            RelativeLayout rl_red_package2 = (RelativeLayout) convertView.findViewById(R.id.rl_red_package2);

            ImageView iv_has_red_package = (ImageView) convertView.findViewById(R.id.iv_red_package);
            ImageView iv_has_red_package2 = (ImageView) convertView.findViewById(R.id.iv_red_package2);

            if (textSizePosition == 1) {
                ad_title.setTextSize(20);
                ad_title2.setTextSize(20);
                ad_content.setTextSize(18);
                ad_content2.setTextSize(18);
            } else if (textSizePosition == 2) {
                ad_title.setTextSize(22);
                ad_title2.setTextSize(22);
                ad_content.setTextSize(20);
                ad_content2.setTextSize(20);
            }
            // Built from the server URL and the relative thumbnail path; compared with the
            // holder's URL to skip reloading a recycled row.
            String thumbnailUrl = ConstantValue.serverUrl + "/" + ad.thumbnail;
            if (ad.mediatype != null && ad.mediatype == 1) {
                // 记录已加载的缩略图地址，避免重复加载
                if (!thumbnailUrl.equals(viewHolder.thumbnailUrl)) {
                    // The placeholder shows until the image loads. skipMemoryCache makes Glide
                    // bypass its in-memory cache for this image.
                    Glide.with(context).load(thumbnailUrl).skipMemoryCache(true).placeholder(R.drawable.xgg).into(viewHolder.imageView);
                    viewHolder.thumbnailUrl = thumbnailUrl;
                }
                iv_play.setVisibility(View.VISIBLE);
                tv_video_time.setText(ParseTime.secondToTime(ad.videot));
                tv_video_time.setVisibility(View.VISIBLE);
                ll_has_image.setVisibility(View.VISIBLE);
                ll_has_no_image.setVisibility(View.GONE);
                // The badge shows for has_red_package 0 or 2. A null, -1 (set after a tap) or any
                // other value hides it.
                if (ad.has_red_package != null && ad.has_red_package == 0) {
                    rl_red_package.setVisibility(View.VISIBLE);
                } else if (ad.has_red_package != null && ad.has_red_package == 2) {
                    rl_red_package.setVisibility(View.VISIBLE);
                } else {
                    rl_red_package.setVisibility(View.GONE);
                }
                ad_title.setText(ad.title);
                Log.i("contentll", ad.content);
                // Strips the markers in order: the combined forms go first, then any lone
                // "|ggxm|". For example, "x|ggxm|y" becomes "xy".
                ad_content.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                // A literal "null" string from the server is treated like an empty nickname.
                if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                    tv_author.setText(ad.nickname);
                } else {
                    tv_author.setText("");
                }
                tv_time.setText(ParseTime.parseTime(ad.pull_time));
                // A count of 0 hides the label. Otherwise it reads "浏览" plus the count plus "次",
                // e.g. "浏览6次".
                if (ad.clicks == 0) {
                    tv_clicks.setVisibility(View.GONE);
                } else {
                    tv_clicks.setVisibility(View.VISIBLE);
                    tv_clicks.setText("浏览" + ad.clicks + "次");
                }
            } else {
                // Non-video rows use the image layout when photos is non-null and the text-only
                // layout, with the "2" views, when it is null.
                if (ad.photos != null) {
                    ll_has_image.setVisibility(View.VISIBLE);
                    ll_has_no_image.setVisibility(View.GONE);
                    if (ad.has_red_package != null && ad.has_red_package == 0) {
                        rl_red_package.setVisibility(View.VISIBLE);
                    } else if (ad.has_red_package != null && ad.has_red_package == 2) {
                        rl_red_package.setVisibility(View.VISIBLE);
                    } else {
                        rl_red_package.setVisibility(View.GONE);
                    }
                    // Same reload-skip check as the video branch; the image row shows the
                    // thumbnail, not a photo from photos.
                    if (!thumbnailUrl.equals(viewHolder.thumbnailUrl)) {
                        Glide.with(context).load(thumbnailUrl).skipMemoryCache(true).placeholder(R.drawable.xgg).into(viewHolder.imageView);
                        viewHolder.thumbnailUrl = thumbnailUrl;
                    }
                    ad_title.setText(ad.title);
                    Log.i("contentll", ad.content);
                    ad_content.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                        tv_author.setText(ad.nickname);
                    } else {
                        tv_author.setText("");
                    }
                    tv_time.setText(ParseTime.parseTime(ad.pull_time));
                    if (ad.clicks == 0) {
                        tv_clicks.setVisibility(View.GONE);
                    } else {
                        tv_clicks.setVisibility(View.VISIBLE);
                        tv_clicks.setText("浏览" + ad.clicks + "次");
                    }
                } else {
                    // The text-only layout leaves the holder's cached URL unchanged, so a later
                    // image row reloads only if its URL differs.
                    ll_has_image.setVisibility(View.GONE);
                    ll_has_no_image.setVisibility(View.VISIBLE);
                    if (ad.has_red_package != null && ad.has_red_package == 0) {
                        rl_red_package2.setVisibility(View.VISIBLE);
                    } else if (ad.has_red_package != null && ad.has_red_package == 2) {
                        rl_red_package2.setVisibility(View.VISIBLE);
                    } else {
                        rl_red_package2.setVisibility(View.GONE);
                    }
                    ad_title2.setText(ad.title);
                    Log.i("contentll", ad.content);
                    ad_content2.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "").replaceAll("\\|ggxm\\|xggimagedxc", "").replaceAll("\\|ggxm\\|", ""));
                    if (!TextUtils.isEmpty(ad.nickname) && !"null".equals(ad.nickname)) {
                        tv_author2.setText(ad.nickname);
                    } else {
                        tv_author2.setText("");
                    }
                    tv_time2.setText(ParseTime.parseTime(ad.pull_time));
                    if (ad.clicks == 0) {
                        tv_clicks2.setVisibility(View.GONE);
                    } else {
                        tv_clicks2.setVisibility(View.VISIBLE);
                        tv_clicks2.setText("浏览" + ad.clicks + "次");
                    }
                }

                // Hidden for both non-video layouts, because a recycled view may come from a video
                // row.
                iv_play.setVisibility(View.GONE);
                tv_video_time.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Per-row cache set as the view's tag. thumbnailUrl is the last URL loaded into imageView.
         */
        public class ViewHolder {
            public ImageView imageView;
            public String thumbnailUrl;
        }
    }
}
