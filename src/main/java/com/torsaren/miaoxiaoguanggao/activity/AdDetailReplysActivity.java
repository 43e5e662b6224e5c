/*
 * Shows one ad comment with its replies: the user can like the comment or any reply, post and
 * delete their own replies, load more replies while scrolling, and open a report panel. The parent
 * comment arrives in the launching Intent, is drawn as the ListView header, and is handed back
 * with result code 2 on leaving, so its like state reaches the caller. Replies live in the
 * comments list: paging appends to it, publishing inserts at its top and deletion removes from it.
 * ReplyAdapter reads that list directly, and each change is followed by notifyDataSetChanged.
 * Every server call is a multipart form POST through one lazily created OkHttpUtil, carrying
 * user_id and token from preferences, and Gson parses the reply.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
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
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.entity.CommentResult;
import com.torsaren.miaoxiaoguanggao.fragment.ReportFragment;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class AdDetailReplysActivity extends AppCompatActivity {


    private TextView holderLine;//占位line

    private EditText commentInput;
    private TextView publishButton;
    private ListView replyList;

    /**
     * Created on first use, either by getHttpUtil or by the inline null check in each request
     * method, then reused for every POST.
     */
    private OkHttpUtil httpUtil;
    /**
     * Read once in onCreate from preferences; an empty userId means not logged in, which the like
     * and publish paths check before sending anything.
     */
    private String userId;
    private String token;
    /**
     * True from the moment loadReplys sends a page request until its callback runs, so scrolling
     * cannot send overlapping page requests.
     */
    private boolean isLoading = false;

    //分页
    private int pageIndex = 1;
    /**
     * Sent with every page request; pageIndex starts at 1, so the first request from onCreate asks
     * for page 1 of 10 replies.
     */
    private int pageSize = 10;
    /**
     * Backing list for ReplyAdapter, indexed by adapter position (the ListView header is not part
     * of it); paging appends, publishing inserts at index 0, deletion removes.
     */
    List<Comment2> comments = new ArrayList<>();
    /**
     * Set once a page response carries a null data field; after that the scroll listener stops
     * requesting pages.
     */
    private boolean noMoreData = false;
    /**
     * Adapter positions of replies liked during this session; getView consults it before the
     * isAddGood check.
     */
    private List<Integer> likedPositions = new ArrayList<>();//被点赞的item

    //布局
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout backLayout;
    private LinearLayout methodLayout;//输入方式
    private LinearLayout inputContainer;

    //report
    private FragmentManager fragmentManager;
    /**
     * Used only inside initReportFragment to attach the ReportFragment.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Container that slides in and out; it is assigned in initReportFragment, so showReportPanel
     * needs that call to have run.
     */
    private FrameLayout reportFrame;
    private FrameLayout placeholderLayout;
    private TextView reportButton;

    private ImageView goodIcon;
    private ReplyAdapter adapter;

    /**
     * The parent comment from the Intent; like taps on the header change its isAddGood and
     * goodnumber in place, and onBackPressed returns this same object.
     */
    public Comment2 comment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail_replys);

        // Requires the launching Intent to carry a Bundle under commentBundle with a Comment2
        // under comment; the header and every request read this object.
        Bundle commentBundle = getIntent().getBundleExtra("commentBundle");
        comment = (Comment2) commentBundle.getSerializable("comment");

        userId = SpUtils.getString(this, "userid", "");
        token = SpUtils.getString(this, "token", "");

        // initViews must come first: initListeners uses reportButton and the layouts it finds, and
        // the loadReplys callback calls notifyDataSetChanged on the adapter it creates.
        initViews();
        initListeners();
        loadReplys();
        initReportFragment();  //初始化举报碎片
    }

    @Override
    public void onBackPressed() {
        // Hands the possibly updated parent comment back under the same key it arrived with, using
        // result code 2, so the caller can refresh that comment's like icon and count.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comment);
        intent.putExtra("commentBundle", bundle);
        setResult(2, intent);
        finish();
    }

    /**
     * Lazily builds the shared client; the request methods repeat the same null check inline
     * instead of calling this.
     */
    public OkHttpUtil getHttpUtil() {
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        return httpUtil;
    }

    public void initViews() {
        rootLayout = findViewById(R.id.rl_root);
        backLayout = findViewById(R.id.rl_back);
        methodLayout = findViewById(R.id.ll_method);
        publishButton = findViewById(R.id.tv_publish);
        inputContainer = findViewById(R.id.ll_input_container);
        holderLine = findViewById(R.id.tv_holder_line);

        commentInput = findViewById(R.id.ed_comment);
        // Multi-line input that wraps instead of scrolling sideways, growing to five lines before
        // it scrolls.
        commentInput.setSingleLine(false);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(5);

        replyList = findViewById(R.id.lv_comment_reply);
        // The parent comment is drawn as a list header so it scrolls with the replies; it is
        // inflated with a null parent and added to the ListView below.
        View headerView = View.inflate(this, R.layout.ad_comment_reply, null);

        //Comment item
        TextView contentText = headerView.findViewById(R.id.tv_reply);
        TextView nicknameText = headerView.findViewById(R.id.tv_nickname);
        TextView addtimeText = headerView.findViewById(R.id.tv_date);
        MyCornerImageview iconView = headerView.findViewById(R.id.iv_icon);
        reportButton = headerView.findViewById(R.id.tv_report);
        TextView goodNumberTextView = headerView.findViewById(R.id.tv_goodnumber);
        goodIcon = headerView.findViewById(R.id.iv_good);

        // Preference 0 (the default) keeps the layout's text size, 1 gives 18sp and 2 gives 20sp;
        // any other value also keeps the layout size. Each reply row uses the same rule.
        int textSizePosition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
        if (textSizePosition == 1) {
            contentText.setTextSize(18);
        } else if (textSizePosition == 2) {
            contentText.setTextSize(20);
        }

        contentText.setText(comment.content);
        // An empty nickname falls back to 小广告 followed by the user id, e.g. user 42 shows 小广告42.
        nicknameText.setText(TextUtils.isEmpty(comment.nickname) ? ("小广告" + comment.user_id) : comment.nickname);
        addtimeText.setText(ParseTime.parseTime(comment.addtime));
        // A count of zero shows as an empty label rather than 0.
        goodNumberTextView.setText(comment.goodnumber == 0 ? "" : ("" + comment.goodnumber));

        // Added before setAdapter, so the ListView wraps the adapter. Positions passed to
        // ReplyAdapter count from the first reply, while getCount and visible positions on the
        // ListView include the header.
        replyList.addHeaderView(headerView);

        //自己的评论不可以举报
        if (comment.user_id.equals(userId)) {
            reportButton.setVisibility(View.GONE);
        }

        // isAddGood == 1 marks a comment the current user already liked; otherwise the layout's
        // default icon stays.
        if (comment.isAddGood == 1) {
            goodIcon.setImageDrawable(getDrawable(R.drawable.good3));
        }
        // The same request both likes and unlikes. The server's status decides which callback
        // runs, and that callback updates the icon, the flag and the count on comment, which
        // onBackPressed later returns.
        goodIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCommentGood(new AdDetailActivity.GoodCallback() {
                    @Override
                    public void onLiked() {
                        goodIcon.setImageDrawable(getDrawable(R.drawable.good3));
                        comment.isAddGood = 1;
                        comment.goodnumber += 1;
                        goodNumberTextView.setText("" + comment.goodnumber);
                    }

                    @Override
                    public void onUnliked() {
                        goodIcon.setImageDrawable(getDrawable(R.drawable.good1));
                        comment.isAddGood = 0;
                        comment.goodnumber -= 1;
                        goodNumberTextView.setText("" + comment.goodnumber);
                    }
                });
            }
        });


        // Avatars are fetched by user id from the server's upload folder; the xgg drawable shows
        // while the image loads.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + comment.user_id + ".png").asBitmap().placeholder(R.drawable.xgg).into(iconView);


        //Adapter
        adapter = new ReplyAdapter();
        replyList.setAdapter(adapter);

        // Paging is checked only when scrolling stops. Example: with the header and 10 replies,
        // getCount is 11, so a request is sent once the last visible position is 5 or more, no
        // load is running and the header has scrolled off (first visible position not 0). A list
        // that fits on screen therefore never pages.
        replyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (replyList.getLastVisiblePosition() >= (replyList.getCount() - 6) && !isLoading && replyList.getFirstVisiblePosition() != 0) {
                        if (!noMoreData) {
                            // pageIndex is advanced before the request, so loadReplys sends the
                            // next page number; isLoading blocks a second request until
                            // the request finishes.
                            pageIndex++;
                            loadReplys();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void initListeners() {
        final CommonUtils com = new CommonUtils();
        // When the keyboard comes up, the input-method row gives way to the publish button and the
        // input bar is tinted; when it goes down this is reversed and focus is cleared so the
        // field stops holding the cursor.
        com.initKeyboardListener(rootLayout, this, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                methodLayout.setVisibility(View.GONE);
                publishButton.setVisibility(View.VISIBLE);
                publishButton.setTextColor(getResources().getColor(R.color.xgg_base_color));
                inputContainer.setBackgroundColor(getResources().getColor(R.color.eee));
            }

            @Override
            public void down() {
                methodLayout.setVisibility(View.VISIBLE);
                publishButton.setVisibility(View.GONE);
                publishButton.setTextColor(getResources().getColor(R.color.color888));
                inputContainer.setBackgroundColor(getResources().getColor(R.color.white_background));
                commentInput.clearFocus();
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only warns: the toast shows on every change while the text is 240 characters or
                // longer, and nothing here trims the text.
                if (s.length() >= 240) {
                    Toast.makeText(getApplicationContext(), "最多可输入240字", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The back area goes through onBackPressed, so the parent comment is returned to the
        // caller the same way as with the system back key.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publish and report are both blocked until CommonUtils.checkLogin passes;
                // publishReply then checks userId again.
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    ToastUtil.show(getApplicationContext(), "请先登录");
                    return;
                }
                publishReply();
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    ToastUtil.show(getApplicationContext(), "请先登录");
                    return;
                }
                showReportPanel();
            }
        });
    }

    /**
     * 初始化举报碎片
     */
    public void initReportFragment() {
        // Places a new ReportFragment in the fragment_report container right away; the container's
        // visibility, toggled by showReportPanel and hideReportPanel, decides whether it is seen.
        fragmentManager = getSupportFragmentManager();
        ReportFragment reportFragment = new ReportFragment();
        reportFrame = (FrameLayout) findViewById(R.id.fragment_report);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_report, reportFragment);
        fragmentTransaction.commit();
    }

    public void showReportPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the panel up from one panel height below its place (Y fraction 1 to 0)
                // over 300 ms, and setFillAfter keeps it at the end position. Posting to the UI
                // thread lets this be called from any thread.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                translateAnimation.setDuration(300);
                translateAnimation.setFillAfter(true);
                reportFrame.startAnimation(translateAnimation);
                reportFrame.setVisibility(View.VISIBLE);
            }
        });

    }

    public void hideReportPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the panel down by its own height over 300 ms without keeping the end
                // state; GONE is set straight after the animation starts.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                translateAnimation.setDuration(300);
                translateAnimation.setFillAfter(false);
                reportFrame.startAnimation(translateAnimation);
                reportFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 点赞
     */
    public void addCommentGood(final AdDetailActivity.GoodCallback callback) {
        // Without a stored userId, only a login toast appears and no request is sent.
        if (TextUtils.isEmpty(userId)) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    //在这里提示用户登录
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }
        String url = ConstantValue.serverUrl + "/ad/addGood.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Identifies the parent comment; the server toggles the like for this user.
        builder.addFormDataPart("comment_id", comment.comment_id);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);

                // Status 1 means the comment is now liked and 2 that it is now unliked; any other
                // status shows the server's message and leaves the UI unchanged.
                if (baseResult.status == 1) {
                    callback.onLiked();
                } else if (baseResult.status == 2) {
                    callback.onUnliked();
                } else {
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), "点赞失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 点赞
     */
    public void addReplyGood(final int position, final AdDetailActivity.GoodCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    //在这里提示用户登录
                    Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            });

            return;
        }
        String url = ConstantValue.serverUrl + "/ad/addReplyGood.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The reply is looked up by the adapter position its row was bound with, read at the time
        // of the tap.
        builder.addFormDataPart("comment_reply_id", comments.get(position).comment_reply_id);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);

                // Same status meaning as in addCommentGood: 1 liked, 2 unliked, anything else
                // shows the message.
                if (baseResult.status == 1) {
                    callback.onLiked();
                } else if (baseResult.status == 2) {
                    callback.onUnliked();
                } else {
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getApplicationContext(), "点赞失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadReplys() {
        // Drops the call while a page request is in flight; both callbacks clear the flag.
        if (isLoading) return;
        isLoading = true;

        String url = ConstantValue.serverUrl + "/ad/getCommentReplys.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comment.comment_id);
        // For later pages the scroll listener has already advanced pageIndex; the first call from
        // onCreate sends 1.
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String message) {
                isLoading = false;
                // Rolls back the page advance so the next scroll asks for the same page again. For
                // example, a failed page 3 leaves pageIndex at 2, and the next trigger retries 3;
                // page 1 is never rolled below 1.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                // Replies are appended before isLoading is cleared, so a scroll event cannot
                // request the next page before this page is in the list.
                appendReplys(data);
                isLoading = false;
            }
        });
    }

    public void appendReplys(String data) {
        Gson gson = new Gson();
        // Null or empty data adds nothing, but the adapter is still notified.
        if (data != null && !data.equals("")) {
            CommentResult commentResult = gson.fromJson(data, CommentResult.class);
            // Only a null data field marks the end; a response with a non-null list, even an empty
            // one, keeps paging enabled.
            if (commentResult.data != null) {
                comments.addAll(commentResult.data);
            } else {
                noMoreData = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 发布评论
     */
    public void publishReply() {
        String url = ConstantValue.serverUrl + "/ad/publishAdCommentReply.do";
        String nickname = SpUtils.getString(this, "nickname", "");
        // Nickname and description come from preferences and are sent alongside the text; either
        // may be empty.
        String mydescription = SpUtils.getString(this,"description","");

        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        String content = commentInput.getText().toString();

        // Only an empty string is refused; whitespace-only text is sent as it is.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "内容不可为空", Toast.LENGTH_SHORT).show();
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("content", content);
        builder.addFormDataPart("nickname", nickname);
        builder.addFormDataPart("comment_id", comment.comment_id);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("mydescription",mydescription);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String message) {

            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                Gson gson = new Gson();
                CommentResult commentResult = gson.fromJson(data, CommentResult.class);

                // Status -1 shows the server's message; statuses other than -1 and 1 change
                // nothing.
                if (commentResult.status == -1) {
                    ToastUtil.show(getApplicationContext(), commentResult.msg);
                }

                if (commentResult.status == 1) {
                    // The new reply, the first element of the returned data, is inserted at the
                    // top so it appears right under the parent comment; then the keyboard is
                    // hidden and the input cleared.
                    comments.add(0, commentResult.data.get(0));
                    adapter.notifyDataSetChanged();
                    Log.i("data", data);
                    CommonUtils.hiddenKeyBoard(AdDetailReplysActivity.this, commentInput);
                    commentInput.setText("");

                }
            }
        });
    }

    public void deleteReply(final int position) {
        String url = ConstantValue.serverUrl + "/ad/deleteAdCommentReply.do";
        final Comment2 reply = comments.get(position);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Sends both the reply id and its parent comment id with the user's token.
        builder.addFormDataPart("comment_reply_id", comments.get(position).comment_reply_id);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String message) {

            }

            @Override
            public void onSuccessData(String data) {
                // The reply captured when delete was tapped is removed, and only after the
                // server answers.
                BaseResult baseResult = new Gson().fromJson(data, BaseResult.class);
                // Only status -1 is treated as a refusal; any other status, or a null parse
                // result, goes on to remove the reply.
                if (baseResult != null && baseResult.status == -1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                    return;
                }
                // remove(Object) drops the first element whose equals matches the reply captured
                // at tap time, not whatever now sits at position.
                comments.remove(reply);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reads comments directly, so every change to that list must be followed by
     * notifyDataSetChanged; item ids are simply positions.
     */
    public class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        public Comment2 getComment(int position) {
            return comments.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled rows keep the previous reply's state, which is why every text, visibility
            // and icon below is set on each call and not only for new rows.
            if (convertView != null) {
                view = convertView;
            } else {
                view = View.inflate(AdDetailReplysActivity.this, R.layout.ad_comments_only, null);
            }

            TextView contentText = view.findViewById(R.id.tv_reply);
            TextView nicknameText = view.findViewById(R.id.tv_nickname);
            TextView description = view.findViewById(R.id.tv_description);
            TextView addtimeText = view.findViewById(R.id.tv_date);
            MyCornerImageview iconImage = view.findViewById(R.id.iv_icon);
            final TextView deleteButton = view.findViewById(R.id.tv_remove);
            TextView replysButton = view.findViewById(R.id.tv_replys);
            final ImageView goodImage = view.findViewById(R.id.iv_good);

            RelativeLayout goodLayout = view.findViewById(R.id.rl_good);
            final TextView goodNumberTextView = view.findViewById(R.id.tv_goodnumber);

            int textSizePosition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
            if (textSizePosition == 1) {
                contentText.setTextSize(18);
            } else if (textSizePosition == 2) {
                contentText.setTextSize(20);
            }

            contentText.setText(comments.get(position).content);
            nicknameText.setText(comments.get(position).nickname);
            nicknameText.setText(TextUtils.isEmpty(comments.get(position).nickname) ? ("小广告" + comments.get(position).user_id) : comments.get(position).nickname);
            // A missing description shows as an empty line rather than the previous row's text.
            description.setText(TextUtils.isEmpty(comments.get(position).mydescription) ? "" : comments.get(position).mydescription);
            addtimeText.setText(ParseTime.parseTime(comments.get(position).addtime));
            goodNumberTextView.setText(comments.get(position).goodnumber == 0 ? "" : ("" + comments.get(position).goodnumber));

            Log.i("user_id", comments.get(position).user_id + ":" + userId);

            // Only the author's own replies get a delete button; other rows use INVISIBLE, which
            // keeps the button's space in the row layout.
            if (comments.get(position).user_id.equals(userId)) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener captures the position this row was bound with.
                        deleteReply(position);
                    }
                });
            } else {
                deleteButton.setVisibility(View.INVISIBLE);
            }

            // Checks whether this position was recorded in likedPositions during this session.
            boolean alreadyADD = false;
            for (int i = 0; i < likedPositions.size(); i++) {//已经点过了
                if (position == likedPositions.get(i)) {
                    alreadyADD = true;
                }
            }
            if (alreadyADD == false) {
                goodImage.setImageDrawable(getDrawable(R.drawable.good1));
            } else {
                goodImage.setImageDrawable(getDrawable(R.drawable.good3));
            }

            // The isAddGood flag then sets the final icon; onLiked and onUnliked keep it in step
            // with the server's answer.
            if (comments.get(position).isAddGood == 1) {
                goodImage.setImageDrawable(getDrawable(R.drawable.good3));
            } else {
                goodImage.setImageDrawable(getDrawable(R.drawable.good1));
            }

            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addReplyGood(position, new AdDetailActivity.GoodCallback() {
                        @Override
                        public void onLiked() {
                            goodImage.setImageDrawable(getDrawable(R.drawable.good3));
                            // Example: a count of 4 shows 5 and the stored count becomes 5; the
                            // position is also added to likedPositions.
                            goodNumberTextView.setText(String.valueOf(comments.get(position).goodnumber + 1));
                            comments.get(position).goodnumber += 1;
                            comments.get(position).isAddGood = 1;

                            likedPositions.add(position);
                        }

                        @Override
                        public void onUnliked() {
                            goodImage.setImageDrawable(getDrawable(R.drawable.good1));
                            // Example: a count of 1 shows an empty label rather than 0, and the
                            // stored count becomes 0.
                            goodNumberTextView.setText(String.valueOf((comments.get(position).goodnumber - 1) == 0 ? "" : (comments.get(position).goodnumber - 1)));
                            comments.get(position).goodnumber -= 1;
                            comments.get(position).isAddGood = 0;
                        }
                    });
                }
            });

            // Rows on this screen never offer a nested replies button.
            replysButton.setVisibility(View.INVISIBLE);
            // Same avatar rule as the header: fetched by user id, with the xgg placeholder while
            // loading.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + comments.get(position).user_id + ".png").asBitmap().placeholder(R.drawable.xgg).into(iconImage);

            return view;
        }
    }
}
