/*
 * Shows a dialog with one message, a confirm button and an optional cancel button. The constructor
 * only stores the text, the flag and both listeners; onCreate applies them when the dialog is
 * first shown. The listeners get the clicks, and the dialog itself does not close on either one.
 */
package com.bratavik.hyr.nmanager.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;

/**
 * 确认对话框：一句提示，确定按钮，showCancel 为 true 时还有取消按钮
 */
public class MessageDialog extends Dialog {
    private String message;
    private boolean showCancel;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    public MessageDialog(Context context, String message, boolean showCancel,
                         View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        super(context);
        this.message = message;
        this.showCancel = showCancel;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        // A null listener makes the button do nothing; the dialog stays open unless the listener
        // dismisses it.
        findViewById(R.id.tv_dialog_confirm).setOnClickListener(confirmListener);
        TextView cancel = (TextView) findViewById(R.id.tv_dialog_cancel);
        cancel.setOnClickListener(cancelListener);
        // With showCancel false the button is GONE and takes no space, though its listener is
        // still attached.
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
    }
}
