/*
 * Stand-in for Baidu's push SDK: startWork binds at once, broadcasting ids made for this device to the app's
 * PushMessageReceiver, then every few seconds asks the push cloud stand-in (path /push/<user id> at the host of
 * the app's request-URL setting, hyr_manager/key_app_requesturl) for the messages addressed to this device's
 * user id and delivers each as the message broadcast.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushManager {
    private static final String PREFS = "baidu_push";
    private static final String KEY_ENABLED = "enabled";
    private static final long POLL_MILLIS = 2000;

    /** The device's application context and push user id, as the last startWork set them. */
    private static volatile Context device;
    private static volatile String deviceUserId;
    private static Thread poller;

    private PushManager() {
    }

    /**
     * Marks push as enabled and sends the app the binding (error code 0; app, user and channel ids
     * derived from the package name and ANDROID_ID, so stable on one device), and starts fetching
     * the messages addressed to that user id.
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
        deviceUserId = digits(seed + "#user", 19);
        device = context.getApplicationContext();
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, deviceUserId);
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, digits(seed + "#channel", 19));
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(intent);
        synchronized (PushManager.class) {
            if (poller == null) {
                poller = new Thread(PushManager::poll, "push-standin");
                poller.setDaemon(true);
                poller.start();
            }
        }
    }

    /** Fetches this device's messages every POLL_MILLIS; an unreachable cloud is asked again later. */
    private static void poll() {
        Handler main = new Handler(Looper.getMainLooper());
        while (true) {
            try {
                Thread.sleep(POLL_MILLIS);
                final Context context = device;
                String requestUrl = context.getSharedPreferences("hyr_manager", Context.MODE_PRIVATE)
                        .getString("key_app_requesturl", null);
                if (requestUrl == null) {
                    continue;
                }
                HttpURLConnection c = (HttpURLConnection) new URL(new URL(requestUrl), "/push/" + deviceUserId)
                        .openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                }
                JSONArray messages = new JSONArray(body.toString("UTF-8"));
                for (int k = 0; k < messages.length(); k++) {
                    final Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE)
                            .setPackage(context.getPackageName())
                            .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_MESSAGE)
                            .putExtra(PushMessageReceiver.EXTRA_MESSAGE, messages.getString(k));
                    main.post(() -> context.sendBroadcast(intent));
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // the cloud is unreachable or answered nonsense: ask again on the next round
            }
        }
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
