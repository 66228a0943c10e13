package com.bratavik.hyr.nmanager.base;

/**
 * Base of the stored entities: the id is the table's key.
 */
public class BaseModel {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
