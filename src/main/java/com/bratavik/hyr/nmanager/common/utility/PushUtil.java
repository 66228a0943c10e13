/*
 * Keeps the push service's user id and channel id, plus a registration flag, in the preferences
 * file hyr_push via PrefUtil. Reads return an empty string or false until the matching setter has
 * run.
 */
package com.bratavik.hyr.nmanager.common.utility;

import android.content.Context;

/**
 * 百度推送绑定信息：推送服务给出的 user id、channel id，以及是否已向服务器登记
 */
public class PushUtil {
    private static final String PREF = "hyr_push";

    public static String getUserId(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "user_id", "");
    }

    public static String getChannelId(Context context) {
        return PrefUtil.getStringPreference(context, PREF, "channel_id", "");
    }

    public static void setBind(Context context, String userId, String channelId) {
        // The two ids are committed one after the other, not as one atomic edit.
        PrefUtil.setStringPreference(context, PREF, "user_id", userId);
        PrefUtil.setStringPreference(context, PREF, "channel_id", channelId);
    }

    public static boolean hasRegister(Context context) {
        return PrefUtil.getBooleanPreference(context, PREF, "register", false);
    }

    public static void setRegister(Context context, boolean register) {
        PrefUtil.setBooleanPreference(context, PREF, "register", register);
    }
}
