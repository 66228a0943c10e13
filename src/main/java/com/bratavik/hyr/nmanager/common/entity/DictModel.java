/*
 * A dictionary row of table hyr_dict. BaseActivity.getDict selects rows by an exact match on type
 * and sorts them by xnum, so xnum sets the order in which the values of one type come back.
 */
package com.bratavik.hyr.nmanager.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*数据字典：type 为字典类型，如 hyr_truck.carriage_length*/
@Table(name = "hyr_dict")
public class DictModel extends BaseModel {

    private String type;
    private String value;
    private int xnum;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getXnum() {
        return xnum;
    }

    public void setXnum(int xnum) {
        this.xnum = xnum;
    }
}
