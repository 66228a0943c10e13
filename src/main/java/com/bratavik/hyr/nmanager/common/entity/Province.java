/*
 * A province row of table hyr_province, holding name, type and xnum on top of BaseModel's id. A
 * City refers to its province by storing that id in its pid field.
 */
package com.bratavik.hyr.nmanager.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*省份*/
@Table(name = "hyr_province")
public class Province extends BaseModel {

    private String name;
    private String type;
    private int xnum;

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
}
