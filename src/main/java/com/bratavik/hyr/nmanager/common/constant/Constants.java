/*
 * Shared constants for the app: storage paths under one root on external storage, Handler message
 * codes, an update file name, the client type, data dictionary type keys and push topic strings.
 * Each path is built once, when the class first loads, from
 * Environment.getExternalStorageDirectory().
 */
package com.bratavik.hyr.nmanager.common.constant;

import android.os.Environment;

public class Constants {
    /**
     * Unlike APP_KEY, this key is not final, so any code can reassign it at runtime and later
     * readers see the new value.
     */
    public static String DEAD_APP_KEY = "YOUR_DEAD_APP_KEY";

    public static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * SDCard中应用根目录路径
     */
    public static final String APP_ROOT_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/";
    /**
     * Each directory path sits under APP_ROOT_PATH and ends with a slash, so a file name can be
     * appended directly. Because these are static finals, a change to the external storage
     * location after class loading is not picked up.
     */
    public static final String APP_IMAGE_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/image/";
    public static final String APP_DOWNLOAD_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/download/";
    public static final String APP_AUDIO_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/audio/";
    public static final String APP_CRASH_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/crash/";

    /**
     * This is a file path rather than a directory, so it has no trailing slash.
     */
    public static final String APK_FILE_PATH = Environment
            .getExternalStorageDirectory()
            + "/Android/data/com.bratavik.hyr/ts_mgr/ts_mgr.apk";

    public static final int SDCARD_OVARAGE_SIZE = 10240000;

    /**
     * The four codes are distinct and come in success and failure pairs, so one Handler can switch
     * on message.what to tell captcha results from login results.
     */
    public static final int HANDLER_CAPTCHA_SUCCESS = 11;
    public static final int HANDLER_CAPTCHA_FAILED = 12;
    public static final int HANDLER_LOGIN_SUCCESS = 13;
    public static final int HANDLER_LOGIN_FAILED = 14;

    /**
     * This holds only a file name with no directory part, unlike the full paths above.
     */
    public static final String UPDATE_PACKAGE_NAME = "hyr_upgrade.apk";


    // 客户端类型
    public static final String CLIENT_TYPE = "ownercargo";

    // 数据字典类型
    // 车类型
    public static final String DICT_TYPE_CARRIAGE = "hyr_truck.carriagetype";
    // 车类型
    public static final String DICT_TYPE_TEMP_RANGE = "hyr_exchange.subcarriagetype";
    // 公司类型
    public static final String DICT_TYPE_COMPANY = "hyr_org.company_type";
    // 城市货车服务区域
    public static final String DICT_TYPE_CARRIAGE_CITY = "hyr_truck.carriage_city";
    // 货物类型类型
    public static final String DICT_TYPE_GOODS = "hyr_exchange.goodstype";
    // 车长（整车）
    public static final String DICT_TYPE_LENGTH = "hyr_truck.carriage_length";
    // 车长（零担）
    public static final String DICT_TYPE_TRUCKLENGTH = "hyr_truck.length";
    // 客诉类型
    public static final String DICT_TYPE_COMPLAINT = "hyr_complaint.complaint_type";



    // 订单发布
    public static final String PUSH_TOPIC_POST = "hyr/postGoods";
    // 订单取消或过期
    public static final String PUSH_TOPIC_CANCEL = "hyr/cancelGoods";
    // 订单抢单成功，锁定中
    public static final String PUSH_TOPIC_SNATCH_SUCCESS = "hyr/snatchSuccess";
    // 订单锁定
    public static final String PUSH_TOPIC_LOCK = "hyr/lockGoods";
    // 订单成交被抢
    public static final String PUSH_TOPIC_SNATCH = "hyr/snatchGoods";
    // 订单关闭（已成交）
    public static final String PUSH_TOPIC_CLOSE = "hyr/closeGoods";
    // 评价消息
    public static final String PUSH_TOPIC_COMMENT = "hyr/commentGoods";
    // 城市货车升级通知
    public static final String PUSH_TOPIC_UPGRADE = "hyr/ownercargo/upgrade";
    // 城市货车注册认证成功
    public static final String PUSH_TOPIC_VERIFY = "hyr/userAuthSuccess";
    // 城市货车注册认证失败
    public static final String PUSH_TOPIC_VERIFY_FAILED = "hyr/userAuthFailed";
    // 关注车辆
    public static final String PUSH_TOPIC_TRUCK_FOCUS = "hyr/focusTruck";
    // 登录提示
    public static final String PUSH_TOPIC_LOGIN_TIP = "hyr/dailyfirstlogin";

}
