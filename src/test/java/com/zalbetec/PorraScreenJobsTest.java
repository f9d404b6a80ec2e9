/*
 * Robolectric tests drive the porra screen (EscenarioPrincipalGlobalActivity) the way a user
 * would. Each test starts the main screen through AppTestSupport, taps a porra's row in one of its
 * lists, and builds the porra screen from the intent that tap started. It then works the match
 * page, the chat page and the popups the screen starts, building each popup from its intent and
 * handing the popup's result back by hand. openPorra stores the screen's controller in
 * porraController, so it must run before popupClosed or any test that pauses, recreates or
 * destroys the screen. Server-side effects are read by reflection from the backend object held in
 * AppTestSupport (standIn), and server changes are made by editing that object or by HTTP calls
 * made as Luis (asLuis); time advances both by idling the main looper and by settle's wall-clock
 * wait.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.matches.StatsMatchActivity;
import com.zalbetec.activities.popup.InviteSharePopupActivity;
import com.zalbetec.activities.popup.LikeUnlikeActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.prizes.PrizeAnnouncerPopupActivity;
import com.zalbetec.activities.popup.faq.ClueActivity;
import com.zalbetec.activities.popup.faq.SpamInfoActivity;
import com.zalbetec.activities.youtube.TutorialVideoPopupActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.chat.ChatAdapter;
import app.db.AppDatabase;
import app.model.FeedComment;
import app.model.PlayerStats;
import app.model.PorraMatch;
import app.porra.ChatFragment;

/** The porra screen opened from the main list: match page, chat page, invitation and its popups. */
@RunWith(RobolectricTestRunner.class)
public class PorraScreenJobsTest {

    @Before
    public void setUp() throws Exception {
        // Resets the shared environment with its default data before every test; tests that need a
        // live match call AppTestSupport.setUp again with the path liveSeed writes, which replaces
        // this default.
        AppTestSupport.setUp();
    }

    // ---- helpers ----

    private ActivityController<EscenarioPrincipalGlobalActivity> porraController;

