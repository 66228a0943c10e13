/* Stand-in for Baidu's POI search SDK: a detail answer (never produced here; an empty holder). */
package com.baidu.mapapi.search.poi;

public class PoiDetailResult {
}
