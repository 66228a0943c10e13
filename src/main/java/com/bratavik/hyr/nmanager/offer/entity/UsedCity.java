/*
 * Holds one used city in table hyr_used_city: four fields plus the id from BaseModel, with plain
 * accessors and no logic.
 */
package com.bratavik.hyr.nmanager.offer.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*常用城市：time 为最近一次选用的时间*/
@Table(name = "hyr_used_city")
public class UsedCity extends BaseModel {

    private String name;
    private String type;
    /**
     * xnum is a primitive int, so a city saved without it reads back as 0.
     */
    private int xnum;
    /**
     * time is text, so sorting by it is lexical rather than by date.
     */
    private String time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getXnum() {
        return xnum;
    }

    public void setXnum(int xnum) {
        this.xnum = xnum;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
