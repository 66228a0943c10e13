/*
 * Holds one truck as the truck lists show it. TruckAdapter reads only carnum, drivername,
 * carriagetype and length, and lat and lng carry a position. Unlike OftenAddr, UsedCity and Bid,
 * it has no table annotation, so this class itself declares no table.
 */
package com.bratavik.hyr.nmanager.truck.entity;

import com.bratavik.hyr.nmanager.base.BaseModel;

/**
 * A truck as the lists and maps show it: id is the frequent-truck entry, uid the driver, truckid the truck.
 * carriagetype and length hold the display names.
 */
public class Truck extends BaseModel {

    private String uid;
    private String truckid;
    private String carnum;
    private String drivername;
    /**
     * phone is carried but not shown by TruckAdapter.
     */
    private String phone;
    private String carriagetype;
    /**
     * length is text and is shown as received, followed by the unit.
     */
    private String length;
    /**
     * lat and lng are primitive doubles, so a truck without a position reads as 0.0, 0.0 rather
     * than null.
     */
    private double lat;
    private double lng;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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

    public String getDrivername() {
        return drivername;
    }

    public void setDrivername(String drivername) {
        this.drivername = drivername;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCarriagetype() {
        return carriagetype;
    }

    public void setCarriagetype(String carriagetype) {
        this.carriagetype = carriagetype;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
