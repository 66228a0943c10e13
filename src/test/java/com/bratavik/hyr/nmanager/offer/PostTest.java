/*
 * Drives the load-posting screens against the server that ServerTestBase provides. Pickers are
 * answered by handing the post screen the Intent its row started, paired either with a real
 * picker's result or with a hand-built place Intent. After posting, the load is read back from the
 * owner's getMyPosted listing to compare each field. It is then cancelled from the waiting screen,
 * and the test polls until the server lists it under finish with status 90. Other tests check that
 * identical load and unload places are refused in both directions, and cover the older waiting
 * screen's bid-history and cancel buttons.
 */
package com.bratavik.hyr.nmanager.offer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.offer.activity.AddressPoiActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostNewActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostWaitActivity;
import com.bratavik.hyr.nmanager.offer.activity.SelectTypeActivity;
import com.bratavik.hyr.nmanager.order.activity.BidListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostTest extends ServerTestBase {

    /** Taps the row that opens a picker and returns the Intent it started. */
    private static Intent ask(Activity a, int rowId) {
        // performClick runs the row's listener at once, so the shadow has already recorded any
        // Intent it started; if nothing was started the result is null.
        a.findViewById(rowId).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void answer(Activity a, Intent asked, Intent result) {
        // The request code is taken from the recorded asked Intent, so it must be the Intent that
        // opened this picker, or the screen will not match the result to its row.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, result);
        // The condition is already true, so this serves only as a settle step after the result is
        // delivered, before the caller reads the screen.
        waitFor(() -> true);
    }

    /**
     * Mimics a place picker's reply: a fixed city code and city name, plus the given area name and
     * coordinates that the post screen shows and later posts.
     */
    private static Intent place(String name, double lat, double lng) {
        return new Intent().putExtra("citycode", "289").putExtra("cityname", "上海市")
                .putExtra("areaname", name).putExtra("arealat", lat).putExtra("arealng", lng);
    }

    /** The owner's load with that id as the server lists it under type doing or finish, or null. */
    private JSONObject serverLoad(String type, String id) throws Exception {
        // One page of up to 100 rows is requested, so a load outside the first 100 of that type
        // comes back as null.
        String body = ownerRequest("hyr.mobile.getMyPosted",
                "{\"type\":\"" + type + "\",\"pageSize\":\"100\"}");
        JSONArray rows = new JSONObject(body).getJSONObject("data").getJSONArray("result");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Used as a waitFor condition, so checked exceptions from the request are rethrown unchecked.
     */
    private boolean cancelled(String id) {
        try {
            JSONObject load = serverLoad("finish", id);
            // Stays false while the load is not yet listed under finish, so a polling caller keeps
            // waiting instead of failing.
            return load != null && load.getInt("status") == 90;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void postsALoadThroughThePickersAndCancelsIt() throws Exception {
        syncDictionaries();
        loginOwner();
        // This fixed location, stored on the application before PostActivity starts, is what the
        // address picker's current-location row hands back; its address string is later checked on
        // screen and on the server.
        BDLocation here = new BDLocation();
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        here.setLocType(BDLocation.TypeNetWorkLocation);
        here.setProvince("上海市");
        here.setCity("上海市");
        here.setCityCode("289");
        here.setAddrStr("上海市黄浦区人民大道");
        HyrApplication.hyrApp.setCurrLocation(here);
        PostActivity post = start(PostActivity.class, null);
        // Startup may start activities of its own; clearing them makes sure ask() returns only the
        // picker's Intent.
        shadowOf(post).clearNextStartedActivities();

        Intent asked = ask(post, R.id.ll_post_start);
        assertEquals(0, asked.getIntExtra("type", -1));
        // The real address picker is started with the Intent the post screen built, so it sees the
        // same type extra.
        AddressPoiActivity from = start(AddressPoiActivity.class, asked);
        from.findViewById(R.id.ll_address_curr).performClick();
        answer(post, asked, shadowOf(from).getResultIntent());
        // The unload picker is never started; its reply is a hand-built place about 9 km away.
        answer(post, ask(post, R.id.ll_post_end), place("上海南站", 31.1546, 121.4298));
        asked = ask(post, R.id.ll_post_type);
        SelectTypeActivity type = start(SelectTypeActivity.class, asked);
        ((ListView) type.findViewById(R.id.listView)).performItemClick(null, 4, 4);
        ((ListView) type.findViewById(R.id.subListView)).performItemClick(null, 1, 1);
        // The type screen's reply carries row 4 of the main list and row 1 of the sub list, which
        // the post screen shows as one label and posts as carriagetype 5 and length 12.
        answer(post, asked, shadowOf(type).getResultIntent());

        assertEquals("上海市黄浦区人民大道", text(post, R.id.tv_post_load));
        assertEquals("上海南站", text(post, R.id.tv_post_unload));
        assertEquals("面包车,2.7米", text(post, R.id.tv_post_length_type));
        assertEquals(View.VISIBLE, post.findViewById(R.id.ll_post_mileage).getVisibility());
        String mileage = text(post, R.id.tv_post_mileage);
        // Only the shape is checked here; the exact figure is compared with the server's distance
        // further down.
        assertTrue(mileage, mileage.matches("总里程9\\.\\d公里"));

        // The first attempt has no weight and is refused with a toast.
        post.findViewById(R.id.tv_post).performClick();
        assertEquals("请输入重量", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.et_post_weight)).setText("3.5");
        post.findViewById(R.id.tv_post).performClick();
        Intent next = nextStarted(post);
        assertEquals(PostNewActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets mode 1 and the id of the load just created, which is used for the
        // server lookups.
        assertEquals(1, next.getIntExtra("mode", 0));
        String id = next.getStringExtra("id");
        JSONObject load = serverLoad("doing", id);
        assertEquals("上海市黄浦区人民大道", load.getString("fromarea"));
        assertEquals("289", load.getString("fromcity"));
        assertEquals("上海南站", load.getString("toarea"));
        // The unload latitude must reach the server unchanged, within 1e-9.
        assertEquals(31.1546, load.getDouble("tolat"), 1e-9);
        assertEquals("5", load.getString("carriagetype"));
        assertEquals("12", load.getString("length"));
        assertEquals("总里程" + load.getString("distance") + "公里", mileage);
        assertEquals("3.5", load.getString("weight"));

        PostNewActivity wait = start(PostNewActivity.class, next);
        // The title button cancels the load, returns to the main screen and finishes; the server
        // side is then polled rather than checked at once.
        wait.findViewById(R.id.ll_title_next).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(wait).getComponent().getClassName());
        assertTrue(wait.isFinishing());
        waitFor(() -> cancelled(id));
        // A cancelled load is no longer listed under doing.
        assertNull(serverLoad("doing", id));
    }

    @Test
    public void samePlaceForLoadAndUnloadIsRefused() {
        PostActivity post = start(PostActivity.class, null);
        answer(post, ask(post, R.id.ll_post_start), place("人民广场", 31.2317, 121.4752));
        // Same name and coordinates for both ends: the unload is refused, its label stays empty
        // and the mileage row stays hidden.
        answer(post, ask(post, R.id.ll_post_end), place("人民广场", 31.2317, 121.4752));
        assertEquals("请选择不一样的卸货地址", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(post, R.id.tv_post_unload));
        assertEquals(View.GONE, post.findViewById(R.id.ll_post_mileage).getVisibility());

        // A different unload place is accepted, which then makes the old load place a duplicate
        // candidate.
        answer(post, ask(post, R.id.ll_post_end), place("正大广场", 31.2364, 121.4985));
        assertEquals("正大广场", text(post, R.id.tv_post_unload));
        // Picking the current unload place as the load place is refused, and the earlier load
        // place stays shown.
        answer(post, ask(post, R.id.ll_post_start), place("正大广场", 31.2364, 121.4985));
        assertEquals("请选择不一样的装货地址", ShadowToast.getTextOfLatestToast());
        assertEquals("人民广场", text(post, R.id.tv_post_load));
    }

    @Test
    public void postWaitCancelsAndOpensTheBidHistory() {
        loginOwner();
        // The load id is passed straight in, with no posting step.
        PostWaitActivity wait = start(PostWaitActivity.class,
                new Intent(app, PostWaitActivity.class).putExtra("id", "4021"));
        // The title button opens the bid list for the same load, passed as goods_id.
        wait.findViewById(R.id.ll_title_next).performClick();
        Intent bids = shadowOf(wait).getNextStartedActivity();
        assertEquals(BidListActivity.class.getName(), bids.getComponent().getClassName());
        assertEquals("4021", bids.getStringExtra("goods_id"));

        // Cancel returns to the main screen and finishes, and the server then lists load 4021 as
        // finished with status 90.
        wait.findViewById(R.id.tv_wait_cancel).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(wait).getComponent().getClassName());
        assertTrue(wait.isFinishing());
        waitFor(() -> cancelled("4021"));
    }
}
