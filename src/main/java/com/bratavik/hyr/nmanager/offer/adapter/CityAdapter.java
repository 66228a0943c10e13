package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;

import com.bratavik.hyr.nmanager.common.entity.City;

import java.util.List;

/**
 * Lists the cities with at most one highlighted row.
 */
public class CityAdapter extends NameAdapter<City> {

    public CityAdapter(Context context, List<City> list) {
        super(context, list);
    }

    @Override
    protected String getName(City item) {
        return item.getName();
    }
}
