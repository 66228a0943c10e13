/*
 * Lets the user pick a vehicle type and then one of that type's lengths, and hands both back to
 * the caller as an activity result. onCreate first loads every TypeModel row and the
 * "hyr_truck.carriage_length" dictionary, then builds the lists from that data. Tapping a type
 * fills the second list with lengths resolved from the type's node ids through lengthMap. Tapping
 * a length sets RESULT_OK with typeId, typeValue, lengthId and lengthValue extras and finishes.
 */
package com.bratavik.hyr.nmanager.offer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.DictModel;
import com.bratavik.hyr.nmanager.common.entity.TypeModel;
import com.bratavik.hyr.nmanager.common.utility.StringUtil;
import com.bratavik.hyr.nmanager.offer.adapter.SubAdapter;
import com.bratavik.hyr.nmanager.offer.adapter.TypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectTypeActivity extends BaseActivity{

    private ListView listView,subListView;
    private TextView tvCurr;
    private LinearLayout llPre,llConfirm;
    private ImageView ivNext;
    private TypeAdapter typeAdapter;
    private SubAdapter subAdapter;

    private List<TypeModel> typeList = null;
    private List<DictModel> lengthList = null;
    private List<DictModel> selectLengthList = null;
    /**
     * Index of every loaded length by id. getLength fills it and getTypeLength reads it to turn a
     * type's node ids into DictModel entries.
     */
    private Map<String,DictModel> lengthMap = new HashMap<String,DictModel>();

    /**
     * Current picks. type is set on each type tap, and length is reset on each type tap so a
     * length from the previously tapped type is never returned.
     */
    private TypeModel type = null;
    private DictModel length = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_type);
        getWindow().setBackgroundDrawable(null);

        // initData must run before initListView, since the type adapter is built from typeList.
        initView();
        initData();
        initListView();
    }

    private void initView(){

        llPre = (LinearLayout)findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);

        tvCurr  = (TextView)findViewById(R.id.tv_title_curr) ;
        tvCurr.setText(R.string.select_type);

        ivNext = (ImageView)findViewById(R.id.iv_title_next);
        ivNext.setVisibility(View.GONE);
        ivNext.setImageResource(R.drawable.icon_confirm);

        llConfirm = (LinearLayout)findViewById(R.id.ll_title_next);
        // The confirm button starts hidden. Its handler returns the same four extras as a length
        // tap, or shows a toast while no length has been chosen.
        llConfirm.setVisibility(View.GONE);
        llConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(length != null) {
                    Intent intent = new Intent();
                    intent.putExtra("typeId", type.getId());
                    intent.putExtra("typeValue", type.getValue());
                    intent.putExtra("lengthId", length.getId());
                    intent.putExtra("lengthValue", length.getValue());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }else{
                    showToast("请选择车长");
                }
            }
        });
    }

    private void initListView(){
        typeAdapter = new TypeAdapter(this,typeList);
        listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(typeAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetInvalidated makes the list redraw every row, which moves the
                // highlight from the old row to the tapped one.
                typeAdapter.setSelectedPosition(position);
                typeAdapter.notifyDataSetInvalidated();

                length = null;
                type = typeList.get(position);
                selectLengthList = getTypeLength(type.getNodeids());
                // A fresh SubAdapter is built on each type tap, so its selection starts at -1
                // (none) for every new type.
                subAdapter = new SubAdapter(getApplicationContext(),selectLengthList);
                subListView.setAdapter(subAdapter);
                subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        subAdapter.setSelectedPosition(position);
                        subAdapter.notifyDataSetInvalidated();
                        // An entry is null when a node id had no match in lengthMap, which is why
                        // the null check below is needed.
                        length = selectLengthList.get(position);
                        if(length != null) {
                            Intent intent = new Intent();
                            intent.putExtra("typeId", type.getId());
                            intent.putExtra("typeValue", type.getValue());
                            intent.putExtra("lengthId", length.getId());
                            intent.putExtra("lengthValue", length.getValue());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }else{
                            showToast("请选择车长");
                        }
                    }
                });
            }
        });

        // This is assigned after the listener is attached. That works because the listener only
        // reads subListView when a row is tapped, and by then this line has run.
        subListView = (ListView)findViewById(R.id.subListView);
    }

    private void initData(){
        typeList = getType();
        lengthList = getLength();
    }

    /**
     * Returns null when the query throws DbException, after printing the stack trace, and
     * TypeAdapter then receives that null list.
     */
    private List<TypeModel> getType(){
        List<TypeModel> typeModelList = null;
        try {
            typeModelList = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS).findAll(TypeModel.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return typeModelList;
    }

    /**
     * Never returns null: a missing dictionary becomes an empty list, and otherwise each entry is
     * also indexed in lengthMap by its id.
     */
    private List<DictModel> getLength(){
        List<DictModel> list = getDict("hyr_truck.carriage_length");
        if(list == null){
            list = new ArrayList<DictModel>();
        }else{
            for(DictModel model : list){
                lengthMap.put(model.getId(),model);
            }
        }
        return list;
    }

    /**
     * Splits node on commas with StringUtil and maps each id through lengthMap, keeping order. For
     * example, node "2,4" yields [lengthMap.get("2"), lengthMap.get("4")], with null standing in
     * for any id not in the map.
     */
    private List<DictModel> getTypeLength(String node){
        List<DictModel> mLength = new ArrayList<>();
        if(lengthList != null){
            List<String> ids = StringUtil.splitStr2List(node, ",");
            for(String id : ids){
                mLength.add(lengthMap.get(id));
            }
        }
        return mLength;
    }
}
