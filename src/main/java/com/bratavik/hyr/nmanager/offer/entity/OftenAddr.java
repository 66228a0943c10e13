/*
 * Holds one frequently used address, stored by the swordfish database layer in table
 * hyr_often_addr. It has only plain getters and setters, and its id comes from BaseModel. Nothing
 * in it checks or derives a value; callers fill and read each field directly.
 */
package com.bratavik.hyr.nmanager.offer.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*常用地址：id 为 POI 的 id，updatetime 为最近一次选用的时间*/
@Table(name = "hyr_often_addr")
public class OftenAddr extends BaseModel {

    private String cityname;
    private String citycode;
    private String title;
    private String addr;
    private String snippet;
    /**
     * arealat and arealng are primitive doubles, so an address saved without coordinates reads
     * back as 0.0 rather than null.
     */
    private double arealat;
    private double arealng;
    /**
     * updatetime is text, so any ordering by it is lexical; it matches time order only while every
     * value uses one fixed-width format.
     */
    private String updatetime;

    public String getCityname() {
        return cityname;
    }

    public void setCityname(String cityname) {
        this.cityname = cityname;
    }

    public String getCitycode() {
        return citycode;
    }

    public void setCitycode(String citycode) {
        this.citycode = citycode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public double getArealat() {
        return arealat;
    }

    public void setArealat(double arealat) {
        this.arealat = arealat;
    }

    public double getArealng() {
        return arealng;
    }

    public void setArealng(double arealng) {
        this.arealng = arealng;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
