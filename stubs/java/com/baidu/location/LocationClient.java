/* Stand-in for Baidu's location SDK: fakes the phone's positioning with the fix set in SharedPreferences "baidu_location", key "fix". */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * After start(), and after requestLocation() while started, every registered listener gets a fix
 * on the main thread; with a scan span of 1000 ms or more the fix repeats every span until stop().
 * The fix is read at each delivery from the string
 * "latitude,longitude,province,city,district,address,cityCode,locType" stored in the
 * SharedPreferences file "baidu_location" under "fix" (a default in Shanghai when absent or bad).
 * Every method may be called from any thread.
 */
public class LocationClient {
    private static final String PREFS = "baidu_location";
    private static final String KEY_FIX = "fix";
    private static final String DEFAULT_FIX =
            "31.2304,121.4737,上海市,上海市,黄浦区,上海市黄浦区人民大道200号,289,161";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private volatile LocationClientOption option = new LocationClientOption();
    private volatile boolean started;

    private final Runnable once = () -> {
        if (started) {
            deliver();
        }
    };
    private final Runnable periodic = new Runnable() {
        @Override
        public void run() {
            once.run();
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(periodic);
    }

    public synchronized void stop() {
        started = false;
        handler.removeCallbacks(periodic);
        handler.removeCallbacks(once);
    }

    public boolean isStarted() {
        return started;
    }

    /** Asks for one more fix; does nothing unless started. */
    public void requestLocation() {
        if (started) {
            handler.post(once);
        }
    }

    private void deliver() {
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FIX, null);
        for (BDLocationListener listener : listeners) {
            if (!started) {
                return;
            }
            BDLocation fix = parse(stored);
            if (fix == null) {
                fix = parse(DEFAULT_FIX);
            }
            listener.onReceiveLocation(fix);
        }
    }

    /** Province, city and district come first and cityCode, locType last, so an address may hold commas. */
    private static BDLocation parse(String s) {
        if (s == null) {
            return null;
        }
        String[] f = s.split(",", -1);
        if (f.length < 8) {
            return null;
        }
        try {
            BDLocation l = new BDLocation();
            l.setLatitude(Double.parseDouble(f[0].trim()));
            l.setLongitude(Double.parseDouble(f[1].trim()));
            l.setProvince(f[2]);
            l.setCity(f[3]);
            l.setDistrict(f[4]);
            StringBuilder address = new StringBuilder(f[5]);
            for (int i = 6; i < f.length - 2; i++) {
                address.append(',').append(f[i]);
            }
            l.setAddrStr(address.toString());
            l.setCityCode(f[f.length - 2]);
            l.setLocType(Integer.parseInt(f[f.length - 1].trim()));
            l.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            l.setSpeed(0f);
            l.setRadius(40f);
            return l;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
