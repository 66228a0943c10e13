/*
 * Drives the home screen: it fills the dashboard counters from a city index request, runs a
 * five-page banner with indicator dots, and routes taps to other screens. Most of those screens
 * need a logged-in user; otherwise the tap goes to login. A LocationClient keeps requesting fixes
 * until it gets a GPS or network one with positive coordinates, stores it on the application
 * object, and stops. Two Timers run background work: one retries push binding every three seconds
 * until it succeeds, and one restarts location and refreshes the index every thirty seconds. Every
 * request passes a success/failure code pair, and mHandler dispatches the replies by those codes.
 */
package com.bratavik.hyr.nmanager.main.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.utility.DeviceUtil;
import com.bratavik.hyr.nmanager.common.utility.PushUtil;
import com.bratavik.hyr.nmanager.common.utility.UpgradeHelper;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.main.adapter.MainAdapter;
import com.bratavik.hyr.nmanager.main.entity.IndexInfo;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.order.activity.OrderListActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckLikeActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckMapActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * @Title: MainActivity
 * @Description: 首页
 */
public class MainActivity extends BaseActivity {

    /**
     * Message codes in success/failure pairs, one pair per request type. Each pair is passed to
     * requestHttp, and mHandler branches on msg.what to match them.
     */
    private static final int BIND_SUCCESS = 0;
    private static final int BIND_FAILED = 1;
    private static final int INDEX_SUCCESS = 2;
    private static final int INDEX_FAILED = 3;
    private static final int REPORT_SUCCESS = 4;
    private static final int REPORT_FAILED = 5;

    private TextView tvCurr, tvDeal, tvNear, tvTruck, tvProcess, tvOver;
    private ImageView ivLogin;
    private LinearLayout llNear;
    private IndexInfo indexInfo;

    private ViewPager viewPager;
    private MainAdapter mainAdapter;
    private ViewGroup viewGroup;
    private List<ImageView> viewList;
    private List<ImageView> tipList;

