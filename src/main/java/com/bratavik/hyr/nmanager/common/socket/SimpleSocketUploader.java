/*
 * Runs on its own thread and sends one location fix as a text message over a TCP socket to a
 * position server. After a successful write, it records the fix in LocationPersistents and appends
 * the same message to files/latlng.txt. The sender's phone number comes from UserUtil or, failing
 * that, from a preference. When neither holds a number, the thread returns without connecting.
 */
package com.bratavik.hyr.nmanager.common.socket;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.location.LocationPersistents;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/**
 * Sends one fix to the position server and keeps the message in the history file
 * (files/latlng.txt). The message layout is the one LocationUploader documents.
 */
public class SimpleSocketUploader extends Thread {

    private static final String SEND_IP = "203.0.113.10";
    private static final int SEND_PORT = 903;

    private Context mContext;
    private BDLocation mLocation;

    public SimpleSocketUploader(Context context, BDLocation location) {
        mContext = context;
        mLocation = location;
    }

    /**
     * The position server's address: the setting key_socket_address ("host:port") of
     * hyr_manager, or else ip and port.
     */
    public static InetSocketAddress socketAddress(String ip, int port) {
        // A stored setting replaces the built-in default; the default is formatted as ip:port so
        // that both cases are split the same way below.
        String address = PrefUtil.getStringPreference(HyrApplication.getHyrApp(), "hyr_manager",
                "key_socket_address", ip + ":" + port);
        // lastIndexOf splits at the final colon, so "host:9000" gives host "host" and port 9000.
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
    }

    public static void clearHistory(Context context, String path) {
        new File(path).delete();
    }

    @Override
    public void run() {
        String phone = UserUtil.getPhone(mContext);
        if (TextUtils.isEmpty(phone)) {
            phone = PrefUtil.getStringPreference(mContext, "hyr_manager", "phone_number", "");
            if (TextUtils.isEmpty(phone)) {
                return;
            }
        }
        // Every non-digit is stripped from the fix time, so "12:30:05" becomes "123005"; a null
        // time becomes an empty field.
        String time = mLocation.getTime() == null ? "" : mLocation.getTime().replaceAll("[^0-9]", "");
        // Locale.US keeps the decimal point as '.', whatever the device language, so a speed of
        // 12.345 becomes "12.3" and a radius of 7.5 becomes "7.50".
        String message = "~2001&GPSDU&2|" + phone + "|" + time + "|" + mLocation.getLongitude()
                + "|" + mLocation.getLatitude() + "|"
                + String.format(Locale.US, "%.1f", mLocation.getSpeed()) + "|0|{map:baidu,loc_type:"
                + mLocation.getLocType() + ",addr_str:" + mLocation.getAddrStr() + ",radius:"
                + String.format(Locale.US, "%.2f", mLocation.getRadius()) + "}#";
        Socket socket = new Socket();
        try {
            // Waits up to 30000 ms for the connection; a timeout lands in the IOException branch,
            // and then nothing is recorded.
            socket.connect(socketAddress(SEND_IP, SEND_PORT), 30000);
            OutputStream out = socket.getOutputStream();
            out.write(message.getBytes("UTF-8"));
            out.flush();
            // The last-fix fields change only once the message has been flushed, so a failed
            // connect or write leaves the previous values in place.
            LocationPersistents.sLastLng = mLocation.getLongitude();
            LocationPersistents.sLastLat = mLocation.getLatitude();
            LocationPersistents.sLastType = mLocation.getLocType();

            // Opened in append mode, so each sent message becomes one new line after the earlier
            // ones.
            FileOutputStream history = new FileOutputStream(
                    new File(mContext.getFilesDir(), "latlng.txt"), true);
            history.write((message + "\n").getBytes("UTF-8"));
            history.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
