/*
 * Shows one goods item for purchase, lets the user pick a quantity and at most one payment method
 * (balance, Alipay or WeChat), then creates an order on the server and starts the chosen payment.
 * initView fills the screen from intent extras and SharedPreferences. The confirm button runs
 * submitOrder, which posts the order form; handleBuyResult parses the reply into buyGoodsResult
 * and goodsOrderId, which the payment methods and deleteOrder then read. The balance path checks
 * for a pay password and then slides in the password fragment, Alipay runs PayTask on a worker
 * thread and reports through payHandler, and WeChat fetches prepay data and sends a PayReq.
 * onActivityResult handles the password setup page and the buyer-info editor (request code 3), and
 * passwordShowing lets the back key close the password overlay.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.alipay.AuthResult;
import com.torsaren.miaoxiaoguanggao.alipay.PayResult;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.BuyGoodsResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsResult;
import com.torsaren.miaoxiaoguanggao.entity.PayOrder;
import com.torsaren.miaoxiaoguanggao.entity.WeiXinPrePay;
import com.torsaren.miaoxiaoguanggao.fragment.InputBuyGoodsPwdFragment;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.math.BigDecimal;
import java.util.Map;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

public class GoodsBuyActivity extends AppCompatActivity {

    /**
     * Message code for Alipay pay results posted from the pay thread to payHandler.
     */
    private static final int ALIPAY_PAY_MSG = 1;

    /**
     * Message code that payHandler handles as an Alipay auth result.
     */
    private static final int ALIPAY_AUTH_MSG = 2;

    private RelativeLayout backLayout;

    private LinearLayout buyerAddressLayout;

    private TextView buyerNamePhoneView;

    private TextView buyerAddressView;

    private TextView reduceView;

    private TextView buyNumberView;

    private TextView plusView;

    private TextView realPayView;

    private TextView sureView;

    CheckBox balanceBox;

    CheckBox alipayBox;

    CheckBox  weixinBox;

    /**
     * True from showPasswordInput until hidePasswordInput; onBackPressed reads it to close the
     * overlay instead of leaving the screen.
     */
    private boolean passwordShowing = false;

    private FrameLayout passwordLayout;

    private FragmentManager fragmentManager;

    private FragmentTransaction fragmentTransaction;

    private InputBuyGoodsPwdFragment passwordFragment;

    /**
     * Item read from the "goods_bundle" extra; its goods_price (a BigDecimal) gives the totals,
     * and its goods_number caps the quantity in addNumber.
     */
    private  GoodsResult.Goods goods;

    /**
     * Created lazily by whichever request method runs first, then shared by every later request.
     */
    private OkHttpUtil httpUtil;

    /**
     * Parsed order-creation reply; payByAlipay and payByWeixin read data.goods_order_id from it,
     * so they run only after handleBuyResult has seen status 1.
     */
    private BuyGoodsResult buyGoodsResult;

    /**
     * Empty until an order is created; deleteOrder sends this value to remove the order.
     */
    private String goodsOrderId = "";

    /**
     * Chosen quantity, kept within 1..goods.goods_number by reduceNumber and addNumber.
     */
    private int buyNumber = 1;

    private TextView goodsPriceView;

    /**
     * The buyer fields are loaded from SharedPreferences, reloaded when the editor returns, and
     * must all be non-empty before submitOrder sends an order.
     */
    private  String buyerName;

    private String buyerPhone;

    private  String buyerAddress;

    /**
     * The seller fields are overwritten in initView by the intent extras of the same names and are
     * sent unchanged with the order.
     */
    private  String sellerName = "";

    private String  sellerPhone = "";

    private String  sellerAddress = "";

    /**
     * Created in payByWeixin and reused inside its network callback to send the PayReq.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The calls must stay in this order: initView binds the views and loads goods before
        // initListeners attaches handlers to them, and initFragment then places the password
        // fragment into its container.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_buy);
        initView();
        initListeners();
        initFragment();
    }

    @Override
    public void onBackPressed() {
        // While the password overlay is up, back only slides it away; a second press leaves the
        // screen.
        if (passwordShowing) {
            hidePasswordInput();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Binds views and fills them; the intent must carry "goods_bundle" with a "goods" entry, or
     * the later goods field reads fail.
     */
    public void initView(){
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        passwordLayout = (FrameLayout) findViewById(R.id.fragment_input_password);
        ImageView thumbView = (ImageView) findViewById(R.id.iv_goods_thumb);
        TextView titleView = (TextView) findViewById(R.id.tv_goods_title);
        TextView descView = (TextView) findViewById(R.id.tv_goods_desc);
        goodsPriceView = (TextView) findViewById(R.id.tv_goods_price);
        realPayView = (TextView) findViewById(R.id.tv_real_pay_number);
        buyerNamePhoneView = (TextView) findViewById(R.id.tv_buyer_name_phone);
        buyerAddressView = (TextView) findViewById(R.id.tv_buyer_address);

        reduceView = (TextView) findViewById(R.id.tv_reduce);
        buyNumberView = (TextView) findViewById(R.id.tv_buy_number);
        plusView = (TextView) findViewById(R.id.tv_plus);
        sureView = (TextView) findViewById(R.id.tv_sure);
        balanceBox = (CheckBox) findViewById(R.id.cb_balance);
        alipayBox = (CheckBox) findViewById(R.id.cb_alipay);
        weixinBox = (CheckBox) findViewById(R.id.cb_weipay);
        Intent intent =  getIntent();
        Bundle bundle =   intent.getBundleExtra("goods_bundle");
        goods = (GoodsResult.Goods) bundle.get("goods");
        sellerAddress = intent.getStringExtra("seller_address");
        sellerName = intent.getStringExtra("seller_name");
        sellerPhone = intent.getStringExtra("seller_phone");
        // The thumbnail path is relative, so it is joined to the server base URL with a slash.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goods.thumbnail).into(thumbView);
        titleView.setText(goods.goods_title);
        descView.setText(goods.goods_desc);
        // Unit price and total start equal because buyNumber starts at 1.
        goodsPriceView.setText("￥" + goods.goods_price);
        realPayView.setText("￥" + goods.goods_price);
        // The buyer values are cached in fields for submitOrder's checks, while the two text views
        // read the same preference keys.
        buyerName = SpUtils.getString(getApplicationContext(),"buyer_name","");
        buyerPhone = SpUtils.getString(getApplicationContext(),"buyer_phone","");
        buyerAddress = SpUtils.getString(getApplicationContext(),"buyer_address","");
        buyerAddressLayout = (LinearLayout) findViewById(R.id.ll_buyer_address);
        buyerNamePhoneView.setText(SpUtils.getString(getApplicationContext(),"buyer_name","") +" " + SpUtils.getString(getApplicationContext(),"buyer_phone",""));
        buyerAddressView.setText(SpUtils.getString(getApplicationContext(),"buyer_address",""));
    }

    public void initListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsBuyActivity.this.finish();
            }
        });
        // Each box unchecks the other two when checked, so at most one method is ever selected;
        // unchecking a box never checks another, so none may be selected. The nested
        // setChecked(false) calls fire listeners with isChecked false, which do nothing, so there
        // is no loop.
        balanceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    alipayBox.setChecked(false);
                    weixinBox.setChecked(false);
                }
            }
        });
        alipayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    balanceBox.setChecked(false);
                    weixinBox.setChecked(false);
                }
            }
        });
        weixinBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    alipayBox.setChecked(false);
                    balanceBox.setChecked(false);
                }
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });
        buyerAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoodsBuyActivity.this,EditBuyerInfoActivity.class);
               // Request code 3 makes onActivityResult reload the buyer fields and views.
               startActivityForResult(intent,3);
            }
        });

        reduceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               reduceNumber();
            }
        });

        plusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               addNumber();
            }
        });
    }

    /**
     * Lower bound is 1. The total is unit price times quantity, e.g. price 12.50 and buyNumber
     * going from 4 to 3 shows ￥37.50.
     */
    public void  reduceNumber(){
        if (buyNumber <= 1){
            return;
        }
        buyNumber--;
        buyNumberView.setText(String.valueOf(buyNumber));
        realPayView.setText("￥" + goods.goods_price.multiply(new BigDecimal(buyNumber)));
    }

    /**
     * Upper bound is the item's goods_number, e.g. with goods_number 2 a press at quantity 2
     * returns without change.
     */
    public void  addNumber(){
        if (buyNumber >= goods.goods_number){
            return;
        }
        buyNumber++;
        buyNumberView.setText(String.valueOf(buyNumber));
        realPayView.setText("￥" + goods.goods_price.multiply(new BigDecimal(buyNumber)));
    }

    public BuyGoodsResult getBuyGoodsResult() {
        return buyGoodsResult;
    }

    /**
     * Replaces whatever sits in the password container with a fresh InputBuyGoodsPwdFragment;
     * showPasswordInput and hidePasswordInput only animate and toggle that container.
     */
    public void initFragment(){
        fragmentManager = getSupportFragmentManager();
        passwordFragment = new InputBuyGoodsPwdFragment();
        InputBuyGoodsPwdFragment fragment  = passwordFragment;
        passwordLayout = (FrameLayout) findViewById(R.id.fragment_input_password);
        fragmentTransaction =  fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_input_password,fragment);
        fragmentTransaction.commit();
    }

    public void submitOrder(){
        // Stops silently here when CommonUtils.checkLogin reports no login.
        if (!CommonUtils.checkLogin(getApplicationContext())){
            return;
        }
        // If any buyer field is empty, a dialog offers the editor (request code 3) and no order is
        // sent.
        if (TextUtils.isEmpty(buyerName) ||TextUtils.isEmpty(buyerPhone) ||  TextUtils.isEmpty(buyerAddress)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("完善信息提示");
            builder.setMessage("您还没有完善收货信息,前去完善收货地址信息?");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(GoodsBuyActivity.this,EditBuyerInfoActivity.class);
                    startActivityForResult(intent,3);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // getButton is only usable after show(), which is why the button color is set after
            // the dialog appears.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.xgg_base_color));
            return;
        }else{
            // Writes the current buyer values back to preferences before sending, keeping the
            // stored and sent values equal.
            SpUtils.setString(this,"buyer_address",buyerAddress);
            SpUtils.setString(this,"buyer_name",buyerName);
            SpUtils.setString(this,"buyer_phone",buyerPhone);
        }
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String url = ConstantValue.serverUrl + "/goods/buyGoods.do";
        MultipartBody.Builder  builder = new MultipartBody.Builder();
        builder.addFormDataPart("goods_id",goods.goods_id);
        builder.addFormDataPart("seller_user_id",goods.seller_user_id);
        builder.addFormDataPart("buyer_user_id",userId);
        builder.addFormDataPart("goods_title",goods.goods_title);
        builder.addFormDataPart("goods_price",goods.goods_price.toString());
        builder.addFormDataPart("goods_desc",goods.goods_desc);
        builder.addFormDataPart("buyer_name",buyerName);
        builder.addFormDataPart("buyer_phone",buyerPhone);
        // goods_number sends the item's own goods_number field, the same value addNumber uses as
        // its cap; the chosen quantity goes in buy_number.
        builder.addFormDataPart("goods_number",String.valueOf(goods.goods_number));
        builder.addFormDataPart("buyer_address",buyerAddress);
        builder.addFormDataPart("goods_photos",goods.goods_photos);
        builder.addFormDataPart("goods_thumb",goods.thumbnail);
        builder.addFormDataPart("buy_number",String.valueOf(buyNumber));
        builder.addFormDataPart("seller_name",sellerName);
        builder.addFormDataPart("seller_phone",sellerPhone);
        builder.addFormDataPart("seller_address",sellerAddress);
        builder.addFormDataPart("imagewhs",goods.imagewhs);
        builder.addFormDataPart("token",token);

        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
      // A reply goes to handleBuyResult; a failure is only logged, and the screen does not change.
      httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
          @Override
          public void onSuccessData(String data) {
              Log.i("data",data);
              handleBuyResult(data);

          }

          @Override
          public void onError(String msg) {
              Log.i("msg",msg);
          }

      });
    }

    /**
     * Status 1 means the order exists and payment starts for whichever box is checked. Statuses 2
     * and 0 show the same busy toast, -1 asks for a new login, and 3 shows the server's msg. A
     * null parse or any other status does nothing.
     */
    public void handleBuyResult(String data){
        buyGoodsResult = CommonUtils.getGson().fromJson(data,BuyGoodsResult.class);
        if (buyGoodsResult != null){
            if (buyGoodsResult.status == 1){
                // The balance path starts the pay-password check and does not read the order id
                // here.
                if (balanceBox.isChecked()){
                    payWithBalance();
                }
                // The id is kept in the field for deleteOrder and also stored under
                // "goods_order_id".
                goodsOrderId = buyGoodsResult.data.goods_order_id;
                SpUtils.setString(getApplicationContext(),"goods_order_id",buyGoodsResult.data.goods_order_id);
                // Because the listeners keep at most one box checked, at most one of the three
                // payment branches runs.
                if (alipayBox.isChecked()){
                       payByAlipay();
                }
                if (weixinBox.isChecked()){
                    payByWeixin();
                }
            }else if(buyGoodsResult.status == 2){
                ToastUtil.show(getApplicationContext(),"系统繁忙请稍后重试");
            }else if(buyGoodsResult.status == 0){
                ToastUtil.show(getApplicationContext(),"系统繁忙请稍后重试");
            }else if(buyGoodsResult.status == -1){
                ToastUtil.show(getApplicationContext(),"当前登录已失效，请重新登录");
            }else if(buyGoodsResult.status == 3){
                 ToastUtil.show(getApplicationContext(),buyGoodsResult.msg);
            }
        }
    }

    /**
     * Makes no payment itself; it only leads to either the password overlay or the password setup
     * page, depending on the server reply.
     */
    public void  payWithBalance(){
       checkPayPasswordSet();
    }

    /**
     * Sends the order id and title, and gets back a PayOrder whose data string is the order info
     * handed to PayTask.payV2. If data is null, nothing further happens and the user is not told.
     */
    public void payByAlipay(){
        String userId = SpUtils.getString(this,"userid","");
        String token = SpUtils.getString(this,"token","");
        String url = ConstantValue.serverUrl + "/pay/doPayGoodsByAliPay.do";
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder  builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("goods_order_id",buyGoodsResult.data.goods_order_id);
        builder.addFormDataPart("goods_title",goods.goods_title);
        builder.addFormDataPart("token",token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                PayOrder payOrder = new Gson().fromJson(data,PayOrder.class);
                if (payOrder.data != null) {
                    final String payInfo = payOrder.data;
                    // payV2 blocks until the Alipay flow ends, so it runs on a new thread; its
                    // result map goes to payHandler to be handled on the main thread.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(GoodsBuyActivity.this);
                            Map<String, String> result = alipay.payV2(payInfo, false);
                            Message msg = new Message();
                            msg.what = ALIPAY_PAY_MSG;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
            @Override
            public void onError(String msg) {
                Log.i("error",msg);
            }
        });
    }

    /**
     * Registers with the WeChat SDK, requests prepay data for the created order, and sends a
     * PayReq built from the reply. Both a failed registration and a non-1 prepay status delete the
     * order just created; a network failure only logs.
     */
    public void payByWeixin(){
        String userId = SpUtils.getString(this,"userid","");
        final  String token = SpUtils.getString(this,"token","");
        wxApi = WXAPIFactory.createWXAPI(this,null);
        boolean isRegistered =  wxApi.registerApp("YOUR_WECHAT_APP_ID");
        // A false return from registerApp is treated as the WeChat client being missing.
        if (!isRegistered){
            ToastUtil.show(getApplicationContext(),"请检查是否已安装微信客户端");
            deleteOrder();
            return ;
        }
        String url = ConstantValue.serverUrl + "/pay/wxpayGoods.do";
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder  builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("description","购物消费");
        builder.addFormDataPart("goods_order_id",buyGoodsResult.data.goods_order_id);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("goods_title",buyGoodsResult.data.goods_title);
        builder.addFormDataPart("pay_type","11");
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
                WeiXinPrePay prePay = CommonUtils.getGson().fromJson(data,WeiXinPrePay.class);
                if (prePay.status == 1){
                    PayReq request = new PayReq();
                    request.appId = "YOUR_WECHAT_APP_ID";
                    request.partnerId = "YOUR_WECHAT_PARTNER_ID";
                    // prepayId, nonceStr, timeStamp and paySign all come from the server reply;
                    // only the app id, partner id and package value are fixed here.
                    request.prepayId = prePay.data.prepayId;
                    request.nonceStr= prePay.data.nonceStr;
                    request.timeStamp= prePay.data.timeStamp;
                    // Fixed package value used by WeChat app-pay requests.
                    request.packageValue = "Sign=WXPay";
                    request.sign = prePay.data.paySign;
                    wxApi.sendReq(request);
                }else{
                    deleteOrder();
                }
            }

            @Override
            public void onError(String msg) {
                Log.i("msg","支付请求失败");
            }

        });
    }

    /**
     * Asks the server about the user's pay password. Status 1 opens the setup page, 2 and 3 both
     * show the password overlay, 0 only logs, and -1 shows the server's msg; any other status does
     * nothing.
     */
    public void checkPayPasswordSet(){
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String url = ConstantValue.serverUrl + "/user/isSettingPayPassword.do";
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        // Only this request sets the FORM multipart type on its builder; the other builders keep
        // the default.
        MultipartBody.Builder  builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                  BaseResult result = new Gson().fromJson(data,BaseResult.class);
                    if(result.status == 1){
                        openSetPasswordPage();
                    }else if(result.status == 2){
                        showPasswordInput();
                    }else if(result.status == 0){
                        Log.i("result","失败");
                    }else if(result.status == -1){
                        ToastUtil.show(getApplicationContext(),result.msg);
                    }else if(result.status == 3){
                        showPasswordInput();
                    }
            }

            @Override
            public void onError(String msg) {
                Log.i("error",msg);
            }

        });
    }

    /**
     * The flag is set at once, while the view work goes through runOnUiThread so network callbacks
     * can call this. The layout slides up from one own height below to its place over 300 ms, and
     * fillAfter holds the end position.
     */
    public void showPasswordInput(){
        passwordShowing = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1f,Animation.RELATIVE_TO_SELF,0);
                translateAnimation.setDuration(300);
                translateAnimation.setFillAfter(true);
                passwordLayout.startAnimation(translateAnimation);
                passwordLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Reverse of showPasswordInput: slides down by one own height. fillAfter is false and the view
     * is set GONE, so no offset is kept afterwards.
     */
    public void hidePasswordInput(){
        passwordShowing = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,1f);
                translateAnimation.setDuration(300);
                translateAnimation.setFillAfter(false);
                passwordLayout.startAnimation(translateAnimation);
                passwordLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Request code 1; the setup page reports back through resultCode 1 with a "status" extra,
     * which onActivityResult checks.
     */
    public void openSetPasswordPage(){
        Intent intent = new Intent(this,SettingPayPasswordActivity.class);
        startActivityForResult(intent,1);
    }

    /**
     * Created with the no-argument Handler during activity construction on the main thread, so
     * handleMessage runs on the main looper and may touch the UI.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(){
      @Override
      public void handleMessage(Message msg){
          switch (msg.what){
              case  ALIPAY_PAY_MSG:
                  // The result map from payV2 is wrapped in PayResult. Only an exact match of its
                  // status with the compared string sets the "paysuccess" preference; no other
                  // status changes anything here.
                  PayResult payResult = new PayResult((Map<String,String>)msg.obj);
                  payResult.getResult();
                  String  resultStatus = payResult.getResultStatus();
                  if (TextUtils.equals(resultStatus,"9000")){
                      SpUtils.setBoolean(getApplicationContext(),"paysuccess",true);
                  }
                  break;

              case  ALIPAY_AUTH_MSG:
                  AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                  String authStatus = authResult.getResultStatus();
                  // Success needs both the status and the result code to match; the toast shows
                  // the auth code in either case.
                  if (TextUtils.equals(authStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                      Toast.makeText(GoodsBuyActivity.this,
                              "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                              .show();
                  } else {
                      // 其他状态值则为授权失败
                      Toast.makeText(GoodsBuyActivity.this,
                              "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                  }
                  break;
              default:
                  break;
          }
      }

    };

    @Override
    protected  void onActivityResult(int requestCode, int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(resultCode == 1){
            int status = data.getIntExtra("status",0);
            if (status == 1){
                showPasswordInput();
            }

        }

        if (resultCode == 2){
            boolean refresh = data.getBooleanExtra("status",false);
            if (refresh){
                GoodsBuyActivity.this.finish();
            }
        }
        // Buyer values are re-read from preferences instead of from the returned intent, so the
        // editor is expected to have saved them there.
        if (requestCode == 3){
                buyerName = SpUtils.getString(getApplicationContext(),"buyer_name","");
                buyerPhone = SpUtils.getString(getApplicationContext(),"buyer_phone","");
                buyerAddress = SpUtils.getString(getApplicationContext(),"buyer_address","");

            buyerNamePhoneView.setText(buyerName + " " + buyerPhone);
            buyerAddressView.setText(buyerAddress);
 }
    }

    /**
     * Posts goodsOrderId to remove the order created by submitOrder; payByWeixin calls it when
     * WeChat cannot be used. The reply is only logged and errors are ignored, so the user sees
     * nothing either way.
     */
    public void deleteOrder() {
        final String url = ConstantValue.serverUrl + "/goods/deleteGoodsOrderById.do";
        final String userId = SpUtils.getString(getApplicationContext(),"userid","");
        final String token = SpUtils.getString(getApplicationContext(),"token","");
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        final MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("goods_order_id",goodsOrderId);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
            }

            @Override
            public void onError(String msg) {
            }

        });
    }
}
