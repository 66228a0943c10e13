package com.bratavik.hyr.nmanager.service;

import android.content.Intent;
import android.widget.ListView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.utility.PushUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import backend.BackendServer;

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
                return (Map<?, ?>) ((Map<?, ?>) b.get(st)).get(OWNER_ID);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void bindingReachesTheReceiverAndMainRegistersIt() {
        loginOwner();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !PushUtil.getUserId(app).isEmpty());
        assertEquals(19, PushUtil.getChannelId(app).length()); // the channel id, not the request id
        waitFor(() -> binding() != null && PushUtil.hasRegister(app));
        assertEquals(PushUtil.getUserId(app), binding().get("bd_user_id"));
        assertEquals(PushUtil.getChannelId(app), binding().get("bd_channel_id"));
        home.pause().stop().destroy();
    }

    @Test
    public void pushedBidReachesTheOpenBidList() {
        loginOwner();
        BidListActivity.pList.clear();
        ActivityController<BidListActivity> list = Robolectric.buildActivity(BidListActivity.class,
                new Intent(app, BidListActivity.class).putExtra("goods_id", "4022")).setup();
        ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.lv_bid)).getRefreshableView();
        waitFor(() -> rows(rows) == 3);

        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, "{\"topic\":\"hyr/snatchGoods\",\"data\":{\"id\":\"5101\","
                        + "\"goods_id\":\"4022\",\"carnum\":\"沪D15678\",\"createuser\":\"2004\","
                        + "\"createtime\":\"2026-12-16 18:00:00\",\"status\":10}}"));
        Intent pushed = nextStarted(list.get());
        assertEquals("5101", BidListActivity.pList.get(0).getId());
        assertEquals("4022", pushed.getStringExtra("goods_id"));
        assertEquals("5101", ((Bid) pushed.getParcelableExtra("bid")).getId());
        list.newIntent(pushed);
        assertEquals(4, rows(rows));
        BidListActivity.pList.clear();
    }
}
