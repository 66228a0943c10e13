/*
 * Shows the user's coin balance and coin history. onCreate puts the stored balance from UserUtil
 * on screen at once, then asks the server for the records through BaseActivity.requestHttp. The
 * reply comes back to mHandler as a message whose what is LIST_SUCCESS or LIST_FAILED, with the
 * text under the key "response". The handler turns each record into one row of a SimpleAdapter.
 */
package com.bratavik.hyr.nmanager.setting.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.setting.entity.Sign;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的金币：金币数和金币记录（签到、抽奖等）。
 */
public class MoneyActivity extends BaseActivity {
    /**
     * These codes go into requestHttp and come back as msg.what: the success code for a delivered
     * reply, the failure code when the request itself fails.
     */
    private static final int LIST_SUCCESS = 0;
    private static final int LIST_FAILED = 1;

    private ListView listView;

    /**
     * Created with the main thread's looper during construction, so handleMessage runs on the UI
     * thread and may touch listView.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String response = msg.getData().getString("response");
            if (msg.what == LIST_SUCCESS) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A delivered reply can still be a refusal: any code other than 0 shows the
                    // server's message instead of a list, for example code 2 for a rejected
                    // signature.
                    if (jsonObject.getInt("code") == 0) {
                        // The records come as a JSON array under data.result, and Gson maps each
                        // element's fields onto a Sign.
                        List<Sign> signs = new Gson().fromJson(jsonObject.getJSONObject("data").getString("result"),
                                new TypeToken<List<Sign>>() {
                                }.getType());
                        // The from and to arrays passed to SimpleAdapter pair by index, so each
                        // key must match its slot; "coins", for example, fills tv_sign_coins.
                        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                        for (Sign sign : signs) {
                            Map<String, String> row = new HashMap<String, String>();
                            row.put("text", sign.getFromtype_text());
                            row.put("coins", sign.getCoins());
                            row.put("time", sign.getCreatetime());
                            rows.add(row);
                        }
                        // Each reply builds a new adapter, replacing any earlier list rather than
                        // appending to it.
                        listView.setAdapter(new SimpleAdapter(mContext, rows, R.layout.item_money,
                                new String[]{"text", "coins", "time"},
                                new int[]{R.id.tv_sign_text, R.id.tv_sign_coins, R.id.tv_sign_time}));
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    // A body that is not JSON or lacks a key is only logged, and the list stays
                    // empty.
                    e.printStackTrace();
                }
            } else if (msg.what == LIST_FAILED) {
                // On a failed request, the failure text itself is shown to the user.
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money);
        getWindow().setBackgroundDrawable(null);
        // Must run before requestHttp so the reply has a handler to reach.
        setHandler(mHandler);
        LinearLayout llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_curr)).setText(R.string.money_title);
        ((TextView) findViewById(R.id.tv_money_coin)).setText(UserUtil.getCoin(mContext));
        listView = (ListView) findViewById(R.id.lv_money);
        // Only the list is filled from this reply; the balance text above keeps the stored value.
        requestHttp(Urls.METHOD_MY_MONEY, new HashMap<String, String>(), false, null, LIST_SUCCESS, LIST_FAILED);
    }
}
