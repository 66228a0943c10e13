/*
 * Supplies a ListView with PoiItem results from the AMap services library, showing each item's
 * title and its ad name joined directly to its snippet. One selected row is tracked by position
 * and drawn highlighted. setData swaps in a new list, clears the selection and notifies the list.
 * setSelectedPosition only stores the position and leaves the redraw to the caller.
 */
package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.bratavik.hyr.nmanager.R;

import java.util.List;

public class APoiAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<PoiItem> poiItemList;

    /**
     * -1 means no row is highlighted, since no valid position equals it.
     */
    private int selectedPosition = -1;

    /**
     * Leaves the list null until setData is called; getCount then reports 0, so no rows are drawn.
     */
    public APoiAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public APoiAdapter(Context context, List<PoiItem> poiItemList) {
        this.context = context;
        this.poiItemList = poiItemList;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<PoiItem> poiItemList) {
        this.poiItemList = poiItemList;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return poiItemList == null ? 0 : poiItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return poiItemList == null ? null : poiItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a view is inflated only when convertView is null, and its child views
        // are cached in a ViewHolder stored as the view's tag.
        PoiItem poiItem = poiItemList.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_poi, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches set the text colour and background, because a recycled view still carries
        // the styling of the row it showed before.
        if(selectedPosition == position){
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.orange));
            holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
        }else{
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
        }

        holder.tvTitle.setText(poiItem.getTitle());
        // The two parts are concatenated with no separator between them.
        holder.tvDetail.setText(poiItem.getAdName() + poiItem.getSnippet());
        return convertView;
    }

    class ViewHolder {
        TextView tvTitle,tvDetail;
        LinearLayout layout;
    }

    /**
     * This does not notify the list, so the caller must trigger a redraw for the highlight to
     * move.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
    }
}
