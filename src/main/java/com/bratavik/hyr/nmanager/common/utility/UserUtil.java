/*
 * Keeps the current user and related per-device values in the hyr_manager preferences through
 * PrefUtil. The user is stored as Gson JSON and the token under its own key. Because getUser
 * builds a new User on each call, a change takes effect only after setUser writes it back, as
 * setStatus does. isLogin needs both a saved user and a non-empty token. The other getter and
 * setter pairs hold the coin balance, the favourite vehicle count, a report flag, the last
 * shipment parameters and the last location, each with its own default when unset.
 */
package com.bratavik.hyr.nmanager.common.utility;

import android.content.Context;
import android.text.TextUtils;

import com.bratavik.hyr.nmanager.main.entity.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 当前用户：登录用户、令牌及其本地状态，保存在偏好文件 hyr_manager 中
 */
public class UserUtil {
    private static final String PREF = "hyr_manager";

    public static void setUser(Context context, User user) {
        PrefUtil.setStringPreference(context, PREF, "user", new Gson().toJson(user));
        // A reply without a token (a profile update) keeps the one from the login.
        if (!TextUtils.isEmpty(user.getToken())) {
            PrefUtil.setStringPreference(context, PREF, "token", user.getToken());
        }
    }

    public static User getUser(Context context) {
        String json = PrefUtil.getStringPreference(context, PREF, "user", null);
        // Null when nothing has been saved, which is why getPhone and getId fall back to an empty
        // string.
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static String getToken(Context context) {
        // Defaults to an empty string, which isLogin reads as logged out.
        return PrefUtil.getStringPreference(context, PREF, "token", "");
    }

    public static boolean isLogin(Context context) {
        return getUser(context) != null && !TextUtils.isEmpty(getToken(context));
    }

    public static String getPhone(Context context) {
        User user = getUser(context);
        return user == null ? "" : user.getPhone();
    }

    public static String getId(Context context) {
        User user = getUser(context);
        return user == null ? "" : user.getId();
    }

    public static void setStatus(Context context, int status) {
        User user = getUser(context);
        // Does nothing when no user is stored or the stored user has no product.
        if (user != null && user.getProduct() != null) {
            user.getProduct().setStatus(status);
            setUser(context, user);
        }
    }

    public static String getCoin(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "coin", "0");
    }

    public static void setCoin(Context context, String coin) {
        PrefUtil.setStringPreference(context, PREF, "coin", coin);
    }

    /** 常用车数量 */
    public static int getLike(Context context) {
        return PrefUtil.getIntPreference(context, PREF, "like", 0);
    }

    public static void setLike(Context context, int like) {
        PrefUtil.setIntPreference(context, PREF, "like", like);
    }

    /** 本次登录是否已上报 */
    public static boolean hasReport(Context context) {
        return PrefUtil.getBooleanPreference(context, PREF, "report", false);
    }

    public static void setReport(Context context, boolean report) {
        PrefUtil.setBooleanPreference(context, PREF, "report", report);
    }

    /** 上次发货的参数，用于预填装货地址；没有时为 null */
    public static Map<String, String> getPostAddStart(Context context) {
        String json = PrefUtil.getStringPreference(context, PREF, "post_add_start", null);
        // The TypeToken makes Gson build a string-to-string map rather than a map of generic
        // values.
        return json == null ? null : new Gson().<Map<String, String>>fromJson(json,
                new TypeToken<Map<String, String>>() {
                }.getType());
    }

    public static void setPostAddStart(Context context, Map<String, String> params) {
        PrefUtil.setStringPreference(context, PREF, "post_add_start", new Gson().toJson(params));
    }

    /** 最近一次定位的经纬度 */
    public static void setLocation(Context context, double lat, double lng) {
        // Both values are stored as decimal strings, for example 31.2 becomes "31.2". isLocated
        // only checks that lat was ever written, and until then getLat and getLng return "0".
        PrefUtil.setStringPreference(context, PREF, "lat", "" + lat);
        PrefUtil.setStringPreference(context, PREF, "lng", "" + lng);
    }

    public static boolean isLocated(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "lat", null) != null;
    }

    public static String getLat(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "lat", "0");
    }

    public static String getLng(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "lng", "0");
    }
}
