/*
 * Shows a waiting screen after goods are posted: a Baidu map centred on the device's position,
 * title-bar actions back to the main screen or on to the bid list, and a cancel control. onCreate
 * builds the views, then the map, then starts location, because initMap needs mMapView from
 * initView and the location listener draws onto mBaiduMap with the icons initMap loads. Each
 * location fix is saved on the application object and drawn as a marker whose extra bundle
 * supplies the text of the info window shown on marker click. Cancelling sends an HTTP request
 * whose outcome comes back to mHandler as CANCEL_SUCCESS or CANCEL_FAILED.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PostWaitActivity
 * 功能：发货等待页
 */
public class PostWaitActivity extends BaseActivity {
	/**
	 * Message codes passed to requestHttp and matched in mHandler; they must stay distinct, since
	 * the handler tells success from failure only by msg.what.
	 */
	private static final int CANCEL_SUCCESS = 0;/*取消订单成功*/
	private static final int CANCEL_FAILED = 1;/*取消订单失败*/

	/*页面中的控件*/
	private LinearLayout llPre;
	private LinearLayout llNext;

	private TextView tvCurr;
	private TextView tvNext;
	private TextView tvCancel;

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	/**
	 * Icons for a marker in normal and clicked state; both load the same drawable, so a click does
	 * not visibly change the marker.
	 */
	private BitmapDescriptor defaultBitmap;
	private BitmapDescriptor pressedBitmap;
	private Marker marker;

