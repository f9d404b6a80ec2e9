/*
 * Exercises the match screens (results, team pages, league standings, lineups, news and stats) end
 * to end under Robolectric against a seeded backend. Tests start the main screen from a stored
 * session, open a screen through the burger menu, and then follow each started Intent by building
 * its activity with that Intent. Backend data arrives asynchronously, so lists are polled with
 * idleUntil, which advances the looper and also sleeps in real time. Choreographer frames are
 * paused for every test, and only one test unpauses them while its list lays out. onField finds
 * players on a lineups field by name, so tests can check event icons.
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.LeagueStandingsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.matches.MatchesNewsActivity;
import com.zalbetec.activities.matches.MatchesResultsActivity;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.popup.faq.WinLosePopupActivity;
import com.zalbetec.activities.matches.StatsMatchActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.utilities.customlayouts.PlayerLineupView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import app.db.AppDatabase;
import app.game.model.GameEvent;
import app.model.PorraMatch;
import app.model.RankedItem;
import app.model.ScoreTally;

/** Results, team pages, league standings, lineups, news and match stats, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MatchesJobsTest {

    @Before
    public void setUp() throws Exception {
        // Shared support state is reset before the choreographer is paused.
        AppTestSupport.setUp();
        // The results screen's illustrations restart themselves at each end: with frames running on
        // their own the looper would never be idle. Frames run only when a test asks.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Fails with a clear assertion when nothing was started or the wrong screen was, before
     * building the activity from that Intent so its extras reach onCreate.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper in steps of 10 ms of its clock until the condition holds (10 s at most). */
    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The ten-second bound is real wall-clock time, because backend responses come from other
        // threads that looper time alone does not advance.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after each idle, so a pass can succeed on its first step; a
            // false return after the bound lets callers fail with their own message.
            if (condition.getAsBoolean()) return true;
            // The real sleep gives background work time to post its results to the main looper.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Ana's signed-in main screen. Its porras are not waited for: the burger menu does not need them,
     * and the main menu's cached call can be slow to come back on a loaded machine.
     */
    private static MainActivity startMain() {
        AppTestSupport.storeSession();
        // The activity is built with no Intent, straight from the stored session.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The results screen from the main screen's burger menu, once its matches have arrived. */
    private MatchesResultsActivity openResults() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuMatchesResults);
        MatchesResultsActivity results = open(MatchesResultsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = results.findViewById(R.id.lvMatches);
        // The results screen counts as ready once at least five match rows are listed.
        assertTrue("no results", idleUntil(() -> list.getAdapter().getCount() >= 5));
        return results;
    }

    /** The team page of a team of the results' first league, opened from the teams tab. */
    private MatchesTeamActivity openTeamFromResults(int teamId) throws Exception {
        MatchesResultsActivity results = openResults();
        AppTestSupport.tap(results.findViewById(R.id.btnMatches));
        // The matches button switches the results screen to its teams tab.
        assertEquals(View.VISIBLE, results.findViewById(R.id.rlTeams).getVisibility());
        ListView teams = results.findViewById(R.id.lvLeague1);
        // A team's row is found by the rank of its RankedItem being equal to the given id, and the
        // tap goes to the name view.
        AppTestSupport.tap(AppTestSupport.row(teams, item -> ((RankedItem) item).getRank() == teamId).findViewById(R.id.tvTeam));
        MatchesTeamActivity team = open(MatchesTeamActivity.class, shadowOf(results).getNextStartedActivity());
        ListView matches = team.findViewById(R.id.lvMatches);
        assertTrue("no team matches", idleUntil(() -> matches.getAdapter().getCount() > 0));
        return team;
    }

    /** The player on the field with that name. */
    private static PlayerLineupView onField(View view, String name) {
        // Depth-first search in child order: the first view whose player label matches is
        // returned, and null when none does, which tests use to show that a player is not on the
        // field.
        if (view instanceof PlayerLineupView
                && name.equals(((TextView) view.findViewById(R.id.tvPlayer)).getText().toString())) {
            return (PlayerLineupView) view;
        }
        // Any group is searched recursively, so players nested in row layouts are found too.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PlayerLineupView found = onField(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resultsOpenAMatchWithItsLineupsNewsAndStats() throws Exception {
        MatchesResultsActivity results = openResults();
        ListView list = results.findViewById(R.id.lvMatches);
        // Match 5005 is in play, and its row shows the minute reached.
        View live = AppTestSupport.row(list, item -> "5005".equals(((GameEvent) item).getTitle()));
        assertEquals("35'", ((TextView) live.findViewById(R.id.tvMinute)).getText().toString());
        // Only matches in play or played: none of the two not started yet.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertFalse(java.util.Arrays.asList("5003", "5004").contains(((GameEvent) list.getAdapter().getItem(i)).getTitle()));

        // Tapping a played match's content opens its details.
        AppTestSupport.tap(AppTestSupport.row(list, item -> "5001".equals(((GameEvent) item).getTitle())).findViewById(R.id.lyContent));
        MatchesTeamDetailsActivity details = open(MatchesTeamDetailsActivity.class, shadowOf(results).getNextStartedActivity());
        assertEquals("Rojos del Norte", text(details, R.id.tvLocalName));
        View lineups = details.findViewById(R.id.rlLineups);
        // The lineups button turns visible only once the match info has arrived, so it serves as
        // the readiness signal.
        assertTrue("no match info", idleUntil(() -> lineups.getVisibility() == View.VISIBLE));
        assertEquals("2", text(details, R.id.tvLocalScore));

        AppTestSupport.tap(lineups);
        MatchLineupsActivity lineupsScreen = open(MatchLineupsActivity.class, shadowOf(details).getNextStartedActivity());
        // The home team's players are drawn on the field as soon as the screen opens.
        assertTrue("no players on the field", ((ViewGroup) lineupsScreen.findViewById(R.id.lyLocal)).getChildCount() > 0);
        // The menu button lists each team's players, one team at a time
        assertFalse(lineupsScreen.findViewById(R.id.lvPlayersLocal).isShown());
        AppTestSupport.tap(lineupsScreen.findViewById(R.id.btnBurguer));
        assertTrue(lineupsScreen.findViewById(R.id.lvPlayersLocal).isShown());
        AppTestSupport.tap(lineupsScreen.findViewById(R.id.btnChangeTeam));
        assertTrue(lineupsScreen.findViewById(R.id.lvPlayersVisitor).isShown());
        assertFalse(lineupsScreen.findViewById(R.id.lvPlayersLocal).isShown());

        assertEquals(View.VISIBLE, details.findViewById(R.id.rlNews).getVisibility());
        AppTestSupport.tap(details.findViewById(R.id.rlNews));
        MatchesNewsActivity news = open(MatchesNewsActivity.class, shadowOf(details).getNextStartedActivity());
        // News items are listed as they arrive from the backend, five for this match.
        assertEquals(5, ((ListView) news.findViewById(R.id.lvNews)).getAdapter().getCount());

        AppTestSupport.tap(details.findViewById(R.id.rlStats));
        StatsMatchActivity stats = open(StatsMatchActivity.class, shadowOf(details).getNextStartedActivity());
        // Five stats from the stand-in, and the card counts worked out from the match's cards.
        assertEquals(7, ((ListView) stats.findViewById(R.id.lvStats)).getAdapter().getCount());
    }

    @Test
    public void teamPageShowsItsMatchesStandingsAndScorers() throws Exception {
        MatchesTeamActivity team = openTeamFromResults(101);
        ListView matches = team.findViewById(R.id.lvMatches);
        // Team 101 has a single match in the seed, 5001.
        assertEquals(1, matches.getAdapter().getCount());
        assertEquals("5001", ((GameEvent) matches.getAdapter().getItem(0)).getTitle());

        // The level button goes from the matches to the scorers and then to the standings.
        View level = team.findViewById(R.id.btnLevel);
        AppTestSupport.tap(level);
        AppTestSupport.tap(level);
        ListView scorers = team.findViewById(R.id.lvScorers);
        assertEquals(View.VISIBLE, scorers.getVisibility());
        // The scorers load separately after the switch, so the test polls until both are listed.
        assertTrue("no scorers", idleUntil(() -> scorers.getAdapter().getCount() == 2));

        AppTestSupport.tap(level);
        assertEquals(View.VISIBLE, team.findViewById(R.id.lyFragment).getVisibility());
        ListView table = team.findViewById(R.id.lvLeagueStandings);
        // Standings load asynchronously; four teams, with 101 at the top.
        assertTrue("no standings", idleUntil(() -> table.getAdapter().getCount() == 4));
        assertEquals("101", ((ScoreTally) table.getAdapter().getItem(0)).getName());
    }

    @Test
    public void leagueStandingsOpenATeamAndTheWinLosePopup() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menuLeagueStandings);
        LeagueStandingsActivity standings = open(LeagueStandingsActivity.class, shadowOf(main).getNextStartedActivity());
        ListView table = standings.findViewById(R.id.lvLeagueStandings);
        assertTrue("no standings", idleUntil(() -> table.getAdapter().getCount() == 4));
        ScoreTally leader = (ScoreTally) table.getAdapter().getItem(0);
        // The leader's getSeason and getPenaltyTotal values come straight from the seed's first
        // standings row.
        assertEquals("Rojos del Norte", leader.getSeason());
        assertEquals(3, leader.getPenaltyTotal());

        View first = AppTestSupport.shownRow(table, 0);
        // Tapping the leader's rank opens the win/lose popup for team standings.
        AppTestSupport.tap(first.findViewById(R.id.tvRanking));
        Intent popup = shadowOf(standings).getNextStartedActivity();
        assertEquals("teams", popup.getStringExtra("league_standings"));
        open(WinLosePopupActivity.class, popup);

        // A team without a competition border has no popup behind its rank.
        AppTestSupport.tap(AppTestSupport.shownRow(table, 1).findViewById(R.id.tvRanking));
        assertNull(shadowOf(standings).getNextStartedActivity());

        // Tapping the row body opens the team page.
        AppTestSupport.tap(first.findViewById(R.id.rlItemLeagueStanding));
        // The team page starts only after a delay, which three seconds of looper time cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MatchesTeamActivity team = open(MatchesTeamActivity.class, shadowOf(standings).getNextStartedActivity());
        assertEquals("Rojos del Norte", text(team, R.id.tvTeam));
    }

    @Test
    public void lineupsShowTheMatchEvents() throws Exception {
        MatchesTeamActivity team = openTeamFromResults(101);
        AppTestSupport.tap(team.findViewById(R.id.btnLevel));
        ListView matches = team.findViewById(R.id.lvMatches);
        // The row's imHit icon opens the lineups directly, skipping the details screen.
        AppTestSupport.tap(AppTestSupport.row(matches, item -> "5001".equals(((GameEvent) item).getTitle())).findViewById(R.id.imHit));
        MatchLineupsActivity lineups = open(MatchLineupsActivity.class, shadowOf(team).getNextStartedActivity());

        View field = lineups.findViewById(R.id.lyLocal);
        // Each event is drawn on the player it belongs to: the local scorer gets the goal icon and
        // a booked player the card icon.
        assertEquals(View.VISIBLE, onField(field, "Iglesias").findViewById(R.id.imGoals).getVisibility());
        assertEquals(View.VISIBLE, onField(field, "Ortega").findViewById(R.id.imCard1).getVisibility());
        // Salas went off for Moreno, who scored later.
        assertNull(onField(field, "Salas"));
        // The substitute shows both the substitution and the goal icon, because events that come
        // after the change go to the player who came on.
        PlayerLineupView moreno = onField(field, "Moreno");
        assertEquals(View.VISIBLE, moreno.findViewById(R.id.imSubs).getVisibility());
        assertEquals(View.VISIBLE, moreno.findViewById(R.id.imGoals).getVisibility());
        View visitors = lineups.findViewById(R.id.lyVisitor);
        assertEquals(View.VISIBLE, onField(visitors, "Ferrer").findViewById(R.id.imGoals).getVisibility());
        assertEquals(View.VISIBLE, onField(visitors, "Nieto").findViewById(R.id.imCard1).getVisibility());
        // The lineups header shows the same 2-1 score as the results.
        assertEquals("2", text(lineups, R.id.tvLocalScore));
        assertEquals("1", text(lineups, R.id.tvVisitorScore));
    }

    /** A card and a news item in added time ("45+2") open the lineups with the card and the news with the first-half label. */
    @Test
    public void addedTimeShowsOnTheLineupsAndInTheFirstHalfNews() throws Exception {
        // The visitors' card is moved from minute 40 to added time "45+2", and a news item at time
        // "0" is turned into half time at "45+2".
        AppTestSupport.setUpSeed("\"playerID\": \"10202\", \"local\": false, \"minute\": 40", "\"playerID\": \"10202\", \"local\": false, \"time\": \"45+2\"",
                "\"Kick-off in the north\", \"time\": \"0\"", "\"Half time\", \"time\": \"45+2\"");
        MatchesResultsActivity results = openResults();
        AppTestSupport.tap(AppTestSupport.row(results.findViewById(R.id.lvMatches), item -> "5001".equals(((GameEvent) item).getTitle())).findViewById(R.id.lyContent));
        MatchesTeamDetailsActivity details = open(MatchesTeamDetailsActivity.class, shadowOf(results).getNextStartedActivity());
        View lineups = details.findViewById(R.id.rlLineups);
        assertTrue("no match info", idleUntil(() -> lineups.getVisibility() == View.VISIBLE));

        AppTestSupport.tap(lineups);
        MatchLineupsActivity lineupsScreen = open(MatchLineupsActivity.class, shadowOf(details).getNextStartedActivity());
        // A card in added time must still be drawn on the booked player.
        assertEquals(View.VISIBLE, onField(lineupsScreen.findViewById(R.id.lyVisitor), "Nieto").findViewById(R.id.imCard1).getVisibility());

        AppTestSupport.tap(details.findViewById(R.id.rlNews));
        MatchesNewsActivity news = open(MatchesNewsActivity.class, shadowOf(details).getNextStartedActivity());
        // Newest first: half time is the fifth row, which carries the period label.
        View halfTime = AppTestSupport.shownRow(news.findViewById(R.id.lvNews), 4);
        // The added-time value is shown unchanged, followed by the minute sign.
        assertEquals("45+2'", ((TextView) halfTime.findViewById(R.id.tvNewsTime)).getText().toString());
        TextView period = halfTime.findViewById(R.id.tvNewsPeriod);
        assertTrue(period.isShown());
        assertEquals(news.getString(R.string.chat_period_first_time), period.getText().toString());
    }

    private static String score(View view) {
        // Joins the local and visitor score views found anywhere under the given view, so one
        // helper reads a list row or a whole window.
        return ((TextView) view.findViewById(R.id.tvLocalScore)).getText() + "-" + ((TextView) view.findViewById(R.id.tvVisitorScore)).getText();
    }

    @Test
    public void anOwnGoalCountsAlikeOnEveryScreenAndALiveMatchShowsItsSecondHalfMinute() throws Exception {
        // The visitors' goal of 5001 (2-1) is an own goal of Ortega's; the live match is at 67'.
        AppTestSupport.setUpSeed("{\"playerID\": \"10204\", \"local\": false, \"minute\": 55, \"ownGoal\": false}",
                        "{\"playerID\": \"10102\", \"local\": false, \"minute\": 55, \"ownGoal\": true}",
                "\"minutesPlayed\": 35", "\"minutesPlayed\": 67");

        MatchesResultsActivity results = openResults();
        ListView list = results.findViewById(R.id.lvMatches);
        // A live match past the break must show 67', not a minute counted from the start of the
        // second half.
        assertEquals("67'", ((TextView) AppTestSupport.row(list, item -> "5005".equals(((GameEvent) item).getTitle())).findViewById(R.id.tvMinute)).getText().toString());
        // The own goal counts for the visitors here, as it does on the team page, the details and
        // the lineups below.
        assertEquals("2-1", score(AppTestSupport.row(list, item -> "5001".equals(((GameEvent) item).getTitle()))));

        // The teams tab first: the match details open with a shared-element exit that holds this screen's layout.
        AppTestSupport.tap(results, R.id.btnMatches);
        AppTestSupport.tap(AppTestSupport.row(results.findViewById(R.id.lvLeague1), item -> ((RankedItem) item).getRank() == 101).findViewById(R.id.tvTeam));
        MatchesTeamActivity teamPage = open(MatchesTeamActivity.class, shadowOf(results).getNextStartedActivity());
        ListView matches = teamPage.findViewById(R.id.lvMatches);
        assertTrue("no team matches", idleUntil(() -> matches.getAdapter().getCount() > 0));
        assertEquals("2-1", score(AppTestSupport.row(matches, item -> "5001".equals(((GameEvent) item).getTitle()))));

        // Tapping again brings back the matches tab, whose list is the same one read earlier.
        AppTestSupport.tap(results, R.id.btnMatches);
        AppTestSupport.tap(AppTestSupport.row(list, item -> "5001".equals(((GameEvent) item).getTitle())).findViewById(R.id.lyContent));
        MatchesTeamDetailsActivity details = open(MatchesTeamDetailsActivity.class, shadowOf(results).getNextStartedActivity());
        View lineups = details.findViewById(R.id.rlLineups);
        assertTrue("no match info", idleUntil(() -> lineups.getVisibility() == View.VISIBLE));
        // Details and lineups show the score in their layout rather than in a row, so the whole
        // window is read.
        assertEquals("2-1", score(details.getWindow().getDecorView()));
        AppTestSupport.tap(lineups);
        MatchLineupsActivity lineupsScreen = open(MatchLineupsActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals("2-1", score(lineupsScreen.getWindow().getDecorView()));
    }

    @Test
    public void lineupsOfAnUpcomingMatchOpenFromTheMainList() throws Exception {
        // The main list lays out as a user sees it; the lineups screen then runs frames only when asked.
        ShadowChoreographer.setPaused(false);
        ListView upcoming = AppTestSupport.startMain().findViewById(R.id.lvNextPorras);
        int position = 0;
        while (!((PorraMatch) upcoming.getItemAtPosition(position)).getMatchId().equals("5003")) position++;
        upcoming.setSelection(position);
        // A final copy is needed so the lambda below can capture the position.
        int shown = position;
        // The test waits until the list has laid out with 5003 as its first visible row, so
        // getChildAt(0) below is that match's row.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getChildCount() > 0 && upcoming.getFirstVisiblePosition() == shown));
        ShadowChoreographer.setPaused(true);
        // Match 5003 has not kicked off, but its lineups are published.
        AppTestSupport.tap(upcoming.getChildAt(0).findViewById(R.id.lyGroupNameNext));
        // The list's context is the main activity, whose started Intents hold the lineups screen.
        MainActivity main = (MainActivity) upcoming.getContext();
        MatchLineupsActivity lineups = open(MatchLineupsActivity.class, AppTestSupport.nextStarted(main));
        // Published lineups for an upcoming match load asynchronously, so the test polls until the
        // home side is drawn.
        assertTrue("no lineups", idleUntil(() -> onField(lineups.findViewById(R.id.lyLocal), "Iglesias") != null));
        assertNotNull(onField(lineups.findViewById(R.id.lyVisitor), "Herrero"));
        // Before kick-off the menu button lists both teams side by side, with no team to switch
        AppTestSupport.tap(lineups.findViewById(R.id.btnBurguer));
        assertTrue(lineups.findViewById(R.id.lvPlayersLocalHalf).isShown() && lineups.findViewById(R.id.lvPlayersVisitorHalf).isShown());
        assertFalse(lineups.findViewById(R.id.btnChangeTeam).isShown());
    }

    @Test
    public void aSessionTheServerRefusesSendsTheResultsBackToSignIn() throws Exception {
        // The stored login carries a token the backend does not accept, so every call it makes is
        // refused.
        new AppDatabase(RuntimeEnvironment.getApplication()).saveUserLogin("1", "", "stale-token", "Ana",
                "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuMatchesResults);
        // The main screen may have been sent to sign-in already by its own call: the results come after.
        Intent intent;
        // Started Intents are drained until the results screen's is found; if none is, the loop
        // ends on null and open fails with its own message.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(MatchesResultsActivity.class.getName()));
        MatchesResultsActivity results = open(MatchesResultsActivity.class, intent);
        // A one-element array lets the polling lambda keep the Intent it found.
        Intent[] next = new Intent[1];
        assertTrue("not sent to sign-in", idleUntil(() -> (next[0] = shadowOf(results).getNextStartedActivity()) != null));
        assertEquals(InitActivity.class.getName(), next[0].getComponent().getClassName());
        // The refused session returns from the results screen to sign-in with the LOGOUT flag set.
        assertTrue(next[0].getBooleanExtra("LOGOUT", false));
    }
}
