/*
 * Lets the user pick a city in two panes, provinces on one side and the tapped province's cities
 * on the other, and returns the chosen City to the caller with RESULT_OK. Provinces and cities are
 * read from the system database, while the first province row is relabelled and backed by up to
 * ten recently used cities from the user database. Both panes share the fields province, city,
 * mProvinceList and mCityList, which the click listeners read and rewrite as the selection
 * changes. The title-bar confirm control is hidden, so in practice a result is returned straight
 * from a city tap.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.common.entity.Province;
import com.bratavik.hyr.nmanager.offer.adapter.CityAdapter;
import com.bratavik.hyr.nmanager.offer.adapter.ProvinceAdapter;
import com.bratavik.hyr.nmanager.offer.entity.UsedCity;

import java.util.ArrayList;
import java.util.List;

/**
 * SelectAddressActivity
 * 功能：发布出发城市列表信息
 */
public class SelectAddressActivity extends BaseActivity {
	/*页面中的控件对象*/
	private LinearLayout llPre;
	private ImageView ivNext;
	private LinearLayout llConfirm;

	private TextView tvCurr;
	private ListView listView;
	private ListView subListView;

	private ProvinceAdapter provinceAdapter;
	private CityAdapter cityAdapter;

	private List<Province> mProvinceList = null;
	private List<City> mCityList = null;

	private Province province;
	private City city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_address);

		/*解决在页面加载时出现上一页的背景残留问题*/
		getWindow().setBackgroundDrawable(null);

		initView();

		initListView();
	}

	private void initView() {
		llPre = (LinearLayout)findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);

		tvCurr = (TextView)findViewById(R.id.tv_title_curr);
		tvCurr.setText("选择城市");

		ivNext = (ImageView)findViewById(R.id.iv_title_next);
		ivNext.setVisibility(View.GONE);
		// The confirm icon and its container are both hidden, so the listener below only runs if
		// the container is made visible.
		ivNext.setImageResource(R.drawable.icon_confirm);
		llConfirm = (LinearLayout)findViewById(R.id.ll_title_next);
		llConfirm.setVisibility(View.GONE);
		llConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a selected city is returned; the caller receives it under the "city" extra.
				if(city != null) {
					Intent intent = new Intent();
					intent.putExtra("city", city);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showToast("请选择城市");
				}
			}
		});
	}

	private void initListView() {
		/*构建省份列表信息*/
		mProvinceList = getProvince();
		provinceAdapter = new ProvinceAdapter(this, mProvinceList);
		listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(provinceAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// notifyDataSetInvalidated redraws the rows so the highlight follows the tapped
				// province.
				provinceAdapter.setSelectedPosition(position);
				provinceAdapter.notifyDataSetInvalidated();

				province = mProvinceList.get(position);
				// Clears the previous choice, since it belonged to the province that was selected
				// before.
				city = null;

				/*构建城市列表信息*/
				if(position == 0) {
					mCityList = getUsedCity();
				} else {
					mCityList = getCity(province.getId());
				}
				// Each province tap builds a fresh adapter and listener; the listener reads
				// mCityList, which has just been reassigned above.
				cityAdapter = new CityAdapter(getApplicationContext(), mCityList);
				subListView.setAdapter(cityAdapter);
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						cityAdapter.setSelectedPosition(position);
						cityAdapter.notifyDataSetInvalidated();

						city = mCityList.get(position);
						if(city != null) {
							Intent intent = new Intent();
							intent.putExtra("city", city);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							showToast("请选择城市");
						}
					}
				});
			}
		});

		/*构建城市列表信息*/
		subListView = (ListView)findViewById(R.id.subListView);
		// subListView is found only after the province listener has been installed, which works
		// because that listener touches it only on a click. Row 0 starts selected to match the
		// recent cities loaded below.
		provinceAdapter.setSelectedPosition(0);
		provinceAdapter.notifyDataSetInvalidated();

		/*构建城市列表信息*/
		mCityList = getUsedCity();
		cityAdapter = new CityAdapter(mContext, mCityList);
		subListView.setAdapter(cityAdapter);
		// Same result handling as the listener set on each province tap, for the initial
		// recent-cities list.
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				cityAdapter.setSelectedPosition(position);
				cityAdapter.notifyDataSetInvalidated();

				city = mCityList.get(position);
				if(city != null) {
					Intent intent = new Intent();
					intent.putExtra("city", city);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showToast("请选择城市");
				}
			}
		});
	}

	/**
	 * 查询省份信息
	 * @return List<Province>
	 */
	private List<Province> getProvince() {
		// Rows are sorted by xnum, and the first row's name is overwritten in memory to label the
		// recent-cities group; if the query throws, the field's old value, null on the first call,
		// is returned.
		DbUtils mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
		try {
			mProvinceList = mDbHelper.findAll(Selector.from(Province.class).orderBy("xnum"));
			if(mProvinceList != null && mProvinceList.size() > 0) {
				mProvinceList.get(0).setName("常用城市");
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mProvinceList;
	}

	/**
	 * 查询城市信息
	 * @param pid 传递过来的父节点ID
	 * @return List<City>
	 */
	private List<City> getCity(String pid) {
		DbUtils mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
		try {
			// Also assigns the field mCityList directly, so on DbException the previous list is
			// returned unchanged.
			mCityList = mDbHelper.findAll(Selector.from(City.class).where("pid", "=", pid).orderBy("xnum"));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mCityList;
	}

	/**
	 * 查询常用城市信息
	 * @return List<City>
	 */
	private List<City> getUsedCity() {
		// Starts as an empty list so that the loop below has nothing to copy if the query throws.
		List<UsedCity> usedCityList = new ArrayList<UsedCity>();
		DbUtils mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
		try {
			/*构建常用市信息的查询参数实体，自动取出最近使用的10条数据*/
			usedCityList = mDbHelper.findAll(Selector.from(UsedCity.class).limit(10).orderBy("time", true));
		} catch (DbException e) {
			e.printStackTrace();
		}
		List<City> cityList = new ArrayList<City>();
		// findAll may give null, hence the check; each UsedCity is copied field by field into a
		// City so that both panes can use CityAdapter.
		if(usedCityList != null) {
			for (UsedCity usedCity : usedCityList) {
				City city = new City();
				city.setId(usedCity.getId());
				city.setType(usedCity.getType());
				city.setName(usedCity.getName());
				city.setXnum(usedCity.getXnum());
				cityList.add(city);
			}
		}
		return cityList;
	}
}
