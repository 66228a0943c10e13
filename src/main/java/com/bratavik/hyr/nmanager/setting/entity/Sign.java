/*
 * Plain data holder for one sign-in record, marked with a Table annotation that names hyr_sign.
 * Its getters and setters only read and write the five fields, with no checks or conversion.
 */
package com.bratavik.hyr.nmanager.setting.entity;

import com.bratavik.framework.swordfish.db.annotation.Table;

/*签到信息*/
@Table(name = "hyr_sign")
public class Sign {

    private String id;
    /**
     * Stored as an int code, while fromtype_text holds a separate text form. The setters never
     * keep the two in step.
     */
    private int fromtype;
    private String fromtype_text;
    /**
     * The coin amount and creation time are held as strings exactly as set. Nothing here parses or
     * validates them.
     */
    private String coins;
    private String createtime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getFromtype() {
        return fromtype;
    }

    public void setFromtype(int fromtype) {
        this.fromtype = fromtype;
    }

    public String getFromtype_text() {
        return fromtype_text;
    }

    public void setFromtype_text(String fromtype_text) {
        this.fromtype_text = fromtype_text;
    }

    public String getCoins() {
        return coins;
    }

    public void setCoins(String coins) {
        this.coins = coins;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
}
