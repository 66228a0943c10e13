/*
 * Shows the bids placed on one goods item, named by the goods_id extra, in a paged list and lets
 * the poster cancel that item. onResume reloads page one from the server through requestHttp, and
 * replies come back as messages to mHandler. mHandler parses the JSON, either replaces mList or
 * appends to it depending on isMore, and hands the new bids to saveOrUpdateAll. Bids arriving
 * through the static pList queue or an onNewIntent extra go to the top of the list, and extraMap
 * keeps out ids already shown. The footer row requests the next page, and page is rolled back
 * whenever a next-page request yields nothing.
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
import android.widget.TextView;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.order.adapter.BidAdapter;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.bratavik.hyr.nmanager.widget.loading.CustomClipLoading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BidListActivity extends BaseActivity {
	
	private LinearLayout llPre;
	private TextView tvCurr;
	private LinearLayout llNext;
	private TextView tvNext;
	
	private TextView tvNum;
	
	private CustomClipLoading customClipLoading;
	private PullToRefreshListView mListView;
	private LinearLayout footerView;
	
	private BidAdapter mAdapter;
	private List<Bid> mList = new ArrayList<Bid>();
	/**
	 * Ids of every bid put into mList, checked by onResume and onNewIntent to skip bids already
	 * shown; entries are added here but never removed.
	 */
	private Map<String, Bid> extraMap = new HashMap<String, Bid>();
	
	/**
	 * Static queue shared across instances: bids in it are merged into the list on the next
	 * onResume when their goods_id matches, then the whole queue is cleared, including bids for
	 * other goods.
	 */
	public static CopyOnWriteArrayList<Bid> pList = new CopyOnWriteArrayList<Bid>();
	
	private String goodId = null;
	/**
	 * Only status 0 shows the cancel action in the title bar; OrderListActivity passes its order
	 * status here as goods_status.
	 */
	private int goodStatus = 0;
	
	/**
	 * True while a next-page request is in flight: the reply appends instead of replacing, and
	 * page++ is undone when that page is empty or fails.
	 */
	private boolean isMore = false;
	/**
	 * Cleared after the first database load completes, so DB_OK_TO_NET is posted at most once.
	 */
	private boolean isNet = true;
	
	/**
	 * The what codes handed to requestHttp and matched in mHandler; 0 to 4 are distinct within
	 * this activity.
	 */
	private static final int BID_GET_SUCCESS = 0;
	private static final int BID_GET_FAILED = 1;
	private static final int DB_OK_TO_NET = 2;
	
	private static final int CANCEL_SUCCESS = 3;
	private static final int CANCEL_FAILED = 4;
	
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			// A reply is a JSON object whose code 0 means success, with data.result holding the
			// bid array as a string.
			if (msg.what == BID_GET_SUCCESS) {
				customClipLoading.setVisibility(View.GONE);
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				try{
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject jObject = jsonObject.getJSONObject("data");
						String result = jObject.getString("result");
						// An empty array string skips Gson and shows the no-more toast; on a
						// next-page request page is rolled back, so the next footer click asks for
						// the same page again.
						if (!"[]".equals(result)) {
							Gson gson = new Gson();
							List<Bid> list = gson.fromJson(result, new TypeToken<List<Bid>>(){}.getType());
							if (list != null) {
								// Example: the first load has page 0 and replaces mList; after one
								// footer click page is 1, pageNo 2 is sent and the results are
								// appended, and an empty page 2 decrements page back to 0.
								if (isMore) {
									isMore = false;
									if (list.size() == 0) {
										showToast("没有更多");
										page--;
									}
								} else {
									mList.clear();
								}
								
								// Ids are recorded before adding, so a later pList or onNewIntent
								// bid with the same id is not added twice.
								initMap(list);
								
								mList.addAll(list);
								mAdapter.setData(mList);
								tvNum.setText(""+mList.size());
								saveOrUpdateAll(list);
							}
						} else {
							showToast("没有更多");
							if (isMore) {
								page--;
								isMore = false;
							}
						}
					} else {
						showToast(jsonObject.getString("message"));
						if (isMore) {
							page--;
							isMore = false;
						}
					}
				}catch(JSONException e){
					// Malformed JSON or a missing key lands here; only the page rollback happens
					// and the list keeps its rows.
					e.printStackTrace();
					if (isMore) {
						page--;
						isMore = false;
					}
				}
			} else if (msg.what == BID_GET_FAILED) {
				customClipLoading.setVisibility(View.GONE);
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				// On failure the bundle's response string itself becomes the toast text.
				showToast(response);
				if (isMore) {
					page--;
					isMore = false;
				}
			} else if (msg.what == DB_OK_TO_NET) {
				// nothing to do
			} else if (msg.what == CANCEL_SUCCESS) {
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				try{
					// Cancel reply: code 0 shows a long toast and closes this activity; any other
					// code shows the server message and stays.
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						showLong("成功取消订单");
						finish();
					} else {
						showToast(jsonObject.getString("message"));
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			} else if (msg.what == CANCEL_FAILED) {
				Bundle bundle = msg.getData();
				String response = bundle.getString("response");
				showToast(response);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_list);
		// Clears the window background drawable, so only the layout draws behind the content.
		getWindow().setBackgroundDrawable(null);
		
		// goods_id picks whose bids are fetched and which pList or intent bids are accepted;
		// goods_status defaults to 0, which shows the cancel action.
		goodId = getIntent().getStringExtra("goods_id");
		goodStatus = getIntent().getIntExtra("goods_status", 0);
		
		// Registers mHandler with BaseActivity before initView wires the buttons that call
		// requestHttp.
		setHandler(mHandler);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
			// The reload replaces the list, so it starts again from the first page.
			page = 0;
			getDataFromNetwork();
		} else {
			showToast("请联网后再试");
		}

		// The merge runs right after the request is sent and before its reply; a non-paging reply
		// later clears mList and rebuilds it from the server page.
		if (pList.size() > 0) {
			for(Bid mBid:pList) {
				if (!extraMap.containsKey(mBid.getId()) && mBid.getGoods_id().equals(goodId)) {
					extraMap.put(mBid.getId(), mBid);
					// Inserting at index 0 puts each merged bid on top, so later pList entries end
					// up above earlier ones.
					mList.add(0, mBid);
				}
			}
			mAdapter.setData(mList);
			tvNum.setText("" + mList.size());
			pList.clear();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bid bid = intent.getParcelableExtra("bid");
		if (bid != null) {
			// The bid is shown only if its id is new and it belongs to this goods item.
			if (!extraMap.containsKey(bid.getId()) && goodId.equals(bid.getGoods_id())) {
				extraMap.put(bid.getId(), bid);
				mList.add(0, bid);
				tvNum.setText("" + mList.size());
				mAdapter.setData(mList);
				// Unlike the pList path, a bid from an intent is also stored through saveOrUpdate.
				saveOrUpdate(bid);
			}
		}
	}
	
	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.bid_title);
		
		tvNext = (TextView) findViewById(R.id.tv_title_next);
		tvNext.setText(R.string.post_wait_cancel);
		// The cancel text and its button show only for goods status 0.
		if (goodStatus == 0) {
			tvNext.setVisibility(View.VISIBLE);
		} else {
			tvNext.setVisibility(View.GONE);
		}
		
		llNext = (LinearLayout) findViewById(R.id.ll_title_next);
		// llNext is the click target and follows the same status rule as tvNext.
		llNext.setVisibility(goodStatus == 0 ? View.VISIBLE : View.GONE);
		llNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
					// The cancel request sends the goods id under the key id; its reply is handled
					// by the CANCEL_SUCCESS and CANCEL_FAILED branches.
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("id", goodId);
					requestHttp("hyr.mobile.goodsCancel", paramsMap, false, null, CANCEL_SUCCESS, CANCEL_FAILED);
				} else {
					showToast("请联网后再试");
				}
			}
		});
		
		tvNum = (TextView) findViewById(R.id.tv_bid_number);
		
		customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar);
		
		footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_more, null);
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				customClipLoading.setVisibility(View.VISIBLE);
				// page moves forward before the request, so getDataFromNetwork asks for page + 1;
				// the reply handling undoes it if nothing comes back.
				page++;
				isMore = true;
				getDataFromNetwork();
			}
		});
		
		mListView = (PullToRefreshListView) findViewById(R.id.lv_bid);
		// Pull gestures are off; paging comes only from the footer row.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.getRefreshableView().addFooterView(footerView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BidListActivity.this, BidDetailActivity.class);
				// CLEAR_TOP removes activities above an existing BidDetailActivity in the task
				// instead of stacking another.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// List positions are treated as one ahead of mList indices, so row position 1
				// opens mList.get(0).
				intent.putExtra("bid", mList.get(position - 1));
				intent.putExtra("id", mList.get(position - 1).getId());
				startActivity(intent);
			}
		});
		mAdapter = new BidAdapter(this);
		mListView.setAdapter(mAdapter);
		mAdapter.setData(mList);
	}
	
	private void initMap(List<Bid> list) {
		for(Bid mBid:list) {
			// A later bid with the same id replaces the earlier map entry.
			extraMap.put(mBid.getId(), mBid);
		}
	}
	
	public void getDataFromNetwork() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// page is zero-based while pageNo is one-based: page 0 sends "1"; the size of 20 matches
		// the database query's limit.
		paramsMap.put("pageNo", ""+(page + 1));
		paramsMap.put("pageSize", "20");
		paramsMap.put("goods_id", goodId);
		requestHttp("hyr.mobile.getSnatchListByGoodsId", paramsMap, false, null, BID_GET_SUCCESS, BID_GET_FAILED);
	}
	
	private void getDataFromDatabase() {
		// Same zero-based page as the network call: page 2 gives offset 40, rows 41 to 60 of this
		// item's bids ordered by updatetime.
		final int offset = page * 20;
		new AsyncTask<Void, Void, List<Bid>>() {
			@Override
			protected List<Bid> doInBackground(Void... params) {
				List<Bid> resultList = null;
				
				Selector selector = null;
				selector = Selector.from(Bid.class).where("goods_id", "=", goodId).limit(20).offset(offset).orderBy("updatetime", true);
				try {
					resultList = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(selector);
				}catch (DbException e) {
					e.printStackTrace();
					// A database error rolls page back from the background thread and returns
					// null.
					page--;
					isMore = false;
				}
				return resultList;
			}
			@Override
			protected void onPostExecute(List<Bid> result) {
				super.onPostExecute(result);
				if (result != null) {
					if (isMore) {
						isMore = false;
						// An empty next page returns early, so isNet stays set and DB_OK_TO_NET is
						// not sent on this path.
						if (result.size() == 0) {
							showToast("没有更多");
							return;
						}
					} else {
						mList.clear();
					}
					
					mList.addAll(result);
					tvNum.setText(""+mList.size());
					// mList is already attached to the adapter, so notifyDataSetChanged refreshes
					// the rows without another setData.
					mAdapter.notifyDataSetChanged();
				} else {
					if (isMore) {
						isMore = false;
						page--;
					}
				}
				
				// Only the first completed load posts DB_OK_TO_NET after 500 ms; mHandler takes no
				// action on it.
				if (isNet) {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DB_OK_TO_NET), 500L);
					isNet = false;
				}
			};
			
		}.execute();
	}
	
}
