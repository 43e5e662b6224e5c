/*
 * Collects a six-digit pay password twice on a ten-key pad and saves it to the server. Each key
 * press adds to pwdDigits until it holds six digits and to confirmDigits after that, then calls
 * updateDots, showReenterPrompt and verifyAndSubmit in that order. The two lists and promptShown
 * are the shared state: updateDots reads whichever list is being filled, and the mismatch and
 * failure paths clear both lists and reset promptShown so entry restarts from the first digit.
 * When both lists hold six equal digits, the password is posted as a multipart form with the
 * stored user id and token, and a status of 1 ends the screen with a result.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

public class SettingPayPasswordActivity extends AppCompatActivity{
	private ImageView backIcon;
	private TextView descText; // 验证成功后显示的描述标题
	private ImageView firstPoint,
			   secondPoint,
			   thirdPoint,
			   fourthPoint,
			   fifthPoint,
			   sixthPoint; // 密码点
	private TextView oneText, twoText, threeText, fourText, fiveText, sixText,
				sevenText, eightText, nineText, zeroText; // 数字键盘

	private RelativeLayout backLayout;
	private OkHttpUtil httpUtil;
	private String adId;
	OkHttpClient httpClient;
	
	/**
	 * Digits of the first entry; once its size reaches 6, the pad, the backspace key and
	 * updateDots all switch over to confirmDigits.
	 */
	private List<Integer> pwdDigits = new ArrayList<Integer>();
	/**
	 * Digits of the confirmation entry, filled only while pwdDigits holds exactly six.
	 */
	private List<Integer> confirmDigits = new ArrayList<Integer>();
	/**
	 * Limits the re-enter toast and dot reset to once per round; it is cleared together with both
	 * lists whenever entry restarts.
	 */
	private boolean promptShown = false; // 是否显示请再次输入密码

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_update_pay_password);
		initViews();
		adId = getIntent().getStringExtra("ad_id");
	}

	/*
	  初始化控件
   	*/
	public void initViews() {
		backIcon = (ImageView) findViewById(R.id.iv_back);
		descText = (TextView) findViewById(R.id.tv_desc);
		firstPoint = (ImageView) findViewById(R.id.iv_first_point);
		secondPoint = (ImageView) findViewById(R.id.iv_second_point);
		thirdPoint = (ImageView) findViewById(R.id.iv_third_point);
		fourthPoint = (ImageView) findViewById(R.id.iv_fourth_point);
		fifthPoint = (ImageView) findViewById(R.id.iv_fifth_point);
		sixthPoint = (ImageView) findViewById(R.id.iv_sixth_point);
		oneText = (TextView) findViewById(R.id.tv_one);
		twoText = (TextView) findViewById(R.id.tv_two);
		threeText = (TextView) findViewById(R.id.tv_three);
		fourText = (TextView) findViewById(R.id.tv_four);
		fiveText = (TextView) findViewById(R.id.tv_five);
		sixText = (TextView) findViewById(R.id.tv_six);
		sevenText = (TextView) findViewById(R.id.tv_seven);
		eightText = (TextView) findViewById(R.id.tv_eight);
		nineText = (TextView) findViewById(R.id.tv_nine);
		zeroText = (TextView) findViewById(R.id.tv_zero);
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		// Listeners are bound here, after every view has been found, so onCreate needs no separate
		// call.
		bindListeners();
	}

	/*
	  为控件绑定监听事件
   	*/
	public void bindListeners() {
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		oneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every digit key routes the same way: the first six presses go to pwdDigits and
				// later ones to confirmDigits. Pressing 1 six times and then once more leaves
				// pwdDigits at [1,1,1,1,1,1] and confirmDigits at [1].
				if (pwdDigits.size() == 6) {
					confirmDigits.add(1);
				} else {
					pwdDigits.add(1);
				}
				// Order matters: on the sixth first-entry digit, updateDots already looks at the
				// empty confirmDigits, then showReenterPrompt hides every dot. verifyAndSubmit
				// does nothing until confirmDigits also holds six.
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		twoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(2);
				} else {
					pwdDigits.add(2);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		threeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(3);
				} else {
					pwdDigits.add(3);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		fourText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(4);
				} else {
					pwdDigits.add(4);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		fiveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(5);
				} else {
					pwdDigits.add(5);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		sixText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(6);
				} else {
					pwdDigits.add(6);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		sevenText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(7);
				} else {
					pwdDigits.add(7);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		eightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(8);
				} else {
					pwdDigits.add(8);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		nineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(9);
				} else {
					pwdDigits.add(9);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		zeroText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwdDigits.size() == 6) {
					confirmDigits.add(0);
				} else {
					pwdDigits.add(0);
				}
				updateDots();
				showReenterPrompt();
				verifyAndSubmit();
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backspace edits the list being filled. Once pwdDigits holds six, it only removes
				// confirmation digits, so with an empty confirmDigits the key does nothing and the
				// first entry cannot be reopened.
				if (pwdDigits.size() == 6) {
					if (confirmDigits.size() > 0) {
						confirmDigits.remove(confirmDigits.size() - 1);
					}
				} else {
					if (pwdDigits.size() > 0) {
						pwdDigits.remove(pwdDigits.size() - 1);
					}
				}
				updateDots();
			}
		});
	}

	/*
	  更新小圆点
   	*/
	public void updateDots() {
		// Dots are updated step by step: each case sets only the dot for the newest digit and the
		// one after it, and relies on the earlier dots already being in the right state. Going
		// from 3 digits to 2, for example, shows the second dot and hides the third.
		List<Integer> digits = null;
		if (pwdDigits.size() == 6) {
			digits = confirmDigits;
		} else {
			digits = pwdDigits;
		}
		switch (digits.size()) {
		case 0:
			firstPoint.setVisibility(View.INVISIBLE);
			break;
		case 1:
			firstPoint.setVisibility(View.VISIBLE);
			secondPoint.setVisibility(View.INVISIBLE);
			break;
		case 2:
			secondPoint.setVisibility(View.VISIBLE);
			thirdPoint.setVisibility(View.INVISIBLE);
			break;
		case 3:
			thirdPoint.setVisibility(View.VISIBLE);
			fourthPoint.setVisibility(View.INVISIBLE);
			break;
		case 4:
			fourthPoint.setVisibility(View.VISIBLE);
			fifthPoint.setVisibility(View.INVISIBLE);
			break;
		case 5:
			fifthPoint.setVisibility(View.VISIBLE);
			sixthPoint.setVisibility(View.INVISIBLE);
			break;
		case 6:
			sixthPoint.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 当密码位数为6时,显示请再次输入支付密码
	 */
	public void showReenterPrompt() {
		// Runs on every key press but acts once per round, right after the sixth first-entry
		// digit, clearing the dots so the confirmation starts from an empty row.
		if (pwdDigits.size() == 6 && !promptShown) {
			promptShown = true;
			hideAllDots();
			Toast.makeText(getApplicationContext(), "请再次输入支付密码", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 验证两次的密码是否一致
	 */
	public void verifyAndSubmit() {
		// Both lists must hold exactly six digits; any other size returns without effect.
		if (pwdDigits.size() == 6 && confirmDigits.size() == 6) {
			hideAllDots();
			for (int i = 0; i < pwdDigits.size(); i++) {
				// The first differing position restarts the whole entry, emptying both lists and
				// resetting the prompt flag, without sending anything.
				if (pwdDigits.get(i) != confirmDigits.get(i)) {
					pwdDigits.clear();
					confirmDigits.clear();
					promptShown = false; // 让"请再次输入密码"重新显示
					Toast.makeText(getApplicationContext(), "两次输入的密码不一致",
														   Toast.LENGTH_SHORT).show();
					return;
				}
			}

			// 拼出六位密码
			String pay_password = "";
			// Joins the digits in entry order, so [1,2,3,4,5,6] becomes "123456".
			for (int i = 0; i < pwdDigits.size(); i++) {
				pay_password += String.valueOf(pwdDigits.get(i));
			}
			// User id and token come from shared preferences with an empty-string default and are
			// sent as they are.
			String userId = SpUtils.getString(getApplicationContext(), "userid", "");
			String token = SpUtils.getString(getApplicationContext(), "token", "");
			String url = ConstantValue.serverUrl + "/user/savePayPassword.do";

			// The helper is created on the first submit and reused for later ones.
			if (httpUtil == null) {
				httpUtil = new OkHttpUtil(this);
			}
			MultipartBody.Builder builder = new MultipartBody.Builder()
					.setType(MultipartBody.FORM);
			// The form carries three fields: user_id, pay_password and token.
			builder.addFormDataPart("user_id", userId);
			builder.addFormDataPart("pay_password", pay_password);
			builder.addFormDataPart("token", token);
			// Both failure paths below restart entry the same way the mismatch path does, so the
			// user types both rounds again.
			httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(SettingPayPasswordActivity.this) {
				@Override
				public void onError(String message) {
					// Request errors are logged under the tag "error" before the entry is reset.
					Log.i("error", message);
					pwdDigits.clear();
					confirmDigits.clear();
					promptShown = false;
					Toast.makeText(getApplicationContext(), "保存失败",
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccessData(String json) {
					Gson gson = new Gson();
					// The reply is parsed into a BaseResult, whose status and msg fields decide
					// the branch below.
					BaseResult result = gson.fromJson(json, BaseResult.class);
					// Only status 1 returns a result to the caller: result code 1 with extra
					// "status" = 1. Status 0 shows a fixed toast, -1 shows the server message, and
					// both restart the entry; any other status is ignored.
					if (result.status == 1) { // 保存成功
						descText.setVisibility(View.VISIBLE);
						Intent intent = new Intent();
						intent.putExtra("status", 1);
						setResult(1, intent);
						finish(); // 关闭此界面，跳回上一个界面
					} else if (result.status == 0) { // 保存失败
						pwdDigits.clear();
						confirmDigits.clear();
						promptShown = false;
						Toast.makeText(getApplicationContext(), "保存失败",
								Toast.LENGTH_SHORT).show();
					} else if (result.status == -1) {
						pwdDigits.clear();
						confirmDigits.clear();
						promptShown = false;
						ToastUtil.show(getApplicationContext(), result.msg);
					}
				}
			});
		}
	}

	/**
	 * 将所有小圆点隐藏
	 */
	public void hideAllDots() {
		firstPoint.setVisibility(View.INVISIBLE);
		secondPoint.setVisibility(View.INVISIBLE);
		thirdPoint.setVisibility(View.INVISIBLE);
		fourthPoint.setVisibility(View.INVISIBLE);
		fifthPoint.setVisibility(View.INVISIBLE);
		sixthPoint.setVisibility(View.INVISIBLE);
	}
}
