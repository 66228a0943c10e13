/*
 * Shows a lottery web page in a WebView and connects its scripts to the app's login, coin balance
 * and two HTTP calls. onResume loads the page the first time and reloads it afterwards. Every
 * finished page triggers a request for the lucky list, which comes back through mHandler and is
 * passed into the page by calling its JavaScript showList function. The page calls back through
 * the "control" bridge to start a raffle, whose result is handed to the page's show function, or
 * to report a new coin count. That count is saved, and the title and list are then refreshed on
 * the handler.
 */
package com.bratavik.hyr.nmanager.main.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.framework.swordfish.util.TimeUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.setting.activity.MoneyActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebActivity extends BaseActivity {
	/**
	 * Values for Message.what: the four LUCK_ codes are handed to requestHttp as its success and
	 * failure codes and come back to mHandler, while REFRESH_COIN is sent by the JavaScript
	 * bridge.
	 */
	private static final int LUCK_TABLE_SUCCESS = 0;
	private static final int LUCK_TABLE_FAILED = 1;
	private static final int LUCK_LIST_SUCCESS = 2;
	private static final int LUCK_LIST_FAILED = 3;
	private static final int REFRESH_COIN = 4;
	private static final String LOTTERY_URL = "https://app.example/raffle/lottery.html";
	private WebView webView;
	private LinearLayout llPre;
	private LinearLayout llNext;
	private TextView tvCurr;
	private TextView tvNext;
	private ProgressBar pb;
	
	/**
	 * Stays false until the first onPageFinished; after that, onResume reloads whatever page is
	 * current instead of loading the lottery URL again.
	 */
	private boolean isLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		getWindow().setBackgroundDrawable(null);
		// mHandler is an instance field, so it is already built when onCreate passes it to the
		// base class here.
		setHandler(mHandler);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isLoaded){
			webView.reload();
			}else{
				webView.loadUrl(lotteryUrl());
			}
		
	}

	/** The lottery page: the setting key_lottery_url, else LOTTERY_URL. */
	private String lotteryUrl(){
		return PrefUtil.getStringPreference(mContext, "hyr_manager", "key_lottery_url", LOTTERY_URL);
	}

	private void initView(){
		llPre = (LinearLayout)findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView)findViewById(R.id.tv_title_curr);
		tvCurr.setText("幸运大转盘");
		tvNext = (TextView)findViewById(R.id.tv_title_next);
		// The coin count shown here changes later only when a REFRESH_COIN message is handled.
		tvNext.setText(UserUtil.getCoin(mContext));
		Drawable drawable = getResources().getDrawable(R.drawable.icon_coin);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());//设置一个默认的显示图片大小
		tvNext.setCompoundDrawablePadding(5);
		tvNext.setCompoundDrawables(drawable, null, null, null);
		tvNext.setVisibility(View.VISIBLE);
		llNext = (LinearLayout)findViewById(R.id.ll_title_next);
		llNext.setVisibility(View.VISIBLE);
		// A tap on the title's right area opens MoneyActivity for a logged-in user; anyone else
		// gets a toast and is sent to LoginActivity.
		llNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UserUtil.isLogin(mContext)) {
					Intent intent = new Intent(mContext, MoneyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					showToast("请先注册登录");
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
		
		pb = (ProgressBar)findViewById(R.id.pb);
		webView = (WebView)findViewById(R.id.wv);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// With LOAD_NO_CACHE, each load and reload fetches the page from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// JavaScript is needed both for the "control" bridge and for the javascript: URLs that
		// show and showList load.
		webView.getSettings().setJavaScriptEnabled(true);	
		webView.addJavascriptInterface(new JsInteration(), "control");
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setDownloadListener(new MyDownloadListener());
	}
	
	class MyDownloadListener implements DownloadListener{
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
		}		
	}
	
	class MyWebViewClient extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			String host = Uri.parse(lotteryUrl()).getHost();
			if (host != null && host.equalsIgnoreCase(uri.getHost())) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Returning true for every URL means the WebView never navigates on its own; in-host
			// pages load only through the explicit loadUrl above.
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Each completed page load hides the progress bar and asks for a fresh lucky list,
			// which the handler later pushes into the page.
			isLoaded = true;
			pb.setVisibility(View.GONE);
			getLuckyList();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The bar is also hidden as soon as a title arrives, which can happen before the page
			// finishes.
			pb.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Page scripts reach these methods as window.control.*. The WebView calls them on a background
	 * thread, so refreshCoin hands the UI update to mHandler instead of touching tvNext.
	 */
	public class JsInteration{
		@JavascriptInterface
		public void toRaffle(){
			raffle();
		}
		
		@JavascriptInterface
		public void toCheck(){
			Intent intent = new Intent(mContext, ProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void baiduSpeak(String str){
			speak(str);
		}
		
		@JavascriptInterface
		public void refreshCoin(String num){
			UserUtil.setCoin(mContext, num);
			mHandler.sendEmptyMessage(REFRESH_COIN);
		}
	}
	
	private void raffle(){
		// When the user is not logged in, no request is sent and LoginActivity opens instead.
		if (!UserUtil.isLogin(mContext)) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			// Each request carries the current time from TimeUtils.
			params.put("requestTime", TimeUtils.getTime());
			requestHttp("hyr.mobile.luckyTurnTable", params, false, null,
					LUCK_TABLE_SUCCESS, LUCK_TABLE_FAILED);
		}
	}
	
	private void show(String response){
		// 转义为 JS 字符串字面量，避免响应内容破坏脚本
		String call = "javascript:show(" + JSONObject.quote(response) + ")";   
		webView.loadUrl(call);  
	}
	
	private void getLuckyList(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("requestTime", TimeUtils.getTime());
		// Passed to requestHttp as true exactly when no user is logged in, so guests can also get
		// the list.
		boolean beforeLogin = false;
		if (!UserUtil.isLogin(mContext)) {
			beforeLogin = true;
		}
		requestHttp("hyr.mobile.getLuckyTurnList", params, beforeLogin, null,
				LUCK_LIST_SUCCESS, LUCK_LIST_FAILED);
	}
	
	private void showList(String response){
		// 转义为 JS 字符串字面量，避免响应内容破坏脚本
		String call = "javascript:showList(" + JSONObject.quote(response) + ")";   
		webView.loadUrl(call);  
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only code 0 stores data.coins_total and forwards the whole response to the page; any
			// other code shows the server message. The title text is not updated on this path.
			if(msg.what == LUCK_TABLE_SUCCESS){
				String response = msg.getData().getString("response");
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						UserUtil.setCoin(mContext,
								data.getString("coins_total"));
						show(response);
					} else {
						showToast(jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}else if(msg.what == LUCK_TABLE_FAILED){
				String response = msg.getData().getString("response");
				showToast(response);
			}else if(msg.what == LUCK_LIST_SUCCESS){
				String response = msg.getData().getString("response");
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.getInt("code");
					if (code == 0) {
						showList(response);
					} else {
						showToast(jsonObject.getString("message"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}else if(msg.what == LUCK_LIST_FAILED){
				String response = msg.getData().getString("response");
				showToast(response);
			}else if(msg.what == REFRESH_COIN){
				tvNext.setText(UserUtil.getCoin(mContext));
				getLuckyList();
			}
		};
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history; the activity handles the key only when
		// there is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
