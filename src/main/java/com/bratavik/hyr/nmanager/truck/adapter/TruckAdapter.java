/*
 * Adapts rows of trucks. setData swaps in a list and redraws. getView inflates each row once,
 * caches its three TextViews in a ViewHolder kept as the view's tag, and refills them for every
 * position it binds.
 */
package com.bratavik.hyr.nmanager.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.truck.entity.Truck;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of trucks (R.layout.item_truck): plate, driver, type and length.
 */
public class TruckAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * Starts empty, so the list shows zero rows before setData is called.
     */
    private List<Truck> truckList = new ArrayList<Truck>();

    public TruckAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself.
     */
    public void setData(List<Truck> data) {
        truckList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // setData may pass null, which counts as zero rows.
        return truckList == null ? 0 : truckList.size();
    }

    @Override
    public Object getItem(int position) {
        return truckList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_truck, null);
            holder = new ViewHolder();
            holder.tvCarnum = (TextView) convertView.findViewById(R.id.tv_carnum);
            holder.tvDriver = (TextView) convertView.findViewById(R.id.tv_driver);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_truck_info);
            // The tag lets a recycled row skip the three findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Truck truck = truckList.get(position);
        holder.tvCarnum.setText(truck.getCarnum());
        holder.tvDriver.setText(truck.getDrivername());
        // Type and length are joined by two spaces and the unit 米 is appended, for example type
        // "A" and length "9.6" give "A  9.6米"; a null value prints as "null".
        holder.tvInfo.setText(truck.getCarriagetype() + "  " + truck.getLength() + "米");
        return convertView;
    }

    /**
     * Holds the three views of one row; one instance is tied to each inflated row.
     */
    class ViewHolder {
        TextView tvCarnum;
        TextView tvDriver;
        TextView tvInfo;
    }
}
