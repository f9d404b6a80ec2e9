/*
 * Feeds push messages into the app's receiving services and checks what each one does, all on
 * Robolectric's main looper. Each push builds a fresh FirebaseNotificationService, or the
 * GcmIntentService, and passes it a data message whose "content" JSON carries a numeric "code".
 * The tests then check the outcome: a reloaded list on a running screen, a local broadcast to an
 * open porra screen, posted notifications read back through their content intents, or a server
 * call recorded by the test backend. Static screen flags are shared between tests, so noScreenRuns
 * must run before the pushes that should find no screen in front.
 */
package com.zalbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.popup.PorraStateActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;
import com.zalbetec.notifications.FirebaseIDListenerService;
import com.zalbetec.notifications.FirebaseNotificationService;
import com.zalbetec.notifications.GcmIntentService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import app.model.PorraMatch;

/** Pushes handed to the app's services as FCM (or the legacy GCM receiver) would hand them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

    /**
     * Application context used to reach the NotificationManager and the LocalBroadcastManager in
     * every test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before the context is read, so each test starts from AppTestSupport's freshly
        // prepared app state.
        AppTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** A data message whose "content" is the given JSON, handed to the service as FCM hands it. */
    private static void push(String content) {
        // Only data fields go into the Bundle, so the message has no notification part and any
        // notification seen later is one the service built itself.
        Bundle message = new Bundle();
        message.putString("content", content);
        // A new service is created through its lifecycle for each push, and onMessageReceived is
        // then called directly on the test thread.
        Robolectric.buildService(FirebaseNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    /** No screen runs, as in a process that the push has just started (earlier tests leave screens up). */
    private static void noScreenRuns() {
        // Stores a signed-in session, then sets each screen's static flag to its backgrounded
        // value; these statics outlive activity instances, so they are forced here rather than
        // trusted.
        AppTestSupport.storeSession();
        MainActivity.needsRefresh = true;
        ChatActivity.isPaused = true;
        StrategoalActivity.paused = true;
        StrategoalGameActivity.paused = true;
        EscenarioPrincipalGlobalActivity.inBackground = true;
    }

    private List<Notification> posted() {
        // Returns every notification the shadow manager still holds, so the list grows across
        // pushes in one test; a test that needs only the newest must cancel the earlier ones
        // first.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screens a notification opens, in stack order. */
    private static String route(Notification notification) {
        // Walks the intents saved in the notification's PendingIntent in order; e.g. a stack of
        // MainActivity then ChatActivity yields ".activities.MainActivity >
        // .activities.ChatActivity", with the leading dot that getShortClassName gives inside the
        // app package.
        StringBuilder names = new StringBuilder();
        for (Intent intent : shadowOf(notification.contentIntent).getSavedIntents())
            names.append(names.length() == 0 ? "" : " > ").append(intent.getComponent().getShortClassName());
        return names.toString();
    }

    @Test
    public void goalWhileTheMainScreenRunsReloadsItsList() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        ListView upcoming = main.findViewById(R.id.lvNextPorras);
        // Two upcoming porras are listed before the push, which gives the later count of 1
        // something to differ from.
        assertEquals(2, upcoming.getAdapter().getCount());
        // Meanwhile Ana's porra of match 5004 passes to Luis on the server.
        AppTestSupport.setUpSeed("{\"userID\": \"1\", \"localScore\": 0, \"visitorScore\": 1",
                "{\"userID\": \"2\", \"localScore\": 0, \"visitorScore\": 1");

        // Code 120 is a goal push carrying match id, team ids and names, and the current score as
        // strings.
        push("{\"code\": 120, \"matchID\": \"5003\", \"localID\": \"101\", \"visitorID\": \"103\","
                + " \"localTeam\": \"Rojos del Norte\", \"visitorTeam\": \"Verdes de la Sierra\","
                + " \"localActualScore\": \"1\", \"visitorActualScore\": \"0\"}");
        // The count can only reach 1 if the running main screen refetched after the push, so this
        // proves the reload and not just a posted notification.
        assertTrue(AppTestSupport.idleUntil(() -> upcoming.getAdapter().getCount() == 1));
    }

    @Test
    public void goalWhileItsPorraScreenRunsIsTakenUpByThatScreen() throws Exception {
        MainActivity main = AppTestSupport.startMain();
        ListView ended = main.findViewById(R.id.lvEndedPorras);
        // The ended list holds two porras here, so if row 0 is not p1 it must be row 1.
        int p1 = ((PorraMatch) ended.getAdapter().getItem(0)).getPorraId().equals("p1") ? 0 : 1;
        AppTestSupport.tap(AppTestSupport.shownRow(ended, p1).findViewById(R.id.rlItemMainPorra));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's fade before it opens
        Intent open = AppTestSupport.nextStarted(main);
        // The porra screen is built from the intent the main screen started, so it receives the
        // same extras a real tap passes.
        ActivityController<EscenarioPrincipalGlobalActivity> screen = Robolectric.buildActivity(EscenarioPrincipalGlobalActivity.class, open).setup();
        ListView participants = screen.get().findViewById(R.id.lvParticipants);
        // Waiting for the participants to load means the screen is fully running before the goal
        // arrives.
        assertTrue(AppTestSupport.idleUntil(() -> participants.getAdapter().getCount() > 0));
        List<Integer> codes = new ArrayList<>();
        // Records the CODE extra of every "NEW_NOTIFICATION_GOL" local broadcast, with 0 when the
        // extra is missing, so the failure message can list everything that came.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra("CODE", 0));
            }
        };
        // Registered before the push, since a local broadcast sent earlier would not reach it.
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, new IntentFilter("NEW_NOTIFICATION_GOL"));

        // Goal for match 5001, the match of the porra opened above.
        push("{\"code\": 120, \"matchID\": \"5001\", \"localID\": \"101\", \"visitorID\": \"102\","
                + " \"localTeam\": \"Rojos del Norte\", \"visitorTeam\": \"Azules del Puerto\","
                + " \"localActualScore\": \"2\", \"visitorActualScore\": \"1\"}");
        // The porra screen passes a goal of its match on to its pages as an update (CODE 25).
        assertTrue(codes.toString(), AppTestSupport.idleUntil(() -> codes.contains(25)));
        // The porra screen and the listener go, as the screen's timers would outlive the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Taken down through pause, stop and destroy in that order, as the real lifecycle would.
        screen.pause().stop().destroy();
    }

    @Test
    public void pushesWhileNoScreenRunsPostNotificationsThatOpenTheirScreens() throws Exception {
        // Every push below is handled with no screen in front, so each one is expected to post a
        // notification instead of updating a screen.
        noScreenRuns();
        push("{\"code\": 150, \"porraID\": \"p3\", \"matchID\": \"5003\", \"groupName\": \"Familia\", \"numGroupMessages\": 2}");
        push("{\"code\": 20, \"userID\": \"2\", \"nick\": \"Luis\", \"message\": \"Hola\"}");
        push("{\"code\": 51, \"gameID\": \"g1\", \"nick\": \"Luis\", \"userID\": \"2\"}");
        push("{\"code\": 8, \"userID\": \"2\", \"nick\": \"Luis\"}");
        push("{\"code\": 90, \"matchID\": \"5003\", \"date\": \"2026-12-15T17:30:00.000Z\", \"localTeam\": \"Rojos del Norte\", \"visitorTeam\": \"Verdes de la Sierra\"}");
        push("{\"code\": 3}");
        // The TreeSet sorts the routes so the check does not depend on posting order; because it
        // also drops duplicates, the size check afterwards is needed to prove there are exactly
        // five.
        TreeSet<String> routes = new TreeSet<>();
        for (Notification notification : posted())
            routes.add(route(notification));
        // One each: the unknown code 3 posts nothing.
        assertEquals("[.activities.FriendsActivity, .activities.MainActivity,"
                + " .activities.MainActivity > .activities.ChatActivity,"
                + " .activities.MainActivity > .activities.participate.ParticipateActivity,"
                + " .activities.MainActivity > .activities.strategoal.StrategoalActivity]", routes.toString());
        assertEquals(5, posted().size());
    }

    @Test
    public void eachOfTwoMatchRemindersOpensItsOwnMatch() throws Exception {
        // Three reminders arrive for two favourite teams; the third shares its team with the
        // first.
        noScreenRuns();
        push("{\"code\": 90, \"matchID\": \"5003\", \"date\": \"2026-12-16T17:30:00.000Z\", \"favoriteTeam\": \"Rojos del Norte\","
                + " \"localName\": \"Rojos del Norte\", \"visitorName\": \"Verdes de la Sierra\"}");
        push("{\"code\": 90, \"matchID\": \"5004\", \"date\": \"2026-12-17T20:00:00.000Z\", \"favoriteTeam\": \"Azules del Puerto\","
                + " \"localName\": \"Azules del Puerto\", \"visitorName\": \"Blancos del Valle\"}");
        // The same team's next match replaces its reminder, and the tap opens that match.
        push("{\"code\": 90, \"matchID\": \"5006\", \"date\": \"2026-12-20T18:00:00.000Z\", \"favoriteTeam\": \"Rojos del Norte\","
                + " \"localName\": \"Blancos del Valle\", \"visitorName\": \"Rojos del Norte\"}");
        TreeSet<String> opened = new TreeSet<>();
        // The last intent in each stack is the screen the tap shows, so its LOCAL_TEAM names the
        // match that will open.
        for (Notification notification : posted()) {
            Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
            opened.add(tap[tap.length - 1].getStringExtra("LOCAL_TEAM"));
        }
        // The first reminder's local team is missing because the third reminder replaced that
        // notification, and the third's local team takes its place.
        assertEquals("[Azules del Puerto, Blancos del Valle]", opened.toString());
    }

    @Test
    public void aChatPushTappedWithNoScreenRunningOpensThatConversation() throws Exception {
        // This chat payload uses the conversation fields senderID, senderNick, text, _id, dateTime
        // and avatarSender.
        noScreenRuns();
        push("{\"code\": 20, \"senderID\": \"2\", \"senderNick\": \"Luis\", \"text\": \"Hola\", \"_id\": \"push1\","
                + " \"dateTime\": \"2026-12-14T18:00:00.000Z\", \"avatarSender\": \"\"}");
        Intent[] tap = shadowOf(posted().get(0).contentIntent).getSavedIntents();
        // The chat partner's id is the pushed senderID, so the tap opens a conversation with the
        // sender.
        assertEquals("2", tap[tap.length - 1].getStringExtra("PARTICIPANT_ID"));
        ChatActivity talk = Robolectric.buildActivity(ChatActivity.class, tap[tap.length - 1]).setup().get();
        ListView messages = talk.findViewById(R.id.lvChatsOneToOne);
        // The adapter may still be null while the conversation loads, so it is checked before it
        // is counted.
        assertTrue(AppTestSupport.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0));
    }

    /** Chat requests from two people: each notification's tap opens the conversation with its own sender. */
    @Test
    public void eachOfTwoChatRequestsOpensItsOwnSendersChat() throws Exception {
        noScreenRuns();
        // Two requests from different senders arrive back to back; if the second overwrote the
        // first, both notifications would name the same sender.
        push("{\"code\": 21, \"senderID\": \"2\", \"senderNick\": \"Luis\"}");
        push("{\"code\": 21, \"senderID\": \"9\", \"senderNick\": \"Nuevo\"}");
        TreeSet<String> opened = new TreeSet<>();
        for (Notification notification : posted()) {
            Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
            assertEquals(ChatActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
            // Pairs each notification's title with the participant id its tap carries, so a
            // mismatched pair would show up in the set.
            opened.add(notification.extras.getString(Notification.EXTRA_TITLE) + " " + tap[tap.length - 1].getStringExtra("PARTICIPANT_ID"));
        }
        assertEquals("[Luis 2, Nuevo 9]", opened.toString());
    }

    /** A data message without "content" is dropped: nothing is posted. */
    @Test
    public void aDataMessageWithoutContentPostsNothing() {
        noScreenRuns();
        // A Bundle holding only "title" and no "content" key.
        Bundle message = new Bundle();
        message.putString("title", "Hola");
        Robolectric.buildService(FirebaseNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void theMainScreenOpensThePorraThatItsNotificationNames() throws Exception {
        noScreenRuns();
        // Code 150 names porra p3; its notification is the only one posted at this point.
        push("{\"code\": 150, \"porraID\": \"p3\", \"matchID\": \"5003\", \"groupName\": \"Familia\", \"numGroupMessages\": 2}");
        Intent[] tap = shadowOf(posted().get(0).contentIntent).getSavedIntents();
        // tap[0] is the bottom of the stack, the main screen; started with that intent, it must go
        // on to open the porra the intent names.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap[0]).setup().get();
        Intent next = AppTestSupport.nextStarted(main);
        assertEquals(EscenarioPrincipalGlobalActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p3", next.getStringExtra("porraID"));

        // An invitation (code 1) comes with its whole payload: the main screen hands it to the request popup.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        noScreenRuns();
        // The invitation's payload is a JSON string nested under "default", hence the doubled
        // escaping of its inner quotes.
        push("{\"code\": 1, \"default\": \"{\\\"code\\\": \\\"1\\\", \\\"organizatorNick\\\": \\\"Luis\\\","
                + " \\\"organizatorID\\\": \\\"2\\\", \\\"porraID\\\": \\\"p5\\\", \\\"localTeam\\\": \\\"Rojos del Norte\\\","
                + " \\\"visitorTeam\\\": \\\"Azules del Puerto\\\", \\\"date\\\": \\\"2026-12-20T18:30:00.000Z\\\","
                + " \\\"groupName\\\": \\\"Primos\\\"}\"}");
        tap = shadowOf(posted().get(0).contentIntent).getSavedIntents();
        main = Robolectric.buildActivity(MainActivity.class, tap[tap.length - 1]).setup().get();
        // Read without waiting, because the main screen starts the request popup while it is being
        // set up.
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(PorraStateActivity.class.getName(), next.getComponent().getClassName());
        // The whole nested payload travels as the "NOTIFICATION" extra, so it must still contain
        // the porra id p5.
        assertTrue(next.getStringExtra("NOTIFICATION").contains("p5"));
    }

    @Test
    public void keepAlivePingsTheServerThroughEitherService() throws Exception {
        AppTestSupport.storeSession();
        // The path carries user 1's id and the session token stored above.
        String ping = "/api/user/pingImAlive/1/ana-seed-token";
        // Code 160 carries nothing else; through the FCM service it only needs the stored session
        // to make the ping.
        push("{\"code\": 160}");
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.backend().calls().contains(ping)));

        // The app state is prepared again before the legacy path, so the second ping is made by
        // the GcmIntentService.
        AppTestSupport.setUp();
        // The legacy service reads its JSON from the "default" extra, and here the code is the
        // string "160" rather than a number.
        Intent legacy = new Intent().putExtra("default", "{\"code\": \"160\"}");
        Robolectric.buildIntentService(GcmIntentService.class, legacy).create().handleIntent();
        assertTrue(AppTestSupport.idleUntil(() -> AppTestSupport.backend().calls().contains(ping)));
    }

    /** A new token, as the instance id announces it: the service logs it (none comes without a Firebase project). */
    @Test
    public void tokenRefreshLogsTheToken() {
        // FirebaseInitProvider creates the default FirebaseApp; without it the token lookup in
        // onTokenRefresh has no app to use.
        Robolectric.setupContentProvider(FirebaseInitProvider.class); // as Android starts the manifest's providers
        Robolectric.setupService(FirebaseIDListenerService.class).onTokenRefresh();
        // The tag has a trailing space, and exactly one entry is expected for the single refresh.
        assertEquals(1, ShadowLog.getLogsForTag("TOKEN ").size());
    }
}
