package com.bratavik.hyr.nmanager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.SplashActivity;
import com.bratavik.hyr.nmanager.main.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.DriverClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for each test and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /** The seed's main owner (verified, with frequent trucks, loads and bids). */
    protected static final String OWNER_ID = "1001";
    protected static final String OWNER_PHONE = "13800000001";
    protected static final String OWNER_TOKEN = "7d3a7f45b68812bbf29c25545ee4d1f3";

    protected BackendServer server;
    protected Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0, 0);
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", server.url());
        PrefUtil.setStringPreference(app, "hyr_manager", "key_socket_address",
                "127.0.0.1:" + server.socketPort());
        PrefUtil.setStringPreference(app, "hyr_manager", "key_lottery_url", server.lotteryUrl());
        BaseActivity.isStartPush = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stores the main owner as the login reply does. */
    protected void loginOwner() {
        User user = new User();
        user.setId(OWNER_ID);
        user.setPhone(OWNER_PHONE);
        user.setRealname("王建国");
        user.setToken(OWNER_TOKEN);
        user.setOrgan(new User.Organ());
        user.setProduct(new User.Product());
        user.getProduct().setStatus(3);
        UserUtil.setUser(app, user);
    }

    /** Syncs the dictionaries and cities through the start screen. */
    protected void syncDictionaries() {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent nextStarted(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A request signed as the main owner (with the seed's token), straight to the server. */
    protected String ownerRequest(String method, String json) {
        return DriverClient.post(server.url(), DriverClient.signedBody(method, OWNER_ID, OWNER_TOKEN, "ownercargo", json));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
