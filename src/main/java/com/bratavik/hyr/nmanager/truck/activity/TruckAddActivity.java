/*
 * Screen for adding a truck by phone number. The next button validates the number, shows the
 * progress bar and stops taking clicks while the addCityTruckToLib request runs. mHandler undoes
 * both when either result code arrives. A reply needs code 0 at the top level, then a nested data
 * object with its own code and message. Data code 0 raises the stored like count by one, shows the
 * message and closes the screen. Code 31 hands the phone and message to sendSms, and any other
 * data code leaves the screen open with no message.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckAddActivity extends BaseActivity {
    private static final int ADD_SUCCESS = 1;
    private static final int ADD_FAILED = 2;

    private LinearLayout llPre;
    private TextView tvCurr;
    private EditText etPhone;
    private TextView tvNext;
    private ProgressBar pb;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ADD_SUCCESS) {
                // Both result branches hide the progress bar and restore clicks before parsing, so
                // a malformed reply still leaves the button usable.
                pb.setVisibility(View.GONE);
                tvNext.setClickable(true);

                String response = msg.getData().getString("response");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject obj = jsonObject.getJSONObject("data");
                        int dataCode = obj.getInt("code");
                        String message = obj.getString("message");
                        if (dataCode == 0) {
                            // This is a read-then-write of the stored count, so a stored 4 becomes
                            // 5.
                            UserUtil.setLike(mContext, UserUtil.getLike(mContext)+1);

                            showLong(message);
                            finish();
                        } else if (dataCode == 31) {
                            sendSms(etPhone.getText().toString().trim(), message);
                        }
                    } else {
                        // A non-zero top-level code shows the server's message field. The nested
                        // data object is not read in this case.
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == ADD_FAILED) {
                pb.setVisibility(View.GONE);
                tvNext.setClickable(true);

                showToast(msg.getData().getString("response"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_add);
        getWindow().setBackgroundDrawable(null);

        setHandler(mHandler);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.nearby_truck_add);

        etPhone = (EditText) findViewById(R.id.et_add_phone);

        tvNext = (TextView) findViewById(R.id.tv_add_next);
        // Clicks are later blocked with setClickable rather than setEnabled, so the button keeps
        // its enabled look while a request runs.
        tvNext.setEnabled(true);
        tvNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validate()) {
                    pb.setVisibility(View.VISIBLE);
                    tvNext.setClickable(false);

                    verify();
                }
            }
        });

        // pb is found after the listener that uses it is set. This works because the listener only
        // runs once initView has returned.
        pb = (ProgressBar) findViewById(R.id.pb);
    }

    private void verify() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", etPhone.getText().toString().trim());

        requestHttp("hyr.mobile.addCityTruckToLib", params, false, null, ADD_SUCCESS,
                ADD_FAILED);

    }

    private boolean validate() {
        boolean validate = true;
        String phoneNum = etPhone.getText().toString().trim();
        // Only emptiness and a minimum length of 11 after trimming are checked. A 10-character
        // entry is rejected, while longer entries or ones with non-digits pass.
        if (isEmpty(phoneNum) || phoneNum.length() < 11) {
            validate = false;

            showToast("请输入正确的手机号");
        }

        return validate;
    }
}
