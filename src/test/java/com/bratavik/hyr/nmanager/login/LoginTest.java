/*
 * Drives the login screens against the test server. A phone number asks for a captcha, the captcha
 * the server recorded is typed back, and the screen that login opens depends on the account's
 * status. The new-owner flow then fills the verify form and goes from the waiting screen to the
 * home screen. The last test checks input refused on the device or by the server.
 */
package com.bratavik.hyr.nmanager.login;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.activity.MainActivity;
import com.bratavik.hyr.nmanager.main.entity.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends ServerTestBase {

    /**
     * Replaced on each call to type, so the helpers always act on the newest login screen.
     */
    private LoginActivity login;

    private void type(String phone, String captcha) {
        login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_login_captcha)).setText(captcha);
    }

    /** Asks the captcha, logs in with it and answers the screen that the login opens. */
    private String loginAs(String phone) {
        // The captcha is filled in only after the server has issued one for this phone.
        type(phone, "");
        login.findViewById(R.id.tv_login_captcha).performClick();
        waitFor(() -> server.captcha(phone) != null);
        ((EditText) login.findViewById(R.id.et_login_captcha)).setText(server.captcha(phone));
        login.findViewById(R.id.tv_login_submit).performClick();
        Intent next = nextStarted(login);
        assertTrue(login.isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void newOwnerLogsInFillsProfileAndWaits() {
        assertEquals(VerifyActivity.class.getName(), loginAs("13912345678"));
        // An unknown number gets status 1 and the verify screen; submitting the profile below
        // moves it to status 2.
        assertEquals(1, UserUtil.getUser(app).getProduct().getStatus());

        VerifyActivity verify = start(VerifyActivity.class, null);
        ((EditText) verify.findViewById(R.id.et_verify_name)).setText("孙立");
        ((EditText) verify.findViewById(R.id.et_verify_company)).setText("立达物流");
        verify.findViewById(R.id.tv_verify_submit).performClick();
        assertEquals(VerifyWaitActivity.class.getName(), nextStarted(verify).getComponent().getClassName());
        User user = UserUtil.getUser(app);
        assertEquals("孙立", user.getRealname());
        assertEquals("立达物流", user.getOrgan().getName());
        assertEquals(2, user.getProduct().getStatus());

        VerifyWaitActivity wait = start(VerifyWaitActivity.class, null);
        wait.findViewById(R.id.tv_login_go).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(wait).getComponent().getClassName());
        assertTrue(wait.isFinishing());
    }

    @Test
    public void loginRoutesByStatusAndKeepsUserAndToken() {
        // Seeded numbers route by status: one to the waiting screen, one back to verify, and the
        // owner to the home screen.
        assertEquals(VerifyWaitActivity.class.getName(), loginAs("13800000002"));
        assertEquals(VerifyActivity.class.getName(), loginAs("13800000004"));
        assertEquals(MainActivity.class.getName(), loginAs(OWNER_PHONE));
        User user = UserUtil.getUser(app);
        assertEquals(OWNER_ID, user.getId());
        assertEquals("王建国", user.getRealname());
        // A 32-character token unlike the seeded one shows that login issues a fresh token.
        assertEquals(32, UserUtil.getToken(app).length());
        assertNotEquals(OWNER_TOKEN, UserUtil.getToken(app));
        assertTrue(UserUtil.isLogin(app));
    }

    @Test
    public void badPhoneOrCaptchaIsRefused() {
        // An empty and a seven-digit number are both refused on the device: the toast shows, both
        // buttons stay enabled, and the server records no captcha.
        for (String phone : new String[]{"", "1380000"}) {
            type(phone, "123456");
            TextView captcha = login.findViewById(R.id.tv_login_captcha);
            captcha.performClick();
            assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
            login.findViewById(R.id.tv_login_submit).performClick();
            assertTrue(captcha.isEnabled() && login.findViewById(R.id.tv_login_submit).isEnabled());
            assertNull(server.captcha(phone));
        }
        type(OWNER_PHONE, "");
        TextView submit = login.findViewById(R.id.tv_login_submit);
        submit.performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        assertTrue(submit.isEnabled());

        ((EditText) login.findViewById(R.id.et_login_captcha)).setText("123456");
        // A wrong captcha is checked by the server, so the error toast arrives later and no user
        // is stored.
        submit.performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(submit.isEnabled());
        assertNull(UserUtil.getUser(app));
    }
}
