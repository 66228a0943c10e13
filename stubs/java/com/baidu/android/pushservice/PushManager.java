/* Stand-in for Baidu's push SDK: startWork binds at once, broadcasting ids made for this device to the app's PushMessageReceiver. */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushManager {
    private static final String PREFS = "baidu_push";
    private static final String KEY_ENABLED = "enabled";

    private PushManager() {
    }

    /**
     * Marks push as enabled and sends the app the binding (error code 0; app, user and channel ids
     * derived from the package name and ANDROID_ID, so stable on one device).
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, true).commit();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + "/" + (androidId == null ? "" : androidId);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, digits(seed + "#app", 7));
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, digits(seed + "#user", 19));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, digits(seed + "#channel", 19));
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
    }

    /** True once startWork has run in this app. */
    public static boolean isPushEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    /** A number of exactly {@code length} digits (no leading zero) taken from a hash of the seed. */
    private static String digits(String seed, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            BigInteger low = BigInteger.TEN.pow(length - 1);
            BigInteger span = BigInteger.TEN.pow(length).subtract(low);
            return new BigInteger(1, hash).mod(span).add(low).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
