/*
 * Covers the profile, profile detail and about screens. Without a login, the profile sends the
 * user to the login screen and finishes; after login it shows the stored user and opens its rows.
 * The detail test refuses a blank name, re-enables sending after a network failure, uploads
 * nothing after a cancelled card pick, and on success opens the verify-wait screen and stores the
 * edited user with product status 2. The about test resets ToastUtil's static click time before
 * each check, downloads and installs a newer APK, then reports the app as current once the server
 * offers an older version.
 */
package com.bratavik.hyr.nmanager.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.constant.Constants;
import com.bratavik.hyr.nmanager.common.utility.PrefUtil;
import com.bratavik.hyr.nmanager.common.utility.ToastUtil;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.login.LoginActivity;
import com.bratavik.hyr.nmanager.login.VerifyWaitActivity;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.setting.activity.AboutActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends ServerTestBase {

    private static void clickCheck(AboutActivity about) throws Exception {
        // The static lastClickTime is set to 0 before each tap so an earlier tap's time cannot
        // affect this check.
        Field last = ToastUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        about.findViewById(R.id.ll_check).performClick();
    }

    @Test
    public void profileNeedsLoginThenShowsUserAndOpensRows() {
        // No one is logged in yet.
        ProfileActivity profile = start(ProfileActivity.class, null);
        assertEquals(LoginActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertTrue(profile.isFinishing());

        loginOwner();
        profile = start(ProfileActivity.class, null);
        assertEquals("王建国", text(profile, R.id.tv_profile_name));
        assertEquals(OWNER_PHONE, text(profile, R.id.tv_profile_phone));
        assertEquals("已认证", text(profile, R.id.tv_profile_status));
        profile.findViewById(R.id.ll_profile_detail).performClick();
        assertEquals(ProfileDetailActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        profile.findViewById(R.id.ll_profile_about).performClick();
        assertEquals(AboutActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
    }

    @Test
    public void detailSendsEditedProfileRefusesEmptyNameAndAllowsRetry() {
        loginOwner();
        ProfileDetailActivity detail = start(ProfileDetailActivity.class, null);
        EditText name = detail.findViewById(R.id.et_detail_name);
        assertEquals("王建国", name.getText().toString());
        assertEquals("已认证", text(detail, R.id.tv_detail_status));
        TextView verify = detail.findViewById(R.id.tv_detail_verify);
        // A name of only a space is refused like an empty one, and the button stays clickable.
        name.setText(" ");
        verify.performClick();
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(verify.isClickable());

        name.setText("王建新");
        ((EditText) detail.findViewById(R.id.et_detail_company)).setText("建新物流");
        // The unreachable URL makes this send fail, and the button is disabled while it is in
        // flight.
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", "http://127.0.0.1:1/api.php");
        verify.performClick();
        assertFalse(verify.isClickable());
        waitFor(verify::isClickable); // a failed send can be tried again
        PrefUtil.setStringPreference(app, "hyr_manager", "key_app_requesturl", server.url());

        detail.findViewById(R.id.ll_detail_card).performClick();
        // Item 1 of the card dialog starts a picker, which is then answered as cancelled with no
        // data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        verify.performClick();
        assertEquals(VerifyWaitActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
        assertTrue(detail.isFinishing());
        assertNull(shadowOf(app).getNextStartedService()); // the cancelled pick uploads no card
        User user = UserUtil.getUser(app);
        assertEquals("王建新", user.getRealname());
        assertEquals("建新物流", user.getOrgan().getName());
        // A successful send leaves product status 2 on the stored user.
        assertEquals(2, user.getProduct().getStatus());
    }

    @Test
    public void aboutOffersNewerVersionDownloadsAndInstalls() throws Exception {
        // The old file is removed first, so the length check below proves a fresh download.
        File apk = new File(Constants.APK_FILE_PATH);
        apk.delete();
        AboutActivity about = start(AboutActivity.class, null);
        clickCheck(about);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.23", shadowOf(dialog).getTitle().toString());
        // Accepting downloads the APK to that path and starts an ACTION_VIEW Intent with the
        // package-archive type pointing at the file.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(apk.length() > 0);

        // With the server now offering version 22, 1.0.22, the check reports the app as current.
        server.setAppVersion(22, "1.0.22");
        clickCheck(about);
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
