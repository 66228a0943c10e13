/*
 * Shows the verification-wait screen with its title bar's left area made visible and the verify
 * title set. The go button opens the home screen and closes this one.
 */
package com.bratavik.hyr.nmanager.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;

public class VerifyWaitActivity extends BaseActivity {
    private LinearLayout llPre;
    private TextView tvCurr;
    private TextView tvGo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_wait);
        getWindow().setBackgroundDrawable(null);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.verify_title);
        tvGo = (TextView) findViewById(R.id.tv_login_go);
        tvGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in
                // the task. finish() then removes this screen, so Back from the home screen does
                // not return here.
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
