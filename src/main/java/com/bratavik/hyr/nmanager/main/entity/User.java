/*
 * Gson-mapped model of a user as the server sends it. Field names follow the server's JSON keys,
 * which is why several contain underscores. UserUtil stores and restores it as JSON, LoginActivity
 * routes on product.status, and Organ and Product map nested objects in the same JSON.
 */
package com.bratavik.hyr.nmanager.main.entity;

import com.bratavik.hyr.nmanager.base.BaseModel;

/**
 * A user as the server sends it: the logged-in owner (with token) or a driver. The organ is the
 * user's company, the product the user's standing in this app (status 1 new, 2 waiting for
 * verification, 3 verified, 4 refused).
 */
public class User extends BaseModel {

    private String phone;
    private String realname;
    /**
     * Only the login reply carries a token. When this is empty, UserUtil.setUser keeps the token
     * already saved.
     */
    private String token;
    private String head_pic;
    private String business_card;
    private String signboard;
    private String carnum;
    private String carriagetype_name;
    private String length_name;
    /**
     * Primitive fields stay 0 when the JSON leaves them out, so a value of 0.0 cannot be told
     * apart from a missing location.
     */
    private double lat;
    private double lng;
    private String address;
    /**
     * Also 0 when absent from the JSON, the same as a real count of zero.
     */
    private int appraise_good_total;
    private Organ organ;
    /**
     * Null when the JSON has no product object. UserUtil.setStatus checks for that before changing
     * the status.
     */
    private Product product;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHead_pic() {
        return head_pic;
    }

    public void setHead_pic(String head_pic) {
        this.head_pic = head_pic;
    }

    public String getBusiness_card() {
        return business_card;
    }

    public void setBusiness_card(String business_card) {
        this.business_card = business_card;
    }

    public String getSignboard() {
        return signboard;
    }

    public void setSignboard(String signboard) {
        this.signboard = signboard;
    }

    public String getCarnum() {
        return carnum;
    }

    public void setCarnum(String carnum) {
        this.carnum = carnum;
    }

    public String getCarriagetype_name() {
        return carriagetype_name;
    }

    public void setCarriagetype_name(String carriagetype_name) {
        this.carriagetype_name = carriagetype_name;
    }

    public String getLength_name() {
        return length_name;
    }

    public void setLength_name(String length_name) {
        this.length_name = length_name;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getAppraise_good_total() {
        return appraise_good_total;
    }

    public void setAppraise_good_total(int appraise_good_total) {
        this.appraise_good_total = appraise_good_total;
    }

    public Organ getOrgan() {
        return organ;
    }

    public void setOrgan(Organ organ) {
        this.organ = organ;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Static, so Gson can build it without an enclosing User instance.
     */
    public static class Organ {

        private String name;
        private int snatched_goods_count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSnatched_goods_count() {
            return snatched_goods_count;
        }

        public void setSnatched_goods_count(int snatched_goods_count) {
            this.snatched_goods_count = snatched_goods_count;
        }
    }

    public static class Product {

        /**
         * Values as in the class comment. LoginActivity.route reads this field and
         * UserUtil.setStatus changes it. A status missing from the JSON becomes 0, which route
         * sends to VerifyActivity.
         */
        private int status;

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
