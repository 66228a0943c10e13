/* Stand-in for Baidu's map SDK: converts between map points and view pixels (web mercator, 256-pixel world at zoom 0). */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

/** Uses the map's status and view size at each call; toScreenLocation and fromScreenLocation are inverses (to the pixel). */
public final class Projection {
    private static final double MAX_LAT = 85.05112878;
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng latLng) {
        MapStatus s = map.getMapStatus();
        double scale = Math.pow(2, s.zoom);
        double x = map.width() / 2.0 + (worldX(latLng.longitude) - worldX(s.target.longitude)) * scale;
        double y = map.height() / 2.0 + (worldY(latLng.latitude) - worldY(s.target.latitude)) * scale;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        MapStatus s = map.getMapStatus();
        double scale = Math.pow(2, s.zoom);
        double wx = worldX(s.target.longitude) + (point.x - map.width() / 2.0) / scale;
        double wy = worldY(s.target.latitude) + (point.y - map.height() / 2.0) / scale;
        double lng = wx / 256.0 * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / 256.0))));
        return new LatLng(lat, lng);
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }
}
