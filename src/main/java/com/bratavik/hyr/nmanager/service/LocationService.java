/*
 * Fetches one location from the Baidu location SDK inside an IntentService. onCreate configures
 * and starts a LocationClient whose listener shows a success or failure toast for each callback.
 * The listener stores a network or GPS fix whose coordinates are both above Double.MIN_VALUE,
 * releases the latch mFix and stops the client. onHandleIntent blocks on that latch before it
 * reads mLocation. onDestroy also releases the latch, then unregisters the listener and stops the
 * client.
 */
package com.bratavik.hyr.nmanager.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.hyr.nmanager.common.utility.ToastUtil;

import java.util.concurrent.CountDownLatch;

public class LocationService extends IntentService {
	/**
	 * Created and started in initLocation; onDestroy unregisters the listener and stops the client
	 * only if it is still started.
	 */
	private LocationClient mLocationClient = null;
	/**
	 * Written on the listener's callback and read in onHandleIntent after await returns, which
	 * sees the value written before countDown.
	 */
	private BDLocation mLocation = null;
	private BDLocationListener mListener = null;
	/** Counted down by the first accepted fix; onHandleIntent waits for it. */
	private final CountDownLatch mFix = new CountDownLatch(1);

	public LocationService() {
		super("LocationService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so this service only runs when started with an intent.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initLocation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends a wait in onHandleIntent when the service is stopped before a fix.
		mFix.countDown();
		// 退出时销毁定位
		if (mLocationClient != null) {
			if (mListener != null) {
				mLocationClient.unRegisterLocationListener(mListener);
			}

			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The service stops itself when this returns, and onDestroy stops locating, so it first
		// waits for the listener's fix.
		try {
			mFix.await();
		} catch (InterruptedException e) {
			// After an interrupted wait the method goes on, and mLocation may still be null.
			e.printStackTrace();
		}
		if (mLocation != null) {
			if (!(mLocation.getLongitude() <= Double.MIN_VALUE) && !(mLocation.getLatitude() <= Double.MIN_VALUE)) {
				if (mLocation.getLocType() != BDLocation.TypeNetWorkLocation && mLocation.getLocType() != BDLocation.TypeGpsLocation) {
				}
			}
		}
	}

	/**
	 * 定位设置
	 */
	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(false);
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setAddrType("all");
		// Interval in milliseconds between repeated requests, so callbacks keep coming until a fix
		// is accepted and the client is stopped.
		option.setScanSpan(1000);
		option.setLocationNotify(false);
		mLocationClient = new LocationClient(this);
		mLocationClient.setLocOption(option);
		mListener = new LocationListener();
		mLocationClient.registerLocationListener(mListener);
		mLocationClient.start();
	}

	class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null result counts as a failure and leaves the latch closed, so onHandleIntent
			// keeps waiting for a later callback or for onDestroy.
			if (location == null) {
				ToastUtil.show("定位失败");
			} else {
				// Double.MIN_VALUE is the smallest positive double, so both coordinates must be
				// strictly positive; zero or any negative value is rejected.
				if (!(location.getLongitude() <= Double.MIN_VALUE) && !(location.getLatitude() <= Double.MIN_VALUE)) {
					if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation) {
						ToastUtil.show("定位成功");
						mLocation = location;
						mFix.countDown();
						// Stopping here ends the one-second request cycle once a usable fix is
						// stored.
						mLocationClient.stop();
					} else {
						ToastUtil.show("定位失败");
					}
				} else {
					ToastUtil.show("定位失败");
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation bdLocation) {
		}
	}
}
