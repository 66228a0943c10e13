/*
 * Shows a swipeable pager of pictures whose addresses arrive as the string array extra "images".
 * onCreate builds one ImageView page per address, in array order, and gives the list to a
 * MainAdapter on the ViewPager. It then calls load for each page. load fetches and decodes the
 * picture on a ThreadUtil worker and posts the bitmap back to the UI thread, so each page stays
 * blank until its own download ends.
 */
package com.bratavik.hyr.nmanager.order.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.ThreadUtil;
import com.bratavik.hyr.nmanager.main.adapter.MainAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看图片：extra "images" 中的图片地址一页一张，各自从地址下载。
 */
public class ImagePagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);
        getWindow().setBackgroundDrawable(null);
        LinearLayout llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
        llPre.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_title_curr)).setText(R.string.image_title);

        List<ImageView> pages = new ArrayList<ImageView>();
        // The extra is required: a missing "images" gives null here, and the loop below would
        // throw.
        String[] urls = getIntent().getStringArrayExtra("images");
        for (String url : urls) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pages.add(imageView);
            // The page is added before its download starts, so page order always follows the array
            // order, whatever order the downloads finish in.
            load(url, imageView);
        }
        ((ViewPager) findViewById(R.id.vp_image)).setAdapter(new MainAdapter(pages));
    }

    /**
     * Downloads the picture on a worker thread and shows it; a picture that can't be had leaves
     * its page empty.
     */
    private void load(final String url, final ImageView imageView) {
        ThreadUtil.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    // decodeStream returns null for bytes it cannot decode, and
                    // setImageBitmap(null) then leaves the page empty.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Views may only be touched on the UI thread, so the decoded bitmap is handed
                    // over through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A bad address or network error is only logged; each page has its own task,
                    // so one failure leaves only that page blank.
                    e.printStackTrace();
                }
            }
        });
    }
}
