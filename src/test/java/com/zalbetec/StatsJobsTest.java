/*
 * Exercises the statistics, ranking, prize and followed-user screens that are reached from the
 * main screen's menu. The main looper is paused and advanced in bounded steps, because these
 * screens animate without end. waitFor alternates looper time with real sleeps so that network
 * replies can arrive. Screens are chained by hand: fromMenu and started take the next Intent, open
 * builds the screen, and popup results are handed back through receiveResult. Seeds are changed
 * through setUpSeed's text pairs, or in one test through an edited copy of the default seed file.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.RankingActivity;
import com.zalbetec.activities.matches.MatchesUserActivity;
import com.zalbetec.activities.popup.matches.MatchesListActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.RankingChangesWeek;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.StatsHelpActivity;
import com.zalbetec.activities.premium.BecomePremiumActivity;
import com.zalbetec.activities.premium.FollowerTokensActivity;
import com.zalbetec.activities.premium.PurchasesActivity;
import com.zalbetec.activities.stats.FollowedUsersActivity;
import com.zalbetec.activities.stats.StatsActivity;
import com.zalbetec.activities.stats.StatsInfoActivity;
import com.zalbetec.activities.stats.StatsPrizesActivity;
import com.zalbetec.activities.stats.StatsTournamentActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

/** Statistics, rankings, prizes and followed users, from Ana's main screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatsJobsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * Ana's main screen, as AppTestSupport.startMain builds it, with frames paused first (see
     * idleFor): her porra rows' pulses repeat for ever.
     */
    private static MainActivity startMain() throws InterruptedException {
        // Must be set before the activity is built, so that frames run only when idleFor moves the
        // clock.
        ShadowChoreographer.setPaused(true);
        AppTestSupport.storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // waitFor rather than AppTestSupport.idleUntil, so the looper only ever advances in
        // bounded steps.
        assertTrue("Ana's porras", waitFor(() -> upcoming.getAdapter().getCount() > 0));
        return main;
    }

    /**
     * Runs the main looper a bounded time. Frames (layout, animations) run only as the clock moves:
     * the stats screens restart their illustrations for ever.
     */
    private static void idleFor(long millis) {
        // Advances the paused looper's clock by the given time and runs the tasks that fall due;
        // an unbounded idle would never end while animations keep rescheduling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits (bounded) for the network replies while the illustration loops run. */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 40-second wall-clock limit. Each round advances 100 ms of looper time, checks the
        // condition and then sleeps 20 ms so that background replies can land. It returns true as
        // soon as the condition holds and false on timeout, which callers assert on.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            idleFor(100);
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The next activity started by the given one, waiting with a bounded looper. */
    private static Intent started(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Returns null when nothing has started within waitFor's limit.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static Intent fromMenu(MainActivity main, int itemId) throws InterruptedException {
        // Opens the menu from its button; clickMenuItem returns false when the menu lacks the
        // item, which the assertion turns into a failure.
        AppTestSupport.tap(main.findViewById(R.id.btnMenuMain));
        assertTrue(shadowOf(main).clickMenuItem(itemId));
        return AppTestSupport.nextStarted(main);
    }

    /** A finger's tap in the middle of a view, dispatched to the given parent. */
    private static void tap(View parent, View child) {
        // Coordinates are relative to the parent: the child's window position minus the parent's,
        // plus half the child's size. For a parent at (0,100) and a 200×80 child at (20,160), x =
        // 20+100 = 120 and y = 60+40 = 100. The gesture goes through the parent's own touch
        // handling, as a RecyclerView's item listeners need.
        int[] p = new int[2], c = new int[2];
        parent.getLocationInWindow(p);
        child.getLocationInWindow(c);
        float x = c[0] - p[0] + child.getWidth() / 2f, y = c[1] - p[1] + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Both played matches a week ago: Ana's exact 2-1 and her missed 1-0 (0-0), Luis's missed 1-1 (2-1). */
    private static void seedPlayedLastWeek() throws Exception {
        // The seed's dayOffset values -2 and -1 become -7, so both played matches move a week
        // back.
        AppTestSupport.setUpSeed("\"dayOffset\": -2,", "\"dayOffset\": -7,", "\"dayOffset\": -1,", "\"dayOffset\": -7,");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void myWeeklyStatsShowTheirHelpAWeeksPercentagesAndMatches() throws Exception {
        // The default seed's played matches fall in the current week; moving them back gives the
        // stats a completed week to show.
        seedPlayedLastWeek();
        MainActivity main = startMain();
        Intent intent = fromMenu(main, R.id.menuStats);
        assertEquals(StatsActivity.class.getName(), intent.getComponent().getClassName());
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        RecyclerView weeks = stats.findViewById(R.id.lvStatsVertical);
        // Also waits for a laid-out child, because the rows are read through getChildAt below.
        assertTrue("weeks from the stand-in", waitFor(() -> weeks.getAdapter().getItemCount() > 0 && weeks.getChildCount() > 0));

        // started(stats) consumes the help Intent, so later starts are not mistaken for it.
        AppTestSupport.tap(stats.findViewById(R.id.btnInfo));
        assertEquals(StatsHelpActivity.class.getName(), started(stats).getComponent().getClassName());

        // Each bet counts once, at its best level: Ana hit 1 of her 2, all players 1 of 3.
        assertEquals("50%", text(weeks.getChildAt(0), R.id.tvPercentageSelf));
        // 1 of 3 shows as "33%", with no decimals.
        assertEquals("33%", text(weeks.getChildAt(0), R.id.tvPercentageGlobal));
        // Tapping the first week opens its details; 100 ms of looper time then lets the panel lay
        // out, and a true getGlobalVisibleRect means it is on screen.
        tap(weeks, weeks.getChildAt(0));
        idleFor(100);
        assertTrue("over the weeks", stats.findViewById(R.id.rlStatDetailsContent).getGlobalVisibleRect(new android.graphics.Rect()));
        AppTestSupport.tap(stats.findViewById(R.id.lyStatDetailsSelf));
        View details = stats.getWindow().getDecorView();
        // The two bets split one and one between levels 5 and 0, each 1 of 2 = 50%, with none at
        // level 4.
        assertTrue(text(details, R.id.tvHitDetail_5).endsWith(" 1 (50%)"));
        assertTrue(text(details, R.id.tvHitDetail_4).endsWith(" 0 (0%)"));
        assertTrue(text(details, R.id.tvHitDetail_0).endsWith(" 1 (50%)"));
        ListView matches = stats.findViewById(R.id.lvMatches);
        // The week's matches load from a separate reply, shown once the self details are opened.
        assertTrue("the week's matches", waitFor(() -> matches.getVisibility() == View.VISIBLE && matches.getAdapter().getCount() > 0));
    }

    @Test
    public void backFromMyStatsAfterScrollingTheirWeeks() throws Exception {
        // Ana also won 1-0 bets in each of the eight weeks before.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.DEFAULT_SEED)), "UTF-8"));
        // For k = 3 the match id is "603" at dayOffset -21, with porra "w3"; across k = 1…8 this
        // spans eight past weeks, each with a 1-0 bet on a 1-0 result.
        for (int k = 1; k <= 8; k++) {
            seed.getJSONArray("matches").put(new JSONObject("{\"id\": \"60" + k + "\", \"localID\": 101, \"visitorID\": 102, \"dayOffset\": " + -7 * k
                    + ", \"time\": \"18:30\", \"categoryID\": \"32\", \"leagueID\": \"1\", \"played\": true, \"localScore\": 1, \"visitorScore\": 0, \"goals\": []}"));
            seed.getJSONArray("porras").put(new JSONObject("{\"porraID\": \"w" + k + "\", \"matchID\": \"60" + k
                    + "\", \"groupName\": \"Semanal\", \"bet\": 0, \"prize\": -1, \"participants\": [{\"userID\": \"1\", \"localScore\": 1, \"visitorScore\": 0}]}"));
        }
        // AppTestSupport.setUp(copy) starts the backend again with the edited seed.
        Path copy = Files.createTempFile("seed-weeks", ".json");
        Files.write(copy, seed.toString().getBytes("UTF-8"));
        AppTestSupport.setUp(copy);
        ActivityController<StatsActivity> screen = Robolectric.buildActivity(StatsActivity.class, fromMenu(startMain(), R.id.menuStats)).setup();
        RecyclerView weeks = screen.get().findViewById(R.id.lvStatsVertical);
        // More than five weeks, so scrolling has rows to move off screen.
        assertTrue("Ana's weeks", waitFor(() -> weeks.getAdapter().getItemCount() > 5 && weeks.getChildCount() > 0));
        // Weeks scrolled away stay in the list's cache, which it releases when the screen goes.
        weeks.scrollBy(0, -300);
        idleFor(500);
        weeks.scrollBy(0, 300);
        idleFor(500);
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        // Drives the rest of the lifecycle by hand; the test passes if the teardown throws
        // nothing.
        screen.pause().stop().destroy();
    }

    /**
     * Two pairs: user 2's 1-1 bet becomes 2-1 and user 1's 1-0 becomes 0-0.
     */
    @Test
    public void aWeekWithOnlyExactHitsIsListed() throws Exception {
        // Ana's 0-0 and Luis's 2-1 are exact too: every bet of the played matches hits the score.
        AppTestSupport.setUpSeed("{\"userID\": \"2\", \"localScore\": 1, \"visitorScore\": 1,", "{\"userID\": \"2\", \"localScore\": 2, \"visitorScore\": 1,",
                "{\"userID\": \"1\", \"localScore\": 1, \"visitorScore\": 0,", "{\"userID\": \"1\", \"localScore\": 0, \"visitorScore\": 0,");
        StatsActivity stats = open(StatsActivity.class, fromMenu(startMain(), R.id.menuStats));
        RecyclerView weeks = stats.findViewById(R.id.lvStatsVertical);
        assertTrue("the exact hits' week", waitFor(() -> weeks.getAdapter().getItemCount() > 0 && weeks.getChildCount() > 0));
    }

    /** The screen opened while the server is down, once its first load has failed; then a fresh stand-in is up. */
    private static <T extends android.app.Activity> T openWhileTheServerIsDown(Class<T> type, Intent intent) throws Exception {
        // Stopping the backend before the screen is built makes its first load fail.
        AppTestSupport.stopBackend();
        T screen = open(type, intent);
        // The latest dialog is taken right after setup, as the loading dialog; its dismissal marks
        // the failed load as handled, and a fresh backend is then set up.
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue("the load failed", waitFor(() -> !loading.isShowing()));
        AppTestSupport.setUp();
        return screen;
    }

    /** A first load that fails (server down) does not block the next: switching league asks again and the weeks show. */
    @Test
    public void aFailedFirstLoadOfMyStatsIsAskedAgainOnSwitchingLeague() throws Exception {
        StatsActivity stats = openWhileTheServerIsDown(StatsActivity.class, fromMenu(startMain(), R.id.menuStats));
        // Switching league issues the request again, now answered by the restarted backend.
        AppTestSupport.tap(stats, R.id.btnLeagueSwitch);
        RecyclerView weeks = stats.findViewById(R.id.lvStatsVertical);
        assertTrue("weeks once the server answers", waitFor(() -> weeks.getAdapter().getItemCount() > 0));
    }

    /** The shown row of the match with that id. */
    private static View matchRow(ListView list, String matchId) {
        // Snapshot titles are compared with the seed's match ids, such as "5001".
        return AppTestSupport.row(list, item -> matchId.equals(((app.game.model.Snapshot) item).getTitle()));
    }

    private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // The target class is asserted before the build, so a wrong screen fails with a message
        // rather than in later lookups.
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Accepts a ConfirmLightBluePopupActivity and hands its result back to the screen that asked. */
    private static void confirm(android.app.Activity caller, Intent popupIntent) {
        ConfirmLightBluePopupActivity popup = open(ConfirmLightBluePopupActivity.class, popupIntent);
        // Confirms with btnYes, then hands the popup's code and data to the caller. receiveResult
        // finds the request through the caller's own started Intent, so the same Intent object
        // must be passed.
        AppTestSupport.tap(popup.findViewById(R.id.btnYes));
        shadowOf(caller).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    @Test
    public void tournamentStatsShowTheWeeksAndTheirInfo() throws Exception {
        MainActivity main = startMain();
        StatsTournamentActivity tournament = open(StatsTournamentActivity.class, fromMenu(main, R.id.menuStatsTournament));
        RecyclerView weeks = tournament.findViewById(R.id.lvStats);
        // The seed yields exactly two tournament weeks.
        assertTrue("tournament weeks", waitFor(() -> weeks.getAdapter().getItemCount() == 2));
        AppTestSupport.tap(tournament.findViewById(R.id.btnInfo));
        assertEquals(StatsInfoActivity.class.getName(), started(tournament).getComponent().getClassName());
    }

    @Test
    public void prizeStatsShowTheirWinnersAndRedeemTheDeferredPrizes() throws Exception {
        // Luis shares Ana's porra prize: one history row with two winners.
        AppTestSupport.setUpSeed(
                "\"prizes\": [", "\"prizes\": [\n    {\"userID\": \"2\", \"porraID\": \"p1\", \"prize\": 1.0, \"state\": \"paid\"},");
        MainActivity main = startMain();
        StatsPrizesActivity prizes = open(StatsPrizesActivity.class, fromMenu(main, R.id.menuStatsPrizes));
        ListView historic = prizes.findViewById(R.id.lvPrizes);
        // Waits for laid-out rows too, since the winners' layout is looked up on the screen.
        assertTrue("the prizes' history, laid out", waitFor(() -> historic.getAdapter().getCount() == 3 && historic.getChildCount() > 0));
        ViewGroup winners = prizes.findViewById(R.id.lyWinnersPorra);
        assertEquals(2, winners.getChildCount());
        assertEquals("Luis", ((TextView) winners.getChildAt(1).findViewById(R.id.tvNickC)).getText().toString());

        AppTestSupport.tap(prizes.findViewById(R.id.btnWinnings));
        TextView deferred = prizes.findViewById(R.id.tvDeferredPayments);
        // The winnings tab loads the deferred total from the seed, "4.0€".
        assertTrue("Ana's deferred prizes", waitFor(() -> "4.0€".equals(deferred.getText().toString())));
        assertEquals(View.VISIBLE, prizes.findViewById(R.id.rlDeferredPayments).getVisibility());
        assertTrue(prizes.findViewById(R.id.tvTotalWinnings).isShown());

        AppTestSupport.tap(prizes.findViewById(R.id.rlDeferredPayments));
        ShadowActivity.IntentForResult ask = shadowOf(prizes).getNextStartedActivityForResult();
        assertNotNull(ask);
        // The confirmation is asked for result with request code 60, which confirm then answers.
        assertEquals(60, ask.requestCode);
        confirm(prizes, ask.intent);
        // The total reads "0.0€" only after the backend's reply; the backend's call log confirms
        // that the redeem request was sent.
        assertTrue("redeemed", waitFor(() -> "0.0€".equals(deferred.getText().toString())));
        assertTrue(AppTestSupport.backend().calls().stream().anyMatch(c -> c.contains("redeemDeferredPrizes")));

        // A row of the top winners opens the winner's popup; early in the week the seed's prizes are last week's
        AppTestSupport.tap(prizes.findViewById(R.id.btnTop));
        // Either week's list may hold the top winners; when this week's is empty, btnPrevious
        // shows last week's.
        ListView thisWeek = prizes.findViewById(R.id.lvTop), lastWeek = prizes.findViewById(R.id.lvTopLastWeek);
        assertTrue("the top winners", waitFor(() -> thisWeek.getAdapter().getCount() + lastWeek.getAdapter().getCount() > 0));
        if (thisWeek.getAdapter().getCount() == 0) AppTestSupport.tap(prizes.findViewById(R.id.btnPrevious));
        ListView top = thisWeek.getAdapter().getCount() > 0 ? thisWeek : lastWeek;
        assertTrue(waitFor(() -> top.getChildCount() > 0));
        String winner = ((TextView) row(top, 0).findViewById(R.id.tvNick)).getText().toString();
        // The tapped row's nick must reappear in the winner's popup.
        AppTestSupport.tap(row(top, 0).findViewById(R.id.lyItemPrizesTop));
        ParticipantPopupActivity popup = open(ParticipantPopupActivity.class, started(prizes));
        assertEquals(winner, ((TextView) popup.findViewById(R.id.tvNick)).getText().toString());
    }

    /** As for my stats: after a failed first load (server down), the history tab asks again and shows the prizes. */
    @Test
    public void aFailedFirstLoadOfThePrizeStatsIsAskedAgainFromItsTab() throws Exception {
        StatsPrizesActivity prizes = openWhileTheServerIsDown(StatsPrizesActivity.class, fromMenu(startMain(), R.id.menuStatsPrizes));
        // The history tab requests the data again, now answered by the restarted backend.
        AppTestSupport.tap(prizes, R.id.btnHistoric);
        ListView historic = prizes.findViewById(R.id.lvPrizes);
        assertTrue("the prizes' history once the server answers", waitFor(() -> historic.getAdapter().getCount() > 0));
    }

    /** A list's row as its adapter makes it. */
    private static View row(ListView list, int position) {
        return AppTestSupport.shownRow(list, position);
    }

    private static String nick(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvNick)).getText().toString();
    }

    @Test
    public void rankingShowsTheWeeksChangesOpensAPlayerAndSwitchesToScorers() throws Exception {
        MainActivity main = startMain();
        RankingActivity ranking = open(RankingActivity.class, fromMenu(main, R.id.menuRanking));
        ListView rows = ranking.findViewById(R.id.lvRanking);
        // Two group members are ranked, with user 1 first.
        assertTrue("the group's ranking", waitFor(() -> rows.getAdapter().getCount() == 2));
        assertEquals("Ana", nick(rows, 0));

        // Opening the ranking starts the week's changes popup by itself.
        RankingChangesWeek changes = open(RankingChangesWeek.class, started(ranking));
        // The group position is 1 now and was 2 last week.
        assertEquals("1", ((TextView) changes.findViewById(R.id.tvGroupSp)).getText().toString());
        assertEquals("2", ((TextView) changes.findViewById(R.id.tvGroupSp_lastWeek)).getText().toString());
        AppTestSupport.tap(changes.findViewById(R.id.btnOk));
        assertTrue(changes.isFinishing());

        idleFor(1000); // a row ignores taps within a second of the clock's last one (0 at first)
        AppTestSupport.tap(row(rows, 1).findViewById(R.id.lyItemRanking));
        ParticipantPopupActivity popup = open(ParticipantPopupActivity.class, started(ranking));
        assertEquals("Luis", ((TextView) popup.findViewById(R.id.tvNick)).getText().toString());
        assertEquals("#2", ((TextView) popup.findViewById(R.id.tvRanking)).getText().toString());
        // The points text is the value with one decimal followed by the label.
        assertEquals("11.0 Ranking points", ((TextView) popup.findViewById(R.id.tvPoints)).getText().toString());

        AppTestSupport.tap(ranking.findViewById(R.id.btnScorers));
        // The scorers ranking reloads the same list, with user 2 first.
        assertTrue("the scorers ranking", waitFor(() -> rows.getAdapter().getCount() == 2 && "Luis".equals(nick(rows, 0))));
    }

    @Test
    public void lastWeeksWinnerOpensHerMatchesOfThatWeek() throws Exception {
        seedPlayedLastWeek();
        RankingActivity ranking = open(RankingActivity.class, fromMenu(startMain(), R.id.menuRanking));
        ListView rows = ranking.findViewById(R.id.lvRanking);
        assertTrue("the group's ranking", waitFor(() -> rows.getAdapter().getCount() == 2));
        // Consumes the week's changes popup so that the next started() returns the match list.
        started(ranking); // the week's changes
        AppTestSupport.tap(ranking, R.id.btnWeek);
        // Last week Ana was alone in her group, its winner.
        assertTrue("last week's ranking", waitFor(() -> rows.getAdapter().getCount() == 1 && rows.getChildCount() == 1));
        AppTestSupport.tap(rows.getChildAt(0).findViewById(R.id.rlThird));
        MatchesListActivity list = open(MatchesListActivity.class, started(ranking));
        ListView matches = list.findViewById(R.id.lvMatches);
        assertTrue("her two matches of last week", waitFor(() -> matches.getAdapter().getCount() == 2));
        double points = 0;
        // The two matches' points add up to exactly 10.0, so the delta is 0.
        for (int i = 0; i < 2; i++) points += ((app.game.model.Lineup) matches.getAdapter().getItem(i)).getData().getDouble("points");
        assertEquals(10.0, points, 0);
    }

    @Test
    public void followedUsersShowTheirPorrasAndFollowingChanges() throws Exception {
        // Luis, not Ana, is in the porra of the match in two days.
        AppTestSupport.setUpSeed("{\"userID\": \"1\", \"localScore\": 0, \"visitorScore\": 1", "{\"userID\": \"2\", \"localScore\": 0, \"visitorScore\": 1");
        MainActivity main = startMain();
        FollowedUsersActivity followed = open(FollowedUsersActivity.class, fromMenu(main, R.id.menuFollowedUsers));
        ListView users = followed.findViewById(R.id.lvFollowers);
        assertTrue("Luis is followed", waitFor(() -> users.getChildCount() == 1));
        assertEquals("Luis", ((TextView) users.getChildAt(0).findViewById(R.id.tvNick)).getText().toString());

        AppTestSupport.tap(users.getChildAt(0).findViewById(R.id.btnPorras));
        MatchesUserActivity porras = open(MatchesUserActivity.class, started(followed));
        ListView matches = porras.findViewById(R.id.lvMatches);
        // Three porras of the followed user.
        assertTrue("Luis's porras", waitFor(() -> matches.getAdapter().getCount() == 3));
        // "Your bet" is Ana's own; his bet shows once the match is played, before that a box
        assertEquals("2 - 1", text(matchRow(matches, "5001"), R.id.tvScoreSelf));
        assertEquals("1 - 1", text(matchRow(matches, "5001"), R.id.tvScore));
        assertEquals("2 - 2", text(matchRow(matches, "5003"), R.id.tvScoreSelf));
        assertTrue(matchRow(matches, "5004").findViewById(R.id.btnParticipate).isShown());
        // Tapping his hidden bet's box asks to spend a token on it.
        AppTestSupport.tap(matchRow(matches, "5003").findViewById(R.id.gifBox));
        // A token spent on him in that porra shows his bet there.
        Intent tokens = started(porras);
        FollowerTokensActivity spend = open(FollowerTokensActivity.class, tokens);
        AppTestSupport.tap(spend.findViewById(R.id.btnUseToken));
        assertTrue(waitFor(spend::isFinishing));
        // Handing the token screen's result back makes the list reload; his bet in 5003 then reads
        // "3 - 0".
        shadowOf(porras).receiveResult(tokens, shadowOf(spend).getResultCode(), shadowOf(spend).getResultIntent());
        assertTrue("his bet bought", waitFor(() -> "3 - 0".equals(text(matchRow(matches, "5003"), R.id.tvScore))));

        // A long press asks to unfollow, and confirm accepts it.
        users.getChildAt(0).performLongClick();
        confirm(followed, started(followed));
        assertTrue("unfollowed", waitFor(() -> users.getAdapter().getCount() == 0));

        AppTestSupport.tap(followed.findViewById(R.id.btnFollowUser));
        Intent searchIntent = started(followed);
        FriendSearchActivity search = open(FriendSearchActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.etNameSearch)).setText("Lui");
        GridView found = search.findViewById(R.id.lvFriendSearch);
        assertTrue("Luis found", waitFor(() -> found.getAdapter().getCount() == 1));
        // The search screen's result row as its adapter makes it.
        AppTestSupport.tap(AppTestSupport.shownRow(found, 0).findViewById(R.id.imAvatarSearchFriend));
        assertTrue(search.isFinishing());
        shadowOf(followed).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertTrue("followed again", waitFor(() -> users.getChildCount() == 1));
    }

    @Test
    public void aFollowedUsersStatsAskForPremiumAndShowOnceBought() throws Exception {
        MainActivity main = startMain();
        FollowedUsersActivity followed = open(FollowedUsersActivity.class, fromMenu(main, R.id.menuFollowedUsers));
        ListView users = followed.findViewById(R.id.lvFollowers);
        assertTrue(waitFor(() -> users.getChildCount() == 1));
        AppTestSupport.tap(users.getChildAt(0).findViewById(R.id.rlAvatar));
        Intent intent = started(followed);
        // The stats screen opens for user 2, the followed user.
        assertEquals("2", intent.getStringExtra("userID"));
        StatsActivity stats = open(StatsActivity.class, intent);
        // Another user's statistics are premium: the stand-in answers "10" to a user who is not.
        ShadowActivity.IntentForResult[] premium = new ShadowActivity.IntentForResult[1];
        assertTrue(waitFor(() -> (premium[0] = shadowOf(stats).getNextStartedActivityForResult()) != null));
        // A user who is not premium is sent to the offer, for result with request code 22.
        assertEquals(22, premium[0].requestCode);

        // The subscription bought from the offer (the test's own purchase): Luis's statistics show.
        BecomePremiumActivity offer = open(BecomePremiumActivity.class, premium[0].intent);
        // The next purchase the billing client reports is the monthly subscription.
        BillingClient.setNextPurchaseForTest("monthly_subscription");
        AppTestSupport.tap(offer.findViewById(R.id.btnBecomePremium));
        Intent buy = started(offer);
        PurchasesActivity purchase = open(PurchasesActivity.class, buy);
        AppTestSupport.tap(purchase.findViewById(R.id.btnBuy));
        assertTrue(waitFor(purchase::isFinishing));
        // Results flow back in order: the purchase to the offer, then the offer's code to the
        // stats screen with no data, which then loads the weeks.
        shadowOf(offer).receiveResult(buy, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        shadowOf(stats).receiveResult(premium[0].intent, shadowOf(offer).getResultCode(), null);
        RecyclerView weeks = stats.findViewById(R.id.lvStatsVertical);
        assertTrue("Luis's weeks", waitFor(() -> weeks.getAdapter().getItemCount() > 0));
    }
}
