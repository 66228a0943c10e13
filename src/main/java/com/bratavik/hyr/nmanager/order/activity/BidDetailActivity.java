/*
 * Shows one stored bid and the driver who placed it. The bid is loaded from local storage by the
 * "id" extra, then the driver's profile is fetched over HTTP; the GET_INFO_SUCCESS branch of
 * mHandler fills the views, puts a marker on the Baidu map and builds the deal confirmation
 * dialog. Each request names a success and a failure what-code, and the handler branches on them
 * and reads the JSON "code" field, where 0 means success. A broadcast receiver and a
 * PhoneStateListener follow a call to or from the driver, and offer the deal dialog when that call
 * ends on a bid that is not yet concluded (status below 40).
 */
package com.bratavik.hyr.nmanager.order.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.ToastUtil;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.bratavik.hyr.nmanager.truck.activity.CmptActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckTrackActivity;
import com.bratavik.hyr.nmanager.widget.MessageDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidDetailActivity extends BaseActivity {

    /**
     * Success and failure what-codes are paired per request and dispatched in mHandler;
     * REQUEST_CODE_CALL is instead the request code of the dial activity.
     */
    private static final int GET_INFO_SUCCESS = 0;
    private static final int GET_INFO_FAILED = 1;
    private static final int DEAL_SUCCESS = 2;
    private static final int DEAL_FAILED = 3;
    private static final int REQUEST_CODE_CALL = 4;
    private static final int SHOW_DIALOG = 5;
    private static final int LIKE_SUCCESS = 6;
    private static final int LIKE_FAILED = 7;

    private MapView mMapView;
    private BaiduMap mBaiduMap;

    private TextView tvCurr;
    private TextView tvNext;
    private TextView tvComplaint;
    private TextView tvCarnum;
    private TextView tvName;
    private TextView tvType;
    private TextView tvLength;
    private TextView tvContact;
    private TextView tvBidnum;
    private TextView tvPhone;
    private LinearLayout llPre;
    private LinearLayout llNext;
    private LinearLayout llTrack;
    private LinearLayout llVerify;

    /**
     * Only defaultBitmap is placed on the map, as the icon of the driver marker added in
     * refreshView.
     */
    private BitmapDescriptor defaultBitmap;
    private BitmapDescriptor pressedBitmap;
    private Marker marker;

    private MessageDialog mDialog;

    /**
     * bid comes from local storage in initData; user stays null until the profile reply is parsed,
     * so click handlers that need the driver check it first.
     */
    private Bid bid = null;
    private User user = null;

    private PhoneReceiver phoneReceiver = new PhoneReceiver();

    /**
     * Call progress counter: 0 idle, 1 after an outgoing-call broadcast, then each phone-state
     * broadcast moves it 1→2 and 2→3. A dial followed by two state changes reaches 3, and the next
     * idle state shows the dialog.
     */
    private int isOut = 0;

    /**
     * When true, the listener skips one idle event and clears the flag.
     */
    private boolean hasShow = false;

    /**
     * Last non-empty number seen by the listener, compared with the driver's phone when the line
     * goes idle.
     */
    private String contactNumber = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_INFO_SUCCESS) {

                // The reply text arrives in the message bundle under "response" for every branch.
                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        String dataJson = responseJson.getString("data");
                        user = (new Gson()).fromJson(dataJson, User.class);
                        // A null parse ends here, so refreshView never runs and the deal dialog is
                        // never built.
                        if (user == null) {
                            showToast("获取抢单司机信息失败");
                            return;
                        }
                        refreshView();
                    } else {
                        // Non-zero codes show the server's own message.
                        showToast(responseJson.getString("message"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; the driver fields stay empty.
                    e.printStackTrace();
                }

            } else if (msg.what == GET_INFO_FAILED) {

                String response = msg.getData().getString("response");
                showToast(response);

            } else if (msg.what == DEAL_SUCCESS) {

                String response = msg.getData().getString("response");
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // Status 50 is persisted so a later visit, which reloads the bid by id, sees a
                    // status of at least 40 and shows the frequent-truck button instead of the
                    // deal button.
                    if (code == 0) {
                        llNext.setVisibility(View.GONE);
                        showToast("成交成功");
                        bid.setStatus(50);
                        saveOrUpdate(bid);
                    } else {
                        showToast(responseJson.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == DEAL_FAILED) {

                String response = msg.getData().getString("response");
                showToast(response);

            } else if (msg.what == SHOW_DIALOG) {
                // The phone listener posts SHOW_DIALOG here so the dialog is opened from the
                // handler.
                showDialog();
            } else if (msg.what == LIKE_SUCCESS) {
                // Re-enables the button that was disabled when the request was sent, on success
                // and on failure alike.
                llNext.setClickable(true);
                String response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        ToastUtil.showLong(mContext, "成功加为常用车");
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == LIKE_FAILED) {
                llNext.setClickable(true);
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_detail);
        getWindow().setBackgroundDrawable(null);
        // The handler is registered before initData, because initView already sends the profile
        // request.
        setHandler(mHandler);
        initData();
        // Without a stored bid the screen is already finishing and sets up nothing more.
        if (bid == null) {
            return;
        }
        // initMap needs mMapView, which initView looks up, and sets mBaiduMap and the marker icon
        // that refreshView later uses.
        initMap();
        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view is told about each lifecycle step of the activity.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate set nothing up without a stored bid.
        if (bid == null) {
            return;
        }
        mMapView.onDestroy();
        unregisterReceiver();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    private void initData() {
        // A missing extra and a bid not found in storage both show the same toast and finish,
        // leaving bid null for onCreate and onDestroy.
        String id = getIntent().getStringExtra("id");
        if (id == null) {
            showToast("抢单信息加载失败");
            finish();
            return;
        }

        bid = findById(Bid.class, id);
        if (bid == null) {
            showToast("抢单信息加载失败");
            finish();
            return;
        }
        initView();
    }

    private void initDialog() {
        // Needs user for the message text, which is why refreshView builds it. Confirm sends the
        // same deal request as the title button, then dismisses; cancel only dismisses.
        mDialog = new MessageDialog(mContext, "您确定与 " + user.getRealname() + "(" + user.getCarnum() + ") 成交吗?", true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, String> params = new HashMap<>();
                        params.put("snatch_id", bid.getId());
                        requestHttp("hyr.mobile.goodsSnatchSucess", params, false, null, DEAL_SUCCESS, DEAL_FAILED);
                        mDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });

        // Only the two buttons close the dialog.
        mDialog.setCanceledOnTouchOutside(false);
    }

    private void showDialog() {
        // mDialog is null until the driver profile has loaded, and the dialog is not shown on a
        // finishing activity.
        if (mDialog != null && !mDialog.isShowing() && !isFinishing()) {
            mDialog.show();
        }
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.bid_detail_title);
        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setVisibility(View.VISIBLE);
        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        if (bid.getStatus() < 40) { // 抢单后点击抢单更改状态，未成交的
            tvNext.setText(R.string.bid_detail_deal);
            // Below status 40 the title button concludes the deal right away, without the
            // confirmation dialog.
            llNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<>();
                    params.put("snatch_id", bid.getId());
                    requestHttp("hyr.mobile.goodsSnatchSucess", params, false, null, DEAL_SUCCESS, DEAL_FAILED);
                }
            });
        } else {
            // From status 40 up, the title button adds the driver, by phone, to the frequent
            // trucks.
            tvNext.setText("常用车");
            Drawable drawable = getResources().getDrawable(R.drawable.icon_add_normal);
            // 这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvNext.setCompoundDrawablePadding(5);
            tvNext.setCompoundDrawables(drawable, null, null, null);
            llNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user != null) {
                        // Blocks repeat taps until the LIKE reply re-enables the button.
                        llNext.setClickable(false);
                        Map<String, String> params = new HashMap<>();
                        params.put("phone", user.getPhone());
                        requestHttp("hyr.mobile.addCityTruckToLib", params, false, null, LIKE_SUCCESS, LIKE_FAILED);
                    }
                }
            });

        }
        tvComplaint = (TextView) findViewById(R.id.tv_detail_complaint);
        tvComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the frequent-truck button, this waits for the driver info.
                if (user != null) {
                    Intent intent = new Intent(mContext, CmptActivity.class);
                    intent.putExtra("id", user.getId());
                    intent.putExtra("name", user.getRealname());
                    intent.putExtra("goods_id", bid.getGoods_id());
                    startActivity(intent);
                }
            }
        });
        tvCarnum = (TextView) findViewById(R.id.tv_detail_carnum);
        tvType = (TextView) findViewById(R.id.tv_detail_type);
        tvLength = (TextView) findViewById(R.id.tv_detail_length);
        tvName = (TextView) findViewById(R.id.tv_detail_driver);
        tvBidnum = (TextView) findViewById(R.id.tv_detail_num);
        tvPhone = (TextView) findViewById(R.id.tv_detail_contact);
        llTrack = (LinearLayout) findViewById(R.id.ll_detail_track);
        llTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TruckTrackActivity.class);
                // CLEAR_TOP removes activities above an existing track screen instead of stacking
                // another one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("truckid", bid.getTruckid());
                startActivity(intent);
            }
        });

        llVerify = (LinearLayout) findViewById(R.id.ll_detail_verify);

        mMapView = (MapView) findViewById(R.id.bmapView);

        // Asks for the profile of the bid's creator; the reply is handled under GET_INFO_SUCCESS.
        getUserInfoFromNetwork(bid.getCreateuser());
    }

    private void initMap() {
        defaultBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_normal);
        pressedBitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_loc_pressed);
        mMapView.showScaleControl(false);
        mMapView.showZoomControls(true);
        mBaiduMap = mMapView.getMap();
    }

    private void refreshView() {
        LatLng latLng = new LatLng(user.getLat(), user.getLng());  //坐标转换成LatLng
        mBaiduMap.addOverlay(new MarkerOptions().position(latLng).icon(defaultBitmap));
        // Centres the map on the driver at zoom level 16.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(latLng).zoom(16).build()));
        // Built here, as its text needs the driver's name and plate number.
        initDialog();
        tvCarnum.setText(user.getCarnum());
        tvName.setText(user.getRealname());
        tvType.setText(user.getCarriagetype_name());
        tvLength.setText(user.getLength_name() + "米");
        // Concatenation turns the count into text; a bare int would be taken by setText as a
        // resource id.
        tvBidnum.setText(user.getOrgan().getSnatched_goods_count() + "");
        tvPhone.setText("电话联系(" + user.getRealname() + ")");
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer; placing the call then sends the outgoing-call
                // broadcast that starts the isOut count.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getPhone()));
                startActivityForResult(intent, REQUEST_CODE_CALL);
            }
        });
        llVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager receives two images, the head picture and then the business card.
                String[] urls = new String[]{user.getHead_pic(), user.getBusiness_card()};
                Intent intent = new Intent(mContext, ImagePagerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("images", urls);
                startActivity(intent);
            }
        });
    }

    private void getUserInfoFromNetwork(String uid) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        // The product id is the fixed value "citydriver".
        params.put("productId", "citydriver");
        requestHttp("hyr.mobile.getUserInfo", params, false, null, GET_INFO_SUCCESS, GET_INFO_FAILED);
    }

    private void registerReceiver() {
        // Both actions feed the PhoneReceiver: outgoing calls start the count, state changes
        // advance it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        unregisterReceiver(phoneReceiver);
    }

    public class PhoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                isOut = 1;
            }
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Attaches the call-state listener on each state broadcast, so the listener is
                // active once any call activity has been seen.
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                if (isOut == 1) {
                    isOut = 2;
                } else if (isOut == 2) {
                    isOut = 3;
                }
            }
        }
    }

    PhoneStateListener listener = new PhoneStateListener() {
        //这里可以获取当前的呼叫状态
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Keeps the last non-empty number so the later idle event can still be matched to the
            // driver.
            if (!isEmpty(incomingNumber)) {
                contactNumber = incomingNumber;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Outgoing path: after the full count, an unconcluded bid gets the dialog
                    // directly and the counter resets.
                    if (isOut == 3 && bid.getStatus() < 40) {
                        // 可以直接弹出对话框，未成交的情况才处理
                        showDialog();
                        isOut = 0;
                    } else {
                        if (hasShow) {
                            hasShow = false;
                        } else {
                            // Incoming path: a call whose number equals the driver's phone, on an
                            // unconcluded bid, posts SHOW_DIALOG and resets both the counter and
                            // the saved number.
                            if (!isEmpty(contactNumber) && user != null && user.getPhone().equals(contactNumber) && bid.getStatus() < 40) {
                                mHandler.sendEmptyMessage(SHOW_DIALOG);
                                isOut = 0;
                                contactNumber = null;
                            }
                        }
                    }
                    break;
            }
        }
    };
}
