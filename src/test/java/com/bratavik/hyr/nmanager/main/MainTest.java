/*
 * Covers start-up and the home screen. The splash screen syncs the system dictionary database and
 * opens MainActivity, online or not. The home screen shows truck and order counts from the city
 * index reply. That reply either comes from the test server after a location fix, or is injected
 * into the activity's handler by index to feed exact values. The controller is kept in a field so
 * each test's home screen is torn down afterwards.
 */
package com.bratavik.hyr.nmanager.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import com.bratavik.framework.swordfish.DbUtils;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.common.database.DbHelper;
import com.bratavik.hyr.nmanager.common.entity.City;
import com.bratavik.hyr.nmanager.common.entity.DictModel;
import com.bratavik.hyr.nmanager.common.entity.Province;
import com.bratavik.hyr.nmanager.common.entity.TypeModel;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.login.SplashActivity;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends ServerTestBase {
    /**
     * Set by main and read by closeMain; stays null when a test never opens the home screen.
     */
    private ActivityController<MainActivity> home;

    private MainActivity main(Intent intent) {
        home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return home.get();
    }

    /** Stops the home screen's timers. */
    @After
    public void closeMain() {
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Hands a getCityIndexData reply to MainActivity's handler as the HTTP layer does. */
    private static void index(MainActivity main, String totalTruck, String myCityTrucks) throws Exception {
        Field f = MainActivity.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        // Reflection reaches the private handler; the reply goes in as message 2, with its JSON
        // under the response key.
        Message msg = Message.obtain((Handler) f.get(main), 2);
        Bundle data = new Bundle();
        data.putString("response", "{\"code\":0,\"data\":{\"totalTruck\":\"" + totalTruck + "\",\"myCityTrucks\":\""
                + myCityTrucks + "\",\"totalDoing\":\"9\",\"totalFinished\":\"1\",\"coins_total\":\"5\"}}");
        msg.setData(data);
        msg.sendToTarget();
        // Idling delivers the message before the caller reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSyncsTheSysDatabaseThenOpensMain() throws Exception {
        Activity splash = start(SplashActivity.class, null);
        assertStarted(MainActivity.class, nextStarted(splash));
        assertTrue(splash.isFinishing());
        DbUtils db = DbHelper.getDbUtils(DbHelper.DB_TYPE_SYS);
        // The sync fills the system database: 25 dictionary rows, 5 type rows, 5 provinces and 6
        // cities.
        assertEquals(25, db.findAll(DictModel.class).size());
        List<TypeModel> types = db.findAll(TypeModel.class);
        assertEquals(5, types.size());
        assertEquals("11,12,13,14,15,16,17,19", types.get(0).getNodeids());
        assertEquals(5, db.findAll(Province.class).size());
        assertEquals(6, db.findAll(City.class).size());
    }

    @Test
    public void homeShowsTheCityIndexAndReportsTheLogin() {
        loginOwner();
        MainActivity main = main(null);
        // the first resume had no fix: once located, the next resume asks the index and reports the login
        waitFor(() -> HyrApplication.hyrApp.getCurrLocation() != null);
        // Pausing and resuming reruns the resume work now that a fix exists.
        home.pause().resume();
        waitFor(() -> text(main, R.id.tv_truck_num).equals("您有21辆常用车") && UserUtil.hasReport(app));
        assertEquals("24", text(main, R.id.tv_main_truck));
        assertEquals("共有22单", text(main, R.id.tv_process_num));
        assertEquals("共有3单", text(main, R.id.tv_over_num));
        // the silent check offers the seed's newer version
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void postingAsksForLoginFirst() {
        MainActivity main = main(null);
        // The post button is the first child of the row two levels above the truck-count text.
        ViewGroup row = (ViewGroup) main.findViewById(R.id.tv_truck_num).getParent().getParent();
        row.getChildAt(0).performClick();
        assertStarted(LoginActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("请先注册登录", ShadowToast.getTextOfLatestToast());

        loginOwner();
        row.getChildAt(0).performClick();
        assertStarted(PostActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void offlineStartOpensMainWhichRoundsItsCountsAndSkipsBadReplies() throws Exception {
        // With no active network the device looks offline, yet the splash screen still opens the
        // home screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = start(SplashActivity.class, null);
        Intent next = nextStarted(splash);
        assertStarted(MainActivity.class, next);
        assertTrue(splash.isFinishing());

        MainActivity main = main(next);
        index(main, "137", "21");
        // A total of 137 shows as 130+, while 50 below shows unchanged.
        assertEquals("130+", text(main, R.id.tv_main_truck));
        assertEquals("您有21辆常用车", text(main, R.id.tv_truck_num));
        index(main, "50", "20");
        assertEquals("50", text(main, R.id.tv_main_truck));
        // An unreadable count makes the whole reply skipped: the total stays 50 though 99 was
        // sent, and the truck line keeps 20.
        index(main, "99", "x");
        assertEquals("50", text(main, R.id.tv_main_truck));
        assertEquals("您有20辆常用车", text(main, R.id.tv_truck_num));
    }

    @Test
    public void backTwiceWithinASecondExits() {
        MainActivity main = main(null);
        main.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 1.1 s the first press's one-second window has passed, so the second press only
        // warns again; the third, right behind it, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
