/*
 * Shows a listed truck's driver on a Baidu map with text details, and lets the user remove the
 * truck. onCreate registers mHandler; initData then binds the views and requests the driver for
 * the "uid" extra, and initMap loads the marker icons and the map controller. When the reply
 * parses, refreshView places a marker at the driver's coordinates, centres the map on it, and
 * wires the remove, call and verify actions. Remove posts the "id" extra to truckRemove, and a
 * code-0 reply lowers the stored like count by one. The map view's lifecycle follows the activity
 * through onResume, onPause and onDestroy.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.order.activity.ImagePagerActivity;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckDetailNewActivity extends BaseActivity {

    // 0:获取司机信息成功 1:获取司机信息失败 2:移除车辆成功 3:移除车辆失败
    private static final int GET_INFO_SUCCESS = 0;
    private static final int GET_INFO_FAILED = 1;
    private static final int UNLIKE_SUCCESS = 2;
    /**
     * Codes 2 and 3 belong to the remove request; handleMessage branches on all four codes as
     * message what values.
     */
    private static final int UNLIKE_FAILED = 3;

    // 顶部
    private LinearLayout llPre;
    private TextView tvCurr;
    private TextView tvNext;
    private LinearLayout llNext;

    private Bid bid = null;
    /**
     * Set only from a getUserInfo reply with code 0; each click listener installed by refreshView
     * reads it.
     */
    private User driver = null;

    // 基本信息
    private TextView tvCarnum;
    private TextView tvType;
    private TextView tvLength;
    private TextView tvName;
    // 抢单数量
    private TextView tvBidnum;
    private LinearLayout llTrack;

    // 底部固定
    private LinearLayout llVerify;
    private TextView tvPhone;

    // 地图
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * defaultBitmap is the icon for the driver's marker and is created in initMap, so initMap has
     * to run before any reply reaches refreshView.
     */
    private BitmapDescriptor defaultBitmap, pressedBitmap;
    // 标记物
    private Marker marker;

    // handler
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String response;
            // The body's code field decides the outcome: 0 carries the user in data, and any other
            // value carries a message that is shown as a toast.
            if (msg.what == GET_INFO_SUCCESS) {
                response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        // Gson gives null for a JSON null or an empty data string; the check below
                        // shows a toast instead of letting refreshView fail.
                        driver = new Gson().fromJson(data, User.class);
                        if (driver == null) {
                            TruckDetailNewActivity.this.showToast("获取抢单司机信息失败");
                        } else {
                            // 保证默认出现在屏幕中央
                            refreshView();
                        }
                    } else {
                        TruckDetailNewActivity.this.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged, so no marker or details appear and no toast
                    // is shown.
                    e.printStackTrace();
                }
            } else if (msg.what == GET_INFO_FAILED) {
                response = msg.getData().getString("response");
                TruckDetailNewActivity.this.showToast(response);
            } else if (msg.what == UNLIKE_SUCCESS) {
                // The remove button is hidden as soon as any remove reply arrives, whatever its
                // code, so a second remove cannot be started from this screen.
                llNext.setVisibility(View.GONE);
                response = msg.getData().getString("response");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Keeps the locally stored like count in step with the server by
                        // subtracting one, e.g. a stored 5 becomes 4; this runs only when the code
                        // is 0.
                        UserUtil.setLike(mContext, UserUtil.getLike(mContext) - 1);
                        TruckDetailNewActivity.this.showToast("删除成功");
                    } else {
                        TruckDetailNewActivity.this.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == UNLIKE_FAILED) {
                // After a failed remove, the button that the click disabled is made clickable
                // again so the user can retry; no toast is shown.
                llNext.setClickable(true);
                response = msg.getData().getString("response");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData has to run before initMap, because initView, called from initData, is what
        // binds mMapView.
        setContentView(R.layout.activity_truck_detail_new);
        // 去除底层背景
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        // 初始化数据
        initData();
        // 初始化地图
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 在activity执行onResume时执行mapView.onResume()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 在activity执行onPause时执行mapView.onPause()，实现地图生命周期管理
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        String uid = getIntent().getStringExtra("uid");
        // The method carries on after finish() rather than returning, so initView still binds
        // mMapView, which initMap and the lifecycle methods dereference; only the request is
        // skipped.
        if (uid == null) {
            showToast("信息加载失败");
            finish();
        }
        initView();
        // 获取司机信息
        if (uid != null) {
            getUserInfoFromNetwork(uid);
        }
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.truck_detail_title);

        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setVisibility(View.VISIBLE);
        tvNext.setText("移除");

        // llNext acts as the remove button; its click handler is set only in refreshView, so
        // clicking it does nothing until the driver has loaded.
        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);

        tvCarnum = (TextView) findViewById(R.id.tv_detail_carnum);
        tvType = (TextView) findViewById(R.id.tv_detail_type);
        tvLength = (TextView) findViewById(R.id.tv_detail_length);
        tvName = (TextView) findViewById(R.id.tv_detail_driver);

        tvBidnum = (TextView) findViewById(R.id.tv_detail_num);
        tvPhone = (TextView) findViewById(R.id.tv_detail_contact);
        llTrack = (LinearLayout) findViewById(R.id.ll_detail_track);
        // Opens the track screen and passes along the truckid extra taken straight from this
        // activity's own intent.
        llTrack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, TruckTrackActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("truckid", getIntent().getStringExtra("truckid"));
                startActivity(it);
            }
        });
        llVerify = (LinearLayout) findViewById(R.id.ll_detail_verify);

        // 地图视图
        mMapView = (MapView) findViewById(R.id.bmapView);
    }

    /**
     * mBaiduMap stays null until this runs, and refreshView depends on both it and defaultBitmap.
     */
    private void initMap() {
        defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_normal);
        pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_pressed);

        // 隐藏缩放比例尺
        mMapView.showScaleControl(false);
        // 显示缩放控件
        mMapView.showZoomControls(true);
        // 获取地图控制器
        mBaiduMap = mMapView.getMap();
    }

    private void refreshView() {
        // The marker and the camera use the same point, so the map opens centred on the driver at
        // zoom level 16; each call adds another overlay.
        LatLng latlng = new LatLng(driver.getLat(), driver.getLng());
        mBaiduMap.addOverlay(new MarkerOptions().position(latlng).icon(defaultBitmap));
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
                .target(latlng).zoom(16).build()));

        tvCarnum.setText(driver.getCarnum());
        tvName.setText(driver.getRealname());
        tvType.setText(driver.getCarriagetype_name());
        tvLength.setText(driver.getLength_name() + "米");
        // The count is concatenated with an empty string so that setText does not read the int as
        // a resource id.
        tvBidnum.setText(driver.getOrgan().getSnatched_goods_count() + "");

        llNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click disables the button until UNLIKE_FAILED makes it clickable again or
                // UNLIKE_SUCCESS hides it, which keeps remove requests from overlapping.
                if (driver != null) {
                    llNext.setClickable(false);
                    Map<String, String> map = new HashMap<String, String>();
                    // Removal uses the "id" extra, the list entry's id, not the uid used for the
                    // profile lookup.
                    map.put("id", getIntent().getStringExtra("id"));
                    requestHttp("hyr.mobile.truckRemove", map, false, null,
                            UNLIKE_SUCCESS, UNLIKE_FAILED);
                }
            }
        });

        tvPhone.setText("电话联系(" + driver.getRealname() + ")");
        tvPhone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // As on the other detail screen, ACTION_CALL places the call directly rather than
                // opening the dialer.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel://"
                        + driver.getPhone())));
            }
        });

        llVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pager gets the head picture first and the business card second.
                String[] list = {driver.getHead_pic(), driver.getBusiness_card()};
                Intent it = new Intent(mContext, ImagePagerActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("images", list);
                startActivity(it);
            }
        });
    }

    /**
     * Sends the uid with the fixed productId citydriver; the reply returns to mHandler under
     * GET_INFO_SUCCESS or GET_INFO_FAILED.
     */
    private void getUserInfoFromNetwork(String uid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("productId", "citydriver");
        requestHttp("hyr.mobile.getUserInfo", map, false, null, GET_INFO_SUCCESS,
                GET_INFO_FAILED);
    }

}
