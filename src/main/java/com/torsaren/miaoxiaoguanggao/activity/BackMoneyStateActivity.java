/*
 * Shows a buyer the refund request on a goods order and lets them view its history, revise it or
 * withdraw it. The order arrives serialized in the "goods_order_bundle" extra under "goods_order".
 * initViews uses it once to fill every view, and it is passed on the same way to the history and
 * edit screens. Withdrawing posts to the server, and revising starts an edit screen for result.
 * Either way the outcome is relayed to this screen's caller as a "state" extra and the screen
 * finishes: result code 1 for a withdrawal or the refund-only edit, and 0 for the return-goods
 * edit.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * 买家 -- 退款申请中
 */
public class BackMoneyStateActivity extends AppCompatActivity {
	/**
	 * The request codes tell onActivityResult which edit screen answered, and they decide the
	 * result code forwarded to the caller.
	 */
	public static final int REQUEST_ONLY_BACK_MONEY = 0;
	public static final int REQUEST_BACK_GOODS = 1;
	/**
	 * Screen density and width feed only the thumbnail height formula in ImageAdapter.getView.
	 */
	float density;
	int screenWidth;
	GridView imageGridView;
	ArrayList<HashMap<String, String>> imagePaths = new ArrayList<>();
	//列表适配器
	private ImageAdapter imageAdapter;
	private TextView backProgressView;
	private RelativeLayout backLayout;//返回
	private GoodsOrderResult.GoodsOrder goodsOrder;
	private RelativeLayout serviceLayout;
	private RelativeLayout cancelLayout;
	private RelativeLayout modifyApplyLayout;//修改申请

	/**
	 * initViews must run first, because it loads the order and binds the layouts that setListeners
	 * attaches handlers to.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_money_state);
		initViews();
		setListeners();
	}

	public void initViews() {
		goodsOrder = (GoodsOrderResult.GoodsOrder) getIntent().getBundleExtra("goods_order_bundle").get("goods_order");
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		backProgressView = (TextView) findViewById(R.id.tv_back_progress);
		serviceLayout = (RelativeLayout) findViewById(R.id.rl_service);
		cancelLayout = (RelativeLayout) findViewById(R.id.rl_cancel);
		modifyApplyLayout = (RelativeLayout) findViewById(R.id.rl_modify_apply);

		//退款原因
		TextView backResonView = (TextView) findViewById(R.id.tv_back_reason) ;
		TextView goodsTitleView = (TextView) findViewById(R.id.tv_goods_title);
		TextView goodsDescView = (TextView) findViewById(R.id.tv_goods_desc);
		TextView goodsPriceView = (TextView) findViewById(R.id.tv_goods_price);
		TextView backPriceView = (TextView) findViewById(R.id.tv_back_price);
		TextView backTimeView = (TextView) findViewById(R.id.tv_back_time);
		TextView backNumberView = (TextView) findViewById(R.id.tv_back_number);
		RelativeLayout backHistoryLayout = (RelativeLayout)findViewById(R.id.rl_back_history);
		ImageView goodsThumbView = (ImageView) findViewById(R.id.iv_goods_thumb);
		TextView goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);

		goodsTitleView.setText(goodsOrder.goods_title);
		goodsDescView.setText(goodsOrder.goods_desc);
		goodsPriceView.setText(goodsOrder.goods_value.toString());
		backResonView.setText(goodsOrder.back_reason);
		backPriceView.setText(goodsOrder.back_money.toString());
		backTimeView.setText(ParseTime.parseToDate(goodsOrder.back_time));
		backNumberView.setText(goodsOrder.goods_order_id);
		goodsNumberView.setText(String.valueOf(goodsOrder.buy_number));
		// Only state "6" changes the progress line, to a seller-refused message; any other state
		// keeps the layout's own text.
		if (goodsOrder.state.equals("6")) {
			backProgressView.setText("卖家拒绝了您的退款申请");
		}

		// The thumbnail path is relative, so it is joined to serverUrl with a slash; with
		// DiskCacheStrategy.NONE, Glide keeps no disk copy of it.
		Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumbView);

		backHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history screen gets the order in the same bundle shape this screen was
				// started with.
				Intent intent = new Intent(BackMoneyStateActivity.this, BackMoneyHistoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("goods_order", goodsOrder);
				intent.putExtra("goods_order_bundle", bundle);
				startActivity(intent);
			}
		});
	}

	public void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		modifyApplyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// back_method "0" reopens the refund-only form and "1" the return-goods form, each
				// for result; any other value makes this tap do nothing.
				if (goodsOrder.back_method.equals("0")) {
					Intent intent = new Intent(BackMoneyStateActivity.this, OnlyBackMoneyActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("goods_order", goodsOrder);
					intent.putExtra("goods_order_bundle", bundle);
					startActivityForResult(intent, REQUEST_ONLY_BACK_MONEY);
				}

				if (goodsOrder.back_method.equals("1")) {
					Intent intent = new Intent(BackMoneyStateActivity.this, BackMoneyGoodsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("goods_order", goodsOrder);
					intent.putExtra("goods_order_bundle", bundle);
					startActivityForResult(intent, REQUEST_BACK_GOODS);
				}
			}
		});

		cancelLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Withdrawal needs a second confirmation: only the positive button sends the
				// request, and the negative one just closes the dialog.
				AlertDialog.Builder dialog = new AlertDialog.Builder(BackMoneyStateActivity.this);
				dialog.setMessage("确定撤销退款申请");
				dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelBackMoney();
						dialog.dismiss();
					}
				});
				dialog.create().show();
			}
		});

	}

	/**
	 * Sends the withdrawal as a multipart form of buyer id, session token and order id. The id and
	 * token come from saved preferences and are empty strings when absent.
	 */
	public void cancelBackMoney() {
		String buyerUserId = SpUtils.getString(getApplicationContext(), "userid", "");
		String token = SpUtils.getString(getApplicationContext(), "token", "");

		String url = ConstantValue.serverUrl + "/goods/cancelBackMoney.do";
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.addFormDataPart("buyer_user_id", buyerUserId);
		builder.addFormDataPart("token", token);
		builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);

