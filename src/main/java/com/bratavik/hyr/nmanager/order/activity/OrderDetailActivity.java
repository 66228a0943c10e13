/*
 * Shows an order's detail screen: onCreate reads the order_status extra, defaulting to
 * STATUS_ORDER_BEGIN, and initView shows the back area of the title bar and sets the title.
 */
package com.bratavik.hyr.nmanager.order.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;

public class OrderDetailActivity extends BaseActivity {
	
	private LinearLayout llPre ;
	private TextView tvCurr;
	
	/**
	 * Values callers put in the order_status extra; 0 is used when the extra is absent.
	 */
	public static final int STATUS_ORDER_BEGIN = 0;
	public static final int STATUS_ORDER_OVER = 1;
	
	private int orderStatus = OrderDetailActivity.STATUS_ORDER_BEGIN;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		getWindow().setBackgroundDrawable(null);
		orderStatus = getIntent().getIntExtra("order_status", OrderDetailActivity.STATUS_ORDER_BEGIN);
		initView();
	}
	
	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.order_detail);
	}

}
