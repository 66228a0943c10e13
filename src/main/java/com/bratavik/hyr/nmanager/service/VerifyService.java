/*
 * Submits a cargo owner's profile edit, with a business card image, a signboard image or both, and
 * stores the returned user locally. onHandleIntent passes the intent extras to verify. verify
 * builds the form fields and the file list, signs the request parameters with the user token and
 * builds the request URL. It then hands the upload to a ThreadUtil task. HttpUtil.upload reports
 * back through mHandler with VERIFY_SUCCESS or VERIFY_FAILED. MyHandler parses a successful
 * response and saves the User through UserUtil.
 */
package com.bratavik.hyr.nmanager.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.utility.FormFile;
import com.bratavik.hyr.nmanager.common.utility.HttpUtil;
import com.bratavik.hyr.nmanager.common.utility.ImageUtil;
import com.bratavik.hyr.nmanager.common.utility.SignGenerator;
import com.bratavik.hyr.nmanager.common.utility.ThreadUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.google.gson.Gson;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VerifyService extends IntentService {
	/**
	 * Message codes passed to HttpUtil.upload and matched in MyHandler.
	 */
	private static final int VERIFY_SUCCESS = 0;
	private static final int VERIFY_FAILED = 1;
	private Context mContext = null;
	/**
	 * Built during field initialisation, so it uses the looper of the thread that constructs the
	 * service.
	 */
	private MyHandler mHandler = new MyHandler();
	private Bundle mBundle = null;

	public VerifyService() {
		super("TaskService");
	}

	public VerifyService(String name) {
		super(name);
	}

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an intent without extras does nothing.
		if (intent != null) {
			mBundle = intent.getExtras();
			if (mBundle != null) {
				verify(mBundle);
			}
		}
	}

	/**
	 * Reads the flags isCard and isSign, the paths cardPath and signPath, and the strings nickname
	 * and company_name from the bundle.
	 */
	private void verify(Bundle bundle) {
		boolean isCard = bundle.getBoolean("isCard");
		boolean isSign = bundle.getBoolean("isSign");
		// With neither image flag set, no request is made.
		if (isCard || isSign) {
			Map<String, String> data = new HashMap<String, String>();

			data.put("nickname", bundle.getString("nickname"));
			data.put("company_name", bundle.getString("company_name"));

			final List<FormFile> files = new ArrayList<FormFile>();
			if (isCard) {
				File cardFile = ImageUtil.getCompFile(bundle.getString("cardPath"));
				// The card image is sent as form part business_card and the signboard as
				// signboard, both typed image/jpeg.
				files.add(new FormFile(cardFile.getName(), cardFile, "business_card", "image/jpeg"));
			}
			if (isSign) {
				File signFile = ImageUtil.getCompFile(bundle.getString("signPath"));
				files.add(new FormFile(signFile.getName(), signFile, "signboard", "image/jpeg"));
			}

			final Map<String, String> params = new HashMap<String, String>();
			params.put("method", "hyr.mobile.userDoEditOwnerCargoProfile");
			params.put("app_key", UserUtil.getId(this));
			params.put("clienttype", "ownercargo");
			params.put("timestamp", TimeUtils.getTime());
			try {
				// The fields become JSON and are URL-encoded once; for example {"nickname":"Li"}
				// becomes %7B%22nickname%22%3A%22Li%22%7D. If encoding throws, params gets no data
				// entry.
				params.put("data", URLEncoder.encode(new JSONObject(data).toString(), "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String token = UserUtil.getToken(this);
			// The sign covers only the entries present at this point, so any parameter added after
			// this line is not signed.
			String sign = SignGenerator.createSign(params, token);
			params.put("sign", sign);
			StringBuilder sb = new StringBuilder();
			sb.append(Urls.getMopHostUrl() + "?");
			sb.append("method=").append(params.get("method"));
			sb.append("&app_key=").append(params.get("app_key"));
			sb.append("&clienttype=").append(params.get("clienttype"));
			sb.append("&timestamp=").append(params.get("timestamp"));
			try {
				// Encodes the already encoded data a second time for the query string, so %7B
				// appears as %257B in the URL, while params keeps the single encoding.
				sb.append("&data=").append(URLEncoder.encode(params.get("data"), "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			sb.append("&sign=").append(params.get("sign"));

			final String url = sb.toString();
			// 启动线程上传
			Runnable run = new Runnable() {
				@Override
				public void run() {
					HttpUtil.upload(url, params, files, mHandler, VERIFY_SUCCESS, VERIFY_FAILED);
				}
			};
			// The upload runs on a ThreadUtil task, so onHandleIntent returns without waiting for
			// the response.
			ThreadUtil.getInstance().addTask(run);
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case VERIFY_SUCCESS:
				// The raw response body arrives under the bundle key response.
				String response = msg.getData().getString("response");
				try {
					JSONObject jo = new JSONObject(response);
					int code = jo.getInt("code");
					// Only code 0 leads to saving. Any other code, a missing key or bad JSON ends
					// in the catch block, which only logs.
					if (code == 0) {
						String data = jo.getString("data");
						User user = new Gson().fromJson(data, User.class);
						if (user != null) {
							// 本地保存
							UserUtil.setUser(mContext, user);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case VERIFY_FAILED:
				// A failed upload is ignored.
				break;
			}
		}
	}
}
