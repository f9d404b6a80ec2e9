/*
 * Drives a participant's journeys through real screens under Robolectric, with the app talking to
 * the test backend that AppTestSupport runs. Each step taps a view, advances the main looper,
 * takes the intent the screen started from its shadow, and builds the next activity from that
 * intent. Activities built this way are not linked to one another, so every result goes back to
 * its caller by hand with receiveResult before the caller can go on. The helpers openPorra,
 * openState, answer and started wrap this tap, idle, capture and build cycle. Seed edits through
 * setUpSeed must come before startMain, which loads the lists from the server.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.ParticipantPopupChangeActivity;
import com.zalbetec.activities.popup.PorraStateActivity;
import com.zalbetec.activities.popup.WinnerPorraPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.prizes.AutomaticPaymentsActivity;
import com.zalbetec.activities.popup.prizes.PrizePopupActivity;
import com.zalbetec.activities.popup.faq.HitInfoPopupActivity;
import com.zalbetec.activities.popup.faq.PointsExplanationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.db.AppDatabase;

import app.game.model.Lineup;
import app.model.PlayerStats;
import app.model.PorraMatch;

/** A participant's popup and what opens from it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ParticipantJobsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * Taps the row of the given porra in one of the main screen's lists, then builds the porra
     * screen from the intent that tap starts.
     */
    private static EscenarioPrincipalGlobalActivity openPorra(MainActivity main, int listId, String porraId) throws Exception {
        ListView list = main.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        // Every row is checked and any row with the id is tapped; the later nextStarted call
        // depends on some row having matched.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((PorraMatch) adapter.getItem(i)).getPorraId().equals(porraId)) {
                AppTestSupport.tap(AppTestSupport.shownRow(list, i).findViewById(R.id.rlItemMainPorra));
            }
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        Intent next = AppTestSupport.nextStarted(main);
        EscenarioPrincipalGlobalActivity porra = Robolectric.buildActivity(EscenarioPrincipalGlobalActivity.class, next)
                .setup().get();
        ListView participants = porra.findViewById(R.id.lvParticipants);
        // The screen is returned only after its participants list has entries, so callers can use
        // it straight away.
        assertTrue(AppTestSupport.idleUntil(() -> participants.getAdapter().getCount() > 0));
        return porra;
    }

    /**
     * The view under the id must be a TextView; its text is returned as a plain String for
     * equality checks.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aParticipantsPopupShowsTheirBetsAndPointsAndExplainsThem() throws Exception {
        // Ana set English in her profile; her porra's language is Spanish
        AppTestSupport.setUpSeed("\"nick\": \"Ana\",", "\"nick\": \"Ana\", \"language\": \"en\",");
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1");
        // Opening the porra may already have started other screens, so the queue is cleared and
        // the next started activity then comes from the row click below.
        shadowOf(porra).clearNextStartedActivities();

        // Tap Ana's row on the match page
        ListView participants = porra.findViewById(R.id.lvParticipants);
        // Finds user 1's row by nick, because the order of the participant list is not fixed.
        int position = -1;
        for (int i = 0; i < participants.getAdapter().getCount(); i++) {
            if (((PlayerStats) participants.getAdapter().getItem(i)).getNick().equals("Ana")) position = i;
        }
        // performItemClick is given a freshly inflated row view, which is enough to fire the
        // list's item listener.
        participants.performItemClick(participants.getAdapter().getView(position, null, participants), position, 0);
        Intent popupIntent = shadowOf(porra).getNextStartedActivity();
        assertEquals(ParticipantPopupActivity.class.getName(), popupIntent.getComponent().getClassName());
        ParticipantPopupActivity popup = Robolectric.buildActivity(ParticipantPopupActivity.class, popupIntent).setup().get();
        assertEquals("Ana", text(popup.getWindow().getDecorView(), R.id.tvNick));
        // The profile language "en" is shown instead of the porra's language.
        assertEquals("Language: en", text(popup.getWindow().getDecorView(), R.id.tvLanguage));

        // Her four porras' matches, the played one of p1 with her bet and its points
        ListView matches = popup.findViewById(R.id.lvMatches);
        // The popup lists the matches of all four of user 1's porras once they have loaded.
        assertTrue(AppTestSupport.idleUntil(() -> matches.getAdapter().getCount() == 4));
        int row = -1;
        for (int i = 0; i < matches.getAdapter().getCount(); i++) {
            Lineup entry = (Lineup) matches.getAdapter().getItem(i);
            // The row is chosen by title and start index, which together pick out p1's played
            // match among the four.
            if (entry.getTitle().equals("Rojos del Norte") && entry.getStartIndex() == 2) row = i;
        }
        assertTrue(row >= 0);
        View match = AppTestSupport.shownRow(matches, row);
        assertEquals("2", text(match, R.id.tvLocalScoreUser));
        assertEquals("1", text(match, R.id.tvVisitorScoreUser));
        // Two to the power 0.25 is about 1.1892, shown rounded to two decimals.
        assertEquals("1.19", text(match, R.id.tvPoints)); // (2 participants / 1 with her hit)^(1/4)
        assertTrue(text(match, R.id.tvDate).length() > 0);

        // The row shows the real score against her bet
        AppTestSupport.tap(match.findViewById(R.id.lyItemRanking));
        assertEquals("2 - 1", text(popup.getWindow().getDecorView(), R.id.tvMatchScore));
        assertEquals("2 - 1", text(popup.getWindow().getDecorView(), R.id.tvUserScore));

        // The points explain themselves
        AppTestSupport.tap(match.findViewById(R.id.rlPoints));
        Intent points = shadowOf(popup).getNextStartedActivity();
        assertEquals(PointsExplanationActivity.class.getName(), points.getComponent().getClassName());
        // The bet equalled the final score, so the explanation is opened in its hit-score form.
        assertTrue(points.getBooleanExtra("hitScore", false));
        PointsExplanationActivity explanation = Robolectric.buildActivity(PointsExplanationActivity.class, points)
                .setup().get();
        assertEquals("1.19", text(explanation.getWindow().getDecorView(), R.id.tvFormulaPoints));
        // One hit, so the singular string is used, followed by a trailing space.
        assertEquals("1 " + explanation.getString(R.string.new_points_hit_help_popup_win_1_singular) + " ",
                text(explanation.getWindow().getDecorView(), R.id.tv_info_duel_points_calculate_1));

        // and so do the hits
        AppTestSupport.tap(match.findViewById(R.id.rlPlayers));
        Intent hits = shadowOf(popup).getNextStartedActivity();
        assertEquals(HitInfoPopupActivity.class.getName(), hits.getComponent().getClassName());
        HitInfoPopupActivity hitInfo = Robolectric.buildActivity(HitInfoPopupActivity.class, hits).setup().get();
        // The OK button alone finishes the hit-info popup.
        AppTestSupport.tap(hitInfo.findViewById(R.id.btnOkPopupInfoHit));
        assertTrue(hitInfo.isFinishing());
    }

    @Test
    public void aRefusedSessionInTheParticipantsPopupLogsOut() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1");
        shadowOf(porra).clearNextStartedActivities();
        // Signed in elsewhere meanwhile: the stored token is no longer the server's
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        db.clearUserLogin();
        db.saveUserLogin("1", "", "old-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        ListView participants = porra.findViewById(R.id.lvParticipants);
        // Any participant row will do; the popup's own request is the one the server refuses.
        participants.performItemClick(participants.getAdapter().getView(0, null, participants), 0, 0);
        ParticipantPopupActivity popup = Robolectric.buildActivity(ParticipantPopupActivity.class,
                shadowOf(porra).getNextStartedActivity()).setup().get();
        // The refusal sends the user to InitActivity with LOGOUT set and closes the popup.
        Intent next = AppTestSupport.nextStarted(popup);
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("LOGOUT", false));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void leavingAPorraRemovesItFromTheList() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        ListView next = main.findViewById(R.id.lvNextPorras);
        // Two upcoming porras are listed before leaving one.
        assertEquals(2, next.getAdapter().getCount());
        int position = -1;
        for (int i = 0; i < next.getAdapter().getCount(); i++) {
            if (((PorraMatch) next.getAdapter().getItem(i)).getPorraId().equals("p4")) position = i;
        }
        // A long click, unlike a tap, opens the porra's state popup.
        next.getAdapter().getView(position, null, next).findViewById(R.id.rlItemMainPorra).performLongClick();
        Intent stateIntent = AppTestSupport.nextStarted(main);
        assertEquals(PorraStateActivity.class.getName(), stateIntent.getComponent().getClassName());
        PorraStateActivity state = Robolectric.buildActivity(PorraStateActivity.class, stateIntent).setup().get();
        // Accept here means leave the porra.
        AppTestSupport.tap(state.findViewById(R.id.btnAccept));
        assertTrue(AppTestSupport.idleUntil(state::isFinishing));
        // The popup reports a left porra as RESULT_OK with "porraAbandoned" set, which is what the
        // main screen acts on once the result is delivered.
        assertEquals(Activity.RESULT_OK, shadowOf(state).getResultCode());
        assertTrue(shadowOf(state).getResultIntent().getBooleanExtra("porraAbandoned", false));
        shadowOf(main).receiveResult(stateIntent, Activity.RESULT_OK, shadowOf(state).getResultIntent());
        // Only p3 stays once the list is refetched after the result.
        assertTrue(AppTestSupport.idleUntil(() -> next.getAdapter().getCount() == 1));
        assertEquals("p3", ((PorraMatch) next.getAdapter().getItem(0)).getPorraId());
    }

    @Test
    public void aPorraWhoseMatchHasStartedCannotBeLeft() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        ListView ended = main.findViewById(R.id.lvEndedPorras);
        int position = -1;
        for (int i = 0; i < ended.getAdapter().getCount(); i++) {
            if (((PorraMatch) ended.getAdapter().getItem(i)).getPorraId().equals("p2")) position = i;
        }
        // p2's match has already started, so leaving it must be refused.
        ended.getAdapter().getView(position, null, ended).findViewById(R.id.rlItemMainPorra).performLongClick();
        Intent stateIntent = AppTestSupport.nextStarted(main);
        PorraStateActivity state = Robolectric.buildActivity(PorraStateActivity.class, stateIntent).setup().get();
        AppTestSupport.tap(state.findViewById(R.id.btnAccept));
        assertTrue(AppTestSupport.idleUntil(state::isFinishing));
        // The refusal finishes the popup with RESULT_CANCELED, and the error arrives only as a
        // toast.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(state).getResultCode());
        assertEquals(state.getString(R.string.error_leave_ongoing_porra), ShadowToast.getTextOfLatestToast());
        // Both ended porras remain in the list.
        assertEquals(2, ended.getAdapter().getCount());
    }

    /** The next started activity of the given class, skipping the other popups the screen opens. */
    private static Intent started(Activity activity, Class<?> type) throws Exception {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        AppTestSupport.idleUntil(() -> {
            Intent next;
            // Drains the started-activity queue, discarding intents of other classes, so a popup
            // that starts other screens first is still found; anything discarded cannot be read
            // again afterwards.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // If idleUntil runs out, this fails with the missing class named.
        assertNotNull(type.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    @Test
    public void aWinnerOfAnEndedPorraSeesTheWinnersAndClaimsThePrize() throws Exception {
        // The server has calculated p1's winners
        AppTestSupport.setUpSeed("\"groupName\": \"Amigos del barrio\",", "\"groupName\": \"Amigos del barrio\", \"winnersCalculated\": true,");
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1");

        // The ended porra replays how its winners were found: Ana alone, with the whole prize
        Intent winnersIntent = started(porra, WinnerPorraPopupActivity.class);
        WinnerPorraPopupActivity winners = Robolectric.buildActivity(WinnerPorraPopupActivity.class, winnersIntent)
                .setup().get();
        // Moves the main looper's clock eight seconds ahead so the timed replay of the winners
        // finishes before the counter is tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        // After the replay, the counter opens the winners list
        AppTestSupport.tap(winners.findViewById(R.id.imNumParticipants));
        // Two more seconds let the winners list appear after the tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView winnersList = winners.findViewById(R.id.lvParticipants);
        assertTrue(winnersList.isShown());
        assertEquals(1, winnersList.getAdapter().getCount());
        assertEquals("Ana", ((PlayerStats) winnersList.getAdapter().getItem(0)).getNick());
        // Her popup shows what the winners list passes, her hits among them
        winnersList.performItemClick(AppTestSupport.shownRow(winnersList, 0), 0, 0);
        ParticipantPopupActivity ana = Robolectric.buildActivity(ParticipantPopupActivity.class,
                started(winners, ParticipantPopupActivity.class)).setup().get();
        // The two check marks stand for a hit score over the whole match and at half-time.
        assertTrue(text(ana.getWindow().getDecorView(), R.id.tvHits).startsWith("Hits (match/half): score \u2713/\u2713"));
        assertEquals("2 - 1 (1 - 0)", text(ana.getWindow().getDecorView(), R.id.tvBet));
        assertEquals("Scorers hit: 2, in order: 0", text(ana.getWindow().getDecorView(), R.id.tvHitPlayers));
        assertEquals("Language: es", text(ana.getWindow().getDecorView(), R.id.tvLanguage));
        assertEquals(View.GONE, ana.findViewById(R.id.tvPointsPorra).getVisibility()); // her porra points: none yet (-1)
        assertEquals(View.VISIBLE, ana.findViewById(R.id.tvShares).getVisibility());
        AppTestSupport.tap(winners.findViewById(R.id.btnBack));
        assertTrue(winners.isFinishing());
        // The winners popup returns RESULT_CANCELED with no data; once the porra screen receives
        // that, it goes on to the prize popup.
        shadowOf(porra).receiveResult(winnersIntent, Activity.RESULT_CANCELED, null);

        // Her prize is still unclaimed: the prize popup asks for her e-mail
        Intent prizeIntent = started(porra, PrizePopupActivity.class);
        PrizePopupActivity prize = Robolectric.buildActivity(PrizePopupActivity.class, prizeIntent).setup().get();
        // The whole prize goes to the single winner.
        assertEquals("10.0€", text(prize.getWindow().getDecorView(), R.id.tvPrizeTop2));
        // its panels drop in one after the other, OK last
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppTestSupport.tap(prize.findViewById(R.id.btnOk));
        // OK with the e-mail fields still empty is refused with a toast.
        assertEquals(prize.getString(R.string.error_no_email), ShadowToast.getTextOfLatestToast());

        ((EditText) prize.findViewById(R.id.etEmailFirst)).setText("ana@example.com");
        ((EditText) prize.findViewById(R.id.etEmailSecond)).setText("ana@example.com");
        AppTestSupport.tap(prize.findViewById(R.id.btnOk));
        Intent paymentsIntent = started(prize, AutomaticPaymentsActivity.class);
        AutomaticPaymentsActivity payments = Robolectric.buildActivity(AutomaticPaymentsActivity.class, paymentsIntent)
                .setup().get();
        AppTestSupport.tap(payments.findViewById(R.id.btnOkPayments));
        assertTrue(payments.isFinishing());
        // The payments popup's own result code and data are passed back, so the prize popup
        // continues exactly as it would after that popup.
        shadowOf(prize).receiveResult(paymentsIntent, shadowOf(payments).getResultCode(), shadowOf(payments).getResultIntent());

        // The stand-in takes her e-mail and the prize is confirmed
        assertTrue(started(prize, ConfirmDialogActivity.class).getStringExtra("TEXT").startsWith("You won 10.0 €. It will be sent to"));
        // The claim reaches the server under user 1's id and token.
        assertTrue(AppTestSupport.backend().calls().contains("/api/porra/sendEmailData/1/ana-seed-token"));
        assertEquals(prize.getString(R.string.winner_popup_end_confirmed), ShadowToast.getTextOfLatestToast());
    }

    /** A prize claim that does not reach the server shows the error instead of nothing. */
    @Test
    public void aPrizeClaimWithTheServerDownShowsTheError() throws Exception {
        AppTestSupport.setUpSeed("\"groupName\": \"Amigos del barrio\",", "\"groupName\": \"Amigos del barrio\", \"winnersCalculated\": true,");
        EscenarioPrincipalGlobalActivity porra = openPorra(AppTestSupport.startMain(), R.id.lvEndedPorras, "p1");
        Intent winnersIntent = started(porra, WinnerPorraPopupActivity.class);
        WinnerPorraPopupActivity winners = Robolectric.buildActivity(WinnerPorraPopupActivity.class, winnersIntent).setup().get();
        // Leaves the winners popup without waiting for the replay; only the prize flow matters
        // here.
        AppTestSupport.tap(winners.findViewById(R.id.btnBack));
        shadowOf(porra).receiveResult(winnersIntent, Activity.RESULT_CANCELED, null);
        PrizePopupActivity prize = Robolectric.buildActivity(PrizePopupActivity.class, started(porra, PrizePopupActivity.class)).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) prize.findViewById(R.id.etEmailFirst)).setText("ana@example.com");
        ((EditText) prize.findViewById(R.id.etEmailSecond)).setText("ana@example.com");
        AppTestSupport.tap(prize.findViewById(R.id.btnOk));
        Intent paymentsIntent = started(prize, AutomaticPaymentsActivity.class);
        AutomaticPaymentsActivity payments = Robolectric.buildActivity(AutomaticPaymentsActivity.class, paymentsIntent).setup().get();
        AppTestSupport.tap(payments.findViewById(R.id.btnOkPayments));
        // The server is stopped after the payments step but before its result is delivered, so the
        // claim request that result sets off fails.
        AppTestSupport.stopBackend();
        shadowOf(prize).receiveResult(paymentsIntent, shadowOf(payments).getResultCode(), shadowOf(payments).getResultIntent());
        String error = prize.getString(R.string.error_default);
        // Waits for the toast, since the failed request is reported asynchronously.
        assertTrue("the error toast", AppTestSupport.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** User 2 invites Ana to p6; user 9 asks to join Ana's p7. */
    private static final String REQUESTS =
            "{\"porraID\": \"p6\", \"matchID\": \"5003\", \"groupName\": \"Vecinos\", \"bet\": 0, \"prize\": -1,"
            + " \"participants\": [{\"userID\": \"2\", \"localScore\": 1, \"visitorScore\": 0},"
            + " {\"userID\": \"1\", \"state\": 1, \"from\": \"2\"}]},"
            + "{\"porraID\": \"p7\", \"matchID\": \"5004\", \"groupName\": \"Los de Ana\", \"bet\": 0, \"prize\": -1,"
            + " \"participants\": [{\"userID\": \"1\", \"localScore\": 1, \"visitorScore\": 1, \"state\": 0, \"from\": \"9\"}]},";

    /**
     * Returns null when the porra is absent, which the waits below use to detect a removed row.
     */
    private static PorraMatch row(ListView list, String porraId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PorraMatch porra = (PorraMatch) list.getAdapter().getItem(i);
            if (porra.getPorraId().equals(porraId)) return porra;
        }
        return null;
    }

    /** Taps a porra's row and answers the state popup it opens with the given button. */
    private static void answer(MainActivity main, ListView list, String porraId, int button, String message) throws Exception {
        // Opens the popup, checks its message, taps the given button, waits for it to finish, and
        // passes its result back to the main screen.
        Intent stateIntent = openState(main, list, porraId);
        PorraStateActivity state = Robolectric.buildActivity(PorraStateActivity.class, stateIntent).setup().get();
        assertEquals(message, text(state.getWindow().getDecorView(), R.id.tvMessage));
        AppTestSupport.tap(state.findViewById(button));
        assertTrue(AppTestSupport.idleUntil(state::isFinishing));
        shadowOf(main).receiveResult(stateIntent, shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
    }

    private static Intent openState(MainActivity main, ListView list, String porraId) throws Exception {
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PorraMatch) list.getAdapter().getItem(i)).getPorraId().equals(porraId)) position = i;
        }
        // A plain tap on a pending request row opens the state popup, after the row's fade.
        AppTestSupport.tap(AppTestSupport.shownRow(list, position).findViewById(R.id.rlItemMainPorra));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        return started(main, PorraStateActivity.class);
    }

    @Test
    public void anInvitationIsRejectedAndARequestToJoinAcceptedFromTheList() throws Exception {
        AppTestSupport.setUpSeed("\"porras\": [", "\"porras\": [" + REQUESTS);
        // The device id InitActivity reads at the start, which answers to invitations carry
        MainActivity.deviceId = "device-1";
        MainActivity main = AppTestSupport.startMain();
        ListView next = main.findViewById(R.id.lvNextPorras);
        // The two seeded upcoming porras plus the two requests.
        assertEquals(4, next.getAdapter().getCount());
        assertEquals("Invitado", row(next, "p6").getState());
        // The database's writes wait meanwhile: the lists still come from the server after each answer
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        try {
            // The invitation: rejected, it leaves the list
            answer(main, next, "p6", R.id.btnReject, main.getString(R.string.notification_invitation));
            // p6 has to disappear and the count drop to 3 while the database writes are still held
            // back.
            assertTrue(AppTestSupport.idleUntil(() -> next.getAdapter().getCount() == 3 && row(next, "p6") == null));

            // User 9 asks to join Ana's porra: accepted (the answer names user 9), they are in it;
            // the popup sets no message for a request to join, so none shows
            answer(main, next, "p7", R.id.btnAccept, "");
            // The accepted requester joins user 1, making two participants.
            assertTrue(AppTestSupport.idleUntil(() -> row(next, "p7") != null && row(next, "p7").getNumParticipants() == 2));
            assertEquals("Aceptado", row(next, "p7").getState());
        } finally {
            // Released in finally, so a failed assertion does not leave the serial executor
            // blocked.
            busy.countDown();
        }
        // The writes held back land in this test's database, not the next one's
        java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.execute(written::countDown);
        written.await();
    }

    @Test
    public void anInvitationIsAcceptedWithTheUsersScoreAndItsPorraOpens() throws Exception {
        AppTestSupport.setUpSeed("\"porras\": [", "\"porras\": [" + REQUESTS);
        MainActivity.deviceId = "device-1";
        MainActivity main = AppTestSupport.startMain();
        ListView next = main.findViewById(R.id.lvNextPorras);
        Intent stateIntent = openState(main, next, "p6");
        PorraStateActivity state = Robolectric.buildActivity(PorraStateActivity.class, stateIntent).setup().get();

        // Accepting asks for the user's score first
        AppTestSupport.tap(state.findViewById(R.id.btnAccept));
        Intent scoreIntent = started(state, ParticipantPopupChangeActivity.class);
        ParticipantPopupChangeActivity score = Robolectric.buildActivity(ParticipantPopupChangeActivity.class, scoreIntent).setup().get();
        // Opens the score editor, raises the home score by one to make 1-0, and confirms twice,
        // idling one second after each tap.
        for (int button : new int[] {R.id.btnChange, R.id.btnLocalUp, R.id.btnAcceptScore, R.id.btnAcceptScore}) {
            AppTestSupport.tap(score.findViewById(button));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Iglesias scores it
        View scorers = ((androidx.fragment.app.FragmentStatePagerAdapter) ((androidx.viewpager.widget.ViewPager)
                score.findViewById(R.id.playersViewPager)).getAdapter()).getItem(0).getView();
        ListView local = scorers.findViewById(R.id.lvPlayersLocal);
        // Only rows currently laid out as children are searched for the named player.
        for (int i = 0; i < local.getChildCount(); i++) {
            if (text(local.getChildAt(i), R.id.tvName).equals("Iglesias")) AppTestSupport.tap(local.getChildAt(i).findViewById(R.id.btnUp));
        }
        AppTestSupport.tap(scorers.findViewById(R.id.btnOk));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(score.isFinishing());
        // The score popup's result is passed to the state popup, which then sends the answer to
        // the server.
        shadowOf(state).receiveResult(scoreIntent, shadowOf(score).getResultCode(), shadowOf(score).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(state::isFinishing));
        assertTrue(AppTestSupport.backend().calls().contains("/api/porra/responseInvitation/1/ana-seed-token"));

        // In the porra now with 1-0, which opens
        shadowOf(main).receiveResult(stateIntent, shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
        assertTrue(AppTestSupport.idleUntil(() -> "Aceptado".equals(row(next, "p6").getState())));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        Intent porra = started(main, EscenarioPrincipalGlobalActivity.class);
        assertEquals("p6", porra.getStringExtra("porraID"));
        // The stored bet is the 1-0 entered above.
        assertEquals(1, row(next, "p6").getUserLocalScore());
        assertEquals(0, row(next, "p6").getUserVisitorScore());
    }
}
