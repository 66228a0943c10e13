/*
 * Lets the user choose a loading or unloading address and returns it to the caller as a RESULT_OK
 * intent with citycode, cityname, areaname, arealat and arealng. The address can come from the
 * app's current location, or from a Baidu POI keyword search within a city picked in
 * SelectAddressActivity (request code 0). The city must be chosen first: typed text only triggers
 * a search once onActivityResult has set city. Search results arrive in the listener set up by
 * initBdPoi, fill poiInfoList and the adapter, and a tap on a row returns that POI. mPoiSearch
 * lives from onCreate until onDestroy.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.offer.adapter.PoiAdapter;

import java.util.List;

/**
 * 输入框的地址输入界面
 */
public class AddressActivity extends BaseActivity {
	private TextView tvCurr;
	private TextView tvCurrCity;
	private TextView tvCurrAddress;
	private LinearLayout llSelect;
	private TextView tvCity;
	private ListView poiListView;
	private EditText etSearch;
	private PoiAdapter poiAdapter;
	private LinearLayout llPre;
	private LinearLayout llCurr;
	private ImageView ivNext;
	private ImageView ivDel;
	private LinearLayout llConfirm;
	// 已选择的目标城市
	private City city;
	private PoiSearch mPoiSearch;

	/**
	 * Holds the last non-null result list and is the same list given to poiAdapter, so list
	 * positions index into it directly.
	 */
	private List<PoiInfo> poiInfoList = null;
	/**
	 * Stays true until a city comes back from SelectAddressActivity. Until then, tapping the
	 * search field opens the city picker instead of allowing a search.
	 */
	private boolean isFirst = true;
	/**
	 * Captured once when the view is built; if it is null, the current-location row shows nothing
	 * and ignores taps.
	 */
	private BDLocation location = null;
	/**
	 * Set only when a result row is tapped. The hidden confirm button needs both this and city
	 * before it returns anything.
	 */
	private PoiInfo poi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		getWindow().setBackgroundDrawable(null);
		mPoiSearch = PoiSearch.newInstance();
		initView();
		initListView();
		initBdPoi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPoiSearch.destroy();
	}

	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		// A missing "type" extra counts as 0, so the title reads as the loading-address variant
		// unless type is non-zero.
		if (getIntent().getIntExtra("type", 0) == 0) {
			tvCurr.setText(R.string.select_address_load);
		} else {
			tvCurr.setText(R.string.select_address_unload);
		}
		ivNext = (ImageView) findViewById(R.id.iv_title_next);
		ivNext.setVisibility(View.GONE);
		ivNext.setImageResource(R.drawable.icon_confirm);
		llConfirm = (LinearLayout) findViewById(R.id.ll_title_next);
		llConfirm.setVisibility(View.GONE);
		llConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (city != null && poi != null) {
					Intent intent = new Intent();
					intent.putExtra("citycode", city.getId());
					intent.putExtra("cityname", city.getName());
					intent.putExtra("areaname", poi.address);
					intent.putExtra("arealat", poi.location.latitude);
					intent.putExtra("arealng", poi.location.longitude);

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		tvCurrCity = (TextView) findViewById(R.id.tv_curr_city);
		tvCurrAddress = (TextView) findViewById(R.id.tv_curr_address);
		llCurr = (LinearLayout) findViewById(R.id.ll_address_curr);
		location = HyrApplication.getHyrApp().getCurrLocation();
		llCurr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (location != null) {
					Intent intent = new Intent();
					intent.putExtra("citycode", location.getCityCode());
					intent.putExtra("cityname", location.getCity());
					intent.putExtra("areaname", location.getAddrStr());
					intent.putExtra("arealat", location.getLatitude());
					intent.putExtra("arealng", location.getLongitude());

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		if (location != null) {
			tvCurrCity.setText(location.getProvince() + " "
					+ location.getCity());
			tvCurrAddress.setText(HyrApplication.getHyrApp().getCurrLocation()
					.getAddrStr());
		}

		llSelect = (LinearLayout) findViewById(R.id.ll_loc_select);
		llSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SelectAddressActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);
				if (etSearch.isFocused()) {

				}
			}
		});
		tvCity = (TextView) findViewById(R.id.tv_city);
		ivDel = (ImageView) findViewById(R.id.iv_address_del);
		ivDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etSearch.setText("");
			}
		});
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hideInputSoft runs before the city picker opens, so the keyboard does not stay
				// up behind it.
				if (isFirst) {
					hideInputSoft();
					Intent intent = new Intent(mContext,
							SelectAddressActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, 0);
				}
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit. Empty text, for example after ivDel clears the field, starts
				// no search and leaves the current list as it is.
				if (!isEmpty(s.toString())) {
					if (city == null) {
						showToast("请先选择目标城市");
					} else {
						// Asks for the first page (pageNum 0) of up to 20 POIs matching the whole
						// current text within the chosen city's name. The answer comes back to
						// onGetPoiResult.
						mPoiSearch
								.searchInCity(new PoiCitySearchOption()
										.city(city.getName())
										.keyword(s.toString()).pageCapacity(20)
										.pageNum(0));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initListView() {
		poiAdapter = new PoiAdapter(this);
		poiListView = (ListView) findViewById(R.id.lv_poi);
		poiListView.setAdapter(poiAdapter);
		poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				poiAdapter.setSelectedPosition(position);
				poiAdapter.notifyDataSetInvalidated();
				// Without a result list, a tap only moves the adapter's highlight and returns
				// nothing.
				if (poiInfoList != null && poiInfoList.size() > 0) {
					poi = poiInfoList.get(position);
					if (city != null && poi != null) {
						Intent intent = new Intent();
						intent.putExtra("citycode", city.getId());
						intent.putExtra("cityname", city.getName());
						intent.putExtra("areaname", poi.address);
						intent.putExtra("arealat", poi.location.latitude);
						intent.putExtra("arealng", poi.location.longitude);

						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});
	}

	/**
	 * 触摸时隐藏软键盘。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Because this runs for every touch on the activity, the keyboard closes whenever the user
		// touches anywhere, including list rows and buttons.
		hideInputSoft();// 隐藏软键盘
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful answer to request code 0 with data is used. It sets the target city,
		// shows its name and turns off the first-tap redirect.
		if (resultCode == RESULT_OK && requestCode == 0 && data != null) {
			llSelect.setVisibility(View.VISIBLE);
			isFirst = false;
			city = (City) data.getParcelableExtra("city");
			tvCity.setText(city.getName());
		}
	}

	private void initBdPoi() {
		OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
			@Override
			public void onGetPoiResult(PoiResult result) {
				if (result == null) {
					showToast("没有匹配的地址");
				} else {
					// A null result or null list shows the toast and keeps the previous list. An
					// empty list shows the toast but is still handed to the adapter, which clears
					// the rows.
					poiInfoList = result.getAllPoi();
					if (poiInfoList == null) {
						showToast("没有匹配的地址");
					} else {
						if (poiInfoList.size() == 0) {
							showToast("没有匹配的地址");
						}
						poiAdapter.setData(poiInfoList);
					}
				}
			}

			@Override
			public void onGetPoiDetailResult(PoiDetailResult result) {
			}
		};
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
	}
}
