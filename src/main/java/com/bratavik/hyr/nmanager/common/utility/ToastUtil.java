package com.bratavik.hyr.nmanager.common.utility;

import android.content.Context;
import android.widget.Toast;

import com.bratavik.hyr.nmanager.base.HyrApplication;

/**
 * 提示信息
 */
public class ToastUtil {
    /** Two clicks closer than this count as one. */
    private static final long FAST_CLICK_MS = 800;
    private static long lastClickTime = 0;

    public static void show(String text) {
        Toast.makeText(HyrApplication.getHyrApp(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * True when this is called again within FAST_CLICK_MS of the last call.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_MS;
        lastClickTime = now;
        return fast;
    }
}
