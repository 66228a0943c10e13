/*
 * Shows the profile screen. onCreate links two entries to ProfileDetailActivity and AboutActivity.
 * onResume runs each time the screen comes forward: it checks the login and refreshes name, phone
 * and verification status from the user stored by UserUtil. Without a login it shows a toast,
 * starts LoginActivity and finishes itself.
 */
package com.bratavik.hyr.nmanager.setting.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.main.entity.User;

/**
 * 个人中心：姓名、手机号、认证状态，进入个人资料和关于我们。未登录时先去登录。
 */
public class ProfileActivity extends BaseActivity {
    /**
     * The three texts are filled in onResume, not onCreate, so changes made in the detail screen
     * appear when the user comes back.
     */
    private TextView tvName;
    private TextView tvPhone;
    private TextView tvStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        getWindow().setBackgroundDrawable(null);
        LinearLayout llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_curr)).setText(R.string.profile_title);
        tvName = (TextView) findViewById(R.id.tv_profile_name);
        tvPhone = (TextView) findViewById(R.id.tv_profile_phone);
        tvStatus = (TextView) findViewById(R.id.tv_profile_status);
        findViewById(R.id.ll_profile_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ProfileDetailActivity.class));
            }
        });
        findViewById(R.id.ll_profile_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, AboutActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a logout in a screen opened from here is caught when
        // returning.
        if (!UserUtil.isLogin(mContext)) {
            showToast("请先注册登录");
            startActivity(new Intent(mContext, LoginActivity.class));
            // finish plus return keeps the code below from reading a user that is not stored.
            finish();
            return;
        }
        User user = UserUtil.getUser(mContext);
        tvName.setText(user.getRealname());
        tvPhone.setText(user.getPhone());
        // Only product status 3 shows as verified; any other value, including 0, shows unverified.
        // getProduct must be non-null here.
        tvStatus.setText(user.getProduct().getStatus() == 3 ? R.string.profile_detail_verify
                : R.string.profile_detail_unverified);
    }
}
