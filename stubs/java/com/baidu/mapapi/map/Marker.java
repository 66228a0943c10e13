/* Stand-in for Baidu's map SDK: a marker the map holds (nothing is drawn). */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    private final LatLng position;
    final int zIndex;
    private BitmapDescriptor icon;
    private Bundle extraInfo;

    Marker(LatLng position, BitmapDescriptor icon, int zIndex) {
        this.position = position;
        this.icon = icon;
        this.zIndex = zIndex;
    }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }
    /**
     * Only the stored descriptor changes, and nothing is redrawn in this stub, unlike Baidu's map,
     * which shows the new image on the marker.
     */
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public Bundle getExtraInfo() { return extraInfo; }
    public void setExtraInfo(Bundle extraInfo) { this.extraInfo = extraInfo; }
}
