/*
 * Tests the lottery web page and its JavaScript bridge. The page opens in WebActivity, and the
 * object registered as "control" is called directly. Its effects are read from URLs loaded into
 * the WebView, the stored coin balance, toasts and started screens. The raffle test follows one
 * spin from the server reply into the money screen's history list.
 */
package com.bratavik.hyr.nmanager.main;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratavik.hyr.nmanager.R;
import com.bratavik.hyr.nmanager.ServerTestBase;
import com.bratavik.hyr.nmanager.common.utility.UserUtil;
import com.bratavik.hyr.nmanager.main.activity.WebActivity;
import com.bratavik.hyr.nmanager.main.entity.User;
import com.bratavik.hyr.nmanager.setting.activity.MoneyActivity;
import com.bratavik.hyr.nmanager.setting.activity.ProfileActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LotteryTest extends ServerTestBase {

    private WebActivity web;
    private ShadowWebView page;
    private WebActivity.JsInteration bridge;

    /**
     * Each test starts logged in as the owner, on a fresh lottery screen, holding the bridge the
     * page calls.
     */
    @Before
    public void openLottery() {
        loginOwner();
        web = start(WebActivity.class, null);
        page = shadowOf((WebView) web.findViewById(R.id.wv));
        bridge = (WebActivity.JsInteration) page.getJavascriptInterface("control");
    }

    private String lastUrl() {
        return page.getLastLoadedUrl();
    }

    private String title() {
        return ((TextView) web.findViewById(R.id.tv_title_next)).getText().toString();
    }

    @Test
    public void raffleShowsPrizeAndCoinsThenMoneyListsTheSpin() throws Exception {
        // Fetches the page itself to confirm it defines the callbacks the bridge loads and calls
        // toRaffle through it.
        String html = new String(new URL(lastUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("function show(") && html.contains("function showList(")
                && html.contains("control.toRaffle()"));
        bridge.toRaffle();
        waitFor(() -> lastUrl().startsWith("javascript:show("));
        // The argument of show( is a JavaScript string literal. Wrapping it as the value of r in a
        // JSON object lets the JSON parser unescape it, and the result is then parsed as the
        // reply.
        String quoted = lastUrl().substring("javascript:show(".length(), lastUrl().length() - 1);
        JSONObject data = new JSONObject(new JSONObject("{\"r\":" + quoted + "}").getString("r"))
                .getJSONObject("data");
        int won = data.getInt("coins");
        // Starting at 100 coins with a spin costing 10, a prize of 20 leaves 110.
        assertEquals(String.valueOf(100 - 10 + won), data.getString("coins_total"));
        assertEquals(data.getString("coins_total"), UserUtil.getCoin(app));

        web.findViewById(R.id.ll_title_next).performClick();
        Intent next = nextStarted(web);
        assertEquals(MoneyActivity.class.getName(), next.getComponent().getClassName());
        MoneyActivity money = start(MoneyActivity.class, next);
        assertEquals(UserUtil.getCoin(app), ((TextView) money.findViewById(R.id.tv_money_coin)).getText());
        ListView list = money.findViewById(R.id.lv_money);
        waitFor(() -> list.getAdapter() != null);
        // Nine history rows, newest first: the prize at row 0, then the 10-coin cost.
        assertEquals(9, list.getAdapter().getCount());
        Map<?, ?> prize = (Map<?, ?>) list.getAdapter().getItem(0);
        Map<?, ?> cost = (Map<?, ?>) list.getAdapter().getItem(1);
        assertEquals("抽奖奖励：" + data.getString("prize"), prize.get("text"));
        assertEquals("+" + won, prize.get("coins"));
        assertEquals("抽奖消耗", cost.get("text"));
        assertEquals("-10", cost.get("coins"));
    }

    @Test
    public void withoutSettingTheLotteryPageLoadsOverHttps() {
        // Without key_lottery_url the screen falls back to its built-in address, which must use
        // https.
        app.getSharedPreferences("hyr_manager", Context.MODE_PRIVATE).edit().remove("key_lottery_url").commit();
        WebActivity other = start(WebActivity.class, null);
        String url = shadowOf((WebView) other.findViewById(R.id.wv)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://"));
    }

    @Test
    public void raffleWithTooFewCoinsShowsServerMessage() {
        // Switches the stored user to a seeded account with no coins, so the server refuses the
        // spin.
        User poor = UserUtil.getUser(app);
        poor.setId("1004");
        poor.setToken("e379ebb9a7fb4911ee2aea4614310006");
        UserUtil.setUser(app, poor);
        bridge.toRaffle();
        waitFor(() -> "金币不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", UserUtil.getCoin(app));
    }

    @Test
    public void bridgeRefreshesCoinsSpeaksAndOpensCheck() {
        bridge.refreshCoin("75");
        assertEquals("75", UserUtil.getCoin(app));
        // refreshCoin stores the balance at once, but the title changes only after showList has
        // been loaded.
        assertEquals("0", title());
        waitFor(() -> lastUrl().startsWith("javascript:showList("));
        assertEquals("75", title());
        assertTrue(lastUrl().contains("138****0002"));

        bridge.baiduSpeak("恭喜您抽中20金币");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech starts only after the init listener reports success, which the shadow must be
        // told.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("恭喜您抽中20金币", shadowOf(tts).getLastSpokenText());

        bridge.toCheck();
        assertEquals(ProfileActivity.class.getName(), nextStarted(web).getComponent().getClassName());
    }
}
