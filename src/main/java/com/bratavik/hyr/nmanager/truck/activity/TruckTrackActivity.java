/*
 * Follows a single truck, named by the truckid extra, on a map. Once the map has loaded, a Timer
 * sends the follow request right away and then every second. Each successful reply adds markers
 * for the returned positions and recentres the map on them. The timer is cancelled in onDestroy.
 * Tapping a marker shows a window with the full plate and driver details.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.bratavik.hyr.nmanager.truck.entity.Truck;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckTrackActivity extends BaseActivity {

    /**
     * Codes passed to requestHttp and matched against msg.what in mHandler.
     */
    private static final int LOC_GET_SUCCESS = 0;
    private static final int LOC_GET_FAILED = 1;

    private ProgressBar pb;

    private LinearLayout llPre;
    private TextView tvCurr;
    private TextView tvNum;

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    /**
     * Null when the extra is absent, and then sent as a null parameter.
     */
    private String truckid;

    private BitmapDescriptor defaultBitmap;
    private BitmapDescriptor pressedBitmap;

    /**
     * A single timer thread for this screen; cancelling it in onDestroy ends the polling.
     */
    private Timer timer = new Timer();
    /**
     * Runs on the Timer's own thread, not the main thread. The request is started from there,
     * while view updates happen in mHandler.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            getDataFromNetwork();
        }
    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A non-empty result is drawn on the map; "[]" only shows a message.
            if (msg.what == LOC_GET_SUCCESS) {
                // The progress bar is hidden on each reply, so later polls run without it.
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String result = jsonObject.getJSONObject("data").getString("result");
                        if ("[]".equals(result)) {
                            showLong("附近暂无可服务车辆");
                        } else {
                            refreshMap(new Gson().<List<Truck>>fromJson(result, new TypeToken<List<Truck>>() {
                            }.getType()));
                        }
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // A reply of unexpected shape is only printed, and the next poll tries again.
                    e.printStackTrace();
                }
            } else if (msg.what == LOC_GET_FAILED) {
                pb.setVisibility(View.GONE);
                String response = msg.getData().getString("response");
                // A failed poll only shows a toast; the timer keeps polling.
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHandler(mHandler);

        setContentView(R.layout.activity_truck_track);
        getWindow().setBackgroundDrawable(null);
        truckid = getIntent().getStringExtra("truckid");
        initView();
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops later polls, but a run already under way still finishes, so a reply may still
        // arrive after this.
        timer.cancel();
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
        tvCurr.setText(R.string.truck_detail_locate);
        tvNum = (TextView) findViewById(R.id.tv_truck_number);
        pb = (ProgressBar) findViewById(R.id.pb);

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
                // Unlike the nearby map, the plate is shown unmasked.
                tvCarnum.setText(bundle.getString("carnum"));
                TextView tvInfo = (TextView) view.findViewById(R.id.tv_pop_info);
                tvInfo.setText(bundle.getString("driver") + "  " + bundle.getString("carriagetype") + "  " + bundle.getString("length") + "米");

                LatLng ll = marker.getPosition();
                Point p = mBaiduMap.getProjection().toScreenLocation(ll);
                LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
                // The marker position is converted to screen pixels and back to give the anchor
                // point; the -85 offset moves the window vertically away from it.
                InfoWindow infoWindow = new InfoWindow(view, llInfo, -85);
                // Hiding the previous window first keeps only one window open at a time.
                mBaiduMap.hideInfoWindow();
                mBaiduMap.showInfoWindow(infoWindow);

                return true;
            }
        });

        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {

                // The first poll runs at once, then one every 1000 ms. A TimerTask can be
                // scheduled only once, so a second map-load callback would throw
                // IllegalStateException.
                timer.schedule(task, 0, 1000);
            }
        });
    }

    private void refreshMap(List<Truck> truckList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Markers from earlier polls are not removed here, so each poll adds a new set. indexOf
        // gives the first equal element, so equal entries share an index.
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
        LatLngBounds bounds = builder.build();
        // Only the centre of the bounds is used, so the zoom stays as it is. For example,
        // positions (30, 120) and (32, 122) centre the map on (31, 121).
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(bounds.getCenter());
        mMapView.getMap().setMapStatus(u);
    }

    public void getDataFromNetwork() {
        Map<String, String> params = new HashMap<String, String>();
        // The request carries only the truck id, with no device position.
        params.put("truckid", truckid);
        requestHttp("hyr.mobile.truckFollow", params, false, null, LOC_GET_SUCCESS, LOC_GET_FAILED);
    }
}
