/* Backend stand-in: the API methods the cargo-owner app calls, each answered from the in-memory State. */
package backend;

import backend.State.LibEntry;
import backend.State.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Methods {
    record Reply(int code, String message, JsonElement data) {
    }

    /** An uploaded file part of a multipart request. */
    record Upload(String filename, String contentType, byte[] bytes) {
    }

    /** Thrown by a handler to answer a non-zero code. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final Set<String> ANONYMOUS = Set.of("hyr.mobile.sysDictList", "hyr.mobile.cityList",
            "hyr.mobile.captchaCreate", "hyr.mobile.userLogin", "hyr.mobile.getCityIndexData",
            "hyr.mobile.getLuckyTurnList", "hyr.mobile.truckGetByLatLngForCityDriver",
            "mop.applicationinfo.getUpgradeByID");
    static final Set<String> KNOWN = Set.of("hyr.mobile.sysDictList", "hyr.mobile.cityList",
            "hyr.mobile.captchaCreate", "hyr.mobile.userLogin", "hyr.mobile.userHyrWizard",
            "hyr.mobile.userDoEditOwnerCargoProfile", "hyr.mobile.getUserInfo", "hyr.mobile.goodsCreate",
            "hyr.mobile.goodsCancel", "hyr.mobile.getMyPosted", "hyr.mobile.getSnatchListByGoodsId",
            "hyr.mobile.goodsSnatchSucess", "hyr.mobile.goodsSnatch", "hyr.mobile.addCityTruckToLib",
            "hyr.mobile.truckList", "hyr.mobile.truckRemove", "hyr.mobile.truckFollow",
            "hyr.mobile.truckGetByLatLngForCityDriver", "hyr.mobile.complaintSave",
            "hyr.mobile.getCityIndexData", "hyr.mobile.userRecevieData", "hyr.mobile.pushBindRegister",
            "hyr.mobile.luckyTurnTable", "hyr.mobile.getLuckyTurnList", "hyr.mobile.getRaffleList",
            "mop.applicationinfo.getUpgradeByID");
    static final double NEAR_KM = 20.0;
    static final int SPIN_COST = 10;

    private final State st;
    private final BackendServer server;
    private final Random random = new Random();

    Methods(State st, BackendServer server) {
        this.st = st;
        this.server = server;
    }

    /** Runs a known method for user (null when anonymous); p holds the data params as strings. */
    Reply call(String method, User user, Map<String, String> p, Map<String, Upload> files) {
        synchronized (st) {
            try {
                return dispatch(method, user, p, files);
            } catch (Fail f) {
                return new Reply(f.code, f.getMessage(), new JsonObject());
            }
        }
    }

    private Reply dispatch(String m, User u, Map<String, String> p, Map<String, Upload> files) {
        switch (m) {
            case "hyr.mobile.sysDictList": return ok("获取成功", result(st.dicts));
            case "hyr.mobile.cityList": return ok("获取成功", result(st.areas));
            case "hyr.mobile.captchaCreate": return captchaCreate(p);
            case "hyr.mobile.userLogin": return userLogin(p);
            case "hyr.mobile.userHyrWizard": return userWizard(u, p);
            case "hyr.mobile.userDoEditOwnerCargoProfile": return editProfile(u, p, files);
            case "hyr.mobile.getUserInfo": return userInfo(p);
            case "hyr.mobile.goodsCreate": return goodsCreate(u, p);
            case "hyr.mobile.goodsCancel": return goodsCancel(u, p);
            case "hyr.mobile.getMyPosted": return myPosted(u, p);
            case "hyr.mobile.getSnatchListByGoodsId": return snatchList(u, p);
            case "hyr.mobile.goodsSnatchSucess": return snatchSuccess(u, p);
            case "hyr.mobile.goodsSnatch": return snatch(u, p);
            case "hyr.mobile.addCityTruckToLib": return addTruck(u, p);
            case "hyr.mobile.truckList": return truckList(u, p);
            case "hyr.mobile.truckRemove": return truckRemove(u, p);
            case "hyr.mobile.truckFollow": return truckFollow(u, p);
            case "hyr.mobile.truckGetByLatLngForCityDriver": return nearby(p);
            case "hyr.mobile.complaintSave": return complaint(u, p);
            case "hyr.mobile.getCityIndexData": return indexData(u, p);
            case "hyr.mobile.userRecevieData": return report(u, p);
            case "hyr.mobile.pushBindRegister": return pushBind(u, p);
            case "hyr.mobile.luckyTurnTable": return spin(u);
            case "hyr.mobile.getLuckyTurnList": return luckyList();
            case "hyr.mobile.getRaffleList": return raffleList(u, p);
            case "mop.applicationinfo.getUpgradeByID": return upgrade();
            default: throw new Fail(1, "未知的接口：" + m);
        }
    }

    // ---- helpers ----

    private static Reply ok(String message, JsonElement data) {
        return new Reply(0, message, data);
    }

    private static JsonObject result(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        JsonObject o = new JsonObject();
        o.add("result", a);
        return o;
    }

    private static String p(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static double num(Map<String, String> p, String key, double dflt) {
        try {
            return Double.parseDouble(p(p, key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static <T> List<T> page(List<T> rows, Map<String, String> p, int defaultSize) {
        int no = (int) num(p, "pageNo", 1);
        int size = (int) num(p, "pageSize", defaultSize);
        no = Math.max(no, 1);
        size = size < 1 ? defaultSize : Math.min(size, 500);
        long from = (long) (no - 1) * size;
        if (from >= rows.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(rows.subList((int) from, (int) Math.min(rows.size(), from + size)));
    }

    private static Comparator<JsonObject> newestFirst(String timeKey) {
        return Comparator.comparing((JsonObject o) -> State.s(o, timeKey))
                .thenComparing(o -> Long.parseLong("0" + State.s(o, "id").replaceAll("\\D", ""))).reversed();
    }

    /** The owner making the request; drivers may not use the owner methods. */
    private static User owner(User u) {
        if (u == null) {
            throw new Fail(2, "请先登录");
        }
        if (u.driver) {
            throw new Fail(1, "该账号不是货主账号");
        }
        return u;
    }

    private JsonObject ownLoad(User u, String id) {
        JsonObject load = st.load(id);
        if (id.isEmpty() || load == null || !State.s(load, "createuser").equals(u.id)) {
            throw new Fail(1, "货源不存在");
        }
        return load;
    }

    JsonObject userJson(User u, boolean withToken) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("phone", u.phone);
        o.addProperty("realname", u.realname);
        if (withToken) {
            o.addProperty("token", u.token);
        }
        JsonObject organ = new JsonObject();
        JsonObject product = new JsonObject();
        product.addProperty("status", u.status);
        if (u.driver) {
            o.addProperty("head_pic", server.fileUrl("head_" + u.id + ".png"));
            o.addProperty("business_card", server.fileUrl("card_" + u.id + ".png"));
            o.addProperty("signboard", "");
            o.addProperty("carnum", u.carnum);
            o.addProperty("carriagetype_name", st.dictValue(u.carriagetype));
            o.addProperty("length_name", st.dictValue(u.length));
            o.addProperty("lat", u.lat);
            o.addProperty("lng", u.lng);
            o.addProperty("address", u.address);
            o.addProperty("appraise_good_total", u.appraise);
            organ.addProperty("name", u.realname);
            organ.addProperty("snatched_goods_count", u.snatched);
            product.addProperty("id", "citydriver");
        } else {
            o.addProperty("head_pic", u.headPic);
            o.addProperty("business_card", u.businessCard);
            o.addProperty("signboard", u.signboard);
            o.addProperty("coins", u.coins);
            organ.addProperty("name", u.company);
            organ.addProperty("snatched_goods_count", countLoads(u.id, 50, 51));
            product.addProperty("id", "ownercargo");
        }
        o.add("organ", organ);
        o.add("product", product);
        return o;
    }

    /** A truck as the app's Truck rows show it; id is the given id (list entry or truck id). */
    private JsonObject truckJson(String id, User d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("uid", d.id);
        o.addProperty("truckid", d.truckId);
        o.addProperty("carnum", d.carnum);
        o.addProperty("drivername", d.realname);
        o.addProperty("phone", d.phone);
        o.addProperty("carriagetype", st.dictValue(d.carriagetype));
        o.addProperty("length", st.dictValue(d.length));
        o.addProperty("lat", d.lat);
        o.addProperty("lng", d.lng);
        return o;
    }

    private int countLoads(String ownerId, int minStatus, int maxStatusExclusive) {
        int n = 0;
        for (JsonObject l : st.loads) {
            int s = State.i(l, "status");
            if ((ownerId == null || State.s(l, "createuser").equals(ownerId)) && s >= minStatus && s < maxStatusExclusive) {
                n++;
            }
        }
        return n;
    }

    // ---- login and profile ----

    private Reply captchaCreate(Map<String, String> p) {
        String phone = p(p, "phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(1, "请输入正确的手机号");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        st.captchas.put(phone, code);
        System.out.println("captcha " + phone + " " + code);
        return ok("验证码已发送", new JsonObject());
    }

    private Reply userLogin(Map<String, String> p) {
        String phone = p(p, "phone");
        String code = p(p, "captcha");
        if (code.isEmpty() || !code.equals(st.captchas.get(phone))) {
            throw new Fail(1, "验证码错误");
        }
        User u = st.byPhone(phone, false);
        if (u == null) {
            u = new User();
            u.id = st.newId();
            u.phone = phone;
            u.status = 1;
            u.coins = 0;
            st.users.put(u.id, u);
        }
        u.token = java.util.UUID.randomUUID().toString().replace("-", "");
        return ok("登录成功", userJson(u, true));
    }

    private Reply userWizard(User u, Map<String, String> p) {
        owner(u);
        String name = p(p, "realname");
        if (name.isEmpty()) {
            throw new Fail(1, "请填写姓名");
        }
        u.realname = name;
        u.company = p(p, "company_name");
        u.status = 2;
        return ok("提交成功", userJson(u, true));
    }

    private Reply editProfile(User u, Map<String, String> p, Map<String, Upload> files) {
        owner(u);
        String name = p(p, "nickname");
        if (name.isEmpty()) {
            throw new Fail(1, "姓名不能为空");
        }
        u.realname = name;
        u.company = p(p, "company_name");
        Upload card = files.get("business_card");
        if (card != null) {
            u.businessCard = server.storeFile("business_card_" + u.id, card);
        }
        Upload sign = files.get("signboard");
        if (sign != null) {
            u.signboard = server.storeFile("signboard_" + u.id, sign);
        }
        u.status = 2;
        return ok("资料已提交，请等待审核", userJson(u, true));
    }

    private Reply userInfo(Map<String, String> p) {
        User d = st.users.get(p(p, "uid"));
        if (d == null) {
            throw new Fail(1, "用户不存在");
        }
        return ok("获取成功", userJson(d, false));
    }

    // ---- loads and bids ----

    private Reply goodsCreate(User u, Map<String, String> p) {
        owner(u);
        if (p(p, "fromarea").isEmpty()) {
            throw new Fail(1, "请选择装货地址");
        }
        if (p(p, "toarea").isEmpty()) {
            throw new Fail(1, "请选择卸货地址");
        }
        JsonObject type = st.dict(State.CARRIAGE, p(p, "carriagetype"));
        JsonObject len = st.dict(State.LENGTH, p(p, "length"));
        if (type == null || len == null) {
            throw new Fail(1, "请选择车长车型");
        }
        String now = State.now();
        JsonObject o = new JsonObject();
        o.addProperty("id", st.newId());
        o.addProperty("orgname", u.company);
        o.addProperty("createuser", u.id);
        o.addProperty("createuser_name", u.realname);
        o.addProperty("updateuser", u.id);
        o.addProperty("updateuser_name", u.realname);
        o.addProperty("phone", u.phone);
        for (String end : new String[] {"from", "to"}) {
            String city = p(p, end + "city");
            String cityName = p(p, end + "city_name");
            o.addProperty(end + "city", city);
            o.addProperty(end + "city_name", cityName.isEmpty() ? st.areaName(city) : cityName);
            o.addProperty(end + "area", p(p, end + "area"));
            o.addProperty(end + "lat", num(p, end + "lat", 0));
            o.addProperty(end + "lng", num(p, end + "lng", 0));
        }
        o.addProperty("carriagetype", State.s(type, "id"));
        o.addProperty("carriagetype_name", State.s(type, "value"));
        o.addProperty("length", State.s(len, "id"));
        o.addProperty("length_name", State.s(len, "value"));
        JsonObject goods = st.dict(State.GOODS, p(p, "goodstype"));
        o.addProperty("goodstype", goods == null ? "" : State.s(goods, "id"));
        o.addProperty("goodstype_name", goods == null ? "" : State.s(goods, "value"));
        o.addProperty("goodsvalue", num(p, "goodsvalue", 0));
        o.addProperty("weight", p(p, "weight"));
        o.addProperty("volume", p(p, "volume"));
        o.addProperty("distance", num(p, "distance", 0));
        o.addProperty("remark", p(p, "remark"));
        o.addProperty("post_mode", p(p, "post_mode").isEmpty() ? "1" : p(p, "post_mode"));
        o.addProperty("posttime", now);
        o.addProperty("createtime", now);
        o.addProperty("updatetime", now);
        o.addProperty("status", 10);
        st.loads.add(o);
        return ok("发布成功", withCount(o));
    }

    private JsonObject withCount(JsonObject load) {
        JsonObject c = load.deepCopy();
        c.addProperty("snatched_count", st.bidsOf(State.s(load, "id")).size());
        c.addProperty("currenttime", State.now());
        return c;
    }

    private Reply goodsCancel(User u, Map<String, String> p) {
        JsonObject load = ownLoad(owner(u), p(p, "id"));
        if (State.i(load, "status") >= 40) {
            throw new Fail(1, "该货源已成交或已取消，不能取消");
        }
        load.addProperty("status", 90);
        load.addProperty("updatetime", State.now());
        return ok("取消成功", withCount(load));
    }

    private Reply myPosted(User u, Map<String, String> p) {
        owner(u);
        String type = p(p, "type");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject l : st.loads) {
            int s = State.i(l, "status");
            boolean match = "doing".equals(type) ? s < 40 : !"finish".equals(type) || s >= 40;
            if (State.s(l, "createuser").equals(u.id) && match) {
                rows.add(l);
            }
        }
        rows.sort(newestFirst("posttime"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : page(rows, p, 20)) {
            out.add(withCount(l));
        }
        return ok("获取成功", result(out));
    }

    private Reply snatchList(User u, Map<String, String> p) {
        JsonObject load = ownLoad(owner(u), p(p, "goods_id"));
        List<JsonObject> rows = st.bidsOf(State.s(load, "id"));
        rows.sort(newestFirst("createtime"));
        return ok("获取成功", result(page(rows, p, 20)));
    }

    private Reply snatchSuccess(User u, Map<String, String> p) {
        owner(u);
        JsonObject bid = st.bid(p(p, "snatch_id"));
        if (bid == null) {
            throw new Fail(1, "抢单记录不存在");
        }
        JsonObject load = ownLoad(u, State.s(bid, "goods_id"));
        if (State.i(load, "status") >= 40) {
            throw new Fail(1, "该货源已成交或已取消");
        }
        String now = State.now();
        bid.addProperty("status", 50);
        bid.addProperty("updatetime", now);
        load.addProperty("status", 50);
        load.addProperty("snatched_id", State.s(bid, "id"));
        load.addProperty("snatched_uid", State.s(bid, "createuser"));
        load.addProperty("dealtime", now);
        load.addProperty("updatetime", now);
        User d = st.driver(State.s(bid, "createuser"));
        if (d != null) {
            d.snatched++;
        }
        return ok("成交成功", bid.deepCopy());
    }

    private Reply snatch(User d, Map<String, String> p) {
        if (d == null || !d.driver) {
            throw new Fail(1, "只有司机可以抢单");
        }
        JsonObject load = st.load(p(p, "goods_id"));
        if (load == null) {
            throw new Fail(1, "货源不存在");
        }
        if (State.i(load, "status") >= 40) {
            throw new Fail(1, "该货源已成交或已取消");
        }
        for (JsonObject b : st.bidsOf(State.s(load, "id"))) {
            if (State.s(b, "createuser").equals(d.id)) {
                throw new Fail(1, "您已抢过该货源");
            }
        }
        String now = State.now();
        JsonObject b = new JsonObject();
        b.addProperty("id", st.newId());
        b.addProperty("goods_id", State.s(load, "id"));
        b.addProperty("truckid", d.truckId);
        b.addProperty("carnum", d.carnum);
        b.addProperty("createuser", d.id);
        b.addProperty("createuser_name", d.realname);
        b.addProperty("createtime", now);
        b.addProperty("updatetime", now);
        b.addProperty("length_name", st.dictValue(d.length));
        b.addProperty("carriagetype_name", st.dictValue(d.carriagetype));
        b.addProperty("status", 10);
        st.bids.add(b);
        Map<String, String> bound = st.pushBindings.get(State.s(load, "createuser"));
        if (bound != null) {
            JsonObject msg = new JsonObject();
            msg.addProperty("topic", "hyr/snatchGoods");
            msg.add("data", b.deepCopy());
            st.pushQueue.computeIfAbsent(bound.get("bd_user_id"), k -> new ArrayList<>()).add(msg.toString());
        }
        return ok("抢单成功", b.deepCopy());
    }

    // ---- trucks ----

    private Reply addTruck(User u, Map<String, String> p) {
        owner(u);
        String phone = p(p, "phone");
        if (!phone.matches("1\\d{10}")) {
            throw new Fail(1, "请输入正确的手机号");
        }
        JsonObject inner = new JsonObject();
        User d = st.byPhone(phone, true);
        if (d == null) {
            inner.addProperty("code", 31);
            inner.addProperty("message", "您的货主" + u.realname + "邀请您加入城市货车，抢单接货更方便。下载地址："
                    + server.fileUrl("ts_driver.apk"));
        } else if (st.libOf(u.id).stream().anyMatch(e -> e.truckId.equals(d.truckId))) {
            inner.addProperty("code", 1);
            inner.addProperty("message", "该车辆已是常用车");
        } else {
            st.lib.add(new LibEntry(st.newId(), u.id, d.truckId));
            inner.addProperty("code", 0);
            inner.addProperty("message", "添加成功");
        }
        return ok("操作成功", inner);
    }

    private Reply truckList(User u, Map<String, String> p) {
        owner(u);
        List<JsonObject> rows = new ArrayList<>();
        for (LibEntry e : st.libOf(u.id)) {
            User d = st.driverByTruck(e.truckId);
            if (d != null) {
                rows.add(truckJson(e.id, d));
            }
        }
        return ok("获取成功", result(page(rows, p, 20)));
    }

    private Reply truckRemove(User u, Map<String, String> p) {
        owner(u);
        String id = p(p, "id");
        for (LibEntry e : st.libOf(u.id)) {
            if (e.id.equals(id)) {
                st.lib.remove(e);
                return ok("删除成功", new JsonObject());
            }
        }
        throw new Fail(1, "该常用车不存在");
    }

    private Reply truckFollow(User u, Map<String, String> p) {
        owner(u);
        String id = p(p, "truckid");
        User d = id.isEmpty() ? null : st.driverByTruck(id);
        List<JsonObject> rows = new ArrayList<>();
        if (d != null) {
            rows.add(truckJson(d.truckId, d));
        }
        return ok("获取成功", result(rows));
    }

    private List<User> driversNear(double lat, double lng) {
        List<User> near = new ArrayList<>();
        for (User d : st.users.values()) {
            if (d.driver && State.km(lat, lng, d.lat, d.lng) <= NEAR_KM) {
                near.add(d);
            }
        }
        near.sort(Comparator.comparingDouble(d -> State.km(lat, lng, d.lat, d.lng)));
        return near;
    }

    private Reply nearby(Map<String, String> p) {
        double lat = num(p, "lat", Double.NaN);
        double lng = num(p, "lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new Fail(1, "缺少位置信息");
        }
        List<JsonObject> rows = new ArrayList<>();
        for (User d : driversNear(lat, lng)) {
            JsonObject t = truckJson(d.truckId, d);
            t.addProperty("distance", Math.round(State.km(lat, lng, d.lat, d.lng) * 100) / 100.0);
            rows.add(t);
        }
        return ok("获取成功", result(rows));
    }

    // ---- complaints, index, reports ----

    private Reply complaint(User u, Map<String, String> p) {
        owner(u);
        String ids = p(p, "complaint_id");
        if (ids.isEmpty()) {
            throw new Fail(1, "请选择投诉原因");
        }
        List<String> names = new ArrayList<>();
        for (String id : ids.split(",")) {
            JsonObject d = st.dict(State.COMPLAINT, id.trim());
            if (d == null) {
                throw new Fail(1, "投诉原因不存在");
            }
            names.add(State.s(d, "value"));
        }
        Map<String, String> c = new LinkedHashMap<>();
        c.put("id", st.newId());
        c.put("owner", u.id);
        c.put("userid", p(p, "userid"));
        c.put("goods_id", p(p, "goods_id"));
        c.put("complaint_id", ids);
        c.put("complaint_text", String.join(",", names));
        c.put("remark", p(p, "remark"));
        c.put("createtime", State.now());
        st.complaints.add(c);
        JsonObject data = new JsonObject();
        data.addProperty("id", c.get("id"));
        return ok("投诉成功", data);
    }

    private Reply indexData(User u, Map<String, String> p) {
        double lat = num(p, "lat", Double.NaN);
        double lng = num(p, "lng", Double.NaN);
        int near = Double.isNaN(lat) || Double.isNaN(lng) ? 0 : driversNear(lat, lng).size();
        int dealtToday = 0;
        for (JsonObject l : st.loads) {
            if (State.i(l, "status") == 50 && State.s(l, "dealtime").startsWith(State.today())) {
                dealtToday++;
            }
        }
        User o = u != null && !u.driver ? u : null;
        int complaints = 0;
        for (Map<String, String> c : st.complaints) {
            if (o != null && o.id.equals(c.get("owner"))) {
                complaints++;
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("totalTruck", String.valueOf(near));
        d.addProperty("totalGoods", String.valueOf(countLoads(null, 0, 40)));
        d.addProperty("totalDealGoods", String.valueOf(dealtToday));
        d.addProperty("myCityTrucks", String.valueOf(o == null ? 0 : st.libOf(o.id).size()));
        d.addProperty("totalDoing", String.valueOf(o == null ? 0 : countLoads(o.id, 0, 40)));
        d.addProperty("totalFinished", String.valueOf(o == null ? 0 : countLoads(o.id, 40, Integer.MAX_VALUE)));
        d.addProperty("coins_total", String.valueOf(o == null ? 0 : o.coins));
        d.addProperty("published_goods_count", String.valueOf(o == null ? 0 : countLoads(o.id, 0, Integer.MAX_VALUE)));
        d.addProperty("snatched_goods_count", String.valueOf(o == null ? 0 : countLoads(o.id, 50, 51)));
        d.addProperty("appraise_good_total", "0");
        d.addProperty("appraise_total", "0");
        d.addProperty("complaint_total", String.valueOf(complaints));
        return ok("获取成功", d);
    }

    private Reply report(User u, Map<String, String> p) {
        owner(u);
        Map<String, String> r = new LinkedHashMap<>(p);
        r.put("uid", u.id);
        r.put("createtime", State.now());
        st.reports.add(r);
        return ok("上报成功", new JsonObject());
    }

    private Reply pushBind(User u, Map<String, String> p) {
        owner(u);
        if (p(p, "bd_user_id").isEmpty()) {
            throw new Fail(1, "缺少推送用户标识");
        }
        Map<String, String> b = new LinkedHashMap<>(p);
        b.put("createtime", State.now());
        st.pushBindings.put(u.id, b);
        return ok("绑定成功", new JsonObject());
    }

    // ---- coins and lottery ----

    private Reply spin(User u) {
        owner(u);
        if (u.coins < SPIN_COST) {
            throw new Fail(1, "金币不足");
        }
        int total = 0;
        for (JsonObject pr : st.prizes) {
            total += State.i(pr, "weight");
        }
        int roll = random.nextInt(Math.max(total, 1));
        JsonObject prize = st.prizes.get(0);
        int index = 0;
        for (int k = 0; k < st.prizes.size(); k++) {
            roll -= State.i(st.prizes.get(k), "weight");
            if (roll < 0) {
                prize = st.prizes.get(k);
                index = k;
                break;
            }
        }
        String name = State.s(prize, "name");
        int won = State.i(prize, "coins");
        u.coins += won - SPIN_COST;
        st.addSign(u.id, 3, "抽奖消耗", -SPIN_COST);
        st.addSign(u.id, 4, "抽奖奖励：" + name, won);
        JsonObject rec = new JsonObject();
        rec.addProperty("id", st.newId());
        rec.addProperty("uid", u.id);
        rec.addProperty("phone", u.phone);
        rec.addProperty("prize", name);
        rec.addProperty("createtime", State.now());
        st.lucky.add(rec);
        JsonObject d = new JsonObject();
        d.addProperty("prize", name);
        d.addProperty("index", index);
        d.addProperty("coins", won);
        d.addProperty("coins_total", String.valueOf(u.coins));
        return ok("抽奖成功", d);
    }

    private Reply luckyList() {
        List<JsonObject> rows = new ArrayList<>(st.lucky);
        rows.sort(newestFirst("createtime"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows.subList(0, Math.min(10, rows.size()))) {
            String phone = State.s(r, "phone");
            JsonObject o = new JsonObject();
            o.addProperty("phone", phone.length() >= 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone);
            o.addProperty("prize", State.s(r, "prize"));
            o.addProperty("createtime", State.s(r, "createtime"));
            out.add(o);
        }
        return ok("获取成功", result(out));
    }

    private Reply raffleList(User u, Map<String, String> p) {
        owner(u);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : st.signs) {
            if (State.s(s, "uid").equals(u.id)) {
                JsonObject c = s.deepCopy();
                c.remove("uid");
                rows.add(c);
            }
        }
        rows.sort(newestFirst("createtime"));
        return ok("获取成功", result(p.containsKey("pageNo") || p.containsKey("pageSize") ? page(rows, p, 20) : rows));
    }

    private Reply upgrade() {
        JsonObject d = new JsonObject();
        d.addProperty("versionCode", st.versionCode);
        d.addProperty("versionName", st.versionName);
        d.addProperty("url", server.fileUrl("ts_mgr.apk"));
        d.addProperty("description", st.description);
        return ok("获取成功", d);
    }
}
