/*
 * Tests the two complaint screens against the test server. Each test logs the owner in and starts
 * a screen for one driver from intent extras. It picks reasons and submits, then checks the single
 * complaint the server recorded: it must carry the driver's ids and the chosen reason ids. A third
 * test checks that the row screen closes itself when the reason dictionaries were never synced.
 * The submit-and-check path is shared through sent.
 */
package com.bratavik.hyr.nmanager.truck;

import android.content.Intent;
import android.widget.GridView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.truck.activity.CmptActivity;
import com.bratavik.hyr.nmanager.truck.activity.ComplaintActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ComplaintTest extends ServerTestBase {

    @Before
    public void setUp() {
        loginOwner();
    }

    private static Intent driver() {
        // Both screens read these extras: id 2003 comes back as the complaint's userid and
        // goods_id 4022 as its goods_id, which sent checks.
        return new Intent().putExtra("id", "2003").putExtra("name", "王海平").putExtra("goods_id", "4022");
    }

    /** The one complaint the server got, once the screen closes on its reply. */
    private Map<String, String> sent(android.app.Activity screen) {
        screen.findViewById(R.id.tv_complaint_submit).performClick();
        // Reading the server only after the screen finishes ensures the submit request has
        // completed before the complaint list is inspected.
        waitFor(screen::isFinishing);
        assertEquals(1, server.complaints().size());
        Map<String, String> c = server.complaints().get(0);
        assertEquals("2003/4022", c.get("userid") + "/" + c.get("goods_id"));
        return c;
    }

    @Test
    public void gridComplaintSendsTheTappedReason() {
        syncDictionaries();
        CmptActivity cmpt = start(CmptActivity.class, driver());
        ((GridView) cmpt.findViewById(R.id.gv_cmpt)).performItemClick(null, 2, 2);
        // Clicking grid position 2, the third cell, must send reason id 33 under the synced
        // dictionaries.
        assertEquals("33", sent(cmpt).get("complaint_id"));
    }

    @Test
    public void rowComplaintSendsTheToggledReasons() {
        syncDictionaries();
        ComplaintActivity cmpt = start(ComplaintActivity.class, driver());
        // Each of the four rows is tapped once. The server must then hold exactly 32 and 34,
        // compared as a set so the order of the comma-joined ids does not matter.
        for (int row : new int[] {R.id.ll_reason_one, R.id.ll_reason_two, R.id.ll_reason_four, R.id.ll_reason_five}) {
            cmpt.findViewById(row).performClick();
        }
        assertEquals(new HashSet<>(Arrays.asList("32", "34")),
                new HashSet<>(Arrays.asList(sent(cmpt).get("complaint_id").split(","))));
    }

    @Test
    public void rowComplaintWithoutSyncedReasonsCloses() {
        // No syncDictionaries call here, so the screen is already finishing when start returns.
        assertTrue(start(ComplaintActivity.class, driver()).isFinishing());
    }
}
