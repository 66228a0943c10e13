/*
 * Lets the user pick a loading or unloading place and returns it to the caller as result extras on
 * an Intent. At startup the list shows up to ten saved frequent addresses from the user database,
 * and a separate row shows the app's current location if it passes a validity test. If it fails, a
 * Timer polls every few seconds and hands a good fix to the main-thread Handler. Once a city comes
 * back from SelectAddressActivity, typing runs an asynchronous AMap POI search in that city, and
 * matching results replace the list. Tapping a row saves it as a frequent address and finishes;
 * tapping the current-place row returns the located address.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.db.sqlite.WhereBuilder;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.offer.adapter.APoiAdapter;
import com.bratavik.hyr.nmanager.offer.entity.OftenAddr;
import com.bratavik.hyr.nmanager.offer.entity.UsedCity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the AMap search listener, so every search started in doSearchQuery reports back to
 * onPoiSearched on this object.
 */
public class AddressPoiActivity extends BaseActivity implements PoiSearch.OnPoiSearchListener{
    
    /**
     * Holds the latest query so onPoiSearched can ignore results that belong to an earlier one.
     */
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索

    
    private PoiResult poiResult; // poi返回的结果
    private LinearLayout llPre;
    private LinearLayout llConfirm;
    private TextView tvCurr;
    private ImageView ivNext;
    private ListView poiListView;
    private LinearLayout llSelect;
    private ImageView ivDel;
    private EditText etSearch;
    private TextView tvCity;
    private PoiItem poiItem;//选择要提交的poiitem
    private LinearLayout llCurr;
    private TextView tvCurrCity;
    private TextView tvCurrAddress;
    private APoiAdapter poiAdapter;
    /**
     * Backs the adapter, and the row click handler indexes it by list position, so it must hold
     * exactly what the adapter shows; saved addresses and search results both live here.
     */
    private List<PoiItem> poiItemList = new ArrayList<PoiItem>();
    /**
     * Stays null until the city picker returns. While null, typing shows a toast instead of
     * searching, and a tapped row takes its city code and name from the PoiItem itself.
     */
    private City city = null;//选择的城市
    /**
     * True until the first city comes back; while true, tapping the search box opens the city
     * picker instead of letting the user type.
     */
    private boolean isFirst = true;

    private BDLocation location = null ;//定位信息
    /**
     * Reset to 0 for each new query, so only the first page of results is ever requested.
     */
    private int currentPage = 0;// 当前页面，从0开始计数

    private static final int LOCATION_SUCCESS = 0;
    private static final int LOCATION_FAILED = 1;
    
