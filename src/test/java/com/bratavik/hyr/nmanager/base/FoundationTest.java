/*
 * Tests the base layer against the server started by ServerTestBase. One test covers the switch to
 * the per-user database after login; another covers its upgrade, which drops the tables. A third
 * checks the host address setting with its fallback. The last covers how BaseActivity.requestHttp
 * reports a success, a server refusal and a connection failure to the handler. Each test gets a
 * fresh server whose address is written to the preferences before the body runs.
 */
package com.bratavik.hyr.nmanager.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratavik.framework.swordfish.db.sqlite.Selector;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.constant.Urls;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.order.entity.Bid;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FoundationTest extends ServerTestBase {

    /**
     * Builds a minimal bid; status 10 is simply a value different from 50, so a later update is
     * visible.
     */
    private static Bid bid(String id, String goodsId, String time) {
        Bid bid = new Bid();
        bid.setId(id);
        bid.setGoods_id(goodsId);
        bid.setUpdatetime(time);
        bid.setStatus(10);
        return bid;
    }

    @Test
    public void userDatabaseFollowsTheLoggedInPhone() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // With no user logged in there is no phone for the database name, so the save goes to
        // hyr2.0_error, as the next line checks.
        activity.saveOrUpdate(bid("b0", "g1", "2026-12-01 08:00:00"));
        assertTrue(app.getDatabasePath("hyr2.0_error").exists());

        loginOwner();
        // After login, reads go to the phone's own database, so the bid saved before login is not
        // found.
        assertNull(activity.findById(Bid.class, "b0"));
        activity.saveOrUpdateAll(java.util.Arrays.asList(bid("b1", "g1", "2026-12-01 09:00:00"),
                bid("b2", "g1", "2026-12-01 10:00:00"), bid("b3", "g2", "2026-12-01 11:00:00")));
        // Same id as a stored row, so saveOrUpdate replaces it: status becomes 50 and updatetime
        // moves past b2's.
        Bid b1 = bid("b1", "g1", "2026-12-01 12:00:00");
        b1.setStatus(50);
        activity.saveOrUpdate(b1);

        assertTrue(app.getDatabasePath("hyr2.0_" + OWNER_PHONE).exists());
        assertEquals(50, activity.findById(Bid.class, "b1").getStatus());
        // Two of the three saved bids have goods_id g1, since b3 has g2, so the count is 2.
        // Ordering by updatetime with true gives the latest first, so b1, updated last, leads.
        List<Bid> list = DbHelper.getDbUtils(DbHelper.DB_TYPE_USER).findAll(
                Selector.from(Bid.class).where("goods_id", "=", "g1").orderBy("updatetime", true));
        assertEquals(2, list.size());
        assertEquals("b1", list.get(0).getId());
    }

    @Test
    public void upgradingTheUserDatabaseDropsItsData() {
        loginOwner();
        // Creates the user database one version below DB_VERSION_USER, with an hyr_bid table
        // holding one row, standing for a file left by an older schema.
        SQLiteOpenHelper old = new SQLiteOpenHelper(app, "hyr2.0_" + OWNER_PHONE, null,
                DbHelper.DB_VERSION_USER - 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE hyr_bid (id TEXT PRIMARY KEY, goods_id TEXT)");
                db.execSQL("INSERT INTO hyr_bid VALUES ('old', 'g1')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening writes the file and its version; closing releases it before DbHelper opens it.
        old.getWritableDatabase();
        old.close();

        // Opening through DbHelper sees the lower version and upgrades; the check below shows
        // hyr_bid is gone, old row included.
        DbHelper.getDbUtils(DbHelper.DB_TYPE_USER);
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("hyr2.0_" + OWNER_PHONE)
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Querying sqlite_master checks that the table is absent, not merely empty.
        assertEquals(0, raw.rawQuery("SELECT name FROM sqlite_master WHERE name = 'hyr_bid'", null).getCount());
        raw.close();
    }

    @Test
    public void hostUrlFollowsTheSetting() {
        // startServer stored the server address under key_app_requesturl, so getMopHostUrl returns
        // it.
        assertEquals(server.url(), Urls.getMopHostUrl());
        app.getSharedPreferences("hyr_manager", Context.MODE_PRIVATE).edit().remove("key_app_requesturl").commit();
        // With the key removed, the fallback BASE_HYR_MOBILE_URL is returned.
        assertEquals(Urls.BASE_HYR_MOBILE_URL, Urls.getMopHostUrl());
    }

    @Test
    public void requestReachesTheHandlerUnderSuccessOrFailure() throws Exception {
        // The array cell lets the handler, running on the main looper, pass the message out to the
        // test.
        final Message[] got = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the original is recycled once
                // handleMessage returns.
                got[0] = Message.obtain(msg);
            }
        };
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setHandler(handler);
        // 7 and 8 are the success and failure codes; the dictionary sync runs before any user is
        // stored.
        activity.requestHttp(Urls.METHOD_SYNC_DICT_LIST, new HashMap<String, String>(), true, null, 7, 8);
        waitFor(() -> got[0] != null);
        // A delivered reply arrives as 7; its body must then show code 0 and a non-empty result
        // list.
        assertEquals(7, got[0].what);
        JSONObject reply = new JSONObject(got[0].getData().getString("response"));
        assertEquals(0, reply.getInt("code"));
        assertTrue(reply.getJSONObject("data").getJSONArray("result").length() > 0);

        // signed as the user with a wrong token: the server refuses the sign
        loginOwner();
        // The stored token is overwritten after loginOwner, so the signature no longer matches the
        // server's.
        app.getSharedPreferences("hyr_manager", Context.MODE_PRIVATE).edit().putString("token", "wrong").commit();
        got[0] = null;
        activity.requestHttp(Urls.METHOD_TRUCK_LIST, new HashMap<String, String>(), false, null, 7, 8);
        waitFor(() -> got[0] != null);
        // The refusal still arrives as a delivered reply under code 7, with code 2 inside the
        // body.
        assertEquals(2, new JSONObject(got[0].getData().getString("response")).getInt("code"));

        // Port 0 picks a free port, and closing it leaves that port with no listener, so the next
        // request's connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl",
                "http://127.0.0.1:" + port + "/api.php");
        got[0] = null;
        activity.requestHttp(Urls.METHOD_SYNC_DICT_LIST, new HashMap<String, String>(), true, null, 7, 8);
        waitFor(() -> got[0] != null);
        // A refused connection comes back as what 8, with a non-empty error text under "response".
        assertEquals(8, got[0].what);
        assertFalse(got[0].getData().getString("response").isEmpty());
    }
}
