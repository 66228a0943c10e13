package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;

import com.bratavik.hyr.nmanager.common.entity.TypeModel;

import java.util.List;

/**
 * Lists the truck types with at most one highlighted row.
 */
public class TypeAdapter extends NameAdapter<TypeModel> {

    public TypeAdapter(Context context, List<TypeModel> list) {
        super(context, list);
    }

    @Override
    protected String getName(TypeModel item) {
        return item.getValue();
    }
}