    private LocationClient mLocationClient = null;
    /**
     * Back-press counter used by onBackPressed; it is 0 normally and 1 during the one-second
     * window after the first press.
     */
    private int pressed = 0;
    private Timer pushTimer = new Timer();
    /**
     * Runs on the Timer's thread. It only attempts a bind when a user is logged in and push is
     * enabled. bindPush itself skips the bind once registration is flagged.
     */
    private TimerTask pushTask = new TimerTask() {
        @Override
        public void run() {
            if (UserUtil.isLogin(mContext) && PushManager.isPushEnabled(mContext)) {
                bindPush();
            }
        }
    };
    private Timer locTimer = new Timer();
    /**
     * Every 30 seconds it restarts the location client, which may have stopped after a good fix,
     * and re-requests index data using whatever location is stored.
     */
    private TimerTask locTask = new TimerTask() {
        @Override
        public void run() {
            startLocation();
            getIndexData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setBackgroundDrawable(null);

        viewList = new ArrayList<ImageView>();
        tipList = new ArrayList<ImageView>();
        
        // Registers the handler before any request can start, so the first timer run or the
        // onResume request already has its replies routed to mHandler.
        setHandler(mHandler);
        initView();
        // The push retry timer is only scheduled when registration is not yet recorded: first run
        // after 1 s, then every 3 s.
        if (!PushUtil.hasRegister(mContext)) {
            pushTimer.schedule(pushTask, 1000, 3000);
        }

        initLocation();
        // The client must exist before the first locTask run at 1 s, because startLocation
        // dereferences mLocationClient.
        locTimer.schedule(locTask, 1000, 30000);

        UpgradeHelper upgradeHelper = new UpgradeHelper(mContext, true, null);
        upgradeHelper.checkVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the counters every time the screen returns to the foreground, on top of the
        // 30-second timer refresh.
        getIndexData();
        if (UserUtil.isLogin(mContext)) {
            ivLogin.setVisibility(View.GONE);
            if (PushManager.isPushEnabled(this)) {
                bindPush();
            }
            // The login report is sent once per session: REPORT_SUCCESS sets the flag, and
            // onDestroy clears it.
            if (!UserUtil.hasReport(this)) {
                loginReport();
            }
        }

        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        // Double.MIN_VALUE is the smallest positive double, so a zero or negative latitude or
        // longitude counts as no fix. For example, longitude 0.0 triggers a new location request.
        if (location == null || location.getLongitude() <= Double.MIN_VALUE || location.getLatitude() <= Double.MIN_VALUE) {
            startLocation();
        } else {
            int locType = location.getLocType();
            if (locType != BDLocation.TypeGpsLocation && locType != BDLocation.TypeNetWorkLocation) {
                startLocation();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled Timer can never schedule again, so both timers belong to this instance only.
        // pushTimer may already be cancelled by a successful bind; cancelling it again does
        // nothing.
        pushTimer.cancel();
        locTimer.cancel();
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
        isStartPush = false;
        // Clearing the flag makes the next MainActivity send loginReport again on its first
        // resume.
        UserUtil.setReport(this, false);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and opens a 1000 ms window. A second press inside the
        // window finishes the activity. After the delay the counter drops back to 0, so a slow
        // second press only shows the toast again.
        if (pressed == 0) {
            pressed++;
            showToast("再按一次退出");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pressed--;
                }
            }, 1000);
        } else if (pressed == 1) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initView() {
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.main_title);
        ivLogin = (ImageView) findViewById(R.id.iv_main_login);
        tvTruck = (TextView) findViewById(R.id.tv_main_truck);
        tvDeal = (TextView) findViewById(R.id.tv_deal_num);
        tvNear = (TextView) findViewById(R.id.tv_truck_num);
        tvProcess = (TextView) findViewById(R.id.tv_process_num);
        tvOver = (TextView) findViewById(R.id.tv_over_num);
        llNear = (LinearLayout) findViewById(R.id.ll_main_nearby);
        llNear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TruckMapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("mode", 1);
                startActivity(intent);
            }
        });

        // 滚动Banner及其指示点
        viewGroup = (ViewGroup) findViewById(R.id.ll_main_scroll);
        // Builds five banner pages that all use the same drawable, plus five 10×10 indicator dots
        // with 5-pixel side margins. Only the first dot starts focused, to match page 0.
        for (int i = 0; i < 5; i++){

            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.banner);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            viewList.add(iv);

            ImageView tp = new ImageView(this);
            tp.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            if (i == 0){
                tp.setBackgroundResource(R.drawable.icon_dot_focused);
            }
            else{
                tp.setBackgroundResource(R.drawable.icon_dot_unfocused);
            }
            tipList.add(tp);
            // The margins need LinearLayout params, so the plain params set above are copied into
            // a LinearLayout.LayoutParams before the dot is added.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tp.getLayoutParams());
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            viewGroup.addView(tp, layoutParams);
        }

        mainAdapter = new MainAdapter(viewList);
        viewPager = (ViewPager) findViewById(R.id.vp_main);
        viewPager.setAdapter(mainAdapter);
        // A limit of 5 is at least the page count, so every banner page stays attached instead of
        // being destroyed while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Exactly one dot is focused, the one whose index equals the selected page; all
                // others are reset.
                for (int j = 0; j < tipList.size(); j++) {
                    if (j == position) {
                        tipList.get(j).setBackgroundResource(R.drawable.icon_dot_focused);
                    } else {
                        tipList.get(j).setBackgroundResource(R.drawable.icon_dot_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void refreshView() {
        // A total above 50 is rounded down to tens with a plus sign: 57 becomes "50+", while 50
        // shows as "50". A non-numeric value throws NumberFormatException, which the INDEX_SUCCESS
        // branch catches.
        int num = Integer.valueOf(indexInfo.getTotalTruck());
        if (num > 50) {
            num = num / 10 * 10;
            tvTruck.setText(num + "+");
        } else {
            tvTruck.setText("" + num);
        }
        tvDeal.setText("今日已成交" + indexInfo.getTotalDealGoods() + "单");
        tvNear.setText("您有" + indexInfo.getMyCityTrucks() + "辆常用车");
        tvProcess.setText("共有" + indexInfo.getTotalDoing() + "单");
        tvOver.setText("共有" + indexInfo.getTotalFinished() + "单");
    }

    /**
     * 绑定百度推送
     */
    private synchronized void bindPush() {
        // This method is synchronized because it is reached from both the timer thread and
        // onResume. The registered flag is set before sending so that a concurrent or later call
        // skips. BIND_FAILED, a non-zero code, or a parse error clears the flag again, and the
        // timer retries.
        if (!PushUtil.hasRegister(mContext) && !isEmpty(PushUtil.getUserId(mContext))) {
            if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                PushUtil.setRegister(mContext, true);
                Map<String, String> params = new HashMap<String, String>();
                params.put("bd_user_id", PushUtil.getUserId(mContext));
                params.put("bd_channel_id", PushUtil.getChannelId(mContext));
                params.put("platform", "android");
                params.put("deviceId", DeviceUtil.getDeviceId(mContext));
                requestHttp("hyr.mobile.pushBindRegister", params, false, null, BIND_SUCCESS, BIND_FAILED);
            }
        }
    }

    /**
     * 获取首页信息
     */
    private void getIndexData() {
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext) && location != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("lat", "" + location.getLatitude());
            params.put("lng", "" + location.getLongitude());
            params.put("baiduCode", "" + location.getCityCode());
            // The flag is true only when no user is logged in, and it is passed as requestHttp's
            // third argument. The push bind and the login report always pass false.
            boolean beforeLogin = false;
            if (!UserUtil.isLogin(mContext)) {
                beforeLogin = true;
            }
            requestHttp("hyr.mobile.getCityIndexData", params, beforeLogin, null, INDEX_SUCCESS, INDEX_FAILED);
        }
    }

    /**
     * 登陆上报信息
     */
    private void loginReport() {
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        if (NetWorkDetectionUtils.checkNetworkAvailable(mContext) && location != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("clienttype", "ownercargo");
            params.put("lat", "" + location.getLatitude());
            params.put("lng", "" + location.getLongitude());
            params.put("status", "1");
            params.put("versionCode", "22");
            requestHttp("hyr.mobile.userRecevieData", params, false, null, REPORT_SUCCESS, REPORT_FAILED);
        }
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        // With GPS off and a 1000 ms scan span, the client asks for a network-based fix every
        // second until the listener stops it. Coordinates come back as bd09ll.
        option.setOpenGps(false);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setScanSpan(1000);
        option.setLocationNotify(false);
        mLocationClient = new LocationClient(this);
        mLocationClient.setLocOption(option);
        // The listener keeps the client running until it sees an acceptable fix, so one start()
        // can produce many callbacks.
        mLocationClient.registerLocationListener(new LocationListener());
    }

    private void startLocation() {
        mLocationClient.start();
    }

    /**
     * The field initializer runs when the activity is constructed, before onCreate, so mHandler
     * already exists when setHandler is called. Every branch reads the reply body from the
     * "response" key of the message data.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BIND_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply counts as success only when its JSON field "code" is 0. A missing
                    // field or invalid JSON throws and lands in the catch block.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        PushUtil.setRegister(mContext, true);
                        pushTimer.cancel();
                    } else {
                        PushUtil.setRegister(mContext, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PushUtil.setRegister(mContext, false);
                }
            } else if (msg.what == BIND_FAILED) {
                String response = msg.getData().getString("response");
                PushUtil.setRegister(mContext, false);
            } else if (msg.what == INDEX_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The "data" object is mapped onto IndexInfo. Coins and the common-truck
                        // count are cached through UserUtil before the counters are redrawn.
                        indexInfo = new Gson().fromJson(jsonObject.getString("data"), IndexInfo.class);
                        if (indexInfo != null) {
                            UserUtil.setCoin(mContext, indexInfo.getCoins_total());
                            // A non-numeric truck count throws here. The catch block then skips
                            // refreshView, so the screen keeps its old numbers.
                            UserUtil.setLike(mContext, Integer.valueOf(indexInfo.getMyCityTrucks()));
                            refreshView();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == INDEX_FAILED) {
                String response = msg.getData().getString("response");
            } else if (msg.what == REPORT_SUCCESS) {
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // Setting the report flag stops onResume from sending the report again in
                        // this session.
                        UserUtil.setReport(mContext, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == REPORT_FAILED) {
                String response = msg.getData().getString("response");
                // Only the report failure is shown to the user, and the raw response text is used
                // as the toast message.
                showToast(response);
            }
        }
    };

    class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A fix is accepted only with positive coordinates and a GPS or network type. Other
            // types, such as cached or failed results, leave the client running for another try.
            if (location != null && !(location.getLongitude() <= Double.MIN_VALUE) && !(location.getLatitude() <= Double.MIN_VALUE)) {
                int locType = location.getLocType();
                if (locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation) {
                    HyrApplication.hyrApp.setCurrLocation(location);
                    // Stopping after the first good fix avoids one-second polling; locTask and
                    // onResume start the client again later.
                    mLocationClient.stop();
                }
            }
        }

        @Override
        public void onReceivePoi(BDLocation bdLocation) {
        }
    }

    /**
     * The profile screen opens without a login check, unlike the order and truck screens below.
     */
    public void toProfileActivity(View view) {
        Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Each login-gated launcher opens its target when logged in. Otherwise it shows a toast asking
     * the user to register or log in and opens LoginActivity instead.
     */
    public void toOfferActivity(View view) {
        if (UserUtil.isLogin(mContext)) {
            Intent intent = new Intent(MainActivity.this, PostActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            showToast("请先注册登录");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void toNearbyActivity(View view) {
        if (UserUtil.isLogin(mContext)) {
            Intent intent = new Intent(MainActivity.this, TruckLikeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            showToast("请先注册登录");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void toOrderProcessActivity(View view) {
        if (UserUtil.isLogin(mContext)) {
            Intent intent = new Intent(MainActivity.this, OrderListActivity.class);
            // The two order launchers differ only in the "order_status" extra: 0 here and 1 in
            // toOrderOverActivity.
            intent.putExtra("order_status", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            showToast("请先注册登录");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    public void toOrderOverActivity(View view) {
        if (UserUtil.isLogin(mContext)) {
            Intent intent = new Intent(MainActivity.this, OrderListActivity.class);
            intent.putExtra("order_status", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            showToast("请先注册登录");
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * H5Web
     * 
     * @param view
     */
    public void toWebActivity(View view) {
        // Opens WebActivity with no login check and no extras.
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