	private LocationClient mLocationClient = null;
	private LocationListener mLocationListener = null;
	/**
	 * Lets only the first location fix animate the map to the user's position; later fixes add
	 * markers without moving the view.
	 */
	private boolean isFirstLoc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_wait);

		/*解决在页面加载时出现上一页的背景残留问题*/
		getWindow().setBackgroundDrawable(null);

		// Set before the views exist, so the handler is in place before any click can reach
		// cancelOrder.
		setHandler(mHandler);

		initView();

		// initMap reads mMapView, so it must run after initView.
		initMap();

		// Started last because the listener draws onto mBaiduMap and uses defaultBitmap, both of
		// which are set in initMap.
		initLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The client is stopped before mMapView.onDestroy so that the listener, which draws on
		// mBaiduMap, is cut off from updates first; the isStarted check skips a client that never
		// started.
		if(mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
		}

		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// MapView follows the activity lifecycle: onResume and onPause are forwarded to it here,
		// and onDestroy releases it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mMapView.onPause();
	}

	private void initView() {
		llPre = (LinearLayout)findViewById(R.id.ll_title_pre);
		llPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back2Main();
			}
		});
		
		tvCurr = (TextView)findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.post_wait_title);

		tvNext = (TextView)findViewById(R.id.tv_title_next);
		tvNext.setText(R.string.post_wait_history);
		tvNext.setVisibility(View.VISIBLE);

		/*投标历史记录*/
		llNext = (LinearLayout)findViewById(R.id.ll_title_next);
		llNext.setVisibility(View.VISIBLE);
		llNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The goods ID that this screen received under the extra "id" is forwarded to the
				// bid list under the key "goods_id".
				Intent intent = new Intent(mContext, BidListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				/*将货源ID传递到下一页*/
				intent.putExtra("goods_id", getIntent().getStringExtra("id"));
				startActivity(intent);
			}
		});

		mMapView = (MapView)findViewById(R.id.bmapView);

		/*取消*/
		tvCancel = (TextView)findViewById(R.id.tv_wait_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel request is sent and the screen closes right away without waiting for
				// the reply; whatever reply arrives is handled by mHandler.
				cancelOrder();
				back2Main();
			}
		});
	}

	private void back2Main() {
		Intent intent = new Intent(mContext, MainActivity.class);
		// CLEAR_TOP removes any screens stacked above an existing MainActivity, and finish also
		// closes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/*取消货单*/
	private void cancelOrder() {
		// Sends the goods ID from the launching intent's "id" extra; the result is routed to
		// mHandler as CANCEL_SUCCESS or CANCEL_FAILED.
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", getIntent().getStringExtra("id"));
		requestHttp("hyr.mobile.goodsCancel", params, false, null, CANCEL_SUCCESS, CANCEL_FAILED);
	}

	private void initMap() {
		defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
		pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);

		/*去除地图的缩放标尺及按钮*/
		mMapView.showScaleControl(false);
		mMapView.showZoomControls(false);

		mBaiduMap = mMapView.getMap();

		/*sets the level of map*/
		MapStatus mMapStatus = new MapStatus.Builder().zoom(16).build();
		// Zoom level 16 is set once here; later centring through newLatLng moves only the centre
		// and keeps this zoom.
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.setMapStatus(mMapStatusUpdate);

		// A tap on empty map hides any open info window; returning false from onMapPoiClick leaves
		// POI taps unhandled.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				/*隐藏信息窗口*/
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				return false;
			}
		});

		// The info window is hidden as soon as a pan or zoom starts; the other two callbacks do
		// nothing.
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			/*隐藏信息窗口*/
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {
				mBaiduMap.hideInfoWindow();
			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {

			}
		});

		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			/*地图点击事件：显示信息窗口*/
			@Override
			public boolean onMarkerClick(Marker marker) {
				/*获取在添加Overlay时携带的附加信息*/
				Bundle bundle = marker.getExtraInfo();
				/*设置点击状态下的图标*/
				marker.setIcon(pressedBitmap);
				/*创建显示内容信息*/
				TextView location = new TextView(getApplicationContext());
				// The window content is a plain TextView built on each click, showing the "name"
				// string that the location listener stored in the marker's bundle; tapping the
				// text replaces it.
				location.setBackgroundResource(R.drawable.bg_item_normal);
				location.setPadding(30, 20, 30, 20);
				location.setText(bundle.getString("name"));
				location.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TextView)v).setText("你真NB啊~");
					}
				});
				/*将marker所在的经纬度的信息转化成屏幕上的坐标*/
				LatLng ll = marker.getPosition();
				// The position is projected to a screen point and back to a LatLng, and the window
				// is anchored there with a y offset of -100.
				Point p = mBaiduMap.getProjection().toScreenLocation(ll);
				LatLng llInfo = mBaiduMap.getProjection().fromScreenLocation(p);
				InfoWindow infoWindow = new InfoWindow(location, llInfo, -100);
				/*显示信息窗口*/
				mBaiduMap.showInfoWindow(infoWindow);
				// Returning true marks the marker click as handled.
				return true;
			}
		});
	}

	/*添加标注坐标信息点*/
	public void addOverlay(List<BDLocation> locationList) {
		// Removes every overlay, including the markers added by the location listener, before
		// drawing the new list.
		mBaiduMap.clear();
		LatLng latLng = null;
		Marker marker = null;
		OverlayOptions overlayOptions = null;

		/*遍历所有标注坐标信息*/
		for(BDLocation location : locationList) {
			latLng = new LatLng(location.getLatitude(), location.getLongitude());
			/*设置图标样式*/
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_geo);
			overlayOptions = new MarkerOptions()
				.position(latLng)		/*设置marker的位置*/
				.icon(bitmap)			/*设置marker图标*/
				.zIndex(5);				/*设置marker所在层级*/

			/*在地图上添加Marker并显示*/
			marker = (Marker)mBaiduMap.addOverlay(overlayOptions);
			/*将信息携带在Marker中*/
			Bundle bundle = new Bundle();
			bundle.putSerializable("location", null);
			marker.setExtraInfo(bundle);
		}

		/*显示在最后一个marker点所在的地方*/
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		// Centres on the last location in the list and keeps the current zoom.
		mBaiduMap.setMapStatus(u);
	}

	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		// GPS is off, the bd09ll coordinates match the map, and a scan span of 0 asks for a single
		// fix rather than periodic updates.
		option.setOpenGps(false);			/*是否打开GPS*/
		option.setCoorType("bd09ll");		/*设置坐标类型*/
		option.setScanSpan(0);				/*定时定位时间*/
		option.setAddrType("all");	/*是否返回地址信息*/
		option.setLocationNotify(false);

		/*初始化百度地图定位服务*/
		mLocationClient = new LocationClient(this);
		mLocationClient.setLocOption(option);

		mLocationListener = new LocationListener();
		mLocationClient.registerLocationListener(mLocationListener);
		mLocationClient.start();/*启动定位服务*/
	}

	/**
	 * Receives fixes from mLocationClient, publishes each one application-wide, shows it as the
	 * map's own-location data and adds a clickable marker at it.
	 */
	class LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			/*位置或地图控件为空时不处理*/
			if (location == null || mMapView == null) {
				return;
			}

			/*保存当前位置百度地图坐标到全局变量中*/
			HyrApplication.hyrApp.setCurrLocation(location);

			/*构造定位数据*/
			MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius()) /*设置定位数据的精度信息，单位：米*/
				.direction(100)					/*此处设置开发者获取到的方向信息，顺时针0-360*/
				.latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
			/*设置定位数据*/
			mBaiduMap.setMyLocationData(locData);

			/*获取地图的中心点坐标*/
			LatLng center = mBaiduMap.getMapStatus().target;
			/*在当前位置添加一个标注*/
			MarkerOptions markerOptions = new MarkerOptions()
				.icon(defaultBitmap)
				.position(new LatLng(location.getLatitude(), location.getLongitude()));
			// A new marker is added for every fix and none are removed here, so repeated fixes
			// stack markers until addOverlay clears the map.
			Marker marker = (Marker)mBaiduMap.addOverlay(markerOptions);
			/*设置点击后的数据*/
			Bundle bundle = new Bundle();
			bundle.putBoolean("status", false);
			bundle.putString("name", "你敢点我吗？");
			marker.setExtraInfo(bundle);

			// Only the first fix centres the map, animated, on the user; the flag is cleared first
			// so later fixes skip this block.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				/*修改为带动画的状态*/
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}

		@Override
		public void onReceivePoi(BDLocation bdLocation) {

		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For CANCEL_SUCCESS the response string is parsed as JSON with an integer "code"
			// field.
			if(msg.what == CANCEL_SUCCESS) {
				String response = msg.getData().getString("response");
				JSONObject responseJson;
				try {
					responseJson = new JSONObject(response);
					int code = responseJson.getInt("code");
					// A nonzero code is a server-side rejection, and its "message" is shown; code
					// 0 gives the user no further feedback.
					if(code != 0) {
						showToast(responseJson.getString("message"));
						return;
					}
				} catch (JSONException e) {
					// A malformed response is only logged.
					e.printStackTrace();
				}
			} else if(msg.what == CANCEL_FAILED) {
				String response = msg.getData().getString("response");
				// On failure the response text itself is shown as the toast.
				showToast(response);
			}
		}
	};
}
