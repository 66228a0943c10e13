/* Stand-in for Baidu's map SDK: the base of everything BaiduMap.addOverlay adds (only Marker here). */
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
