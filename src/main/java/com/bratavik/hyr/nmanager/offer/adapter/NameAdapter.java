/*
 * Backs the picker lists: each subclass supplies a row's label through getName, and getView paints
 * the row whose index equals selectedPosition orange on the pressed background and every other row
 * gray on the normal one. setSelectedPosition only stores the index, so the caller has to refresh
 * the list (for example with notifyDataSetChanged) before the highlight moves.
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

import java.util.List;

/**
 * A list of names with at most one highlighted row, as SubAdapter shows it: the rows of the
 * type, province and city pickers.
 */
public abstract class NameAdapter<T> extends BaseAdapter {
    Context context;
    List<T> list;
    LayoutInflater layoutInflater;

    /**
     * -1 matches no row, so a new adapter starts with nothing highlighted.
     */
    private int selectedPosition = -1;

    public NameAdapter(Context context, List<T> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are asked for.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order rather than the items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_sublist, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tv);
        LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.ll_layout);
        // Recycled rows keep the colors of their last position, which is why both branches set the
        // text color and the background every time.
        if (selectedPosition == position) {
            textView.setTextColor(context.getResources().getColor(R.color.orange));
            layout.setBackgroundResource(R.drawable.bg_item_pressed);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.gray_dark));
            layout.setBackgroundResource(R.drawable.bg_item_normal);
        }
        textView.setText(getName(list.get(position)));
        return convertView;
    }

    protected abstract String getName(T item);

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
