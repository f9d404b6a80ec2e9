/*
 * Drives the duel screens end to end against BackendStandIn through real activity intents. The
 * main screen opens the duel list, and the list opens games, popups and the points store. Each
 * popup's result is handed back by hand with receiveResult. Every test starts from a freshly
 * seeded backend, so server changes one test makes, such as a refused duel or spent points, never
 * reach another. The helpers open screens and wait on the main looper for replies.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.DuelPointsStoreActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.stats.StatsDuelsActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;
import com.zalbetec.activities.strategoal.StrategoalDuelPopupActivity;
import com.zalbetec.activities.strategoal.StrategoalMoveListPopupActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.db.AppDatabase;
import app.model2.Duel;
import app.util.AvatarPicker;
import backend.BackendStandIn;

/** Duels: the duel list, playing a duel, duel statistics and spending duel points, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DuelsJobsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * Takes the next intent started from the given activity and checks that it targets the
     * expected class. It then builds that activity through its full setup from the same intent, so
     * the extras reach it as they do in the app.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) throws InterruptedException {
        Intent next = AppTestSupport.nextStarted(from);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The duel list from the main screen's menu, once it shows the seed's duels; the first time, its help is closed. */
    private static StrategoalActivity openDuels() throws InterruptedException {
        // The seed holds two ongoing duels; the first opening of the list shows a help popup,
        // closed by tapping its dark background.
        StrategoalActivity duels = openDuels(2);
        answer(duels, ConfirmLightBluePopupActivity.class, R.id.imDarkBg);
        return duels;
    }

    private static StrategoalActivity openDuels(int ongoing) throws InterruptedException {
        MainActivity main = AppTestSupport.startMain();
        // The menu item is clicked through the shadow, with no menu actually drawn.
        shadowOf(main).clickMenuItem(R.id.menuDuels);
        StrategoalActivity duels = follow(main, StrategoalActivity.class);
        ListView onGoing = duels.findViewById(R.id.lvStrategoalOnGoing);
        // Waits until the list holds exactly that count, so callers state how many ongoing duels
        // the server should now report.
        assertTrue(AppTestSupport.idleUntil(() -> onGoing.getAdapter().getCount() == ongoing));
        return duels;
    }

    /** The row of the list that shows the duel of this game. */
    private static View row(ListView list, String gameId) {
        // populateItems lays the rows out so getChildAt returns them; the child index is relative
        // to the first visible row.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (gameId.equals(((Duel) list.getAdapter().getItem(i)).getId()))
                return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        throw new AssertionError("no row for " + gameId);
    }

    /** Answers a popup the activity started for a result by clicking one of its buttons, and hands the result back. */
    private static void answer(Activity host, Class<? extends Activity> popupClass, int button) throws InterruptedException {
        // The popup must be the next started activity; receiveResult passes its button's result to
        // the host's onActivityResult, as the framework would on return.
        Intent ask = AppTestSupport.nextStarted(host);
        assertEquals(popupClass.getName(), ask.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(popupClass, ask).setup().get();
        AppTestSupport.tap(popup.findViewById(button));
        shadowOf(host).receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    @Test
    public void duelListFindsARivalAsksARematchAndRejectsAChallenge() throws Exception {
        StrategoalActivity duels = openDuels();
        ListView onGoing = duels.findViewById(R.id.lvStrategoalOnGoing);
        ListView ended = duels.findViewById(R.id.lvStrategoalEnded);
        // The seed holds two ended duels.
        assertEquals(2, ended.getAdapter().getCount());

        // A random rival: Luis waits for one.
        AppTestSupport.tap(duels.findViewById(R.id.btnNewDuel));
        Intent game = AppTestSupport.nextStarted(duels);
        assertEquals(StrategoalGameActivity.class.getName(), game.getComponent().getClassName());
        // The random rival's game arrives as g5, with the rival's nick in the extras.
        assertEquals("g5", game.getStringExtra("game"));
        assertEquals("Luis", game.getStringExtra("participantNick"));

        // A rematch of an ended duel is a friendly one.
        AppTestSupport.tap(duels.findViewById(R.id.btnEnded));
        // The rematch button sits inside the row of ended duel g3 and asks for confirmation first.
        AppTestSupport.tap(row(ended, "g3").findViewById(R.id.btnRematch));
        answer(duels, ConfirmLightBluePopupActivity.class, R.id.btnYes);
        Intent rematch = AppTestSupport.nextStarted(duels);
        assertEquals(StrategoalGameActivity.class.getName(), rematch.getComponent().getClassName());
        assertEquals("Luis", rematch.getStringExtra("participantNick"));
        // A rematch is labelled as a friendly match through the groupName extra.
        assertEquals(duels.getString(R.string.strategoal_navigation_friendly_match), rematch.getStringExtra("groupName"));

        // Luis's challenge, turned down.
        AppTestSupport.tap(duels.findViewById(R.id.btnOnGoing));
        // Tapping a challenge asks whether to accept it; btnNo rejects it and the row leaves the
        // list, so 2 less 1 gives 1.
        AppTestSupport.tap(row(onGoing, "g2"));
        answer(duels, ConfirmLightBluePopupActivity.class, R.id.btnNo);
        assertEquals(1, onGoing.getAdapter().getCount());

        // Reopened, the server lists 3: the seed's 2, less the rejected g2, plus g5 and the
        // rematch. The loop checks that g2 is gone on the server, not only from the old list.
        StrategoalActivity again = openDuels(3);
        ListView list = again.findViewById(R.id.lvStrategoalOnGoing);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            assertNotEquals("g2", ((Duel) list.getAdapter().getItem(i)).getId());
    }

    /** Two ongoing duels both waiting for Luis are listed by the time left to their turn's end, the sooner first. */
    @Test
    public void ongoingDuelsInTheSameTurnStateAreListedSoonerExpiringFirst() throws Exception {
        // Luis's turn in g1 too; g1's turn (2 hours old) ends before g2's (1 hour old).
        AppTestSupport.setUpSeed("\"turnOne\": true, \"turnsPlayed\": 10", "\"turnOne\": false, \"turnsPlayed\": 10");
        // The changed seed gives both ongoing duels the same turn state, so only their turn times
        // decide the order.
        ListView onGoing = openDuels(2).findViewById(R.id.lvStrategoalOnGoing);
        assertEquals("g1", ((Duel) onGoing.getAdapter().getItem(0)).getId());
        assertEquals("g2", ((Duel) onGoing.getAdapter().getItem(1)).getId());
    }

    /** The square of the board at column x, row y (Ana plays userTwo of Luis's game: rows are drawn top down). */
    private static ImageView square(StrategoalGameActivity game, int x, int y) {
        // The board holds one layout per row, each holding one ImageView per column, so y picks
        // the row and x the square.
        ViewGroup board = game.findViewById(R.id.lyBoard);
        return (ImageView) ((ViewGroup) board.getChildAt(y)).getChildAt(x);
    }

    private static int pieceShown(ImageView square) {
        // 0 for an empty square, otherwise the drawable resource the piece was created from, so
        // tests can compare with R.drawable ids.
        return square.getDrawable() == null ? 0 : shadowOf(square.getDrawable()).getCreatedFromResId();
    }

    /** Lets the game's 400 ms double-click guard pass before the next click. */
    private static void pause() {
        // 500 ms, more than the 400 ms guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean shows(Activity activity, int textView, int string) throws InterruptedException {
        TextView view = activity.findViewById(textView);
        String text = activity.getString(string);
        // Checks containment, not equality, and returns false when the text never appears within
        // 30 s.
        return AppTestSupport.idleUntil(() -> view.getText().toString().contains(text));
    }

    @Test
    public void playingADuelSortsMovesAndAbandons() throws Exception {
        StrategoalActivity duels = openDuels();
        // A new random duel starts in the sorting phase, with a help popup to close first.
        AppTestSupport.tap(duels.findViewById(R.id.btnNewDuel));
        StrategoalGameActivity game = follow(duels, StrategoalGameActivity.class);
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_sort));
        answer(game, ConfirmLightBluePopupActivity.class, R.id.imDarkBg);

        // Sorting: two own pieces swap places, the confirm sends the order.
        assertEquals(R.drawable.ic_btn_ficha_paparazzi_blue, pieceShown(square(game, 0, 7)));
        AppTestSupport.tap(square(game, 0, 7));
        // Tapping two own squares swaps their pieces; after the confirm, (0, 7) shows the fan that
        // stood at (3, 7).
        AppTestSupport.tap(square(game, 3, 7));
        // Lets the click guard pass before the confirm button is tapped.
        pause();
        AppTestSupport.tap(game.findViewById(R.id.rlBtnConfirm));
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_move_piece));
        assertEquals(R.drawable.ic_btn_ficha_fan_blue, pieceShown(square(game, 0, 7)));

        // A move to the free square ahead; then it is Luis's turn.
        AppTestSupport.tap(square(game, 0, 6));
        // With the piece on (0, 6) selected, the info button opens a move list that names it with
        // strategoal_piece_4.
        AppTestSupport.tap(game.findViewById(R.id.rlBtnInfo1));
        Intent help = AppTestSupport.nextStarted(game);
        StrategoalMoveListPopupActivity moves = Robolectric.buildActivity(StrategoalMoveListPopupActivity.class, help).setup().get();
        assertEquals(game.getString(R.string.strategoal_piece_4), ((TextView) moves.findViewById(R.id.tvPlayerName)).getText().toString());
        // Tapping the empty square ahead chooses the move, which then waits for confirmation.
        AppTestSupport.tap(square(game, 0, 5));
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_move_piece_confirm_move));
        pause();
        AppTestSupport.tap(game.findViewById(R.id.rlBtnConfirm));
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_opponent_move));
        // After the confirm, the piece stands on (0, 5) and (0, 6) is empty.
        assertEquals(R.drawable.ic_btn_ficha_player_blue, pieceShown(square(game, 0, 5)));
        assertEquals(0, pieceShown(square(game, 0, 6)));

        // Abandoning the long duel against Luis asks first, then the game is lost.
        AppTestSupport.tap(row((ListView) duels.findViewById(R.id.lvStrategoalOnGoing), "g1"));
        Intent started = AppTestSupport.nextStarted(duels);
        StrategoalGameActivity longGame = Robolectric.buildActivity(StrategoalGameActivity.class, started).setup().get();
        assertTrue(shows(longGame, R.id.tvInfoMain, R.string.strategoal_move_piece));
        // Options opens the menu that holds btnLeaveGame; pause lets the guard pass before that
        // tap.
        AppTestSupport.tap(longGame.findViewById(R.id.btnOptions));
        pause();
        AppTestSupport.tap(longGame.findViewById(R.id.btnLeaveGame));
        // The long duel asks for confirmation, and btnOk accepts the abandon.
        answer(longGame, ConfirmDialogActivity.class, R.id.btnOk);
        assertTrue(shows(longGame, R.id.tvInfoGreen, R.string.duel_you_abandoned));
        // Handing the game's result back refreshes the list: the seed's 2 ended duels become 3.
        shadowOf(duels).receiveResult(started, shadowOf(longGame).getResultCode(), shadowOf(longGame).getResultIntent());
        assertEquals(3, ((ListView) duels.findViewById(R.id.lvStrategoalEnded)).getAdapter().getCount());
    }

    @Test
    public void aFightInTheLastTurnShowsTheDuelPopupWithItsPieces() throws Exception {
        // Luis's long duel with Ana's player next to his fan, her turn.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendStandIn.DEFAULT_SEED)), StandardCharsets.UTF_8));
        // The first game of the seed's duels gets just two pieces, rank 4 of user 1 at (0, 3) and
        // rank 2 of user 2 at (0, 4), side by side in column 0.
        seed.getJSONObject("duels").getJSONArray("games").getJSONObject(0).put("pieces", new JSONArray()
                .put(new JSONObject("{\"_id\": \"a\", \"userID\": \"1\", \"rank\": 4, \"x\": 0, \"y\": 3}"))
                .put(new JSONObject("{\"_id\": \"l\", \"userID\": \"2\", \"rank\": 2, \"x\": 0, \"y\": 4}")));
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The seed is edited as JSON objects rather than as text, so the file goes to setUp
        // directly instead of through setUpSeed.
        AppTestSupport.setUp(file);

        StrategoalActivity duels = openDuels();
        AppTestSupport.tap(row((ListView) duels.findViewById(R.id.lvStrategoalOnGoing), "g1"));
        StrategoalGameActivity game = follow(duels, StrategoalGameActivity.class);
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_move_piece));
        // Ana plays userOne: her side is drawn at the bottom, so her y 3 is drawn row 4 and his y 4 row 3.
        AppTestSupport.tap(square(game, 0, 4));
        pause();
        // Tapping the rival's square next to the selected piece asks to confirm an attack rather
        // than a move.
        AppTestSupport.tap(square(game, 0, 3));
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_move_piece_confirm_attack));
        pause();
        AppTestSupport.tap(game.findViewById(R.id.rlBtnConfirm));
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_opponent_move));

        // Her player took his fan: the popup shows her player attacking it.
        StrategoalDuelPopupActivity popup = follow(game, StrategoalDuelPopupActivity.class);
        Intent duel = popup.getIntent();
        // The extras carry both ranks: 4 for the attacker and 2 for the defender.
        assertEquals(4, duel.getIntExtra("pieceAttack", -1));
        assertEquals(2, duel.getIntExtra("pieceDefend", -1));
        // winCondition must be 1 for this attack; the assertions below check that the popup drew
        // both pieces from those ranks.
        assertEquals(1, duel.getIntExtra("winCondition", 0));
        assertNotEquals(0, pieceShown(popup.findViewById(R.id.imAttacker)));
        // The pictures come from AvatarPicker with the rank and a side flag: true for the
        // attacker's piece, false for the defender's.
        assertEquals(AvatarPicker.loadIllustration(popup.getResources(), popup.getPackageName(), 4, true).getDrawableId(),
                pieceShown(popup.findViewById(R.id.imAttacker)));
        assertEquals(AvatarPicker.loadIllustration(popup.getResources(), popup.getPackageName(), 2, false).getDrawableId(),
                pieceShown(popup.findViewById(R.id.imDefender)));
        assertEquals("Ana", ((TextView) popup.findViewById(R.id.tvNickAttacker)).getText().toString());
        // The attacking piece has left its drawn square.
        assertEquals(0, pieceShown(square(game, 0, 4)));
    }

    @Test
    public void aMessageOnADuelsChatPageIsStoredAndShown() throws Exception {
        StrategoalActivity duels = openDuels();
        ListView onGoing = duels.findViewById(R.id.lvStrategoalOnGoing);
        AppTestSupport.tap(row(onGoing, "g1"));
        StrategoalGameActivity game = follow(duels, StrategoalGameActivity.class);
        // Swiped to the chat page: Ana's chat with Luis.
        ((ViewPager) game.findViewById(R.id.strategoalViewPager)).setCurrentItem(2, false);
        ListView messages = game.findViewById(R.id.lvDuelChat);
        // The seed holds two messages for this chat.
        assertTrue(AppTestSupport.idleUntil(() -> messages.getAdapter().getCount() == 2));
        // The adapter items are plain strings, the nick and the text joined by a colon.
        assertEquals("Luis: Hola Ana, te apuntas a la porra del domingo?", messages.getAdapter().getItem(0));
        ((EditText) game.findViewById(R.id.etDuelChat)).setText("Suerte");
        AppTestSupport.tap(game.findViewById(R.id.btnSendDuelChat));
        assertTrue(AppTestSupport.idleUntil(() -> messages.getAdapter().getCount() == 3));
        // shownRow scrolls the new last row into view before its text is read.
        assertEquals("Ana: Suerte", ((TextView) AppTestSupport.shownRow(messages, 2)).getText().toString());
        // The game's own comment field sends too, and empties.
        EditText comment = game.findViewById(R.id.etCommentStrategoal);
        comment.setText("Buena jugada");
        AppTestSupport.tap(game.findViewById(R.id.btnSendComment));
        assertTrue(AppTestSupport.idleUntil(() -> messages.getAdapter().getCount() == 4));
        assertEquals("Ana: Buena jugada", ((TextView) AppTestSupport.shownRow(messages, 3)).getText().toString());
        // After sending, the comment field is emptied.
        assertEquals("", comment.getText().toString());

        // The stand-in keeps them: the duel opened again shows them.
        pause();
        // The new game activity reloads the chat from the server, which now returns all 4 messages
        // in the order they were sent.
        AppTestSupport.tap(row(onGoing, "g1"));
        ListView again = follow(duels, StrategoalGameActivity.class).findViewById(R.id.lvDuelChat);
        assertTrue(AppTestSupport.idleUntil(() -> again.getAdapter().getCount() == 4));
        assertEquals("Ana: Suerte", again.getAdapter().getItem(2));
        assertEquals("Ana: Buena jugada", again.getAdapter().getItem(3));
    }

    @Test
    public void duelStatisticsAndThePointsHistory() throws Exception {
        StrategoalActivity duels = openDuels();
        AppTestSupport.tap(duels.findViewById(R.id.btnStatsDuel));
        pause();
        // The screen's illustration restarts its animations for ever: frames come only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        StatsDuelsActivity stats = follow(duels, StatsDuelsActivity.class);
        ListView rivals = stats.findViewById(R.id.lvStats);
        // Up to 100 steps of 100 ms looper time, 10 s in all, waiting for the single rival row;
        // the sleep lets the network reply arrive between steps.
        boolean shown = false;
        for (int i = 0; i < 100 && !shown; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = rivals.getAdapter().getCount() == 1;
            Thread.sleep(20);
        }
        assertTrue(shown);
        // Rows are made by populateItems, since paused frames never lay the list out.
        shadowOf(rivals).populateItems();
        View luis = rivals.getChildAt(0);
        assertEquals("Luis", ((TextView) luis.findViewById(R.id.tvNick)).getText().toString());
        // One win and one loss against that rival.
        assertEquals("1", ((TextView) luis.findViewById(R.id.tvWin)).getText().toString());
        assertEquals("1", ((TextView) luis.findViewById(R.id.tvLose)).getText().toString());

        // The points history: a duel won against Luis and a match, the newest on top with the running total.
        AppTestSupport.tap(duels.findViewById(R.id.btnMyPoints));
        // The history list belongs to the duel list screen and shows after btnMyPoints is tapped.
        ListView history = duels.findViewById(R.id.lvMatches);
        assertEquals(2, history.getAdapter().getCount());
        shadowOf(history).populateItems();
        assertEquals("Luis", ((TextView) history.getChildAt(0).findViewById(R.id.tvNick)).getText().toString());
        // The top row's 40 equals the total shown below it, and the older row shows 15.
        assertEquals("40", ((TextView) history.getChildAt(0).findViewById(R.id.tvPointsResult)).getText().toString());
        assertEquals("15", ((TextView) history.getChildAt(1).findViewById(R.id.tvPointsResult)).getText().toString());
        assertEquals("40", ((TextView) duels.findViewById(R.id.tvPointsTotal)).getText().toString());
    }

    @Test
    public void duelPointsBuyTokensButNotPremiumWhenTheyFallShort() throws Exception {
        StrategoalActivity duels = openDuels();
        AppTestSupport.tap(duels.findViewById(R.id.btnMyPoints));
        AppTestSupport.tap(duels.findViewById(R.id.btnUsePoints));
        Intent ask = AppTestSupport.nextStarted(duels);
        // The store opens from the points page and shows the same 40 points.
        DuelPointsStoreActivity store = Robolectric.buildActivity(DuelPointsStoreActivity.class, ask).setup().get();
        assertEquals("40", ((TextView) store.findViewById(R.id.tvPointsDuelStore)).getText().toString());
        AppTestSupport.tap(store.findViewById(R.id.btnBuyTokensDuel));
        // Buying tokens closes the store once the server answers.
        assertTrue(AppTestSupport.idleUntil(store::isFinishing));
        shadowOf(duels).receiveResult(ask, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        // 40 less the token price leaves 10, so the tokens cost 30; the purchase adds a third
        // history row.
        assertEquals("10", ((TextView) duels.findViewById(R.id.tvPointsTotal)).getText().toString());
        ListView history = duels.findViewById(R.id.lvMatches);
        assertEquals(3, history.getAdapter().getCount());

        // 24 hours of premium cost 50 points: with 10 left the server refuses and the store stays open.
        AppTestSupport.tap(duels.findViewById(R.id.btnUsePoints));
        ask = AppTestSupport.nextStarted(duels);
        DuelPointsStoreActivity again = Robolectric.buildActivity(DuelPointsStoreActivity.class, ask).setup().get();
        assertEquals("10", ((TextView) again.findViewById(R.id.tvPointsDuelStore)).getText().toString());
        AppTestSupport.tap(again.findViewById(R.id.btnBuyPremiumDuel));
        String refused = again.getString(R.string.duel_points_not_enough);
        // The refusal shows only as a toast with duel_points_not_enough.
        assertTrue(AppTestSupport.idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
        // The points stay at 10.
        assertEquals("10", ((TextView) again.findViewById(R.id.tvPointsDuelStore)).getText().toString());
    }

    @Test
    public void aRefusedSessionOnTheDuelListLogsOut() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        // The stored login is replaced by one whose token the server refuses.
        new AppDatabase(main).clearUserLogin();
        new AppDatabase(main).saveUserLogin("1", "", "stale-token", "Ana", "120", "50", "1", "1", "1", "1", "1", "1", "1", "1");
        shadowOf(main).clickMenuItem(R.id.menuDuels);
        StrategoalActivity duels = follow(main, StrategoalActivity.class);
        // Other activities may start first, so the loop skips them until InitActivity appears;
        // null ends the loop and fails the assertion below.
        Intent next = AppTestSupport.nextStarted(duels);
        while (next != null && !next.getComponent().getClassName().equals(InitActivity.class.getName()))
            next = AppTestSupport.nextStarted(duels);
        assertNotNull(next);
        // The intent carries LOGOUT true, and the duel list is finishing.
        assertTrue(next.getBooleanExtra("LOGOUT", false));
        assertTrue(duels.isFinishing());
    }

    @Test
    public void aLogoutPushOnTheDuelListGoesBackToSignIn() throws Exception {
        StrategoalActivity duels = openDuels();
        // A local broadcast with action NEW_NOTIFICATION_GOL and CODE 7, the push this test treats
        // as a logout.
        LocalBroadcastManager.getInstance(duels).sendBroadcast(new Intent("NEW_NOTIFICATION_GOL").putExtra("CODE", 7));
        Intent next = AppTestSupport.nextStarted(duels);
        // The list answers by starting InitActivity with LOGOUT true.
        assertEquals(InitActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("LOGOUT", false));
    }

    @Test
    public void aShortDuelCannotBeAbandonedYet() throws Exception {
        StrategoalActivity duels = openDuels();
        AppTestSupport.tap(duels.findViewById(R.id.btnNewDuel));
        StrategoalGameActivity game = follow(duels, StrategoalGameActivity.class);
        assertTrue(shows(game, R.id.tvInfoMain, R.string.strategoal_sort));
        // Closes the sorting help before the options are opened.
        answer(game, ConfirmLightBluePopupActivity.class, R.id.imDarkBg);
        AppTestSupport.tap(game.findViewById(R.id.btnOptions));
        pause();
        AppTestSupport.tap(game.findViewById(R.id.btnLeaveGame));
        // A fresh short duel cannot be abandoned: the leave button opens an information dialog
        // instead of a question.
        Intent info = AppTestSupport.nextStarted(game);
        assertEquals(ConfirmDialogActivity.class.getName(), info.getComponent().getClassName());
        // ONLY_ACCEPT true and the strategoal_abandon_more_turns text set this dialog apart from
        // the confirmation a long duel gets.
        assertTrue(info.getBooleanExtra("ONLY_ACCEPT", false));
        assertEquals(game.getString(R.string.strategoal_abandon_more_turns), info.getStringExtra("TEXT"));
    }
}
