/* Stand-in for Baidu's POI search SDK: searches the bundled place list (class path resource poi.json), answering on the main thread. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private static Data data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    /** Drops the listener, so an answer still on its way reaches no one. */
    public void destroy() {
        listener = null;
    }

    /**
     * Places of the option's city (all cities when it is empty) whose name or address contains the
     * keyword, page pageNum of pageCapacity; the answer comes later, on the main thread.
     */
    public boolean searchInCity(PoiCitySearchOption option) {
        final String city = option.city == null ? "" : option.city.trim();
        final String keyword = option.keyword == null ? "" : option.keyword;
        final int size = Math.max(1, option.pageCapacity);
        final int page = Math.max(0, option.pageNum);
        // The search runs in this posted task over the bundled poi.json, keeping places whose name
        // or address contains the keyword, unlike Baidu's SDK, which sends the query to Baidu's
        // online search service.
        handler.post(() -> {
            List<PoiInfo> found = new ArrayList<PoiInfo>();
            for (City c : load().cities) {
                if (!city.isEmpty() && !sameCity(city, c.name) && !city.equals(c.baiduCode)) {
                    continue;
                }
                for (Place p : c.places) {
                    if (p.name.contains(keyword) || p.address.contains(keyword)) {
                        PoiInfo info = new PoiInfo();
                        info.uid = p.id;
                        info.name = p.name;
                        info.address = p.address;
                        info.city = c.name;
                        info.location = new LatLng(p.lat, p.lng);
                        found.add(info);
                    }
                }
            }
            int from = Math.min(found.size(), page * size);
            int to = Math.min(found.size(), from + size);
            OnGetPoiSearchResultListener l = listener;
            if (l != null) {
                l.onGetPoiResult(new PoiResult(new ArrayList<PoiInfo>(found.subList(from, to))));
            }
        });
        return true;
    }

    /** "上海" and "上海市" name the same city. */
    private static boolean sameCity(String a, String b) {
        return a.equals(b) || a.replaceAll("市$", "").equals(b.replaceAll("市$", ""));
    }

    private static synchronized Data load() {
        if (data == null) {
            InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream("poi.json");
            if (in == null) {
                throw new IllegalStateException("poi.json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(reader, Data.class);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read poi.json", e);
            }
        }
        return data;
    }

    private static final class Data {
        List<City> cities;
    }

    private static final class City {
        String name;
        String baiduCode;
        List<Place> places;
    }

    private static final class Place {
        String id;
        String name;
        String address;
        double lat;
        double lng;
    }
}
