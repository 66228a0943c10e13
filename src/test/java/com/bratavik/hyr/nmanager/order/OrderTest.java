/*
 * Exercises the order list, bid list, bid detail, picture pager and order detail screens against
 * the test server. Before each test the owner is logged in and the static pending-bid list is
 * emptied. Helpers reach the ListView inside each PullToRefreshListView, collect the ids of rows
 * whose adapter items are BaseModel, and wait until a list shows an expected count, so every check
 * rests on the loads and bids the server is seeded with. Tests cover footer paging, including an
 * empty page that is asked for again, cancelling a load, a detail screen with no stored bid,
 * phone-state broadcasts with no driver or after teardown, dealing a bid and adding a frequent
 * truck.
 */
package com.bratavik.hyr.nmanager.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.BaseModel;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.order.activity.BidDetailActivity;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;
import com.bratavik.hyr.nmanager.order.activity.ImagePagerActivity;
import com.bratavik.hyr.nmanager.order.activity.OrderDetailActivity;
import com.bratavik.hyr.nmanager.order.activity.OrderListActivity;
import com.bratavik.hyr.nmanager.order.entity.Bid;
import com.bratavik.hyr.nmanager.truck.activity.CmptActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckTrackActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends ServerTestBase {

    @Before
    public void setUp() {
        loginOwner();
        // pList is a static list, so it is emptied to keep earlier entries out of this test.
        BidListActivity.pList.clear();
    }

    private static ListView list(Activity a, int id) {
        // The refreshable view is the inner ListView; its adapter also serves header and footer
        // views.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The ids of the rows the list shows. */
    private static List<String> ids(Activity a, int id) {
        ListAdapter adapter = list(a, id).getAdapter();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Header and footer items are not BaseModel, so only data rows give ids.
            if (adapter.getItem(i) instanceof BaseModel) {
                ids.add(((BaseModel) adapter.getItem(i)).getId());
            }
        }
        return ids;
    }

    /** Taps the footer and waits for its reply. */
    private static void more(Activity a) {
        ListView lv = list(a, R.id.lv_order);
        View progress = a.findViewById(R.id.progress_bar);
        // the screen's footer comes before the pull-to-refresh footer
        lv.getAdapter().getView(lv.getAdapter().getCount() - 2, null, lv).performClick();
        // The progress bar shows while the next page is requested and goes back to GONE once the
        // reply has been handled, which is the signal to go on.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    private static OrderListActivity orders(int status, int rows) {
        OrderListActivity a = start(OrderListActivity.class, new Intent().putExtra("order_status", status));
        // The first page loads in the background, so this waits until exactly that many rows are
        // shown.
        waitFor(() -> ids(a, R.id.lv_order).size() == rows);
        return a;
    }

    /** Opens the bid list of a load and its first row's detail, as the app does. */
    private static BidDetailActivity detail(String goodsId, int status) {
        BidListActivity bids = start(BidListActivity.class,
                new Intent().putExtra("goods_id", goodsId).putExtra("goods_status", status));
        waitFor(() -> !ids(bids, R.id.lv_bid).isEmpty());
        // Position 1 is the first data row, past the list's header; the Intent it starts is then
        // used to launch the detail screen directly.
        list(bids, R.id.lv_bid).performItemClick(null, 1, 0);
        return start(BidDetailActivity.class, nextStarted(bids));
    }

    @Test
    public void orderListShowsDoingOrFinishedLoadsAndPagesOnFooter() {
        // The first page holds 20 doing loads, newest first.
        OrderListActivity doing = orders(OrderListActivity.STATUS_ORDER_BEGIN, 20);
        assertEquals("4022", ids(doing, R.id.lv_order).get(0));
        // One footer tap brings the last 2 rows, ending with the oldest doing load, 22 in all.
        more(doing);
        assertEquals(22, ids(doing, R.id.lv_order).size());
        assertEquals("4001", ids(doing, R.id.lv_order).get(21));

        // Only 3 loads are finished at the start, newest first.
        OrderListActivity finished = orders(OrderListActivity.STATUS_ORDER_OVER, 3);
        assertEquals(Arrays.asList("4025", "4024", "4023"), ids(finished, R.id.lv_order));
    }

    @Test
    public void emptyMorePageStepsBackSoTheNextTapAsksForItAgain() {
        OrderListActivity finished = orders(OrderListActivity.STATUS_ORDER_OVER, 3);
        // Page 2 is empty, so the footer tap adds nothing.
        more(finished);
        assertEquals(3, ids(finished, R.id.lv_order).size());
        // 18 more finished loads: page 2 now holds one row, the oldest (4023)
        for (int id = 4001; id <= 4018; id++) {
            ownerRequest("hyr.mobile.goodsCancel", "{\"id\":\"" + id + "\"}");
        }
        // Since the empty reply stepped the page number back, this tap asks for page 2 again, not
        // page 3; with 21 finished loads that page holds 4023, which is already shown, so it
        // appears twice.
        more(finished);
        assertEquals(Arrays.asList("4025", "4024", "4023", "4023"), ids(finished, R.id.lv_order));
    }

    @Test
    public void bidListShowsAndStoresTheBidsAndCancelsTheLoad() {
        BidListActivity bids = start(BidListActivity.class, new Intent().putExtra("goods_id", "4022"));
        // The bid count label reads 3 only after the list's request has been handled.
        waitFor(() -> "3".equals(text(bids, R.id.tv_bid_number)));
        assertEquals(Arrays.asList("5003", "5002", "5001"), ids(bids, R.id.lv_bid));
        // The bid is looked up in the screen's local store, showing that the list stores each bid
        // it shows.
        assertEquals("沪A12345", bids.findById(Bid.class, "5001").getCarnum());

        // The title button cancels the load and closes the list; afterwards the finished orders
        // include 4022, making 4 rows.
        bids.findViewById(R.id.ll_title_next).performClick();
        waitFor(bids::isFinishing);
        assertTrue(ids(orders(OrderListActivity.STATUS_ORDER_OVER, 4), R.id.lv_order).contains("4022"));
        BidListActivity finished = start(BidListActivity.class,
                new Intent().putExtra("goods_id", "4023").putExtra("goods_status", OrderListActivity.STATUS_ORDER_OVER));
        // For a load opened as finished, the cancel button is hidden.
        assertEquals(View.GONE, finished.findViewById(R.id.ll_title_next).getVisibility());
    }

    @Test
    public void bidDetailWithoutAStoredBidCloses() {
        // Both a missing id and an id with no stored bid make the screen finish during create.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("id", "9999")}) {
            ActivityController<BidDetailActivity> screen = Robolectric.buildActivity(BidDetailActivity.class, intent).create();
            assertTrue(screen.get().isFinishing());
            // Each controller is destroyed before the next one is built.
            screen.destroy();
        }
        // Only the last toast can be read, so this shows the failure message for the second case.
        assertEquals("抢单信息加载失败", ShadowToast.getTextOfLatestToast());
    }

    /** A call with the driver of bid 5003 rings and ends. */
    private static void driverCallEnds(Activity a) {
        ShadowTelephonyManager phone = shadowOf(a.getSystemService(TelephonyManager.class));
        // A ringing state with a number followed by idle counts as a call that rang and ended.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000003");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> true);
    }

    @Test
    public void bidDetailIgnoresComplaintAndCallEndWithoutDriverAndCallsAfterClosing() {
        BidListActivity bids = start(BidListActivity.class, new Intent().putExtra("goods_id", "4022"));
        waitFor(() -> !ids(bids, R.id.lv_bid).isEmpty());
        list(bids, R.id.lv_bid).performItemClick(null, 1, 0);
        Intent open = nextStarted(bids);
        // The request URL is pointed at port 1 on the loopback address, where the connection
        // fails, so the detail loads no driver.
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", "http://127.0.0.1:1/api.php");
        BidDetailActivity unloaded = start(BidDetailActivity.class, open);
        waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // Without a loaded driver, the complaint tap starts nothing.
        unloaded.findViewById(R.id.tv_detail_complaint).performClick();
        assertNull(shadowOf(unloaded).getNextStartedActivity());
        // A phone-state broadcast with no extras, then a call end, must both be handled without a
        // driver.
        unloaded.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitFor(() -> true);
        driverCallEnds(unloaded);

        // With the server URL restored, a fresh screen is built from the same Intent and does load
        // the driver.
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", server.url());
        ActivityController<BidDetailActivity> screen = Robolectric.buildActivity(BidDetailActivity.class, open).setup();
        waitFor(() -> "沪C14567".equals(text(screen.get(), R.id.tv_detail_carnum)));
        screen.get().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        waitFor(() -> true);
        // The screen is taken through pause, stop and destroy before the call ends.
        screen.pause().stop().destroy();
        driverCallEnds(screen.get());
        assertNull(ShadowDialog.getLatestDialog()); // the closed screen no longer hears calls
    }

    @Test
    public void bidDetailShowsTheDriverDealsAndOpensComplaintAndTrack() {
        BidDetailActivity detail = detail("4022", OrderListActivity.STATUS_ORDER_BEGIN);
        waitFor(() -> "沪C14567".equals(text(detail, R.id.tv_detail_carnum)));
        assertEquals("王海平", text(detail, R.id.tv_detail_driver));
        // The map's first marker sits at the driver's position.
        assertEquals(new LatLng(31.231232, 121.462575),
                ((MapView) detail.findViewById(R.id.bmapView)).getMap().getMarkers().get(0).getPosition());

        assertEquals("成交", text(detail, R.id.tv_title_next));
        View next = detail.findViewById(R.id.ll_title_next);
        // The deal button hides once the server's reply is handled, and the stored bid 5003 then
        // has status 50.
        next.performClick();
        waitFor(() -> next.getVisibility() == View.GONE);
        assertEquals(50, detail.findById(Bid.class, "5003").getStatus());

        detail.findViewById(R.id.tv_detail_complaint).performClick();
        // The complaint screen gets the driver's id and name and the load id.
        Intent cmpt = nextStarted(detail);
        assertEquals(CmptActivity.class.getName(), cmpt.getComponent().getClassName());
        assertEquals(Arrays.asList("2003", "王海平", "4022"), Arrays.asList(cmpt.getStringExtra("id"),
                cmpt.getStringExtra("name"), cmpt.getStringExtra("goods_id")));
        detail.findViewById(R.id.ll_detail_track).performClick();
        Intent track = nextStarted(detail);
        assertEquals(TruckTrackActivity.class.getName(), track.getComponent().getClassName());
        // The track screen gets the bid's truck id.
        assertEquals("3003", track.getStringExtra("truckid"));
    }

    @Test
    public void driverPicturesOpenInThePager() {
        BidDetailActivity detail = detail("4022", OrderListActivity.STATUS_ORDER_BEGIN);
        waitFor(() -> "沪C14567".equals(text(detail, R.id.tv_detail_carnum)));
        detail.findViewById(R.id.ll_detail_verify).performClick();
        ViewGroup pages = start(ImagePagerActivity.class, nextStarted(detail)).findViewById(R.id.vp_image);
        // Both pages must hold a loaded bitmap, since pictures arrive after the pager is shown.
        waitFor(() -> pages.getChildCount() == 2 && shown(pages.getChildAt(0)) && shown(pages.getChildAt(1)));
    }

    private static boolean shown(View image) {
        // Only a BitmapDrawable with a non-null bitmap counts as shown; a null drawable or any
        // other drawable type does not.
        Drawable picture = ((ImageView) image).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null;
    }

    @Test
    public void orderDetailShowsItsTitle() {
        // Started with an empty Intent, the screen still sets its title.
        assertEquals("货单详情", text(start(OrderDetailActivity.class, new Intent()), R.id.tv_title_curr));
    }

    @Test
    public void dealtBidsTitleButtonAddsTheDriverAsFrequentTruck() throws Exception {
        // For the finished load the title button reads 常用车 instead of the deal label.
        BidDetailActivity detail = detail("4023", OrderListActivity.STATUS_ORDER_OVER);
        waitFor(() -> "沪D15678".equals(text(detail, R.id.tv_detail_carnum)));
        assertEquals("常用车", text(detail, R.id.tv_title_next));
        View next = detail.findViewById(R.id.ll_title_next);
        next.performClick();
        // The button turns clickable again when the add request's reply has been handled.
        waitFor(next::isClickable);

        // The owner's truck list now holds 22 trucks, and the added truck 3004 comes last.
        JSONArray lib = new JSONObject(ownerRequest("hyr.mobile.truckList", "{\"pageSize\":\"50\"}"))
                .getJSONObject("data").getJSONArray("result");
        assertEquals(22, lib.length());
        assertEquals("3004", lib.getJSONObject(21).getString("truckid"));
    }
}
