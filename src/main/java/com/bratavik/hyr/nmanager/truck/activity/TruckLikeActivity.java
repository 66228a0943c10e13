/*
 * Lists the user's trucks page by page and links each one to its detail screen. Every onResume
 * reloads from page zero, while a click on the footer asks for the next page. getDataFromNetwork
 * sends pageNo as page plus one, with 20 trucks per page and trucktype 1. The handler either
 * replaces mList on a reload or appends to it when isMore is set. It rolls page back by one when a
 * more-load fails or returns nothing, so the next click asks for the same page again.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.truck.adapter.LikeAdapter;
import com.bratavik.hyr.nmanager.truck.entity.Truck;
import com.bratavik.hyr.nmanager.widget.loading.CustomClipLoading;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TruckLikeActivity extends BaseActivity {

    private static final int TRUCK_GET_SUCCESS = 0;
    /**
     * These are the two what values given to requestHttp; handleMessage branches on them.
     */
    private static final int TRUCK_GET_FAILED = 1;

    // 顶部
    private LinearLayout llPre, llNext;
    private TextView tvCurr, tvNext;

    // 中部
    private LinearLayout llPost;

    private CustomClipLoading customClipLoading;

    private LinearLayout footerView;
    private PullToRefreshListView mListView;
    private LikeAdapter mAdapter;

    /**
     * The adapter shows this one list object: a reload clears it, a more-load appends to it, and
     * item clicks index into it.
     */
    private List<Truck> mList = new ArrayList<Truck>();
    /**
     * True only while a footer-triggered page load is waiting; it makes the handler append instead
     * of replace, and every handler branch clears it.
     */
    private boolean isMore = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String response;
            if (msg.what == TRUCK_GET_SUCCESS) {
                // The spinner is hidden after success and after failure alike.
                customClipLoading.setVisibility(View.GONE);
                response = msg.getData().getString("response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String result = data.getString("result");
                        List<Truck> truckList = null;
                        // A result of exactly "[]" skips Gson and leaves truckList null, which is
                        // then handled the same way as an empty page.
                        if (!"[]".equals(result)) {
                            truckList = new Gson().fromJson(result,
                                    new TypeToken<List<Truck>>() {
                                    }.getType());
                        }

                        // Example: with page at 1, a footer click raises it to 2 and requests
                        // pageNo 3; if no trucks come back, page drops to 1, so the next click
                        // requests pageNo 3 again.
                        if (isMore) {
                            isMore = false;
                            if (truckList == null || truckList.size() == 0) {
                                page--;
                            }
                        } else {
                            // A reload replaces the whole list, so rows from earlier pages are
                            // dropped before the new page is added.
                            mList.clear();
                        }

                        if (truckList == null || truckList.size() == 0) {
                            // The same toast appears for a reload that finds no trucks, and in
                            // that case the list stays empty.
                            TruckLikeActivity.this.showToast("没有更多");
                        } else {
                            mList.addAll(truckList);
                        }

                        // 刷新数据
                        mAdapter.setData(mList);
                    } else {
                        TruckLikeActivity.this.showToast(jsonObject.getString("message"));
                        // A non-zero code rolls back a more-load in the same way an empty page
                        // does.
                        if (isMore) {
                            isMore = false;
                            page--;
                        }
                    }
                } catch (JSONException e) {
                    // A body that does not parse also undoes the footer's page increment, so the
                    // next footer click asks for the same page.
                    e.printStackTrace();
                    if (isMore) {
                        page--;
                        isMore = false;
                    }
                }
            } else if (msg.what == TRUCK_GET_FAILED) {
                customClipLoading.setVisibility(View.GONE);
                response = msg.getData().getString("response");
                // A failed request undoes a more-load's page increment without showing a toast.
                if (isMore) {
                    page--;
                    isMore = false;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_list);
        // 去除底层背景
        getWindow().setBackgroundDrawable(null);
        // Registered before any request is made; the first request is sent from onResume.
        setHandler(mHandler);
        // 初始化布局
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 获取车辆列表，刷新列表
        if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
            // The reload replaces the list, so it starts again from the first page.
            page = 0;
            getDataFromNetwork();
        } else {
            showToast("请联网后再试");
        }
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // 上部
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.nearby_title);

        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        llNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, TruckAddActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TruckLikeActivity.this.startActivity(it);
            }
        });

        tvNext = (TextView) findViewById(R.id.tv_title_next);
        tvNext.setVisibility(View.VISIBLE);
        tvNext.setText("添加");

        customClipLoading = (CustomClipLoading) findViewById(R.id.progress_bar);

        // 中部
        llPost = (LinearLayout) findViewById(R.id.ll_like_post);
        llPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, PostActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("flag", 1);
                startActivity(it);
            }
        });

        // The footer is inflated with no parent and serves as the "more" row; it is the only way
        // to load further pages.
        footerView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.item_more, null);
        footerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customClipLoading.setVisibility(View.VISIBLE);
                // page is advanced before the request so that getDataFromNetwork sends the next
                // pageNo, and isMore marks the reply as an append.
                page++;
                isMore = true;
                getDataFromNetwork();
            }
        });

        mAdapter = new LikeAdapter(this);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_nearby);
        // Pull gestures are turned off; paging happens only through the footer row.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // The footer is added before setAdapter because older ListView implementations only accept
        // footers added before an adapter is set.
        mListView.getRefreshableView().addFooterView(footerView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(mContext, TruckDetailNewActivity.class);
                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Click positions are offset by one from mList, so the row at position 1 maps to
                // mList.get(0).
                it.putExtra("uid", mList.get(position - 1).getUid());
                it.putExtra("id", mList.get(position - 1).getId());
                it.putExtra("truckid", mList.get(position - 1).getTruckid());
                startActivity(it);
            }
        });
        mListView.setAdapter(mAdapter);
        // The adapter is handed the same list object that the handler later clears and extends.
        mAdapter.setData(mList);
    }

    /**
     * 获取数据
     */
    public void getDataFromNetwork() {
        Map<String, String> map = new HashMap<String, String>();
        // page counts from zero while the server's pageNo counts from one: page 0 sends pageNo 1,
        // page 2 sends pageNo 3.
        map.put("pageNo", (page + 1) + "");
        map.put("pageSize", "20");
        map.put("trucktype", "1");
        requestHttp("hyr.mobile.truckList", map, false, null, TRUCK_GET_SUCCESS,
                TRUCK_GET_FAILED);
    }
}
