/*
 * Shares the current ad from AdDetailActivity to WeChat as a webpage link, either to a chat or to
 * the timeline. The view is created with an SDK client registered under a fixed app id, and both
 * share icons check that registration result before closing the panel and starting a worker
 * thread. That thread fills the shareBitmap field from the ad's first image on the server. When
 * there is no image or it can't be read, it uses the bundled xgg drawable instead. sendWebpage
 * then scales that bitmap to a 100×100 thumbnail, recycles it and sends the request with a scene
 * chosen by type 0 or 1.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;
import com.torsaren.miaoxiaoguanggao.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShareMethodFragment extends Fragment {

    private View rootView;
    private AdDetailActivity activity;
    private IWXAPI wxApi;
    /**
     * Holds the result of registerApp. When it is false, both share icons only show a toast asking
     * the user to check that the WeChat client is installed.
     */
    private boolean wxRegistered;
    private TextView cancelView;
    private static final int THUMB_SIZE = 100;

    /**
     * Written by the share threads and read by sendWebpage. Each share replaces it, and
     * sendWebpage recycles it after use.
     */
    Bitmap shareBitmap = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (AdDetailActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_share_method,null);
        // The client must exist before registerWxApp runs, since that method only calls
        // registerApp on it.
        wxApi = WXAPIFactory.createWXAPI(activity,"YOUR_WECHAT_APP_ID",true);
        registerWxApp();
        setListeners();
        return rootView;
    }

    public void registerWxApp(){
        wxRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public void setListeners(){
        LinearLayout linearLayout = rootView.findViewById(R.id.ll_root);
        TextView holderView = rootView.findViewById(R.id.tv_holder);
        ImageView weixinIcon = rootView.findViewById(R.id.iv_weixin);
        ImageView friendsIcon = rootView.findViewById(R.id.iv_friends);
        cancelView = rootView.findViewById(R.id.tv_cancel);

        // The empty listener makes the root clickable, so taps on the panel body do nothing and
        // don't count as taps outside it.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // tv_holder and the cancel text both close the panel and the activity's background holder
        // without sharing.
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideShareMethod();
                activity.hideBackgroundHolder();
            }
        });

        weixinIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!wxRegistered){
                    ToastUtil.show(activity,"请检查当前设备是否安装了微信客户端");
                }else{
                    shareToWeixin();
                }
            }
        });
        friendsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!wxRegistered){
                    ToastUtil.show(activity,"请检查当前设备是否安装了微信客户端");
                }else{
                    shareToTimeline();
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideShareMethod();
                activity.hideBackgroundHolder();
            }
        });
    }

    /**
     * 分享微信好友
     */
    public void shareToWeixin(){
        // Panel and background are closed on the calling thread before the download starts, so
        // they disappear even if the share later fails.
        activity.hideShareMethod();
        activity.hideBackgroundHolder();
        // A worker thread is used because opening a URL stream is network access, which must stay
        // off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no first image, this branch falls back to the bundled drawable and sends
                // directly from this thread, skipping the handler.
                if(TextUtils.isEmpty(activity.getFirstImg())){
                    shareBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.xgg);
                    sendWebpage(0);
                }else{
                    shareBitmap = null;
                    InputStream in = null;
                    try {
                        in = new URL(ConstantValue.serverUrl+"/"+activity.getFirstImg()).openStream();
                        shareBitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(in);
                    }
                    if(shareBitmap == null){
                        shareBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.xgg);
                    }
                    Message message = new Message();
                    message.arg1 = 0;
                    // handleMessage is invoked directly rather than posted, so sendWebpage still
                    // runs on this worker thread. arg1 0 selects a chat.
                    bitmapHandler.handleMessage(message);
                }
            }
        }).start();
    }
    /**
     * 分享微信朋友圈
     */
    public void shareToTimeline(){
        activity.hideShareMethod();
        activity.hideBackgroundHolder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(TextUtils.isEmpty(activity.getFirstImg())){
                    shareBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.xgg);
                    sendWebpage(1);
                }else{
                    shareBitmap = null;
                    InputStream in = null;
                    try {
                        in = new URL(ConstantValue.serverUrl+"/"+activity.getFirstImg()).openStream();
                        shareBitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(in);
                    }
                    if(shareBitmap == null){
                        shareBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.xgg);
                    }
                    Message message = new Message();
                    message.arg1 = 1;
                    bitmapHandler.handleMessage(message);
                }
            }
        }).start();
    }

    /**
     * Maps arg1 to the share scene, 0 to a chat and 1 to the timeline, and any other value sends
     * nothing. The log line dereferences shareBitmap, so the bitmap must already be set.
     */
    Handler bitmapHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i("bmp",""+shareBitmap.getHeight());
            switch (msg.arg1){
                case 0:
                    sendWebpage(0);//表示微信好友
                    break;
                case 1:
                    sendWebpage(1);//表示微信朋友圈
                    break;
            }
        }
    };

    public void sendWebpage(int type){
        WXWebpageObject wxWebpageObject = new WXWebpageObject();
        wxWebpageObject.webpageUrl = ConstantValue.domainName+"/mobile/shareAd.do?ad_id="+activity.getAdId();
        WXMediaMessage mediaMessage = new WXMediaMessage(wxWebpageObject);
        mediaMessage.title = activity.getAdTitle();//分享的标题
        // Removes every occurrence of a fixed marker pattern from the ad content. The pipes are
        // escaped so the regex matches them literally.
        mediaMessage.description = activity.getAdContent().replaceAll("\\|ggxm\\|xggimagedxc\\|ggxm\\|","");//分享的描述

        // Scales to exactly THUMB_SIZE on both sides, so a 640×480 image becomes 100×100
        // regardless of aspect ratio. The full-size bitmap is recycled next and must not be drawn
        // again.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(shareBitmap,THUMB_SIZE,THUMB_SIZE,true);
        shareBitmap.recycle();
        mediaMessage.thumbData = Util.bmpToByteArray(thumbBmp,true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current System.currentTimeMillis value.
        req.transaction = buildTransaction("webpage");
        req.message = mediaMessage;
        if(type==0){//表示微信好友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }else{//表示微信朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        wxApi.sendReq(req);
    }

    /**
     * Accepts a null stream and logs a close failure instead of throwing, so the fallback bitmap
     * check after the finally block still runs.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String buildTransaction(final String type) {
        // A null type yields only the timestamp digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
