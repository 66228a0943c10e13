/*
 * Wraps the Baidu LocationClient to request fixes with GPS disabled, logging each step to the
 * dated "Exec" file through LocationUploader.saveToFile with type 2. On a fix that is not a
 * positive network or GPS fix, it calls startLocation again while retryCount allows. On a good
 * fix, it logs the distance from the last uploaded coordinates in LocationPersistents, fills in a
 * missing address, and hands the fix to a new SimpleSocketUploader. initLocation must run before
 * the other methods, since they dereference mLocationClient and log.
 */
package com.bratavik.hyr.nmanager.common.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.common.socket.SimpleSocketUploader;

/**
 * 定位类
 *
 */
public class LocationHelper {
    private Context mContext = null;
    private LocationClient mLocationClient = null;
    private LocationListener mLocationListener = null;
    /**
     * Used only as a file logger here; it is assigned in initLocation and is null until then.
     */
    private LocationUploader log;

    /**
     * Decremented on each rejected fix. At the default of 0, a failure is logged but not retried.
     */
    private int retryCount;
    /**
     * This is in kilometres; getDistance multiplies by 1000 to return metres.
     */
    private static double EARTH_RADIUS = 6378.137;

    public LocationHelper(Context context) {
        this.mContext = context;
    }

    public void setRetryCount(int count) {
        this.retryCount = count;
    }

    public void initLocation() {
        log = new LocationUploader(mContext);
        log.saveToFile(2, TimeUtils.getTime() + "  启动位置服务");

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);// 不打开gps
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setScanSpan(0);
        option.setLocationNotify(false);

        mLocationClient = new LocationClient(mContext);
        mLocationClient.setLocOption(option);

        mLocationListener = new LocationListener();
        mLocationClient.registerLocationListener(mLocationListener);
    }

    public void startLocation() {
        mLocationClient.start();
    }

    public void requestLocation() {
        mLocationClient.requestLocation();
    }

    /**
     * The client is null-checked, but log is not, so this still needs a prior initLocation.
     */
    public void stopLocation() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        log.saveToFile(2, TimeUtils.getTime() + "  停止位置服务");
    }

    /**
     * This leaves mLocationClient null, so initLocation must run again before startLocation,
     * requestLocation or another destroyLocation.
     */
    public void destroyLocation() {
        stopLocation();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient = null;
    }

    public void clearHistory() {
        // Clears the "latlng.txt" file in the app's internal files directory, not the dated log
        // files.
        SimpleSocketUploader.clearHistory(mContext, mContext.getFilesDir() + "/latlng.txt");
    }

    private double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Haversine great-circle distance, rounded to whole metres but returned as a double. Example:
     * 0.01° of latitude at the same longitude gives a ≈ 1.745e-4 rad, so s ≈ 1.745e-4 × 6378.137 ≈
     * 1.1132 km, and round(1113.2) returns 1113.
     */
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);

        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1)
                * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));

        s = s * EARTH_RADIUS;
        s = Math.round(s * 1000);
        return s;
    }

    /**
     * It is a non-static inner class, so its callbacks read and change the outer helper's log and
     * retryCount.
     */
    class LocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Double.MIN_VALUE is the smallest positive double, so this check rejects zero and all
            // negative coordinates. Only network and GPS fixes are accepted.
            if (location == null || location.getLongitude() <= Double.MIN_VALUE
                    || location.getLatitude() <= Double.MIN_VALUE
                    || !(location.getLocType() == BDLocation.TypeNetWorkLocation || location.getLocType() == BDLocation.TypeGpsLocation)) {
                log.saveToFile(2, TimeUtils.getTime() + "  获取位置失败，正在重新获取...");
                // Post-decrement: a count of 2 allows two retries, then the value goes to 0 and
                // below, and no more retries happen.
                if (retryCount-- > 0) {
                    startLocation();
                }
            } else {
                log.saveToFile(2, TimeUtils.getTime() + "  当前定位经纬度：" + location.getLongitude()
                        + "," + location.getLatitude() + "； 定位类型：" + location.getLocType());
                log.saveToFile(2, TimeUtils.getTime() + "  上次记录经纬度：" + LocationPersistents.sLastLng
                        + "," + LocationPersistents.sLastLat + "； 定位类型："
                        + LocationPersistents.sLastType);

                // Before the first upload, sLastLat and sLastLng still hold Double.MIN_VALUE, so
                // this distance is measured from a point next to (0, 0).
                log.saveToFile(
                        2,
                        TimeUtils.getTime()
                                + "  两次定位距离差为："
                                + getDistance(LocationPersistents.sLastLat,
                                LocationPersistents.sLastLng, location.getLatitude(),
                                location.getLongitude()));

                // The pieces are joined with no separator, and any null part is written as the
                // text "null" by string concatenation.
                if (TextUtils.isEmpty(location.getAddrStr())) {
                    location.setAddrStr(location.getProvince() + location.getCity()
                            + location.getDistrict());
                }

                // A new SimpleSocketUploader is created and started for each accepted fix;
                // rejected fixes never reach it.
                new SimpleSocketUploader(mContext, location).start();
            }
        }

        /**
         * POI callbacks are ignored.
         */
        @Override
        public void onReceivePoi(BDLocation poiLocation) {

        }
    }
}
