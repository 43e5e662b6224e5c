/*
 * Shows the signed-in user's share card: nickname, description, avatar and a central logo loaded
 * with Glide, plus a QR code for a download link that carries the user id, all read from shared
 * preferences in initViews. The save button captures the card layout through the view drawing
 * cache and writes it with DownloadUtil. On API 23 and above it first asks for storage permission
 * and resumes in onRequestPermissionsResult. The handler runs the delayed capture and also turns
 * messages whose arg1 is 0 or 1 into a WeChat webpage share. panelShown ties the share panel to
 * the back key.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.DownloadUtil;
import com.torsaren.miaoxiaoguanggao.utils.QRCodeUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.Util;

import java.io.IOException;

import com.bumptech.glide.Glide;

public class ShareCodeActivity extends AppCompatActivity {
	private static final int REQUEST_CODE_CAPTURE = 100;
	private ImageView backView;
	private TextView saveText;
	private ImageView avatarView;
	private TextView nicknameText;
	private TextView descriptionText;
	private ImageView qrCodeView;
	private ImageView centerIconView;
	private RelativeLayout backgroundHolder; // 背景蒙层
	private LinearLayout sharePanel;
	private RelativeLayout weixinLayout;
	private RelativeLayout friendLayout;
	private TextView cancelText;
	private RelativeLayout saveImageLayout; // 需要保存为图片的布局
	private IWXAPI wxApi;
	private boolean registered;
	/**
	 * Source of the share thumbnail; shareWebpage scales it and then recycles it.
	 */
	Bitmap qrBitmap = null;
	/**
	 * Holds the latest card bitmap read from the drawing cache.
	 */
	Bitmap captureBitmap = null;
	private String pendingToken = "";
	/**
	 * Read by onBackPressed and set to false in hideSharePanel.
	 */
	private boolean panelShown = false; // 当前是否在展示分享面板
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_code);
		initViews();
		bindListeners();
		// The final argument turns on signature checking. registerWxApp must run after this
		// assignment because it calls into wxApi.
		wxApi = WXAPIFactory.createWXAPI(ShareCodeActivity.this,
				"WX_APP_ID_PLACEHOLDER", true);
		registerWxApp();
	}
	/**
	 * While the share panel is open, back only closes the panel and fades the mask; a second press
	 * leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (panelShown) {
			hideSharePanel();
			hideBackground();
		} else {
			super.onBackPressed();
		}
	}
	/**
	 * 申请wxapi
	 */
	public void registerWxApp() {
		// registerApp reports success as a boolean, which is kept in registered.
		registered = wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
	}
	/*
		初始化控件
	 */
	public void initViews() {
		backView = (ImageView) findViewById(R.id.iv_back);
		saveText = (TextView) findViewById(R.id.tv_save);
		avatarView = (ImageView) findViewById(R.id.iv_icon);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		descriptionText = (TextView) findViewById(R.id.tv_description);
		qrCodeView = (ImageView) findViewById(R.id.iv_code);
		centerIconView = (ImageView)findViewById(R.id.iv_icon_center);
		backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
		sharePanel = (LinearLayout) findViewById(R.id.ll_share_to_wc);
		weixinLayout = (RelativeLayout) findViewById(R.id.rl_weixin);
		friendLayout = (RelativeLayout) findViewById(R.id.rl_friend);
		cancelText = (TextView) findViewById(R.id.tv_cancel);
		saveImageLayout = (RelativeLayout) findViewById(R.id.rl_need_save_image);
		String userId = SpUtils.getString(getApplicationContext(), "userid", "");
		String nickname = SpUtils.getString(getApplicationContext(), "nickname", "");
		String description = SpUtils.getString(getApplicationContext(), "description", "");
		// Without a stored user id, the text, images and QR code stay as the layout defines them.
		if (!TextUtils.isEmpty(userId)) {
			descriptionText.setText(description);
			nicknameText.setText(nickname);
			// DiskCacheStrategy.NONE skips Glide's disk cache, so the avatar is fetched from the
			// server rather than from a stored copy; the placeholder shows until it loads.
			Glide.with(this)
					 .load(ConstantValue.serverUrl + "/upload/icon/" + userId + ".png")
					 .asBitmap()
					 .centerCrop()
					 .diskCacheStrategy( DiskCacheStrategy.NONE)
					 .placeholder( R.drawable.xgg)
					 .into(avatarView);
			Glide.with(this)
					 .load(ConstantValue.serverUrl + "/upload/constant/logo.png")
					 .asBitmap()
					 .centerCrop()
					 .diskCacheStrategy( DiskCacheStrategy.NONE)
					 .placeholder( R.drawable.xgg)
					 .into(centerIconView);
			// The QR code encodes the same download URL that shareWebpage sends, drawn at 800 by
			// 800 pixels.
			qrCodeView.setImageBitmap(QRCodeUtil.createQRCodeBitmap(ConstantValue.domainName +
					"/mobile/download_android.jsp?user_id=" + userId, 800, 800));
		}
	}
	/*
   		为控件绑定监听事件
	 */
	public void bindListeners() {
		// 返回
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 保存
		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveImageWithPermission();
			}
		});

		// 取消分享
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSharePanel();
				hideBackground();
			}
		});
	}

	// 保存图片
	public void saveImageWithPermission() {
		// Below API 23 the manifest grant is enough, so the capture runs at once. Otherwise a
		// missing grant is requested with request code 1, which onRequestPermissionsResult checks.
		if (Build.VERSION.SDK_INT >= 23) {
			// 动态申请保存图片权限
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				saveLayoutAsImage(saveImageLayout);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);
			}
		} else {
			saveLayoutAsImage(saveImageLayout);
		}
	}

	// 将布局保存到本地
	public void saveLayoutAsImage(final RelativeLayout layout) {
		// The cache is built now but read 100 ms later on the handler's thread. A posted Runnable
		// runs directly and does not pass through handleMessage.
		layout.setDrawingCacheEnabled(true);
		layout.buildDrawingCache();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				captureBitmap = layout.getDrawingCache();
				try {
					// A save failure reaches this code only as an IOException; the toast tells the
					// user, and the drawing cache is still destroyed below.
					DownloadUtil.downLoadRecommentImg(ShareCodeActivity.this, captureBitmap, "commend_user");
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ShareCodeActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
				}
				layout.destroyDrawingCache();
			}
		}, 100);
	}

	/**
	 * 隐藏分享面板, 并将分享面板移到底部
	 */
	public void hideSharePanel() {
		// Cleared first so the next back press goes to the default handling.
		panelShown = false;
		// Slides the panel along the Y axis from its own position to one panel height down, over
		// 200 ms, while it is set GONE.
		TranslateAnimation panelHideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		panelHideAnim.setDuration(200); // 0.2秒平移动画
		sharePanel.setAnimation(panelHideAnim);
		sharePanel.setVisibility(View.GONE);
		panelHideAnim.start();
	}

	/**
	 * 显示背景蒙层
	 */
	public void showBackground() {
		backgroundHolder.setVisibility(View.VISIBLE);
		ValueAnimator backAnim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0f, 1.0f);
		backAnim.setDuration(300); // 0.3秒透明度动画
		backAnim.start();
	}

	/**
	 * 隐藏背景蒙层
	 */
	public void hideBackground() {
		// Fades the mask alpha from 1 to 0 over 300 ms, the reverse of showBackground.
		ValueAnimator backAnim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1.0f, 0f);
		backAnim.setDuration(300); // 0.3秒透明度动画
		backAnim.start();
		backgroundHolder.setVisibility(View.GONE);
	}

	/**
	 * @param scene 分享的类型
	 */
	public void shareWebpage(final int scene) {
		String userId = SpUtils.getString(getApplicationContext(), "userid", "");
		WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = ConstantValue.domainName +
				"/mobile/download_android.jsp?user_id=" + userId;
		WXMediaMessage msg = new WXMediaMessage(webpageObj);
		msg.title = "渺小广告下载链接";
		msg.description = "为您的生活服务增财";

		// The thumbnail is the QR bitmap scaled to 100 by 100. The source is recycled straight
		// after, so qrBitmap cannot be drawn again once a share has been built.
		Bitmap bmp = Bitmap.createScaledBitmap(qrBitmap, 100, 100, true);
		qrBitmap.recycle();
		msg.thumbData = Util.bmpToByteArray(bmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Transaction ids are the type followed by the current time in milliseconds, so here
		// "webpage" with the millisecond count appended.
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// Scene 0 sends to a chat; any other value posts to the timeline.
		if (scene == 0) { // 分享给好友
			req.scene = SendMessageToWX.Req.WXSceneSession;
		} else { // 分享到朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}

		wxApi.sendReq(req);
	}
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	/**
	 * Created with no Looper argument, so it is tied to the thread that constructs the activity.
	 * arg1 picks the share target, and values other than 0 and 1 do nothing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("bmp", qrBitmap.getHeight() + "");
			switch (msg.arg1) {
			case 0: // 分享给好友
				shareWebpage(0);
				break;
			case 1: // 分享到朋友圈
				shareWebpage(1);
				break;
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled. An empty grant array, as happens when the prompt is
		// interrupted, is ignored.
		if (requestCode == 1 && grantResults.length >= 1) {
			boolean hasPermission = (grantResults[0] ==
					PackageManager.PERMISSION_GRANTED);
			if (hasPermission) {
				saveLayoutAsImage(saveImageLayout);
			} else {
				Toast.makeText(ShareCodeActivity.this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
