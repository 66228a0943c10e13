/*
 * Shows trucks near the user on a map, along with their count. onCreate builds the views, starts a
 * location client and sets the map listeners. Once the map has loaded, it centres on the stored
 * user position and either requests trucks at once or asks for a fix. In the second case
 * LocationListener sends the request, with waitingForLocation as the hand-off. The reply sets the
 * count, adds a marker per truck and fits the map to them, and tapping a marker shows a window
 * with the partly masked plate and driver details.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.truck.entity.Truck;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckMapActivity extends BaseActivity {

    /**
     * Codes passed to requestHttp and matched against msg.what in mHandler.
     */
    private static final int TRUCK_GET_SUCCESS = 0;
    private static final int TRUCK_GET_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private TextView tvNum;
    private TextView tvPost;
    private ProgressBar pb;

    private LocationClient mLocationClient = null;
    private LocationListener mLocationListener = null;
    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private BitmapDescriptor defaultBitmap;
    private BitmapDescriptor pressedBitmap;
    /**
     * Set when the map has loaded before a position is known, so that LocationListener sends the
     * request; a successful reply clears it.
     */
    private boolean waitingForLocation = false;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == TRUCK_GET_SUCCESS) {
                pb.setVisibility(View.GONE);
                waitingForLocation = false;
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        // Only the exact text [] counts as empty: it sets the count to 0 and shows
                        // a message instead of drawing markers.
                        if (!"[]".equals(result)) {
                            List<Truck> truckList = new Gson().fromJson(result, new TypeToken<List<Truck>>() {
                            }.getType());
                            if (truckList != null) {
                                int num = truckList.size();
                                // Above 50, the count is rounded down to tens and marked with a
                                // plus. For example, 57 shows 50+ and 123 shows 120+, while 50
                                // itself shows 50.
                                if (num > 50) {
                                    num = num / 10 * 10;
                                    tvNum.setText(num + "+");
                                } else {
                                    tvNum.setText(num + "");
                                }
                                refreshMap(truckList);
                            }
                        } else {
                            tvNum.setText("0");
                            showLong("附近暂无可服务车辆");
                        }
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("信息加载失败");
                }
            } else if (msg.what == TRUCK_GET_FAILED) {
                // A failure hides the progress bar but leaves waitingForLocation as it is.
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHandler(mHandler);

        setContentView(R.layout.activity_preview);
        getWindow().setBackgroundDrawable(null);
        initView();
        initLocation();
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener stops the client after its first usable fix, so the client may already be
        // stopped here.
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        // The map view follows the activity's destroy, resume and pause, as MapView requires.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.preview_title);
        tvNum = (TextView) findViewById(R.id.tv_truck_number);
        pb = (ProgressBar) findViewById(R.id.pb);
        // Mode 0 shows the post button, which opens MainActivity and closes this screen. Any other
        // value, including the default 1, shows the back area instead.
        int mode = getIntent().getIntExtra("mode", 1);
        if (mode == 0) {
            tvPost = (TextView) findViewById(R.id.tv_preview_post);
            tvPost.setVisibility(View.VISIBLE);
            tvPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
                }
            });
        } else {
            llPre.setVisibility(View.VISIBLE);
        }

        mMapView = (MapView) findViewById(R.id.bmapView);
    }

    private void initMap() {
        defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_normal);
        pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_pressed);

        mMapView.showScaleControl(false);
        mMapView.showZoomControls(true);

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                Bundle bundle = marker.getExtraInfo();
                // The tapped marker switches to the pressed icon and keeps it.
                marker.setIcon(pressedBitmap);
                View view = LayoutInflater.from(mContext).inflate(R.layout.bg_pop, null);
                TextView tvCarnum = (TextView) view.findViewById(R.id.tv_pop_carnum);
                // Characters at indexes 3 to 5 are masked, so "ABCDEFG" becomes "ABC***G", and a
                // plate of 4 to 6 characters is masked to its end. The plate must be non-null and
                // at least three characters long, or StringBuilder throws.
                StringBuilder carnum = new StringBuilder(bundle.getString("carnum"));
                carnum.replace(3, 6, "***");
                tvCarnum.setText(carnum.toString());
                TextView tvInfo = (TextView) view.findViewById(R.id.tv_pop_info);
                tvInfo.setText(bundle.getString("driver") + "  " + bundle.getString("carriagetype") + "  " + bundle.getString("length") + "米");

                LatLng ll = marker.getPosition();
                // The marker position is converted to screen pixels and back, giving the window's
                // anchor point. The -85 offset then moves the window vertically away from that
                // point.
                Point p = mBaiduMap.getProjection().toScreenLocation(ll);
                LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
                InfoWindow infoWindow = new InfoWindow(view, llInfo, -85);
                // Hiding the previous window first keeps only one window open at a time.
                mBaiduMap.hideInfoWindow();
                mBaiduMap.showInfoWindow(infoWindow);

                // Returning true marks the tap as handled.
                return true;
            }
        });
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {

                // UserUtil's stored coordinates must parse as numbers, or Double.valueOf throws
                // NumberFormatException; the map is centred before any truck request is sent.
                LatLng ll = new LatLng(Double.valueOf(UserUtil.getLat(mContext)), Double.valueOf(UserUtil.getLng(mContext)));
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.setMapStatus(u);

                // If not yet located, the fetch is deferred to LocationListener through waitingForLocation.
                if (UserUtil.isLocated(mContext)) {
                    getDataFromNetwork();
                } else {
                    waitingForLocation = true;
                    mLocationClient.requestLocation();
                }
            }
        });
    }

    private void refreshMap(List<Truck> truckList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Each truck gets a marker carrying its details in a Bundle, which the marker click
        // listener reads back. indexOf gives the first equal element, so equal trucks share an
        // index. Markers from earlier calls are not removed here.
        for (Truck truck : truckList) {
            LatLng ll = new LatLng(truck.getLat(), truck.getLng());
            builder.include(ll);
            MarkerOptions options = new MarkerOptions().icon(defaultBitmap).position(ll).zIndex(9);
            Marker marker = (Marker) (mBaiduMap.addOverlay(options));
            Bundle bundle = new Bundle();
            bundle.putInt("index", truckList.indexOf(truck));
            bundle.putString("carnum", truck.getCarnum());
            bundle.putString("driver", truck.getDrivername());
            bundle.putString("length", truck.getLength());
            bundle.putString("carriagetype", truck.getCarriagetype());
            bundle.putBoolean("expanded", false);
            marker.setExtraInfo(bundle);
        }
        // Fits the view to the box around all the markers, changing the zoom as needed.
        LatLngBounds bounds = builder.build();
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
        mBaiduMap.setMapStatus(u);
    }

    public void getDataFromNetwork() {
        // Unlike the list screen, there is no null check here, so a position must already be
        // stored in the application. The listener path stores one just before calling.
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        Map<String, String> params = new HashMap<String, String>();
        params.put("lat", location.getLatitude() + "");
        params.put("lng", location.getLongitude() + "");
        requestHttp("hyr.mobile.truckGetByLatLngForCityDriver", params, true, null, TRUCK_GET_SUCCESS, TRUCK_GET_FAILED);
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        // bd09ll gives coordinates in the system the Baidu map uses, so fixes can be placed on it
        // directly. With GPS off, fixes come from network sources. The 1000 ms span asks for
        // repeated fixes, but the listener stops the client after the first usable one.
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setAddrType("all");
        option.setLocationNotify(false);
        option.setPriority(2);

        mLocationClient = new LocationClient(this);
        mLocationClient.setLocOption(option);

        mLocationListener = new LocationListener();
        mLocationClient.registerLocationListener(mLocationListener);
        mLocationClient.start();
    }

    class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Null fixes are skipped and the client keeps running, so a later fix can still
            // arrive.
            if (location == null || mMapView == null) {
                return;
            }

            // The fix is stored app-wide before getDataFromNetwork reads it.
            HyrApplication.hyrApp.setCurrLocation(location);
            mLocationClient.stop();
            // The flag is set only by a map that has loaded and found no stored position;
            // otherwise the fix is just stored.
            if(waitingForLocation) {
                getDataFromNetwork();
            }
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {
        }
    }
}
