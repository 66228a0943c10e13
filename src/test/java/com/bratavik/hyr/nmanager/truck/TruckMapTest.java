/*
 * Tests the nearby-truck map screen. It fixes the current location in Shanghai, opens the screen,
 * and waits for 24 markers and a matching count label. It then taps the marker for plate 沪A12345
 * and checks the masked plate in the popup. Finally it feeds the screen's private handler a
 * made-up reply of 57 trucks to check the capped label. tap turns a map position into a touch at
 * its projected screen point.
 */
package com.bratavik.hyr.nmanager.truck;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.HyrApplication;
import com.bratavik.hyr.nmanager.truck.activity.TruckMapActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class TruckMapTest extends ServerTestBase {

    private static void tap(MapView view, Point p) {
        // Down and up share one timestamp and position, so the map receives a tap with no
        // movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void nearbyTrucksBecomeMarkersWithMaskedPlates() throws Exception {
        BDLocation here = new BDLocation();
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        // The location is set before the activity starts, so it is already in place for the
        // screen's first load.
        HyrApplication.hyrApp.setCurrLocation(here);
        TruckMapActivity map = start(TruckMapActivity.class, null);
        MapView view = (MapView) map.findViewById(R.id.bmapView);
        TextView number = (TextView) map.findViewById(R.id.tv_truck_number);
        waitFor(() -> view.getMap().getMarkers().size() == 24);
        assertEquals("24", number.getText().toString());

        for (Marker m : view.getMap().getMarkers()) {
            // Each marker carries its plate in its extra-info bundle; only the marker with this
            // plate is tapped.
            if ("沪A12345".equals(m.getExtraInfo().getString("carnum"))) {
                tap(view, view.getMap().getProjection().toScreenLocation(m.getPosition()));
            }
        }
        // Here 沪A12345 becomes 沪A1***5: the first three and the last character stay and the three
        // between are starred.
        assertEquals("沪A1***5", ((TextView) view.findViewById(R.id.tv_pop_carnum)).getText().toString());

        // above 50 the count is floored to tens
        Field f = TruckMapActivity.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Message msg = Message.obtain((Handler) f.get(map), 0);
        Bundle data = new Bundle();
        // 57 identical trucks make the result; 57 floored to tens is 50, shown as 50+ rather than
        // the count.
        data.putString("response", "{\"code\":0,\"data\":{\"result\":["
                + String.join(",", Collections.nCopies(57, "{\"carnum\":\"沪A00000\"}")) + "]}}");
        msg.setData(data);
        ((Handler) f.get(map)).handleMessage(msg);
        assertEquals("50+", number.getText().toString());
    }
}
