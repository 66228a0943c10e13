package com.bratavik.hyr.nmanager.common.location;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.common.socket.SimpleSocketUploader;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocationUploader {

	// SOCKET服务器IP地址
	private static final String SEND_IP = "203.0.113.10";
	private static final int SEND_PORT = 903;
	/**
	 * The radius is in kilometres. getDistance returns metres and must stay in step with the copy
	 * in LocationHelper.
	 */
	private static double EARTH_RADIUS = 6378.137;

	private Context mContext;

	private Queue<String> mQueue;// 定位消息队列
	private String latlngFile;
	private String execFile;

	public LocationUploader(Context context) {
		mContext = context;
		// The date is fixed at construction, so an instance that lives past midnight keeps writing
		// to the earlier day's files.
		latlngFile = "Latlng-" + TimeUtils.getDate() + ".txt";
		execFile = "Exec-" + TimeUtils.getDate() + ".txt";
	}

	/**
	 * Type 1 goes to the Latlng file; any other type goes to the Exec file.
	 */
	public void saveToFile(int type, String msg) {
		LocationLogs.writeSDText(type == 1 ? latlngFile : execFile, msg,
				mContext);
	}

	public void clearLocationLogs() {
		LocationLogs.clearLogs();
	}

	/**
	 * 线程获取队列中的定位
	 */
	public void uploadLocation() {
		// This must run before insertLocationToQueue, which adds to mQueue. Calling it again
		// replaces the queue and starts another thread.
		mQueue = new ConcurrentLinkedQueue<String>(); // 创建定位消息队列
		new Thread() {
			public void run() {
				// A failed connection or write closes the socket; after a 10 s wait the thread
				// connects again, so queued fixes are sent once the server is back.
				while (true) {
					Socket socket = null;
					try {
						// The setting key_socket_address may point this at another server.
						socket = new Socket();
						socket.connect(SimpleSocketUploader.socketAddress(SEND_IP, SEND_PORT));
						OutputStream os = socket.getOutputStream();
						// This loop only ends when the socket throws. An empty queue or no network
						// causes a 10 s sleep, so a queued fix can wait that long.
						while (true) {
							if (!mQueue.isEmpty() && NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
								// The fix leaves the queue only once it is written, so a failed write
								// sends it again after the reconnect.
								String location = mQueue.peek();
								if (location != null) {
									// The sLast fields change only after a write. The split indices
									// follow the message layout built in insertLocationToQueue: [3] is
									// longitude, [4] is latitude, and [7] is
									// "{map:baidu,loc_type:161,..." from which ",", then ":", yields
									// "161". Changing the layout means updating these indices.
									os.write(location.getBytes());
									os.flush();
									mQueue.poll();

									// 更新最近一次定位成功的经纬度
									LocationPersistents.sLastLng = Double
											.parseDouble(location.split("\\|")[3]);// 经度
									LocationPersistents.sLastLat = Double
											.parseDouble(location.split("\\|")[4]);// 纬度
									LocationPersistents.sLastType = Integer
											.parseInt(location.split("\\|")[7]
													.split(",")[1].split(":")[1]);// 定位类型
								}
							} else {
								try {
									sleep(10000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {// 关闭socket
						if (socket != null && !socket.isClosed()) {
							try {
								socket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * 将定位信息添加到消息生产者队列中
	 * 
	 * @param location
	 */
	public void insertLocationToQueue(BDLocation location) {
		// 保持定位方式、经度、纬度
		int LocType = location.getLocType();
		double LocLng = location.getLongitude();
		double LocLat = location.getLatitude();

		// Fixes are compared against the last sent position, not the last queued one. Several
		// fixes queued before a send can therefore all pass the check.
		if (LocationPersistents.sLastLng != LocLng || LocationPersistents.sLastLat != LocLat
				|| LocationPersistents.sLastType != LocType) {
			double dis = getDistance(LocationPersistents.sLastLat, LocationPersistents.sLastLng,
					LocLat, LocLng);

			// The check is strictly greater than 1000 m, so a move of exactly 1000 m is not sent.
			if (dis > 1000) {// 只有两次定位差大于1000米的时候再发送
				// The message looks like
				// "~2001&GPSDU&2|phone|yyyyMMddHHmmss|lng|lat|speed|0|{map:baidu,loc_type:N,addr_str:...,radius:R}#".
				StringBuffer sb = new StringBuffer(256);
				String phone = UserUtil.getPhone(mContext);
				// The fix is dropped silently when neither the user record nor the preference has
				// a phone number.
				if (TextUtils.isEmpty(phone)) {
					phone = PrefUtil.getStringPreference(mContext,
							"hyr_manager", "phone_number", "");
					if (TextUtils.isEmpty(phone)) {
						return;
					}
				}
				// 报文头 + GPSDU + 业务类型code + 手机号 + 定位时间 + 经度 + 纬度 + 速度 + 方向（可选，不填均为0）+ {map:定位方式， loc_type:
				// 定位结果，addr_str:位置描述, radius:定位偏差半径}
				// 报文尾
				sb.append("~2001").append("&").append("GPSDU").append("&")
						.append("2").append("|").append(phone).append("|")
						.append(time(location.getTime())).append("|")
						.append(LocLng).append("|").append(LocLat).append("|")
						.append(String.format("%.1f", location.getSpeed()))
						.append("|").append("0").append("|{map:baidu,loc_type:")
						.append(LocType).append(",addr_str:")
						.append(location.getAddrStr()).append(",radius:")
						.append(String.format("%.2f", location.getRadius()))
						.append("}").append("#");
				mQueue.add(sb.toString()); // 添加到定位消息队列中
			}
		}
	}

	private double rad(double d) {
		return d * Math.PI / 180.0;
	}

	private double getDistance(double lat1, double lng1, double lat2,
			double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));

		s = s * EARTH_RADIUS;
		s = Math.round(s * 1000);
		return s;
	}

	/**
	 * This removes spaces, colons and dashes, so "yyyy-MM-dd HH:mm:ss" becomes "yyyyMMddHHmmss". A
	 * null time stays null and is appended as the text "null".
	 */
	private String time(String time) {
		if (time == null) {
			return null;
		}

		if (time.contains(" ")) {
			time = time.replace(" ", "");
		}
		if (time.contains(":")) {
			time = time.replace(":", "").trim();
		}
		if (time.contains("-")) {
			time = time.replace("-", "").trim();
		}

		return time;
	}
}
