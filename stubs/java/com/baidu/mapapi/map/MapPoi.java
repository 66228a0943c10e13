/* Stand-in for Baidu's map SDK: a clicked map label (never produced here; an empty holder). */
package com.baidu.mapapi.map;

public final class MapPoi {
}
