/*
 * Shows a buyer the read-only details of a refund that has completed. The order arrives serialized
 * in the "goods_order_bundle" extra under "goods_order", and initViews fills every view from it
 * once. initViews can also open the history screen with the same bundle, while setListeners wires
 * only the back control.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;

import com.bumptech.glide.Glide;

public class BackMoneySuccessStateActivity extends AppCompatActivity {
	private TextView backProgressView;
	private RelativeLayout backLayout;//返回
	private GoodsOrderResult.GoodsOrder goodsOrder;

	/**
	 * setListeners relies on backLayout, which initViews assigns, so the order of these calls
	 * matters.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_back_money_success_state);
		initViews();
		setListeners();
	}

	public void initViews() {
		// The order is the only data source: every text below is one of its fields, converted with
		// toString or a ParseTime helper.
		goodsOrder = (GoodsOrderResult.GoodsOrder) getIntent().getBundleExtra("goods_order_bundle").get("goods_order");
		backLayout = (RelativeLayout) findViewById(R.id.rl_back);
		backProgressView = (TextView) findViewById(R.id.tv_back_progress);
		TextView successTimeView = (TextView)findViewById(R.id.tv_success_time);
		TextView goodsTitleView = (TextView) findViewById(R.id.tv_goods_title);
		TextView goodsDescView = (TextView) findViewById(R.id.tv_goods_desc);
		TextView goodsPriceView = (TextView) findViewById(R.id.tv_goods_price);
		TextView backReasonView = (TextView) findViewById(R.id.tv_back_reason);
		TextView backPriceView = (TextView) findViewById(R.id.tv_back_price);
		TextView backTimeView = (TextView) findViewById(R.id.tv_back_time);
		TextView backNumberView = (TextView) findViewById(R.id.tv_back_number);
		RelativeLayout backHistoryLayout = (RelativeLayout)findViewById(R.id.rl_back_history);
		ImageView goodsThumbView = (ImageView) findViewById(R.id.iv_goods_thumb);
		TextView goodsNumberView = (TextView) findViewById(R.id.tv_goods_number);

		goodsTitleView.setText(goodsOrder.goods_title);
		goodsDescView.setText(goodsOrder.goods_desc);
		// The price and quantity come from the order's goods_price and goods_number fields.
		goodsPriceView.setText(goodsOrder.goods_price.toString());
		backReasonView.setText(goodsOrder.back_reason);
		backPriceView.setText(goodsOrder.back_money.toString());
		// The application time goes through the date-only parser, while the completion time uses
		// parseToDateTime.
		backTimeView.setText(ParseTime.parseToDate(goodsOrder.back_time));
		backNumberView.setText(goodsOrder.goods_order_id);
		successTimeView.setText(ParseTime.parseToDateTime(goodsOrder.finish_time));
		goodsNumberView.setText(String.valueOf(goodsOrder.goods_number));

		// The thumbnail path is relative and is joined to serverUrl with a slash; Glide stores no
		// disk copy of it.
		Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumbView);

		backHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BackMoneySuccessStateActivity.this, BackMoneyHistoryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("goods_order", goodsOrder);
				intent.putExtra("goods_order_bundle", bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Back only finishes; no result is set, so the caller sees no state change from this screen.
	 */
	public void setListeners() {
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
