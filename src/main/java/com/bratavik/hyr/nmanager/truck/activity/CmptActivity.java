/*
 * Complaint screen that shows the complaint types from the dictionary in a grid, lets the user
 * pick one, and sends it with a free-text remark. onCreate reads the user id and name from the
 * launching intent, hands mHandler to the base activity and builds the views. A tap on the grid
 * keeps complaint_id in step with the adapter's selected position. submit passes SUBMIT_SUCCESS
 * and SUBMIT_FAILED to requestHttp, and mHandler branches on those same two codes, reading the
 * reply text under the "response" key.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.entity.DictModel;
import com.bratavik.hyr.nmanager.truck.adapter.CmptAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CmptActivity extends BaseActivity {
    private static final int SUBMIT_SUCCESS = 0;
    private static final int SUBMIT_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private EditText etName;
    private EditText etContent;
    private TextView tvSubmit;

    private GridView mGridView;
    private CmptAdapter mAdapter;
    private List<DictModel> mList = null;

    private String userId;
    private String userName;
    /**
     * Starts empty. It becomes the first type's id once the dictionary loads, then the id of each
     * tapped type.
     */
    private String complaint_id = "";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A success message still needs code 0 inside the JSON body. Any other code shows the
            // server's message field and keeps the screen open, so the user can send again.
            if (msg.what == SUBMIT_SUCCESS) {
                String response = msg.getData().getString("response");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        showToast("投诉成功");
                        finish();
                    } else {
                        showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only logged, and the user sees no toast.
                    e.printStackTrace();
                }
            } else if (msg.what == SUBMIT_FAILED) {
                // On failure the text under "response" is shown as the toast unchanged.
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cmpt);
        getWindow().setBackgroundDrawable(null);

        // A missing extra leaves the field null. The name only fills the read-only display field,
        // while the id is sent as userid.
        userId = getIntent().getStringExtra("id");
        userName = getIntent().getStringExtra("name");
        // Registered before initView wires the submit button, so the handler is already set by the
        // time any request can start.
        setHandler(mHandler);
        initView();
    }

    /**
     * Only delegates to the base class, so key handling is unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.complaint_title);

        etName = (EditText) findViewById(R.id.et_complaint_name);
        etName.setText(userName);

        mList = getDict("hyr_complaint.complaint_type");
        if (mList != null) {
            // The first type is preselected here to match setSelectedPosition(0) below. A submit
            // without tapping therefore sends the first type's id.
            complaint_id = mList.get(0).getId();
        }

        mAdapter = new CmptAdapter(this);
        mGridView = (GridView) findViewById(R.id.gv_cmpt);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mAdapter.setSelectedPosition(position);
                mAdapter.notifyDataSetChanged();

                // The grid position indexes straight into mList, because that same list is handed
                // to the adapter by setData. For example, tapping the third cell sends
                // mList.get(2)'s id.
                complaint_id = mList.get(position).getId();
            }
        });
        // Index 0 here must stay the same as the entry used for complaint_id above, or the
        // highlighted cell and the sent id would differ.
        mAdapter.setSelectedPosition(0);
        mAdapter.setData(mList);

        etContent = (EditText) findViewById(R.id.et_content);

        tvSubmit = (TextView) findViewById(R.id.tv_complaint_submit);
        tvSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        // goods_id is read from the intent each time submit runs rather than stored in onCreate.
        params.put("goods_id", getIntent().getStringExtra("goods_id"));
        params.put("complaint_id", complaint_id);
        // The remark is trimmed, and an empty remark is still sent as an empty string.
        params.put("remark", etContent.getText().toString().trim());

        requestHttp("hyr.mobile.complaintSave", params, false, null,
                SUBMIT_SUCCESS, SUBMIT_FAILED);
    }

}
