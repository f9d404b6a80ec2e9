/*
 * Drives the app's start-up under Robolectric: the splash screen that hands over to sign-in, the
 * sign-in form against the backend AppTestSupport sets up, and the main screen's porra lists once
 * a session exists. Each test starts from AppTestSupport.setUp and then either writes a session
 * straight into AppDatabase or signs in through the form. No screen is launched for real: the
 * shadow's next started Intent is polled and passed to Robolectric.buildActivity by hand. The
 * Intent must therefore be taken before the following screen is built, and popup results are
 * handed back with receiveResult.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.SplashActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.AppDatabase;
import app.model.PorraMatch;

/** The program's start: Splash, sign-in and the home screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * A second AppDatabase over the application context, used to seed sessions and to read back
     * what the screens persisted; it is rebuilt before every test.
     */
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before the database is opened, so each test's AppDatabase is created after
        // AppTestSupport's shared setup.
        AppTestSupport.setUp();
        db = new AppDatabase(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes a logged-in user with id "1" and token "ana-seed-token" directly, so screens that
     * read the stored session skip the sign-in form; the refused-session test makes the same call
     * with another token.
     */
    private void storeSession() {
        db.saveUserLogin("1", "", "ana-seed-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
    }

    /**
     * setup() drives create, start and resume; the Intent's extras (FINISHED, FACEBOOK_ID, LOGOUT)
     * choose which start path the screen takes in the tests below.
     */
    private InitActivity startInit(Intent intent) {
        return Robolectric.buildActivity(InitActivity.class, intent).setup().get();
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * is absent from the screen.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The one-element array carries the result out of the lambda, which cannot assign a local;
     * getNextStartedActivity also removes the Intent it returns, so it is read once and kept. If
     * idleUntil stops without a start, the null left in the array is returned.
     */
    private Intent awaitStarted(android.app.Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        AppTestSupport.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * With no stored session the splash must forward to InitActivity and must already have saved
     * "en" as the language; the forwarded Intent is then replayed to check that the sign-in form
     * is what shows.
     */
    @Test
    public void freshStartSavesLanguageAndShowsSignIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = awaitStarted(splash);
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("en", db.getLanguage());

        InitActivity init = startInit(next);
        assertNotNull(init.findViewById(R.id.etEmail));
        assertNotNull(init.findViewById(R.id.btnLogin));
    }

    @Test
    public void signInOpensMainWithTheUsersPorras() throws Exception {
        // Forces the 24-hour format so the row's hour text matches the HH:mm slice of the date
        // compared below; under a 12-hour setting that text could differ.
        android.provider.Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "24");
        InitActivity init = startInit(new Intent());
        ((EditText) init.findViewById(R.id.etEmail)).setText("ana@example.com");
        ((EditText) init.findViewById(R.id.etPassword)).setText("ana123");
        // The login reply arrives asynchronously, so the next screen is awaited rather than read
        // at once.
        AppTestSupport.tap(init, R.id.btnLogin);
        Intent next = awaitStarted(init);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The stored user id "1" comes from the login reply, because this test stored no session
        // beforehand.
        assertTrue(db.isUserLoggedIn());
        assertEquals("1", db.getUserIdAndToken()[0]);

        // Built from the Intent that sign-in started, so it carries whatever extras InitActivity
        // put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        ListView ended = main.findViewById(R.id.lvEndedPorras);
        // Only the upcoming list is awaited; the ended list is checked without its own wait, so
        // both lists are taken to be filled by the same load.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getAdapter().getCount() == 2));
        assertEquals(2, ended.getAdapter().getCount());
        // A row shows its match's day and hour as the reply dates it ("yyyy-MM-ddTHH:mm...")
        String date = ((PorraMatch) upcoming.getAdapter().getItem(0)).getDate();
        // For a date "yyyy-MM-ddTHH:mm", characters 8–10 are the day and 5–7 the month, so the
        // date text reads "dd/MM", and 11–16 give "HH:mm". getChildAt(0) needs the first row to be
        // laid out already.
        android.view.View row = upcoming.getChildAt(0);
        assertEquals(date.substring(8, 10) + "/" + date.substring(5, 7), ((TextView) row.findViewById(R.id.tvDate)).getText().toString());
        assertEquals(date.substring(11, 16), ((TextView) row.findViewById(R.id.tvHour)).getText().toString());
        // Ana won p1 alone: its row says so on one line, with the prize she won
        assertEquals("p1", ((PorraMatch) ended.getAdapter().getItem(0)).getPorraId());
        // isShown and getLineCount need a row the adapter has built and laid out, which shownRow
        // supplies; the getChildAt(0) lookups below read that same first row.
        TextView won = AppTestSupport.shownRow(ended, 0).findViewById(R.id.tv_you_won);
        assertTrue(won.isShown());
        assertEquals(1, won.getLineCount());
        // The prize text is the seed's amount followed by the euro sign.
        assertEquals("10€", ((TextView) ended.getChildAt(0).findViewById(R.id.tvPrizeWon)).getText().toString());
        assertTrue(ended.getChildAt(0).findViewById(R.id.lyTokens).isShown());
    }

    @Test
    public void anExactHitNotWonAloneReadsYouWonWithItsToken() throws Exception {
        // Ana hit p1's score exactly but did not win it alone: no prize, only the token
        AppTestSupport.setUpSeed("\"uniqueWinner\": true, ", "");
        // The same seed as above except for the uniqueWinner flag; startMain stores the session
        // and opens the main screen.
        ListView ended = AppTestSupport.startMain().findViewById(R.id.lvEndedPorras);
        assertTrue(AppTestSupport.idleUntil(() -> ended.getAdapter().getCount() == 2));
        android.view.View row = AppTestSupport.shownRow(ended, 0);
        assertTrue(row.findViewById(R.id.tv_you_won).isShown());
        // An empty prize text, unlike the "10€" of the unique-winner case, while the won label and
        // the token row both stay visible.
        assertEquals("", ((TextView) row.findViewById(R.id.tvPrizeWon)).getText().toString());
        assertTrue(row.findViewById(R.id.lyTokens).isShown());
    }

    @Test
    public void anEndedPorraWithPointsShowsThePointsHelpWithItsScoresOnce() throws Exception {
        // A stored count of 0 for TrickHelpPoints makes the main screen open the points help on
        // start; its Intent is marked with the "arrowPoints" extra.
        db.saveTrickCount(0, "TrickHelpPoints");
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent help = awaitStarted(main);
        assertTrue(help.hasExtra("arrowPoints"));
        ConfirmLightBluePopupActivity points = Robolectric.buildActivity(ConfirmLightBluePopupActivity.class, help).setup().get();
        // Ana's 2-1 (1-0 at half time) in p1, an exact hit
        assertEquals("2 1 1 0", text(points, R.id.tvLocalScoreSelf) + " " + text(points, R.id.tvVisitorScoreSelf) + " "
                + text(points, R.id.tvLocalScoreHalfSelf) + " " + text(points, R.id.tvVisitorScoreHalfSelf));
        // Back finishes the popup, and its result code is then passed to the main screen by hand,
        // since the two activities were built separately; the main screen replies by starting the
        // next help, marked "arrowWinner".
        points.onBackPressed();
        assertTrue(points.isFinishing());
        shadowOf(main).receiveResult(help, shadowOf(points).getResultCode(), null);
        assertTrue(shadowOf(main).getNextStartedActivity().hasExtra("arrowWinner"));

        // Not again on the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second main screen on the same database starts nothing once its lists have loaded, so
        // the help's shown-once state was persisted.
        ListView ended = again.findViewById(R.id.lvEndedPorras);
        assertTrue(AppTestSupport.idleUntil(() -> ended.getAdapter().getCount() == 2));
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordStaysOnSignIn() throws Exception {
        InitActivity init = startInit(new Intent());
        ((EditText) init.findViewById(R.id.etEmail)).setText("ana@example.com");
        ((EditText) init.findViewById(R.id.etPassword)).setText("wrong");
        AppTestSupport.tap(init, R.id.btnLogin);
        TextView message = init.findViewById(R.id.tvLoginMessage);
        // contentEquals is used because getText returns a CharSequence, which can be a Spannable
        // rather than a String.
        String expected = init.getString(R.string.init_error_password);
        assertTrue(AppTestSupport.idleUntil(() -> expected.contentEquals(message.getText())));
        // Nothing was started and no session was stored, so the failed reply leaves the user on
        // the form.
        assertNull(shadowOf(init).getNextStartedActivity());
        assertFalse(db.isUserLoggedIn());
    }

    @Test
    public void storedSessionGoesOnWithoutSignIn() throws Exception {
        storeSession();
        // FINISHED "true" with an empty FACEBOOK_ID takes the stored-session path.
        Intent intent = new Intent().putExtra("FACEBOOK_ID", "").putExtra("FINISHED", "true");
        InitActivity init = startInit(intent);
        // A null email field means the sign-in layout was never set during setup.
        assertNull(init.findViewById(R.id.etEmail));
        Intent next = awaitStarted(init);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedSessionThatTheServerRefusesShowsSignIn() throws Exception {
        // A stored session whose token the backend refuses.
        db.saveUserLogin("1", "", "stale-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        InitActivity init = startInit(new Intent().putExtra("FINISHED", "true"));
        // The form appears only after the backend's refusal arrives, hence the wait; the stored
        // session is cleared by then.
        assertTrue(AppTestSupport.idleUntil(() -> init.findViewById(R.id.etEmail) != null));
        assertFalse(db.isUserLoggedIn());
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    @Test
    public void outdatedVersionOffersTheUpdate() throws Exception {
        // Raising the seed's minVersion from 0 to 2 makes the running app count as outdated.
        AppTestSupport.setUpSeed("\"minVersion\": 0", "\"minVersion\": 2");
        InitActivity init = startInit(new Intent());
        Intent next = awaitStarted(init);
        assertEquals(ConfirmDialogActivity.class.getName(), next.getComponent().getClassName());
        // The UPDATE_APP extra marks the confirmation dialog as the update offer.
        assertTrue(next.hasExtra("UPDATE_APP"));
    }

    @Test
    public void mainScreenShowsTheCachedPorrasWhenTheServerIsDown() throws Exception {
        storeSession();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView upcoming = first.findViewById(R.id.lvNextPorras);
        // Waits for the stored "mainMenuCompiled" entry as well as the list, so the reply is
        // cached before the backend is stopped; without it the second screen would have nothing to
        // show.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getAdapter().getCount() == 2
                && db.getCall("mainMenuCompiled") != null));
        AppTestSupport.stopBackend();

        // No wait here: with the backend down, the counts of 2 can only come from the cache read
        // during setup.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, ((ListView) again.findViewById(R.id.lvNextPorras)).getAdapter().getCount());
        assertEquals(2, ((ListView) again.findViewById(R.id.lvEndedPorras)).getAdapter().getCount());
    }

    @Test
    public void logoutPushWhileOnTheMainScreenGoesBackToSignIn() throws Exception {
        storeSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CODE 7 sent on the "NEW_NOTIFICATION_GOL" action through LocalBroadcastManager, which
        // delivers it synchronously to the main screen's registered receiver.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("NEW_NOTIFICATION_GOL").putExtra("CODE", 7));
        Intent next = awaitStarted(main);
        // The main screen may start other activities first, such as help popups, so started
        // Intents are drained until InitActivity; the loop ends on null if none comes.
        while (next != null && !next.getComponent().getClassName().equals(InitActivity.class.getName()))
            next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }

    @Test
    public void forcedLogoutClearsTheSessionAndShowsSignIn() throws Exception {
        storeSession();
        // The LOGOUT extra clears the session during setup, so both checks run without waiting.
        InitActivity init = startInit(new Intent().putExtra("LOGOUT", true));
        assertFalse(db.isUserLoggedIn());
        assertNotNull(init.findViewById(R.id.etEmail));
    }
}
