/*
 * Handles Baidu push callbacks. onBind stores the ids through PushUtil only after a successful
 * bind. onMessage parses each message as JSON and, for the snatch topic, turns "data" into a Bid.
 * It adds that bid to the static BidListActivity.pList and starts BidListActivity with the bid and
 * its goods_id.
 */
package com.bratavik.hyr.nmanager.service;

import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.utility.PushUtil;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 百度推送接收：绑定成功时保存 user id 与 channel id（首页再向服务器登记）；
 * 推送消息为 {"topic":...,"data":...}，新的抢单（PUSH_TOPIC_SNATCH）交给抢单列表。
 */
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
                       String channelId, String requestId) {
        // A non-zero errorCode skips the store, so a failed bind never overwrites ids saved by an
        // earlier good one.
        if (errorCode == 0) {
            PushUtil.setBind(context, userId, channelId);
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Messages with any other topic are dropped silently; a message without "topic" throws
            // here and is caught below.
            if (Constants.PUSH_TOPIC_SNATCH.equals(jsonObject.getString("topic"))) {
                Bid bid = new Gson().fromJson(jsonObject.getString("data"), Bid.class);
                // An open list takes the bid in onNewIntent; a new one takes it from pList.
                BidListActivity.pList.add(bid);
                Intent intent = new Intent(context, BidListActivity.class);
                // A receiver's context has no activity task, so NEW_TASK is required to start the
                // list from here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("goods_id", bid.getGoods_id());
                // The bid goes in as a Parcelable, rebuilt on the other side through Bid.CREATOR.
                intent.putExtra("bid", bid);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            // Malformed JSON or a missing key is only logged; if parsing fails before the add,
            // pList is left unchanged.
            e.printStackTrace();
        }
    }
}
