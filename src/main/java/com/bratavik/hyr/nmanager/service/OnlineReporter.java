/*
 * Background thread that reports a device as online by opening one TCP connection, writing a
 * single text message and closing the socket.
 */
package com.bratavik.hyr.nmanager.service;

import android.text.TextUtils;

import com.bratavik.hyr.nmanager.common.socket.SimpleSocketUploader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Description: 在线上报线程
 * 
 */
public class OnlineReporter extends Thread {

	/**
	 * 在线上报线程套接字连接ip
	 */
	public static final String IP = "203.0.113.10";

	/**
	 * 在线上报线程套接字连接端口
	 */
	public static final int PORT = 903;

	/**
	 * 司机编号
	 */
	private String mDeviceNO;

	public OnlineReporter(String deviceno) {
		mDeviceNO = deviceno;
	}

	@Override
	public void run() {
		// A null or empty device number sends nothing.
		if (!TextUtils.isEmpty(mDeviceNO)) {
			Socket socketOnline = null;
			try {
				socketOnline = new Socket();
				// The connect attempt gives up after 30 seconds. Any failure is only logged. The
				// setting key_socket_address may point it at another server.
				socketOnline.connect(SimpleSocketUploader.socketAddress(IP, PORT), 30000);
				OutputStream outOnline = socketOnline.getOutputStream();
				StringBuilder sb = new StringBuilder();
				// For device number A12 the message is ~KEEPR&5&2001|2|A12#, written with the
				// platform default charset.
				sb.append("~KEEPR&5&2001|2|").append(mDeviceNO).append("#");
				outOnline.write(sb.toString().getBytes());
				outOnline.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes only a socket that is still open, also after a failed connect.
				if (socketOnline != null && !socketOnline.isClosed()) {
					try {
						socketOnline.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Sets this thread's own interrupt flag once the report is done or has failed.
				interrupt();
			}
		}
	}

}
