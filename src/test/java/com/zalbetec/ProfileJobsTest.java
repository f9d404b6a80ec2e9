/*
 * Drives the profile screen and the screens it opens through Robolectric, then checks the result
 * on three sides: the widgets, the local AppDatabase and the backend's JSON read back over HTTP.
 * Every tap goes through click or tap, which first move the main looper's clock. Every network
 * reply is waited for with await, which moves that clock in small steps while polling a condition.
 * Results never travel between activities by themselves, so each test takes the next started
 * intent with started, builds its target with follow and hands the child's result code and intent
 * back with receiveResult. The parent keeps that intent so the result can be matched to it.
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
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.AvatarActivity;
import com.zalbetec.activities.AvatarZoomActivity;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.EditProfileActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.FavoriteTeamPopupActivity;
import com.zalbetec.activities.popup.faq.FAQActivity;
import com.zalbetec.activities.popup.info.HelpPageActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.info.NewUserIntroActivity;
import com.zalbetec.activities.youtube.YouTubeView;
import com.zalbetec.common.Avatar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.db.AppDatabase;
import app.model.NewsItem2;
import app.model.PorraMatch;
import app.util.CodeLabel;

/** The profile: settings, log-out, avatars and a new account's first steps, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * One database handle on the application context, made fresh in setUp; the tests use it to
     * read back what the screens stored.
     */
    private AppDatabase db;
    /**
     * Captured when the instance is built, and JUnit builds a new instance for each test, so this
     * holds the locale in force before that test ran.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Runs before the database handle is made, so the handle sees whatever setUp prepares.
        AppTestSupport.setUp();
        db = new AppDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreLocale() {
        // The profile's language switch sets the JVM's default locale.
        Locale.setDefault(locale);
    }

    /** The profile's buttons ignore a second tap within 150 ms, so the clock moves on first. */
    private static void click(View view) {
        // Moving the clock by 200 ms, more than the 150 ms guard, means two clicks in a row both
        // count: the second lands at least 200 ms of looper time after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppTestSupport.tap(view);
    }

    /** The same, through a finger's tap: the moving clock also lets the screen lay out. */
    private static void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        AppTestSupport.tap(activity, id);
    }

    /**
     * Checks that the intent exists and names the expected class, then builds, creates, starts and
     * resumes that activity with that very intent, so its extras reach it as the app sent them.
     */
    private static <T extends Activity> T follow(Class<T> type, Intent intent) {
        assertNotNull("nothing was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for network replies (10 s at most). The clock moves on a little each round: a pending
     * layout pass holds the replies back until the next frame.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, while each round moves the looper's clock by 20 ms and
        // then sleeps 20 ms of real time. That gives at most about 250 rounds, and a condition met
        // on the third round has seen 60 ms of looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        // Callers that ignore this value carry on after 10 s as if the condition had held.
        return false;
    }

    /** The next activity that the given one starts (null if none). */
    private static Intent started(Activity activity) throws InterruptedException {
        // A one-slot array, because the lambda can only assign into an effectively final holder.
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // activity started and never the same one twice.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A row of a team list, laid out as the list shows it. */
    private static View row(ListView list, int position) {
        // The width is fixed at 480 px and the height is capped at 800 px, then the list is laid
        // out at that size. Without this the list has made no child views and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // Children are indexed from the first visible row. With the list scrolled to the top,
        // position 7 is child 7. A position outside the laid-out rows gives null, and the caller
        // then fails on findViewById.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** What the stand-in answers now to a GET of one of the app's URLs. */
    private static JSONObject standIn(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Codes below 400 read the normal body. Codes from 400 up read the error stream, so an
        // error answer's JSON can still be checked. A body that is not a JSON object throws
        // JSONException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Ana's saved avatars as the stand-in holds them. */
    private static JSONArray savedAvatars() {
        // Wraps every failure in an AssertionError so this can be called inside a BooleanSupplier,
        // which cannot throw checked exceptions.
        try {
            return standIn("http://users.backend.example/api/user/getSavedAvatarList/1/ana-seed-token").getJSONArray("avatarList");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String toast() {
        // The latest toast of the whole test, so a check by equality can match an earlier toast
        // that had the same text.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Ana's profile, opened from the main screen's burger menu. */
    private static EditProfileActivity openProfile(MainActivity main, Intent[] started) throws Exception {
        // Stores the intent the main screen starts in the caller's array. The caller needs it
        // later to deliver the profile's result back to the main screen.
        shadowOf(main).clickMenuItem(R.id.menuProfile);
        started[0] = started(main);
        // The profile's illustrations never end on a still clock: frames come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        EditProfileActivity profile = follow(EditProfileActivity.class, started[0]);
        // The favourite-team entry in the local database appears once the profile's first load has
        // answered, and this is used as the sign that the screen is ready. The wait's result is
        // not checked here.
        await(() -> new AppDatabase(profile).getCall("favoriteTeam") != null);
        return profile;
    }

    /**
     * Runs one editing session from start to end and checks that the nick, the language, the
     * line-up notifications and the favourite team each reach the main screen, the local database
     * and the server.
     */
    @Test
    public void editProfileKeepsNickLanguageNotificationsAndTeam() throws Exception {
        AppTestSupport.storeSession();
        db.saveLanguage("en");
        MainActivity main = AppTestSupport.startMain();
        Intent[] started = new Intent[1];
        EditProfileActivity profile = openProfile(main, started);
        TextView nick = profile.findViewById(R.id.tvNick);
        EditText newNick = profile.findViewById(R.id.etNewNick);
        View ok = profile.findViewById(R.id.btnOkEditContent);
        assertEquals("Ana", nick.getText().toString());

        // The FAQ, with its opinion box, and the terms page open from their icons
        click(profile.findViewById(R.id.imFaq));
        // Each started call takes the one intent the icon just started, so the FAQ and the terms
        // page are each checked against their own intent.
        FAQActivity faq = follow(FAQActivity.class, started(profile));
        assertEquals(View.VISIBLE, faq.findViewById(R.id.rlOpinion).getVisibility());
        click(profile.findViewById(R.id.imTerms));
        assertTrue(follow(HelpPageActivity.class, started(profile)).getIntent().getBooleanExtra("TERMS", false));

        // A nick another person has (Carla never signs in here), and an empty one, are refused.
        click(nick);
        assertEquals(View.VISIBLE, newNick.getVisibility());
        newNick.setText("carla");
        click(ok);
        // The refusal for a nick already in use comes only after the server answers, hence the
        // wait.
        assertTrue(await(() -> text(R.string.nameDuplicated).equals(toast())));
        newNick.setText("");
        click(ok);
        // The empty nick is checked without waiting, so the refusal has to come from the screen
        // itself before any request.
        assertEquals(text(R.string.nicknameTooShortOrLong), toast());
        assertEquals("Ana", nick.getText().toString());
        newNick.setText("Anita");
        click(ok);
        // After both refusals the shown nick stayed the old one; only now, with an accepted nick,
        // does the header change.
        assertTrue(await(() -> nick.getText().toString().equals("Anita")));

        // English becomes Spanish; line-up notifications go off; a favourite team is picked.
        click(profile.findViewById(R.id.btnFlagChange));
        CheckBox lineups = profile.findViewById(R.id.cbNotificationsLineups);
        assertTrue(lineups.isChecked());
        click(lineups);
        click(profile.findViewById(R.id.imClickFavoriteTeam));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlTeamSelectionLayout).getVisibility());
        // The team picked is row 1 of the list, the second row, read from the list as laid out by
        // row.
        click(row(profile.findViewById(R.id.lvTeams), 1).findViewById(R.id.tvTeam));
        assertEquals("Aston Villa FC", ((TextView) profile.findViewById(R.id.tvTeam1)).getText().toString());

        click(profile.findViewById(R.id.btnBack));
        assertTrue(await(profile::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The main screen updates only once it is handed the profile's result under the intent
        // kept by openProfile; the nick checks below depend on this.
        shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, shadowOf(profile).getResultIntent());

        assertEquals("Anita", ((TextView) main.findViewById(R.id.tvNick)).getText().toString());
        assertEquals("Anita", db.getNick());
        assertEquals("es", db.getLanguage());
        // Turning the checkbox off is stored as a count of 0 under this key.
        assertEquals(Integer.valueOf(0), db.getNotificationCounts().get("fromLineups"));
        // The favourite team is saved in the local database as a JSON label, so the check looks
        // for the quoted team name inside it.
        assertTrue(await(() -> db.getCall("favoriteTeam").getLabel().contains("\"Aston Villa\"")));
        JSONObject login = standIn("http://users.backend.example/api/login/1/ana-seed-token");
        assertEquals("Anita", login.getString("nick"));
        assertEquals("0", login.getString("notifLineups"));
        JSONObject teams = standIn("http://users.backend.example/api/user/getFavoriteTeams/1/ana-seed-token");
        assertEquals("Aston Villa", teams.getJSONArray("favoriteTeamList").getString(0));
    }

    /** Only the nick changed: the email Ana signed in with stays hers on the server. */
    @Test
    public void aNickChangedAloneKeepsTheEmail() throws Exception {
        // Seeds the stored session; the email cached on the next line is what the nick-only save
        // must leave untouched on the server.
        AppTestSupport.storeSession();
        // Stored like a cached answer, under the key email with 0 as its second argument.
        db.saveCall("email", 0, "ana@example.com"); // as her sign-in keeps it
        EditProfileActivity profile = openProfile(AppTestSupport.startMain(), new Intent[1]);
        click(profile.findViewById(R.id.tvNick));
        ((EditText) profile.findViewById(R.id.etNewNick)).setText("Anita");
        click(profile.findViewById(R.id.btnOkEditContent));
        // The save is done once the header shows the new nick. Only then does back close the
        // profile, so the server read below sees the change.
        assertTrue(await(() -> ((TextView) profile.findViewById(R.id.tvNick)).getText().toString().equals("Anita")));
        click(profile.findViewById(R.id.btnBack));
        assertTrue(await(profile::isFinishing));
        JSONObject login = standIn("http://users.backend.example/api/login/1/ana-seed-token");
        assertEquals("Anita", login.getString("nick"));
        assertEquals("ana@example.com", login.getString("email"));
    }

    /** Back while the FAQ's opinion is being written closes the edit; the screen stays with the text. */
    @Test
    public void backWhileWritingAnOpinionInTheFaqKeepsItOnTheScreen() throws Exception {
        EditProfileActivity profile = openProfile(AppTestSupport.startMain(), new Intent[1]);
        click(profile.findViewById(R.id.imFaq));
        FAQActivity faq = follow(FAQActivity.class, started(profile));
        click(faq.findViewById(R.id.tvOpinion));
        ((EditText) faq.findViewById(R.id.etOpinion)).setText("More leagues, please");
        // Called directly rather than through a view, so this is the activity's own back handling.
        faq.onBackPressed();
        assertFalse(faq.isFinishing());
        TextView opinion = faq.findViewById(R.id.tvOpinion);
        // The opinion's text view is shown again and holds the typed text, so back left the
        // editing box and kept what was written in it.
        assertTrue(opinion.isShown());
        assertEquals("More leagues, please", opinion.getText().toString());
    }

    /** The profile's chats switch flipped, then back saves it and returns the result to the main screen. */
    private static void switchChats(MainActivity main) throws Exception {
        // Each call opens a fresh profile, so calling this twice flips the switch twice.
        Intent[] started = new Intent[1];
        EditProfileActivity profile = openProfile(main, started);
        click(profile.findViewById(R.id.cbChat));
        click(profile.findViewById(R.id.btnBack));
        assertTrue(await(profile::isFinishing));
        // Hands back whatever result code the profile set, without assuming RESULT_OK, because the
        // main screen's handling of that code is what this test observes.
        shadowOf(main).receiveResult(started[0], shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
    }

    @Test
    public void chatsTurnedBackOnAndOffFromTheProfile() throws Exception {
        // Ana has turned her chats off: the main menu says so.
        AppTestSupport.setUpSeed("\"chatsOff\": [\"6\"]", "\"chatsOff\": [\"6\", \"1\"]");
        MainActivity main = AppTestSupport.startMain();
        // enabledChats is a static field on MainActivity, read after the main screen has loaded
        // its menu data.
        assertEquals(Boolean.FALSE, MainActivity.enabledChats);

        // On from the profile: the chats list answers with her chats.
        switchChats(main);
        shadowOf(main).clickMenuItem(R.id.menuChats);
        ChatActivity chats = follow(ChatActivity.class, started(main));
        ListView[] list = new ListView[1];
        // Waits until the chats screen has its list and adapter and the list holds 2 chats. The
        // list view may not exist yet on the first rounds, hence the null checks.
        assertTrue(await(() -> (list[0] = chats.findViewById(R.id.lvChats)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() == 2));
        chats.finish();

        // Off again: the next main menu says so.
        switchChats(main);
        assertEquals(Boolean.FALSE, MainActivity.enabledChats);
        // The main-menu reply for the same token also reports chats off, so the off state is
        // stored on the server as well as kept locally.
        assertFalse(standIn("http://porras.backend.example/api/mainMenuCompiledPorras/1/ana-seed-token").getBoolean("enabledChats"));
    }

    @Test
    public void logoutAsksFirstThenClearsTheSessionAndShowsSignIn() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        Intent[] started = new Intent[1];
        EditProfileActivity profile = openProfile(main, started);

        // Logging out is not done on the tap: the tap only opens the confirmation popup.
        click(profile.findViewById(R.id.btnLogout));
        Intent confirmIntent = started(profile);
        ConfirmLightBluePopupActivity confirm = follow(ConfirmLightBluePopupActivity.class, confirmIntent);
        click(confirm.findViewById(R.id.btnYes));
        // Yes sets result code 1 on the popup. The profile learns the answer only when that code
        // is passed to it under the popup's own intent.
        assertEquals(1, shadowOf(confirm).getResultCode());
        shadowOf(profile).receiveResult(confirmIntent, 1, null);

        assertTrue(await(profile::isFinishing));
        // The profile finishes with code 20, and the main screen reacts to that code below by
        // opening the sign-in screen.
        assertEquals(20, shadowOf(profile).getResultCode());
        assertFalse(db.isUserLoggedIn());
        // The old token is rejected by the server after logout: the main-menu call answers with
        // error "1".
        assertEquals("1", standIn("http://users.backend.example/api/mainMenuCompiledPorras/1/ana-seed-token").getString("error"));

        shadowOf(main).receiveResult(started[0], 20, shadowOf(profile).getResultIntent());
        InitActivity init = follow(InitActivity.class, started(main));
        assertNotNull(init.findViewById(R.id.etEmail));
        assertNotNull(init.findViewById(R.id.btnLogin));
    }

    @Test
    public void aPlainUserHasNoAdministrationAndSwitchesToPaymentOnRequest() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EditProfileActivity profile = openProfile(main, new Intent[1]);
        // With an ordinary nick the restricted block is GONE and mass payments are not on screen.
        assertEquals(View.GONE, profile.findViewById(R.id.rlRestricted).getVisibility());
        assertFalse(profile.findViewById(R.id.rlShowMassPayments).isShown());
        click(profile.findViewById(R.id.rlTutorialImage));
        assertTrue(follow(YouTubeView.class, started(profile)).getIntent().getBooleanExtra("image", false));

        click(profile.findViewById(R.id.imClickPrizes));
        click(profile.findViewById(R.id.tvPaymentsDeferred));
        // Picking deferred and accepting changes only the screen's label here; the server reflects
        // it only after back, as checked at the end.
        click(profile.findViewById(R.id.btnOkPayments));
        assertEquals(text(R.string.config_prizes_deferred), ((TextView) profile.findViewById(R.id.tvPrizesSetting)).getText().toString());
        click(profile.findViewById(R.id.btnBack));
        assertTrue(await(profile::isFinishing));
        assertFalse(standIn("http://users.backend.example/api/user/getFavoriteTeams/1/ana-seed-token").getBoolean("automaticPayments"));
    }

    /** Ana under an administrator's nick; with requested, her deferred prizes asked for (as StatsArea's redeem leaves them). */
    private MainActivity startAsAdministrator(String nick, boolean requested) throws Exception {
        // Seeds the backend with the nick line swapped for the given nick. When requested is true,
        // it also swaps the pendingDeferred/state pair so the prizes start as requested.
        String nickLine = "\"nick\": \"Ana\"", adminLine = "\"nick\": \"" + nick + "\"";
        if (requested) AppTestSupport.setUpSeed(nickLine, adminLine,
                "\"pendingDeferred\": true, \"state\": \"pending\"", "\"state\": \"requested\"");
        else AppTestSupport.setUpSeed(nickLine, adminLine);
        MainActivity main = AppTestSupport.startMain();
        // Sets the same nick in the local database, so the screen sees the chosen nick before any
        // login reply.
        db.updateNick("1", nick);
        return main;
    }

    /** The prizes of the mails the stand-in has sent the administrator (user 1), the last one's. */
    @SuppressWarnings("unchecked")
    private static List<Object> lastMail(String subject) {
        // The backend keeps the mails of user 1 as a list of maps; it is null until a mail has
        // been sent.
        List<Map<String, Object>> mails = (List<Map<String, Object>>) AppTestSupport.backend().userValue("1", "mails");
        assertNotNull("no mail sent", mails);
        // Only the last mail is checked, so an earlier mail with the same subject does not satisfy
        // the check.
        Map<String, Object> mail = mails.get(mails.size() - 1);
        assertEquals(subject, mail.get("subject"));
        return (List<Object>) mail.get("prizes");
    }

    /** Ana's prizes' states as the stand-in holds them. */
    private static String prizeStates() throws Exception {
        JSONArray prizes = standIn("http://users.backend.example/api/user/stats/getUserPrizes/1/ana-seed-token").getJSONArray("winning_stats");
        StringBuilder states = new StringBuilder();
        // The states are joined in the server's order and the trailing space is trimmed; two
        // prizes paid then pending give "paid pending".
        for (int i = 0; i < prizes.length(); i++) states.append(prizes.getJSONObject(i).getString("state")).append(' ');
        return states.toString().trim();
    }

    @Test
    public void anAdministratorMailsAndValidatesTheRequestedMassPayments() throws Exception {
        EditProfileActivity profile = openProfile(startAsAdministrator("adminone", true), new Intent[1]);
        click(profile.findViewById(R.id.rlShowMassPayments));
        TextView amount = profile.findViewById(R.id.tvMassPaymentAmount);
        // Waits for the amount the server reports for the requested prizes, shown with two
        // decimals and the euro sign.
        assertTrue(await(() -> amount.getText().toString().equals("4.00 €")));
        click(profile.findViewById(R.id.btnMassPaymentDetails));
        assertTrue(await(() -> AppTestSupport.backend().userValue("1", "mails") != null));
        // The details mail lists 2 prizes, the two seeded in the requested state.
        assertEquals(2, lastMail("massPaymentsDetails").size());

        click(profile.findViewById(R.id.btnMassPaymentValidate));
        Intent confirmIntent = started(profile);
        ConfirmLightBluePopupActivity confirm = follow(ConfirmLightBluePopupActivity.class, confirmIntent);
        click(confirm.findViewById(R.id.btnYes));
        // The popup's yes result is handed to the profile under the popup's intent, which triggers
        // the validation request.
        shadowOf(profile).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        // Validation is checked twice: the shown amount drops to 0.00 € and both prizes are paid
        // on the server.
        assertTrue(await(() -> amount.getText().toString().equals("0.00 €")));
        assertEquals("paid paid", prizeStates());
    }

    @Test
    public void anAdministratorConfirmsAPrizePaidByItsId() throws Exception {
        EditProfileActivity profile = openProfile(startAsAdministrator("AdminTwo", false), new Intent[1]);
        EditText prizeId = profile.findViewById(R.id.etEmailID);
        click(profile.findViewById(R.id.rlSendConfirmation));
        prizeId.setText("2026010419");
        click(profile.findViewById(R.id.btnYes));
        // This id is refused at once, with no wait for a reply. The box stays open, and the
        // backend's call log shows no confirmPrizes request was made.
        assertTrue(toast().startsWith("Error: El identificador no es correcto"));
        assertTrue(profile.findViewById(R.id.rlConfirmEmail).isShown());
        assertFalse(AppTestSupport.backend().calls().stream().anyMatch(c -> c.contains("confirmPrizes")));

        prizeId.setText("209901010000");
        click(profile.findViewById(R.id.btnYes));
        // This id passes the screen's check and is sent, and the server's error text comes back as
        // the toast.
        assertTrue(await(() -> "Error: no prize has the id 209901010000".equals(toast())));
        // The box is opened again before the next try, unlike after the first refusal, where it is
        // checked to still be shown.
        click(profile.findViewById(R.id.rlSendConfirmation));
        prizeId.setText("202601041930");
        click(profile.findViewById(R.id.btnYes));
        assertTrue(await(() -> "Confirmados pagos".equals(toast())));
        // Only the first prize is now paid, so the second one keeps its pending state.
        assertEquals("paid pending", prizeStates());
    }

    @Test
    public void anAdministratorMailsThePendingPrizesAndDeletesTheAccountsAskedFor() throws Exception {
        EditProfileActivity profile = openProfile(startAsAdministrator("adminone", false), new Intent[1]);
        click(profile.findViewById(R.id.rlSendEmail));
        // The screen takes its reply before the next request (the two share one request flag)
        assertTrue(await(() -> "Solicitud de pagos pendientes enviada".equals(toast())));
        // The mail is read only after the toast, so the send request has finished before the next
        // button is used.
        assertEquals(2, lastMail("pendingPrizes").size());

        click(profile.findViewById(R.id.rlDeleteUser));
        assertTrue(await(() -> "Usuario borrado correctamente.".equals(toast())));
        // The account with id 9 is deleted on the server, so its nick can no longer be read.
        assertNull(AppTestSupport.backend().userValue("9", "nick"));
        // A second delete with nothing left to remove gets the not-found reply, so the delete acts
        // once and does not fail silently.
        click(profile.findViewById(R.id.rlDeleteUser));
        assertTrue(await(() -> "No se ha encontrado usuario.".equals(toast())));
    }

    @Test
    public void designSaveToListPickDeleteAndKeepAnAvatar() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        Intent[] started = new Intent[1];
        EditProfileActivity profile = openProfile(main, started);

        click(profile.findViewById(R.id.imClickAvatar));
        Intent avatarIntent = started(profile);
        AvatarActivity avatars = follow(AvatarActivity.class, avatarIntent);
        LinearLayout slots = avatars.findViewById(R.id.lySavedAvatars);
        // The saved-avatar strip always has 10 slots, whether or not they are filled.
        assertEquals(10, slots.getChildCount());
        // A full second of looper time lets the designer finish loading before a colour is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The hair (the first part shown) takes colour 7, and the design goes to the list.
        ListView colors = avatars.findViewById(R.id.lvColors);
        // The click goes through the list's item handler with the row view as laid out, position 7
        // and id 0. The saved design then stores "7" as the hair colour.
        colors.performItemClick(row(colors, 7), 7, 0);
        click(avatars.findViewById(R.id.btnAddToList));
        // The server's list grows from 1 to 2, and the new design is the second entry.
        assertTrue(await(() -> savedAvatars().length() == 2));
        JSONArray list = savedAvatars();
        assertEquals("7", list.getJSONObject(1).getJSONObject("avatar").getJSONObject("hair").getString("color"));

        // The first saved one is picked; the new one is deleted after the confirmation.
        click(slots.getChildAt(0));
        // A long click on slot 1 asks to delete it, which opens the confirmation popup.
        slots.getChildAt(1).performLongClick();
        Intent confirmIntent = started(avatars);
        ConfirmLightBluePopupActivity confirm = follow(ConfirmLightBluePopupActivity.class, confirmIntent);
        click(confirm.findViewById(R.id.btnYes));
        shadowOf(avatars).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
        // The deletion happens only after the popup's result reaches the designer, and the list
        // shrinks back to 1.
        assertTrue(await(() -> savedAvatars().length() == 1));

        click(avatars.findViewById(R.id.btnSaveAvatar));
        assertTrue(await(avatars::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(avatars).getResultCode());
        // The chosen design travels back as a JSON string under AVATAR. The same string is stored
        // locally, and the server's login reply holds the same shirt.
        JSONObject kept = new JSONObject(shadowOf(avatars).getResultIntent().getStringExtra("AVATAR"));
        assertEquals("1", kept.getJSONObject("hair").getString("color"));
        assertEquals("1", kept.getJSONObject("shirt").getString("id"));
        assertEquals(kept.toString(), db.getAvatar());
        JSONObject login = standIn("http://users.backend.example/api/login/1/ana-seed-token");
        assertEquals("1", login.getJSONObject("avatar").getJSONObject("shirt").getString("id"));

        // Handing the designer's result to the profile is what makes its avatar view visible.
        shadowOf(profile).receiveResult(avatarIntent, Activity.RESULT_OK, shadowOf(avatars).getResultIntent());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imAvatar).getVisibility());
    }

    /**
     * Native graphics mode makes the views really draw pixels, so the bitmap comparisons below
     * compare drawings.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theAvatarDesignerGoesThroughEveryPartAndRedrawsAPickedColour() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EditProfileActivity profile = openProfile(main, new Intent[1]);
        click(profile.findViewById(R.id.imClickAvatar));
        AvatarActivity avatars = follow(AvatarActivity.class, started(profile));
        TextView part = avatars.findViewById(R.id.tvPartName);
        Set<String> names = new HashSet<>();
        // 11 presses of the next-part button give 11 distinct part names, so every press shows a
        // new part.
        for (int i = 0; i < 11; i++) {
            tap(avatars, R.id.btnNextPart);
            names.add(part.getText().toString());
        }
        assertEquals(11, names.size());

        // Back at the hair: another colour redraws the preview, and that picture is kept when saved.
        Avatar preview = avatars.findViewById(R.id.avAvatar);
        Bitmap before = preview.getBitmap();
        ListView colors = avatars.findViewById(R.id.lvColors);
        colors.performItemClick(row(colors, 3), 3, 0);
        Bitmap after = preview.getBitmap();
        // The preview's bitmap changes when a colour is picked, so the new colour is drawn at
        // once.
        assertFalse(before.sameAs(after));
        tap(avatars, R.id.btnSaveAvatar);
        assertTrue(await(avatars::isFinishing));
        // After saving, the bitmap cached for user "1" on the main screen matches the preview
        // drawn after the colour change.
        assertTrue(after.sameAs(MainActivity.getCachedBitmap("1")));
    }

    @Test
    public void aFriendsAvatarZoomedOpensForEditing() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        shadowOf(main).clickMenuItem(R.id.menuFriends);
        FriendsActivity friends = follow(FriendsActivity.class, started(main));
        ListView list = friends.findViewById(R.id.lvProfileFriends);
        // The friends list holds 3 entries once loaded.
        assertTrue(await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));

        // Carla's request shows her avatar; the list takes a tap only a second after the last one.
        int carla = 0;
        while (!"Carla".equals(((NewsItem2) list.getAdapter().getItem(carla)).getName())) carla++;
        // The search walks forward until the name matches; if no entry matches, it runs past the
        // end and the adapter call throws. The avatar source taken here must later equal the
        // AVATAR extra passed to the designer.
        String avatar = ((NewsItem2) list.getAdapter().getItem(carla)).getSource();
        View row = AppTestSupport.shownRow(list, carla);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        AppTestSupport.tap(row.findViewById(R.id.imAvatarProfileFriend));
        AvatarZoomActivity zoom = follow(AvatarZoomActivity.class, started(friends));
        // The zoom shows its import block for this friend's avatar.
        assertEquals(View.VISIBLE, zoom.findViewById(R.id.rlImportAvatar).getVisibility());

        // Her avatar opens in the avatar designer.
        AppTestSupport.tap(zoom.findViewById(R.id.btnImportAvatar));
        Intent design = started(zoom);
        // The zoom finishes as soon as it starts the designer, so back from the designer does not
        // return to it.
        assertTrue(zoom.isFinishing());
        assertEquals(avatar, design.getStringExtra("AVATAR"));
        AvatarActivity avatars = follow(AvatarActivity.class, design);
        assertNotNull(avatars.findViewById(R.id.avAvatar));
    }

    @Test
    public void newAccountPicksTeamGivesReferralThenSeesTheIntroAndTheWalkthrough() throws Exception {
        // The new account is in one upcoming porra
        AppTestSupport.setUpSeed("\"porras\": [", "\"porras\": [{\"porraID\": \"p8\", \"matchID\": \"5004\", \"groupName\": \"Nuevos\","
                + " \"bet\": 0, \"prize\": -1, \"participants\": [{\"userID\": \"9\", \"localScore\": 1, \"visitorScore\": 0}]},");
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent()).setup().get();
        ((EditText) init.findViewById(R.id.etEmail)).setText("nuevo@example.com");
        ((EditText) init.findViewById(R.id.etPassword)).setText("nuevo123");
        AppTestSupport.tap(init.findViewById(R.id.btnLogin));
        Intent popupIntent = started(init);
        FavoriteTeamPopupActivity popup = follow(FavoriteTeamPopupActivity.class, popupIntent);
        // A fresh account's login leads straight to the favourite-team popup, with a referral
        // requested and the device id passed along.
        assertTrue(popupIntent.getBooleanExtra("REFERRAL_NEEDED", false));
        assertTrue(popupIntent.hasExtra("DEVICE_ID"));

        click(row(popup.findViewById(R.id.lvTeams), 0).findViewById(R.id.tvTeam));
        View referral = popup.findViewById(R.id.lyReferral);
        // The referral field appears only after a team is picked, and not at once, hence the wait.
        assertTrue(await(() -> referral.getVisibility() == View.VISIBLE));
        ((EditText) popup.findViewById(R.id.etReferral)).setText("Ana");
        click(popup.findViewById(R.id.btnAccept));
        assertTrue(await(popup::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // The new user's token is read from the local session, which the login has just stored.
        JSONObject teams = standIn("http://users.backend.example/api/user/getFavoriteTeams/9/" + db.getUserIdAndToken()[1]);
        assertEquals(1, teams.getJSONArray("favoriteTeamList").length());

        shadowOf(init).receiveResult(popupIntent, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        MainActivity main = follow(MainActivity.class, started(init));
        // The new main screen starts the intro on its own, so the next started intent is the
        // intro's.
        Intent introIntent = started(main);
        NewUserIntroActivity intro = follow(NewUserIntroActivity.class, introIntent);
        TextView page = intro.findViewById(R.id.tvIntroText);
        String first = page.getText().toString();
        click(intro.findViewById(R.id.btnIntroNext));
        assertFalse(first.equals(page.getText().toString()));
        click(intro.findViewById(R.id.btnIntroClose));
        assertTrue(intro.isFinishing());
        // Closing the intro clears the pending new-user flag, and that flag is what keeps the
        // intro from showing on the next start.
        assertFalse(db.isNewUserCallPending());

        // Then the main screen's walkthrough over its upcoming porra; back steps through join, menu and help page
        assertTrue(await(() -> ((ListView) main.findViewById(R.id.lvNextPorras)).getAdapter().getCount() == 1));
        shadowOf(main).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
        Intent walkthrough = started(main);
        ConfirmLightBluePopupActivity help = follow(ConfirmLightBluePopupActivity.class, walkthrough);
        assertEquals(text(R.string.new_user_intro_main), ((TextView) help.findViewById(R.id.tvArrowHelpMain)).getText().toString());
        assertEquals("p8", ((PorraMatch) ((ListView) help.findViewById(R.id.lvEnCurso)).getAdapter().getItem(0)).getPorraId());
        // Four presses of back walk through the walkthrough's steps; after the last one the popup
        // has finished.
        for (int step = 0; step < 4; step++) help.onBackPressed();
        assertTrue(help.isFinishing());
        shadowOf(main).receiveResult(walkthrough, shadowOf(help).getResultCode(), null);
        // The main screen answers the walkthrough's end by starting an activity with the burger
        // extra.
        assertTrue(started(main).hasExtra("burger"));

        // Not again on the next start
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(await(() -> ((ListView) again.findViewById(R.id.lvNextPorras)).getAdapter().getCount() == 1));
        // A fresh main screen with the same stored data starts nothing once its porras are loaded,
        // so the intro and the walkthrough run once per account.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aWrongReferralCodeIsRefusedAndThePopupStays() throws Exception {
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent()).setup().get();
        ((EditText) init.findViewById(R.id.etEmail)).setText("nuevo@example.com");
        ((EditText) init.findViewById(R.id.etPassword)).setText("nuevo123");
        AppTestSupport.tap(init.findViewById(R.id.btnLogin));
        FavoriteTeamPopupActivity popup = follow(FavoriteTeamPopupActivity.class, started(init));
        // The first team row is picked, which brings up the referral field.
        click(row(popup.findViewById(R.id.lvTeams), 0).findViewById(R.id.tvTeam));
        View referral = popup.findViewById(R.id.lyReferral);
        assertTrue(await(() -> referral.getVisibility() == View.VISIBLE));

        ((EditText) popup.findViewById(R.id.etReferral)).setText("nobody");
        click(popup.findViewById(R.id.btnAccept));
        assertTrue(await(() -> text(R.string.error_referral_not_valid).equals(toast())));
        // After the refusal the popup stays open, so the code can be corrected and sent again.
        assertFalse(popup.isFinishing());
    }

    @Test
    public void aProfileSavedAfterTheSessionWasReplacedLogsOut() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        Intent[] started = new Intent[1];
        EditProfileActivity profile = openProfile(main, started);
        // Ana signs in on another device: this device's token is no longer valid.
        HttpURLConnection other = (HttpURLConnection) new URL("http://users.backend.example/api/login/").openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write("email=ana%40example.com&password=ana123".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, other.getResponseCode());

        // Flipping a setting gives back something to save, so the stale token is used when back is
        // pressed.
        click(profile.findViewById(R.id.cbNotificationsLineups));
        click(profile.findViewById(R.id.btnBack));
        Intent next = started(profile);
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        // Instead of returning to the main screen, the profile opens sign-in with LOGOUT set and
        // finishes.
        assertTrue(next.getBooleanExtra("LOGOUT", false));
        assertTrue(profile.isFinishing());
    }
}
