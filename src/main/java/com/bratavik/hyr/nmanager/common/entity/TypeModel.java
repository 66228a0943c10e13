/*
 * A vehicle-type row of table hyr_type, with a display value, an xnum field and its id from
 * BaseModel. nodeids is stored and returned as one plain string, and this class never splits the
 * comma-separated list.
 */
package com.bratavik.hyr.nmanager.common.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;
import com.bratavik.hyr.nmanager.base.BaseModel;

/*车型：nodeids 为该车型可选车长的字典 id，以逗号分隔*/
@Table(name = "hyr_type")
public class TypeModel extends BaseModel {

    private String value;
    private String nodeids;
    private int xnum;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getNodeids() {
        return nodeids;
    }

    public void setNodeids(String nodeids) {
        this.nodeids = nodeids;
    }

    public int getXnum() {
        return xnum;
    }

    public void setXnum(int xnum) {
        this.xnum = xnum;
    }
}
