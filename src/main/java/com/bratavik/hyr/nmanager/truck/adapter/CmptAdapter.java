/*
 * Adapts a grid of complaint reasons. setData supplies the DictModel list, and setSelectedPosition
 * marks one index without redrawing. getView colors the cell at that index as selected and every
 * other cell as normal. Rows are recycled, so getView sets both color and background on every
 * call.
 */
package com.bratavik.hyr.nmanager.truck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.common.entity.DictModel;

import java.util.List;

/**
 * The grid of complaint reasons (R.layout.item_cmpt) with one selected cell.
 */
public class CmptAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<DictModel> dictList;
    /**
     * -1 matches no position, so no cell is highlighted until a selection is set.
     */
    private int selectedPosition = -1;

    public CmptAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<DictModel> data) {
        dictList = data;
        // Keeps the caller's list itself, so later changes to it show on the next redraw.
        notifyDataSetChanged();
    }

    /**
     * This does not refresh the grid. The caller must notify the adapter to redraw.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        // Before setData the grid simply has no cells instead of failing.
        return dictList == null ? 0 : dictList.size();
    }

    @Override
    public Object getItem(int position) {
        return dictList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent drops the root layout parameters of item_cmpt.
            convertView = mInflater.inflate(R.layout.item_cmpt, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tv);
        textView.setText(dictList.get(position).getValue());
        // Both branches must set color and background: if cell 2 is selected and its view is
        // recycled for cell 7, dropping the else would leave cell 7 orange.
        if (selectedPosition == position) {
            textView.setTextColor(context.getResources().getColor(R.color.orange));
            textView.setBackgroundResource(R.drawable.bg_item_pressed);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            textView.setBackgroundResource(R.drawable.bg_item_normal);
        }
        return convertView;
    }
}
