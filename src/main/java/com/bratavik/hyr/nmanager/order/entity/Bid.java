/*
 * Stores a bid in table hyr_bid, and it can be parcelled so it travels as an Intent extra, as
 * PushReceiver sends it to the bid list. writeToParcel and CREATOR.createFromParcel must keep
 * exactly the same field order, because a Parcel is read back by position, not by name. The order
 * is ten strings, id first, then the int status last. FoundationTest also stores and queries these
 * objects through the user database, filtering on goods_id and ordering on updatetime.
 */
package com.bratavik.hyr.nmanager.order.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/**
 * A driver's bid (snatch) on a posted load. Status 50 marks the bid the deal was made with.
 */
@Table(name = "hyr_bid")
public class Bid extends BaseModel implements Parcelable {

    /**
     * goods_id ties the bid to its load; PushReceiver opens the bid list with this value, and the
     * test selects bids by this column.
     */
    private String goods_id;
    private String truckid;
    private String carnum;
    private String createuser;
    private String createuser_name;
    private String createtime;
    private String updatetime;
    private String length_name;
    private String carriagetype_name;
    /**
     * status is a primitive int, so an unset value reads as 0; the test stores 10, then overwrites
     * it with 50 under the same id.
     */
    private int status;

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getTruckid() {
        return truckid;
    }

    public void setTruckid(String truckid) {
        this.truckid = truckid;
    }

    public String getCarnum() {
        return carnum;
    }

    public void setCarnum(String carnum) {
        this.carnum = carnum;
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

    public String getLength_name() {
        return length_name;
    }

    public void setLength_name(String length_name) {
        this.length_name = length_name;
    }

    public String getCarriagetype_name() {
        return carriagetype_name;
    }

    public void setCarriagetype_name(String carriagetype_name) {
        this.carriagetype_name = carriagetype_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The id lives in BaseModel and is reached through getId; it is written first because
        // createFromParcel reads it first.
        parcel.writeString(getId());
        parcel.writeString(goods_id);
        parcel.writeString(truckid);
        parcel.writeString(carnum);
        parcel.writeString(createuser);
        parcel.writeString(createuser_name);
        parcel.writeString(createtime);
        parcel.writeString(updatetime);
        parcel.writeString(length_name);
        parcel.writeString(carriagetype_name);
        // Ten strings precede this one int; reading them as any other count or type would shift
        // every later field.
        parcel.writeInt(status);
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels a Bid, so it
     * must keep that name.
     */
    public static final Creator<Bid> CREATOR = new Creator<Bid>() {
        @Override
        public Bid createFromParcel(Parcel source) {
            // The object is rebuilt with the no-arg constructor and setters, so a field added to
            // only one of the two methods reads back as null or 0 after a round trip.
            Bid bid = new Bid();
            bid.setId(source.readString());
            bid.setGoods_id(source.readString());
            bid.setTruckid(source.readString());
            bid.setCarnum(source.readString());
            bid.setCreateuser(source.readString());
            bid.setCreateuser_name(source.readString());
            bid.setCreatetime(source.readString());
            bid.setUpdatetime(source.readString());
            bid.setLength_name(source.readString());
            bid.setCarriagetype_name(source.readString());
            bid.setStatus(source.readInt());
            return bid;
        }

        @Override
        public Bid[] newArray(int size) {
            // The platform uses this for typed arrays of bids; every slot starts as null.
            return new Bid[size];
        }
    };
}
