/*
 * Syncs the data dictionary and the province and city lists into the system database at startup,
 * then opens the home screen. The requests run one after the other. onCreate asks for the
 * dictionary only when a network is available, and the dictionary handler asks for the city list
 * only after saving its rows. replaceAll clears each table before writing the server's rows. A
 * failure reply, a non-zero code or an exception ends the chain with toMain, so the home screen is
 * reached on every path, and tables not yet replaced keep their earlier rows.
 */
package com.bratavik.hyr.nmanager.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.framework.swordfish.util.NetWorkDetectionUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.common.entity.DictModel;
import com.bratavik.hyr.nmanager.common.entity.Province;
import com.bratavik.hyr.nmanager.common.entity.TypeModel;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 启动页：把数据字典（DictModel，其中的车型另存为 TypeModel）和省市（Province、City）同步到系统库，
 * 替换原有数据，然后进入首页。离线或同步失败时直接进入首页，使用库中已有的数据。
 */
public class SplashActivity extends BaseActivity {
    private static final int DICT_SUCCESS = 0;
    private static final int DICT_FAILED = 1;
    private static final int CITY_SUCCESS = 2;
    private static final int CITY_FAILED = 3;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DICT_SUCCESS) {
                try {
                    // getResult throws on a non-zero code. The catch then goes straight to the
                    // home screen without sending the city request.
                    JSONArray result = getResult(msg);
                    List<DictModel> dicts = new ArrayList<DictModel>();
                    List<TypeModel> types = new ArrayList<TypeModel>();
                    for (int i = 0; i < result.length(); i++) {
                        String row = result.getString(i);
                        DictModel dict = new Gson().fromJson(row, DictModel.class);
                        dicts.add(dict);
                        // Each row is parsed twice: always as a DictModel, and also as a TypeModel
                        // when its type is the carriage type. The TypeModel table therefore holds
                        // a subset of the dictionary.
                        if (Constants.DICT_TYPE_CARRIAGE.equals(dict.getType())) {
                            types.add(new Gson().fromJson(row, TypeModel.class));
                        }
                    }
                    // The dictionary tables are written before the city request is sent, so a
                    // later city failure still leaves the new dictionary in place.
                    replaceAll(DictModel.class, dicts);
                    replaceAll(TypeModel.class, types);
                    requestHttp(Urls.METHOD_SYNC_CITY_LIST, new HashMap<String, String>(), true, null,
                            CITY_SUCCESS, CITY_FAILED);
                } catch (Exception e) {
                    e.printStackTrace();
                    toMain();
                }
            } else if (msg.what == CITY_SUCCESS) {
                try {
                    JSONArray result = getResult(msg);
                    List<Province> provinces = new ArrayList<Province>();
                    List<City> cities = new ArrayList<City>();
                    for (int i = 0; i < result.length(); i++) {
                        String row = result.getString(i);
                        // type 1 is a province, 2 a city
                        if ("1".equals(result.getJSONObject(i).optString("type"))) {
                            provinces.add(new Gson().fromJson(row, Province.class));
                        } else {
                            cities.add(new Gson().fromJson(row, City.class));
                        }
                    }
                    replaceAll(Province.class, provinces);
                    replaceAll(City.class, cities);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the home screen opens whether or not the city rows were
                // saved.
                toMain();
            } else {
                // Covers DICT_FAILED, CITY_FAILED and any other code: the sync is skipped and the
                // existing tables are used.
                toMain();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setBackgroundDrawable(null);
        setHandler(mHandler);
        // When offline, no request is made and the home screen opens at once.
        if (NetWorkDetectionUtils.checkNetworkAvailable(this)) {
            requestHttp(Urls.METHOD_SYNC_DICT_LIST, new HashMap<String, String>(), true, null,
                    DICT_SUCCESS, DICT_FAILED);
        } else {
            toMain();
        }
    }

    /**
     * data.result of a reply with code 0; throws for any other reply.
     */
    private JSONArray getResult(Message msg) throws Exception {
        // Parses the response string that the request layer put in the message bundle.
        JSONObject jsonObject = new JSONObject(msg.getData().getString("response"));
        if (jsonObject.getInt("code") != 0) {
            throw new IllegalStateException(jsonObject.getString("message"));
        }
        return jsonObject.getJSONObject("data").getJSONArray("result");
    }

    private void replaceAll(Class<?> type, List<?> rows) throws DbException {
        DbUtils db = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        // Clears the table before saving, so the table ends up holding the server's rows rather
        // than a merge with the old ones.
        db.deleteAll(type);
        db.saveOrUpdateAll(rows);
    }

    private void toMain() {
        startActivity(new Intent(mContext, MainActivity.class));
        // Closes the splash screen so Back from the home screen does not return to it.
        finish();
    }
}
