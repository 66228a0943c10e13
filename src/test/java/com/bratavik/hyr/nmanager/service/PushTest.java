/*
 * Checks that push registration reaches the server and that a pushed bid reaches an open bid list.
 * A reflective helper reads the server's private st field and its pushBindings map, holding st's
 * monitor, to get the main owner's binding. In the first test, starting MainActivity leads
 * PushUtil to store a user id and channel id and to register them, and the server's binding must
 * hold the same pair. In the second, another owner binds its own channel and posts a load, then
 * two drivers snatch: one takes that load and one takes 4022. Only the 4022 bid reaches this app,
 * as a started Intent and a pList entry, and handing that Intent to the list adds a row.
 */
package com.bratavik.hyr.nmanager.service;

import android.content.Intent;
import android.widget.ListView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.utility.PushUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;
import backend.DriverClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ServerTestBase {

    /** The server's push binding of the main owner, or null. */
    private Map<?, ?> binding() {
        try {
            Field f = BackendServer.class.getDeclaredField("st");
            f.setAccessible(true);
            Object st = f.get(server);
            Field b = st.getClass().getDeclaredField("pushBindings");
            b.setAccessible(true);
            synchronized (st) {
                // Null until the owner has bound a channel.
                return (Map<?, ?>) ((Map<?, ?>) b.get(st)).get(OWNER_ID);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int rows(ListView list) {
        // Counts data rows only, leaving out the list's header and footer views.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void bindingReachesTheReceiverAndMainRegistersIt() {
        loginOwner();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The push user id arrives in the background after MainActivity starts.
        waitFor(() -> !PushUtil.getUserId(app).isEmpty());
        assertEquals(19, PushUtil.getChannelId(app).length()); // the channel id, not the request id
        // Waits for both the server-side binding and the app's registered flag.
        waitFor(() -> binding() != null && PushUtil.hasRegister(app));
        assertEquals(PushUtil.getUserId(app), binding().get("bd_user_id"));
        assertEquals(PushUtil.getChannelId(app), binding().get("bd_channel_id"));
        home.pause().stop().destroy();
    }

    @Test
    public void driversBidReachesTheOpenBidListByPushAlone() throws Exception {
        loginOwner();
        BidListActivity.pList.clear();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> binding() != null);
        // another owner, bound to another phone, with a load of its own
        String otherToken = "b7d9f37d1e7ea5c5c5f574e5254a7a87";
        // This owner binds a different push channel, so its pushes are not meant to reach this
        // app.
        DriverClient.post(server.url(), DriverClient.signedBody("hyr.mobile.pushBindRegister", "1002", otherToken,
                "ownercargo", "{\"bd_user_id\":\"9000000000000000001\",\"bd_channel_id\":\"1\"}"));
        String otherLoad = new JSONObject(DriverClient.post(server.url(), DriverClient.signedBody(
                "hyr.mobile.goodsCreate", "1002", otherToken, "ownercargo",
                "{\"fromarea\":\"a\",\"toarea\":\"b\",\"carriagetype\":\"1\",\"length\":\"11\"}")))
                .getJSONObject("data").getString("id");
        ActivityController<BidListActivity> list = Robolectric.buildActivity(BidListActivity.class,
                new Intent(app, BidListActivity.class).putExtra("goods_id", "4022")).setup();
        ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.lv_bid)).getRefreshableView();
        // The 3 existing bids must be shown before any push arrives.
        waitFor(() -> rows(rows) == 3);

        // The bid on the other owner's load comes first; had it reached this app, pList would hold
        // two entries or the wrong id.
        DriverClient.snatch(server.url(), "2005", "5aa8688a825fd6fa6036765d2aedfb42", otherLoad);
        String bid = new JSONObject(DriverClient.snatch(server.url(), "2004", "4df132a1a9430fae8121a693db6edb3d",
                "4022")).getJSONObject("data").getString("id");
        // No list refresh is requested; the push alone starts the bid list with the load id and
        // the new bid.
        Intent pushed = nextStarted(list.get());
        assertEquals(1, BidListActivity.pList.size());
        assertEquals(bid, BidListActivity.pList.get(0).getId());
        assertEquals("4022", pushed.getStringExtra("goods_id"));
        assertEquals("刘建军", ((Bid) pushed.getParcelableExtra("bid")).getCreateuser_name());
        // Handing the pushed Intent to the open list adds the bid, taking it from 3 rows to 4.
        list.newIntent(pushed);
        assertEquals(4, rows(rows));
        // Emptied so the static list carries nothing into later tests.
        BidListActivity.pList.clear();
        home.pause().stop().destroy();
    }
}
