/* Stand-in for Baidu's map SDK: the map's centre and zoom level. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    /** Zoom level, 3 (country) to 21 (street); NaN in a status built without one. */
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        /** Unset, applying the status keeps the map's current centre. */
        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** Unset, applying the status keeps the map's current zoom. */
        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
