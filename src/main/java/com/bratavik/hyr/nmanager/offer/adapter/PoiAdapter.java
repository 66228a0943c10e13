/*
 * Supplies a ListView with Baidu map PoiInfo results, showing only each entry's address in an
 * item_poi row. One highlighted position is tracked. setData replaces the list, resets the
 * selection to -1 and notifies. setSelectedPosition stores the position without redrawing, so the
 * caller must refresh the list afterwards.
 */
package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.bratavik.hyr.nmanager.R;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<PoiInfo> poiInfoList;

    /**
     * -1 marks that no row is selected, so every row draws in the normal style.
     */
    private int selectedPosition = -1;

    /**
     * The list stays null until setData is called, and getCount treats that as empty.
     */
    public PoiAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public PoiAdapter(Context context, List<PoiInfo> poiInfoList) {
        this.context = context;
        this.poiInfoList = poiInfoList;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<PoiInfo> poiInfoList) {
        this.poiInfoList = poiInfoList;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poiInfoList == null ? 0 : poiInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return poiInfoList == null ? null : poiInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when none is offered for reuse. Its TextView and layout are kept
        // in a ViewHolder tag, so recycled rows skip the findViewById lookups.
        PoiInfo poiInfo = poiInfoList.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_poi, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each branch resets both the colour and the background, so a recycled row never keeps the
        // highlight of the row it showed earlier.
        if(selectedPosition == position){
            holder.textView.setTextColor(context.getResources().getColor(R.color.orange));
            holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
        }else{
            holder.textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
        }

        holder.textView.setText(poiInfo.address);
        return convertView;
    }

    class ViewHolder {
        LinearLayout layout;
        TextView textView;
    }

    /**
     * Call notifyDataSetChanged or notifyDataSetInvalidated after this for the new highlight to
     * appear.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
    }
}
