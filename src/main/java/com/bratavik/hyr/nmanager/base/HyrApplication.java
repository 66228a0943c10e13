/*
 * Holds app-wide state in static fields: the Application instance itself, plus a card and a sign
 * bitmap that stay in memory until replaced. It also keeps the latest location fix. getHyrApp
 * returns null until onCreate has run, so static helpers such as
 * SimpleSocketUploader.socketAddress depend on it.
 */
package com.bratavik.hyr.nmanager.base;

import android.app.Application;
import android.graphics.Bitmap;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;

/**
 * 应用全局状态：当前定位，以及资料页选取的名片、招牌图片
 */
public class HyrApplication extends Application {

    public static HyrApplication hyrApp;

    private static Bitmap card;
    private static Bitmap sign;

    private BDLocation currLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned after super.onCreate so that later static callers can reach a Context without
        // being handed one.
        hyrApp = this;
    }

    public static HyrApplication getHyrApp() {
        return hyrApp;
    }

    public BDLocation getCurrLocation() {
        return currLocation;
    }

    /**
     * Also keeps the position in UserUtil, where the nearby map reads it.
     */
    public void setCurrLocation(BDLocation location) {
        currLocation = location;
        // The whole fix stays in currLocation, while only the latitude and longitude are passed on
        // to UserUtil.
        UserUtil.setLocation(this, location.getLatitude(), location.getLongitude());
    }

    public static Bitmap getCard() {
        return card;
    }

    public static void setCard(Bitmap bitmap) {
        card = bitmap;
    }

    public static Bitmap getSign() {
        return sign;
    }

    public static void setSign(Bitmap bitmap) {
        sign = bitmap;
    }
}
