/*
 * Logs an owner in with a phone number and an SMS captcha, then sends them to the page that
 * matches their verification status. Both buttons call BaseActivity.requestHttp with their own
 * success and failure codes. The reply comes back to mHandler, which is registered through
 * setHandler in onCreate. Each button is disabled while its request runs, and any reply enables
 * both buttons again. A successful login saves the User through UserUtil, then route picks
 * VerifyWaitActivity, MainActivity or VerifyActivity from the product status and closes this
 * screen.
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
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录：手机号收验证码后登录，保存用户，再按认证状态进入下一页（1、4 填写资料，2 等待审核，3 首页）。
 */
public class LoginActivity extends BaseActivity {
    private EditText etPhone;
    private EditText etCaptcha;
    private TextView tvCaptcha;
    private TextView tvLogin;

    /**
     * Created with the activity on the main thread, so it binds to the main looper and may update
     * the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String response = msg.getData().getString("response");
            // Captcha and login replies share this branch, so a reply to either request enables
            // both buttons.
            if (msg.what == Constants.HANDLER_CAPTCHA_SUCCESS || msg.what == Constants.HANDLER_LOGIN_SUCCESS) {
                tvCaptcha.setEnabled(true);
                tvLogin.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A non-zero code is a refusal from the server: its message is shown and
                    // nothing is saved.
                    if (jsonObject.getInt("code") != 0) {
                        showToast(jsonObject.getString("message"));
                    } else if (msg.what == Constants.HANDLER_CAPTCHA_SUCCESS) {
                        showToast("验证码已发送");
                    } else {
                        // data holds the user together with the token. setUser stores both before
                        // routing, so the next page already finds a logged-in user.
                        User user = new Gson().fromJson(jsonObject.getString("data"), User.class);
                        UserUtil.setUser(mContext, user);
                        route(user.getProduct().getStatus());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == Constants.HANDLER_CAPTCHA_FAILED || msg.what == Constants.HANDLER_LOGIN_FAILED) {
                tvCaptcha.setEnabled(true);
                tvLogin.setEnabled(true);
                // On a transport failure the handler shows the response text exactly as the
                // request layer supplied it.
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        initView();
    }

    private void initView() {
        LinearLayout llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_curr)).setText(R.string.login_title);
        etPhone = (EditText) findViewById(R.id.et_login_phone);
        etCaptcha = (EditText) findViewById(R.id.et_login_captcha);
        tvCaptcha = (TextView) findViewById(R.id.tv_login_captcha);
        tvCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePhone()) {
                    tvCaptcha.setEnabled(false);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", etPhone.getText().toString().trim());
                    requestHttp(Urls.METHOD_CAPTCHA_CREATE, params, true, null,
                            Constants.HANDLER_CAPTCHA_SUCCESS, Constants.HANDLER_CAPTCHA_FAILED);
                }
            }
        });
        tvLogin = (TextView) findViewById(R.id.tv_login_submit);
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validatePhone()) {
                    String captcha = etCaptcha.getText().toString().trim();
                    if (isEmpty(captcha)) {
                        showToast("请输入验证码");
                    } else {
                        tvLogin.setEnabled(false);
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("phone", etPhone.getText().toString().trim());
                        params.put("captcha", captcha);
                        requestHttp(Urls.METHOD_USER_LOGIN, params, true, null,
                                Constants.HANDLER_LOGIN_SUCCESS, Constants.HANDLER_LOGIN_FAILED);
                    }
                }
            }
        });
    }

    private boolean validatePhone() {
        String phone = etPhone.getText().toString().trim();
        // Only checks that the trimmed phone is non-empty and at least 11 characters long. For
        // example, a 10-digit "1380013800" is rejected, while any input of 11 or more characters
        // passes.
        if (isEmpty(phone) || phone.length() < 11) {
            showToast("请输入正确的手机号");
            return false;
        }
        return true;
    }

    private void route(int status) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the target.
        // The finish call below also closes this screen, so Back does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 2 means waiting for verification and 3 means verified. Every other value, including 1
        // (new) and 4 (refused), goes to VerifyActivity to fill in details.
        if (status == 2) {
            intent.setClass(mContext, VerifyWaitActivity.class);
        } else if (status == 3) {
            intent.setClass(mContext, MainActivity.class);
        } else {
            intent.setClass(mContext, VerifyActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
