/*
 * Feeds a list of Bid entries into an Android list view, one row per bid, built from the item_bid
 * layout. setData swaps in the caller's list and asks the view to redraw, and the view then pulls
 * rows through getCount and getView. getView inflates a row only when no recycled row is offered.
 * It caches the row's child views in a ViewHolder stored as the row's tag, and on each call
 * rewrites every field so a reused row shows nothing left over from its previous bid.
 */
package com.bratavik.hyr.nmanager.order.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.order.entity.Bid;

import java.util.ArrayList;
import java.util.List;

public class BidAdapter extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private Context mContext = null;

    /**
     * Starts as an empty list, so getCount is 0 before setData is called; setData may replace it
     * with null, which getCount and getItem both treat as no rows.
     */
    private List<Bid> bidList = null;

    public BidAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mInflater = LayoutInflater.from(mContext);
        bidList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return bidList == null ? 0 : bidList.size();
    }

    @Override
    public Object getItem(int position) {
        return bidList == null ? null : bidList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later changes to that list reach the
     * screen only after another notifyDataSetChanged.
     */
    public void setData(List<Bid> data) {
        this.bidList = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHoldView = null;
        final Bid bid = bidList.get(position);

        if (bid == null) {
            return null;
        }

        // The holder spares repeated findViewById lookups on recycled rows; the tag set here is
        // what the else branch casts back, so every row view must come from this inflate.
        if (convertView == null) {
            mHoldView = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_bid, null);
            mHoldView.tvTruck = (TextView) convertView.findViewById(R.id.tv_license);
            mHoldView.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            mHoldView.tvBider = (TextView) convertView.findViewById(R.id.tv_bider);
            mHoldView.tvLength = (TextView) convertView.findViewById(R.id.tv_length);
            mHoldView.tvType = (TextView) convertView.findViewById(R.id.tv_type);
            mHoldView.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
            convertView.setTag(mHoldView);

        } else {
            mHoldView = (ViewHolder) convertView.getTag();
        }

        mHoldView.tvTruck.setText(bid.getCarnum());
        String time = bid.getCreatetime();
        if (time != null) {
            // Keeps characters 5 through 15 of the timestamp, eleven characters in all; a non-null
            // string shorter than 16 characters makes substring throw
            // StringIndexOutOfBoundsException.
            time = time.substring(5, 16);
        }
        mHoldView.tvTime.setText(time == null ? "" : time);
        mHoldView.tvBider.setText(bid.getCreateuser_name());
        // The text is set before the emptiness check, which does no harm because a null or empty
        // length name hides the view anyway.
        mHoldView.tvLength.setText(bid.getLength_name() + "米");
        // Both branches set visibility because a recycled row keeps whatever visibility its
        // previous bid left behind.
        if (TextUtils.isEmpty(bid.getLength_name())) {
            mHoldView.tvLength.setVisibility(View.GONE);
        } else {
            mHoldView.tvLength.setVisibility(View.VISIBLE);
        }
        mHoldView.tvType.setText(bid.getCarriagetype_name());
        if (TextUtils.isEmpty(bid.getCarriagetype_name())) {
            mHoldView.tvType.setVisibility(View.GONE);
        } else {
            mHoldView.tvType.setVisibility(View.VISIBLE);
        }
        // Status code 50 is the only value that shows the status image; the else branch hides it
        // again on reused rows.
        if (bid.getStatus() == 50) {
            mHoldView.ivStatus.setVisibility(View.VISIBLE);
        } else {
            mHoldView.ivStatus.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvTruck;
        TextView tvTime;
        TextView tvBider;
        TextView tvLength;
        TextView tvType;
        ImageView ivStatus;
    }
}
