/*
 * Complaint screen whose six reason rows act as independent check boxes. Each row's ImageView tag
 * holds 0 or 1 as its checked state. The first four rows also add or remove a dictionary id in
 * complaints, under the keys "one" to "four". Rows five and six keep only their icon and tag
 * state. initView reads dictionary entries 0 to 3, so the complaint-type list must hold at least
 * four entries. submit joins the map's ids with commas and posts them with the user id, goods id
 * and remark, and mHandler handles the reply.
 */
package com.bratavik.hyr.nmanager.truck.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.entity.DictModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintActivity extends BaseActivity {

    private static final int SUBMIT_SUCCESS = 0;
    private static final int SUBMIT_FAILED = 1;

    private LinearLayout llPre;
    private TextView tvCurr;
    private EditText etName;
    private LinearLayout llOne;
    private TextView tvOne;
    private ImageView ivOne;
    private LinearLayout llTwo;
    private TextView tvTwo;
    private ImageView ivTwo;
    private LinearLayout llThree;
    private TextView tvThree;
    private ImageView ivThree;
    private LinearLayout llFour;
    private TextView tvFour;
    private ImageView ivFour;
    private LinearLayout llFive;
    private ImageView ivFive;
    private LinearLayout llSix;
    private ImageView ivSix;
    private EditText etContent;
    private TextView tvSubmit;

    private String userId;
    private String userName;

    /**
     * Keyed by row name, so unchecking a row removes exactly that row's id. HashMap iteration has
     * no fixed order, so the joined ids can come out in any order.
     */
    private Map<String, String> complaints = new HashMap<String, String>();
    private List<DictModel> complaintList = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SUBMIT_SUCCESS) {
                String response = msg.getData().getString("response");
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    // Code 0 in the body closes the screen. Any other code shows the whole raw
                    // response string, not just a message field.
                    if (code == 0) {
                        showToast("投诉成功");
                        finish();
                    } else {
                        showToast(response);
                    }

                } catch (JSONException e) {
                    // A reply that is not valid JSON is only logged, and no toast appears.
                    e.printStackTrace();
                }
            } else if (msg.what == SUBMIT_FAILED) {
                String response = msg.getData().getString("response");
                showToast(response);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);
        getWindow().setBackgroundDrawable(null);

        userId = getIntent().getStringExtra("id");
        userName = getIntent().getStringExtra("name");
        setHandler(mHandler);
        initView();
    }

    private void initView() {
        llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr = (TextView) findViewById(R.id.tv_title_curr);
        tvCurr.setText(R.string.complaint_title);

        etName = (EditText) findViewById(R.id.et_complaint_name);
        etName.setText(userName);

        complaintList = getDict("hyr_complaint.complaint_type");
        // Without the complaint types the rows have no reasons, so the screen closes.
        if (complaintList == null) {
            showToast("投诉类型加载失败");
            finish();
            return;
        }
        // Row one starts checked (tag 1 below), so its id is put in the map up front to match the
        // drawn state.
        complaints.put("one", complaintList.get(0).getId());

        llOne = (LinearLayout) findViewById(R.id.ll_reason_one);
        llOne.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setTag receives int literals, which box to Integer. toString and valueOf turn
                // the tag back into the 0 or 1 state.
                int status = Integer.valueOf(ivOne.getTag().toString());
                if (status == 0) {
                    ivOne.setImageResource(R.drawable.icon_radio_selected);
                    ivOne.setTag(1);

                    complaints.put("one", complaintList.get(0).getId());
                } else {
                    ivOne.setImageResource(R.drawable.icon_radio_normal);
                    ivOne.setTag(0);

                    complaints.remove("one");
                }
            }
        });
        // The row listener above reads ivOne, which is assigned only here. This works because
        // clicks are delivered only after initView has returned.
        ivOne = (ImageView) findViewById(R.id.iv_reason_one);
        // Row one starts checked. Rows two to six start at 0.
        ivOne.setTag(1);
        tvOne = (TextView) findViewById(R.id.tv_reason_one);
        tvOne.setText(complaintList.get(0).getValue());

        llTwo = (LinearLayout) findViewById(R.id.ll_reason_two);
        llTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = Integer.valueOf(ivTwo.getTag().toString());
                if (status == 0) {
                    ivTwo.setImageResource(R.drawable.icon_radio_selected);
                    ivTwo.setTag(1);

                    // Row two maps to dictionary index 1. Rows three and four follow with indexes
                    // 2 and 3.
                    complaints.put("two", complaintList.get(1).getId());
                } else {
                    ivTwo.setImageResource(R.drawable.icon_radio_normal);
                    ivTwo.setTag(0);

                    complaints.remove("two");
                }
            }
        });
        ivTwo = (ImageView) findViewById(R.id.iv_reason_two);
        ivTwo.setTag(0);
        tvTwo = (TextView) findViewById(R.id.tv_reason_two);
        // tvTwo, tvThree and tvFour take their labels from dictionary entries 1 to 3, the same
        // entries whose ids the rows add.
        tvTwo.setText(complaintList.get(1).getValue());

        llThree = (LinearLayout) findViewById(R.id.ll_reason_three);
        llThree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = Integer.valueOf(ivThree.getTag().toString());
                if (status == 0) {
                    ivThree.setImageResource(R.drawable.icon_radio_selected);
                    ivThree.setTag(1);

                    complaints.put("three", complaintList.get(2).getId());
                } else {
                    ivThree.setImageResource(R.drawable.icon_radio_normal);
                    ivThree.setTag(0);

                    complaints.remove("three");
                }
            }
        });
        ivThree = (ImageView) findViewById(R.id.iv_reason_three);
        ivThree.setTag(0);
        tvThree = (TextView) findViewById(R.id.tv_reason_three);
        tvThree.setText(complaintList.get(2).getValue());

        llFour = (LinearLayout) findViewById(R.id.ll_reason_four);
        llFour.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = Integer.valueOf(ivFour.getTag().toString());
                if (status == 0) {
                    ivFour.setImageResource(R.drawable.icon_radio_selected);
                    ivFour.setTag(1);

                    complaints.put("four", complaintList.get(3).getId());
                } else {
                    ivFour.setImageResource(R.drawable.icon_radio_normal);
                    ivFour.setTag(0);

                    complaints.remove("four");
                }
            }
        });
        ivFour = (ImageView) findViewById(R.id.iv_reason_four);
        ivFour.setTag(0);
        tvFour = (TextView) findViewById(R.id.tv_reason_four);
        tvFour.setText(complaintList.get(3).getValue());

        llFive = (LinearLayout) findViewById(R.id.ll_reason_five);
        llFive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = Integer.valueOf(ivFive.getTag().toString());
                // Toggling row five, like row six, changes only the icon and tag. Nothing goes
                // into complaints, so these rows do not affect the request.
                if (status == 0) {
                    ivFive.setImageResource(R.drawable.icon_radio_selected);
                    ivFive.setTag(1);
                } else {
                    ivFive.setImageResource(R.drawable.icon_radio_normal);
                    ivFive.setTag(0);
                }
            }
        });
        ivFive = (ImageView) findViewById(R.id.iv_reason_five);
        ivFive.setTag(0);

        llSix = (LinearLayout) findViewById(R.id.ll_reason_six);
        llSix.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int status = Integer.valueOf(ivSix.getTag().toString());
                if (status == 0) {
                    ivSix.setImageResource(R.drawable.icon_radio_selected);
                    ivSix.setTag(1);
                } else {
                    ivSix.setImageResource(R.drawable.icon_radio_normal);
                    ivSix.setTag(0);
                }
            }
        });
        ivSix = (ImageView) findViewById(R.id.iv_reason_six);
        ivSix.setTag(0);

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
        params.put("goods_id", getIntent().getStringExtra("goods_id"));
        // With rows one and three checked, two ids are sent as one comma-joined string in the
        // map's order. With no row checked, an empty string is sent.
        params.put("complaint_id", getComplaintString(complaints));
        params.put("remark", etContent.getText().toString().trim());

        requestHttp("hyr.mobile.complaintSave", params, false, null,
                SUBMIT_SUCCESS, SUBMIT_FAILED);

    }

    private String getComplaintString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        // Only the map's values are joined, so the row keys never reach the server.
        for (String id : map.values()) {
            // For example, ids "12" and "7" build "12,7," and the step below trims it to "12,7".
            sb.append(id + ",");
        }
        // drop the trailing comma, if any reason was selected
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

}
