/*
 * Shows a loading hint built in code: a small indeterminate ProgressBar followed by a text,
 * centered in a horizontal LinearLayout.
 */
package com.bratavik.hyr.nmanager.widget.loading;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中提示：一个转圈进度条加一行文字，列表页加载下一页时显示
 */
public class CustomClipLoading extends LinearLayout {

    public CustomClipLoading(Context context) {
        // Delegates so both constructors build the same two children.
        this(context, null);
    }

    public CustomClipLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(context);
        text.setText("加载中…");
        // The 16 is in pixels, not dp, so the visual gap shrinks on denser screens.
        text.setPadding(16, 0, 0, 0);
        addView(text);
    }
}