		OkHttpUtil okHttpUtil = new OkHttpUtil(this);
		okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
			@Override
			public void onError(String errorMsg) {

			}

			@Override
			public void onSuccessData(String data) {
				Log.i("data", data);
				// Only status 1 counts as success: it shows a toast, hands state 1 back with
				// result code 1 and closes. Any other status leaves the screen as it is, with no
				// message.
				BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
				if (baseResult.status == 1) {
					ToastUtil.show(getApplicationContext(), "你已撤销退款申请");
					Intent intent = new Intent();
					intent.putExtra("state", 1);
					setResult(1, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Only requestCode and a non-null Intent are checked, not resultCode, so an edit screen that
	 * closes without data keeps this screen open. The child's state is passed through unchanged,
	 * or -1 when absent: a return-goods edit answering state 2 reaches the caller as result code 0
	 * with state 2.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_BACK_GOODS && data != null) {
			Intent intent = new Intent();
			intent.putExtra("state", data.getIntExtra("state", -1));
			setResult(0, intent);
			finish();
		}

		if (requestCode == REQUEST_ONLY_BACK_MONEY && data != null) {
			Intent intent = new Intent();
			intent.putExtra("state", data.getIntExtra("state", -1));
			setResult(1, intent);
			finish();
		}
	}


	//退款图片列表适配器
	class ImageAdapter extends BaseAdapter {
		/**
		 * The adapter keeps its own list, which setImagePaths replaces wholesale.
		 */
		private ArrayList<HashMap<String, String>> imagePaths = new ArrayList<>();

		public void setImagePaths(ArrayList<HashMap<String, String>> imagePaths) {
			this.imagePaths = imagePaths;
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// getItem returns null, so the row position is the only item handle, and it doubles as
			// the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View image = View.inflate(BackMoneyStateActivity.this, R.layout.image_store_relative, null);
			ImageView ivUploadImage = (ImageView) image.findViewById(R.id.iv_upload_image);
			ImageView ivDelete = (ImageView) image.findViewById(R.id.iv_delete);
			// Each entry's image_path is relative to serverUrl; the plus drawable shows while
			// loading and on failure.
			Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + imagePaths.get(position).get("image_path")).placeholder(R.drawable.plus).error(R.drawable.plus).into(ivUploadImage);
			// The delete badge from the shared layout is hidden, which leaves the grid
			// display-only.
			ivDelete.setVisibility(View.INVISIBLE);
			//设置高度
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivUploadImage.getLayoutParams();
			// The height fits four images per row after 45dp of spacing: with screenWidth 1080 and
			// density 3 it is (1080 - 135) / 4 = 236 px.
			lp.height = (screenWidth - (int) (45 * density)) / 4;
			return image;
		}
	}
}
