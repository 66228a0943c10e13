/* Stand-in for Baidu's POI search SDK: one page of places found. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiResult {
    private final List<PoiInfo> pois;

    PoiResult(List<PoiInfo> pois) {
        this.pois = pois;
    }

    /** The places on this page; empty when nothing matched. */
    public List<PoiInfo> getAllPoi() {
        return pois;
    }
}
