/*
 * Checks that each button on the entry screen opens its own screen, in the order of the array.
 */
package com.bratavik.hyr.nmanager.main;

import android.view.ViewGroup;

import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.login.SplashActivity;
import com.bratavik.hyr.nmanager.login.VerifyActivity;
import com.bratavik.hyr.nmanager.main.activity.EntryActivity;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;
import com.bratavik.hyr.nmanager.truck.activity.ComplaintActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckDetailActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class EntryTest extends ServerTestBase {

    @Test
    public void eachButtonOpensItsScreen() {
        EntryActivity entry = start(EntryActivity.class, null);
        // The order must match the button order in the layout.
        Class<?>[] screens = {SplashActivity.class, MainActivity.class, LoginActivity.class,
                VerifyActivity.class, ProfileActivity.class, ComplaintActivity.class,
                TruckDetailActivity.class, PostActivity.class};
        // The buttons sit in the first child of the content root's second child. The count check
        // guards that this path still finds one button per screen.
        ViewGroup root = (ViewGroup) ((ViewGroup) entry.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals(screens.length, buttons.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            // getNextStartedActivity consumes the intent, so each click is checked alone.
            buttons.getChildAt(i).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
