/*
 * Shows one ad's detail page in a WebView with a paged comment list below it. Posting, deleting
 * and liking comments, collecting the ad and following the store are each sent as a multipart form
 * POST through one OkHttpUtil that is created on first use. onCreate runs initViews, initListeners
 * and initData in that order, because the later two use the views found by the first. Comment
 * paging begins only when the page finishes loading, and the list's scroll listener asks for
 * further pages; the loadingComments and noMoreComments flags guard both paths. The comments list
 * is shared by the adapter, the network callbacks and the replies-screen result, which all change
 * it in place and then refresh the adapter.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.entity.CommentResult;
import com.torsaren.miaoxiaoguanggao.utils.AndroidToJs;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class AdDetailActivityVideo extends AppCompatActivity {

    WebView webView;
    RelativeLayout progressLayout;
    ImageView iconView;
    TextView nicknameView;
    /**
     * Read from the "ad_id" extra and sent in the page URL and most form posts; the value
     * "offline" sends the user to login instead of loading anything.
     */
    String adId;
    AdDetail adDetail;

    private List<Comment2> comments;
    private String userId;

    private FrameLayout commentsContainer;
    private ListView commentList;
    private CommentAdapter commentAdapter;
    private TextView commentsTab;
    private TextView collectView;
    private TextView commentNumberView;

    private EditText commentInput;
    private TextView publishView;
    private OkHttpUtil httpUtil;
    /**
     * Starts as "" but initData overwrites it with the "ad_own_user_id" extra; showUserInfo
     * compares it with userId, and it is sent as store_id.
     */
    private String storeId = "";
    private TextView concernView;
    private int loadedCount = 0;
    private int pageCount = 0;
    /**
     * True while a getComments request is in flight; loadComments returns at once while it is set,
     * and both callbacks clear it so the next page can be asked for.
     */
    private boolean loadingComments = false;
    /**
     * Set once a comments response carries null data, which stops scroll paging; nothing here
     * clears it again.
     */
    private boolean noMoreComments = false;
    private Gson gson = new Gson();
    /**
     * Adapter positions liked during this visit, used to pick the filled icon. It is cleared
     * whenever a comment is inserted or removed, because every later position shifts.
     */
    private List<Integer> goodCommentPositions = new ArrayList<>();
    /**
     * Page numbers start at 1. The scroll listener increments this before loading, and onError
     * steps it back, so a failed page is requested again on the next idle scroll.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    private LinearLayout userLayout;
    private LinearLayout methodLayout;
    private LinearLayout inputContainer;
    private LinearLayout rootLayout;
    RelativeLayout backLayout;
    private SharedPreferences preferences;
    private String userNickname;
    private TextView shareView;
    private String nickname;
    private FrameLayout unusedFrame;
    private TextView holderLineView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail_video);
        // The view lookups must come first, since the listeners and initData call methods on those
        // views straight away.
        initViews();
        initListeners();
        initData();
    }

    public void initViews(){
        rootLayout = findViewById(R.id.ll_root);
        backLayout = findViewById(R.id.rl_back);
        progressLayout = findViewById(R.id.rl_progress);
        commentInput = findViewById(R.id.ed_comment);
        // Turning off single-line mode and horizontal scrolling makes long comments wrap, and the
        // box grows to at most five visible lines.
        commentInput.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentInput.setSingleLine(false);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(5);
        methodLayout = findViewById(R.id.ll_method);
        publishView = findViewById(R.id.tv_publish);
        commentList = findViewById(R.id.lv_ad_comments);
        commentsTab = findViewById(R.id.tv_comments);
        collectView = findViewById(R.id.tv_collect);
        concernView = findViewById(R.id.tv_concern);
        commentNumberView = findViewById(R.id.tv_comment_number);
        shareView = findViewById(R.id.tv_share);
        holderLineView = findViewById(R.id.tv_holder_line);
        inputContainer = findViewById(R.id.ll_input_container);
        userLayout = findViewById(R.id.ll_user);
        commentsContainer = findViewById(R.id.fl_comments);
    }

    public void initListeners(){
        // While the soft keyboard is up, the action row is swapped for the publish button on a
        // grey input bar; when it goes down, the layout switches back.
        new CommonUtils().initKeyboardListener(rootLayout, this, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                methodLayout.setVisibility(View.GONE);
                publishView.setVisibility(View.VISIBLE);
                inputContainer.setBackgroundColor(getResources().getColor(R.color.eee));
            }

            @Override
            public void down() {
                inputContainer.setBackgroundColor(getResources().getColor(R.color.white_background));
                methodLayout.setVisibility(View.VISIBLE);
                publishView.setVisibility(View.GONE);

                // Dropping focus on hide stops the cursor staying in the box once the keyboard is
                // gone.
                commentInput.clearFocus();
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // This only warns, with a toast on every change once the text reaches 240 characters;
            // it does not cut the text.
            if (charSequence.length() >= 240)
                Toast.makeText(getApplicationContext(), "最多可输入240字", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publishComment();
            }
        });

        commentsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting defers the jump until the list has finished any pending layout, then
                // selects adapter position 1.
                commentList.post(new Runnable() {
                    @Override
                    public void run() {
                        commentList.setSelection(1);
                    }
                });
            }
        });

        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectAd();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens CheckImagesActivity with no extras.
                Intent intent = new Intent(AdDetailActivityVideo.this, CheckImagesActivity.class);
                startActivity(intent);
            }
        });

    }

    public void initData() {
        // Empty when no user is stored; every action method checks for empty and asks the user to
        // log in.
        userId = SpUtils.getString(this, "userid", "");
        this.preferences = getSharedPreferences("client_preferences", MODE_PRIVATE);
        Intent intent = getIntent();
        adId = intent.getStringExtra("ad_id");
        storeId = intent.getStringExtra("ad_own_user_id");
        nickname = intent.getStringExtra("nickname");
        // Defaults to 0 when the extra is missing. INVISIBLE, rather than GONE, hides the badge
        // but keeps its space in the layout.
        int commentnumber = intent.getIntExtra("comment_number", 0);
        Log.i("comment_number", commentnumber + "");
        if(commentnumber == 0){
            commentNumberView.setVisibility(View.INVISIBLE);
        }else{
            commentNumberView.setText(commentnumber + "");
        }

        String str = intent.getStringExtra("fromnotice");
        // The "offline" value redirects to login and returns before the WebView is set up, so no
        // request is made for it.
        if(adId.equals("offline")){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Only when opened from a notification with "todetail" is the push reported back through
        // acceptPushAd.
        if(str != null && str.equals("todetail")){
            acceptPushAd(adId);
        }

        webView = findViewById(R.id.mwebview);
        // Loads the server's ad info page for this ad_id.
        webView.loadUrl(ConstantValue.serverUrl + "/mobile/checkAdInfo.do?ad_id="+adId);

        webView.getSettings().setJavaScriptEnabled(true);
        // exposed to the page's scripts as "Android"
        webView.addJavascriptInterface(new AndroidToJs(this),"Android");
        // The client hides the spinner, starts comment loading and controls navigation from the
        // page.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                // Comments are loaded only after the page is done, so the first page (pageIndex 1)
                // appears under the rendered ad.
                progressLayout.setVisibility(View.INVISIBLE);
                loadComments();

                // Runs after load because it calls a function defined by the page's own script.
                setMobileWidth();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // Returning true for every URL stops the WebView navigating by itself. Only tel:
                // links go anywhere, handed to the system through ACTION_VIEW; all other links are
                // ignored.
                if(s.startsWith("tel:")){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(intent);
                }
                return true;
            }
        });

        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Fetches the next page when scrolling stops within six rows of the end, no load
                // is running, more pages may exist and the list is not at its top. With 20 rows,
                // for example, the last visible position must be at least 14.
                if(i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& commentList.getLastVisiblePosition() >= commentList.getCount() - 6 && !loadingComments && commentList.getFirstVisiblePosition() != 0 && !noMoreComments){
                    pageIndex++;
                    loadComments();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d("position", position + "");
                // Tapping a comment row opens its replies screen, just as the replies label does.
                openReplies(position);
            }
        });
    }

    public void setMobileWidth(){

        //需要网页跟着手机走
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Converts the screen width to density-independent units; for example, 1080 px at density
        // 3.0 gives 360.0, passed as the string '360.0'.
        float mobileWidth = dm.widthPixels/dm.density;
        Log.i("width", mobileWidth + "");
        // The javascript: URL runs initMobileWidth inside the already loaded page instead of
        // navigating.
        webView.loadUrl("javascript:initMobileWidth('"+mobileWidth+"')");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("newCondfg", "2");
        // In landscape the window goes fullscreen and the comment input and publish button are
        // hidden; portrait restores both. Android calls this instead of recreating the activity
        // only for changes the activity declares it handles.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            inputContainer.setVisibility(View.GONE);
            publishView.setVisibility(View.GONE);
            System.out.println("-----------------onConfigurationChanged--------->:1");
        }else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            System.out.println("-----------------onConfigurationChanged--------->:2");
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            inputContainer.setVisibility(View.VISIBLE);
            publishView.setVisibility(View.VISIBLE);

        }

        if (newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_NO){
        }else if(newConfig.hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES){
        }
        super.onConfigurationChanged(newConfig);
    }

    public void showUserInfo(){
        Log.i("name", "hah");
        // The store's icon is fetched by storeId with both the memory and disk cache skipped, so a
        // changed icon is always fetched again.
        Glide.with(this.getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/"+ storeId +".png")
                .asBitmap()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.xgg)
                .into(iconView);
        nicknameView.setText(nickname != null ? nickname : "");

        //关注按钮
        if(!storeId.equals(userId)){
            // The follow button stays hidden when the ad belongs to the current user.
            concernView.setVisibility(View.VISIBLE);
        }
    }

    public void loadComments(){
        // This guard stops a scroll event and onPageFinished from requesting the same page twice
        // at once.
        if(loadingComments){
            return;
        }
        loadingComments = true;
        String url = ConstantValue.serverUrl + "/ad/getComments.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeId);
        // pageIndex counts from 1; the server returns at most pageSize comments for that page.
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));

        // One OkHttpUtil is made on first use and then shared by every request method below.
        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                // Undoes the scroll listener's increment; pageIndex never drops below 1.
                if(pageIndex > 1){
                    pageIndex--;
                }
                loadingComments = false;
            }

            @Override
            public void onSuccessData(String body) {
                // The response is applied before the flag clears, so a scroll cannot start the
                // next page while this one is still being added.
                handleCommentsResponse(body);
                loadingComments = false;
            }
        });
    }

    public void handleCommentsResponse(String res){
        // A null or empty body skips parsing, but the adapter is still told to refresh.
        if(res != null && !res.equals("")) {
            CommentResult commentResult = gson.fromJson(res, CommentResult.class);
            // Each page response can only switch the collect and follow buttons to their selected
            // look; it never switches them back.
            if(commentResult.isCollected == 1){
                collectView.setBackground(getDrawable(R.drawable.collect_selected));
            }
            if(commentResult.isConcerned == 1){
                concernView.setBackground(getDrawable(R.drawable.shape_corner));
                concernView.setText("已关注");
            }
            // Only null data marks the end. An empty but non-null list, such as [], adds nothing
            // and leaves paging on.
            if(commentResult.data != null){
                comments.addAll(commentResult.data);
            }else {
                noMoreComments = true;
            }
        }
        commentAdapter.notifyDataSetChanged();
    }

    public void acceptPushAd(String adId){
        // Without a logged-in user, a toast is shown on the UI thread and nothing is sent.
        if(TextUtils.isEmpty(userId)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        String url = ConstantValue.serverUrl + "/acceptpush/acceptPushAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        // Both outcomes are discarded; the request only reports to the server that this ad was
        // opened.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccessData(String body) {

            }
        });
    }

    public void publishComment(){
        // The text is sent as typed; only a fully empty box is rejected below, and login is
        // checked first.
        String content = commentInput.getText().toString();
        // The nickname is read again on each publish, so a rename since the screen opened is
        // picked up.
        userNickname = SpUtils.getString(this, "nickname", "");

        if(TextUtils.isEmpty(userId)){
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(content)){
            return;
        }

        String url = ConstantValue.serverUrl + "/ad/publishAdComment.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("content", content);
        builder.addFormDataPart("nickname", userNickname);

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String body) {
                CommentResult commentResult = gson.fromJson(body, CommentResult.class);
                // The server returns the new comment as the first element of data. It goes in at
                // the top, which shifts every row, so the liked-position list is reset.
                comments.add(0, commentResult.data.get(0));
                goodCommentPositions.clear();
                commentAdapter.notifyDataSetChanged();

                CommonUtils.hiddenKeyBoard(AdDetailActivityVideo.this, commentInput);
                // The input is cleared only after a successful publish, so failed text stays for a
                // retry.
                commentInput.setText("");
            }
        });
    }

    public void deleteComment(final int position){
        if(TextUtils.isEmpty(userId)){
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        String url = ConstantValue.serverUrl + "/ad/deleteAdComment.do";
        // Captured before the request so the success callback removes this exact object; by then
        // the list may have shifted and position may point at another comment.
        final Comment2 deletedComment = comments.get(position);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        // Of the comment actions, only delete also sends the stored login token.
        builder.addFormDataPart("token", SpUtils.getString(this, "token", ""));

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccessData(String body) {
                BaseResult baseResult = gson.fromJson(body, BaseResult.class);
                // Status -1 shows the server's message and keeps the comment; any other status, or
                // a null result, removes it locally.
                if(baseResult != null && baseResult.status == -1){
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                comments.remove(deletedComment);
                goodCommentPositions.clear();
                commentAdapter.notifyDataSetChanged();
            }
        });
    }

    public void openReplies(int position){
        Intent replies = new Intent(this, AdDetailReplysActivity.class);
        Bundle bundle = new Bundle();
        // The comment is serialized under "comment" inside a "commentBundle" bundle;
        // onActivityResult reads the same keys back.
        bundle.putSerializable("comment", comments.get(position));
        replies.putExtra("commentBundle", bundle);
        startActivityForResult(replies, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 2 means the replies screen sent back an updated comment. It is matched by
        // comment_id because the returned copy is a separate object, and only the like count and
        // like flag are copied over.
        if(resultCode == 2){
            Comment2 comment = (Comment2)data.getBundleExtra("commentBundle").getSerializable("comment");
            for(int i = 0; i < comments.size(); i++){
                if(comment.comment_id.equals(comments.get(i).comment_id)){
                    comments.get(i).goodnumber = comment.goodnumber;
                    comments.get(i).isAddGood = comment.isAddGood;
                }
            }

            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The callback lets the tapped row update its own views once the server answers.
     */
    public void likeComment(final int position, final LikeCallback callback){
        if(TextUtils.isEmpty(userId)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        String url = ConstantValue.serverUrl + "/ad/addGood.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("user_id", userId);

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String body) {
                BaseResult result = gson.fromJson(body, BaseResult.class);
                // The server toggles the like. Status 1 means now liked, 2 means now unliked, and
                // any other status shows the server's message unchanged.
                if(result.status == 1){
                    callback.onLiked();
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }else if(result.status == 2){
                    callback.onUnliked();
                }else{
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void collectAd(){
        if(TextUtils.isEmpty(userId)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        String url = ConstantValue.serverUrl + "/ad/collectAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("ad_id", adId);

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String body) {
                BaseResult result = gson.fromJson(body, BaseResult.class);
                // The server toggles collection: 2 restores the normal icon, 1 shows the selected
                // icon with the server's message, and anything else only shows the message.
                if(result.status == 2){
                    collectView.setBackground(getDrawable(R.drawable.collect_normal));
                }else if(result.status == 1){
                    collectView.setBackground(getDrawable(R.drawable.collect_selected));
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStartRequest() {
                // A toast asking the user to check network settings appears when
                // NetworkUtils.checkNetwork returns 0.
                if(NetworkUtils.checkNetwork(AdDetailActivityVideo.this) == 0) {
                    Toast.makeText(AdDetailActivityVideo.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void concernStore(){
        if(TextUtils.isEmpty(userId)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        String url = ConstantValue.serverUrl + "/concern/concernStore.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeId);

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String body) {
                BaseResult result = gson.fromJson(body, BaseResult.class);
                // Follow is toggled on the server: 2 resets the button to the blue unfollowed
                // style and label, 1 shows the followed style, label and server message.
                if(result.status == 2){
                    concernView.setBackground(getDrawable(R.drawable.shape_corner_blue));
                    concernView.setText("关注");
                }else if(result.status == 1){
                    concernView.setBackground(getDrawable(R.drawable.shape_corner));
                    concernView.setText("已关注");
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStartRequest() {
                if(NetworkUtils.checkNetwork(AdDetailActivityVideo.this) == 0) {
                    Toast.makeText(AdDetailActivityVideo.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Lets likeComment report the server's toggle result back to the row that started it.
     */
    public abstract static class LikeCallback{

        public abstract void onLiked();

        public abstract void onUnliked();

    }

    /**
     * Reads the activity's comments list directly, so every change to that list needs
     * notifyDataSetChanged; item ids are simply positions.
     */
    public class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return getComment(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public Comment2 getComment(int position){
            return comments.get(position);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Rows are inflated only when no recycled view is given, so every text, icon and
            // listener below is set again each time to overwrite a reused row's old state.
            if(view == null){
                view = View.inflate(AdDetailActivityVideo.this, R.layout.ad_comments, null);
            }

            TextView contentView = view.findViewById(R.id.tv_reply);
            TextView userNicknameView = view.findViewById(R.id.tv_nickname);
            TextView dateView = view.findViewById(R.id.tv_date);
            MyCornerImageview commentIconView = view.findViewById(R.id.iv_icon);
            TextView goodView = view.findViewById(R.id.tv_remove);
            TextView repliesView = view.findViewById(R.id.tv_replys);
            final TextView goodNumberView = view.findViewById(R.id.tv_goodnumber);
            final ImageView commentgoodView = view.findViewById(R.id.iv_good);

            contentView.setText(comments.get(position).content);
            contentView.setMaxLines(5);

            // A missing nickname falls back to a fixed prefix followed by the user_id.
            userNicknameView.setText(TextUtils.isEmpty(comments.get(position).nickname) ? "小广告"+comments.get(position).user_id : comments.get(position).nickname);
            dateView.setText(ParseTime.parseTime(comments.get(position).addtime));
            // A like count of zero shows as blank rather than "0".
            goodNumberView.setText(comments.get(position).goodnumber == 0 ? "" : comments.get(position).goodnumber + "");
            // The tv_remove view works as the delete button and appears only on the user's own
            // comments. Its listener is removed otherwise, so a recycled row cannot delete someone
            // else's comment.
            if(comments.get(position).user_id.equals(userId)){
                goodView.setVisibility(View.VISIBLE);
                goodView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteComment(position);
                    }
                });
            }else{
                goodView.setVisibility(View.GONE);
                goodView.setOnClickListener(null);
            }

            //判断该评论是否被点过了
            boolean isPositionRecord = false;
            // Linear scan of positions liked in this visit, used to choose between the plain and
            // filled icons.
            for(int i = 0; i < goodCommentPositions.size(); i++){
                if(position == goodCommentPositions.get(i)){
                    isPositionRecord = true;
                }
            }

            if(!isPositionRecord){
                commentgoodView.setImageDrawable(getDrawable(R.drawable.good));
            }else {
                commentgoodView.setImageDrawable(getDrawable(R.drawable.good2));
            }
            // The server's isAddGood flag wins over the local record and forces the filled icon.
            if(comments.get(position).isAddGood == 1){
                commentgoodView.setImageDrawable(getDrawable(R.drawable.good2));
            }

            //用户点击点赞
            commentgoodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's views and the comment model are updated together, so a count of 4
                    // shows 5 after a like and the model agrees when the row is redrawn.
                    likeComment(position, new LikeCallback() {
                        @Override
                        public void onLiked() {
                            commentgoodView.setImageDrawable(getDrawable(R.drawable.good2));
                            goodNumberView.setText(String.valueOf(comments.get(position).goodnumber + 1));
                            comments.get(position).goodnumber = comments.get(position).goodnumber + 1;
                            comments.get(position).isAddGood = 1;

                            goodCommentPositions.add(position);
                        }

                        @Override
                        public void onUnliked() {
                            commentgoodView.setImageDrawable(getDrawable(R.drawable.good));
                            goodNumberView.setText(String.valueOf(comments.get(position).goodnumber - 1));
                            comments.get(position).goodnumber = comments.get(position).goodnumber - 1;
                            comments.get(position).isAddGood = 0;

                            // Wrapping in Integer makes this remove the matching value;
                            // remove(int) would remove by index.
                            goodCommentPositions.remove(Integer.valueOf(position));
                        }
                    });
                }
            });

            // The replies label adds the reply count and a suffix only when the count is nonzero.
            repliesView.setText("回复" + (comments.get(position).commentnumber == 0 ? "" : comments.get(position).commentnumber + "次"));
            repliesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReplies(position);
                }
            });

            // Commenter icons are keyed by user_id and, unlike the store icon, use Glide's default
            // caching.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/"+ comments.get(position).user_id +".png").asBitmap().placeholder(R.drawable.xgg).into(commentIconView);

            return view;
        }
    }
}
