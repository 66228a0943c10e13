/* Stand-in for Baidu's map SDK: a change of centre and/or zoom (or a box to fit) for BaiduMap.setMapStatus. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The status after this update; null parts keep the current ones. */
    MapStatus apply(MapStatus current, int width, int height) {
        if (bounds != null) {
            if (bounds.northeast == null) {
                return current;
            }
            double dx = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
            double dy = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
            int w = width > 0 ? width : 480;
            int h = height > 0 ? height : 800;
            // the largest zoom at which the box fills at most 90% of the view each way
            double fit = Math.min(log2(0.9 * w / dx), log2(0.9 * h / dy));
            return new MapStatus(bounds.getCenter(), BaiduMap.clampZoom((float) fit));
        }
        return new MapStatus(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : BaiduMap.clampZoom(zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
