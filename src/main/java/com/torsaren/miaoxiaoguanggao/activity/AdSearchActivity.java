/*
 * Searches ads by keyword and area and shows them in a paged list. A search action clears the
 * shared ads list, resets pageIndex to 1 and calls loadAds, which picks area codes and posts a
 * form to the server; handleAdResponse then either builds a new AdAdapter over the list or appends
 * the next page. Area codes come from stored location preferences until the area-select screen
 * returns a choice through onActivityResult, which switches the request to hand-set codes.
 * Scrolling near the end loads further pages, with isLoading and isLoadingMore keeping one request
 * in flight. Tapping a row opens the video or detail screen.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class AdSearchActivity extends AppCompatActivity{
	/**
	 * Stays null until the first non-load-more response arrives; the click listener and the
	 * load-more branch of handleAdResponse both go through this instance.
	 */
	AdAdapter adapter;
	private RelativeLayout backLayout;
	private RelativeLayout networkOffLayout;
	private ListView adListView;
	private RelativeLayout loadingBar;
	private TextView translateBlock;

	private EditText searchInput;
	private ImageView clearButton;
	private TextView locationText;
	private RelativeLayout noSearchDataLayout;
	private TextView keywordText;

	/**
	 * Backing list for AdAdapter, which reads it directly rather than copying it. The search
	 * action clears it and handleAdResponse appends each page.
	 */
	ArrayList<AdResult.Ad> ads=new ArrayList<>();
	/**
	 * True from the network check in loadAds until a callback or the offline branch clears it; any
	 * loadAds call made meanwhile is dropped.
	 */
	private boolean isLoading=false;
	private boolean hasNoNetwork=false;
	private AdResult adResult;
	/**
	 * 1-based page number sent to the server. The scroll listener raises it before calling
	 * loadAds; a dropped, offline or failed load-more lowers it again, so the same page is asked
	 * for next time.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private OkHttpUtil okHttpUtil;
	Gson gson=new Gson();
	public static final int REQUEST_AREA = 1;
	/**
	 * Set by the scroll listener before it advances the page, so further idle events are ignored
	 * until the load finishes, fails or is dropped.
	 */
	boolean isLoadingMore=false;
	/**
	 * Filled by onActivityResult under the keys provinceName/provinceCode through
	 * townName/townCode; loadAds turns any missing code into "-1".
	 */
	Map<String,String> areaCodes=new HashMap<>();
	List<Map<String,String>> areaList=new ArrayList<>();
	/**
	 * Once true it stays true for this activity, and loadAds sends method "handset" with areaCodes
	 * instead of "location" with stored codes.
	 */
	private boolean hasAreaSelection=false;
	/**
	 * Set only when the search action fires and sent unchanged as the keyword form field on every
	 * page.
	 */
	private String keyword;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_search);
		initViews();
		initListeners();
	}

	public void initViews(){
		backLayout =(RelativeLayout) findViewById(R.id.rl_back);
		networkOffLayout = (RelativeLayout) findViewById(R.id.rl_network_off);
		adListView=(ListView) findViewById(R.id.lv_ad_list);
		loadingBar=(RelativeLayout) findViewById(R.id.rl_bar);
		translateBlock=(TextView) findViewById(R.id.tv_translate_block);
		searchInput=(EditText) findViewById(R.id.et_input);
		clearButton=(ImageView) findViewById(R.id.iv_clear);
		locationText=(TextView) findViewById(R.id.tv_location);
		noSearchDataLayout = (RelativeLayout) findViewById(R.id.rl_no_search_data);
		keywordText = (TextView) findViewById(R.id.tv_keyword);
	}

	public void initListeners(){
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonUtils.hiddenKeyBoard(AdSearchActivity.this, backLayout);
				finish();
			}
		});

		// The launching intent's "areaName" is only displayed; loadAds does not read it and uses
		// stored location codes until an area is picked.
		Intent intent=getIntent();
		locationText.setText(intent.getStringExtra("areaName"));
		//城市选择
		locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focusability is removed here and given back only by the input's click listener,
				// so the field takes focus again only after a tap on it.
				searchInput.setFocusable(false);
				CommonUtils.hiddenKeyBoard(AdSearchActivity.this, searchInput);
				Intent intent=new Intent(AdSearchActivity.this, AdAreaSelectActivity.class);
				intent.putExtra("from", "adSearchActivity");
				startActivityForResult(intent, REQUEST_AREA);
			}
		});
		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchInput.setFocusable(true);
				searchInput.setFocusableInTouchMode(true);
				searchInput.requestFocus();
				searchInput.requestFocusFromTouch();
				CommonUtils.showKeyBoard(AdSearchActivity.this, searchInput);
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The clear button is visible only while the field holds text, so clearing it
				// hides the button.
				if(charSequence.length() == 0){
					clearButton.setVisibility(View.INVISIBLE);
				}else if (charSequence.length() > 0 ){
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchInput.setText("");
			}
		});

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			  // Only the search key starts a search, but true is returned for every action.
			  // Clearing ads and resetting pageIndex first matters because loadAds(false) itself
			  // appends to ads without clearing it.
			  if(actionId == EditorInfo.IME_ACTION_SEARCH){
				  ads.clear();
				  pageIndex = 1;
				  searchInput.setFocusable(false);
				  CommonUtils.hiddenKeyBoard(AdSearchActivity.this, searchInput);
				  keyword = searchInput.getText().toString();
				  // This local shadows the field, so the field is read through
				  // AdSearchActivity.this. The message is prepared now and shown only if
				  // handleAdResponse finds no results.
				  String keyword =  "很抱歉，没有找到与<font color='#FF0000'>" +
						  AdSearchActivity.this.keyword + "</font>相关的内容";
				  keywordText.setText(Html.fromHtml(keyword));
				  loadAds(false);
			  }
			return true;
			}
		});

		adListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				if(i == SCROLL_STATE_IDLE){
					int lastVisiblePosition=adListView.getLastVisiblePosition();
					Log.i("滑动结束了","qunimade" + lastVisiblePosition);
					// Loads when the last visible row is within five of the end. With 10 rows,
					// stopping with row 5 last visible gives 5 >= 10 - 5, so page 2 is requested.
					if(lastVisiblePosition >= adListView. getCount() - 5){
						if(isLoadingMore){
							return;
						}
						// The flag is set before the page is raised; loadAds steps pageIndex back
						// and clears the flag if it drops or cannot send this request.
						isLoadingMore=true;
						pageIndex++;
						loadAds(true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {
			}
		});
		adListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A row id of -1 is skipped. For data rows getItemId returns the position, so l is
				// used as the index into ads.
				if(l == -1){
					return;
				}
				searchInput.setFocusable(false);

				final int index = (int) l;
				// The click count is raised locally before it is passed on, so both the opened
				// screen and the list (redrawn by notifyDataSetChanged below) show the new value.
				Integer clicks=adapter.getAd(index).clicks;
				clicks+=1;
				adapter.getAd(index).clicks=clicks;
				// mediatype 1 opens the video screen; null or any other value opens the detail
				// screen. Both use request code 12, which onActivityResult does not handle.
				if(adapter.getAd(index).mediatype != null && adapter.getAd(index).mediatype == 1){
					//这是视频，启动视频播放并且传参
					Intent adIntent=new Intent(AdSearchActivity.this, VideoActivity.class);
					adIntent.putExtra("ad_id", adapter.getAd(index).ad_id);
					adIntent.putExtra("ad_own_user_id", adapter.getAd(index).user_id);
					adIntent.putExtra("nickname", adapter.getAd(index).nickname);
					adIntent.putExtra("comment_number", adapter.getAd(index).comment_number);
					adIntent.putExtra("videow", adapter.getAd(index).videow);
					adIntent.putExtra("videoh", adapter.getAd(index).videoh);
					adIntent.putExtra("videot", adapter.getAd(index).videot);
					adIntent.putExtra("video", adapter.getAd(index).video);

					adIntent.putExtra("poster", adapter.getAd(index).poster);

					adIntent.putExtra("title", adapter.getAd(index).title);
					adIntent.putExtra("clicks", adapter.getAd(index).clicks);
					adIntent.putExtra("content", adapter.getAd(index).content);
					adIntent.putExtra("videoSize", adapter.getAd(index).videoSize);
					adIntent.putExtra("pull_time", adapter.getAd(index).pull_time);
					adIntent.putExtra("address", adapter.getAd(index).address);
					adIntent.putExtra("telNumber", adapter.getAd(index).tel);
					adIntent.putExtra("storeLon", adapter.getAd(index).storeLon);
					adIntent.putExtra("storeLat", adapter.getAd(index).storeLat);

					adIntent.putExtra("type",adapter.getAd(index).type);
					adIntent.putExtra("second_type", adapter.getAd(index).secondtype);
					adIntent.putExtra("has_intent_user", adapter.getAd(index).has_intent_user);
					adIntent.putExtra("intent_number", adapter.getAd(index).intent_number);
					// The video screen's first image is the poster, when one is set.
					if(!TextUtils.isEmpty(adapter.getAd(index).poster) ){

						adIntent.putExtra("firstImg", adapter.getAd(index).poster);
					}
					startActivityForResult(adIntent, 12);
				}else {
					Intent adIntent=new Intent(AdSearchActivity.this, AdDetailActivity.class);
					adIntent.putExtra("ad_id", adapter.getAd(index).ad_id);
					adIntent.putExtra("ad_own_user_id", adapter.getAd(index).user_id);
					adIntent.putExtra("nickname", adapter.getAd(index).nickname);
					adIntent.putExtra("comment_number", adapter.getAd(index).comment_number);
					adIntent.putExtra("title", adapter.getAd(index).title);
					adIntent.putExtra("clicks", adapter.getAd(index).clicks);
					adIntent.putExtra("content", adapter.getAd(index).content);
					adIntent.putExtra("pull_time", adapter.getAd(index).pull_time);
					adIntent.putExtra("address", adapter.getAd(index).address);
					adIntent.putExtra("telNumber", adapter.getAd(index).tel);
					adIntent.putExtra("photos", adapter.getAd(index).photos);
					adIntent.putExtra("imagewhs", adapter.getAd(index).imagewhs);

					adIntent.putExtra("storeLon", adapter.getAd(index).storeLon);
					adIntent.putExtra("storeLat", adapter.getAd(index).storeLat);
					adIntent.putExtra("type", adapter.getAd(index).type);
					adIntent.putExtra("second_type", adapter.getAd(index).secondtype);
					adIntent.putExtra("has_intent_user", adapter.getAd(index).has_intent_user);
					adIntent.putExtra("intent_number", adapter.getAd(index).intent_number);

					// Photos are a comma-separated list and the first entry becomes firstImg, e.g.
					// "a.jpg,b.jpg" gives "a.jpg".
					if(!TextUtils.isEmpty(adapter.getAd(index).photos) ){
						String[] photo = adapter.getAd(index).photos.split(",");
						adIntent.putExtra("firstImg", photo[0]);
					}
					startActivityForResult(adIntent, 12);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// A result without data, such as the picked screen closing without a choice, leaves the
		// current area and codes unchanged.
		if(data == null){
			return;
		}
		if(requestCode == REQUEST_AREA && data != null){
			hasAreaSelection=true;
			// Expected to hold maps with "name" and "code", ordered province, city, district,
			// town; entries after index 3 are ignored. Clearing areaCodes first means a shorter
			// choice leaves no stale deeper codes.
			areaList=(ArrayList)data.getExtras().get("nameAndCode");
			areaCodes.clear();
			Log.i("firstName", areaCodes.toString());
			Log.i("firstName", areaList.toString());
			String name="";
			for(int i=0;i<areaList.size();i++){
				// name is overwritten on each pass, so the label shows only the last level plus a
				// space: [province, city] gives "city ". An empty list sets the label to "".
				name=areaList.get(i).get("name")+" ";
				if(i == 0){
					areaCodes.put("provinceName",areaList.get(i).get("name"));
					areaCodes.put("provinceCode",areaList.get(i).get("code"));
				}
				if(i == 1){
					areaCodes.put("cityName",areaList.get(i).get("name"));
					areaCodes.put("cityCode",areaList.get(i).get("code"));
				}
				if(i == 2){
					areaCodes.put("districtName",areaList.get(i).get("name"));
					areaCodes.put("districtCode",areaList.get(i).get("code"));
				}
				if(i == 3){
					areaCodes.put("townName",areaList.get(i).get("name"));
					areaCodes.put("townCode",areaList.get(i).get("code"));
				}
			}
			locationText.setText(name);
		}
	}

	//开始启动动画
	public void startLoadingAnimation(){
		//滚来滚去的动画
		Animation translateAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.loading);
		// The 2000 ms duration overrides the resource's, and the animation repeats until a
		// callback in loadAds calls clearAnimation.
		translateAnimation.setDuration(2000);
		//保存最后一帧
		translateAnimation.setFillAfter(true);
		//永远保持动画
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateBlock.setAnimation(translateAnimation);
		translateAnimation.start();
	}
	/**
	 * 加载广告内容
	 */
	public void loadAds(final boolean isLoadMore){
		Log.i("keyword", keyword);
		// A second call while a request is in flight is dropped, and the loading bar is not shown
		// again. A dropped or failed load-more takes its page step back.
		if(isLoading){
			if(isLoadMore){
				pageIndex--;
				isLoadingMore=false;
			}
			return;
		}
		// Only a fresh search shows the full-screen loading bar; load-more pages load without it.
		if(!isLoadMore){
			loadingBar.setVisibility(View.VISIBLE);
			startLoadingAnimation();
		}
		isLoading=true;
		int network = NetworkUtils.checkNetwork(getApplicationContext());
		// Codes 1, 2 and 3 from checkNetwork are treated as connected; any other value shows the
		// offline layout, clears the flags and steps a load-more page back.
		if(network == 1 || network == 2){
			networkOffLayout.setVisibility(View.GONE);
			hasNoNetwork=false;
		}else if(network == 3){
			networkOffLayout.setVisibility(View.GONE);
			hasNoNetwork=false;
		}else {
			networkOffLayout.setVisibility(View.VISIBLE);
			isLoading=false;
			if(isLoadMore){
				pageIndex--;
			}
			isLoadingMore=false;
			hasNoNetwork=true;
			return;
		}
		String url= ConstantValue.serverUrl+"/ad/getAds.do";
		MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		String method;
		String provinceCode;
		String cityCode;
		String districtCode;
		// "-1" is sent for every area level with no known code.
		String townCode="-1";
		Log.i("handSet","" + hasAreaSelection);
		// Location mode prefers "latestadcode" and falls back to "lastadcode". Province and city
		// codes come from the prefix: "123456" gives province "120000000", city "123400000" and
		// district "123456". A non-empty stored code needs at least four characters for the
		// substrings.
		if(!hasAreaSelection){
			method="location";
			String lastadcode = SpUtils.getString(getApplicationContext(), "latestadcode", "");
			districtCode=lastadcode;
			provinceCode=townCode;
			cityCode=townCode;
			if (lastadcode.equals("")) {
				lastadcode= SpUtils.getString(getApplicationContext(), "lastadcode", "");
				if (lastadcode.equals("")) {
					districtCode = townCode;
				} else {
					provinceCode = lastadcode.substring(0, 2) + "0000000";
					cityCode = lastadcode.substring(0, 4) + "00000";
					districtCode = lastadcode;
				}
			} else {
				provinceCode = lastadcode.substring(0, 2) + "0000000";
				cityCode = lastadcode.substring(0, 4) + "00000";
				districtCode = lastadcode;
			}
			// The stored town code is used when present; otherwise "-1" stays.
			townCode= SpUtils.getString(getApplicationContext(),"towncode",townCode);
		}else {
			method="handset";
			provinceCode = areaCodes.get("provinceCode") == null ? "-1" : areaCodes.get("provinceCode");
			cityCode = areaCodes.get("cityCode") ==null ? "-1" : areaCodes.get("cityCode");
			districtCode = areaCodes.get("districtCode") ==null ? "-1" : areaCodes.get("districtCode");
			townCode = areaCodes.get("townCode") ==null ? "-1" : areaCodes.get("townCode");
		}

		// All values go as text form fields; pageIndex is the value after any scroll increment.
		multipartBodyBuilder.addFormDataPart("method",method)
													.addFormDataPart("pageIndex",String.valueOf(pageIndex))
													.addFormDataPart("pageSize",String.valueOf(pageSize))
													.addFormDataPart("provinceCode",provinceCode)
													.addFormDataPart("cityCode",cityCode)
													.addFormDataPart("districtCode",districtCode)
													.addFormDataPart("townCode",townCode)
													.addFormDataPart("keyword", keyword);
			// Created on the first request and reused for later pages.
			if(okHttpUtil == null){
				okHttpUtil = new OkHttpUtil(this);
			}
			okHttpUtil.postForm(url, multipartBodyBuilder, new OkHttpUtil.HttpCallBack(this) {
				@Override
				public void onStartRequest() {
					Log.i("start", "开始请求");
				}

				@Override
				public void onError(String error) {
					// A failure hides the bar, clears both flags and steps a load-more page back
					// so the next scroll retries the same page.
					loadingBar.setVisibility(View.GONE);
					isLoading=false;
					if(isLoadMore){
						pageIndex--;
					}
					isLoadingMore=false;
					translateBlock.clearAnimation();
				}

				@Override
				public void onSuccessData(String data) {
					// Flags are cleared before the response is handled, so a scroll during
					// handling can start the next page.
					isLoading=false;
					isLoadingMore=false;
					handleAdResponse(data, isLoadMore);
					translateBlock.clearAnimation();
				}
			});
		}
	//处理获得的广告内容
	public void handleAdResponse(String data,boolean isLoadMore){
		// Gson parses the body into AdResult. On a fresh search a new adapter is set over ads and
		// the no-result message shows when nothing came back; a null result leaves the list empty
		// without that message. On load-more only a non-empty page is appended, and an empty page
		// leaves pageIndex advanced.
		loadingBar.setVisibility(View.GONE);
		noSearchDataLayout.setVisibility(View.GONE);
		adResult=gson.fromJson(data, AdResult.class);
		if(!isLoadMore){
			adapter=new AdAdapter();
			if(adResult != null) {
				ads.addAll(adResult.data);
				if(ads.size() == 0){
					noSearchDataLayout.setVisibility(View.VISIBLE);
				}
			}
			adListView.setAdapter(adapter);
		}else {
			if(adResult.data.size() > 0){
				ads.addAll(adResult.data);
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Reads the activity's ads list directly and uses positions as item ids, which the click
	 * listener relies on.
	 */
	class AdAdapter extends BaseAdapter {
		@Override
		public Object getItem(int position) {
			return getAd(position);
		}

		@Override
		public int getCount() {
			return ads.size();
		}

		public AdResult.Ad getAd(int position){
			return ads.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Only the thumbnail is cached in the holder; every other view is looked up again on
			// each call.
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = View.inflate(getApplicationContext(), R.layout.lv_ad, null);
				viewHolder.thumbnail = (ImageView) view.findViewById(R.id.iv_ad_thrum);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			LinearLayout hasImageLayout=(LinearLayout) view.findViewById(R.id.ll_has_image);

			LinearLayout hasNoImageLayout=(LinearLayout) view.findViewById(R.id.ll_has_no_image);

			AdResult.Ad ad = ads.get(i);
			TextView contentTitle = (TextView) view.findViewById(R.id.tv_ad_title);
			TextView contentSummary = (TextView) view.findViewById(R.id.tv_ad_content);
			TextView author = (TextView) view.findViewById(R.id.tv_author);
			TextView time = (TextView) view.findViewById(R.id.tv_time);
			TextView clicks = (TextView) view.findViewById(R.id.tv_clicks);

			ImageView playIcon=(ImageView) view.findViewById(R.id.iv_play);
			TextView videoTime=(TextView) view.findViewById(R.id.tv_video_time);

			TextView contentTitle2 = (TextView) view.findViewById(R.id.tv_ad_title2);
			TextView contentSummary2 = (TextView) view.findViewById(R.id.tv_ad_content2);
			TextView author2 = (TextView) view.findViewById(R.id.tv_author2);
			TextView time2 = (TextView) view.findViewById(R.id.tv_time2);
			TextView clicks2 = (TextView) view.findViewById(R.id.tv_clicks2);

			// Text size preference 1 gives 20/18 sp and 2 gives 22/20 sp for title/summary; 0 or
			// any other value keeps the layout's sizes.
			int textSize= SpUtils.getInt(getApplicationContext(),"textsizeposition",0);
			if(textSize == 1){
				contentTitle.setTextSize(20);
				contentTitle2.setTextSize(20);

				contentSummary.setTextSize(18);
				contentSummary2.setTextSize(18);
			}else if(textSize == 2){
				contentTitle.setTextSize(22);
				contentTitle2.setTextSize(22);

				contentSummary.setTextSize(20);
				contentSummary2.setTextSize(20);
			}

			// Video rows always use the image layout, with the play icon and the duration from
			// videot formatted by ParseTime.
			if(ad.mediatype != null &&  ad.mediatype == 1){
				// the view id remembers which position's thumbnail is already loaded
				if(i != viewHolder.thumbnail.getId()) {
					Glide.with(getApplicationContext())
							.load(ConstantValue.serverUrl+"/"+ad.thumbnail)
							.skipMemoryCache(true)
							.placeholder(R.drawable.xgg)
							.into(viewHolder.thumbnail);
					// Recording the position in the view id makes a recycled view reload only when
					// it now shows a different position.
					viewHolder.thumbnail.setId(i);
				}
				playIcon.setVisibility(View.VISIBLE);
				videoTime.setText(ParseTime.secondToTime(ad.videot));
				videoTime.setVisibility(View.VISIBLE);

				hasImageLayout.setVisibility(View.VISIBLE);
				hasNoImageLayout.setVisibility(View.GONE);
				contentTitle.setText(ad.title);
				// The two longer patterns run first so their marker text is removed whole; running
				// the lone "|ggxm|" pass first would leave the "xggimagedxc" parts in the summary.
				contentSummary.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "")
						.replaceAll("\\|ggxm\\|xggimagedxc", "")
						.replaceAll("\\|ggxm\\|", ""));
				author.setText(ad.nickname);
				time.setText(ParseTime.parseTime(ad.pull_time));
				clicks.setText("浏览" + ad.clicks + "次");
			}else {
				// Non-video ads with a photos value use the image layout; when photos is null the
				// text-only layout and its second set of views are used.
				if(ad.photos != null){
					hasImageLayout.setVisibility(View.VISIBLE);
					hasNoImageLayout.setVisibility(View.GONE);
					if(i != viewHolder.thumbnail.getId()) {
						Glide.with(getApplicationContext())
								.load(ConstantValue.serverUrl+"/"+ad.thumbnail)
								.skipMemoryCache(true)
								.placeholder(R.drawable.xgg)
								.into(viewHolder.thumbnail);
						viewHolder.thumbnail.setId(i);
					}
					contentTitle.setText(ad.title);
					contentSummary.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "")
							.replaceAll("\\|ggxm\\|xggimagedxc", "")
							.replaceAll("\\|ggxm\\|", ""));
					author.setText(ad.nickname);
					time.setText(ParseTime.parseTime(ad.pull_time));
					clicks.setText("浏览"+ad.clicks+"次");
				}else {
					hasImageLayout.setVisibility(View.GONE);
					hasNoImageLayout.setVisibility(View.VISIBLE);
					contentTitle2.setText(ad.title);
					contentSummary2.setText(ad.content.replaceAll("xggimagedxc\\|ggxm\\|", "")
							.replaceAll("\\|ggxm\\|xggimagedxc", "")
							.replaceAll("\\|ggxm\\|", ""));
					author2.setText(ad.nickname);
					time2.setText(ParseTime.parseTime(ad.pull_time));
					clicks2.setText("浏览"+ad.clicks+"次");
				}
				// Hidden for every non-video row because a recycled view may still show a video
				// row's icon and duration.
				playIcon.setVisibility(View.GONE);
				videoTime.setVisibility(View.GONE);
			}
			return view;
		}
		/**
		 * Holds only the thumbnail, whose view id also serves as the marker of the last loaded
		 * position.
		 */
		public class ViewHolder {
			public ImageView thumbnail;
		}
	}
}
