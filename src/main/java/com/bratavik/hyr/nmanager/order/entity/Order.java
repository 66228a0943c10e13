/*
 * Holds one order record: organisation and user fields, origin and destination with coordinates,
 * vehicle and goods details, several time values kept as strings, and snatch counters and ids. The
 * Table annotation ties the class to the name hyr_order for the imported database framework.
 * Parcelable support lets an Order pass between Android components, with writeToParcel writing
 * every declared field in a fixed sequence and CREATOR reading them back in that same sequence
 * into a new Order through the setters. OrderAdapter reads fromarea, toarea, length_name,
 * carriagetype_name, posttime and snatched_count to build its list rows.
 */
package com.bratavik.hyr.nmanager.order.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

@Table(name = "hyr_order")
public class Order extends BaseModel implements Parcelable {

    /**
     * None of these fields has an initializer, so strings start as null, doubles as 0.0 and ints
     * as 0 until a setter or createFromParcel fills them.
     */
    private String orgroot;
    private String orgcode;
    private String orgname;
    private String createuser;
    private String createuser_name;
    private String updateuser;
    private String updateuser_name;
    private String fromcity;
    private String fromcity_name;
    private String fromarea;
    /**
     * Coordinates default to 0.0, so an origin or destination that was never set reads the same as
     * a point at latitude and longitude zero.
     */
    private double fromlat;
    private double fromlng;
    private String tocity;
    private String tocity_name;
    private String toarea;
    private double tolat;
    private double tolng;
    private String carriagetype;
    private String carriagetype_name;
    /**
     * Length is held as a string; OrderAdapter shows length_name with a unit suffix attached.
     */
    private String length;
    private String length_name;
    private String goodstype;
    private String goodstype_name;
    private double goodsvalue;
    private double distance;
    /**
     * All time values are plain strings with no parsing here; OrderAdapter slices posttime by
     * character position, so it depends on posttime being at least 16 characters long when it is
     * not null.
     */
    private String posttime;
    private String createtime;
    private String updatetime;
    private String currenttime;
    private String locktime;
    private String dealtime;
    private String ordertime;
    private String snatched_orgcode;
    private String snatched_id;
    private String snatched_uid;
    /**
     * snatched_count is the number OrderAdapter puts in each row's bid label.
     */
    private int snatched_count;
    private int status;
    private int snatched_available;
    private String phone;
    private int appraise_good_total;
    private int published_goods_count;

    /**
     * The accessors below only read or assign their field, with no checks, trimming or conversion,
     * so any value, null included, passes straight through.
     */
    public String getOrgroot() {
        return orgroot;
    }

    public void setOrgroot(String orgroot) {
        this.orgroot = orgroot;
    }

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getOrgname() {
        return orgname;
    }

