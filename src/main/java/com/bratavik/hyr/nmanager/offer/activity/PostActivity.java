/*
 * Collects a goods posting (load and unload points, vehicle length and type, weight or volume,
 * remark) into the params map and submits it through the goodsCreate request. Pickers are opened
 * for result, and onActivityResult copies their extras into both the labels and params,
 * recomputing the mileage whenever a point changes. Each submit button runs validate, sets
 * post_mode, disables itself and sends the request. mHandler re-enables the buttons on the reply
 * and, on code 0, saves params as the start and opens PostNewActivity with the order id. A start
 * saved earlier is loaded back when the screen is built.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.order.entity.Order;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the three pickers apart by
     * them.
     */
    private static final int REQUEST_CODE_TO_LOAD = 0;
    private static final int REQUEST_CODE_TO_UNLOAD = 1;
    private static final int REQUEST_CODE_TO_TYPE = 2;

    /**
     * Passed to requestHttp as the success and failure message codes, which mHandler matches
     * against msg.what.
     */
    private static final int POST_SUCCESS = 0;
    private static final int POST_FAILED = 1;

    /* view */
    private LinearLayout llPre;
    private TextView tvCurr;

    private TextView tvLoad;
    private LinearLayout llLoad;

    private TextView tvUnload;
    private LinearLayout llUnload;

    private TextView tvMileage;
    private LinearLayout llMileage;

    private TextView tvType;
    private LinearLayout llType;

    private ImageView ivWeight;
    private LinearLayout llWeight;
    private EditText etWeight;

    private ImageView ivVolume;
    private LinearLayout llVolume;
    private EditText etVolume;

    private EditText etRemark;

    private TextView tvPost;
    private TextView tvPostLike;

    /* data */
    double lat1;
    /**
     * lat1/lng1 hold the load point and lat2/lng2 the unload point. A value of 0 means no point
     * has been chosen yet, and the duplicate-point checks in onActivityResult rely on that.
     * lat1/lng1 may also come from the saved start in initView.
     */
    double lng1;
    double lat2;
    double lng2;
    /**
     * Request body built up by the pickers, validate and the submit buttons. It is never cleared,
     * so a second submit resends earlier values unless they are overwritten.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * 0 when weight is the chosen measure, 1 for volume; validate reads and sends only the
     * matching field.
     */
    private int indexSelected = 0;
    /**
     * 1 for the plain post button and 2 for tvPostLike; it is forwarded to PostNewActivity as the
     * mode extra.
     */
    private int mode = 1;

    /**
     * Created on the main thread, so replies are handled there; the reply text is read from the
     * message's data bundle under the key response.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == POST_SUCCESS) {
                // Both buttons are re-enabled before parsing, so a JSONException below still
                // leaves them usable.
                tvPost.setEnabled(true);
                tvPostLike.setEnabled(true);
                String response = msg.getData().getString("response");
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code == 0) {
                        // Only a successful post stores params as the saved start, which initView
                        // reads on the next visit.
                        UserUtil.setPostAddStart(mContext, params);
                        String data = responseJson.getString("data");
                        Order order = new Gson().fromJson(data, Order.class);
                        // No screen is opened when data deserializes to null.
                        if (order != null) {
                            Intent intent = new Intent(mContext, PostNewActivity.class);
                            intent.putExtra("id", order.getId());
                            intent.putExtra("mode", mode);
                            startActivity(intent);
                        }
                    } else {
                        showToast(responseJson.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == POST_FAILED) {
                // On failure the response entry holds text that is shown directly, not parsed as
                // JSON.
                tvPost.setEnabled(true);
                tvPostLike.setEnabled(true);
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        getWindow().setBackgroundDrawable(null);
        // Hands mHandler to the base class before any button can send a request.
        setHandler(mHandler);
        initView();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        hideInputSoft();
        return super.dispatchTouchEvent(ev);
    }

    private void initView() {
        /* head */
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.post_title);

        /* content */
        tvLoad = (TextView) findViewById(R.id.tv_post_load);
        llLoad = (LinearLayout) findViewById(R.id.ll_post_start);
        llLoad.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddressPoiActivity.class);
                // type 0 marks the load pick; the unload picker gets 1.
                intent.putExtra("type", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_TO_LOAD);
            }

        });

        tvUnload = (TextView) findViewById(R.id.tv_post_unload);
        llUnload = (LinearLayout) findViewById(R.id.ll_post_end);
        llUnload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddressPoiActivity.class);
                intent.putExtra("type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_TO_UNLOAD);
            }

        });

        tvMileage = (TextView) findViewById(R.id.tv_post_mileage);
        llMileage = (LinearLayout) findViewById(R.id.ll_post_mileage);

        tvType = (TextView) findViewById(R.id.tv_post_length_type);
        llType = (LinearLayout) findViewById(R.id.ll_post_type);
        llType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SelectTypeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_TO_TYPE);
            }

        });

        ivWeight = (ImageView) findViewById(R.id.iv_post_weight);
        llWeight = (LinearLayout) findViewById(R.id.ll_post_weight);
        // Works as a radio pair with llVolume: it swaps the icons, shows only the matching
        // EditText and records the choice in indexSelected.
        llWeight.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ivWeight.setImageResource(R.drawable.icon_radio_selected);
                ivVolume.setImageResource(R.drawable.icon_radio_normal);
                etWeight.setVisibility(View.VISIBLE);
                etVolume.setVisibility(View.GONE);
                indexSelected = 0;
            }
        });
        etWeight = (EditText) findViewById(R.id.et_post_weight);

        ivVolume = (ImageView) findViewById(R.id.iv_post_volume);
        llVolume = (LinearLayout) findViewById(R.id.ll_post_volume);
        llVolume.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ivWeight.setImageResource(R.drawable.icon_radio_normal);
                ivVolume.setImageResource(R.drawable.icon_radio_selected);
                etWeight.setVisibility(View.GONE);
                etVolume.setVisibility(View.VISIBLE);
                etVolume.setFocusable(true);
                indexSelected = 1;
            }
        });
        etVolume = (EditText) findViewById(R.id.et_post_volume);

        etRemark = (EditText) findViewById(R.id.et_post_remark);

        tvPost = (TextView) findViewById(R.id.tv_post);
        tvPost.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The network is checked before validate, so an offline tap shows only the connect
                // prompt and no field toasts.
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    if (validate()) {
                        // mode and post_mode are set only after validation passes. The button
                        // stays disabled until mHandler receives either reply.
                        mode = 1;
                        params.put("post_mode", "1");
                        /* request server */
                        tvPost.setEnabled(false);
                        requestHttp("hyr.mobile.goodsCreate", params, false, null, POST_SUCCESS,
                                POST_FAILED);
                    }
                } else {
                    showToast("请联网后再试");
                }
            }

        });

        tvPostLike = (TextView) findViewById(R.id.tv_post_like);
        tvPostLike.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (NetWorkDetectionUtils.checkNetworkAvailable(mContext)) {
                    if (validate()) {
                        // Same flow as tvPost but with mode 2. Only this button is disabled here,
                        // and mHandler re-enables both.
                        mode = 2;
                        params.put("post_mode", "2");
                        /* request server */
                        tvPostLike.setEnabled(false);
                        requestHttp("hyr.mobile.goodsCreate", params, false, null, POST_SUCCESS,
                                POST_FAILED);
                    }
                } else {
                    showToast("请联网后再试");
                }
            }

        });

        // flag 1 hides the plain post button, leaving only tvPostLike.
        if (getIntent().getIntExtra("flag", 0) == 1) {
            tvPost.setVisibility(View.GONE);
        }

        // Restores a start saved by a successful post: the label, lat1/lng1 for the distance and
        // duplicate checks, and every saved entry into params. The load point therefore need not
        // be picked again.
        Map<String, String> map = UserUtil.getPostAddStart(this);
        if (map != null) {
            tvLoad.setText(map.get("fromarea"));
            lat1 = Double.valueOf(map.get("fromlat"));
            lng1 = Double.valueOf(map.get("fromlng"));
            params.putAll(map);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_TO_LOAD) {
                if (data != null) {
                    double lat = data.getDoubleExtra("arealat", 0);
                    double lng = data.getDoubleExtra("arealng", 0);
                    // Reject a load point equal to the chosen unload point, keeping the earlier
                    // one. The check applies only once an unload point exists.
                    if (lat2 != 0 && lng2 != 0 && lat == lat2 && lng == lng2) {
                        showLong("请选择不一样的装货地址");
                    } else {
                        // For an accepted point, the coordinates and label are set before
                        // calcDistance, which reads them, and then params is updated.
                        lat1 = lat;
                        lng1 = lng;
                        tvLoad.setText(data.getStringExtra("areaname"));
                        calcDistance();
                        /* params */
                        params.put("fromlat", "" + data.getDoubleExtra("arealat", 0));
                        params.put("fromlng", "" + data.getDoubleExtra("arealng", 0));
                        params.put("fromarea", data.getStringExtra("areaname"));
                        params.put("fromcity", data.getStringExtra("citycode"));
                        params.put("fromcity_name", data.getStringExtra("cityname"));
                        // baiduFrom is removed and re-added only when the picker reports baiduCode
                        // 1, so a flag from an earlier pick does not carry over to a new one.
                        if (params.containsKey("baiduFrom")) {
                            params.remove("baiduFrom");
                        }
                        int baiduCode = data.getIntExtra("baiduCode", 0);
                        if (baiduCode == 1) {
                            params.put("baiduFrom", "" + baiduCode);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_TO_UNLOAD) {
                if (data != null) {
                    double lat = data.getDoubleExtra("arealat", 0);
                    double lng = data.getDoubleExtra("arealng", 0);
                    // Mirrors the load check: once a load point exists, an unload point equal to
                    // it is rejected and the earlier unload point is kept. The doubles are
                    // compared exactly.
                    if (lat1 != 0 && lng1 != 0 && lat1 == lat && lng1 == lng) {
                        showLong("请选择不一样的卸货地址");
                    } else {
                        lat2 = lat;
                        lng2 = lng;
                        tvUnload.setText(data.getStringExtra("areaname"));
                        calcDistance();
                        /* params */
                        params.put("tolat", "" + data.getDoubleExtra("arealat", 0));
                        params.put("tolng", "" + data.getDoubleExtra("arealng", 0));
                        params.put("toarea", data.getStringExtra("areaname"));
                        params.put("tocity", data.getStringExtra("citycode"));
                        params.put("tocity_name", data.getStringExtra("cityname"));
                        // Resets the flag on the unload side in the same way as baiduFrom.
                        if (params.containsKey("baiduTo")) {
                            params.remove("baiduTo");
                        }
                        int baiduCode = data.getIntExtra("baiduCode", 0);
                        if (baiduCode == 1) {
                            params.put("baiduTo", "" + baiduCode);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_TO_TYPE) {
                if (data != null) {
                    // The label shows the type, the length and 米, while params gets the ids rather
                    // than the shown text.
                    tvType.setText(data.getStringExtra("typeValue") + ","
                            + data.getStringExtra("lengthValue") + "米");
                    /* params */
                    params.put("length", data.getStringExtra("lengthId"));
                    params.put("carriagetype", data.getStringExtra("typeId"));
                }
            }
        }
    }

    /**
     * Shows the mileage row only when both labels have text, so the row stays hidden until both
     * points are set. The DistanceUtil result is divided by 1000 and formatted to one decimal, so
     * 12340 becomes "12.3"; that string is both shown and stored in params as distance.
     */
    private void calcDistance() {
        String load = tvLoad.getText().toString().trim();
        String unload = tvUnload.getText().toString().trim();
        if (isEmpty(load)) {
            llMileage.setVisibility(View.GONE);
        } else if (isEmpty(unload)) {
            llMileage.setVisibility(View.GONE);
        } else {
            LatLng latLng1 = new LatLng(lat1, lng1);
            LatLng latLng2 = new LatLng(lat2, lng2);
            double distance = DistanceUtil.getDistance(latLng1, latLng2);
            DecimalFormat df = new DecimalFormat("0.0");
            String distStr = df.format(distance / 1000);
            /* params */
            params.put("distance", distStr);
            tvMileage.setText("总里程" + distStr + "公里");
            llMileage.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks the visible labels and the selected measure, not params. The remark is trimmed and
     * may be empty.
     */
    private boolean validate() {
        // The checks run in order and stop at the first empty one, which shows its toast and
        // re-enables both buttons. params is written only when every check passes.
        boolean result = false;
        if (isEmpty(tvLoad.getText().toString().trim())) {
            showToast("请选择装货地址");
            tvPost.setEnabled(true);
            tvPostLike.setEnabled(true);
        } else if (isEmpty(tvUnload.getText().toString().trim())) {
            showToast("请选择卸货地址");
            tvPost.setEnabled(true);
            tvPostLike.setEnabled(true);
        } else if (isEmpty(tvType.getText().toString().trim())) {
            showToast("请选择车长车型");
            tvPost.setEnabled(true);
            tvPostLike.setEnabled(true);
        } else if (isEmpty((indexSelected == 0 ? etWeight : etVolume).getText().toString().trim())) {
            showToast(indexSelected == 0 ? "请输入重量" : "请输入体积");
            tvPost.setEnabled(true);
            tvPostLike.setEnabled(true);
        } else {
            /* params */
            params.put("remark", etRemark.getText().toString().trim());
            // Only the selected measure is sent; the other is cleared.
            params.put("weight", indexSelected == 0 ? etWeight.getText().toString().trim() : "");
            params.put("volume", indexSelected == 1 ? etVolume.getText().toString().trim() : "");
            result = true;
        }
        return result;
    }

}
