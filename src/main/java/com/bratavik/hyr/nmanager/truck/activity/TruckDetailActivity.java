/*
 * Shows one driver's vehicle and profile details, looked up by the "uid" intent extra. onCreate
 * registers mHandler, then initData binds the views and sends a getUserInfo request whose success
 * and failure codes are the ones mHandler branches on. On a reply with code 0, the "data" JSON is
 * parsed with Gson into driver, and refreshView fills the text views and wires the verify row to
 * an image pager. Until that happens driver is null, which toCall checks before dialing.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.order.activity.ImagePagerActivity;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckDetailActivity extends BaseActivity {

    // 0:获取司机信息成功 1:获取司机信息失败
    private static final int GET_INFO_SUCCESS = 0;
    private static final int GET_INFO_FAILED = 1;

    // 顶部
    private LinearLayout llPre;
    private TextView tvCurr;

    // 基本信息
    private TextView tvCarnum;
    private TextView tvLength;
    private TextView tvType;
    private TextView tvDriver;
    private TextView tvTime;
    private TextView tvAddress;
    // 抢单数量
    private TextView tvBid;
    // 好评数
    private TextView tvAppraise;

    // 底部固定
    private TextView tvPhone;

    /**
     * Null until a getUserInfo reply with code 0 parses; refreshView, the verify click listener
     * and toCall all read it.
     */
    private User driver;

    private LinearLayout llVerify;

    // handler
    private Handler mHandler = new Handler() {
        // A Handler built with no Looper argument binds to the thread that creates it, here the
        // main thread during activity construction, so updating views in this method is allowed.
        @Override
        public void handleMessage(Message msg) {
            String response;
            // A success message only means the HTTP call returned; the body's own code field still
            // decides: 0 carries the user in data, anything else carries a message to show.
            if (msg.what == GET_INFO_SUCCESS) {
                response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        String data = jsonObject.getString("data");
                        // Gson returns null for a JSON null or an empty data string; the check
                        // below turns that into a toast instead of a crash inside refreshView.
                        driver = new Gson().fromJson(data, User.class);
                        if (driver == null) {
                            TruckDetailActivity.this.showToast("获取抢单司机信息失败");
                        } else {
                            refreshView();
                        }
                    } else {
                        TruckDetailActivity.this.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing code or data key ends here and is only logged,
                    // so driver keeps its old value and no toast appears.
                    e.printStackTrace();
                }
            } else if (msg.what == GET_INFO_FAILED) {
                response = msg.getData().getString("response");
                TruckDetailActivity.this.showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_detail);
        // 去除底层背景
        getWindow().setBackgroundDrawable(null);
        // Registered before initData so that the request started there reports back to mHandler.
        setHandler(mHandler);
        // 初始化数据
        initData();
        // 初始化布局
        initView();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        String uid = getIntent().getStringExtra("uid");
        // Without a uid there is nothing to load, so finish() closes the screen and the return
        // skips both the view binding and the request.
        if (uid == null) {
            showToast("信息加载失败");
            finish();
            return;
        }
        // The views are bound before the request goes out because refreshView writes to these
        // fields as soon as the reply arrives.
        initView();
        // 获取司机信息
        getUserInfoFromNetwork(uid);
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.truck_detail_title);

        tvCarnum = (TextView) findViewById(R.id.tv_detail_carnum);
        tvLength = (TextView) findViewById(R.id.tv_detail_length);
        tvType = (TextView) findViewById(R.id.tv_detail_type);
        tvDriver = (TextView) findViewById(R.id.tv_detail_driver);
        tvTime = (TextView) findViewById(R.id.tv_detail_time);
        tvAddress = (TextView) findViewById(R.id.tv_detail_address);

        tvBid = (TextView) findViewById(R.id.tv_detail_bidnum);
        tvAppraise = (TextView) findViewById(R.id.tv_detail_appraise);
        tvPhone = (TextView) findViewById(R.id.tv_detail_call);

        llVerify = (LinearLayout) findViewById(R.id.ll_detail_verify);
    }

    private void refreshView() {
        tvCarnum.setText(driver.getCarnum());
        tvLength.setText(driver.getLength_name() + "米");
        tvType.setText(driver.getCarriagetype_name());
        tvDriver.setText(driver.getRealname());

        // An address that isEmpty reports as empty hides its row rather than leaving a blank line.
        if (!isEmpty(driver.getAddress())) {
            tvAddress.setText(driver.getAddress());
        } else {
            tvAddress.setVisibility(View.GONE);
        }

        // The counts are concatenated with an empty string because setText given a bare int treats
        // it as a string resource id.
        tvBid.setText(driver.getOrgan().getSnatched_goods_count() + "");
        tvAppraise.setText(driver.getAppraise_good_total() + "");

        tvPhone.setText("电话联系(" + driver.getRealname() + ")");
        llVerify.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pager receives two image references in a fixed order: the head picture
                // first, then the business card.
                String[] list = {driver.getHead_pic(), driver.getBusiness_card()};
                Intent it = new Intent(mContext, ImagePagerActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("images", list);
                startActivity(it);
            }
        });
    }

    /**
     * Sends the uid together with the fixed productId citydriver; the two message codes passed to
     * requestHttp route the reply back to mHandler.
     */
    private void getUserInfoFromNetwork(String uid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("uid", uid);
        map.put("productId", "citydriver");
        requestHttp("hyr.mobile.getUserInfo", map, false, null, GET_INFO_SUCCESS,
                GET_INFO_FAILED);
    }

    /**
     * Public, with a single View parameter, which is the signature Android requires for a method
     * named in a layout's onClick attribute.
     */
    public void toCall(View v) {
        // ACTION_CALL dials the number at once, without showing the dialer, and needs the
        // CALL_PHONE permission. Before the driver info loads there is no number to call.
        if (driver != null) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://" + driver.getPhone()));
            startActivity(intent);
        }
    }

}
