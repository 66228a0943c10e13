/*
 * Server endpoint constants: two base request URLs, remote method names in the "mop." and
 * "hyr.mobile." namespaces, a few full page URLs, and a lookup that lets a stored preference
 * replace the default request URL. The method names are plain strings, and only getMopHostUrl
 * holds any logic.
 */
package com.bratavik.hyr.nmanager.common.constant;

import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;

public class Urls {

    // url根地址
    public static final String BASE_MOP_URL = "http://gateway.example/rest/service.php";

    /**
     * This is the fallback that getMopHostUrl returns when no stored address overrides it.
     */
    public static final String BASE_HYR_MOBILE_URL = "http://staging.example/api.php";

    public static final String METHOD_ERRORLOG_UPLOAD = "mop.errorlog.uploaderrorlog";

    public static final String METHOD_SYNC_DICT_LIST = "hyr.mobile.sysDictList";
    public static final String METHOD_SYNC_CITY_LIST = "hyr.mobile.cityList";
    public static final String METHOD_RECOMMEND_CONTACT = "hyr.mobile.userRecommendPhones";

    public static final String METHOD_CAPTCHA_CREATE = "hyr.mobile.captchaCreate";
    public static final String METHOD_USER_CREATE = "hyr.mobile.userCreate";
    public static final String METHOD_USER_INFO = "hyr.mobile.getUserInfo";
    public static final String METHOD_USER_COMPLETE = "hyr.mobile.userHyrWizard";
    public static final String METHOD_USER_LOGIN = "hyr.mobile.userLogin";
    public static final String METHOD_USER_VERIFY = "hyr.mobile.userDoEditOwnerCargoProfile";
    public static final String METHOD_POST_CREATE = "hyr.mobile.goodsCreate";
    public static final String METHOD_POST_LIST = "hyr.mobile.goodsList";
    public static final String METHOD_NEARBY_TRUCK = "hyr.mobile.truckGetByLatLngForCityDriver";
    public static final String METHOD_POST_MY_LIST = "hyr.mobile.getMyPosted";
    public static final String METHOD_BID_LIST = "hyr.mobile.getSnatchListByGoodsId";
    public static final String METHOD_SNATCH_SUCCESS = "hyr.mobile.goodsSnatchSucess";
    public static final String METHOD_POST_CLOSE = "hyr.mobile.goodsClose";
    public static final String METHOD_POST_CANCEL = "hyr.mobile.goodsCancel";
    public static final String METHOD_COMPLAINT_CREATE = "hyr.mobile.complaintSave";
    public static final String METHOD_USER_STATUS = "hyr.mobile.checkProductStatus";
    public static final String METHOD_TRUCK_LIST = "hyr.mobile.truckList";
    public static final String METHOD_TRUCK_REMOVE = "hyr.mobile.truckRemove";
    public static final String METHOD_TRUCK_ADD = "hyr.mobile.addCityTruckToLib";
    public static final String METHOD_TRUCK_TRACE = "hyr.mobile.truckFollow";
    public static final String METHOD_INDEX_DATA = "hyr.mobile.getCityIndexData";
    public static final String METHOD_LOGIN_REPORT = "hyr.mobile.userRecevieData";
    public static final String METHOD_PUSH_BIND = "hyr.mobile.pushBindRegister";
    public static final String METHOD_PUSH_UNBIND = "hyr.mobile.pushBindCancel";
    public static final String METHOD_GET_UPGRADE_BY_ID = "mop.applicationinfo.getUpgradeByID";
    public static final String METHOD_GET_CONFIG_BY_ID = "mop.applicationinfo.getConfigByID";
    public static final String METHOD_ACTIVITY_PIC = "mop.activity.getActivityImg";
    public static final String METHOD_MY_MONEY = "hyr.mobile.getRaffleList";
    public static final String METHOD_LUCKY_LIST = "hyr.mobile.getLuckyTurnList";//其他车主们
    /**
     * Unlike its neighbours, this holds a full page URL rather than a method name, while
     * METHOD_LUCKY_TABLE just below holds the method-name form.
     */
    public static final String METHOD_LUCK_TABLE = "http://staging.example/raffle/lottery.html";//我要抽奖,
    public static final String METHOD_LUCKY_TABLE = "hyr.mobile.luckyTurnTable";//我要抽奖,
    public static final String METHOD_LOGSTATUS = "mop.userlog.receiveLogStatus";//打开app时同步日志开关

    /**
     * These three hold full page addresses rather than remote method names.
     */
    public static final String METHOD_PAGE_HELP = "http://staging.example/cityfaq.html";
    public static final String METHOD_PAGE_AGREEMENT = "http://portal.example/agreement.html";
    public static final String METHOD_PAGE_ABOUT = "http://staging.example/owncargo_about.html";

    /**
     * The preference is read on every call, so a changed "key_app_requesturl" value in the
     * "hyr_manager" store applies on the next call without a restart. The default passed is
     * BASE_HYR_MOBILE_URL, not BASE_MOP_URL. The call needs HyrApplication.getHyrApp() to return
     * the running application.
     */
    public static final String getMopHostUrl() {
        return PrefUtil.getStringPreference(
                HyrApplication.getHyrApp().getApplicationContext(),
                "hyr_manager", "key_app_requesturl", BASE_HYR_MOBILE_URL);
    }

}
