/* Stand-in for AMap's search SDK: searches the bundled place list (class path resource poi.json), answering on the main thread with rCode 0. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    /** Keyword, type (ignored by the search), city name or AMap city code ("" = all), page size and 0-based page number. */
    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            return Objects.equals(keyword, q.keyword) && Objects.equals(type, q.type)
                    && Objects.equals(city, q.city) && pageSize == q.pageSize && pageNum == q.pageNum;
        }

        @Override
        public int hashCode() {
            return Objects.hash(keyword, type, city, pageSize, pageNum);
        }
    }

    private static Data data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private volatile OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /** Places of the query's city whose name or address contains the keyword; answered later, on the main thread. */
    public void searchPOIAsyn() {
        final Query q = query;
        final String city = q.city == null ? "" : q.city.trim();
        final String keyword = q.keyword == null ? "" : q.keyword;
        final int size = Math.max(1, q.pageSize);
        final int page = Math.max(0, q.pageNum);
        // Unlike AMap's SDK, which sends the query to its online search service, this stub answers
        // only from the bundled list and never uses the Context.
        handler.post(() -> {
            ArrayList<PoiItem> found = new ArrayList<PoiItem>();
            for (City c : load().cities) {
                if (!city.isEmpty() && !sameCity(city, c.name) && !city.equals(c.amapCode)) {
                    continue;
                }
                for (Place p : c.places) {
                    if (p.name.contains(keyword) || p.address.contains(keyword)) {
                        PoiItem item = new PoiItem(p.id, new LatLonPoint(p.lat, p.lng), p.name, p.address);
                        item.setCityCode(c.amapCode);
                        item.setCityName(c.name);
                        item.setAdName(p.area);
                        found.add(item);
                    }
                }
            }
            int from = Math.min(found.size(), page * size);
            int to = Math.min(found.size(), from + size);
            OnPoiSearchListener l = listener;
            if (l != null) {
                l.onPoiSearched(new PoiResult(q, new ArrayList<PoiItem>(found.subList(from, to))), 0);
            }
        });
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
        String amapCode;
        List<Place> places;
    }

    private static final class Place {
        String id;
        String name;
        String address;
        String area;
        double lat;
        double lng;
    }
}
