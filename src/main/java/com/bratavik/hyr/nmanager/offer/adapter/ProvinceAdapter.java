package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;

import com.bratavik.hyr.nmanager.common.entity.Province;

import java.util.List;

/**
 * Lists the provinces with at most one highlighted row.
 */
public class ProvinceAdapter extends NameAdapter<Province> {

    public ProvinceAdapter(Context context, List<Province> list) {
        super(context, list);
    }

    @Override
    protected String getName(Province item) {
        return item.getName();
    }
}
