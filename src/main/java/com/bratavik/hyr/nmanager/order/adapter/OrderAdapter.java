/*
 * Feeds a list of Order entries into an Android list view using the item_order layout, one row per
 * order. setData replaces the list and triggers a redraw, after which the view pulls rows through
 * getCount and getView. Rows are recycled: a ViewHolder that caches the row's child views is
 * stored as the view's tag when the layout is first inflated and read back on reuse. getView then
 * overwrites the text of each displayed field for the current order.
 */
package com.bratavik.hyr.nmanager.order.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.order.entity.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;

    /**
     * Empty until setData runs; a null list handed to setData is reported as zero rows by getCount
     * and as a null item by getItem.
     */
    private List<Order> orderList = null;

    public OrderAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        orderList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return orderList == null ? 0 : orderList.size();
    }

    @Override
    public Object getItem(int position) {
        return orderList == null ? null : orderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Stores the given list by reference and notifies the view, so it asks again for the count and
     * for every visible row.
     */
    public void setData(List<Order> data) {
        this.orderList = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHoldView = null;
        final Order order = orderList.get(position);

        if (order == null) {
            return null;
        }

        // Only a fresh row is inflated and tagged with a new holder; a recycled row reuses the
        // holder found in its tag.
        if (convertView == null) {
            mHoldView = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_order, null);
            mHoldView.tvAddressLoad = (TextView) convertView.findViewById(R.id.tv_address_load);
            mHoldView.tvAddressUnload = (TextView) convertView.findViewById(R.id.tv_address_unload);
            mHoldView.tvLength = (TextView) convertView.findViewById(R.id.tv_length);
            mHoldView.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            mHoldView.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            mHoldView.tvBid = (TextView) convertView.findViewById(R.id.tv_bid_num);
            mHoldView.llBid = (LinearLayout) convertView.findViewById(R.id.ll_bid);
            convertView.setTag(mHoldView);

        } else {
            mHoldView = (ViewHolder) convertView.getTag();
        }

        // Origin and destination rows show the area fields of the order, not the city fields.
        mHoldView.tvAddressLoad.setText(order.getFromarea());
        mHoldView.tvAddressUnload.setText(order.getToarea());
        // The length text is the length name followed by a unit suffix, built by string
        // concatenation.
        mHoldView.tvLength.setText(order.getLength_name() + "米");
        mHoldView.tvType.setText(order.getCarriagetype_name());
        String time = order.getPosttime();
        if (time != null) {
            // Cuts the post time to characters 5 through 15; a non-null value shorter than 16
            // characters makes substring throw.
            time = time.substring(5, 16);
        }
        mHoldView.tvTime.setText(time);
        // The bid label puts the integer snatched_count between two pieces of fixed text, so a
        // count of 3 appears as the digit 3 inside the label.
        mHoldView.tvBid.setText("已有" + order.getSnatched_count() + "人抢单");
        return convertView;
    }

    class ViewHolder {
        TextView tvAddressLoad;
        TextView tvAddressUnload;
        TextView tvLength;
        TextView tvType;
        TextView tvTime;
        TextView tvBid;
        LinearLayout llBid;
    }
}