    /** Taps the row of the given porra in one of the main lists and opens the porra screen it starts. */
    private EscenarioPrincipalGlobalActivity openPorra(MainActivity main, int listId, String porraId,
                                                       Intent[] started) throws Exception {
        // Finds the porra's position by scanning every adapter item as a PorraMatch, so every list
        // searched here must hold only PorraMatch items.
        ListView list = main.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // There is no break, so if the same porra id were listed twice the last position would
            // win; position stays -1 when the id is absent and the assertion below reports the
            // missing id.
            if (((PorraMatch) adapter.getItem(i)).getPorraId().equals(porraId)) position = i;
        }
        assertTrue("porra " + porraId + " listed", position >= 0);
        // Taps the rlItemMainPorra view inside the row as laid out on screen (shownRow), not a
        // freshly inflated row, so the click listener attached to the visible row is the one that
        // runs.
        AppTestSupport.tap(AppTestSupport.shownRow(list, position).findViewById(R.id.rlItemMainPorra));
        // The main screen starts the porra screen only after the row's fade, so one second of
        // looper time must run before the started intent exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        // nextStarted takes what the main screen started; checking the class makes the helper fail
        // loudly if anything other than the porra screen comes first.
        Intent next = AppTestSupport.nextStarted(main);
        assertEquals(EscenarioPrincipalGlobalActivity.class.getName(), next.getComponent().getClassName());
        // started is an optional one-slot out parameter; a caller that later hands the porra's
        // result back to the main screen needs this exact intent for receiveResult.
        if (started != null) started[0] = next;
        // setup() runs the screen through create, start and resume with the tapped row's intent.
        // The controller is kept in the field so popupClosed, recreate and destroy later act on
        // this same instance.
        porraController = Robolectric.buildActivity(EscenarioPrincipalGlobalActivity.class, next).setup();
        EscenarioPrincipalGlobalActivity porra = porraController.get();
        ListView participants = porra.findViewById(R.id.lvParticipants);
        // The participants arrive asynchronously; idleUntil polls until at least one row exists,
        // and every test counts on the list being filled before it goes on.
        assertTrue(AppTestSupport.idleUntil(() -> participants.getAdapter().getCount() > 0));
        return porra;
    }

    private static String text(View root, int id) {
        // Casts to TextView, so the id must name a TextView or the call throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A view of the match page's scoreboard: the one outside its participant rows, which reuse the ids. */
    private static String scoreboard(EscenarioPrincipalGlobalActivity porra, int id) {
        // Page 0 of the pager is the match page; its fragment's root view is what gets searched.
        ViewPager pager = porra.findViewById(R.id.escenarioGlobalViewPager);
        // outsideLists skips the participant list's subtree, so the scoreboard's tvLocalScore is
        // found rather than the tvLocalScore of a participant row that reuses the id.
        View found = outsideLists(((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView(), id);
        // If no view with that id exists outside the lists, found is null and this line throws
        // NullPointerException.
        return ((TextView) found).getText().toString();
    }

    private static View outsideLists(View view, int id) {
        // Depth-first search: the view itself is checked first, so an AdapterView whose own id
        // matches is still returned, and only its children are skipped.
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = outsideLists(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        // The first match in child-index order wins; null means the id is absent or occurs only
        // inside lists.
        return null;
    }

    /** The porra screen goes under a popup and comes back, as when the popup closes. */
    private void popupClosed() {
        // Pausing and resuming the same instance makes the screen run its resume steps as it would
        // on returning from a popup; tests call this right after handing back a popup's result.
        porraController.pause().resume();
    }

    /** Lets the network answer whatever is under way (about a second). */
    private static void settle() throws InterruptedException {
        // Uses wall-clock time rather than looper time, because network replies arrive on other
        // threads in real time; idleUntil keeps running the main looper meanwhile so their
        // callbacks are delivered.
        long end = System.currentTimeMillis() + 1000;
        // The condition becomes true only when the second is up, so the boolean idleUntil returns
        // carries no information here.
        AppTestSupport.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The row of the participant with that nick on the match page. */
    private static View participantRow(Activity porra, String nick) {
        // Walks the participant list for the first row whose PlayerStats nick matches exactly.
        ListView list = porra.findViewById(R.id.lvParticipants);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PlayerStats) list.getAdapter().getItem(i)).getNick().equals(nick)) {
                // Builds a fresh row through getView with no recycled view, which is enough for
                // reading its texts but is not the view shown on screen.
                return list.getAdapter().getView(i, null, list);
            }
        }
        // Reaching this point means no participant had that nick.
        throw new AssertionError("no participant " + nick);
    }

    /** A finger drawn from right to left across the pager. */
    private static void swipeToNextPage(View pager) {
        // Every event shares the same down time t; each later event's time steps 20 ms beyond it.
        long t = SystemClock.uptimeMillis();
        // The finger stays at half the pager's height and starts at 90% of its width.
        float y = pager.getHeight() / 2f, width = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
        // Eight moves, each 10% of the width further left: at i = 1 the finger is at 0.8 of the
        // width, and at i = 8 at 0.9 − 0.8 = 0.1. That is 80% of the width covered in 160 ms, a
        // drag long and fast enough for the pager to advance one page.
        for (int i = 1; i <= 8; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, width * (0.9f - 0.1f * i), y, 0));
        // The lift comes 180 ms after the press at the last move's x, so the final stretch adds no
        // further movement.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
    }

    /**
     * Only the comment's text is trimmed, not the argument; items with null text are skipped, and
     * the first match is returned, or -1.
     */
    private static int commentPosition(ListView chat, String text) {
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            FeedComment comment = (FeedComment) chat.getAdapter().getItem(i);
            if (comment.getText() != null && comment.getText().trim().equals(text)) return i;
        }
        return -1;
    }

    /** The position of the chat's event of that kind (a card type, or "goal"), at that minute if one is given. */
    private static int eventPosition(ListView chat, String type, String minute) {
        // Events are matched on the ownership field, which for chat events carries the kind
        // ("goal", "Red", "YellowRed"). A null minute matches any time.
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            FeedComment event = (FeedComment) chat.getAdapter().getItem(i);
            // The minute is compared as the match-time string itself, apostrophe included, for
            // example "50'".
            if (type.equals(event.getOwnership()) && (minute == null || minute.equals(event.getMatchTime()))) return i;
        }
        return -1;
    }

    /** p1's chat page with Luis's comment long-pressed, as a user starts a reply to it. */
    private EscenarioPrincipalGlobalActivity longPressLuisComment() throws Exception {
        // p1 is taken from the ended porras list.
        EscenarioPrincipalGlobalActivity porra = openPorra(AppTestSupport.startMain(), R.id.lvEndedPorras, "p1", null);
        ListView chat = porra.findViewById(R.id.lvChat);
        // The chat is page 1 of the pager; the swipe moves there from the match page.
        swipeToNextPage(porra.findViewById(R.id.escenarioGlobalViewPager));
        // Waits for Luis's comment first, so commentPosition below cannot return -1 when the row
        // is fetched.
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Hoy gana el Rojos") != null));
        // The long press on the shown row is what opens the reply box that the reply tests fill
        // in.
        AppTestSupport.shownRow(chat, commentPosition(chat, "Hoy gana el Rojos")).performLongClick();
        return porra;
    }

    private static FeedComment comment(ListView chat, String text) {
        // Returns the listed FeedComment object itself, so callers that hold it can see later
        // changes made to that same instance.
        int position = commentPosition(chat, text);
        return position < 0 ? null : (FeedComment) chat.getAdapter().getItem(position);
    }

    /** Runs the porra screen's timers (its refresh decider every 61 s) and waits for the replies. */
    private static void runTimers(Duration duration) throws InterruptedException {
        // Runs every looper task due within the duration. With 62 seconds the 61-second refresh
        // decider fires once, and settle then waits for the replies to the calls it started.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** What the porra stand-in holds (a field of backend.PorraArea). */
    @SuppressWarnings("unchecked")
    private static <T> T standIn(String field) throws Exception {
        // Reads AppTestSupport's static backend field by reflection; get(null) works only because
        // the field is static.
        Field f = AppTestSupport.class.getDeclaredField("backend");
        f.setAccessible(true);
        Object backend = f.get(null);
        Field areas = backend.getClass().getDeclaredField("areas");
        areas.setAccessible(true);
        // Takes the first object in the backend's areas list whose simple class name is PorraArea;
        // its field is read by name.
        for (Object area : (List<Object>) areas.get(backend)) {
            if (area.getClass().getSimpleName().equals("PorraArea")) {
                Field held = area.getClass().getDeclaredField(field);
                held.setAccessible(true);
                // Returns the field's own object, not a copy, so callers that poll its size or
                // contents see entries the server adds afterwards. The cast to T is unchecked and
                // only fails where the caller uses a wrong type.
                return (T) held.get(area);
            }
        }
        // Reaching this point means no area of that class was registered.
        throw new AssertionError("no porra area");
    }

    /** Luis, on his own phone, calls one of the porra endpoints of the stand-in. */
    private static void asLuis(String endpoint, String form) throws Exception {
        // The URL carries the endpoint name, Luis's user id 2 and his token, so the backend treats
        // the call as coming from Luis's own session rather than the app's.
        HttpURLConnection call = (HttpURLConnection) new URL("http://porras.backend.example/api/porra/comment/" + endpoint
                + "/2/luis-seed-token").openConnection();
        // Enabling output makes HttpURLConnection send a POST whose body is the form string.
        call.setDoOutput(true);
        // The form must already be percent-encoded; callers pass a JSON array holding one comment
        // id in that form.
        call.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and waits for the answer; anything other than 200
        // fails the test at once.
        assertEquals(200, call.getResponseCode());
    }

    /** The seed with the match of porra p3 (5003) under way since kick-off, a local goal at each minute given. */
    private static Path liveSeed(LocalDateTime kickoff, int... goalMinutes) throws Exception {
        // Reads the shared seed file relative to the working directory, so tests must run from the
        // project root.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                StandardCharsets.UTF_8));
        JSONArray matches = seed.getJSONArray("matches");
        for (int i = 0; i < matches.length(); i++) {
            JSONObject match = matches.getJSONObject(i);
            // Only match 5003 is changed; every other match is written back as read.
            if (match.getString("id").equals("5003")) {
                // Copies the 5001 entry of matchStats to 5003, so the live match gets the same
                // statistics object.
                seed.getJSONObject("matchStats").put("5003", seed.getJSONObject("matchStats").get("5001"));
                // dayOffset is the signed day difference between today and the kick-off date. For
                // example, a kick-off 70 minutes before 00:30 gives -1. The time is written as
                // 24-hour HH:mm, and the local score equals the number of goal minutes, so
                // liveSeed(today at 00:00, 12) yields dayOffset 0, time "00:00" and a 1–0 score.
                match.put("dayOffset", ChronoUnit.DAYS.between(LocalDate.now(), kickoff.toLocalDate()))
                        .put("time", kickoff.format(DateTimeFormatter.ofPattern("HH:mm")))
                        .put("localScore", goalMinutes.length).put("visitorScore", 0);
                // Each minute becomes a local, non-own goal by the same player, so the scorers
                // line names that one player for every goal.
                JSONArray goals = new JSONArray();
                for (int minute : goalMinutes) {
                    goals.put(new JSONObject().put("playerID", "10105").put("local", true).put("minute", minute).put("ownGoal", false));
                }
                match.put("goals", goals);
            }
        }
        // The modified seed goes to a temp file removed when the JVM exits, and its path is handed
        // to AppTestSupport.setUp.
        File file = File.createTempFile("seed-live", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        return file.toPath();
    }

    // ---- jobs ----

    @Test
    public void openPorraShowsMatchScoreAndBetsAndTheListTakesTheScore() throws Exception {
        // Kick-off at today's midnight with one local goal at minute 12 puts p3 under way with a
        // 1–0 score, so it appears in the live list.
        AppTestSupport.setUp(liveSeed(LocalDate.now().atStartOfDay(), 12));
        MainActivity main = AppTestSupport.startMain();
        ListView live = main.findViewById(R.id.lvLivePorras);
        // The live list fills asynchronously; exactly one row is expected, the seeded live porra.
        assertTrue(AppTestSupport.idleUntil(() -> live.getAdapter().getCount() == 1));
        Intent[] started = new Intent[1];
        // The started intent is captured so the porra screen's result can later be delivered to
        // the main screen against it.
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvLivePorras, "p3", started);

        assertEquals("Rojos del Norte", scoreboard(porra, R.id.tvLocalName));
        assertEquals("Verdes de la Sierra", scoreboard(porra, R.id.tvVisitorName));
        // The scoreboard's 1 equals the single goal minute given to liveSeed.
        assertEquals("1", scoreboard(porra, R.id.tvLocalScore));
        assertEquals("0", scoreboard(porra, R.id.tvVisitorScore));
        assertTrue(scoreboard(porra, R.id.tvScorers).contains("Iglesias"));
        assertEquals("Prize: 5€", scoreboard(porra, R.id.tvPrize));
        assertEquals(2, ((ListView) porra.findViewById(R.id.lvParticipants)).getAdapter().getCount());
        // The first row as shown on screen must carry ranking "1".
        assertEquals("1", text(AppTestSupport.shownRow(porra.findViewById(R.id.lvParticipants), 0), R.id.tvRanking));
        View ana = participantRow(porra, "Ana");
        // participantRow reads each bet from a freshly built row, found by nick rather than by
        // position.
        assertEquals("2", text(ana, R.id.tvLocalScore));
        assertEquals("2", text(ana, R.id.tvVisitorScore));
        View luis = participantRow(porra, "Luis");
        assertEquals("3", text(luis, R.id.tvLocalScore));
        assertEquals("0", text(luis, R.id.tvVisitorScore));
        // The match statistics show the minute under way
        AppTestSupport.tap(porra.findViewById(R.id.btnMatchStats));
        // The stats tap is the most recent start here, so the next started intent is the
        // statistics screen.
        Intent stats = shadowOf(porra).getNextStartedActivity();
        assertEquals(StatsMatchActivity.class.getName(), stats.getComponent().getClassName());
        StatsMatchActivity statsScreen = Robolectric.buildActivity(StatsMatchActivity.class, stats).setup().get();
        // The match page shows a running minute ending in an apostrophe, and the statistics screen
        // must show that same string.
        assertTrue(scoreboard(porra, R.id.tvMatchMinute).endsWith("'"));
        assertEquals(scoreboard(porra, R.id.tvMatchMinute), text(statsScreen, R.id.tvMinute));

        porra.onBackPressed();
        // 400 ms of looper time lets a delayed finish after the back press run before the result
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(porra.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(porra).getResultCode());
        Intent result = shadowOf(porra).getResultIntent();
        // -1 is the default, so the assertion also proves the extra exists.
        assertEquals(1, result.getIntExtra("localScore", -1));
        // Delivers the porra screen's result to the main screen as the system would, against the
        // intent captured by openPorra.
        shadowOf(main).receiveResult(started[0], Activity.RESULT_OK, result);
        // A fresh row built after the result must show the score the porra screen handed back.
        View row = live.getAdapter().getView(0, null, live);
        assertEquals("1", text(row, R.id.tvLocalScore));
        assertEquals("0", text(row, R.id.tvVisitorScore));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLivePorraOpenedForTheFirstTimeFollowsTheMatch() throws Exception {
        AppTestSupport.setUp(liveSeed(LocalDate.now().atStartOfDay(), 12));
        // The server's refresh settings: the match's fast call is due at each pass (a minute in the real app)
        new AppDatabase(RuntimeEnvironment.getApplication()).saveCallTimes(new JSONArray()
                .put(new JSONObject().put("timeToCallName", "repCallPorraFast").put("timeToCall", "0")));
        // The call times are stored before the main screen starts, so the porra screen opened from
        // it finds the fast call already due.
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvLivePorras, "p3", null);
        assertEquals("0", scoreboard(porra, R.id.tvVisitorScore));
        // The visitors score on the server; the screen's next refresh brings it
        Field matches = AppTestSupport.backend().getClass().getDeclaredField("matches");
        matches.setAccessible(true);
        for (Map<String, Object> match : (List<Map<String, Object>>) matches.get(AppTestSupport.backend())) {
            if (match.get("id").equals("5003")) match.put("visitorScore", 1);
        }
        // 62 seconds passes the 61-second refresh once; with the fast call's time at 0 that pass
        // must fetch the match.
        runTimers(Duration.ofSeconds(62));
        // The refresh reply arrives asynchronously, so the visitors' 1 is polled for rather than
        // read at once.
        assertTrue(AppTestSupport.idleUntil(() -> scoreboard(porra, R.id.tvVisitorScore).equals("1")));
    }

    @Test
    public void chatSendsACommentLikesOneAndReportsAnother() throws Exception {
        // The server's refresh settings (minutes between porra calls): each call due at once
        JSONArray times = new JSONArray();
        // All three porra calls get a time of 0, so the refresh after runTimers makes each of
        // them.
        for (String call : new String[]{"repCallPorraFast", "repCallPorraComments", "repCallPorraSuperSlow"}) {
            times.put(new JSONObject().put("timeToCallName", call).put("timeToCall", "0"));
        }
        new AppDatabase(RuntimeEnvironment.getApplication()).saveCallTimes(times);
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);
        ListView chat = porra.findViewById(R.id.lvChat);
        // The match page shows the last comment; tapping it opens the chat page
        TextView last = porra.findViewById(R.id.tvMatchMessage);
        // The match page's last-comment box must be visible before it is tapped; tapping it
        // switches the pager to the chat.
        assertEquals(View.VISIBLE, last.getVisibility());
        AppTestSupport.tap(last);
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Hoy gana el Rojos") != null));

        // Send a comment: it shows at once and is confirmed by the server
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("Gran partido el de hoy, Luis");
        // The new comment must first appear without an id, shown at once, and then gain the
        // server's comment id; the poll waits for both.
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Gran partido el de hoy, Luis") != null
                && comment(chat, "Gran partido el de hoy, Luis").getCommentId() != null));

        // Like Luis's first comment
        int position = commentPosition(chat, "Hoy gana el Rojos");
        // A plain item click on the comment opens the like/unlike popup; a fresh row view is
        // enough, as only its position matters.
        chat.performItemClick(chat.getAdapter().getView(position, null, chat), position, 0);
        Intent likeIntent = shadowOf(porra).getNextStartedActivity();
        assertEquals(LikeUnlikeActivity.class.getName(), likeIntent.getComponent().getClassName());
        LikeUnlikeActivity like = Robolectric.buildActivity(LikeUnlikeActivity.class, likeIntent).setup().get();
        AppTestSupport.tap(like.findViewById(R.id.lyLike));
        // Tapping like finishes the popup, whose result code is then handed back unchanged.
        assertTrue(like.isFinishing());
        shadowOf(porra).receiveResult(likeIntent, shadowOf(like).getResultCode(), null);
        popupClosed();
        // The like reaches the server asynchronously after the popup closes, so isLiked is polled.
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Hoy gana el Rojos").isLiked()));
        // The shown row's other-likes counter reads "1" once Ana's like is counted.
        assertEquals("1", text(AppTestSupport.shownRow(chat, commentPosition(chat, "Hoy gana el Rojos")), R.id.tvLikesOther));

        // Report his other one, reading the spam information on the way
        position = commentPosition(chat, "Suerte la tuya");
        chat.performItemClick(chat.getAdapter().getView(position, null, chat), position, 0);
        Intent reportIntent = shadowOf(porra).getNextStartedActivity();
        LikeUnlikeActivity report = Robolectric.buildActivity(LikeUnlikeActivity.class, reportIntent).setup().get();
        // The dislike option must be chosen first; the spam information and the report control
        // below belong to it.
        AppTestSupport.tap(report.findViewById(R.id.lyDislike));
        AppTestSupport.tap(report.findViewById(R.id.btnInfoSpam));
        // The spam information popup is started by the report popup, not by the porra screen.
        Intent infoIntent = shadowOf(report).getNextStartedActivity();
        assertEquals(SpamInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
        SpamInfoActivity info = Robolectric.buildActivity(SpamInfoActivity.class, infoIntent).setup().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.spam_info_title), text(info, R.id.tv_title));
        AppTestSupport.tap(info.findViewById(R.id.btnOk));
        assertTrue(info.isFinishing());
        AppTestSupport.tap(report.findViewById(R.id.tvReport));
        // The report popup finishes after a short delay; 300 ms of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(report.isFinishing());
        shadowOf(porra).receiveResult(reportIntent, shadowOf(report).getResultCode(), null);
        popupClosed();
        // The backend's banRequests list is read live and polled until the report arrives; userID
        // "2" is Luis, the reported comment's author.
        List<Map<String, Object>> bans = standIn("banRequests");
        assertTrue(AppTestSupport.idleUntil(() -> bans.size() == 1));
        assertEquals("2", bans.get(0).get("userID"));

        // Meanwhile Luis likes Ana's comment. After the screen's refresh his like is counted on it, hers
        // stays counted once; the sent comment is listed once
        asLuis("likeMultipleComments", "porraID=p1&comments=%5B%22" + comment(chat, "Lo dije, dos a uno").getCommentId() + "%22%5D");
        // One refresh pass brings Luis's like on Ana's comment from the server.
        runTimers(Duration.ofSeconds(62));
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Lo dije, dos a uno").getLikes() == 1));
        // Luis's comment keeps exactly one like after the refresh, so Ana's own like is not
        // counted twice.
        assertEquals(1, comment(chat, "Hoy gana el Rojos").getLikes());
        // The sent comment must appear exactly once: the copy shown before confirmation and the
        // one the refresh brings must not both stay listed.
        int count = 0;
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            String t = ((FeedComment) chat.getAdapter().getItem(i)).getText();
            if (t != null && t.trim().equals("Gran partido el de hoy, Luis")) count++;
        }
        assertEquals(1, count);
    }

    @Test
    public void theChatKeepsEveryCommentWhenThePorraOpensAgain() throws Exception {
        // One main screen opens p1 three times, checking that each new porra screen lists all
        // three seeded comments again.
        MainActivity main = AppTestSupport.startMain();
        for (int open = 0; open < 3; open++) {
            EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);
            ListView chat = porra.findViewById(R.id.lvChat);
            ViewPager pager = porra.findViewById(R.id.escenarioGlobalViewPager);
            // Nothing is tapped to reach the chat here, so the pager is swiped and must then stand
            // on page 1.
            swipeToNextPage(pager); // no comment came in to tap on the match page: a swipe to the chat
            assertEquals(1, pager.getCurrentItem());
            assertTrue("opening " + open, AppTestSupport.idleUntil(() -> comment(chat, "Hoy gana el Rojos") != null
                    && comment(chat, "Lo dije, dos a uno") != null && comment(chat, "Suerte la tuya") != null));
            // Waits for pending replies before destroying the screen, so none arrives after it is
            // gone.
            settle();
            // The screen is destroyed before the next opening, so each pass starts from a new
            // activity.
            porraController.pause().stop().destroy();
            while (shadowOf(main).getNextStartedActivity() != null) ; // the porra screen's own popups
        }
    }

    @Test
    public void aLongPressedCommentIsAnsweredUnderIt() throws Exception {
        // The reply box is open on Luis's comment; his comment id is what the reply must
        // reference.
        EscenarioPrincipalGlobalActivity porra = longPressLuisComment();
        ListView chat = porra.findViewById(R.id.lvChat);
        String luis = comment(chat, "Hoy gana el Rojos").getCommentId();
        ((EditText) porra.findViewById(R.id.etCommentResponse)).setText("Eso ya lo veremos al final del partido");
        // The reply is sent with the reply box's own send button, not the main comment box's.
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentResponse));
        Map<String, List<Map<String, Object>>> comments = standIn("comments");
        // p1 is seeded with three comments, so a fourth stored entry is the reply, and its ref
        // field must be Luis's comment id.
        assertTrue(AppTestSupport.idleUntil(() -> comments.get("p1").size() == 4));
        assertEquals(luis, comments.get("p1").get(3).get("ref"));
        // The reply, once confirmed, shows whom it answers
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Eso ya lo veremos al final del partido").getCommentId() != null));
        View reply = AppTestSupport.shownRow(chat, commentPosition(chat, "Eso ya lo veremos al final del partido"));
        // The reply's row must show the reference block naming the answered author, Luis.
        assertTrue(reply.findViewById(R.id.lyRef).isShown());
        assertEquals("Luis", text(reply, R.id.tvRef));
    }

    @Test
    public void aReplyLeftBlankLeavesTheNextCommentPlain() throws Exception {
        EscenarioPrincipalGlobalActivity porra = longPressLuisComment();
        // Sending with the reply box empty closes the reply box (GONE) instead of sending.
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentResponse)); // the reply box left blank
        assertEquals(View.GONE, porra.findViewById(R.id.rlCommentResponse).getVisibility());
        // The send button ignores taps within one second of the last one, so looper time must pass
        // before the next send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the send button's 1 s guard
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("Un comentario para todos");
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        Map<String, List<Map<String, Object>>> comments = standIn("comments");
        assertTrue(AppTestSupport.idleUntil(() -> comments.get("p1").size() == 4));
        // The comment after an abandoned reply is stored with no ref, so the earlier long-press
        // does not carry over.
        assertEquals(null, comments.get("p1").get(3).get("ref"));
    }

    @Test
    public void theReopenedChatListsTheSentCommentsAfterTheOlderOnes() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        // The first entry is a seeded comment used only as the anchor the sent ones must follow.
        String[] texts = {"Suerte la tuya", "Primero de mis comentarios", "Segundo que mando yo hoy", "Y el tercero para acabar"};
        // Seen once, then three comments sent on the next visit, then opened again: in time order each time
        for (int open = 0; open < 3; open++) {
            EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);
            ListView chat = porra.findViewById(R.id.lvChat);
            // Only on the second opening are the three comments sent, each waiting for its server
            // id and then for the one-second send guard.
            for (int i = 1; open == 1 && i < texts.length; i++) {
                String text = texts[i];
                ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText(text);
                AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
                assertTrue(AppTestSupport.idleUntil(() -> comment(chat, text) != null && comment(chat, text).getCommentId() != null));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the send button's 1 s guard
            }
            // On the third opening the chat page is reached by swiping, as nothing on the match
            // page is tapped.
            if (open == 2) swipeToNextPage(porra.findViewById(R.id.escenarioGlobalViewPager));
            // From the second opening on, each text must be listed after the one before it, giving
            // time order anchored on the seeded comment.
            for (int i = 1; open > 0 && i < texts.length; i++) {
                String text = texts[i];
                assertTrue(AppTestSupport.idleUntil(() -> commentPosition(chat, text) >= 0));
                assertTrue(text, commentPosition(chat, texts[i - 1]) < commentPosition(chat, text));
            }
            // The first back press leaves the chat page and a later one finishes the screen; the
            // loop presses until the screen is finishing.
            while (!porra.isFinishing()) { // back from the chat page, then out
                porra.onBackPressed();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            }
            // Three seconds of looper time let the screen's delayed closing steps run before it is
            // destroyed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            porraController.pause().stop().destroy();
            while (shadowOf(main).getNextStartedActivity() != null) ; // the porra screen's own popups
        }
    }

    @Test
    public void aCompiledRefreshTakesTheServersCountsOfTheListedComments() throws Exception {
        // The server's refresh settings: an upcoming porra is compiled anew at each pass
        new AppDatabase(RuntimeEnvironment.getApplication()).saveCallTimes(new JSONArray()
                .put(new JSONObject().put("timeToCallName", "repCallPorraCompiled").put("timeToCall", "0")));
        MainActivity main = AppTestSupport.startMain();
        // p3 is opened from the upcoming list, where the compiled call applies.
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvNextPorras, "p3", null);
        ListView chat = porra.findViewById(R.id.lvChat);
        swipeToNextPage(porra.findViewById(R.id.escenarioGlobalViewPager));
        assertTrue(AppTestSupport.idleUntil(() -> comment(chat, "Ni de broma") != null));
        FeedComment ana = comment(chat, "Ni de broma");
        // Luis likes Ana's comment and then flags it as troll through the server, outside the app.
        asLuis("likeMultipleComments", "porraID=p3&comments=%5B%22" + ana.getCommentId() + "%22%5D");
        asLuis("reportTroll", "porraID=p3&commentID=" + ana.getCommentId());
        runTimers(Duration.ofSeconds(62));
        // The test holds the FeedComment taken before the refresh, so it passes only when the
        // refresh updates that listed object's like and troll counts.
        assertTrue(AppTestSupport.idleUntil(() -> ana.getLikes() == 1 && ana.getTrollFlags() == 1));
    }

    /** Recreated, as when the phone turns, the porra screen fills its participants list again. */
    @Test
    public void aRecreatedPorraScreenListsItsParticipantsAgain() throws Exception {
        openPorra(AppTestSupport.startMain(), R.id.lvNextPorras, "p3", null);
        // recreate() destroys the instance and builds a new one from the same intent and saved
        // state.
        EscenarioPrincipalGlobalActivity turned = porraController.recreate().get();
        ListView participants = turned.findViewById(R.id.lvParticipants);
        // The new instance's adapter may still be null at first, so the poll checks it before
        // counting the two participants.
        assertTrue(AppTestSupport.idleUntil(() -> participants.getAdapter() != null && participants.getAdapter().getCount() == 2));
    }

    @Test
    public void inviteFromThePorraScreenReachesTheServer() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvNextPorras, "p3", null);
        AppTestSupport.tap(porra.findViewById(R.id.btnInvitePorra));
        Intent inviteIntent = shadowOf(porra).getNextStartedActivity();
        assertEquals(InviteSharePopupActivity.class.getName(), inviteIntent.getComponent().getClassName());
        InviteSharePopupActivity invite = Robolectric.buildActivity(InviteSharePopupActivity.class, inviteIntent).setup().get();
        // The invitation part of the popup must be visible.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.rlInvite).getVisibility());
        AppTestSupport.tap(invite.findViewById(R.id.btnShare));
        assertTrue(invite.isFinishing());
        // The popup's result goes back to the porra screen, which then tells the server and opens
        // the system share chooser.
        shadowOf(porra).receiveResult(inviteIntent, shadowOf(invite).getResultCode(), null);
        List<Map<String, Object>> invitations = standIn("invitations");
        // One invitation for p3 must reach the backend's invitations list.
        assertTrue(AppTestSupport.idleUntil(() -> invitations.size() == 1));
        assertEquals("p3", invitations.get(0).get("porraID"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(porra).getNextStartedActivity().getAction());
    }

    @Test
    public void porraScreenPopupsOpenWithTheirTextsAndHandBackTheirResults() throws Exception {
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        // This trick count is stored before the main screen starts, so the porra screen reads it
        // when it opens.
        db.saveTrickCount(1, "TrickArrowEsc");
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);

        // A started porra explains the hit criteria once; accepting it is remembered
        Intent criteria = shadowOf(porra).getNextStartedActivity();
        // The criteria popup is the first thing the started porra screen opens.
        assertEquals(ConfirmLightBluePopupActivity.class.getName(), criteria.getComponent().getClassName());
        ConfirmLightBluePopupActivity criteriaPopup = Robolectric.buildActivity(ConfirmLightBluePopupActivity.class, criteria)
                .setup().get();
        assertEquals(porra.getString(R.string.escenario_click_criteria), text(criteriaPopup, R.id.tvText));
        // The popup closes on a tap on its dark background; its result then goes back to the porra
        // screen.
        AppTestSupport.tap(criteriaPopup.findViewById(R.id.imDarkBg)); // a help closes on its dark background
        shadowOf(porra).receiveResult(criteria, shadowOf(criteriaPopup).getResultCode(), null);
        // The acceptance is stored as the criteriaHit trick with count 1.
        assertEquals(1, db.getTrick("criteriaHit"));

        // Two seconds on, the match's tutorial video is offered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time pass the two-second delay, so the tutorial popup has been
        // started.
        Intent tutorial = shadowOf(porra).getNextStartedActivity();
        assertEquals(TutorialVideoPopupActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialVideoPopupActivity video = Robolectric.buildActivity(TutorialVideoPopupActivity.class, tutorial).setup().get();
        assertEquals(porra.getString(R.string.tutorial_popup_match_pre), text(video, R.id.tvTutorialText));
        // The tutorial click map is taken before the tap; settle first lets pending calls finish.
        Map<String, Integer> clicks = standIn("tutorialClicks");
        settle();
        AppTestSupport.tap(video.findViewById(R.id.btnWatchTutorial));
        // Watching starts a view intent for the tutorial link, and the backend records a click
        // under the key "t2".
        assertEquals("https://video.example/tutorial-match", shadowOf(video).getNextStartedActivity().getDataString());
        assertTrue(AppTestSupport.idleUntil(() -> clicks.containsKey("t2")));

        // The match statistics
        AppTestSupport.tap(porra.findViewById(R.id.btnMatchStats));
        // The statistics screen opens from the match page and names the local team.
        Intent stats = shadowOf(porra).getNextStartedActivity();
        assertEquals(StatsMatchActivity.class.getName(), stats.getComponent().getClassName());
        StatsMatchActivity statsScreen = Robolectric.buildActivity(StatsMatchActivity.class, stats).setup().get();
        assertEquals("Rojos del Norte", text(statsScreen, R.id.tvLocalNameStats));
        assertTrue(((ListView) statsScreen.findViewById(R.id.lvStats)).getAdapter().getCount() > 0);
    }

    @Test
    public void aloneInAPorraTheClueLeadsToTheInvitation() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        // p4 has only the user as participant, so the porra screen's first start is the clue
        // popup.
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvNextPorras, "p4", null);
        Intent clue = AppTestSupport.nextStarted(porra);
        assertEquals(ClueActivity.class.getName(), clue.getComponent().getClassName());
        ClueActivity cluePopup = Robolectric.buildActivity(ClueActivity.class, clue).setup().get();
        // The clue shows the clueAlone string in upper case.
        assertEquals(porra.getString(R.string.clueAlone).toUpperCase(), text(cluePopup, R.id.tvClue));
        AppTestSupport.tap(cluePopup.findViewById(R.id.btnClose));
        // Closing the clue sets RESULT_OK; handing that back makes the porra screen open the
        // invitation popup.
        assertEquals(Activity.RESULT_OK, shadowOf(cluePopup).getResultCode());
        shadowOf(porra).receiveResult(clue, Activity.RESULT_OK, null);
        assertEquals(InviteSharePopupActivity.class.getName(),
                shadowOf(porra).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstVisitWalksThroughTheKickOffThePrizeAndTheHelp() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvNextPorras, "p3", null);

        // Five seconds on, the kick-off animation popup
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds of looper time pass the five-second delay of the kick-off animation popup.
        Intent prematch = shadowOf(porra).getNextStartedActivity();
        assertEquals(ConfirmLightBluePopupActivity.class.getName(), prematch.getComponent().getClassName());
        ConfirmLightBluePopupActivity prematchPopup = Robolectric.buildActivity(ConfirmLightBluePopupActivity.class, prematch)
                .setup().get();
        // The animation popup shows the first pre-match text.
        assertEquals(porra.getString(R.string.popup_anim_prematch_1), text(prematchPopup, R.id.tvAnimated1));
        AppTestSupport.tap(prematchPopup.findViewById(R.id.imDarkBg)); // the animation closes on its dark background
        // Each popup's result is handed back in turn, and the next popup of the walk follows from
        // it.
        shadowOf(porra).receiveResult(prematch, shadowOf(prematchPopup).getResultCode(), null);

        // then what this porra can win
        Intent prize = shadowOf(porra).getNextStartedActivity();
        assertEquals(PrizeAnnouncerPopupActivity.class.getName(), prize.getComponent().getClassName());
        PrizeAnnouncerPopupActivity prizePopup = Robolectric.buildActivity(PrizeAnnouncerPopupActivity.class, prize)
                .setup().get();
        // The prize text is the porra's prize amount 5 followed by the localized ending.
        assertEquals("5" + porra.getString(R.string.winner_popup_start_5), text(prizePopup, R.id.tvPrize2));
        // A tap anywhere on the popup's root closes it.
        AppTestSupport.tap(prizePopup.findViewById(R.id.rlPrizeAnnouncerPopup));
        assertTrue(prizePopup.isFinishing());
        shadowOf(porra).receiveResult(prize, shadowOf(prizePopup).getResultCode(), null);

        // and last the help on the screen's arrows
        Intent help = shadowOf(porra).getNextStartedActivity();
        assertEquals(ConfirmLightBluePopupActivity.class.getName(), help.getComponent().getClassName());
        // The last help popup is the same light-blue popup as the criteria one, told apart by the
        // "arrows" extra.
        assertTrue(help.hasExtra("arrows"));
        ConfirmLightBluePopupActivity helpPopup = Robolectric.buildActivity(ConfirmLightBluePopupActivity.class, help)
                .setup().get();
        assertEquals(porra.getString(R.string.new_popup_help_porra_2), text(helpPopup, R.id.tvText));
    }

    // ---- rules ----

    @Test
    public void aUserBlockedAsTrollGetsADialogAndNothingIsSent() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        // p2 is the porra where the user is blocked as troll.
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p2", null);
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("Esto lo tengo que decir ya mismo");
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        Intent dialog = null;
        // Drains every started intent and keeps the last confirm dialog, as first-visit popups may
        // be queued before it.
        for (Intent i; (i = shadowOf(porra).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ConfirmDialogActivity.class.getName())) dialog = i;
        }
        assertTrue(dialog != null);
        ConfirmDialogActivity dialogPopup = Robolectric.buildActivity(ConfirmDialogActivity.class, dialog).setup().get();
        assertEquals(porra.getString(R.string.troll_comment_blocked_user), text(dialogPopup, R.id.tvConfirmText));
        // Waits a second so that a comment sent anyway would have reached the backend before the
        // count is checked.
        settle();
        Map<String, List<Object>> comments = standIn("comments");
        // No comment may have been stored for p2.
        assertEquals(0, comments.get("p2").size());
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);
        Map<String, List<Object>> comments = standIn("comments");
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("   ");
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        // The empty-text toast is shown at once, with no looper time needed.
        assertEquals(porra.getString(R.string.error_empty), ShadowToast.getTextOfLatestToast());
        settle();
        // p1 keeps its three seeded comments; nothing more was stored.
        assertEquals(3, comments.get("p1").size());
    }

    @Test
    public void aRefusedSessionWhileCommentingLogsOut() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        EscenarioPrincipalGlobalActivity porra = openPorra(main, R.id.lvEndedPorras, "p1", null);
        // Signed in elsewhere meanwhile: the stored token is no longer the server's
        AppDatabase db = new AppDatabase(RuntimeEnvironment.getApplication());
        // The stored login is replaced by one with a token the server does not know, as after a
        // sign-in elsewhere.
        db.clearUserLogin();
        db.saveUserLogin("1", "", "old-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("Un comentario bastante largo");
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        Intent[] next = new Intent[1];
        // Each poll drains the started intents, keeping any that open InitActivity; intents
        // without a component, such as implicit ones, are skipped.
        assertTrue(AppTestSupport.idleUntil(() -> {
            for (Intent i; (i = shadowOf(porra).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(InitActivity.class.getName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }));
        // The init screen is asked to log out, and the porra screen finishes.
        assertTrue(next[0].getBooleanExtra("LOGOUT", false));
        assertTrue(porra.isFinishing());
    }

    @Test
    public void theChatNamesEachCardAndListsACommentWithoutMatchTime() throws Exception {
        EscenarioPrincipalGlobalActivity porra = openPorra(AppTestSupport.startMain(), R.id.lvEndedPorras, "p1", null);
        ViewPager pager = porra.findViewById(R.id.escenarioGlobalViewPager);
        // Page 1 is the chat page fragment, fed here directly with the same arguments the porra
        // reply would carry.
        ChatFragment chatPage = (ChatFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        // The match's cards, as the porra's reply hands them to the chat page
        chatPage.addEventsFromJson(false, new JSONArray(), new JSONArray()
                .put(new JSONObject().put("type", "Red").put("minute", "30").put("player", "Rubio").put("team", "local"))
                .put(new JSONObject().put("type", "YellowRed").put("minute", "80").put("player", "Cano").put("team", "visitor")),
                "Rojos del Norte", "Azules del Puerto", null, 100);
        ListView chat = porra.findViewById(R.id.lvChat);
        String[][] cards = {{"Red", porra.getString(R.string.match_chat_card_red)},
                {"YellowRed", porra.getString(R.string.match_chat_card_yellowred)}};
        for (String[] card : cards) {
            // eventPosition must find each card; a -1 would make getView fail.
            View row = chat.getAdapter().getView(eventPosition(chat, card[0], null), null, chat);
            // Each card row starts with the card's localized name followed by a line break, before
            // the rest of the event text.
            assertTrue(card[0], text(row, R.id.tvEvent).startsWith(card[1] + "\n"));
        }
        // A comment that came without its match time
        ArrayList<FeedComment> untimed = new ArrayList<>();
        untimed.add(new FeedComment(porra, "2", "Luis", "Hola", "c9", null, "ajeno", null, new Date(), true, 1));
        // An adapter over one comment that has no match time still counts it, so such a comment is
        // not dropped.
        assertEquals(1, new ChatAdapter(porra, untimed).getCount());
    }

    @Test
    public void aCommentSentInTheSecondHalfShowsAfterItsGoals() throws Exception {
        // Kick-off 70 minutes ago with local goals at minutes 12 and 50 puts the match in its
        // second half.
        AppTestSupport.setUp(liveSeed(LocalDateTime.now().minusMinutes(70), 12, 50));
        EscenarioPrincipalGlobalActivity porra = openPorra(AppTestSupport.startMain(), R.id.lvLivePorras, "p3", null);
        ListView chat = porra.findViewById(R.id.lvChat);
        // Waits until the minute-50 goal is listed in the chat before sending.
        assertTrue(AppTestSupport.idleUntil(() -> eventPosition(chat, "goal", "50'") >= 0));
        ((EditText) porra.findViewById(R.id.etCommentEscenario)).setText("Ahora llega el segundo");
        // No looper time passes after the tap, so the order checked next is the one shown before
        // the server answers.
        AppTestSupport.tap(porra.findViewById(R.id.btnSendCommentEscenario));
        // Shown at once, before the server has it, under the second half's goal
        assertTrue(commentPosition(chat, "Ahora llega el segundo") > eventPosition(chat, "goal", "50'"));
    }
}
