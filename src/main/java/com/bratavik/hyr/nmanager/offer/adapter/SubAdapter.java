/*
 * Lists DictModel length entries in item_sublist rows and highlights the entry at
 * selectedPosition. SelectTypeActivity creates one on each type tap. On a row tap it sets the
 * selection and then calls notifyDataSetInvalidated to redraw the rows.
 */
package com.bratavik.hyr.nmanager.offer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.common.entity.DictModel;

import java.util.List;

public class SubAdapter extends BaseAdapter{
    Context context;
    List<DictModel> dictList;
    LayoutInflater layoutInflater;

    private int selectedPosition = -1;

    public SubAdapter(Context context,List<DictModel> dictList){
        this.context = context;
        this.dictList = dictList;
        // Gets the inflater from the context's system service, which gives the same result as
        // LayoutInflater.from.
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dictList == null ? 0 : dictList.size();
    }

    @Override
    public Object getItem(int position) {
        return dictList == null ? null : dictList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated only when convertView is null; otherwise the cached
        // ViewHolder from the tag is reused.
        DictModel model = dictList.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_sublist, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.tv);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Both branches restyle the row, because recycled views keep the colours of the position
        // they last showed.
        if(selectedPosition == position){
            holder.textView.setTextColor(context.getResources().getColor(R.color.orange));
            holder.layout.setBackgroundResource(R.drawable.bg_item_pressed);
        }else{
            holder.textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            holder.layout.setBackgroundResource(R.drawable.bg_item_normal);
        }

        // Every value except the one literal compared here gets a " 米" unit suffix, so "9.6" shows
        // as "9.6 米". getValue must not return null, or the equals call throws.
        if(!model.getValue().equals("其他")){
            holder.textView.setText(model.getValue() + " 米");
        }else{
            holder.textView.setText(model.getValue());
        }
        return convertView;
    }

    class ViewHolder {
        LinearLayout layout;
        TextView textView;
    }

    /**
     * This only stores the index; the caller redraws the list, as SelectTypeActivity does with
     * notifyDataSetInvalidated.
     */
    public void setSelectedPosition(int position){
        selectedPosition = position;
    }
}