    /**
     * Written on the Timer thread just before the success message is sent, then read by the
     * Handler on the main thread.
     */
    private BDLocation mLocation = null;
    /** Polls for a location while none was valid at startup; cancelled at destroy. */
    private Timer timer = null;
    /**
     * Created during construction on the main thread, so handleMessage runs where views may be
     * changed; the Timer task cannot touch views itself.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case LOCATION_SUCCESS: // 定位一次成功
                tvCurrCity.setText(mLocation.getProvince() + " "
                        + mLocation.getCity());
                tvCurrAddress.setText(mLocation.getAddrStr());
                // The current-place row returns the location now shown.
                location = mLocation;

                break;
            // Nothing is done on failure; the placeholder text stays.
            case LOCATION_FAILED:// 定位失败
                break;

            default:
                break;
            }
        };
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_address_poi);
        getWindow().setBackgroundDrawable(null);
        initView();
        initListView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only when the startup location failed the test. Cancelling it stops
        // polling, so no message is posted after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
    
    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        // A missing "type" extra or 0 gives the loading title; any other value gives the unloading
        // title.
        int loctype = getIntent().getIntExtra("type", 0);
        if (loctype == 0) {
            tvCurr.setText(R.string.select_address_load);
        } else {
            tvCurr.setText(R.string.select_address_unload);
        }
        ivNext = (ImageView) findViewById(R.id.iv_title_next);
        // The confirm button is hidden and its click handler is empty, so selection happens only
        // by tapping a row.
        ivNext.setVisibility(View.GONE);
        ivNext.setImageResource(R.drawable.icon_confirm);
        llConfirm = (LinearLayout) findViewById(R.id.ll_title_next);
        llConfirm.setVisibility(View.GONE);
        llConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        tvCurrCity = (TextView) findViewById(R.id.tv_curr_city);
        tvCurrAddress = (TextView) findViewById(R.id.tv_curr_address);
        location = HyrApplication.getHyrApp().getCurrLocation();
        // A location counts as valid only if both coordinates are strictly positive, the fix came
        // from the network or GPS, and province and city are non-empty. Double.MIN_VALUE is the
        // smallest positive double, so a latitude of 0.0 or any negative value fails.
        if (location != null && !(location.getLongitude() <= Double.MIN_VALUE)
                && !(location.getLatitude() <= Double.MIN_VALUE)
                && (location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation)
                && !isEmpty(location.getProvince())
                && !isEmpty(location.getCity())) {
            tvCurrCity.setText(location.getProvince() + " " + location.getCity());
            tvCurrAddress.setText(location.getAddrStr());
        }
        else{
            // No usable fix yet, so a placeholder is shown and polling starts.
            tvCurrAddress.setText("正在努力获取当前位置信息...");
            timer = new Timer();
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread and applies the same test as at startup.
                    BDLocation bdl = HyrApplication.hyrApp.getCurrLocation();
                    if (bdl != null && !(bdl.getLongitude() <= Double.MIN_VALUE)
                            && !(bdl.getLatitude() <= Double.MIN_VALUE)
                            && (bdl.getLocType() == BDLocation.TypeNetWorkLocation || bdl.getLocType() == BDLocation.TypeGpsLocation)
                            && !isEmpty(bdl.getProvince())
                            && !isEmpty(bdl.getCity())) {
                        // Cancelling from inside the task lets this run finish but stops all later
                        // runs, so at most one success message is sent.
                        timer.cancel();
                        mLocation = bdl;
                        mHandler.sendEmptyMessage(LOCATION_SUCCESS);
                    }
                }
            };
            /** 第一个参数定义要运行的代码，定时器会通过一个独立的线程运行这段代码。
             *  第二个参数指定执行代码之前要延迟的毫秒数。
             * 第三个参数表明这个任务要被重复执行的间隔时间（以毫秒为单位）。
             * */
            timer.schedule(task, 1000,3000);
        
        }
        llCurr = (LinearLayout) findViewById(R.id.ll_address_curr);
        llCurr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tests the location read when the view was set up, or the one the timer found
                // later. If that fails, the tap does nothing.
                if (location != null && !(location.getLongitude() <= Double.MIN_VALUE)
                        && !(location.getLatitude() <= Double.MIN_VALUE)
                        && (location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation)
                        && !isEmpty(location.getProvince())
                        && !isEmpty(location.getCity())) {
                    // The extras use the same keys as the list path, plus baiduCode set to 1,
                    // which the list path never sets.
                    Intent intent = new Intent();
                    intent.putExtra("citycode", location.getCityCode());
                    intent.putExtra("baiduCode", 1);
                    intent.putExtra("cityname", location.getCity());
                    intent.putExtra("areaname", location.getAddrStr());
                    intent.putExtra("arealat", location.getLatitude());
                    intent.putExtra("arealng", location.getLongitude());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        llSelect = (LinearLayout) findViewById(R.id.ll_loc_select);
        llSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 0 is shared with the search-box tap; onActivityResult handles both.
                Intent it = new Intent(mContext,SelectAddressActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(it, 0);
            }
        });
        tvCity = (TextView) findViewById(R.id.tv_city);
        ivDel = (ImageView) findViewById(R.id.iv_address_del);
        ivDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with empty text, which starts no search,
                // so the list keeps its last contents. The current-place row, hidden by a search
                // result, is shown again.
                etSearch.setText("");
                llCurr.setVisibility(View.VISIBLE);
            }
        });
        etSearch = (EditText) findViewById(R.id.et_search);
        etSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isFirst){
                    hideInputSoft();
                    Intent it = new Intent(mContext,SelectAddressActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(it, 0);
                }
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                // Each non-empty edit starts a new search and replaces query, so responses to
                // earlier keystrokes fail the equality check in onPoiSearched. Empty text does
                // nothing.
                if (!isEmpty(s.toString())) {
                    if (city == null) {
                        showToast("请先选择目标城市");
                    } else {
                        doSearchQuery(s.toString());
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    
    private void initListView() {
        poiAdapter = new APoiAdapter(this);
        poiListView = (ListView) findViewById(R.id.lv_poi);
        poiListView.setAdapter(poiAdapter);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The highlight is set before the list checks, so it moves even when the list is
                // empty.
                poiAdapter.setSelectedPosition(position);
                poiAdapter.notifyDataSetInvalidated();
                // Guards the get below, since the adapter may still report rows while poiItemList
                // is empty.
                if(poiItemList!=null&&poiItemList.size()>0){
                    poiItem = poiItemList.get(position);
                    if(poiItem!=null){
                        // Builds a frequent-address record keyed by the POI id from the tapped
                        // item, then passes it to saveOrUpdate.
                        OftenAddr addr = new OftenAddr();
                        addr.setId(poiItem.getPoiId());
                        // A picked city takes precedence over the POI's own city fields, both here
                        // and in the result extras.
                        if(city!=null){
                            addr.setCityname(city.getName());
                            addr.setCitycode(city.getId());
                        }else{
                            addr.setCityname(poiItem.getCityName());
                            addr.setCitycode(poiItem.getCityCode());
                        }
                        addr.setTitle(poiItem.getTitle());
                        addr.setAddr(poiItem.getAdName());
                        addr.setSnippet(poiItem.getSnippet());
                        addr.setArealat(poiItem.getLatLonPoint().getLatitude());
                        addr.setArealng(poiItem.getLatLonPoint().getLongitude());
                        // getOftenAddr orders by this update time when it loads saved addresses.
                        addr.setUpdatetime(TimeUtils.getTime());
                        saveOrUpdate(addr);
                        Intent intent = new Intent();
                        if(city!=null){
                            intent.putExtra("citycode", city.getId());
                            intent.putExtra("cityname", city.getName());
                        }
                        else{
                            intent.putExtra("citycode", poiItem.getCityCode());
                            intent.putExtra("cityname", poiItem.getCityName());
                        }
                        // areaname carries the POI title here, while the current-place path sends
                        // the full address string.
                        intent.putExtra("areaname", poiItem.getTitle());
                        intent.putExtra("arealat", poiItem.getLatLonPoint().getLatitude());
                        intent.putExtra("arealng", poiItem.getLatLonPoint().getLongitude());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                
                }
            }
        });
        // The first screen shows saved addresses; a search with at least one hit replaces them.
        poiItemList.addAll(getOftenAddr());
        poiAdapter.setData(poiItemList);
    }
    
    /**
     * 触屏任意位置关闭手机键盘 （可用）
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 点击任何位置 隐藏键盘
        hideInputSoft();
        // Hides the keyboard on every touch, then dispatches normally, so taps still reach their
        // views.
        return super.dispatchTouchEvent(ev);
    }

    
    // 接收市选择传回Str
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes only from the city picker; a cancelled or empty result leaves the
        // state unchanged.
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (data != null) {
                llSelect.setVisibility(View.VISIBLE);
                // From now on, tapping the search box no longer reopens the picker.
                isFirst = false;
                city = data.getParcelableExtra("city");
                tvCity.setText(city.getName());
                // Text typed before the city changed is searched again, this time in the new city.
                String keyword = etSearch.getText().toString().trim();
                if (!isEmpty(keyword)) {
                    doSearchQuery(keyword);
                }
                showInputSoft();
                // Records the chosen city along with the current time.
                UsedCity uCity = new UsedCity();
                uCity.setId(city.getId());
                uCity.setType(city.getType());
                uCity.setName(city.getName());
                uCity.setXnum(city.getXnum());
                uCity.setTime(TimeUtils.getTime());
                try {
                    DbUtils mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
                    mDbHelper.saveOrUpdate(uCity);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 开始进行poi搜索
     */
    protected void doSearchQuery(String keyWord) {
        currentPage = 0;
        // The empty type string leaves the category open, and the city name limits the area, so
        // the picked city must be non-null before this call.
        query = new PoiSearch.Query(keyWord, "",city.getName());// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(20);// 设置每页最多返回多少条poiitem
        query.setPageNum(currentPage);// 设置查第一页

        // A new searcher is built for every query, with this activity as its listener.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int rCode) {
        
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // Only result code 0 is handled; any other code leaves the screen unchanged without
        // telling the user.
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Drops stale responses. If "a" and then "ab" are typed, query now refers to "ab",
                // so a late result for "a" is not shown.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    poiResult = result;
                    List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
                    // A search with no hits keeps the previous list and the current-place row.
                    if (poiItems != null && poiItems.size() > 0) {
                        llCurr.setVisibility(View.GONE);
                        poiItemList.clear();
                        poiItemList.addAll(poiItems);
                        poiAdapter.setData(poiItemList);
                        // Scrolls back to the top so the new first result is visible.
                        poiListView.setSelection(0);

                    }
                }
            }
        }
        
    }
    //获取常用地址
    private List<PoiItem>   getOftenAddr(){
        List<OftenAddr> list = new ArrayList<OftenAddr>();
        DbUtils mDbHelper = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
        try {
            WhereBuilder wb = WhereBuilder.b();
            StringBuilder sb = new StringBuilder();
            wb.expr(sb.toString());
            // Loads at most ten frequent addresses, ordered by updatetime with the order flag set
            // to true.
            list = mDbHelper.findAll(Selector.from(OftenAddr.class).limit(10)
                    .orderBy("updatetime",true));
        } catch (DbException e) {
            // On a database error the list stays empty, so no saved addresses appear.
            e.printStackTrace();
        }
        List<PoiItem> poiItemList = new ArrayList<PoiItem>();
        if(list!=null){
            for(OftenAddr addr : list){
                // Rebuilds a PoiItem from the saved fields, the same ones the row click stores, so
                // the adapter and click handler treat saved and searched entries alike.
                PoiItem item = new PoiItem(addr.getId(),new LatLonPoint(addr.getArealat(),addr.getArealng()),addr.getTitle(),addr.getSnippet());
                item.setCityCode(addr.getCitycode());
                item.setCityName(addr.getCityname());
                item.setAdName(addr.getAddr());
                poiItemList.add(item);
            }
        }
        // Returns a new local list that shadows the field; initListView appends it to the field.
        return poiItemList;
    
    }

}
