/*
 * Drives the main screen and the participate, popup, porra and notification paths end to end under
 * Robolectric, checking the intents each screen starts and the views and data it then shows. setUp
 * seeds two predictions and a session, builds MainActivity and waits until both its
 * upcoming-porras list and its matches JSON are filled, so every test starts from a loaded main
 * screen. The private helpers chain: participating opens the menu entry, picks a match row and
 * launches the next participate screen; enterScores and addGoal fill its pages; row scrolls a list
 * until a label shows the wanted text.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.popup.GlobalPorraPointsActivity;
import com.zalbetec.activities.popup.ParticipantPopupChangeActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.activities.popup.info.OtherCurrencyActivity;
import com.zalbetec.activities.popup.participate.ScorersHelpPageActivity;
import com.zalbetec.notifications.FirebaseNotificationService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.adapter.ParticipateNavigationAdapter;
import app.db.AppDatabase;
import app.model.PlayerStats;
import app.model.PorraMatch;

/**
 * Taking part: a new porra from the main screen's menu (create, weekly global, random), and a
 * changed prediction from the main list, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticipateJobsTest {

    /**
     * Kept so backToMain can pause and resume this same main screen instead of building another
     * one.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /**
     * Runs before every test, so each test gets its own seed, session and freshly set-up main
     * screen.
     */
    @Before
    public void setUp() throws Exception {
        // Ana's porra of match 5004 is Luis's here: the matches page offers her that match, and shows her bet on 5003.
        AppTestSupport.setUpSeed("{\"userID\": \"1\", \"localScore\": 0, \"visitorScore\": 1",
                "{\"userID\": \"2\", \"localScore\": 0, \"visitorScore\": 1");
        // Stored before the activity is built; setup() then drives MainActivity through create,
        // start and resume in one call.
        AppTestSupport.storeSession();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Captured by the lambda below; idleUntil keeps polling until the list has rows and the
        // matches JSON is non-empty, and the assertion fails if that never happens.
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // The week's matches and squads ("partidos") come with the porras.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getAdapter().getCount() > 0
                && MainActivity.getMatchesJson(main).length() > 0));
    }

    /** Runs the main looper for a while: flashes delay their clicks, and the hint animations repeat for ever. */
    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time and runs only the tasks due in that
        // window, so a task that keeps reposting itself cannot keep this call running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * For tests that only read the started screen and never drive its lifecycle afterwards.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    /**
     * Returns the controller so a caller can later pause, stop or destroy the screen.
     */
    private static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // A null intent means the previous tap started nothing; this fails with an assertion
        // instead of a NullPointerException further on.
        assertNotNull(intent);
        // Checks the intent targets the expected screen; an intent without a component would throw
        // here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        // Lets work posted after setup, such as delayed clicks or first loads, run before the
        // caller reads the views.
        idleFor(500);
        return activity;
    }

    /**
     * Returns the view of one pager page, looked up through the pager's own adapter.
     */
    private static View page(Activity activity, int pagerId, int index) {
        ViewPager pager = activity.findViewById(pagerId);
        // The adapter is cast to FragmentStatePagerAdapter; another adapter type would throw
        // ClassCastException.
        Fragment fragment = ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        // Requires getItem to hand back a fragment whose view already exists; a fragment not yet
        // added would have no view and fail here.
        assertNotNull("page " + index + " has no view", fragment.getView());
        return fragment.getView();
    }

    /**
     * Taps the view times times and idles once at the end; times 0 taps nothing but still idles
     * 300 ms. Example: click(fullTime, btnLocalUp, 2) taps twice, then runs the delayed handling.
     */
    private static void click(View root, int id, int times) {
        for (int i = 0; i < times; i++)
            AppTestSupport.tap(root.findViewById(id));
        idleFor(300);
    }

    /** The row of a list whose text shows the given text, scrolled to until it is on screen. */
    private static View row(ListView list, int textId, String text) {
        // Tries each position as the first visible row and searches only the rows currently laid
        // out. Math.max keeps at least one pass, so an empty list still reaches the error.
        // Example: with 12 rows and the wanted one off screen, selections 1, 2, … scroll until it
        // is among the children.
        for (int first = 0; first < Math.max(1, list.getCount()); first++) {
            if (first > 0) {
                // Position 0 is the list as it stands; later passes move the selection and idle so
                // the ListView lays out the new rows.
                list.setSelection(first);
                idleFor(100);
            }
            // getChildCount counts only the laid-out rows, not the whole adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(textId);
                if (label != null && text.equals(label.getText().toString()))
                    return list.getChildAt(i);
            }
        }
        // Reached when no scroll position showed a row with exactly that text.
        throw new AssertionError("no row showing " + text);
    }

    /** The main screen's menu entry, then a match of the matches page: its own participate screen. */
    private ParticipateActivity participateIn(String localName) throws Exception {
        // Only the second participate screen, for the match chosen, is returned.
        return participating(localName).get();
    }

    /**
     * Returns the controller so tapAndLeave can destroy the screen mid-flash.
     */
    private ActivityController<ParticipateActivity> participating(String localName) throws Exception {
        // clickMenuItem fires the options item as a user tap would; nextStarted then reads the
        // intent it started.
        shadowOf(main).clickMenuItem(R.id.menuNewPorra);
        // The first ParticipateActivity is the matches page, opened on its list of matches.
        ParticipateActivity matches = start(ParticipateActivity.class, AppTestSupport.nextStarted(main));
        ListView list = page(matches, R.id.vpParticipate, 0).findViewById(R.id.lvMatches);
        // The participate button lives inside the row whose local team name matches.
        AppTestSupport.tap(row(list, R.id.tvLocalName, localName).findViewById(R.id.btnParticipate));
        // The button starts a further ParticipateActivity for that one match, which is launched
        // and idled here.
        return launch(ParticipateActivity.class, AppTestSupport.nextStarted(matches));
    }

    /** A tap on a team's name, and the screen closed while the name flashes: no team screen opens. */
    private static void tapAndLeave(ActivityController<ParticipateActivity> participate, View name) {
        while (shadowOf(participate.get()).getNextStartedActivity() != null) ;
        // The empty while loop before this tap drains every intent started so far, so the final
        // check only sees what the tap itself started.
        AppTestSupport.tap(name);
        // The screen is destroyed right after the tap, before the delayed click of the flash can
        // run.
        participate.pause().stop().destroy();
        // Two seconds let the delayed click fire if it was still scheduled; it must start nothing.
        idleFor(2000);
        assertNull(shadowOf(participate.get()).getNextStartedActivity());
    }

    /** Full-time and half-time scores, each by the arrows and the accept button of its page. */
    private static void enterScores(ParticipateActivity participate, int local, int visitor, int localHalf, int visitorHalf) {
        // Each count is reached by pressing Up from the page's starting 0. Example: 2, 1, 1, 0
        // gives two local taps, one visitor tap, accept; then one local tap and a zero-tap visitor
        // call on the half-time page.
        View fullTime = page(participate, R.id.vpParticipate, 1);
        click(fullTime, R.id.btnLocalUp, local);
        click(fullTime, R.id.btnVisitantUp, visitor);
        click(fullTime, R.id.btnAcceptScore, 1);
        View halfTime = page(participate, R.id.vpParticipate, 2);
        // With a 0-0 full time the half-time page is left alone.
        if (local + visitor > 0) {
            click(halfTime, R.id.btnLocalUp, localHalf);
            click(halfTime, R.id.btnVisitantUp, visitorHalf);
            click(halfTime, R.id.btnAcceptScore, 1);
        }
    }

    /** One goal more for the player of that name in a scorers list. */
    private static void addGoal(ListView players, String name) {
        // One tap on the Up button inside the row showing that player's name.
        AppTestSupport.tap(row(players, R.id.tvName, name).findViewById(R.id.btnUp));
    }

    /** The matches page, opened from the menu, shows the user's bet on the match and no participate button. */
    private void assertShownPredicted(String localName, String bet) throws Exception {
        // Opens a new matches page each call, so it shows the data the main screen holds now.
        shadowOf(main).clickMenuItem(R.id.menuNewPorra);
        ParticipateActivity matches = start(ParticipateActivity.class, AppTestSupport.nextStarted(main));
        View match = row(page(matches, R.id.vpParticipate, 0).findViewById(R.id.lvMatches), R.id.tvLocalName, localName);
        // The score text is compared exactly, as "local - visitor", e.g. "2 - 1".
        assertEquals(bet, ((TextView) match.findViewById(R.id.tvScoreSelf)).getText().toString());
        // A predicted match hides its participate button.
        assertEquals(View.GONE, match.findViewById(R.id.btnParticipate).getVisibility());
    }

    /**
     * Searches the main list's adapter by porra ID and returns null when absent, which the tests
     * poll on. Every item is cast to PorraMatch.
     */
    private PorraMatch shownPorra(String porraId) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.lvNextPorras)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            PorraMatch porra = (PorraMatch) adapter.getItem(i);
            if (porra.getPorraId().equals(porraId))
                return porra;
        }
        return null;
    }

    /** Back on the main screen, which reads its list again. */
    private void backToMain() {
        // Pausing and resuming triggers the main screen's onResume path.
        mainController.pause().resume();
    }

    @Test
    public void createsAPorraWithAFullPrediction() throws Exception {
        // Snapshot taken before participating; a later change of this text shows the matches were
        // fetched again.
        String matchesBefore = MainActivity.getMatchesJson(main).toString();
        // Full time 2-1, half time 1-0, so three scorers are needed, two local and one visitor.
        ParticipateActivity participate = participateIn("Azules del Puerto");
        enterScores(participate, 2, 1, 1, 0);

        // Scorers: the help on them, the local team's two, then (the first OK moves on) the visitor's one.
        AppTestSupport.tap(participate.findViewById(R.id.btnScorersHelp));
        // Only checks that the help button starts the help screen; the scorers page stays open
        // behind it.
        start(ScorersHelpPageActivity.class, AppTestSupport.nextStarted(participate));
        View scorers = page(participate, R.id.vpParticipate, 3);
        ListView local = scorers.findViewById(R.id.lvPlayersLocal);
        addGoal(local, "Ferrer");
        addGoal(local, "Rubio");
        click(scorers, R.id.btnOk, 1);
        addGoal(scorers.findViewById(R.id.lvPlayersVisitor), "Cano");
        click(scorers, R.id.btnOk, 1);

        // Their order: the half-time goal is the local team's, then the rest.
        View order = page(participate, R.id.vpParticipate, 4);
        ListView toOrder = order.findViewById(R.id.lvScorers);
        // Each tap appends a scorer to the goal order, so the three are clicked in goal order with
        // time for each to settle.
        for (String name : new String[] {"Rubio", "Ferrer", "Cano"}) {
            View item = row(toOrder, R.id.tvName, name);
            toOrder.performItemClick(item, toOrder.getPositionForView(item), 0);
            idleFor(500);
        }
        click(order, R.id.btnOk, 1);

        // After the order is accepted the options to create or join a porra appear.
        assertEquals(View.VISIBLE, participate.findViewById(R.id.lyParticipateOptions).getVisibility());
        ((EditText) participate.findViewById(R.id.etGroupName)).setText("Peña del lunes");
        AppTestSupport.tap(participate.findViewById(R.id.btnCreatePorra));
        Intent porraScreen = AppTestSupport.nextStarted(participate);
        assertEquals(EscenarioPrincipalGlobalActivity.class.getName(), porraScreen.getComponent().getClassName());
        // The porra screen is opened with FIRST_USE set.
        assertTrue(porraScreen.getBooleanExtra("FIRST_USE", false));
        assertEquals("5004", porraScreen.getStringExtra("matchID"));
        JSONObject porra = new JSONObject(porraScreen.getStringExtra("PORRA"));
        assertEquals(porraScreen.getStringExtra("porraID"), porra.getString("porraID"));
        assertEquals("Peña del lunes", porra.getString("groupName"));
        assertEquals(2, porra.getInt("userLocalScore"));
        // The scorer IDs follow the order in which the names were clicked above.
        assertEquals("[\"10205\",\"10204\",\"10405\"]", porra.getJSONArray("playersScorers").toString());
        // The participate screen finishes once the porra screen is started.
        assertTrue(participate.isFinishing());

        // The new porra's screen shows its participant and her bet.
        ActivityController<EscenarioPrincipalGlobalActivity> screen =
                Robolectric.buildActivity(EscenarioPrincipalGlobalActivity.class, porraScreen).setup();
        ListView participants = screen.get().findViewById(R.id.lvParticipants);
        idleFor(1000);
        // Waits for the participant list to load; the new porra has exactly one participant.
        assertTrue(AppTestSupport.idleUntil(() -> participants.getAdapter().getCount() == 1));
        // An empty prize text is expected before any prize is set.
        assertEquals("", ((TextView) screen.get().findViewById(R.id.tvPrize)).getText().toString()); // no prize yet (-1)
        View row = participants.getAdapter().getView(0, null, participants);
        assertEquals("Ana", ((TextView) row.findViewById(R.id.tvNick)).getText().toString());
        // Her own bet shows before kick-off, not the follower-tokens box
        assertEquals("2", ((TextView) row.findViewById(R.id.tvLocalScore)).getText().toString());
        // Before kick-off the row shows the bet itself, not the follower-tokens box.
        assertEquals(View.GONE, row.findViewById(R.id.lyGifs).getVisibility());
        PlayerStats ana = (PlayerStats) participants.getAdapter().getItem(0);
        // The adapter item carries the full-time bet entered above, 2-1.
        assertEquals(2, ana.getLocalScore());
        assertEquals(1, ana.getVisitorScore());
        // Destroyed before returning to the main screen so only main handles the following events.
        screen.pause().stop().destroy();

        backToMain();
        String porraId = porraScreen.getStringExtra("porraID");
        // The new porra's ID comes from the porra screen's intent; the poll waits until main's
        // reload lists it.
        assertTrue(AppTestSupport.idleUntil(() -> shownPorra(porraId) != null));
        assertEquals(1, shownPorra(porraId).getUserVisitorScore());
        // The half-time visitor score is 0, as entered (1-0 at half time).
        assertEquals(0, shownPorra(porraId).getUserVisitorScoreHalf());
        // The week's matches, asked again with the porras: the matches page shows the match predicted
        assertTrue(AppTestSupport.idleUntil(() -> !MainActivity.getMatchesJson(main).toString().equals(matchesBefore)));
        assertShownPredicted("Azules del Puerto", "2 - 1");
    }

    @Test
    public void theMatchesPageShowsTheBetOfAMatchAlreadyPredicted() throws Exception {
        // The seeded prediction for this match is 2-2.
        assertShownPredicted("Rojos del Norte", "2 - 2");
    }

    @Test
    public void joinsTheWeeklyGlobalPorraWithANilNilPrediction() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        // 0-0: no half-time goals and no scorers to pick.
        enterScores(participate, 0, 0, 0, 0);
        AppTestSupport.tap(participate.findViewById(R.id.btnGlobalPorra));
        Intent porraScreen = AppTestSupport.nextStarted(participate);
        assertEquals(EscenarioPrincipalGlobalActivity.class.getName(), porraScreen.getComponent().getClassName());
        // The expected ID is the match ID with a g in front, as asserted here.
        assertEquals("g5004", porraScreen.getStringExtra("porraID"));
        assertEquals("5004", porraScreen.getStringExtra("matchID"));

        backToMain();
        assertTrue(AppTestSupport.idleUntil(() -> shownPorra("g5004") != null));
    }

    @Test
    public void joinsARandomPorraWithOneScorer() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        // 0-1 needs the half-time page; its two zero-tap calls leave it at 0-0 before accepting.
        enterScores(participate, 0, 1, 0, 0);
        // A 0-1: the scorers page shows the visitor team at once; one goal, so no order to choose.
        View scorers = page(participate, R.id.vpParticipate, 3);
        addGoal(scorers.findViewById(R.id.lvPlayersVisitor), "Cano");
        click(scorers, R.id.btnOk, 1);
        AppTestSupport.tap(participate.findViewById(R.id.btnRandomPorra));
        Intent porraScreen = AppTestSupport.nextStarted(participate);
        JSONObject porra = new JSONObject(porraScreen.getStringExtra("PORRA"));
        // A single scorer gives a one-element list.
        assertEquals("[\"10405\"]", porra.getJSONArray("playersScorers").toString());

        backToMain();
        // optString yields an empty ID if porraID were missing, and the poll would then fail.
        assertTrue(AppTestSupport.idleUntil(() -> shownPorra(porra.optString("porraID")) != null));
    }

    @Test
    public void changesThePredictionOfAPorraNotStarted() throws Exception {
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // Finds the upcoming porra whose bet shows 2-2.
        View familia = row(upcoming, R.id.tvScoreUser, "2 - 2");
        AppTestSupport.tap(familia.findViewById(R.id.lyScoreBet));
        // The tap starts the popup only after a delay, so three seconds pass before the started
        // intent is read.
        idleFor(3000);
        Intent popupIntent = AppTestSupport.nextStarted(main);
        ParticipantPopupChangeActivity popup = start(ParticipantPopupChangeActivity.class, popupIntent);

        // The change button makes the scores editable.
        click(popup.getWindow().getDecorView(), R.id.btnChange, 1);
        View decor = popup.getWindow().getDecorView();
        // One visitor goal less: 2-2 becomes 2-1.
        click(decor, R.id.btnVisitorDown, 1);
        // The accept button goes to the half-time score (reset, as the full time changed), then to the scorers.
        click(decor, R.id.btnAcceptScore, 2);
        // Iglesias keeps his goal; Moreno scores the other, then (the first OK moves on) Herrero the visitor's.
        View scorers = page(popup, R.id.playersViewPager, 0);
        addGoal(scorers.findViewById(R.id.lvPlayersLocal), "Moreno");
        click(scorers, R.id.btnOk, 1);
        addGoal(scorers.findViewById(R.id.lvPlayersVisitor), "Herrero");
        click(scorers, R.id.btnOk, 1);
        // Different scorers: their order comes next.
        View order = page(popup, R.id.playersViewPager, 1);
        ListView toOrder = order.findViewById(R.id.lvScorers);
        for (String name : new String[] {"Iglesias", "Herrero", "Moreno"}) {
            View item = row(toOrder, R.id.tvName, name);
            toOrder.performItemClick(item, toOrder.getPositionForView(item), 0);
            idleFor(500);
        }
        click(order, R.id.btnOk, 1);
        assertTrue(popup.isFinishing());
        // The popup returns RESULT_OK with its result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());

        // Hands the popup's result to the main screen as if its startActivityForResult had
        // returned.
        shadowOf(main).receiveResult(popupIntent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(() -> shownPorra("p3").getUserVisitorScore() == 1));
        assertEquals(2, shownPorra("p3").getUserLocalScore());
        // The scorer IDs appear in the order they were clicked.
        assertEquals("[\"10105\",\"10305\",\"10104\"]", shownPorra("p3").getPlayersScorers().toString());
        idleFor(300);
        // row throws when no row shows "2 - 1", so this call is itself the assertion that the list
        // redrew.
        row(upcoming, R.id.tvScoreUser, "2 - 1");
    }

    @Test
    public void opensTheLineupsOfAMatchFromTheList() throws Exception {
        View familia = row(main.findViewById(R.id.lvNextPorras), R.id.tvScoreUser, "2 - 2");
        View lineups = familia.findViewById(R.id.lyGroupNameNext);
        // The lineups area is shown on this upcoming porra.
        assertEquals(View.VISIBLE, lineups.getVisibility());
        AppTestSupport.tap(lineups);
        Intent next = AppTestSupport.nextStarted(main);
        assertEquals(MatchLineupsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5003", next.getStringExtra("matchID"));
        // The default true means the extra must be present and false to pass.
        assertFalse(next.getBooleanExtra("started", true));
    }

    @Test
    public void theMatchReminderPushOpensThePredictionOfItsMatch() throws Exception {
        // Stays null when match 5004 is absent, and the getString calls below then throw.
        JSONObject match = null;
        for (int i = 0; i < MainActivity.getMatchesJson(main).length(); i++)
            if (MainActivity.getMatchesJson(main).getJSONObject(i).getString("id").equals("5004"))
                match = MainActivity.getMatchesJson(main).getJSONObject(i);
        Bundle push = new Bundle();
        // The push content is a JSON string under "content", built from the match's own names and
        // date.
        push.putString("content", new JSONObject().put("code", 90).put("matchID", "5004")
                .put("localName", match.getString("localName")).put("visitorName", match.getString("visitorName"))
                .put("favoriteTeam", match.getString("localName")).put("date", match.getString("date")).toString());
        // The service is created directly and handed the message, without a real delivery.
        Robolectric.setupService(FirebaseNotificationService.class).onMessageReceived(new RemoteMessage(push));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message must post exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // When a PendingIntent carries several intents, the last is the one shown on top, so that
        // one is launched.
        Intent[] tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
        ParticipateActivity participate = start(ParticipateActivity.class, tapped[tapped.length - 1]);
        assertEquals("Azules del Puerto - Blancos del Valle", ((TextView) participate.findViewById(R.id.tvMatch)).getText().toString());
        // The screen opens straight on page 1, the full-time score, skipping the match list.
        assertEquals(1, ((ViewPager) participate.findViewById(R.id.vpParticipate)).getCurrentItem());
        enterScores(participate, 0, 0, 0, 0);
        assertEquals(View.VISIBLE, participate.findViewById(R.id.lyParticipateOptions).getVisibility());
    }

    @Test
    public void anIncompleteScorersChoiceIsRefused() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        // 1-1 at full time needs one scorer per team.
        enterScores(participate, 1, 1, 0, 0);
        View scorers = page(participate, R.id.vpParticipate, 3);
        // Nobody picked: the first OK moves to the other team, the second asks for the missing scorers.
        click(scorers, R.id.btnOk, 2);
        Intent dialog = AppTestSupport.nextStarted(participate);
        assertEquals(ConfirmDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog is opened with only an accept button.
        assertTrue(dialog.getBooleanExtra("ONLY_ACCEPT", false));
        // The options stay hidden while scorers are missing.
        assertEquals(View.GONE, participate.findViewById(R.id.lyParticipateOptions).getVisibility());
    }

    @Test
    public void aPorraIsNotCreatedWithoutAGroupName() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        enterScores(participate, 0, 0, 0, 0);
        AppTestSupport.tap(participate.findViewById(R.id.btnCreatePorra));
        // Polls until the latest toast is the empty-group-name error.
        assertTrue(AppTestSupport.idleUntil(() -> participate.getString(R.string.error_group_name_empty)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The screen stays open, so no porra was created.
        assertFalse(participate.isFinishing());
    }

    @Test
    public void anInvalidSessionWhileJoiningLogsOut() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        enterScores(participate, 0, 0, 0, 0);
        // The stored login is replaced by one with a different token, so the next request runs
        // with it.
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        db.clearUserLogin();
        db.saveUserLogin("1", "", "expired-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        AppTestSupport.tap(participate.findViewById(R.id.btnGlobalPorra));
        Intent next = AppTestSupport.nextStarted(participate);
        // The join leads to InitActivity with LOGOUT set instead of a porra screen.
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }

    @Test
    public void anEndedPorraCannotBeChanged() throws Exception {
        ListView ended = main.findViewById(R.id.lvEndedPorras);
        // Waits until the ended list has laid out at least one row.
        assertTrue(AppTestSupport.idleUntil(() -> ended.getChildCount() > 0));
        AppTestSupport.tap(ended.getChildAt(0).findViewById(R.id.lyScoreBet));
        idleFor(3000);
        ParticipantPopupChangeActivity popup = start(ParticipantPopupChangeActivity.class, AppTestSupport.nextStarted(main));
        // An ended porra's popup hides the change button.
        assertEquals(View.GONE, popup.findViewById(R.id.btnChange).getVisibility());
        // Its hit icon opens the porra info, whose prize (the main menu's paypalInfo) shows the other-currency help.
        AppTestSupport.tap(popup.findViewById(R.id.imHitDetails));
        NewUserPorraActivity info = start(NewUserPorraActivity.class, AppTestSupport.nextStarted(popup));
        AppTestSupport.tap(info.findViewById(R.id.tvPrize));
        // The prize opens the other-currency option, whose tap must start OtherCurrencyActivity.
        AppTestSupport.tap(info.findViewById(R.id.rlBtnOtherCurrency));
        start(OtherCurrencyActivity.class, AppTestSupport.nextStarted(info));
        // The bet and its scorers leave OK on the window: it closes the popup.
        AppTestSupport.tap(popup.findViewById(R.id.btnOk));
        // OK on the popup window closes it.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aLoweredFullTimeScoreBringsTheHalfTimeScoreDownToZero() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        View fullTime = page(participate, R.id.vpParticipate, 1);
        // Full time 2-0 accepted, then one local half-time goal.
        click(fullTime, R.id.btnLocalUp, 2);
        click(fullTime, R.id.btnAcceptScore, 1);
        View halfTime = page(participate, R.id.vpParticipate, 2);
        click(halfTime, R.id.btnLocalUp, 1);
        // Back to the full time: 0-0 accepted leaves the half time no goal to take away
        ((ViewPager) participate.findViewById(R.id.vpParticipate)).setCurrentItem(1);
        // Two Down taps bring 2-0 back to 0-0.
        click(fullTime, R.id.btnLocalDown, 2);
        click(fullTime, R.id.btnAcceptScore, 1);
        // The half-time local goal is taken back to 0.
        assertEquals("0", ((TextView) halfTime.findViewById(R.id.npScoreLocal)).getText().toString());
        // At 0 the half-time Down button is disabled.
        assertFalse(halfTime.findViewById(R.id.btnLocalDown).isEnabled());
    }

    @Test
    public void leavingWhileATeamNameFlashesOpensNoTeam() throws Exception {
        ActivityController<ParticipateActivity> participate = participating("Azules del Puerto");
        // First case: the full-time page's local score text, tapped and left.
        tapAndLeave(participate, page(participate.get(), R.id.vpParticipate, 1).findViewById(R.id.tvScoreLocal));
        // The scorers page's chosen team, another time
        participate = participating("Azules del Puerto");
        enterScores(participate.get(), 2, 1, 1, 0);
        // Second case: a fresh screen with scores entered, then the scorers page's team name.
        tapAndLeave(participate, page(participate.get(), R.id.vpParticipate, 3).findViewById(R.id.tvLocalName));
    }

    @Test
    public void aReplacedFirstPageIsShownByThePager() throws Exception {
        ParticipateActivity participate = participateIn("Azules del Puerto");
        ParticipateNavigationAdapter pages = (ParticipateNavigationAdapter)
                ((ViewPager) participate.findViewById(R.id.vpParticipate)).getAdapter();
        Fragment old = pages.getItem(0);
        // Swaps page 0 for a new fragment.
        pages.replaceFirstPage();
        idleFor(300);
        // The old fragment is removed once the pager has run its pending transaction.
        assertFalse(old.isAdded());
        assertTrue(pages.getItem(0).isAdded());
        // The new first page is created with PARENT set to 1.
        assertEquals(1, pages.getItem(0).getArguments().getInt("PARENT"));
    }

    @Test
    public void thePointsPopupForwardsToItsExplanationAndClosesWithIt() throws Exception {
        Intent hits = new Intent(main, GlobalPorraPointsActivity.class).putExtra("fromPointsHit", true)
                .putExtra("main", true).putExtra("numParticipants", 16).putExtra("pointsHit", 2.0);
        GlobalPorraPointsActivity points = start(GlobalPorraPointsActivity.class, hits);
        // The points popup starts its explanation for a result as soon as it opens.
        Intent explanation = shadowOf(points).getNextStartedActivityForResult().intent;
        shadowOf(points).receiveResult(explanation, Activity.RESULT_OK, null);
        assertTrue(points.isFinishing());
        // After RESULT_OK from the explanation the popup finishes with result code 25.
        assertEquals(25, shadowOf(points).getResultCode());
        // The scorers' explanation of a porra with no participants: the popup just closes
        Intent scorers = new Intent(main, GlobalPorraPointsActivity.class).putExtra("fromPointsScorers", true)
                .putExtra("numParticipants", 0).putExtra("scorers", 1);
        points = start(GlobalPorraPointsActivity.class, scorers);
        // With 0 participants the scorers popup finishes at once, with no explanation started.
        assertTrue(points.isFinishing());
    }
}
