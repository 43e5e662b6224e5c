/*
 * Collects a payout account for the type named by the "type" extra and registers it with the
 * server. The confirm button opens a dialog that echoes the typed account. Confirming there posts
 * the user id, token, account and type as a multipart form. On success the server message is shown
 * as a toast, result code 1 with "status" 1 is returned and the screen closes; a status of 0 only
 * shows a toast, so the user can correct the entry.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/**
 * 绑定支付宝或者微信的输入界面
 */
public class BundleAlipayWeipay extends AppCompatActivity {
	private ImageView backView;
	private TextView sureView;
	private EditText accountEdit;
	private OkHttpUtil httpUtil;
	private String payType;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_pay_account);
		// payType is passed unchanged to the server as the type field; this screen never inspects
		// it.
		payType = getIntent().getStringExtra("type");
		initViews();
		setListeners();
	}

	public void initViews() {
		backView = (ImageView) findViewById(R.id.iv_back);
		sureView = (TextView) findViewById(R.id.tv_sure);
		//支付宝或者微信账号
		accountEdit = (EditText) findViewById(R.id.ed_drawCash_account);
	}

	public void setListeners() {
		//退回
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//确认
		sureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog();
			}
		});
	}

	public void showConfirmDialog() {
		// The dialog's confirm button calls submitAccount without dismissing the dialog, so it
		// stays up until cancel or until success finishes the activity.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View root = View.inflate(this, R.layout.dialog_make_sure, null);
		dialog.setView(root);
		TextView cancelView = (TextView) root.findViewById(R.id.tv_cancel);
		TextView sureView = (TextView) root.findViewById(R.id.tv_sure);
		TextView accountView = (TextView) root.findViewById(R.id.tv_account);
		// The dialog shows the account as it was typed when the dialog opened; submitAccount reads
		// the field again when sending.
		accountView.setText(accountEdit.getText().toString());
		dialog.show();
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAccount();
			}
		});
	}

	public void submitAccount() {
		// The user id and token come from saved preferences, defaulting to empty strings.
		String userId = SpUtils.getString(getApplicationContext(), "userid", "");
		String token = SpUtils.getString(getApplicationContext(), "token", "");

		String url = ConstantValue.serverUrl + "/user/associatedPayAccount.do";
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.addFormDataPart("user_id", userId);
		builder.addFormDataPart("token", token);
		builder.addFormDataPart("payAccount", accountEdit.getText().toString());
		builder.addFormDataPart("type", payType);
		// One OkHttpUtil is created on the first submit and reused for later ones.
		if (httpUtil == null) {
			httpUtil = new OkHttpUtil(this);
		}

		httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
			@Override
			public void onError(String errorMsg) {
				// Transport errors are only logged, and the dialog stays open.
				Log.i("error", errorMsg);
			}

			@Override
			public void onSuccessData(String data) {
				BaseResult result = CommonUtils.getGson().fromJson(data, BaseResult.class);
				if (result.status == 1) {
					ToastUtil.show(getApplicationContext(), result.msg);
					setResult(1, new Intent().putExtra("status", 1));
					finish();
				} else if (result.status == 0) {
					ToastUtil.show(getApplicationContext(), result.msg);
				}
			}

		});
	}
}
