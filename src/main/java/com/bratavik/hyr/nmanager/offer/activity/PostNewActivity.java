/*
 * Waiting screen shown after an order is created: an animation runs while REFRESH_CAR_NUM messages
 * update the count in tvNum. The order id and mode arrive as intent extras. Mode 2 shows a stored
 * count once, and any other mode raises the number once a second until it reaches a cap.
 * Cancelling sends goodsCancel with the id and, like Back and the title arrow, returns to
 * MainActivity with CLEAR_TOP and finishes this screen.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PostNewActivity extends BaseActivity {

    private static final int CANCEL_SUCCESS = 0;
    private static final int CANCEL_FAILED = 1;
    private static final int REFRESH_CAR_NUM = 2;

    /* view */
    private LinearLayout llPre;
    private TextView tvCurr;
    private LinearLayout llNext;
    private TextView tvNext;

    private TextView tvWait;
    private TextView tvNum;

    private AnimationDrawable anim;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A cancel reply only reports errors; a code 0 reply shows nothing.
            if (msg.what == CANCEL_SUCCESS) {
                String response = msg.getData().getString("response");
                JSONObject responseJson;
                try {
                    responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    if (code != 0) {
                        showToast(responseJson.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == CANCEL_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            } else if (msg.what == REFRESH_CAR_NUM) {
                // The mode extra defaults to 1, so a missing extra takes the counting branch.
                int mode = getIntent().getIntExtra("mode", 1);
                if (mode == 2) {
                    tvNum.setText(String.valueOf(UserUtil.getLike(mContext)));
                    anim.stop();
                } else {
                    // The current text is the lower bound, so the count never drops below the
                    // previous value. For example, min 50 gives max 70 and nextInt(70) % 21 + 50,
                    // which is 50 to 70. From min 0 the result is nextInt(20), which is 0 to 19.
                    int min = Integer.valueOf(tvNum.getText().toString().trim());
                    int max = min + 20;
                    if (max > 200) {
                        max = 200;
                    }
                    Random random = new Random();
                    int count = random.nextInt(max) % (max - min + 1) + min;
                    tvNum.setText(String.valueOf(count));
                    // Rescheduling ends once max is capped at 200, which happens when min is 180
                    // or more, and the animation stops with it.
                    if (max < 200) {
                        mHandler.sendEmptyMessageDelayed(REFRESH_CAR_NUM, 1000);
                    } else {
                        anim.stop();
                    }
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_new);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        initView();
    }

    @Override
    public void onBackPressed() {
        back2Main();
    }

    private void initView() {
        /* head */
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        llPre.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                back2Main();
            }
        });

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.post_wait_title);

        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setText(R.string.post_wait_cancel);
        tvNext.setVisibility(View.VISIBLE);

        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        llNext.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel request is sent, and the screen closes right away without waiting for
                // the reply.
                cancelOrder();
                back2Main();
            }

        });

        /* content */
        tvWait = (TextView) findViewById(R.id.tv_wait);
        tvWait.setBackgroundResource(R.drawable.anim_post_wait);
        anim = (AnimationDrawable) tvWait.getBackground();
        anim.start();

        tvNum = (TextView) findViewById(R.id.tv_wait_tip2);
        // tvNum must hold a number before the first refresh, which parses it as the lower bound.
        tvNum.setText("0");
        mHandler.sendEmptyMessage(REFRESH_CAR_NUM);
    }

    private void back2Main() {
        Intent intent = new Intent(mContext, MainActivity.class);
        // If a MainActivity is already in the task, CLEAR_TOP removes the activities above it,
        // such as the posting form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void cancelOrder() {
        Map<String, String> params = new HashMap<String, String>();
        // Uses the id extra passed by PostActivity after a successful post.
        params.put("id", getIntent().getStringExtra("id"));
        requestHttp("hyr.mobile.goodsCancel", params, false, null, CANCEL_SUCCESS, CANCEL_FAILED);
    }

}