    public void setOrgname(String orgname) {
        this.orgname = orgname;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public String getCreateuser_name() {
        return createuser_name;
    }

    public void setCreateuser_name(String createuser_name) {
        this.createuser_name = createuser_name;
    }

    public String getUpdateuser() {
        return updateuser;
    }

    public void setUpdateuser(String updateuser) {
        this.updateuser = updateuser;
    }

    public String getUpdateuser_name() {
        return updateuser_name;
    }

    public void setUpdateuser_name(String updateuser_name) {
        this.updateuser_name = updateuser_name;
    }

    public String getFromcity() {
        return fromcity;
    }

    public void setFromcity(String fromcity) {
        this.fromcity = fromcity;
    }

    public String getFromcity_name() {
        return fromcity_name;
    }

    public void setFromcity_name(String fromcity_name) {
        this.fromcity_name = fromcity_name;
    }

    public String getFromarea() {
        return fromarea;
    }

    public void setFromarea(String fromarea) {
        this.fromarea = fromarea;
    }

    public double getFromlat() {
        return fromlat;
    }

    public void setFromlat(double fromlat) {
        this.fromlat = fromlat;
    }

    public double getFromlng() {
        return fromlng;
    }

    public void setFromlng(double fromlng) {
        this.fromlng = fromlng;
    }

    public String getTocity() {
        return tocity;
    }

    public void setTocity(String tocity) {
        this.tocity = tocity;
    }

    public String getTocity_name() {
        return tocity_name;
    }

    public void setTocity_name(String tocity_name) {
        this.tocity_name = tocity_name;
    }

    public String getToarea() {
        return toarea;
    }

    public void setToarea(String toarea) {
        this.toarea = toarea;
    }

    public double getTolat() {
        return tolat;
    }

    public void setTolat(double tolat) {
        this.tolat = tolat;
    }

    public double getTolng() {
        return tolng;
    }

    public void setTolng(double tolng) {
        this.tolng = tolng;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public void setCarriagetype(String carriagetype) {
        this.carriagetype = carriagetype;
    }

    public String getCarriagetype_name() {
        return carriagetype_name;
    }

    public void setCarriagetype_name(String carriagetype_name) {
        this.carriagetype_name = carriagetype_name;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLength_name() {
        return length_name;
    }

    public void setLength_name(String length_name) {
        this.length_name = length_name;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    public String getGoodstype_name() {
        return goodstype_name;
    }

    public void setGoodstype_name(String goodstype_name) {
        this.goodstype_name = goodstype_name;
    }

    public double getGoodsvalue() {
        return goodsvalue;
    }

    public void setGoodsvalue(double goodsvalue) {
        this.goodsvalue = goodsvalue;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getPosttime() {
        return posttime;
    }

    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getCurrenttime() {
        return currenttime;
    }

    public void setCurrenttime(String currenttime) {
        this.currenttime = currenttime;
    }

    public String getLocktime() {
        return locktime;
    }

    public void setLocktime(String locktime) {
        this.locktime = locktime;
    }

    public String getDealtime() {
        return dealtime;
    }

    public void setDealtime(String dealtime) {
        this.dealtime = dealtime;
    }

    public String getOrdertime() {
        return ordertime;
    }

    public void setOrdertime(String ordertime) {
        this.ordertime = ordertime;
    }

    public String getSnatched_orgcode() {
        return snatched_orgcode;
    }

    public void setSnatched_orgcode(String snatched_orgcode) {
        this.snatched_orgcode = snatched_orgcode;
    }

    public String getSnatched_id() {
        return snatched_id;
    }

    public void setSnatched_id(String snatched_id) {
        this.snatched_id = snatched_id;
    }

    public String getSnatched_uid() {
        return snatched_uid;
    }

    public void setSnatched_uid(String snatched_uid) {
        this.snatched_uid = snatched_uid;
    }

    public int getSnatched_count() {
        return snatched_count;
    }

    public void setSnatched_count(int snatched_count) {
        this.snatched_count = snatched_count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSnatched_available() {
        return snatched_available;
    }

    public void setSnatched_available(int snatched_available) {
        this.snatched_available = snatched_available;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAppraise_good_total() {
        return appraise_good_total;
    }

    public void setAppraise_good_total(int appraise_good_total) {
        this.appraise_good_total = appraise_good_total;
    }

    public int getPublished_goods_count() {
        return published_goods_count;
    }

    public void setPublished_goods_count(int published_goods_count) {
        this.published_goods_count = published_goods_count;
    }

    /**
     * Returns 0 because none of the fields is a file descriptor, which is the only case the
     * Parcelable contents flag reports.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in declaration order and ignores the flags argument. A Parcel carries no
     * field names, so createFromParcel must read the same types in the same sequence. Adding,
     * removing or moving a field needs the same change on both sides, or every later value is read
     * from the wrong position. Only fields declared in Order are written; whatever state BaseModel
     * may hold comes back as a freshly constructed Order leaves it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Parcel.writeString accepts null and readString returns it as null, so unset strings
        // survive the round trip unchanged.
        parcel.writeString(orgroot);
        parcel.writeString(orgcode);
        parcel.writeString(orgname);
        parcel.writeString(createuser);
        parcel.writeString(createuser_name);
        parcel.writeString(updateuser);
        parcel.writeString(updateuser_name);

        parcel.writeString(fromcity);
        parcel.writeString(fromcity_name);
        parcel.writeString(fromarea);
        // Each coordinate pair is written as two doubles right after its area string; reading them
        // with any other type would shift every field after them.
        parcel.writeDouble(fromlat);
        parcel.writeDouble(fromlng);

        parcel.writeString(tocity);
        parcel.writeString(tocity_name);
        parcel.writeString(toarea);
        parcel.writeDouble(tolat);
        parcel.writeDouble(tolng);

        parcel.writeString(carriagetype);
        parcel.writeString(carriagetype_name);
        parcel.writeString(length);
        parcel.writeString(length_name);
        parcel.writeString(goodstype);
        parcel.writeString(goodstype_name);
        // goodsvalue and distance are the only doubles in this group and sit after the six goods
        // and vehicle strings.
        parcel.writeDouble(goodsvalue);
        parcel.writeDouble(distance);

        // The seven time strings follow in a fixed sequence and are read back by the setters in
        // that same sequence.
        parcel.writeString(posttime);
        parcel.writeString(createtime);
        parcel.writeString(updatetime);
        parcel.writeString(currenttime);
        parcel.writeString(locktime);
        parcel.writeString(dealtime);
        parcel.writeString(ordertime);

        parcel.writeString(snatched_orgcode);
        parcel.writeString(snatched_id);
        parcel.writeString(snatched_uid);
        // The ints must be read with readInt at the same position; for example a snatched_count of
        // 3 written here comes back through setSnatched_count(source.readInt()) as 3.
        parcel.writeInt(snatched_count);
        parcel.writeInt(status);
        parcel.writeInt(snatched_available);

        // phone sits between the snatch ints and the last two ints, so the reader switches type
        // from int to string and back at exactly this point.
        parcel.writeString(phone);
        parcel.writeInt(appraise_good_total);
        parcel.writeInt(published_goods_count);
    }

    /**
     * Android looks this object up by the field name CREATOR to rebuild Orders from a Parcel, so
     * it has to stay public, static and named exactly this.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel source) {
            // Builds a blank Order through its no-argument constructor and then fills it by
            // setters, reading in exactly the sequence writeToParcel used.
            Order order = new Order();
            order.setOrgroot(source.readString());
            order.setOrgcode(source.readString());
            order.setOrgname(source.readString());
            order.setCreateuser(source.readString());
            order.setCreateuser_name(source.readString());
            order.setUpdateuser(source.readString());
            order.setUpdateuser_name(source.readString());

            order.setFromcity(source.readString());
            order.setFromcity_name(source.readString());
            order.setFromarea(source.readString());
            // Two doubles follow the three origin strings, mirroring the write side field for
            // field.
            order.setFromlat(source.readDouble());
            order.setFromlng(source.readDouble());

            order.setTocity(source.readString());
            order.setTocity_name(source.readString());
            order.setToarea(source.readString());
            order.setTolat(source.readDouble());
            order.setTolng(source.readDouble());

            order.setCarriagetype(source.readString());
            order.setCarriagetype_name(source.readString());
            order.setLength(source.readString());
            order.setLength_name(source.readString());
            order.setGoodstype(source.readString());
            order.setGoodstype_name(source.readString());
            // The goods value and distance are read as doubles right after the six vehicle and
            // goods strings.
            order.setGoodsvalue(source.readDouble());
            order.setDistance(source.readDouble());

            order.setPosttime(source.readString());
            order.setCreatetime(source.readString());
            order.setUpdatetime(source.readString());
            order.setCurrenttime(source.readString());
            order.setLocktime(source.readString());
            order.setDealtime(source.readString());
            order.setOrdertime(source.readString());

            order.setSnatched_orgcode(source.readString());
            order.setSnatched_id(source.readString());
            order.setSnatched_uid(source.readString());
            // The three ints come after the three snatched strings, matching the write side.
            order.setSnatched_count(source.readInt());
            order.setStatus(source.readInt());
            order.setSnatched_available(source.readInt());

            // phone is read as a string between the int groups, then the last two ints close the
            // record.
            order.setPhone(source.readString());
            order.setAppraise_good_total(source.readInt());
            order.setPublished_goods_count(source.readInt());
            return order;
        }

        @Override
        public Order[] newArray(int size) {
            // Parcel uses this to build typed arrays when it reads a list of Orders; each slot
            // starts as null until filled.
            return new Order[size];
        }
    };
}
