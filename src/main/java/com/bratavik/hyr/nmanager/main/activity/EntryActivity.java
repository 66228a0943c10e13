/*
 * Holds a launcher screen whose only logic is one public method per target screen. Each method
 * starts its activity with a plain Intent, with no flags or extras, and this screen stays on the
 * back stack beneath it. Every method takes the clicked View, the signature Android needs for
 * handlers named in a layout's onClick attribute. None of them checks login state, so each target
 * opens directly whatever the user's state.
 */
package com.bratavik.hyr.nmanager.main.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.login.SplashActivity;
import com.bratavik.hyr.nmanager.login.VerifyActivity;
import com.bratavik.hyr.nmanager.offer.activity.PostActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;
import com.bratavik.hyr.nmanager.truck.activity.ComplaintActivity;
import com.bratavik.hyr.nmanager.truck.activity.TruckDetailActivity;

/**
 * @Title: EntryActivity
 * @Description: 跳转入口
 */
public class EntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Each launcher below uses this activity as the Context and adds nothing else to the Intent.
     */
    public void toSplashActivity(View v) {
        startActivity(new Intent(this, SplashActivity.class));
    }

    public void toMainActivity(View v) {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void toLoginActivity(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void toVerifyActivity(View v) {
        startActivity(new Intent(this, VerifyActivity.class));
    }

    public void toProfileActivity(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    public void toComplaintActivity(View v) {
        startActivity(new Intent(this, ComplaintActivity.class));
    }

    public void toTruckDetailActivity(View v) {
        startActivity(new Intent(this, TruckDetailActivity.class));
    }

    public void toPostActivity(View v) {
        startActivity(new Intent(this, PostActivity.class));
    }
}
