/*
 * Lists the orders the user has posted, twenty per page, either running or finished depending on
 * the order_status extra. onCreate fetches the first page through requestHttp with type doing or
 * finish. mHandler parses the reply and either replaces mList or, while the footer row has set
 * isMore, appends to it, rolling page back when a next page is empty or fails. Tapping an order
 * opens BidListActivity for that order's id and passes the status, so the bid screen shows its
 * cancel action only for running orders. getDataFromDatabase reads the same page shape from the
 * local Order table, split at status 40.
 */
package com.bratavik.hyr.nmanager.order.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.order.adapter.OrderAdapter;
import com.bratavik.hyr.nmanager.order.entity.Order;
import com.bratavik.hyr.nmanager.widget.loading.CustomClipLoading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity {
	
	private LinearLayout llPre;
	private TextView tvCurr;
	
	private CustomClipLoading customClipLoading;
	private LinearLayout footerView;
	private PullToRefreshListView mListView;
	private OrderAdapter mAdapter;
	
	private boolean isMore = false;
	private boolean isNet = true;
	
	/**
	 * STATUS_ORDER_BEGIN is a compile-time constant, so using it above its declaration gives 0;
	 * onCreate then sets the value from the extra.
	 */
	private int orderStatus = OrderListActivity.STATUS_ORDER_BEGIN;
	
	public static final int STATUS_ORDER_BEGIN = 0;
	public static final int STATUS_ORDER_OVER = 1;
	
	private List<Order> mList = new ArrayList<Order>();
	
	/**
	 * The what codes for requestHttp and mHandler; they start at 3 and do not overlap within this
	 * activity.
	 */
	public static final int ORDER_LIST_SUCCESS = 3;
	public static final int ORDER_LIST_FAILED = 4;
	public static final int DB_OK_TO_NET = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		getWindow().setBackgroundDrawable(null);
		orderStatus = getIntent().getIntExtra("order_status", OrderListActivity.STATUS_ORDER_BEGIN);
		
		// mHandler is a field initializer, so it already exists here even though it is declared
		// further down.
		setHandler(mHandler);
		initView();
		
		// The list loads once here; unlike BidListActivity, there is no reload on resume.
		if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
			getDataFromNetwork();
		} else {
			showToast("请联网后再试");
		}
	}
	
	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		if (orderStatus == STATUS_ORDER_BEGIN) {
			tvCurr.setText(R.string.order_process_title);
		} else {
			tvCurr.setText(R.string.order_over_title);
		}
		
		customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar);
		
		footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customClipLoading.setVisibility(View.VISIBLE);
				// page moves forward before the request, and mHandler rolls it back if the next
				// page is empty or fails.
				page++;
				isMore = true;
				getDataFromNetwork();
			}
		});
		
		mListView = (PullToRefreshListView) findViewById(R.id.lv_order);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.getRefreshableView().addFooterView(footerView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions run one ahead of mList indices, so row 1 is mList.get(0).
				Order mOrder = mList.get(position-1);
				if (mOrder.getSnatched_count() < 1) {
				}
				Intent intent = new Intent(mContext, BidListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The order id goes out as goods_id, the key BidListActivity filters bids by, and
				// orderStatus as goods_status, where 0 enables cancelling.
				intent.putExtra("goods_id", mOrder.getId());
				intent.putExtra("goods_status", orderStatus);
				startActivity(intent);
			}
		});
		mAdapter = new OrderAdapter(this);
		mListView.setAdapter(mAdapter);
		mAdapter.setData(mList);
	}
	
	/**
	 * Both refresh callbacks have empty bodies; initView sets the list's mode to DISABLED.
	 */
	class OnRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView>{
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		}
	}
	
	private void refreshComplete() {
		// Posts onRefreshComplete to the calling thread's looper instead of calling it inline, so
		// it runs after the current message is handled.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		});
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (msg.what == ORDER_LIST_SUCCESS) {
				customClipLoading.setVisibility(View.GONE);
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				try{
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject jObject = jsonObject.getJSONObject("data");
						String result = jObject.getString("result");
						// An empty result array shows the no-more toast and leaves mList as is; on
						// a next-page request it also rolls page back.
						if (!"[]".equals(result)) {
							Gson gson = new Gson();
							List<Order> list = gson.fromJson(result, new TypeToken<List<Order>>(){}.getType());
							if (list != null) {
								if (isMore) {
									isMore = false;
									// An empty next page rolls page back; the list keeps its rows
									// because only the non-paging path clears mList.
									if (list.size() == 0) {
										showToast("没有更多");
										page--;
									}
								} else {
									mList.clear();
								}
								mList.addAll(list);
								mAdapter.setData(mList);
							}
						} else {
							showToast("没有更多");
							if (isMore) {
								page--;
								isMore = false;
							}
						}
					} else {
						// A non-zero code shows the server's message and undoes a pending
						// next-page advance.
						showToast(jsonObject.getString("message"));
						if (isMore) {
							page--;
							isMore = false;
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
					if (isMore) {
						page--;
						isMore = false;
					}
				}
			} else if (msg.what == ORDER_LIST_FAILED) {
				customClipLoading.setVisibility(View.GONE);
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				// The failure branch shows the response string itself as the toast text.
				showToast(response);
				if (isMore) {
					page--;
					isMore = false;
				}
			} else if (msg.what == DB_OK_TO_NET) {
				// nothing to do
			}
		}
	};
	
	private void getDataFromNetwork() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The zero-based page maps to the one-based pageNo: page 0 sends "1", page 1 sends "2".
		paramsMap.put("pageNo", ""+(page + 1));
		paramsMap.put("pageSize", "20");
		if (orderStatus == OrderListActivity.STATUS_ORDER_BEGIN) {
			paramsMap.put("type", "doing");
		} else {
			paramsMap.put("type", "finish");
		}
		requestHttp("hyr.mobile.getMyPosted", paramsMap, false, null, ORDER_LIST_SUCCESS, ORDER_LIST_FAILED);
	}
	
	private void getDataFromDatabase() {
		final int offset = page * 20;
		new AsyncTask<Void, Void, List<Order>>() {
			@Override
			protected List<Order> doInBackground(Void... params) {
				List<Order> resultList = null;
				
				Selector selector = null;
				String opt = null;
				// Status 40 is the split: running orders match status < 40, finished ones status
				// >= 40.
				if (orderStatus == OrderListActivity.STATUS_ORDER_BEGIN) {
					opt = "<";
				} else {
					opt = ">=";
				}
				// offset = page * 20, so page 1 reads the second block of 20 rows ordered by
				// posttime.
				selector = Selector.from(Order.class).where("status", opt, "40").limit(20).offset(offset).orderBy("posttime", true);
				try {
					resultList = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(selector);
				}catch (DbException e) {
					e.printStackTrace();
					// A database error rolls page back on the background thread and returns null,
					// which onPostExecute treats as no data.
					page--;
					isMore = false;
				}
				return resultList;
			}
			@Override
			protected void onPostExecute(List<Order> result) {
				super.onPostExecute(result);
				if (result != null) {
					if (isMore) {
						isMore = false;
						if (result.size() == 0) {
							showToast("没有更多");
							// An empty next page only shows the toast and returns; page keeps its
							// advanced value.
							return;
						}
					} else {
						mList.clear();
					}
					
					mList.addAll(result);
					mAdapter.notifyDataSetChanged();
				} else {
					if (isMore) {
						isMore = false;
						page--;
					}
				}
				
				// isNet is cleared after the first completed load; no message is sent from here.
				if (isNet) {
					isNet = false;
				}
			};
			
		}.execute();
	}

}
