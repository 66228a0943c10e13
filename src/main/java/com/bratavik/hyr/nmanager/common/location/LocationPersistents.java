/*
 * Mutable static location state shared across classes: the last uploaded fix, which
 * LocationUploader updates after each socket write, plus the current fix, its radius, its type
 * label and its address, each with a default.
 */
package com.bratavik.hyr.nmanager.common.location;

/**
 * 定位相关的全局状态
 */
public class LocationPersistents {

    // 上次定位经纬度
    public static double sLastLat = Double.MIN_VALUE;
    public static double sLastLng = Double.MIN_VALUE;
    public static int sLastType = 162;

    // 当前定位经纬度
    public static double sCurrLat;
    public static double sCurrLng;

    public static String sCurrRadius = "0";

    public static String sLocType = "网络定位";
    public static String sAddress = "未获取到位置详情";

}
