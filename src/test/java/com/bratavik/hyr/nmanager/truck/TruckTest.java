/*
 * Tests the truck screens against the test server. They cover adding a frequent truck by phone and
 * inviting an unregistered phone by SMS. They also cover the frequent-truck detail with its map
 * marker, track screen and removal, the nearby list with its pull-to-refresh, and the nearby
 * detail's call button. setUp sets the local like count to 21, and tests compare UserUtil.getLike
 * with what lib reads from the server after adding (22) or removing (20).
 */
package com.bratavik.hyr.nmanager.truck;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.truck.activity.TruckAddActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckDetailActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckDetailNewActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckListActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckTrackActivity;
import com.bratavik.hyr.nmanager.truck.entity.Truck;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TruckTest extends ServerTestBase {

    @Before
    public void setUp() {
        loginOwner();
        // 21 equals the number of entries on the server's frequent-truck list before any change,
        // as the SMS test shows by counting lib("id").
        UserUtil.setLike(app, 21);
    }

    /** The given field of each entry of the owner's frequent-truck list on the server. */
    private List<String> lib(String key) throws Exception {
        // pageSize 50 exceeds the 21 entries, so one page returns the whole list.
        JSONArray rows = new JSONObject(ownerRequest("hyr.mobile.truckList", "{\"pageSize\":\"50\"}")).getJSONObject("data").getJSONArray("result");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            out.add(rows.getJSONObject(i).getString(key));
        }
        return out;
    }

    private static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.bmapView)).getMap();
    }

    private static TruckAddActivity add(String phone) {
        // The reply comes later, so callers wait on the returned activity rather than asserting at
        // once.
        TruckAddActivity add = start(TruckAddActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.et_add_phone)).setText(phone);
        add.findViewById(R.id.tv_add_next).performClick();
        return add;
    }

    @Test
    public void addingADriversPhoneAddsTheFrequentTruck() throws Exception {
        // 13900000004 is a registered driver's phone, so the screen finishes, the local count goes
        // from 21 to 22, and truck 3004 joins the server list.
        TruckAddActivity add = add("13900000004");
        waitFor(add::isFinishing);
        assertEquals(22, UserUtil.getLike(app));
        assertTrue(lib("truckid").contains("3004"));
    }

    @Test
    public void anUnregisteredPhoneGetsTheInvitationBySms() throws Exception {
        TruckAddActivity add = add("13700000001");
        // An unregistered phone yields an SMS compose intent and the screen stays open; neither
        // the local count nor the server list changes from 21.
        Intent sms = nextStarted(add);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13700000001", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("您的货主王建国邀请您加入城市货车"));
        assertFalse(add.isFinishing());
        assertEquals(21, UserUtil.getLike(app));
        assertEquals(21, lib("id").size());
    }

    @Test
    public void frequentTruckDetailShowsTheDriverAndRemovesTheEntry() throws Exception {
        TruckDetailNewActivity detail = start(TruckDetailNewActivity.class,
                new Intent().putExtra("uid", "2001").putExtra("id", "6001").putExtra("truckid", "3001"));
        waitFor(() -> "沪A12345".equals(text(detail, R.id.tv_detail_carnum)));
        // Driver, type and length are joined with spaces so one assertion checks three labels.
        assertEquals("张国强 厢式 1.8米", text(detail, R.id.tv_detail_driver) + " "
                + text(detail, R.id.tv_detail_type) + " " + text(detail, R.id.tv_detail_length));
        assertEquals(new LatLng(31.235805, 121.4737), map(detail).getMarkers().get(0).getPosition());

        detail.findViewById(R.id.ll_detail_track).performClick();
        // The intent the detail screen started is fed into a real TruckTrackActivity, so the track
        // screen runs with exactly the extras the detail chose.
        ActivityController<TruckTrackActivity> track = Robolectric.buildActivity(TruckTrackActivity.class,
                nextStarted(detail)).setup();
        waitFor(() -> !map(track.get()).getMarkers().isEmpty());
        assertEquals("沪A12345", map(track.get()).getMarkers().get(0).getExtraInfo().getString("carnum"));
        track.pause().stop().destroy();

        View remove = detail.findViewById(R.id.ll_title_next);
        remove.performClick();
        // The remove button hides itself when removal finishes, after which the count drops from
        // 21 to 20 and entry 6001 is gone from the server.
        waitFor(() -> remove.getVisibility() == View.GONE);
        assertEquals(20, UserUtil.getLike(app));
        assertEquals(20, lib("id").size());
        assertFalse(lib("id").contains("6001"));
    }

    @Test
    public void trackingDrawsTheTruckAfterTheMapLoads() {
        ActivityController<TruckTrackActivity> track = Robolectric.buildActivity(TruckTrackActivity.class,
                new Intent().putExtra("truckid", "3001")).setup();
        BaiduMap map = map(track.get());
        // The marker appears only after the map has loaded, hence the wait. Its position and plate
        // are read after destroy, from the map object kept above.
        waitFor(() -> !map.getMarkers().isEmpty());
        track.pause().stop().destroy();
        assertEquals(new LatLng(31.235805, 121.4737), map.getMarkers().get(0).getPosition());
        assertEquals("沪A12345", map.getMarkers().get(0).getExtraInfo().getString("carnum"));
    }

    @Test
    public void nearbyRowOpensTheDriversDetail() {
        BDLocation here = new BDLocation();
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        // The Shanghai position is set before the list opens, so its first load finds trucks.
        HyrApplication.hyrApp.setCurrLocation(here);
        TruckListActivity nearby = start(TruckListActivity.class, new Intent());
        ListView lv = ((PullToRefreshListView) nearby.findViewById(R.id.lv_nearby)).getRefreshableView();
        // Item 1 becoming a Truck shows that the nearby page has arrived.
        waitFor(() -> lv.getAdapter().getItem(1) instanceof Truck);
        Truck first = (Truck) lv.getAdapter().getItem(1);

        lv.performItemClick(null, 1, 0);
        Intent intent = nextStarted(nearby);
        // The uid passed on must be the tapped row's; the detail then shows that row's plate and
        // driver.
        assertEquals(first.getUid(), intent.getStringExtra("uid"));
        TruckDetailActivity detail = start(TruckDetailActivity.class, intent);
        waitFor(() -> first.getCarnum().equals(text(detail, R.id.tv_detail_carnum)));
        assertEquals(first.getDrivername(), text(detail, R.id.tv_detail_driver));

        BDLocation beijing = new BDLocation();
        beijing.setLatitude(39.9042);
        beijing.setLongitude(116.4074);
        // Moving to Beijing before the pull means the reload finds no trucks near the new
        // position.
        HyrApplication.hyrApp.setCurrLocation(beijing);
        PullToRefreshListView pull = nearby.findViewById(R.id.lv_nearby);
        long t = SystemClock.uptimeMillis();
        // A drag from y 50 to 600, then release; each event time steps 20 ms forward, long enough
        // to start the list's refresh.
        for (float[] touch : new float[][] {{MotionEvent.ACTION_DOWN, 50}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, (int) touch[0], 100, touch[1], 0));
        }
        // Waiting for isRefreshing to turn false as well ensures the pull finished, not merely
        // that the rows changed.
        waitFor(() -> lv.getAdapter().getCount() == 2 && !pull.isRefreshing()); // the pull reloads: none near here
    }

    @Test
    public void nearbyDetailCallsNobodyBeforeTheDriverLoads() {
        // Port 1 on localhost has nothing listening, so the driver's details never load before the
        // click.
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", "http://127.0.0.1:1/api.php");
        TruckDetailActivity detail = start(TruckDetailActivity.class, new Intent().putExtra("uid", "2001"));
        detail.findViewById(R.id.tv_detail_call).performClick();
        // No started activity means no dialer intent was sent without a loaded phone number.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
