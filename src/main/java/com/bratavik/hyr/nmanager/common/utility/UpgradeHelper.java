/*
 * Checks the server for a newer app version, then offers it, downloads it and opens the installer.
 * checkVersion builds the request on the caller's thread and sends it from the shared ThreadUtil
 * pool. HttpUtil posts the reply back to mHandler as CHECK_SUCCESS or CHECK_FAILED. A newer
 * versionCode shows a dialog, and its confirm button calls download, which writes to
 * Constants.APK_FILE_PATH on the pool and reports DOWNLOAD_SUCCESS or DOWNLOAD_FAILED. The silent
 * flag only mutes the outcomes of the check; a download failure shows its toast either way.
 */
package com.bratavik.hyr.nmanager.common.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.constant.Urls;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本升级：向服务器查询最新版本，比本机新时提示下载，下载完成后打开安装界面。
 * silent 为 true 时（首页的自动检查）只在有新版本时出声。
 */
public class UpgradeHelper {
    private static final int CHECK_SUCCESS = 0;
    private static final int CHECK_FAILED = 1;
    private static final int DOWNLOAD_SUCCESS = 2;
    private static final int DOWNLOAD_FAILED = 3;

    private Context mContext;
    private boolean silent;
    private String host;

    /**
     * Bound to the main looper, so dialogs, toasts and startActivity run on the UI thread even
     * though the check and the download post from pool threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHECK_SUCCESS) {
                try {
                    // The reply text comes in the message bundle under response. A parse error, a
                    // missing field or a failed package lookup ends in the catch, and nothing is
                    // shown.
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("response"));
                    if (jsonObject.getInt("code") == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        int versionCode = mContext.getPackageManager()
                                .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                        // Only a strictly larger server versionCode offers an update. For example,
                        // server 12 against installed 12 counts as up to date.
                        if (data.getInt("versionCode") > versionCode) {
                            offer(data);
                        } else if (!silent) {
                            ToastUtil.show("已是最新版本");
                        }
                    } else if (!silent) {
                        ToastUtil.show(jsonObject.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == CHECK_FAILED) {
                if (!silent) {
                    ToastUtil.show(msg.getData().getString("response"));
                }
            } else if (msg.what == DOWNLOAD_SUCCESS) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the same path that download wrote to. FLAG_ACTIVITY_NEW_TASK lets the
                // installer start even when mContext is not an activity.
                intent.setDataAndType(Uri.fromFile(new File(Constants.APK_FILE_PATH)),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if (msg.what == DOWNLOAD_FAILED) {
                ToastUtil.show("下载失败，请稍后再试");
            }
        }
    };

    /**
     * host null means Urls.getMopHostUrl().
     */
    public UpgradeHelper(Context context, boolean silent, String host) {
        this.mContext = context;
        this.silent = silent;
        this.host = host;
    }

    public void checkVersion() {
        final String url = host == null ? Urls.getMopHostUrl() : host;
        Map<String, String> params = new HashMap<String, String>();
        params.put("clienttype", Constants.CLIENT_TYPE);
        // Built here, before the task is queued, so the login check and the context reads happen
        // on the calling thread.
        final Map<String, String> request = HttpUtil.protocolParams(mContext,
                Urls.METHOD_GET_UPGRADE_BY_ID, params, !UserUtil.isLogin(mContext));
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                HttpUtil.request(url, request, mHandler, CHECK_SUCCESS, CHECK_FAILED);
            }
        });
    }

    private void offer(final JSONObject data) throws Exception {
        // getString throws when versionName is missing, and the caller's catch swallows that.
        // description and url fall back to empty strings through optString.
        new AlertDialog.Builder(mContext).setTitle("发现新版本 " + data.getString("versionName"))
                .setMessage(data.optString("description"))
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(data.optString("url"));
                    }
                })
                .setNegativeButton("以后再说", null).show();
    }

    private void download(final String url) {
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The success message is sent only after the download returns. Only an
                    // IOException is turned into DOWNLOAD_FAILED.
                    HttpUtil.download(url, Constants.APK_FILE_PATH);
                    mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                }
            }
        });
    }
}
