/*
 * Drives the app's informational and account popups end to end under Robolectric against a seeded
 * backend. Each test may rewrite one user's seed entry, starts the main or sign-in screen, and
 * follows the Intents those screens start into newly built activities. It then taps their views
 * and checks both what they show and what the backend recorded. seedUser restarts the backend, so
 * it has to run before the screen whose calls should see the new data. Timed behaviour is driven
 * by advancing the main looper's clock, not by real waits.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.RankingChangesWeek;
import com.zalbetec.activities.popup.behaviour.BannedActivity;
import com.zalbetec.activities.popup.behaviour.PrivacyPolicyActivity;
import com.zalbetec.activities.popup.behaviour.RelatedUserInPorraActivity;
import com.zalbetec.activities.popup.behaviour.SynchronizedLevelOneActivity;
import com.zalbetec.activities.popup.faq.FAQActivity;
import com.zalbetec.activities.popup.info.AnnouncerActivity;
import com.zalbetec.activities.popup.info.HelpPageActivity;
import com.zalbetec.activities.popup.info.NotificationSavedActivity;
import com.zalbetec.activities.rate.RateAppActivity;
import com.zalbetec.activities.rate.RateAppDislikeActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.AppDatabase;
import app.limits.AppUrls;
import backend.BackendStandIn;

/** Help pages, FAQ and opinions, rating the app, announcements, privacy policy, bans and account warnings. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

    /**
     * The app's local database, which assertions read for language, login state and cached calls;
     * it is reopened for every test.
     */
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // Support setup runs before the database is opened, so the handle is always built after
        // whatever per-test reset that setup performs.
        AppTestSupport.setUp();
        db = new AppDatabase(RuntimeEnvironment.getApplication());
    }

    /** Restarts the stand-in with the seed's user given these extra keys (what the server has to tell). */
    private static void seedUser(String userId, String json) throws Exception {
        // The default seed file is read as UTF-8 JSON and modified in memory only; the file itself
        // is left untouched.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.DEFAULT_SEED)), "UTF-8"));
        JSONArray users = seed.getJSONArray("users");
        JSONObject extra = new JSONObject(json);
        // Every user whose id matches gets the extra keys, and a key already present is
        // overwritten; for example "{\"rateApp\": true}" for "1" sets rateApp on user 1 only. An
        // id missing from the seed changes nothing and raises no error.
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("id").equals(userId)) continue;
            for (java.util.Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, extra.get(key));
            }
        }
        // The modified seed goes to a temporary file that is removed when the JVM exits, and the
        // backend is restarted from it.
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes("UTF-8"));
        AppTestSupport.setUp(file);
    }

    /**
     * Checks that something was started and that it targets the expected class before building it,
     * so a wrong or missing start fails with a clear assertion instead of a cast error.
     */
    private static <T extends Activity> T follow(Class<T> type, Intent started) {
        assertNotNull("nothing was started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The activity is built from the very Intent that was started, so its extras reach
        // onCreate, and setup() takes it through the full start-up lifecycle.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task due in that window, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ana's main screen, in English as her sign-in keeps it. */
    private MainActivity startMain() throws InterruptedException {
        AppTestSupport.storeSession();
        // English is stored before start-up so that language-dependent URLs and the "_en"
        // announcement fields are the ones chosen.
        db.saveLanguage("en");
        return AppTestSupport.startMain();
    }

    private InitActivity signIn(String email, String password) {
        // Sign-in is built with an empty Intent and returns right after the tap; callers read
        // whatever it starts next.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent()).setup().get();
        ((EditText) init.findViewById(R.id.etEmail)).setText(email);
        ((EditText) init.findViewById(R.id.etPassword)).setText(password);
        AppTestSupport.tap(init.findViewById(R.id.btnLogin));
        return init;
    }

    // ---- job 1: help pages, the FAQ, an opinion ----

    @Test
    public void helpPageAndFaqFromTheMainScreen() throws Exception {
        MainActivity main = startMain();
        AppTestSupport.tap(main.findViewById(R.id.btnInfoMain));
        HelpPageActivity help = follow(HelpPageActivity.class, AppTestSupport.nextStarted(main));
        // The help page must load the info URL for the stored language, read back from the
        // database rather than written in the test.
        assertEquals(AppUrls.getMainInfoUrl(db.getLanguage()),
                shadowOf((WebView) help.findViewById(R.id.wvHelpPage)).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(R.id.menuFaq);
        FAQActivity faq = follow(FAQActivity.class, AppTestSupport.nextStarted(main));
        // Opened from the menu, the FAQ keeps its opinion section hidden.
        assertEquals(View.GONE, faq.findViewById(R.id.lyOpinionContainer).getVisibility());
        // OK both starts the reminder popup with the saved-configuration text and finishes the
        // FAQ.
        AppTestSupport.tap(faq.findViewById(R.id.btnOk));
        Intent reminder = AppTestSupport.nextStarted(faq);
        assertEquals(NotificationSavedActivity.class.getName(), reminder.getComponent().getClassName());
        assertEquals(faq.getString(R.string.popup_faq_info_remember_config), reminder.getStringExtra("TEXT"));
        assertTrue(faq.isFinishing());
    }

    @Test
    public void anOpinionFromTheMenuIsSentAndAnEmptyOneIsNot() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuOpinion);
        Intent started = AppTestSupport.nextStarted(main);
        RateAppDislikeActivity empty = follow(RateAppDislikeActivity.class, started);
        // OK is tapped with nothing typed.
        AppTestSupport.tap(empty.findViewById(R.id.btnOk));
        assertTrue(empty.isFinishing());
        // Half a second of looper time lets any delayed start or send run before the checks that
        // nothing happened.
        idleFor(500);
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertNull(AppTestSupport.backend().userValue("1", "opinions"));

        // A second instance is built from the same Intent, so the non-empty case starts from the
        // same extras.
        RateAppDislikeActivity opinion = Robolectric.buildActivity(RateAppDislikeActivity.class, started).setup().get();
        // The opinion label is tapped before the text is typed, as a user would.
        AppTestSupport.tap(opinion.findViewById(R.id.tvOpinion));
        ((EditText) opinion.findViewById(R.id.etOpinion)).setText("More leagues, please");
        AppTestSupport.tap(opinion.findViewById(R.id.btnOk));
        Intent thanks = AppTestSupport.nextStarted(opinion);
        assertEquals(NotificationSavedActivity.class.getName(), thanks.getComponent().getClassName());
        assertTrue(opinion.isFinishing());
        // The backend keeps opinions as a list, and this send must add exactly one entry.
        assertEquals(Collections.singletonList("More leagues, please"), AppTestSupport.backend().userValue("1", "opinions"));
    }

    // ---- job 2: rating the app ----

    @Test
    public void likingTheAppOpensTheStore() throws Exception {
        // With rateApp set, the main screen opens the rating popup at start.
        seedUser("1", "{\"rateApp\": true}");
        MainActivity main = startMain();
        RateAppActivity rate = follow(RateAppActivity.class, AppTestSupport.nextStarted(main));
        AppTestSupport.tap(rate.findViewById(R.id.lyRateClick));
        // Liking the app starts a VIEW Intent on the app's store page.
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalbetec", store.getDataString());
        // The rating reaches the backend asynchronously, so the test polls for it before checking
        // its value.
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.backend().userValue("1", "ratings") != null));
        assertEquals(Collections.singletonList("rated=true,later=false"), AppTestSupport.backend().userValue("1", "ratings"));
    }

    @Test
    public void dislikingTheAppSendsTheReasons() throws Exception {
        seedUser("1", "{\"rateApp\": true}");
        MainActivity main = startMain();
        RateAppActivity rate = follow(RateAppActivity.class, AppTestSupport.nextStarted(main));
        AppTestSupport.tap(rate.findViewById(R.id.btnNo));
        Intent asked = shadowOf(rate).getNextStartedActivity();
        assertTrue(asked.getBooleanExtra("dislike", false));
        RateAppDislikeActivity dislike = follow(RateAppDislikeActivity.class, asked);
        // OK stays invisible until at least one reason is checked.
        assertEquals(View.INVISIBLE, dislike.findViewById(R.id.btnOk).getVisibility());
        AppTestSupport.tap(dislike.findViewById(R.id.cbReason2));
        AppTestSupport.tap(dislike.findViewById(R.id.cbReason4));
        assertEquals(View.VISIBLE, dislike.findViewById(R.id.btnOk).getVisibility());
        AppTestSupport.tap(dislike.findViewById(R.id.btnOk));
        assertTrue(AppTestSupport.idleUntil(dislike::isFinishing));
        // The two checked reasons arrive as a single dislikes entry, and a rating that is neither
        // rated nor deferred is recorded alongside it.
        assertEquals(Collections.singletonList("13:"), AppTestSupport.backend().userValue("1", "dislikes"));
        assertEquals(Collections.singletonList("rated=false,later=false"), AppTestSupport.backend().userValue("1", "ratings"));

        // Delivering a cancelled result from the dislike screen back to the rating popup has to
        // close the popup too.
        shadowOf(rate).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(rate.isFinishing());
    }

    // ---- job 3: what the server tells when the main screen starts ----

    @Test
    public void anAnnouncementAndTheWeeksRankingChangesShowAtStart() throws Exception {
        // The seed holds both an English announcement and ranks that moved from group 7 last week
        // to group 3 now, so both popups have something to show.
        seedUser("1", "{\"announcement\": {\"title_en\": \"New league\", \"text_en\": \"The Italian league is here\"},"
                + " \"userRanks\": {\"rankingsUser\": {\"32\": {\"group\": 3}}, \"rankingsUser_lastWeek\": {\"32\": {\"group\": 7}}}}");
        MainActivity main = startMain();
        // The last one started is on top: the ranking changes, then the announcement under them.
        Intent ranks = AppTestSupport.nextStarted(main);
        assertEquals(RankingChangesWeek.class.getName(), ranks.getComponent().getClassName());
        // The ranks travel as a JSON string extra; this reads the current group back out of it.
        assertEquals(3, new JSONObject(ranks.getStringExtra("userRanks")).getJSONObject("rankingsUser")
                .getJSONObject("32").getInt("group"));

        // The announcement's start comes after the ranking changes' in the queue.
        AnnouncerActivity announcer = follow(AnnouncerActivity.class, AppTestSupport.nextStarted(main));
        assertEquals("New league", ((TextView) announcer.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("The Italian league is here", ((TextView) announcer.findViewById(R.id.tvAnnouncer)).getText().toString());
    }

    @Test
    public void anAnnouncementClosesOnlyOnceItsCountdownHasRun() throws Exception {
        // An announcement with only a plain "text" key must still open the popup.
        seedUser("1", "{\"announcement\": {\"text\": \"Maintenance tonight\"}}");
        MainActivity main = startMain();
        AnnouncerActivity announcer = follow(AnnouncerActivity.class, AppTestSupport.nextStarted(main));
        AppTestSupport.tap(announcer.findViewById(R.id.btnOk));
        // A tap before the countdown has run leaves the popup open.
        assertFalse(announcer.isFinishing());
        // After 5.5 s of looper time the countdown is over, and the same tap closes the popup.
        idleFor(5500);
        AppTestSupport.tap(announcer.findViewById(R.id.btnOk));
        assertTrue(announcer.isFinishing());
    }

    // ---- job 4: privacy policy, bans, account warnings ----

    /** Signs Ana in while she still has the policy to accept; answers it with the given button. */
    private InitActivity answerPrivacyPolicy(int button) throws Exception {
        // privacyAccepted false makes sign-in ask for the policy before going on.
        seedUser("1", "{\"privacyAccepted\": false}");
        InitActivity init = signIn("ana@example.com", "ana123");
        Intent asked = AppTestSupport.nextStarted(init);
        PrivacyPolicyActivity policy = follow(PrivacyPolicyActivity.class, asked);
        LinearLayout text = policy.findViewById(R.id.lyScrollView);
        // The policy text is filled in asynchronously; the test waits until more than ten views
        // are present so that there is something to scroll through.
        assertTrue(AppTestSupport.idleUntil(() -> text.getChildCount() > 10));
        View buttons = policy.findViewById(R.id.lyPrivacyButtons);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        // Read to the end: the answers show.
        ScrollView scroll = policy.findViewById(R.id.svFading);
        // A short idle lets layout run, so the heights used for the scroll are real.
        idleFor(100);
        // This scrolls so the bottom of the text meets the bottom of the viewport, which counts as
        // read to the end.
        scroll.scrollTo(0, text.getBottom() - scroll.getHeight());
        assertEquals(View.VISIBLE, buttons.getVisibility());
        AppTestSupport.tap(policy.findViewById(button));
        // Three seconds of looper time cover the popup's delayed finish after the answer.
        idleFor(3000);
        assertTrue(policy.isFinishing());
        // Robolectric does not pass results between activities that were built separately, so the
        // popup's own result code is handed to sign-in by hand.
        shadowOf(init).receiveResult(asked, shadowOf(policy).getResultCode(), null);
        return init;
    }

    @Test
    public void acceptingThePrivacyPolicyGoesOn() throws Exception {
        InitActivity init = answerPrivacyPolicy(R.id.btnYes);
        Intent next = AppTestSupport.nextStarted(init);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(db.isUserLoggedIn());
        // Acceptance is sent in the background; the test waits until the PRIVACY_ACCEPTED call is
        // cached locally.
        assertTrue(AppTestSupport.idleUntil(() -> db.getCall("PRIVACY_ACCEPTED") != null));
    }

    @Test
    public void rejectingThePrivacyPolicyDoesNotGoOn() throws Exception {
        InitActivity init = answerPrivacyPolicy(R.id.btnNo);
        idleFor(500);
        // After a refusal nothing else is started, no login is stored and the sign-in form is
        // still shown.
        assertNull(shadowOf(init).getNextStartedActivity());
        assertFalse(db.isUserLoggedIn());
        assertNotNull(init.findViewById(R.id.etEmail));
    }

    @Test
    public void aBanCodeAtSignInOpensTheBanPopup() throws Exception {
        // User 2 gets a ban code, so sign-in opens the ban popup instead of completing.
        seedUser("2", "{\"banCode\": \"21\"}");
        InitActivity init = signIn("luis@example.com", "luis123");
        BannedActivity banned = follow(BannedActivity.class, AppTestSupport.nextStarted(init));
        // This code must show the device-ban text.
        assertEquals(banned.getString(R.string.popup_banned_device),
                ((TextView) banned.findViewById(R.id.tvText)).getText().toString());
        assertFalse(db.isUserLoggedIn());
        AppTestSupport.tap(banned.findViewById(R.id.btnOk));
        assertTrue(banned.isFinishing());
    }

    @Test
    public void accountWarningsOfTheMainMenuOpenTheirPopups() throws Exception {
        // Sync level 2 with a related nick makes the main screen start two popups, the
        // related-user one first.
        seedUser("1", "{\"syncLevel\": 2, \"syncNick\": \"Luis\", \"relatedUserNick\": \"Luis\"}");
        MainActivity main = startMain();
        RelatedUserInPorraActivity related = follow(RelatedUserInPorraActivity.class, AppTestSupport.nextStarted(main));
        assertEquals(related.getString(R.string.error_synchronized_user_in_porra, "Luis"),
                ((TextView) related.findViewById(R.id.tvText)).getText().toString());

        SynchronizedLevelOneActivity sync = follow(SynchronizedLevelOneActivity.class, AppTestSupport.nextStarted(main));
        // Level 2 shows the level-two title, even inside SynchronizedLevelOneActivity.
        assertEquals(sync.getString(R.string.synchronized_level_two_title),
                ((TextView) sync.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(((TextView) sync.findViewById(R.id.tv_synchronized_level_one_1)).getText().toString().contains("Luis"));
        // The reached level is reported to the backend asynchronously and stored as a list holding
        // "2".
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.backend().userValue("1", "syncReached") != null));
        assertEquals(Arrays.asList("2"), AppTestSupport.backend().userValue("1", "syncReached"));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void anOpinionWithARefusedSessionLogsOut() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuOpinion);
        RateAppDislikeActivity opinion = follow(RateAppDislikeActivity.class, AppTestSupport.nextStarted(main));
        // The backend is restarted after the screen opens with a different token for user 1, so
        // the stored session is refused when the opinion is sent.
        seedUser("1", "{\"token\": \"another-token\"}");
        AppTestSupport.tap(opinion.findViewById(R.id.tvOpinion));
        ((EditText) opinion.findViewById(R.id.etOpinion)).setText("Hello");
        AppTestSupport.tap(opinion.findViewById(R.id.btnOk));
        Intent next = AppTestSupport.nextStarted(opinion);
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        // A refused session leads back to sign-in with the LOGOUT flag set.
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }
}
