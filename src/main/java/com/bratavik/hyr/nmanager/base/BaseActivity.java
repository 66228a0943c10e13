package com.bratavik.hyr.nmanager.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.baidu.android.pushservice.PushManager;
import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.framework.swordfish.exception.DbException;
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.DictModel;
import com.bratavik.hyr.nmanager.common.utility.HttpUtil;
import com.bratavik.hyr.nmanager.common.utility.ThreadUtil;
import com.bratavik.hyr.nmanager.common.utility.ToastUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 所有页面的基类：服务器请求、提示、本地数据库、选图与裁剪、朗读、短信
 */
public class BaseActivity extends Activity {

    protected Context mContext;
    /** 分页列表的当前页，从 0 开始 */
    protected int page = 0;
    /** 百度推送是否已启动：整个应用只启动一次 */
    public static boolean isStartPush = false;

    private Handler mHandler;
    private TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        if (!isStartPush) {
            isStartPush = true;
            // 0: log in to the push service with the app's API key.
            PushManager.startWork(getApplicationContext(), 0, Constants.APP_KEY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * The handler that receives the replies of requestHttp.
     */
    protected void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sends method with params to the server on a worker thread. The reply body reaches the
     * handler given to setHandler as message data "response" under successWhat; no connection or
     * a status other than 200 arrives under failedWhat. host null means Urls.getMopHostUrl().
     */
    protected void requestHttp(String method, Map<String, String> params, boolean beforeLogin,
                               String host, final int successWhat, final int failedWhat) {
        final String url = host == null ? Urls.getMopHostUrl() : host;
        final Map<String, String> request = HttpUtil.protocolParams(mContext, method, params, beforeLogin);
        final Handler handler = mHandler;
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                HttpUtil.request(url, request, handler, successWhat, failedWhat);
            }
        });
    }

    public void showToast(String text) {
        ToastUtil.show(text);
    }

    public void showLong(String text) {
        ToastUtil.showLong(mContext, text);
    }

    public boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public void hideInputSoft() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showInputSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The dictionary rows of that type in xnum order, or null when there are none.
     */
    public List<DictModel> getDict(String type) {
        try {
            List<DictModel> list = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS)
                    .findAll(Selector.from(DictModel.class).where("type", "=", type).orderBy("xnum"));
            return list.isEmpty() ? null : list;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveOrUpdate(Object entity) {
        try {
            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdate(entity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void saveOrUpdateAll(List<?> entities) {
        try {
            DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).saveOrUpdateAll(entities);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public <T> T findById(Class<T> entityType, Object id) {
        try {
            return DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findById(entityType, id);
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Offers the camera or the gallery. Without crop, a photo comes back under request code 0 as
     * APP_IMAGE_PATH/image.jpg and a picked picture under 1; with crop, both come back under 2
     * (a photo without data is the file named by "tempName" in the "temp" preferences).
     */
    public void showPicturePicker(final Context context, final boolean isCrop) {
        new AlertDialog.Builder(context).setTitle("图片来源")
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            String name = "image.jpg";
                            if (isCrop) {
                                name = "temp_" + System.currentTimeMillis() + ".jpg";
                                getSharedPreferences("temp", MODE_MULTI_PROCESS).edit()
                                        .putString("tempName", name).commit();
                            }
                            new File(Constants.APP_IMAGE_PATH).mkdirs();
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(new File(Constants.APP_IMAGE_PATH, name)));
                            startActivityForResult(intent, isCrop ? 2 : 0);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, isCrop ? 2 : 1);
                        }
                    }
                }).show();
    }

    /**
     * Asks the system's crop screen for a width x height picture; it comes back under
     * requestCode.
     */
    public void cropImage(Uri uri, int width, int height, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Reads text aloud with the system's text-to-speech.
     */
    public void speak(final String text) {
        if (tts == null) {
            tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak");
                    }
                }
            });
        } else {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speak");
        }
    }

    /**
     * Opens the SMS app with message written to phone.
     */
    public void sendSms(String phone, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", message);
        startActivity(intent);
    }

    /**
     * The title bar's back (android:onClick of ll_title_pre).
     */
    public void onBack(View view) {
        finish();
    }
}
