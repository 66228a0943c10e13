/*
 * Shows the About screen: a title bar with the back area visible, the app name followed by a fixed
 * version string, and a row that starts an update check when tapped.
 */
package com.bratavik.hyr.nmanager.setting.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.base.BaseActivity;
import com.bratavik.hyr.nmanager.common.utility.ToastUtil;
import com.bratavik.hyr.nmanager.common.utility.UpgradeHelper;

public class AboutActivity extends BaseActivity {
	// appbar
	private LinearLayout llPre;
	private TextView tvVersion;
	private TextView tvCurr;
	// data
	private LinearLayout llCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Clears the window's own background drawable.
		getWindow().setBackgroundDrawable(null);
		initView();
	}

	private void initView() {
		llPre = (LinearLayout) findViewById(R.id.ll_title_pre);
		llPre.setVisibility(View.VISIBLE);
		tvCurr = (TextView) findViewById(R.id.tv_title_curr);
		tvCurr.setText(R.string.profile_item_about);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		// No separator is added, so an app name of X is shown as X1.0.22.
		tvVersion.setText(getString(R.string.app_name) + "1.0.22");
		llCheck = (LinearLayout) findViewById(R.id.ll_check);
		llCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap that passes the fast-click check builds a new UpgradeHelper and starts
				// a version check; mContext is inherited from BaseActivity.
				if (!ToastUtil.isFastClick()) {
					UpgradeHelper helper = new UpgradeHelper(mContext, false, null);
					helper.checkVersion();
				}
			}
		});
	}

}
