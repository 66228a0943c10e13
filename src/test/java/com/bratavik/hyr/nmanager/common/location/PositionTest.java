/*
 * Exercises the location and reporting code against the test server. Fixes go into a location
 * helper and an uploader and come out as socket messages. A keep-alive reporter sends a device
 * number, a verification service uploads a card image and stores the user the server returns, and
 * a location service keeps trying until it gets a usable fix. Fixes are built as BDLocation
 * objects by fix, or written as comma-separated entries to the baidu_location preference. The
 * uploader tests first reset the static last-sent position in LocationPersistents, because it
 * outlives each test and decides which fixes get sent.
 */
package com.bratavik.hyr.nmanager.common.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.socket.SimpleSocketUploader;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.service.LocationService;
import com.bratavik.hyr.nmanager.service.OnlineReporter;
import com.bratavik.hyr.nmanager.service.VerifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PositionTest extends ServerTestBase {

    /**
     * Builds a network-type fix at the given coordinates with a set time and address. The sent
     * message carries that time as one run of digits with its separators removed.
     */
    private static BDLocation fix(double lat, double lng) {
        BDLocation l = new BDLocation();
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setLocType(BDLocation.TypeNetWorkLocation);
        l.setTime("2026-03-04 05:06:07");
        l.setAddrStr("浦东");
        return l;
    }

    /** Wakes the uploader's thread from its 10 s sleep on an empty queue. */
    private static void wakeUploader() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Picks the worker by its class being nested in LocationUploader, so a worker left
            // over from an earlier test is interrupted too.
            if (t.getClass().getEnclosingClass() == LocationUploader.class) {
                t.interrupt();
            }
        }
    }

    @Test
    public void helperSendsAcceptedFixWithOwnersPhone() throws Exception {
        loginOwner();
        PrefUtil.setStringPreference(app, "baidu_location", "fix",
                "39.9,116.4,北京市,北京市,东城区,东城,131,167");
        LocationHelper helper = new LocationHelper(app);
        helper.initLocation();
        helper.startLocation();
        waitFor(() -> true); // a fix of type 167 is refused; had it been sent, it would arrive first
        // Joins every socket uploader thread so anything sent for the first fix has reached the
        // server first. The single message asserted below then shows the first fix was dropped,
        // not still on its way.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SimpleSocketUploader) {
                t.join();
            }
        }
        PrefUtil.setStringPreference(app, "baidu_location", "fix",
                "31.3,121.5,上海市,上海市,浦东新区,浦东,289,161");
        helper.requestLocation();
        waitFor(() -> !server.socketMessages().isEmpty());
        List<String> sent = server.socketMessages();
        assertEquals(sent.toString(), 1, sent.size());
        // Messages list longitude before latitude, so this fix appears as 121.5 then 31.3 after
        // the owner's phone.
        assertTrue(sent.get(0), sent.get(0).startsWith("~2001&GPSDU&2|" + OWNER_PHONE + "|")
                && sent.get(0).contains("|121.5|31.3|"));
    }

    @Test
    public void uploaderSendsOnlyFixesOver1000mFromTheLastSent() {
        // Double.MIN_VALUE puts the remembered point next to 0,0, far from the first fix, so that
        // fix passes the distance rule. sLastType starts at 162 so the wait below can see the
        // uploader overwrite it.
        LocationPersistents.sLastLat = LocationPersistents.sLastLng = Double.MIN_VALUE;
        LocationPersistents.sLastType = 162;
        loginOwner();
        LocationUploader uploader = new LocationUploader(app);
        uploader.uploadLocation();
        uploader.insertLocationToQueue(fix(31.2, 121.4));
        wakeUploader();
        waitFor(() -> LocationPersistents.sLastType == BDLocation.TypeNetWorkLocation && !server.socketMessages().isEmpty());
        assertEquals(31.2, LocationPersistents.sLastLat, 0);
        assertEquals(121.4, LocationPersistents.sLastLng, 0);
        assertTrue(server.socketMessages().get(0).contains("|" + OWNER_PHONE + "|20260304050607|121.4|31.2|"));

        // Both fixes share a longitude. 0.005° of latitude × about 111.2 km per degree ≈ 556 m,
        // under the 1000 m limit; 0.02° ≈ 2.2 km.
        uploader.insertLocationToQueue(fix(31.205, 121.4)); // 556 m: refused
        uploader.insertLocationToQueue(fix(31.22, 121.4)); // 2.2 km: sent, after anything queued before it
        wakeUploader();
        waitFor(() -> LocationPersistents.sLastLat == 31.22
                && server.socketMessages().toString().contains("|31.22|"));
        List<String> sent = server.socketMessages();
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(1), sent.get(1).contains("|121.4|31.22|"));
    }

    @Test
    public void uploaderConnectsAgainAfterAFailedConnection() throws Exception {
        LocationPersistents.sLastLat = LocationPersistents.sLastLng = Double.MIN_VALUE;
        loginOwner();
        int closed;
        // Port 0 takes a free port; closing it at once leaves a port that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        PrefUtil.setStringPreference(app, "hyr_manager", "key_socket_address", "127.0.0.1:" + closed);
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        LocationUploader uploader = new LocationUploader(app);
        uploader.uploadLocation();
        uploader.insertLocationToQueue(fix(31.2, 121.4));
        Thread thread = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getClass().getEnclosingClass() == LocationUploader.class) {
                thread = t;
            }
        }
        final Thread uploading = thread;
        waitFor(() -> uploading.getState() != Thread.State.RUNNABLE); // the connection was refused
        // The retry reads the address again, so pointing the preference at the live server lets it
        // succeed.
        PrefUtil.setStringPreference(app, "hyr_manager", "key_socket_address",
                "127.0.0.1:" + server.socketPort());
        uploading.interrupt(); // cuts the wait before the next try short
        waitFor(() -> !server.socketMessages().isEmpty());
        assertTrue(server.socketMessages().get(0).contains("|121.4|31.2|"));
    }

    @Test
    public void onlineReporterSendsKeepAliveWithDeviceNumber() {
        // run executes on the test thread with an empty device number. Only the D-77 message is
        // expected, so the empty one sends nothing.
        new OnlineReporter("").run();
        new OnlineReporter("D-77").start();
        waitFor(() -> !server.socketMessages().isEmpty());
        assertEquals("[~KEEPR&5&2001|2|D-77#]", server.socketMessages().toString());
    }

    @Test
    public void verifyServiceUploadsCardAndStoresReturnedUser() throws Exception {
        loginOwner();
        // A 40 × 30 JPEG in the cache directory is the card image the intent points to by path.
        File card = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(card)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, VerifyService.class).putExtra("isCard", true)
                .putExtra("cardPath", card.getPath()).putExtra("nickname", "李四")
                .putExtra("company_name", "四海物流");
        // handleIntent runs the service's work on the test thread; the stored user may change
        // later, hence the wait on the name.
        Robolectric.buildIntentService(VerifyService.class, intent).create().handleIntent();
        waitFor(() -> "李四".equals(UserUtil.getUser(app).getRealname()));
        User user = UserUtil.getUser(app);
        assertEquals(2, user.getProduct().getStatus());
        assertTrue(user.getBusiness_card(), user.getBusiness_card().contains("business_card_1001"));
    }

    @Test
    public void locationServiceKeepsLocatingUntilANetworkFix() throws Exception {
        PrefUtil.setStringPreference(app, "baidu_location", "fix", "31.2,121.4,上海市,上海市,黄浦区,人民大道,289,167");
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        waitFor(() -> "定位失败".equals(ShadowToast.getTextOfLatestToast()));
        // The pause gives the service time to stop itself if it were going to, so the next check
        // means something.
        Thread.sleep(200);
        assertFalse(shadowOf(service).isStoppedBySelf()); // the intent waits for a fix
        PrefUtil.setStringPreference(app, "baidu_location", "fix", "31.2,121.4,上海市,上海市,黄浦区,人民大道,289,161");
        // Advancing the main looper a second runs the service's delayed retry, which now reads the
        // fix ending in type 161.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("定位成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }
}
