/*
 * Shows one goods comment as a list header with its replies beneath it in pages, lets the
 * logged-in user post a reply or delete their own replies, and hands the comment back to the
 * caller on back. onCreate reads the comment from the "commentBundle" extra. initViews then builds
 * the header and the scroll-driven paging, initListeners wires the keyboard, input and publish
 * handlers, and loadComments fetches page 1. The replies list is shared by paging, publishing,
 * deleting and ReplyAdapter, and each request callback changes it and then calls
 * notifyDataSetChanged. The loading and reachedEnd flags, together with pageIndex, decide whether
 * another page may be requested.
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
import com.google.gson.JsonParseException;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.GoodsCommentReplyResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsCommentResult;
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

/**
 * 二级评论
 */
public class GoodsCommentReplysActivity extends AppCompatActivity {
    private EditText commentInput;
    private LinearLayout methodLayout;
    public GoodsCommentResult.GoodsComment comment;
    private RelativeLayout rootLayout,backLayout;
    /**
     * Backing list for ReplyAdapter. Fetched pages are appended at the end, and a newly published
     * reply is inserted at index 0 so it sits directly under the header.
     */
    List<GoodsCommentReplyResult.GoodsCommentReply> replies =new ArrayList<>();
    private FragmentManager fragmentManager;
    private FrameLayout frameContainer,reportLayout;
    private TextView publishButton,holderLine;
    private LinearLayout inputContainer;
    private ReplyAdapter replyAdapter;
    private OkHttpUtil httpUtil;
    private ImageView goodIcon;
    private ListView replyList;
    /**
     * Guards against overlapping page requests. Set when a request starts and cleared when the
     * request succeeds or fails.
     */
    private boolean loading=false;
    /**
     * Set once a page response arrives with null data. Nothing resets it, so after that the scroll
     * listener never asks for another page.
     */
    private boolean reachedEnd=false;
    private List<Integer> idList=new ArrayList<>();
    /**
     * pageIndex is the 1-based page number sent to the server. It is raised before a
     * scroll-triggered load and lowered again when that load fails. pageSize stays at 10.
     */
    private int pageIndex=1,pageSize=10;
    /**
     * Both are read once in onCreate from SpUtils and are empty strings when nothing is stored.
     * Every request sends them as user_id and token.
     */
    private String userId,token;
    private FragmentTransaction fragmentTransaction;
    private RelativeLayout extraLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_comment_replys);
        Intent intent=getIntent();
        Bundle bundle=intent.getBundleExtra("commentBundle");
        // Precondition: the launching intent must carry a "commentBundle" holding a serializable
        // "comment". If it is missing, this line or the later uses of comment throw.
        comment= (GoodsCommentResult.GoodsComment) bundle.getSerializable("comment");
        userId= SpUtils.getString(this,"userid","");
        token= SpUtils.getString(this,"token","");
        initViews();
        initListeners();
        // pageIndex is still 1 here, so this fetches the first page of replies.
        loadComments();
    }

    @Override
    public void onBackPressed() {
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putSerializable("comment",comment);
        intent.putExtra("commentBundle",bundle);
        // Result code 2 carries the comment back under the same bundle and key names used on
        // input, so the caller can read it the same way it wrote it.
        setResult(2,intent);
        finish();
    }

    /**
     * Creates the shared OkHttpUtil on first use. The three request methods repeat the same null
     * check inline, so they all reuse this one instance.
     */
    public OkHttpUtil getHttpUtil(){
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        return httpUtil;
    }

    public void initViews(){
        rootLayout= (RelativeLayout) findViewById(R.id.rl_root);
        backLayout= (RelativeLayout) findViewById(R.id.rl_back);
        methodLayout= (LinearLayout) findViewById(R.id.ll_method);
        publishButton= (TextView) findViewById(R.id.tv_publish);
        inputContainer= (LinearLayout) findViewById(R.id.ll_input_container);
        holderLine= (TextView) findViewById(R.id.tv_holder_line);
        commentInput= (EditText) findViewById(R.id.ed_comment);
        // Makes the input wrap onto new lines instead of scrolling sideways, and lets it grow to
        // at most five visible lines.
        commentInput.setSingleLine(false);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(5);
        replyList= (ListView) findViewById(R.id.lv_comment_reply);
        // The header reuses the same goods_comments row layout as the replies, so the parent
        // comment looks like a row. It is added before setAdapter, which older ListView versions
        // require.
        View headLayout=View.inflate(this,R.layout.goods_comments,null);
        TextView replyText= (TextView) headLayout.findViewById(R.id.tv_reply);
        TextView nickname= (TextView) headLayout.findViewById(R.id.tv_nickname);
        TextView dateText= (TextView) headLayout.findViewById(R.id.tv_date);
        MyCornerImageview senderIcon= (MyCornerImageview) headLayout.findViewById(R.id.iv_icon);
        TextView goodNumberText= (TextView) headLayout.findViewById(R.id.tv_goodnumber);
        goodIcon= (ImageView) headLayout.findViewById(R.id.iv_good);
        // A stored text size of 1 gives 18sp and 2 gives 20sp. 0 or any other value keeps the
        // layout's default size.
        int textsizeposition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
        if(textsizeposition==1){
            replyText.setTextSize(18);
        }else if(textsizeposition==2){
            replyText.setTextSize(20);
        }
        replyText.setText(comment.content);
        // An empty nickname falls back to "小广告" followed by the user id, so user 42 is shown as
        // "小广告42".
        nickname.setText(TextUtils.isEmpty(comment.nickname)?"小广告"+comment.user_id:comment.nickname);
        dateText.setText(ParseTime.parseTime(comment.add_time));
        // A like count of zero shows blank instead of "0".
        goodNumberText.setText(comment.goodnumber==0?"":comment.goodnumber+"");
        replyList.addHeaderView(headLayout);
        if(comment.isAddGood==1){
            goodIcon.setImageDrawable(getDrawable(R.drawable.good3));
        }
        // The avatar URL is built from the user id as serverUrl + "/upload/icon/<id>.png". The
        // placeholder is shown while the image loads.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl+"/upload/icon/"+comment.user_id+".png").dontAnimate()
                .placeholder(R.drawable.xgg).into(senderIcon);
        replyAdapter=new ReplyAdapter();
        replyList.setAdapter(replyAdapter);
        replyList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int lastPosition=replyList.getLastVisiblePosition();
                int count=replyList.getCount();
                int firstPosition=replyList.getFirstVisiblePosition();
                // A page is loaded only when all of these hold: scrolling has stopped, the last
                // visible position is within six of the count, no load is running, the list is not
                // at the top, and the end has not been reached. The count includes the header row.
                // For example, with 1 header and 10 replies the count is 11, so loading fires once
                // the last visible position reaches 5. Because of the firstPosition check, a list
                // that fits on screen without scrolling never loads more.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastPosition>=count-6 && !loading && firstPosition!=0 && !reachedEnd) {
                    pageIndex++;
                    loadComments();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    public void initListeners(){
        // While the keyboard is up, the publish button replaces the method row. When it goes down
        // the row comes back and the input loses focus.
        new CommonUtils().initKeyboardListener(rootLayout, this , new CommonUtils.KeyboardCallBack() {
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
                // This only shows a toast, on every change at 240 characters or more. It does not
                // trim the text.
                if(s.length()>=240){
                    Toast.makeText(getApplicationContext(),"最多可输入240字",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks login through CommonUtils first. publishReply then checks the cached
                // userId again.
                if(!CommonUtils.checkLogin(getApplicationContext())){
                    ToastUtil.show(getApplicationContext(),"请先登录");
                    return;
                }
                publishReply();
            }
        });
    }

    /**
     * Puts a ReportFragment into the fragment_report container and caches reportLayout.
     * showReportFragment and hideReportFragment both use reportLayout, so this must run before
     * either of them.
     */
    public void initReportFragment(){
        fragmentManager=getSupportFragmentManager();
        ReportFragment fragment=new ReportFragment();
        reportLayout=(FrameLayout)findViewById(R.id.fragment_report);
        fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_report,fragment);
        fragmentTransaction.commit();
    }

    public void showReportFragment(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the panel up from one of its own heights below into place over 300 ms.
                // setFillAfter keeps it at the final position once the animation ends.
                TranslateAnimation animation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.RELATIVE_TO_SELF,0, TranslateAnimation.RELATIVE_TO_SELF,1, TranslateAnimation.RELATIVE_TO_SELF,0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                reportLayout.startAnimation(animation);
                reportLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideReportFragment(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the panel down by its own height. The view is set GONE right after the
                // animation starts.
                TranslateAnimation animation=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.RELATIVE_TO_SELF,0, TranslateAnimation.RELATIVE_TO_SELF,0, TranslateAnimation.RELATIVE_TO_SELF,1);
                animation.setDuration(300);
                animation.setFillAfter(false);
                reportLayout.startAnimation(animation);
                reportLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the comment id, page number, page size and credentials. The loading flag blocks
     * overlapping calls and is cleared on both success and error. On failure pageIndex steps back,
     * never below 1, so the next scroll asks for the same page again: if page 3 fails, pageIndex
     * returns to 2 and the next scroll raises it to 3.
     */
    public void loadComments(){
        if(loading){
            return;
        }
        loading=true;
        String url= ConstantValue.serverUrl+"/goods/getGoodsCommentsReply.do";
        MultipartBody.Builder multipartBuilder=new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("comment_id",comment.comment_id);
        multipartBuilder.addFormDataPart("pageIndex",String.valueOf(pageIndex));
        multipartBuilder.addFormDataPart("pageSize",String.valueOf(pageSize));
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(this){
            @Override
            public void onSuccessData(String result) {
                try{
                    handleCommentsResponse(result);
                }catch(JsonParseException e){
                    Log.e("data","reply page parse error",e);
                    // Only JsonParseException is caught here. Any other exception passes through,
                    // but the finally block still clears loading.
                    if(pageIndex>1){
                        pageIndex--;
                    }
                }finally{
                    loading=false;
                }
            }

            @Override
            public void onError(String errorMsg) {
                if(pageIndex>1){
                    pageIndex--;
                }
                loading=false;
            }
        });
    }

    /**
     * A null or empty response changes nothing except refreshing the list. Non-null data is
     * appended in server order, and null data marks the end. A present but empty data list appends
     * nothing and leaves reachedEnd false.
     */
    public void handleCommentsResponse(String response){
        Gson gson=new Gson();
        if(response!=null && !response.equals("")){
            GoodsCommentReplyResult result= gson.fromJson(response,GoodsCommentReplyResult.class);
            if(result.data!=null){
                replies.addAll(result.data);
            }else{
                reachedEnd=true;
            }
        }
        replyAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the input text together with the stored nickname and description. Empty input or no
     * stored user id stops the method with a toast before any request is made. A status of -1
     * shows the server's message, and status 1 inserts the returned reply and clears the input.
     * Any other status, and any request error, leaves the screen as it is.
     */
    public void publishReply(){
        final String url= ConstantValue.serverUrl+"/goods/publishGoodsCommentReply.do";
        String nickName= SpUtils.getString(this, "nickname", "");
        final String description= SpUtils.getString(this, "description", "");
        if(TextUtils.isEmpty(userId)){
            Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
            return;
        }
        String content=commentInput.getText().toString();
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this,"内容不可为空",Toast.LENGTH_SHORT).show();
            return;
        }
        MultipartBody.Builder multipartBuilder=new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("content",content);
        multipartBuilder.addFormDataPart("nickname",nickName);
        multipartBuilder.addFormDataPart("comment_id",comment.comment_id);
        multipartBuilder.addFormDataPart("token",token);
        multipartBuilder.addFormDataPart("my_description",description);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(this){
            @Override
            public void onSuccessData(String result) {
                Log.i("data",result);
                Gson gson=new Gson();
                GoodsCommentReplyResult commentReplyResult=gson.fromJson(result,GoodsCommentReplyResult.class);
                if(commentReplyResult.status==-1){
                    ToastUtil.show(getApplicationContext(),commentReplyResult.msg);
                }
                if(commentReplyResult.status==1){
                    // Takes the first element of the response's data as the new reply and puts it
                    // at index 0, so the newest reply appears directly under the header.
                    replies.add(0, commentReplyResult.data.get(0));
                    replyAdapter.notifyDataSetChanged();
                    Log.i("data",result);
                    CommonUtils.hiddenKeyBoard(GoodsCommentReplysActivity.this,commentInput);
                    commentInput.setText("");
                }
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
    }

    /**
     * The reply object is captured when delete is tapped, and the success callback removes it by
     * identity rather than by position. That way the right item goes even if the list shifted in
     * the meantime, for example after a new reply was inserted at index 0.
     */
    public void deleteReply(final int position){
        String url= ConstantValue.serverUrl+"/goods/deleteGoodsCommentReply.do";
        final GoodsCommentReplyResult.GoodsCommentReply reply=replies.get(position);
        MultipartBody.Builder multipartBuilder=new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("comment_reply_id",replies.get(position).comment_reply_id);
        multipartBuilder.addFormDataPart("comment_id",replies.get(position).comment_id);
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(this){
            @Override
            public void onSuccessData(String result) {
                // Removes the reply captured when the delete was requested.
                GoodsCommentReplyResult deleteResult=new Gson().fromJson(result,GoodsCommentReplyResult.class);
                // Only status -1 keeps the reply, showing the server's message. Any other status,
                // or a null parse result, removes it.
                if(deleteResult!=null && deleteResult.status==-1){
                    ToastUtil.show(getApplicationContext(),deleteResult.msg);
                    return;
                }
                replies.remove(reply);
                replyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String errorMsg) {

            }
        });
    }

    /**
     * Builds one row per entry of replies. The ListView header sits outside this adapter, so these
     * positions index replies directly.
     */
    public class ReplyAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getReply(position);
        }

        @Override
        public int getCount() {
            return replies.size();
        }

        public GoodsCommentReplyResult.GoodsCommentReply getReply(int position){
            return replies.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is reused, and every field is bound again on each call so a recycled row
            // never keeps another reply's text or avatar.
            if(convertView==null){
                convertView=View.inflate(GoodsCommentReplysActivity.this,R.layout.goods_comments,null);
            }
            TextView reply= (TextView) convertView.findViewById(R.id.tv_reply);
            TextView nickname= (TextView) convertView.findViewById(R.id.tv_nickname);
            TextView description= (TextView) convertView.findViewById(R.id.tv_description);
            TextView dateText= (TextView) convertView.findViewById(R.id.tv_date);
            MyCornerImageview senderIcon= (MyCornerImageview) convertView.findViewById(R.id.iv_icon);
            TextView removeText= (TextView) convertView.findViewById(R.id.tv_remove);
            TextView repliesText= (TextView) convertView.findViewById(R.id.tv_replys);
            ImageView good= (ImageView) convertView.findViewById(R.id.iv_good);
            RelativeLayout goodLayout= (RelativeLayout) convertView.findViewById(R.id.rl_good);
            // Uses the same text-size setting as the header, read again for every row.
            int textsizeposition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
            if(textsizeposition==1){
                reply.setTextSize(18);
            }else if(textsizeposition==2){
                reply.setTextSize(20);
            }
            reply.setText(replies.get(position).content);
            nickname.setText(replies.get(position).nickname);
            nickname.setText(TextUtils.isEmpty(replies.get(position).nickname)?"小广告"+replies.get(position).user_id:replies.get(position).nickname);
            description.setText(TextUtils.isEmpty(replies.get(position).my_description)?"":replies.get(position).my_description);
            dateText.setText(ParseTime.parseTime(replies.get(position).add_time));
            Log.i("user_id",replies.get(position).user_id+":"+userId);
            // The remove action appears only when the reply's user_id equals the stored userId.
            // The click handler passes this row's position to deleteReply.
            if(replies.get(position).user_id.equals(userId)){
                removeText.setVisibility(View.VISIBLE);
                removeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReply(position);
                    }
                });
            }else{
                // INVISIBLE instead of GONE keeps the remove text's space in the row, so rows line
                // up whether or not it is shown.
                removeText.setVisibility(View.INVISIBLE);
            }
            repliesText.setVisibility(View.INVISIBLE);
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl+"/upload/icon/"+replies.get(position).user_id+".png").dontAnimate()
                    .placeholder(R.drawable.xgg).into(senderIcon);
            return convertView;
        }
    }
}
