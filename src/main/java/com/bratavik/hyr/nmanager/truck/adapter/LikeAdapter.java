package com.bratavik.hyr.nmanager.truck.adapter;

import android.content.Context;

/**
 * Rows of the frequent trucks: the same rows as the nearby trucks.
 */
public class LikeAdapter extends TruckAdapter {

    public LikeAdapter(Context context) {
        super(context);
    }
}
