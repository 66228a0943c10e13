/*
 * Collects a new owner's real name and an optional company name, submits them, then moves to the
 * waiting-for-verification page. The submit button is disabled while the request runs, and any
 * reply enables it again. A reply with code 0 carries the updated user, which is saved through
 * UserUtil.setUser. Because setUser keeps the stored token when the reply has none, the login
 * survives the update.
 */
package com.bratavik.hyr.nmanager.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新货主填写资料（姓名、公司），提交后等待审核。
 */
public class VerifyActivity extends BaseActivity {
    private static final int VERIFY_SUCCESS = 0;
    private static final int VERIFY_FAILED = 1;

    private EditText etName;
    private EditText etCompany;
    private TextView tvSubmit;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs before the reply is examined, so after a failed or refused submit the user can
            // try again.
            tvSubmit.setEnabled(true);
            String response = msg.getData().getString("response");
            if (msg.what == VERIFY_SUCCESS) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 0) {
                        // A parse error, missing data or a non-zero code keeps the user on this
                        // screen; only a code-0 reply saves the user and moves on.
                        UserUtil.setUser(mContext, new Gson().fromJson(jsonObject.getString("data"), User.class));
                        Intent intent = new Intent(mContext, VerifyWaitActivity.class);
                        // Clears any activities above an existing VerifyWaitActivity, and finish
                        // removes this form from the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == VERIFY_FAILED) {
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        LinearLayout llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_curr)).setText(R.string.verify_info_title);
        etName = (EditText) findViewById(R.id.et_verify_name);
        etCompany = (EditText) findViewById(R.id.et_verify_company);
        tvSubmit = (TextView) findViewById(R.id.tv_verify_submit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                // Only the name is required. An empty company is sent as an empty string.
                if (isEmpty(name)) {
                    showToast("姓名不能为空");
                } else {
                    tvSubmit.setEnabled(false);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("realname", name);
                    params.put("company_name", etCompany.getText().toString().trim());
                    // Passes false as the third argument, where the login screen passes true.
                    // Codes 0 and 1 are local to this screen's handler.
                    requestHttp(Urls.METHOD_USER_COMPLETE, params, false, null, VERIFY_SUCCESS, VERIFY_FAILED);
                }
            }
        });
    }
}
