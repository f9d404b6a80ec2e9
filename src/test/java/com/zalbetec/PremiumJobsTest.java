/*
 * Drives the app's premium and follower-token screens under Robolectric, starting either from the
 * main screen or from an activity built directly with its extras. The follow helper builds each
 * next screen from the intent its opener started, so navigation is checked at every step. The buy
 * helper runs a purchase screen to its end and hands the result back by hand. The tokens helper
 * reads the balance the backend stores for a user. Each test gets a fresh support setup and
 * database, and the static premium flag is reset, so the order of tests does not matter. A
 * purchase is unpaid unless the test first names the next purchase on BillingClient.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.zalbetec.activities.EditProfileActivity;
import com.zalbetec.activities.FollowerTokensHistoricActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.GlobalPorraPointsActivity;
import com.zalbetec.activities.popup.confirm.ConfirmGiftActivity;
import com.zalbetec.activities.popup.faq.SpamInfoActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.activities.premium.BecomePremiumActivity;
import com.zalbetec.activities.premium.FollowerTokensActivity;
import com.zalbetec.activities.premium.PurchasesActivity;
import com.zalbetec.activities.premium.TipsterActivity;
import com.zalbetec.activities.stats.StatsActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.db.AppDatabase;
import app.matches2.ResultItem;
import app.util.DateUtils2;

/** Tipster premium content, becoming premium, purchases through the (unpaid) billing stand-in, follower tokens. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    /**
     * Opened on the test application; porraInfoFromMain uses it to set the language to English
     * before the main screen starts.
     */
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        db = new AppDatabase(RuntimeEnvironment.getApplication());
        // A credited purchase makes the app premium for the rest of the JVM, whichever test ran first.
        MainActivity.isPremium = false;
    }

    /**
     * Checks first that the opener started something and that it targets the expected class. A
     * wrong navigation then fails with a clear class-name mismatch rather than a null or cast
     * error; setup() then takes the new activity through create, start and resume.
     */
    private static <T extends Activity> T follow(Class<T> type, Intent started) {
        assertNotNull("nothing was started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Ana's main screen, then the info popup of her first ended porra (its hit icon). */
    private NewUserPorraActivity porraInfoFromMain() throws Exception {
        AppTestSupport.storeSession();
        db.saveLanguage("en");
        MainActivity main = AppTestSupport.startMain();
        ListView ended = main.findViewById(R.id.lvEndedPorras);
        // The ended-porra list fills asynchronously, so the helper waits for at least one child
        // row before touching row 0.
        assertTrue(AppTestSupport.idleUntil(() -> ended.getChildCount() > 0));
        // The hit icon shows from the second level of detail on.
        for (int i = 0; i < 2 && !AppTestSupport.shownRow(ended, 0).findViewById(R.id.imHit).isShown(); i++)
            AppTestSupport.tap(main, R.id.btnDetailLevel);
        // Row 0 is looked up again after the taps rather than reused from before them; the popup
        // must be the activity the main screen started.
        AppTestSupport.tap(AppTestSupport.shownRow(ended, 0).findViewById(R.id.imHit));
        return follow(NewUserPorraActivity.class, AppTestSupport.nextStarted(main));
    }

    /** Buys the item of the started purchase screen and hands its result back to the opener. */
    private PurchasesActivity buy(Activity opener, Intent started) throws Exception {
        PurchasesActivity purchase = follow(PurchasesActivity.class, started);
        AppTestSupport.tap(purchase.findViewById(R.id.btnBuy));
        assertTrue(AppTestSupport.idleUntil(purchase::isFinishing));
        shadowOf(opener).receiveResult(started, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        return purchase;
    }

    /**
     * Going through Number accepts whichever numeric type the backend stores; a missing value
     * makes intValue throw.
     */
    private static int tokens(String userId) {
        return ((Number) AppTestSupport.backend().userValue(userId, "followerTokens")).intValue();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // ---- job 1: the tipster's premium content ----

    @Test
    public void tipsterStaysLockedWhenUnpaidAndOpensWithAPurchase() throws Exception {
        NewUserPorraActivity info = porraInfoFromMain();
        AppTestSupport.tap(info.findViewById(R.id.imPremium));
        TipsterActivity tipster = follow(TipsterActivity.class, AppTestSupport.nextStarted(info));
        String locked = tipster.getString(R.string.premium_become_premium_1);
        // The locked message must be followed by a space and more text, so the check passes only
        // once the screen has built the full sentence.
        assertTrue(AppTestSupport.idleUntil(() -> text(tipster, R.id.tvPremium_1).startsWith(locked + " ")));
        assertEquals(View.VISIBLE, tipster.findViewById(R.id.rlBecomePremium).getVisibility());

        // The store answers unpaid: nothing is credited, the content stays locked.
        AppTestSupport.tap(tipster.findViewById(R.id.btnOk24));
        // Read straight from the shadow rather than through nextStarted; the extra ties the
        // 24-hour button to the item "premium_24".
        Intent started = shadowOf(tipster).getNextStartedActivity();
        assertEquals("premium_24", started.getStringExtra("purchaseItemID"));
        PurchasesActivity unpaid = buy(tipster, started);
        // Unpaid means a cancelled result, no premiumEnd on the backend for user "1", an unchanged
        // text and a static flag still false. The flag check holds only because setUp resets it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpaid).getResultCode());
        assertNull(AppTestSupport.backend().userValue("1", "premiumEnd"));
        assertTrue(text(tipster, R.id.tvPremium_1).startsWith(locked + " "));
        assertFalse(MainActivity.isPremium);

        // A purchase set by the test itself: the server credits it and sends the content.
        BillingClient.setNextPurchaseForTest("premium_24");
        AppTestSupport.tap(tipster.findViewById(R.id.btnOk24));
        PurchasesActivity paid = buy(tipster, shadowOf(tipster).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());
        assertNotNull(AppTestSupport.backend().userValue("1", "premiumEnd"));
        String open = tipster.getString(R.string.premium_become_premium_1_already);
        // Once credited, the text must change to start with the already-premium message.
        assertTrue(AppTestSupport.idleUntil(() -> text(tipster, R.id.tvPremium_1).startsWith(open)));
    }

    @Test
    public void aCreditedSubscriptionShowsInTheProfileAtOnce() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menuProfile);
        // The profile's illustrations never end on a still clock: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<EditProfileActivity> profile =
                Robolectric.buildActivity(EditProfileActivity.class, AppTestSupport.nextStarted(main)).setup();
        TextView offer = profile.get().findViewById(R.id.tv_become_premium);
        // Before any purchase, the label shows the general premium offer.
        assertEquals(profile.get().getString(R.string.config_rework_general_premium), offer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppTestSupport.tap(profile.get(), R.id.rlBecomePremium);
        TipsterActivity tipster = follow(TipsterActivity.class, shadowOf(profile.get()).getNextStartedActivity());

        // The offer shows once the tipster's reply (it comes as the clock moves) says Ana is not premium.
        long wait = System.currentTimeMillis() + 30000;
        // Each round moves the looper clock 20 ms and also sleeps 20 ms of real time, for at most
        // 30 s of real time. The loop itself asserts nothing.
        while (!tipster.findViewById(R.id.btnOk).isShown() && System.currentTimeMillis() < wait) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        BillingClient.setNextPurchaseForTest("monthly_subscription");
        AppTestSupport.tap(tipster, R.id.btnOk);
        PurchasesActivity paid = follow(PurchasesActivity.class, shadowOf(tipster).getNextStartedActivity());
        // The clock is advanced before the tap so the purchase screen's queued frames and tasks
        // run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppTestSupport.tap(paid, R.id.btnBuy);
        // Same bounded pattern as above, here waiting for the purchase screen to finish. Its
        // result is read from the shadow and not handed back to the tipster.
        long end = System.currentTimeMillis() + 30000;
        while (!paid.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(paid).getResultCode());

        // Back on the profile, premium is no longer offered; the duels are told of the subscription.
        profile.pause().resume();
        assertEquals(profile.get().getString(R.string.config_premium_already_premium), offer.getText().toString());
        java.net.URL duels = new java.net.URL("http://porras.backend.example/api/strategoal/getGamesPost/1/ana-seed-token");
        // The response body is read whole as UTF-8 and parsed as one JSON object; its
        // premiumSubscription flag must be true. Try-with-resources closes the stream.
        try (java.io.InputStream in = duels.openStream()) {
            assertTrue(new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8")).getBoolean("premiumSubscription"));
        }
    }

    // ---- job 2: a premium statistic asked by a user who is not premium ----

    @Test
    public void anotherUsersStatsOpenBecomePremium() throws Exception {
        AppTestSupport.storeSession();
        // Luis's statistics, as a participant's popup or the followed users open them.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatsActivity.class)
                .putExtra("userID", "2").putExtra("nick", "Luis");
        // Its illustration loops keep the looper busy: no setup() (which idles), a bounded wait.
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).create().start().resume().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult[] asked = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        long end = System.currentTimeMillis() + 10000;
        while (asked[0] == null && System.currentTimeMillis() < end) {
            // runOneTask runs a single queued task, so each round does at most 50 tasks, then
            // looks for a started-for-result intent and sleeps 20 ms, for up to 10 s of real time.
            for (int i = 0; i < 50; i++) shadowOf(Looper.getMainLooper()).runOneTask();
            asked[0] = shadowOf(stats).getNextStartedActivityForResult();
            Thread.sleep(20);
        }
        // The stats screen's loop keeps the looper busy while it lives, so only the started offer is checked.
        assertNotNull(asked[0]);
        assertEquals(BecomePremiumActivity.class.getName(), asked[0].intent.getComponent().getClassName());
        // The offer must be started for a result with request code 22, not by a plain start.
        assertEquals(22, asked[0].requestCode);
    }

    // ---- job 3: follower tokens ----

    @Test
    public void theTokenHistoryComesFromTheServer() throws Exception {
        NewUserPorraActivity info = porraInfoFromMain();
        // Its final score and spam rules open their pages
        AppTestSupport.tap(info, R.id.imFinalScore);
        // The final-score page must be opened with the extra "info" set to "porras".
        assertEquals("porras", follow(GlobalPorraPointsActivity.class, AppTestSupport.nextStarted(info)).getIntent().getStringExtra("info"));
        AppTestSupport.tap(info, R.id.imSpamRules);
        // Only that the spam rules page is started and builds is checked.
        follow(SpamInfoActivity.class, AppTestSupport.nextStarted(info));
        AppTestSupport.tap(info.findViewById(R.id.btnTokens));
        FollowerTokensHistoricActivity historic = follow(FollowerTokensHistoricActivity.class, AppTestSupport.nextStarted(info));
        ListView list = historic.findViewById(R.id.lvHistoric);
        // The server's history for user "1" has three entries, and the total label must read 3.
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 3));
        assertEquals("3", text(historic, R.id.tvTokensTotal));
    }

    @Test
    public void boughtTokensAreInTheHistoryTheServerSends() throws Exception {
        NewUserPorraActivity info = porraInfoFromMain();
        AppTestSupport.tap(info, R.id.btnTokens);
        FollowerTokensHistoricActivity historic = follow(FollowerTokensHistoricActivity.class, AppTestSupport.nextStarted(info));
        // Waiting for the loaded total fixes the starting balance before buying.
        assertTrue(AppTestSupport.idleUntil(() -> "3".equals(text(historic, R.id.tvTokensTotal))));
        BillingClient.setNextPurchaseForTest("10_tokens");
        AppTestSupport.tap(historic, R.id.btnPurchase);
        // Paid, since the next purchase was named just above.
        buy(historic, shadowOf(historic).getNextStartedActivity());
        // Finishing the screen makes the reopened one fetch the history from the server again.
        historic.finish();

        // Opened again, from the server: the purchase is listed, and the balances add up from the first entry.
        AppTestSupport.tap(info, R.id.btnTokens);
        FollowerTokensHistoricActivity again = follow(FollowerTokensHistoricActivity.class, AppTestSupport.nextStarted(info));
        ListView list = again.findViewById(R.id.lvHistoric);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 4));
        // Three tokens before the purchase plus ten bought gives 13, on four entries.
        assertEquals("13", text(again, R.id.tvTokensTotal));
        // The fourth entry (index 3) is read as a MatchItem and must report rank 2.
        assertEquals(2, ((app.matches2.MatchItem) list.getAdapter().getItem(3)).getRank());
    }

    /** A finished match of the token history opens its details on the entry's date, not on one near 1970. */
    @Test
    public void aFinishedMatchOfTheTokenHistoryOpensOnItsDate() throws Exception {
        NewUserPorraActivity info = porraInfoFromMain();
        AppTestSupport.tap(info, R.id.btnTokens);
        FollowerTokensHistoricActivity historic = follow(FollowerTokensHistoricActivity.class, AppTestSupport.nextStarted(info));
        ListView list = historic.findViewById(R.id.lvHistoric);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getCount() == 3));
        // The newest entry of a finished match (the prize of porra p2, 5002 played) opens the match details.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof ResultItem && ((ResultItem) list.getAdapter().getItem(position)).isClickable())) position++;
        ResultItem finished = (ResultItem) list.getAdapter().getItem(position);
        AppTestSupport.tap(AppTestSupport.shownRow(list, position).findViewById(R.id.rlBg));
        MatchesTeamDetailsActivity details = follow(MatchesTeamDetailsActivity.class, AppTestSupport.nextStarted(historic));
        // The details screen's date must equal the entry's own date formatted by the same
        // DateUtils2 call, so the date has to come through from the entry.
        assertEquals(DateUtils2.formatDayOrRelative(details, finished.getDate(), true, true), text(details, R.id.tvDate));
    }

    @Test
    public void aGiftOfTokensAsksFirstAndIsSent() throws Exception {
        AppTestSupport.storeSession();
        // Luis's tokens, seen by Ana: the purchase button gives him tokens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowerTokensHistoricActivity.class)
                .putExtra("userID", "2");
        FollowerTokensHistoricActivity historic = Robolectric.buildActivity(FollowerTokensHistoricActivity.class, intent).setup().get();
        // The history shown is user "2"'s, whose total loads as 0.
        assertTrue(AppTestSupport.idleUntil(() -> "0".equals(text(historic, R.id.tvTokensTotal))));
        AppTestSupport.tap(historic.findViewById(R.id.btnPurchase));
        // For another user's history, the purchase button must start the gift confirmation; follow
        // asserts this.
        Intent asked = AppTestSupport.nextStarted(historic);
        ConfirmGiftActivity gift = follow(ConfirmGiftActivity.class, asked);
        AppTestSupport.tap(gift.findViewById(R.id.btnUp));
        AppTestSupport.tap(gift.findViewById(R.id.btnUp));
        // Two taps of the up button must show 2 tokens.
        assertEquals("2", text(gift, R.id.tvTokens));
        AppTestSupport.tap(gift.findViewById(R.id.btnOk));
        // The OK tap finishes the confirmation at once; no idling is needed.
        assertTrue(gift.isFinishing());
        // Handed back by hand, as in buy, so the history can send the gift and refresh.
        shadowOf(historic).receiveResult(asked, shadowOf(gift).getResultCode(), shadowOf(gift).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(() -> "2".equals(text(historic, R.id.tvTokensTotal))));
        // The backend now holds 2 tokens for the receiving user "2".
        assertEquals(2, tokens("2"));
    }

    /** The follower-token popup as the porra screen opens it for a followed player. */
    private FollowerTokensActivity tokensFor(int tokens) {
        // The followerTokens extra is the count the popup starts from, and it decides which
        // buttons show; the followed user is "2" in porra "p3".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowerTokensActivity.class)
                .putExtra("userID", "2").putExtra("nick", "Luis").putExtra("porraID", "p3")
                .putExtra("followerTokens", tokens);
        return Robolectric.buildActivity(FollowerTokensActivity.class, intent).setup().get();
    }

    @Test
    public void aTokenForAFollowedPlayerNeedsOneAndReachesTheServer() throws Exception {
        AppTestSupport.storeSession();
        FollowerTokensActivity none = tokensFor(0);
        // With no tokens, the use button is hidden and only buying is offered.
        assertEquals(View.GONE, none.findViewById(R.id.btnUseToken).getVisibility());
        assertEquals(View.VISIBLE, none.findViewById(R.id.btnBuyTokens).getVisibility());

        FollowerTokensActivity some = tokensFor(3);
        assertEquals(View.VISIBLE, some.findViewById(R.id.btnUseToken).getVisibility());
        AppTestSupport.tap(some.findViewById(R.id.btnUseToken));
        assertTrue(AppTestSupport.idleUntil(some::isFinishing));
        // Using one of 3 tokens returns RESULT_FIRST_USER with followerTokens 2 (3 − 1).
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(some).getResultCode());
        assertEquals(2, shadowOf(some).getResultIntent().getIntExtra("followerTokens", -1));
        // The balance checked is user "1"'s, the user spending the token, and not the followed
        // user's.
        assertEquals(2, tokens("1"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void buyingTokensWithNoneLeftIsUnpaidAndChangesNothing() throws Exception {
        AppTestSupport.storeSession();
        FollowerTokensActivity none = tokensFor(0);
        // With no tokens, the buy button must open the purchase screen for the "10_tokens" item.
        AppTestSupport.tap(none.findViewById(R.id.btnBuyTokens));
        Intent started = shadowOf(none).getNextStartedActivity();
        assertEquals("10_tokens", started.getStringExtra("purchaseItemID"));
        // No next purchase is named, so the purchase comes back unpaid.
        buy(none, started);
        assertEquals("0", text(none, R.id.tvTokens));
        // The popup's 0 came only from its extra; the backend balance of user "1" stays at 3.
        assertEquals(3, tokens("1"));
    }

    @Test
    public void theTipsterWithARefusedSessionLogsOut() throws Exception {
        // Stores user "1" directly with the token "old-token" in place of storeSession.
        new AppDatabase(RuntimeEnvironment.getApplication()).saveUserLogin("1", "", "old-token", "Ana",
                "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        // Built without an intent; the first screen it starts must be InitActivity with LOGOUT set
        // to true.
        TipsterActivity tipster = Robolectric.buildActivity(TipsterActivity.class).setup().get();
        Intent next = AppTestSupport.nextStarted(tipster);
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }
}
