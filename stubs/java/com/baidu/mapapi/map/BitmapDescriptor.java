/* Stand-in for Baidu's map SDK: a marker image, kept as the drawable resource id it came from. */
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
