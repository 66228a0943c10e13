/* Backend stand-in: the in-memory state (users, loads, bids, trucks, coins …) and its loading from seed.json. */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class State {
    static final String CARRIAGE = "hyr_truck.carriagetype";
    static final String LENGTH = "hyr_truck.carriage_length";
    static final String GOODS = "hyr_exchange.goodstype";
    static final String COMPLAINT = "hyr_complaint.complaint_type";

    /** An owner (cargo owner, uses this app) or a driver (with one truck). */
    static final class User {
        String id, phone, realname = "", token, company = "";
        boolean driver;
        int status = 1, coins;
        String headPic = "", businessCard = "", signboard = "";
        String truckId, carnum, carriagetype, length, address = "";
        double lat, lng;
        int snatched, appraise;
    }

    /** One entry of an owner's frequent-truck list. */
    static final class LibEntry {
        final String id, ownerId, truckId;

        LibEntry(String id, String ownerId, String truckId) {
            this.id = id;
            this.ownerId = ownerId;
            this.truckId = truckId;
        }
    }

    final List<JsonObject> dicts = new ArrayList<>();
    final List<JsonObject> areas = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<JsonObject> loads = new ArrayList<>();
    final List<JsonObject> bids = new ArrayList<>();
    final List<LibEntry> lib = new ArrayList<>();
    final List<JsonObject> signs = new ArrayList<>();
    final List<JsonObject> lucky = new ArrayList<>();
    final Map<String, String> captchas = new HashMap<>();
    final List<Map<String, String>> complaints = new ArrayList<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final Map<String, Map<String, String>> pushBindings = new HashMap<>();
    /** Push messages not yet fetched by the push stand-in, per bound push user id (bd_user_id). */
    final Map<String, List<String>> pushQueue = new HashMap<>();
    final List<JsonObject> prizes = new ArrayList<>();
    int versionCode;
    String versionName, description;
    private long nextId = 1;

    static State fromSeed() {
        InputStream in = State.class.getClassLoader().getResourceAsStream("seed.json");
        if (in == null) {
            throw new IllegalStateException("seed.json is not on the class path");
        }
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            State s = new State();
            s.load(JsonParser.parseReader(r).getAsJsonObject());
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("dicts")) {
            dicts.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            areas.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("owners")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = s(o, "id");
            u.phone = s(o, "phone");
            u.realname = s(o, "realname");
            u.token = s(o, "token");
            u.company = s(o, "organ");
            u.status = o.get("status").getAsInt();
            u.coins = o.get("coins").getAsInt();
            users.put(u.id, u);
        }
        // driver rows: [id, phone, realname, token, truckid, carnum, carriagetype, length, lat, lng, address, snatched, appraise]
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonArray a = e.getAsJsonArray();
            User u = new User();
            u.driver = true;
            u.status = 3;
            u.id = a.get(0).getAsString();
            u.phone = a.get(1).getAsString();
            u.realname = a.get(2).getAsString();
            u.token = a.get(3).getAsString();
            u.truckId = a.get(4).getAsString();
            u.carnum = a.get(5).getAsString();
            u.carriagetype = a.get(6).getAsString();
            u.length = a.get(7).getAsString();
            u.lat = a.get(8).getAsDouble();
            u.lng = a.get(9).getAsDouble();
            u.address = a.get(10).getAsString();
            u.snatched = a.get(11).getAsInt();
            u.appraise = a.get(12).getAsInt();
            users.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("trucklib")) {
            JsonArray a = e.getAsJsonArray();
            lib.add(new LibEntry(a.get(0).getAsString(), a.get(1).getAsString(), a.get(2).getAsString()));
        }
        for (JsonElement e : seed.getAsJsonArray("loads")) {
            JsonObject o = e.getAsJsonObject();
            User owner = users.get(s(o, "createuser"));
            fill(o, "createuser_name", owner == null ? "" : owner.realname);
            fill(o, "orgname", owner == null ? "" : owner.company);
            fill(o, "phone", owner == null ? "" : owner.phone);
            fill(o, "createtime", s(o, "posttime"));
            fill(o, "updatetime", s(o, "posttime"));
            fill(o, "carriagetype_name", dictValue(s(o, "carriagetype")));
            fill(o, "length_name", dictValue(s(o, "length")));
            fill(o, "goodstype_name", dictValue(s(o, "goodstype")));
            fill(o, "fromcity_name", areaName(s(o, "fromcity")));
            fill(o, "tocity_name", areaName(s(o, "tocity")));
            loads.add(o);
        }
        for (JsonElement e : seed.getAsJsonArray("bids")) {
            JsonObject o = e.getAsJsonObject();
            User d = users.get(s(o, "createuser"));
            if (d != null) {
                fill(o, "createuser_name", d.realname);
                fill(o, "truckid", d.truckId);
                fill(o, "carnum", d.carnum);
                fill(o, "carriagetype_name", dictValue(d.carriagetype));
                fill(o, "length_name", dictValue(d.length));
            }
            fill(o, "updatetime", s(o, "createtime"));
            bids.add(o);
        }
        for (JsonElement e : seed.getAsJsonArray("signs")) {
            signs.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("lucky")) {
            lucky.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("prizes")) {
            prizes.add(e.getAsJsonObject());
        }
        JsonObject v = seed.getAsJsonObject("version");
        versionCode = v.get("versionCode").getAsInt();
        versionName = s(v, "versionName");
        description = s(v, "description");
        // new ids continue after the largest numeric id of the seed
        List<String> ids = new ArrayList<>(users.keySet());
        for (List<JsonObject> list : List.of(loads, bids, signs, lucky)) {
            for (JsonObject o : list) {
                ids.add(s(o, "id"));
            }
        }
        for (LibEntry le : lib) {
            ids.add(le.id);
        }
        for (User u : users.values()) {
            if (u.truckId != null) {
                ids.add(u.truckId);
            }
        }
        for (String id : ids) {
            try {
                nextId = Math.max(nextId, Long.parseLong(id) + 1);
            } catch (NumberFormatException ignored) {
                // non-numeric ids do not matter here
            }
        }
        nextId = Math.max(nextId, 10001);
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    // ---- look-ups ----

    static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static int i(JsonObject o, String key) {
        JsonElement e = o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static void fill(JsonObject o, String key, String value) {
        if (!o.has(key) && value != null) {
            o.addProperty(key, value);
        }
    }

    JsonObject dict(String id) {
        for (JsonObject d : dicts) {
            if (s(d, "id").equals(id)) {
                return d;
            }
        }
        return null;
    }

    JsonObject dict(String type, String id) {
        JsonObject d = dict(id);
        return d != null && s(d, "type").equals(type) ? d : null;
    }

    String dictValue(String id) {
        JsonObject d = dict(id);
        return d == null ? "" : s(d, "value");
    }

    String areaName(String id) {
        for (JsonObject a : areas) {
            if (s(a, "id").equals(id)) {
                return s(a, "name");
            }
        }
        return "";
    }

    User driver(String id) {
        User u = users.get(id);
        return u != null && u.driver ? u : null;
    }

    User byPhone(String phone, boolean driver) {
        for (User u : users.values()) {
            if (u.driver == driver && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    User driverByTruck(String truckId) {
        for (User u : users.values()) {
            if (u.driver && truckId.equals(u.truckId)) {
                return u;
            }
        }
        return null;
    }

    JsonObject load(String id) {
        return byId(loads, id);
    }

    JsonObject bid(String id) {
        return byId(bids, id);
    }

    private static JsonObject byId(List<JsonObject> rows, String id) {
        for (JsonObject o : rows) {
            if (s(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    List<JsonObject> bidsOf(String loadId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : bids) {
            if (s(b, "goods_id").equals(loadId)) {
                out.add(b);
            }
        }
        return out;
    }

    List<LibEntry> libOf(String ownerId) {
        List<LibEntry> out = new ArrayList<>();
        for (LibEntry e : lib) {
            if (e.ownerId.equals(ownerId)) {
                out.add(e);
            }
        }
        return out;
    }

    void addSign(String uid, int fromtype, String text, int coins) {
        JsonObject o = new JsonObject();
        o.addProperty("id", newId());
        o.addProperty("uid", uid);
        o.addProperty("fromtype", fromtype);
        o.addProperty("fromtype_text", text);
        o.addProperty("coins", (coins < 0 ? "" : "+") + coins);
        o.addProperty("createtime", now());
        signs.add(o);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String today() {
        return now().substring(0, 10);
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
