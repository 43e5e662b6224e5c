/*
 * Shows one goods item passed in through the launching intent, with its price, title, description
 * and photos in a list header and a paged comment list below it. Users can like, reply to, delete
 * and add comments, collect the goods, or go on to buy it. onCreate sets up the views first, then
 * requests the first comment page, then attaches listeners, because both the request and the
 * listeners need the goods, the stored user id and token, and the adapter created in initViews.
 * Each server call posts a multipart form through one lazily created OkHttpUtil. The comment calls
 * then edit the shared comments list and refresh CommentAdapter.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.torsaren.miaoxiaoguanggao.entity.GoodsCommentResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.GlideUtil;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class GoodsDetailActivity extends AppCompatActivity{

    private TextView topPriceText;
    private TextView headPriceText;
    private TextView descText;
    private LinearLayout imageContainer;
    /**
     * Display width in pixels, used with density to size each photo placeholder so the header
     * keeps its final height before the images arrive.
     */
    private int screenWidth=0;
    float density;
    private ListView commentListView;
    private TextView buyNowView;
    /**
     * The goods being shown, deserialized from the "goods_bundle" extra; it supplies the id for
     * every request and the values shown in the header.
     */
    private GoodsResult.Goods goods;
    private CommentAdapter commentAdapter;
    /**
     * Backing list for CommentAdapter. List position 0 is the header, so list position i maps to
     * comments index i - 1.
     */
    private List<GoodsCommentResult.GoodsComment> comments=new ArrayList<>();
    private String userId;
    private String token;
    private OkHttpUtil httpUtil;
    private TextView commentNumberText;
    private RelativeLayout commentNumberLayout;
    private LinearLayout inputContainer;
    private TextView publishView;
    private LinearLayout methodLayout;
    private EditText commentInput;
    /**
     * Set while a comment page request is in flight, so that repeated calls to loadComments during
     * that time are ignored.
     */
    private boolean loadingComments=false;
    private int pageIndex=1;
    private int pageSize=10;
    /**
     * List position that tapping the comment count scrolls to. It stays 0, the header, until a
     * page with comments arrives, and then becomes 1, the first comment row.
     */
    private int scrollTarget=0;
    /**
     * Adapter positions the user liked in this session, added to by the like callback.
     */
    private List<Integer>likedPositions=new ArrayList<>();
    /**
     * Seller details from the intent, passed on unchanged to GoodsBuyActivity.
     */
    private String sellerName="";
    private String sellerPhone="";
    private String sellerAddress="";
    private RelativeLayout backView;
    private TextView collectView;
    private TextView headBuyNowView;
    private boolean noMoreComments=false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail);
        // initViews must run first: loadComments reads goods, userId, token and commentAdapter,
        // and initListeners attaches to views that initViews looks up.
        initViews();
        initData();
        initListeners();
    }

    public void initViews(){
        // Both values fall back to empty strings when nothing is stored. An empty userId is what
        // the like and publish paths treat as not logged in.
        userId=SpUtils.getString(getApplicationContext(),"userid","");
        token=SpUtils.getString(getApplicationContext(),"token","");
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        density = this.getResources().getDisplayMetrics().density;
        Intent intent=getIntent();
        Bundle good_bundle= intent.getBundleExtra("goods_bundle");
        // The intent must carry a "goods_bundle" bundle holding the goods under "goods". Without
        // it this line fails before anything is shown.
        goods=(GoodsResult.Goods)good_bundle.get("goods");
        sellerAddress=intent.getStringExtra("seller_address");
        sellerName=intent.getStringExtra("seller_name");
        sellerPhone=intent.getStringExtra("seller_phone");
        backView=findViewById(R.id.rl_back);
        buyNowView=(TextView)findViewById(R.id.tv_buy_now);
        publishView=(TextView)findViewById(R.id.tv_publish);
        collectView=(TextView)findViewById(R.id.tv_collect);
        methodLayout=(LinearLayout)findViewById(R.id.ll_method);
        inputContainer=(LinearLayout)findViewById(R.id.ll_input_container);
        commentInput=(EditText)findViewById(R.id.ed_comment);
        // Lets the comment box wrap onto new lines and grow to at most five lines instead of
        // scrolling sideways on one line.
        commentInput.setSingleLine(false);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(5);
        commentNumberText=(TextView)findViewById(R.id.tv_comment_number);
        // The badge appears only for a positive count. A count of zero removes it from layout
        // entirely.
        if(goods.comment_number>0){
            commentNumberText.setText(String.valueOf(goods.comment_number));
        }else {
            commentNumberText.setVisibility(View.GONE);
        }
        topPriceText=(TextView)findViewById(R.id.tv_goods_price);
        commentNumberLayout=(RelativeLayout)findViewById(R.id.rl_comment_number);
        // The header is inflated separately and added to the ListView, so the price, description
        // and photos scroll with the comments. It has its own buy button and price text, separate
        // from the top bar ones.
        View headView=View.inflate(getApplicationContext(),R.layout.goods_detail_head,null);
        headBuyNowView=(TextView)headView.findViewById(R.id.tv_buy_now_head);
        headPriceText=(TextView)headView.findViewById(R.id.tv_goods_price);
        descText=(TextView)headView.findViewById(R.id.tv_goods_desc);
        TextView titleView=(TextView)headView.findViewById(R.id.tv_goods_title);
        imageContainer=(LinearLayout)headView.findViewById(R.id.ll_image_container);

        //设置数据
        headPriceText.setText("￥"+goods.goods_price);
        topPriceText.setText("￥"+goods.goods_price);
        descText.setText(goods.goods_desc);
        titleView.setText(goods.goods_title);
        String imagewhs=goods.imagewhs;
        String goods_photos=goods.goods_photos;
        // imagewhs holds one "width:height" entry per photo, in the same order as the
        // comma-separated photo paths. It must have at least as many entries as goods_photos or
        // the lookup below runs past its end.
        String [] imagesWh=imagewhs.split(",");
        String [] imageUrls=goods_photos.split(",");
        for (int i=0;i<imageUrls.length;i++){
            String [] whs=imagesWh[i].split(":");
            // Images span the screen less 15dp of margin per side. For example, width 1080 at
            // density 3 gives 990px, and a "800:600" entry gives 600 / 800 * 990 = 742.5, so the
            // placeholder is 990 x 742.
            float scaledWidth=screenWidth-30*density;
            // The cast on the first parse makes the division floating point, so ratios under 1 are
            // not truncated to zero.
            float scaledHeight=(float)Integer.parseInt(whs[1])/Integer.parseInt(whs[0])*scaledWidth;
            ImageView itemImageView=new ImageView(getApplicationContext());
            itemImageView.setBackgroundResource(R.color.colorPrimary);
            // An ALPHA_8 bitmap of the scaled size is used as the placeholder so each ImageView
            // takes its final height before Glide loads the photo.
            Bitmap placeholder=Bitmap.createBitmap((int)scaledWidth,(int)scaledHeight,Bitmap.Config.ALPHA_8);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getApplicationContext().getResources(),placeholder);
            GlideUtil.loadIntoUseFitWidth(getApplicationContext(),ConstantValue.serverUrl+"/"+imageUrls[i],bitmapDrawable,itemImageView);
            imageContainer.addView(itemImageView);
        }

        commentListView=(ListView)findViewById(R.id.lv_goods_comments);
        commentListView.addHeaderView(headView);
        commentAdapter=new CommentAdapter();
        commentListView.setAdapter(commentAdapter);
        // The seller cannot buy their own goods, so both buy buttons are hidden.
        // computeScrollOffset repeats this check because it changes the top button's visibility on
        // every scroll.
        if(goods.seller_user_id.equals(userId)){
            buyNowView.setVisibility(View.GONE);
            headBuyNowView.setVisibility(View.GONE);
        }
    }

    public void initData(){
        loadComments();
    }

    public void initListeners(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishComment();
            }
        });
        // When the keyboard opens, the bottom bar swaps its action icons for the publish button.
        // When it closes, the icons return and the input loses focus.
        new CommonUtils().initKeyboardListener(inputContainer, this, new CommonUtils.KeyboardCallBack() {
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
                commentInput.clearFocus();
            }
        });
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Runs on every scroll callback to show or hide the top price bar and buy button
                // according to how far the header has scrolled.
                computeScrollOffset();
            }
        });
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("position",i+"");
                // Position 0 is the header, so it is ignored, and other positions are shifted by
                // one to index comments.
                if(i>0) {
                    Intent intent = new Intent(getApplicationContext(), GoodsCommentReplysActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("comment", comments.get(i - 1));
                    intent.putExtra("commentBundle", bundle);
                    startActivity(intent);
                }
            }
        });

        buyNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buy buttons open the same purchase screen with the goods and seller
                // details. checkLogin gates this, and nothing opens when it returns false.
                if(CommonUtils.checkLogin(getApplicationContext())) {
                    Intent intent = new Intent(GoodsDetailActivity.this, GoodsBuyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods", goods);
                    intent.putExtra("goods_bundle", bundle);
                    intent.putExtra("seller_name",sellerName);
                    intent.putExtra("seller_phone",sellerPhone);
                    intent.putExtra("seller_address",sellerAddress);
                    startActivity(intent);
                }
            }
        });

        headBuyNowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(CommonUtils.checkLogin(getApplicationContext())) {
                    Intent intent = new Intent(GoodsDetailActivity.this, GoodsBuyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods", goods);
                    intent.putExtra("goods_bundle", bundle);
                    intent.putExtra("seller_name",sellerName);
                    intent.putExtra("seller_phone",sellerPhone);
                    intent.putExtra("seller_address",sellerAddress);
                    startActivity(intent);
                }
            }
        });
        commentNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posted to the list's queue so the selection is applied after any pending layout
                // pass.
                commentListView.post(new Runnable() {
                    @Override
                    public void run() {
                        commentListView.setSelection(scrollTarget);
                    }
                });
            }
        });
        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectGoods();
            }
        });
    }

    /**
     * Returns an estimated vertical scroll offset: how far the first visible row has moved above
     * the top, plus the rows above it counted at that row's height. For example, position 0 with
     * top -300 gives 300. If the header's rl_head is 250px tall, the top price and buy button
     * appear. At 200 they are hidden.
     */
    public int computeScrollOffset(){
        View firstRow = commentListView.getChildAt(0); //this is the first visible row
        // Before the list has laid out any rows there is nothing to measure, so 0 is returned and
        // visibility is left unchanged.
        if(firstRow==null) return 0;
        // Reads rl_head from whichever row is first visible, and uses its height as the threshold
        // for switching the top bar.
        RelativeLayout headLayout=(RelativeLayout)firstRow.findViewById(R.id.rl_head);
        int headLayoutHeight=headLayout.getHeight();
        int scrollY = -firstRow.getTop() + commentListView.getFirstVisiblePosition() * firstRow.getHeight();
        if(scrollY>headLayoutHeight){
            topPriceText.setVisibility(View.VISIBLE);
            if(goods.seller_user_id.equals(userId)){
                buyNowView.setVisibility(View.GONE);
                headBuyNowView.setVisibility(View.GONE);
            }else {
                buyNowView.setVisibility(View.VISIBLE);
            }
        }else {
            // INVISIBLE rather than GONE keeps the top bar's layout from shifting while the header
            // is in view.
            buyNowView.setVisibility(View.INVISIBLE);
            topPriceText.setVisibility(View.INVISIBLE);
        }
        return scrollY;
    }

    public void loadComments(){
        // Blocks overlapping page requests. The flag is cleared once the response has been
        // handled.
        if(loadingComments){
            return;
        }
        loadingComments=true;
        // Requests page pageIndex of pageSize comments for this goods. The user id and token are
        // sent even when empty.
        String url= ConstantValue.serverUrl+"/goods/getGoodsComments.do";
        MultipartBody.Builder builder=new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("goods_id",goods.goods_id);
        builder.addFormDataPart("pageIndex",String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize",String.valueOf(pageSize));
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                // The flag is cleared only after parsing, so a scroll-triggered call cannot start
                // a second request while this page is still being merged.
                parseComments(data);
                loadingComments=false;
            }

            @Override
            public void onError(String data) {
                loadingComments=false;
                Toast.makeText(getApplicationContext(),"评论加载失败，请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Appends the parsed page to comments. A response whose data is null marks the end with
     * noMoreComments. An empty or null body only refreshes the list.
     */
    public void parseComments(String json){
        Gson gson=new Gson();
        if(json!=null&&!json.equals("")) {
            GoodsCommentResult commentResult = gson.fromJson(json, GoodsCommentResult.class);
            if (commentResult.data != null) {
                comments.addAll(commentResult.data);
                // With at least one comment loaded, the comment count shortcut now targets the
                // first comment row rather than the header.
                scrollTarget = 1;
            }else {
                noMoreComments=true;
            }
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles a like on the comment at the given index. The server answers status 1 for liked and
     * 2 for unliked, and each calls the matching callback. Any other status shows the server's
     * message.
     */
    public void likeComment(int position, final AdDetailActivity.GoodCallback callback){
        if(TextUtils.isEmpty(userId)){
            // The toast is posted to the UI thread so it shows correctly even if this is called
            // from off the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),"请先登录",Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // The comment id is read from comments when the request is built, so the index must still
        // match the list at call time.
        final String url= ConstantValue.serverUrl+"/goods/addGood.do";
        MultipartBody.Builder builder=new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id",comments.get(position).comment_id);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Gson gson=new Gson();

                BaseResult result=gson.fromJson(data, BaseResult.class);
                if(result.status==1){
                    callback.onLiked();
                }else if(result.status==2){
                    callback.onUnliked();
                }else {
                    Toast.makeText(getApplicationContext(),result.msg,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String data) {
                Toast.makeText(getApplicationContext(),"点赞失败，请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the text in the input as a new comment, along with the stored nickname and
     * self-description. It stops early with a toast when not logged in or when the text is empty.
     */
    public void publishComment(){
        String url= ConstantValue.serverUrl+"/goods/publishGoodsComment.do";
        String nickname=SpUtils.getString(this,"nickname","");
        String description=SpUtils.getString(this, "description","");
        if(TextUtils.isEmpty(userId)){
            Toast.makeText(this,"请先登录",Toast.LENGTH_SHORT).show();
            return;
        }
        String content=commentInput.getText().toString();
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this,"内容不可为空",Toast.LENGTH_SHORT).show();
            return;
        }
        MultipartBody.Builder builder=new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("content",content);
        builder.addFormDataPart("nickname",nickname);
        builder.addFormDataPart("goods_id",goods.goods_id);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("my_description",description);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Gson gson=new Gson();
                GoodsCommentResult commentResult=gson.fromJson(data, GoodsCommentResult.class);
                // Status -1 carries a server message to show. Status 1 returns the saved comment
                // as the first element of data.
                if(commentResult.status==-1){
                    ToastUtil.show(getApplicationContext(), commentResult.msg);
                }
                if(commentResult.status==1){
                    // The new comment goes to index 0, so it appears directly under the header
                    // without reloading the page. The input is then cleared and the keyboard
                    // hidden.
                    comments.add(0,commentResult.data.get(0));
                    commentAdapter.notifyDataSetChanged();
                    CommonUtils.hiddenKeyBoard(GoodsDetailActivity.this,commentInput);
                    commentInput.setText("");
                }
            }

            @Override
            public void onError(String data) {
                Toast.makeText(getApplicationContext(),"评论发布失败，请重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes the comment at the given index on the server, and removes it locally only after
     * success. Index, goods id and user token identify it to the server.
     */
    public void deleteComment(final int position){
        Log.i("comment_id",comments.get(position).comment_id);
        final GoodsCommentResult.GoodsComment deletedComment=comments.get(position);
        String url= ConstantValue.serverUrl+"/goods/deleteGoodsComment.do";
        MultipartBody.Builder builder=new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("goods_id",goods.goods_id);
        builder.addFormDataPart("comment_id",comments.get(position).comment_id);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                // The comment was captured when the request was made, so the removal is by object.
                comments.remove(deletedComment);
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String data) {

            }
        });
    }

    /**
     * Reads the user id and token fresh from preferences instead of the fields, and sends a
     * summary of the goods so the server can list it among the user's collections.
     */
    public void collectGoods(){
        String userId=SpUtils.getString(getApplicationContext(),"userid","");
        String token=SpUtils.getString(getApplicationContext(),"token","");
        String url=ConstantValue.serverUrl+"/goods/collectGoods.do";
        if(httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        MultipartBody.Builder builder=new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("goods_id",goods.goods_id);
        builder.addFormDataPart("thumbnail",goods.thumbnail);
        builder.addFormDataPart("content",goods.goods_desc);
        builder.addFormDataPart("title",goods.goods_title);
        builder.addFormDataPart("publish_time",goods.created_time);
        // goods_price must be non-null here because toString is called on it.
        builder.addFormDataPart("price",goods.goods_price.toString());
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                Gson gson= CommonUtils.getGson();
                BaseResult result=gson.fromJson(data, BaseResult.class);
                // The server toggles the collection state: status 2 means removed, which restores
                // the normal background, and 1 means added, which shows the selected background
                // and the message. Any other status only shows the message.
                if(result.status==2){
                    collectView.setBackground(getDrawable(R.drawable.collect_normal));
                }else if(result.status==1){
                    collectView.setBackground(getDrawable(R.drawable.collect_selected));
                    Toast.makeText(getApplicationContext(),result.msg,Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(),result.msg,Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String data) {

            }
        });
    }

    /**
     * Binds each entry of comments to a row. Its positions exclude the list header, so they index
     * comments directly.
     */
    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int i) {
            return getComment(i);
        }

        public GoodsCommentResult.GoodsComment getComment(int position){
            return comments.get(position);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since comments have no numeric id here.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list passes back a convertView. Because of this, every view
            // and listener below is reassigned on each bind, so a recycled row never keeps another
            // comment's state.
            View view=null;
            if(convertView!=null){
                view=convertView;
            }else {
                view=View.inflate(GoodsDetailActivity.this, R.layout.goods_comments,null);
            }
            TextView replyView=(TextView)view.findViewById(R.id.tv_reply);
            TextView nicknameView=(TextView)view.findViewById(R.id.tv_nickname);
            TextView descriptionView=(TextView)view.findViewById(R.id.tv_description);
            TextView dateView=(TextView)view.findViewById(R.id.tv_date);
            MyCornerImageview iconView=(MyCornerImageview)view.findViewById(R.id.iv_icon);
            TextView removeView=(TextView)view.findViewById(R.id.tv_remove);
            TextView replysView=(TextView)view.findViewById(R.id.tv_replys);
            final ImageView likeIcon=(ImageView) view.findViewById(R.id.iv_good);
            RelativeLayout goodLayout=(RelativeLayout)view.findViewById(R.id.rl_good);
            final TextView goodNumberView=(TextView)view.findViewById(R.id.tv_goodnumber);
            // Stored text size option: 1 selects 18sp and 2 selects 20sp for the comment body. Any
            // other value keeps the layout's size.
            int text_size=SpUtils.getInt(getApplicationContext(), "textsizeposition",0);
            if(text_size==1){
                replyView.setTextSize(18);
            }else if(text_size==2){
                replyView.setTextSize(20);
            }
            replyView.setText(comments.get(position).content);
            nicknameView.setText(comments.get(position).nickname);
            // Comments without a nickname are shown with a fixed prefix followed by the author's
            // user id.
            nicknameView.setText(TextUtils.isEmpty(comments.get(position).nickname)?"小广告"+comments.get(position).user_id:comments.get(position).nickname);
            descriptionView.setText(TextUtils.isEmpty(comments.get(position).my_description)?"":comments.get(position).my_description);
            dateView.setText(ParseTime.parseTime(comments.get(position).add_time));
            // A like count of zero is shown as blank rather than "0".
            goodNumberView.setText(comments.get(position).goodnumber==0?"":(comments.get(position).goodnumber+""));

            // Only the author sees the remove button. Other rows use INVISIBLE so the row layout
            // stays the same.
            if(comments.get(position).user_id.equals(userId)){
                removeView.setVisibility(View.VISIBLE);
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteComment(position);
                    }
                });
            }else {
                removeView.setVisibility(View.INVISIBLE);
            }
            boolean isLiked=false;
            for (int i=0;i<likedPositions.size();i++){
                if(position==likedPositions.get(i)){
                    isLiked=true;
                }
            }
            if(!isLiked){
                likeIcon.setImageDrawable(getDrawable(R.drawable.good1));
            }else {
                likeIcon.setImageDrawable(getDrawable(R.drawable.good3));
            }
            // isAddGood on the comment decides the icon that is finally shown. The like callbacks
            // keep it in step with the server's answer.
            if(comments.get(position).isAddGood==1){
                likeIcon.setImageDrawable(getDrawable(R.drawable.good3));
            }else {
                likeIcon.setImageDrawable(getDrawable(R.drawable.good1));
            }
            goodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeComment(position,new AdDetailActivity.GoodCallback(){
                        @Override
                        public void onLiked() {
                            likeIcon.setImageDrawable(getDrawable(R.drawable.good3));
                            // The label is updated from the old count plus one before the stored
                            // count is incremented. This keeps the row and the model in agreement
                            // without a full list refresh.
                            goodNumberView.setText(String.valueOf(comments.get(position).goodnumber+1));
                            comments.get(position).goodnumber+=1;
                            comments.get(position).isAddGood=1;
                            likedPositions.add(position);
                        }

                        @Override
                        public void onUnliked() {
                            likeIcon.setImageDrawable(getDrawable(R.drawable.good1));
                            // After unliking, a resulting count of zero is shown as blank,
                            // matching how counts are shown on bind. For example, 1 becomes "".
                            goodNumberView.setText(String.valueOf((comments.get(position).goodnumber-1)==0?"":comments.get(position).goodnumber-1));
                            comments.get(position).goodnumber-=1;
                            comments.get(position).isAddGood=0;
                        }
                    });
                }
            });

            // The reply count label appears only when the comment has replies.
            if(comments.get(position).commentnumber>0){
                replysView.setVisibility(View.VISIBLE);
                replysView.setText("回复"+comments.get(position).commentnumber);
            }else {
                replysView.setVisibility(View.INVISIBLE);
            }

            // Avatars are fetched by user id from the server's icon folder, with a default image
            // shown until the load completes or if it fails.
            Glide.with(getApplicationContext())
                    .load(ConstantValue.serverUrl+"/upload/icon/"+comments.get(position).user_id+".png")
                    .asBitmap()
                    .placeholder(R.drawable.xgg)
                    .into(iconView);
            return view;
        }

    }
}
