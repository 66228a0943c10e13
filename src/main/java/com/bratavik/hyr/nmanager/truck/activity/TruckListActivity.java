/*
 * Lists trucks near the device's current position in a pull-to-refresh list. Building the view
 * sends the first nearby request, and a pull from either end sends another. Each reply is handled
 * in mHandler, which ends the refresh and replaces the rows in mList that the adapter shows. A row
 * tap opens the detail screen with that truck's uid. When no position is stored, no request is
 * sent and only a message is shown.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.truck.adapter.TruckAdapter;
import com.bratavik.hyr.nmanager.truck.entity.Truck;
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

/**
 * Screen listing trucks near the current position. The nearby request is sent while the view is
 * being built, and its reply fills the rows.
 */
public class TruckListActivity extends BaseActivity {

    /**
     * Message codes handed to requestHttp for a reply and for a failure, and matched against
     * msg.what in mHandler.
     */
    private static final int TRUCK_GET_SUCCESS = 0;
    private static final int TRUCK_GET_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private LinearLayout llNext;
    private ImageView ivNext;

    private TruckAdapter mAdapter;
    private List<Truck> mList;
    private PullToRefreshListView mListView;

    /**
     * Created without a looper argument while the activity's fields are set up, so it runs on the
     * main thread. Both branches end the pull-to-refresh first, so even a reply that fails to
     * parse leaves the list usable.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == TRUCK_GET_SUCCESS) {
                mListView.onRefreshComplete();
                String response = msg.getData().getString("response");
                // The raw reply text is shown as a toast before it is parsed.
                showToast(response);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    int code = responseJson.getInt("code");
                    // A non-zero code leaves the current rows alone and shows the server's
                    // message.
                    if (code != 0) {
                        showToast(responseJson.getString("message"));
                    } else {
                        // The trucks of the reply replace the rows.
                        mList.clear();
                        // The result field holds the trucks as a JSON string, which Gson turns
                        // into a list through the TypeToken. A JSONException from a missing key is
                        // only printed.
                        mList.addAll(new Gson().<List<Truck>>fromJson(responseJson.getJSONObject("data")
                                .getString("result"), new TypeToken<List<Truck>>() {
                        }.getType()));
                        // The adapter gets the same list instance that the click listener reads,
                        // so row positions and list entries stay in step.
                        mAdapter.setData(mList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (msg.what == TRUCK_GET_FAILED) {
                mListView.onRefreshComplete();
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_truck_list);
        getWindow().setBackgroundDrawable(null);

        // Registered before initView, because initView sends the first request through getData.
        setHandler(mHandler);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.nearby_title);

        llNext = (LinearLayout) findViewById(R.id.ll_title_next);
        llNext.setVisibility(View.VISIBLE);
        llNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        ivNext = (ImageView) findViewById(R.id.iv_title_next);
        ivNext.setImageResource(R.drawable.icon_select);

        mAdapter = new TruckAdapter(this);
        mListView = (PullToRefreshListView) findViewById(R.id.lv_nearby);
        // BOTH lets a pull from the top or from the bottom start a refresh.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Either pull loads the nearby trucks again; the reply ends the refresh.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getDataFromNetwork();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(TruckListActivity.this, TruckDetailActivity.class);
                // List positions are one ahead of mList indexes.
                intent.putExtra("uid", mList.get(position - 1).getUid());
                startActivity(intent);
            }

        });
        mListView.setAdapter(mAdapter);
        // mListView must already be set here, because getDataFromNetwork ends its refresh when no
        // position is known. mList takes the empty list that the first reply later clears and
        // fills.
        mList = getData();
        mAdapter.setData(mList);
    }

    /**
     * Returns an empty list, which the reply of the nearby request started here fills.
     */
    public List<Truck> getData() {
        // This local list shadows the field; it becomes the field only through the caller's
        // assignment.
        List<Truck> mList = new ArrayList<Truck>();
        getDataFromNetwork();
        return mList;
    }

    public void getDataFromNetwork() {  
        BDLocation location = HyrApplication.hyrApp.getCurrLocation();
        // Without a stored position nothing is sent, so the refresh is ended here, since no reply
        // will come to end it.
        if (location == null) {
            showToast("无法获取当前位置");
            mListView.onRefreshComplete();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            // Latitude and longitude are sent as decimal strings made by string concatenation.
            params.put("lat", location.getLatitude() + "");
            params.put("lng", location.getLongitude() + "");
            requestHttp("hyr.mobile.truckGetByLatLngForCityDriver", params, false, null, TRUCK_GET_SUCCESS, TRUCK_GET_FAILED);
        }
    }
}
