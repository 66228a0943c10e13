/*
 * Tests the frequent-truck list screen. Before each test the owner logs in, the activity is built
 * through setup, and the test waits until 20 data rows have loaded. One test taps a row, the post
 * entry and the title's next button, checking each started intent. The other pages through the
 * footer and reads BaseActivity's private page counter by reflection. rows() is shared by both, so
 * every count is of data rows only.
 */
package com.bratavik.hyr.nmanager.truck;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckAddActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckDetailNewActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckLikeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TruckLikeTest extends ServerTestBase {
    /**
     * Kept as a controller rather than just the activity so the paging test can drive pause and
     * resume.
     */
    private ActivityController<TruckLikeActivity> screen;
    private TruckLikeActivity like;
    private ListView list;

    private int rows() {
        // getCount includes header and footer views; subtracting them leaves the truck rows, e.g.
        // 20 after the first page.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Before
    public void openList() {
        loginOwner();
        screen = Robolectric.buildActivity(TruckLikeActivity.class).setup();
        like = screen.get();
        // The rows live in the ListView wrapped by the pull-to-refresh widget, so that inner view
        // is the one counted and clicked.
        list = ((PullToRefreshListView) like.findViewById(R.id.lv_nearby)).getRefreshableView();
        waitFor(() -> rows() == 20);
    }

    @Test
    public void rowsPostAndAddOpenTheirScreens() {
        // Position 1 opens the first truck, whose uid 2001, entry id 6001 and truck id 3001 must
        // be passed to the detail screen.
        list.performItemClick(null, 1, 0);
        Intent detail = shadowOf(like).getNextStartedActivity();
        assertEquals(TruckDetailNewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2001", detail.getStringExtra("uid"));
        assertEquals("6001", detail.getStringExtra("id"));
        assertEquals("3001", detail.getStringExtra("truckid"));

        like.findViewById(R.id.ll_like_post).performClick();
        Intent post = shadowOf(like).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(1, post.getIntExtra("flag", 0));
        // Starting PostActivity with the very intent it was sent shows that flag 1 hides tv_post.
        assertEquals(View.GONE, start(PostActivity.class, post).findViewById(R.id.tv_post).getVisibility());

        like.findViewById(R.id.ll_title_next).performClick();
        assertEquals(TruckAddActivity.class.getName(),
                shadowOf(like).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void footerLoadsTheNextPageAndAnEmptyPageRollsBack() throws Exception {
        // Asks the adapter for the view at count - 2 and clicks it; the next page's row arriving
        // is what the following wait observes.
        View footer = list.getAdapter().getView(list.getCount() - 2, null, list);
        footer.performClick();
        waitFor(() -> rows() == 21);
        // page is private in BaseActivity, so reflection reads it: 0 for the first page, 1 after
        // one loaded page.
        Field page = BaseActivity.class.getDeclaredField("page");
        page.setAccessible(true);
        assertEquals(1, page.getInt(like));

        // The second click gets an empty page: the toast shows, page stays 1 instead of advancing,
        // and the row count stays 21.
        footer.performClick();
        waitFor(() -> "没有更多".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, page.getInt(like));
        assertEquals(21, rows());

        screen.pause().resume(); // back from a detail screen: the first page again
        // The reload replaces rather than appends, so the count falls from 21 back to 20 and page
        // returns to 0.
        waitFor(() -> rows() == 20);
        assertEquals(0, page.getInt(like));
    }
}
