/*
 * Receives Firebase Cloud Messaging pushes, turns each JSON payload into a Bundle and routes it by
 * its numeric "code" to either an in-app local broadcast or a system notification.
 * onMessageReceived parses the payload, jsonToBundle converts it, and dispatchByCode reads the
 * user's notification preferences from AppDatabase before choosing a handler. Static flags on
 * several activities (MainActivity.needsRefresh, EscenarioPrincipalGlobalActivity.inBackground and
 * the paused flags) decide between broadcasting and notifying. Handlers also invalidate cached
 * server responses by passing null to AppDatabase.saveUrlDate. Each notification path registers
 * the shared channel on Android 8.0+ before posting.
 */
package com.zalbetec.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import com.zalbetec.R;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;
import com.zalbetec.common.AvatarNoNick;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.model.Avatar2;
import app.model.PorraMatch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import parseStats.StatsListener;

import app.limits.AppUrls;

import app.util.AppServices;
import app.util.BitmapUtils;
import app.util.AppConstants;
import app.util.JsonUtils;
import app.util.NotificationPoster;
import app.util.TeamNames;

import app.db.AppDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The duel notification methods are static and take the Context explicitly, so they don't depend
 * on this instance. The other builders are instance methods because they use this service's own
 * Context and resources, and one of them uses the notificationManager field.
 */
public class FirebaseNotificationService extends FirebaseMessagingService {

    /**
     * Set only by showLocalNotification and read only by showSingleChatNotification, so that
     * method must run after the assignment; every other builder fetches its own
     * NotificationManager locally.
     */
    private NotificationManager notificationManager;
    /**
     * Channel id passed to every builder here and registered by createNotificationChannel. On
     * Android 8.0+ a channel with this id has to exist for posting, which is why each path creates
     * it before notify.
     */
    static String channelId = "goal_and_go_01";
    /**
     * User-visible channel name paired with channelId when the channel is created.
     */
    static CharSequence channelName = "GoalGo";


    StatsListener emptyListener = new StatsListener() {};

    /**
     * Loads an image from resources scaled to the given size.
     */
    public Bitmap loadScaledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        // Every caller in this class loads the launcher icon at 100 by 100 for the large icon;
        // decoding and scaling are done by BitmapUtils.decodeScaled.
        return BitmapUtils.decodeScaled(res, resId, reqWidth, reqHeight);
    }

    /**
     * Builds the chat-request notification for code 21, which arrives through
     * showLocalNotification. All three fields share one try, so a missing senderNick also leaves
     * senderID and the description empty, and the notification still posts with an empty title.
     */
    private void showChatRequestNotification(JSONObject data) {

        String participantNick = "";
        String userID = "";
        String description = "";

        try {
            participantNick = data.getString("senderNick");
            userID = data.getString("senderID");
            description = getString(R.string.chatRequest);
        } catch (Exception e){}

        // Seed for both the pending-intent request code and the notification id. It is prefixed to
        // the sender id before hashing, so for sender "42" both become "742".hashCode(), giving
        // one notification per sender.
        int i = 7;

        // Custom sound addressed as an android.resource URI built from this package name and a
        // numeric resource id; every notification in this class uses the same URI.
        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        // Extras for ChatActivity naming the sender whose request is shown.
        Intent resultIntent = new Intent(this, ChatActivity.class);
        resultIntent.putExtra("LEFT_GAME", true);
        resultIntent.putExtra("PARTICIPANT_NICK", participantNick);
        resultIntent.putExtra("PARTICIPANT_ID", userID);

        Intent parentIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // When MainActivity doesn't need a refresh and the main scenario screen isn't in the
        // background, MainActivity is launched first with clear-task flags and ChatActivity goes
        // on top of it. Leaving the chat then lands on a fresh main screen; otherwise only the
        // chat intent is started.
        if (!MainActivity.needsRefresh && !EscenarioPrincipalGlobalActivity.inBackground){
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code equals the notification id computed below, so each sender gets a
            // separate pending intent; FLAG_ONE_SHOT lets it fire for a single tap.
            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), (i + userID).hashCode(), new Intent[]{parentIntent, resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), (i + userID).hashCode(), new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }



        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6).setContentTitle(participantNick).setSound(alarmSound)
                .setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(description);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            // add the sender id to make it unique
            String uniqueNotificationID = i + userID;
            // The id here comes out the same as the request code used above, which ties the
            // notification and its tap action to the same sender.
            i = uniqueNotificationID.hashCode();
        } catch (Exception ex) {
            try {
                i = userID.hashCode();
            } catch (Exception exc) {

            }

        }
        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On API 26 and later the channel must be registered before notify; calling this again
            // with an existing id doesn't create a second channel.
            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        // Posting under the sender-derived id replaces an earlier request from the same sender
        // instead of stacking a duplicate, while different senders each keep their own entry.
        notificationManager.notify(i, notificationBuilder.build());
    }

    /**
     * Builds the pending-group-messages notification. dispatchByCode reaches it for code 150 only
     * when match notifications are enabled. Each key has its own try, so a missing key keeps its
     * default ("" or 0) without blocking the others.
     */
    private void showPendingMessagesNotification(Bundle data){
        String groupName = "";
        String porraID = "";
        String matchID = "";
        int numGroupMessages = 0;
        try {
            JSONObject json = bundleToJson(data);

            try {
                groupName = json.getString("groupName");
            } catch (JSONException e) {
                // do nothing
            }

            try {
                porraID = json.getString("porraID");
            } catch (JSONException e) {
                // do nothing
            }

            try {
                matchID = json.getString("matchID");
            } catch (JSONException e) {
                // do nothing
            }

            try {
                numGroupMessages = json.getInt("numGroupMessages");
            } catch (JSONException e) {
                // do nothing
            }
        } catch (Exception e){
            // do nothing
        }

        String body = "";
        // Four body forms: without a group name, the count plus a singular or plural phrase; with
        // one, a three-part sentence ending in the group name. For example groupName "Friends"
        // with numGroupMessages 3 gives part1 + " 3 " + part3 + " Friends.". A count of 0 uses the
        // plural forms.
        if(groupName.equals("")) {
            if(numGroupMessages == 1){
                body = Integer.toString(numGroupMessages) + " " + getString(R.string.notificationPendingMessagesInPorra);
            } else {
                body = Integer.toString(numGroupMessages) + " " + getString(R.string.notificationPendingMessagesInPorraPlural);
            }
        } else {
            if(numGroupMessages == 1) {
                body = getString(R.string.notificationPendingMessagesInPorra1) + " " + Integer.toString(numGroupMessages) + " " + getString(R.string.notificationPendingMessagesInPorra2) + " " + groupName + ".";
            } else {
                body = getString(R.string.notificationPendingMessagesInPorra1) + " " + Integer.toString(numGroupMessages) + " " + getString(R.string.notificationPendingMessagesInPorra3) + " " + groupName + ".";
            }
        }

        String title = getString(R.string.app_name);

        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // intent that hits when user taps the notification
        Intent intentOne = new Intent(this, MainActivity.class);
        intentOne.putExtra("LEFT_GAME", true);
        // The presence of matchID, not porraID, decides whether the PORRA_ID extra is added; a
        // payload without matchID opens MainActivity with LEFT_GAME alone.
        if (!matchID.equals("")) {
            intentOne.putExtra("PORRA_ID", porraID);
        }

        int mId = 6;
        try {
            // Id and request code join matchID with the seed 6. For example matchID "m1" gives
            // "m16".hashCode(), and an empty matchID gives "6".hashCode(), which is 54. Later
            // counts for the same match therefore replace the earlier notification.
            mId = (matchID + Integer.toString(mId)).hashCode();
        } catch (Exception ex) {
            try {
                mId = matchID.hashCode();
            } catch (Exception exc) {

            }

        }

        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), mId, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(alarmSound).setContentIntent(pendingIntent).setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());
    }

    /**
     * Builds the prize notification for code 111, which dispatchByCode posts without checking any
     * preference. Everything after the title sits in one outer try. The only early exit is when no
     * prize value can be read, and then nothing is posted.
     */
    private void showPrizeNotification(Bundle data, int code){
        String matchID = "";
        String prize = null;
        String title = "";
        String bodyMsg = "";
        try {

            JSONObject data1 = bundleToJson(data);
            title = getString(R.string.prize_notification_title);

            try {
                String teamLocalName = data1.getString("localTeam");
                String teamVisitorName = data1.getString("visitorTeam");

                Integer localID = null;
                Integer visitorID = null;
                try {
                    // ids may arrive as integer or decimal strings
                    String strLocalID = data1.getString("localID");
                    String strVisitorID = data1.getString("visitorID");

                    // Ids are parsed as integers first, then as doubles and then as floats
                    // truncated to int, so "12.0" yields 12. Both ids move through the steps
                    // together. For local "3" and visitor "x", every step sets localID to 3 before
                    // the visitor parse fails, so localID ends as 3 and visitorID as null.
                    try {
                        localID = Integer.parseInt(strLocalID);
                        visitorID = Integer.parseInt(strVisitorID);
                    } catch (Exception exc){
                        try {
                            localID = (int) Double.parseDouble(strLocalID);
                            visitorID = (int) Double.parseDouble(strVisitorID);
                        } catch (Exception exc1) {
                            try {
                                localID = (int) Float.parseFloat(strLocalID);
                                visitorID = (int) Float.parseFloat(strVisitorID);
                            } catch (Exception exc2) {
                                visitorID = null;
                            }
                        }
                    }
                } catch(Exception ex){

                }
                TeamNames.formatName(getApplicationContext(), teamLocalName, localID);
                TeamNames.formatName(getApplicationContext(), teamVisitorName, visitorID);
            } catch (Exception ex){

            }

            try {
                // The prize is read as a string first and, failing that, as an int turned into
                // text; if both reads fail, prize stays null.
                prize = data1.getString("prize");
            } catch (Exception ex){
                try {
                    prize = Integer.toString(data1.getInt("prize"));
                } catch (Exception exc){
                    // do nothing
                }
            }

            // Without a prize the method returns before any notification is built, and matchID is
            // read only after this check.
            if (prize != null){
                bodyMsg = getString(R.string.prize_notification_body_1) + " " + prize + " " + getString(R.string.prize_notification_body_2);
            } else {
                return;
            }

            try {
                matchID = data1.getString("matchID");
            } catch (Exception exc){
                // do nothing
            }
        } catch (Exception ex){
            // do nothing
        }

        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // intent that hits when user taps the notification
        Intent intentOne = new Intent(this, MainActivity.class);
        int mId = 111;
        try {
            // Same id scheme as the pending-messages path with the seed 111. For example matchID
            // "m1" gives "m1111".hashCode(), so there is one prize notification per match.
            mId = (matchID + Integer.toString(mId)).hashCode();
        } catch (Exception ex) {
            try {
                mId = matchID.hashCode();
            } catch (Exception exc) {

            }

        }

        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), mId, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(pendingIntent).setAutoCancel(true).setContentText(bodyMsg);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // This path posts only when the system hands back a NotificationManager.
        if (notificationManager != null){
            // if running Android 8.0 (API 26) or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // create notification channel
                notificationManager.createNotificationChannel(createNotificationChannel());
            }

            notificationManager.notify(mId, notificationBuilder.build());
        }
    }

    /**
     * buildGoalNotification returns null when the payload lacks a match id or scores, or when both
     * scores are zero; only a non-null poster is shown.
     */
    private void showStoredGoalNotification(Bundle data) {
        NotificationPoster poster = buildGoalNotification(data);
        if (poster != null) {
            poster.show();
        }
    }


    /**
     * Builds the duel-result notification for code 52, with the opponent's avatar as the large
     * icon. Every field has its own try, so a missing "winner" leaves it false and the body then
     * uses the losing text.
     */
    public static void showDuelResultNotification(JSONObject data1, Context context){

        // invalidate the cached duel list
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";
        String userID = "";
        String userNick = "";
        String userAvatar = "";
        Boolean winner = false;

        try {
            gameID = data1.getString("gameID");
        } catch (Exception e){}

        try {
            userID = data1.getString("userID");
        } catch (Exception e){}

        try {
            userNick = data1.getString("userNick");
        } catch (Exception e){}

        try {
            userAvatar = data1.getString("userAvatar");
        } catch (Exception e){}

        try {
            winner = data1.getBoolean("winner");
        } catch (Exception e){}

        AvatarNoNick avatar = new AvatarNoNick(context);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the user's avatar into the large icon
        if (!userAvatar.equals("")){
            // The avatar size is given as 50 by 80 dp and converted to pixels for the screen
            // density; at density 2.0 that is 100 by 160 px. Malformed avatar JSON is only logged,
            // and the bitmap is taken from the AvatarNoNick either way.
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, context.getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, context.getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(userAvatar));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + context.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(context, StrategoalActivity.class);
        resultIntent.putExtra("CODE", 52);
        resultIntent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        resultIntent.putExtra("PARTICIPANT_NICK", userNick);
        resultIntent.putExtra("PARTICIPANT_AVATAR", userAvatar);
        resultIntent.putExtra("PARTICIPANT_ID", userID);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StrategoalActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;

        Intent parentIntent = new Intent(context, MainActivity.class);

        // Unlike the chat-request path, MainActivity goes under the duel screen only when
        // MainActivity.needsRefresh is true. It is then started with clear-task flags, so the duel
        // screen sits on a fresh task.
        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code and the notification id both hash gameID plus the winner flag, e.g.
            // "g7true" for game "g7" won. Win and loss notices of one game therefore get different
            // ids, while a repeat of the same result replaces the earlier notification.
            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + Boolean.toString(winner)).hashCode(), new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + Boolean.toString(winner)).hashCode(), new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }

        String body = "";
        // The opponent's nick follows the win or lose text.
        if (winner){
            body = context.getResources().getString(R.string.strategoal_notification_win) + " " + userNick;
        } else {
            body = context.getResources().getString(R.string.strategoal_notification_lose) + " " + userNick;
        }

        String title = context.getResources().getString(R.string.strategoal_duel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mId = 8;
        try {
            mId = (gameID + Boolean.toString(winner)).hashCode();
        } catch (Exception e){}
        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());

    }

    /**
     * Invalidates the cache entry of one duel, keyed "duel" plus the game id, e.g. "duel42", in
     * the same way other cache keys are cleared here.
     */
    private static void clearDuelCache(Context context, String gameID){
        // Clear duel cache
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel" + gameID, null);
    }

    /**
     * Builds the duel-reminder notification for code 54, with the opponent's avatar as the large
     * icon.
     */
    public static void showDuelReminderNotification(JSONObject data1, Context context){

        // invalidate the cached duel list
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";

        String userID = "";
        String userNick = "";
        String userAvatar = "";


        // All four fields share one try. A missing gameID leaves every field empty and skips
        // clearDuelCache, while a later missing key keeps the values read before it.
        // clearDuelCache runs right after gameID is read, so the duel's cache is cleared even when
        // the user fields are absent.
        try {
            gameID = data1.getString("gameID");
            clearDuelCache(context,gameID);
            userID = data1.getString("userID");
            userNick = data1.getString("userNick");
            userAvatar = data1.getString("userAvatar");
        } catch (Exception e){}


        AvatarNoNick avatar = new AvatarNoNick(context);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the user's avatar into the large icon
        if (!userAvatar.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, context.getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, context.getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(userAvatar));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + context.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(context, StrategoalActivity.class);
        Intent parentIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("CODE", 51);
        resultIntent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        resultIntent.putExtra("PARTICIPANT_NICK", userNick);
        resultIntent.putExtra("PARTICIPANT_AVATAR", userAvatar);
        resultIntent.putExtra("PARTICIPANT_ID", userID);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;

        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The suffix "11" matches the notification id computed below from code 11, so the tap
            // action and the notification share one key per game.
            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "11").hashCode(), new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "11").hashCode(), new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }



        String body = "";


        body = userNick + " " + context.getResources().getString(R.string.strategoal_notification_reminder);


        String title = context.getResources().getString(R.string.strategoal_duel);

        int code = 11;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mId = 11;
        try {
            mId = (gameID + Integer.toString(code)).hashCode();
        } catch (Exception e){}
        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());

    }

    /**
     * Builds the duel-turn notification for code 50. The fields share one try, so a missing gameID
     * leaves the nick, avatar and user id empty too.
     */
    public static void showDuelTurnNotification(JSONObject data1, Context context){

        // invalidate the cached duel list
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";

        String userID = "";
        String userNick = "";
        String userAvatar = "";


        try {
            gameID = data1.getString("gameID");
            userID = data1.getString("userID");
            userNick = data1.getString("userNick");
            userAvatar = data1.getString("userAvatar");
        } catch (Exception e){}


        AvatarNoNick avatar = new AvatarNoNick(context);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the user's avatar into the large icon
        if (!userAvatar.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, context.getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, context.getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(userAvatar));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + context.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(context, StrategoalActivity.class);
        resultIntent.putExtra("CODE", 50);
        resultIntent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        resultIntent.putExtra("PARTICIPANT_NICK", userNick);
        resultIntent.putExtra("PARTICIPANT_AVATAR", userAvatar);
        resultIntent.putExtra("PARTICIPANT_ID", userID);
        // The clear-task flags sit on the duel intent itself, so even in the single-intent branch
        // it starts on a fresh task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StrategoalActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;

        Intent parentIntent = new Intent(context, MainActivity.class);

        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The suffix "10" matches the id built from code 10 below, giving one turn
            // notification per game that a newer one replaces.
            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "10").hashCode(), new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "10").hashCode(), new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }


        String body = "";


        body = userNick + " " + context.getResources().getString(R.string.strategoal_notification_your_turn);


        String title = context.getResources().getString(R.string.strategoal_duel);

        int code = 10;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mId = 10;
        try {
            mId = (gameID + Integer.toString(code)).hashCode();
        } catch (Exception e){}
        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());

    }


    /**
     * Builds the duel-request notification for code 51. Besides the opponent fields it reads the
     * time gap ("hours", "minutes") and the "sort" flag, each in its own try, so a missing value
     * keeps 0 or false.
     */
    public static void showDuelRequestNotification(JSONObject data1, Context context){

        // invalidate the cached duel list
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";

        String userID = "";
        String userNick = "";
        String userAvatar = "";
        int minuteGap = 0;
        int hourGap = 0;
        Boolean queue = false;

        try {
            gameID = data1.getString("gameID");
            clearDuelCache(context,gameID);
            userID = data1.getString("userID");
            userNick = data1.getString("userNick");
            userAvatar = data1.getString("userAvatar");
        } catch (Exception e){}

        try {
            minuteGap = data1.getInt("minutes");
        } catch (Exception e){}

        try {
            hourGap = data1.getInt("hours");
        } catch (Exception e){}

        try {
            queue = data1.getBoolean("sort");
        } catch (JSONException e) {}



        AvatarNoNick avatar = new AvatarNoNick(context);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the user's avatar into the large icon
        if (!userAvatar.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, context.getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, context.getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(userAvatar));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + context.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(context, StrategoalActivity.class);
        Intent parentIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("CODE", 51);
        resultIntent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        resultIntent.putExtra("PARTICIPANT_NICK", userNick);
        resultIntent.putExtra("PARTICIPANT_AVATAR", userAvatar);
        resultIntent.putExtra("PARTICIPANT_ID", userID);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;

        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The suffix "9" matches the id computed below from code 9, giving one request
            // notification per game.
            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "9").hashCode(), new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), (gameID + "9").hashCode(), new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }



        String body = "";
        String title = context.getResources().getString(R.string.strategoal_duel);

        int code = 9;
        // Without the sort flag, a positive gap produces the short "your turn" text followed by
        // hours and minutes, and no gap produces the full "your turn" text. Minutes above 60 are
        // folded into hours: with hours 0 and minutes 90, hourGap becomes 1 and minuteGap 30, so
        // the body shows 1 with the hour string and 30 with the minute string. Exactly 60 minutes
        // is not folded.
        if (!queue){
            if (hourGap > 0 || minuteGap > 0){
                body = userNick + " " + context.getResources().getString(R.string.strategoal_notification_your_turn_short) + " ";
                if (minuteGap > 60){
                    hourGap += (int) Math.floor(minuteGap / 60);
                    minuteGap = minuteGap - (60 * hourGap);
                }
                if (hourGap > 0){
                    body = body + hourGap + context.getResources().getString(R.string.hour);
                }

                if (minuteGap > 0){
                    body = body + minuteGap + context.getResources().getString(R.string.minute);
                }
            } else {
                body = userNick + " " + context.getResources().getString(R.string.strategoal_notification_your_turn);
            }

        } else {
            // only notify game requests when the user enabled them
            HashMap<String, Integer> map = db.getNotificationCounts();
            boolean addFriends = map.get(AppConstants.sourceOthers) == 1;
            if (!addFriends){
                // Returning here posts nothing, but the duel list and this duel's cache were
                // already invalidated at the start of the method.
                return;
            } else {
                body = userNick + " " + context.getResources().getString(R.string.strategoal_notification_request);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int mId = 9;
        try {
            mId = (gameID + Integer.toString(code)).hashCode();
        } catch (Exception e){}
        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());

    }


    /**
     * Builds the goal notification for code 120 and returns it without posting it, so the caller
     * decides whether to show it. It returns null when matchID or either score string is missing,
     * or when the parsed scores add up to zero.
     */
    private NotificationPoster buildGoalNotification(Bundle data) {

        String body = "";
        String matchID = "";
        String title = "";

        int finalVisitorScore = 0;
        int finalLocalScore = 0;
        String teamLocalName = "";

        JSONObject data1 = bundleToJson(data);
        Log.e("Notification", "-----------------------------");
        Log.e("Notification", "-----------------------------");
        Log.e("Notification", "-----------------------------");
        Log.e("Notification", "" + data1);
        Log.e("Notification", "-----------------------------");
        Log.e("Notification", "-----------------------------");
        Log.e("Notification", "-----------------------------");

        try {
            // matchID is required; without it no notification is built.
            matchID = data1.getString("matchID");
        } catch (JSONException e) {
            return null;
        }
        title = getString(R.string.goalTextNotification);

        String player = "";
        boolean hasPlayer = false;

        try {
            player = data1.getString("player");
            // An empty player or the literal text "null" counts as no player, and the title then
            // carries only the team label.
            if ((player == null) || (player.equals("")) || (player.equals("null"))){
                hasPlayer = false;
            } else {
                hasPlayer = true;
            }
        } catch (JSONException e) {

        }

        Log.e("Notification", "PlayerAux: " + player);
        Log.e("Notification", "HasPlayer: " + hasPlayer);

        String strTeamID = "";
        try {
            strTeamID = data1.getString("lastScoreTeam");
        } catch (JSONException e) {
            // do nothing
        }


        // teamID uses the same int, then double, then float parse cascade as the match ids. If
        // none of them parses, it stays null and formatTeamLabel gets only the text from
        // "lastScoreTeam".
        Integer teamID = null;
        try {
            String teamIDAux = data1.getString("teamID");
            if (teamIDAux != null){
                try {
                    teamID = Integer.parseInt(teamIDAux);
                } catch (Exception ex){
                    try {
                        teamID = (int) Double.parseDouble(teamIDAux);
                    } catch (Exception exc) {
                        try {
                            teamID = (int) Float.parseFloat(teamIDAux);
                        } catch (Exception exc1) {

                        }
                    }
                }
            }
        } catch (Exception e){

        }

        String strTeamName = TeamNames.formatTeamLabel(getApplicationContext(), strTeamID, teamID);
        // Only the first comma-separated part of the player field enters the title: "Smith,J"
        // gives the goal text + " Smith (" + team label + ")".
        if (hasPlayer){
            title = title + " " + player.split(",")[0];
            title = title + " (" + strTeamName + ")";
        } else {

            title = title + " (" + strTeamName + ")";
        }


        String localScore = "";
        String visitorScore = "";
        // Both current scores are required; a missing one returns null before any notification is
        // built.
        try {
            localScore = data1.getString("localActualScore");

            visitorScore = data1.getString("visitorActualScore");
        } catch (JSONException e) {
            return null;
        }

        Integer localTeamID = null;
        Integer visitorTeamID = null;
        try {
            // ids may arrive as integer or decimal strings
            String strLocalID = data1.getString("localID");
            String strVisitorID = data1.getString("visitorID");
            try {
                localTeamID = Integer.parseInt(strLocalID);
                visitorTeamID = Integer.parseInt(strVisitorID);
            } catch (Exception ex){
                try {
                    localTeamID = (int) Double.parseDouble(strLocalID);
                    visitorTeamID = (int) Double.parseDouble(strVisitorID);
                } catch (Exception exc) {
                    try {
                        localTeamID = (int) Float.parseFloat(strLocalID);
                        visitorTeamID = (int) Float.parseFloat(strVisitorID);
                    } catch (Exception exs) {
                        visitorTeamID = null;
                    }
                }
            }
        } catch (Exception ex) {

        }

        // Scores use the same parse cascade. If the visitor score can't be parsed at all, it
        // becomes 0 while the local score keeps any value already parsed, so local "2" and visitor
        // "" give 2 and 0.
        try {
            finalLocalScore = Integer.parseInt(localScore);
            finalVisitorScore = Integer.parseInt(visitorScore);
        } catch (Exception ex){
            try {
                finalLocalScore = (int) Double.parseDouble(localScore);
                finalVisitorScore = (int) Double.parseDouble(visitorScore);
            } catch (Exception exc) {
                try {
                    finalLocalScore = (int) Float.parseFloat(localScore);
                    finalVisitorScore = (int) Float.parseFloat(visitorScore);
                } catch (Exception e){
                    finalVisitorScore = 0;
                }
            }
        }


        // a missing team name leaves the body as far as it was built
        try {
            Log.e("Notificion", "Text: " + title);
            // The body reads "Local 2 - Visitor 1", with names formatted by TeamNames. If the
            // visitor team is missing, the body stops after the local score, and teamLocalName
            // still goes into the tap intent.
            teamLocalName = data1.getString("localTeam");
            teamLocalName = TeamNames.formatName(getApplicationContext(), teamLocalName, localTeamID);
            body = body + teamLocalName;
            body = body + " " + finalLocalScore;
            String teamVisitorName = data1.getString("visitorTeam");
            body = body + " - " + TeamNames.formatName(getApplicationContext(), teamVisitorName, visitorTeamID);
            body = body + " " + finalVisitorScore;
        } catch (JSONException e) {

        }

        // A total of zero, such as a 0-0 payload or scores that didn't parse, yields no
        // notification.
        if (finalVisitorScore + finalLocalScore > 0) {

            Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

            // intent that hits when user taps the notification
            Intent intentOne = new Intent(this, MainActivity.class);
            intentOne.putExtra("LEFT_GAME", true);
            intentOne.putExtra("NOTIFICATION", teamLocalName);
            intentOne.putExtra("MATCH_ID", matchID);

            int mId = 5;
            try {
                // The id hashes matchID with both score strings, e.g. "m1", "2" and "1" give
                // "m121".hashCode(). Each new score of a match gets its own notification, while a
                // repeat of the same score replaces it.
                mId = (matchID + localScore + visitorScore).hashCode();
            } catch (Exception ex) {
                try {
                    mId = matchID.hashCode();
                } catch (Exception exc) {
                    try {
                        mId = teamLocalName.hashCode();
                    } catch (Exception exfc) {

                    }
                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), mId, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri alarmSound =
                    Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmapImg)
                    .setPriority(1)
                    .setDefaults(6)
                    .setContentTitle(title)
                    .setSound(alarmSound).setContentIntent(pendingIntent).setAutoCancel(true).setContentText(body);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // The poster bundles the manager, builder and id for showStoredGoalNotification to
            // post.
            return new NotificationPoster(notificationManager, notificationBuilder, mId);
        }

        return null;
    }


    /**
     * Handles a new chat message for code 20. The chat list cache key is "chats" plus 0, that is
     * "chats0", the same prefix clearChatsCache uses with a sender id.
     */
    public void handleChatMessage(Bundle data, int code, boolean allowNotification){

        // invalidate the cached chat list
        AppDatabase db = new AppDatabase(getApplicationContext());
        String url = "chats" + 0;
        db.saveUrlDate(url, null);


        // The message is broadcast when either the chat screen or the game screen is not paused.
        // Only when both are paused does it become a system notification, and then only if chat
        // notifications are allowed.
        if (!ChatActivity.isPaused || !StrategoalGameActivity.paused){

            Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
            pushNotification.setPackage(getApplicationContext().getPackageName());
            pushNotification.putExtras(data);
            pushNotification.putExtra("CODE", code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        } else if (allowNotification) {

            showLocalNotification(data, code);
        }
    }

    /**
     * Handles read receipts for code 22. When either screen is active they are broadcast.
     * Otherwise no notification is shown and only the sender's chat cache, keyed by the payload's
     * "userID", is cleared.
     */
    public void handleReadMessages(Bundle data, int code){

        AppDatabase db = new AppDatabase(getApplicationContext());
        if (!ChatActivity.isPaused || !StrategoalGameActivity.paused){
            Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
            pushNotification.setPackage(getApplicationContext().getPackageName());
            pushNotification.putExtras(data);
            pushNotification.putExtra("CODE", code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        } else {
            try {

                JSONObject data1 = bundleToJson(data);
                String senderID = data1.getString("userID");
                clearChatsCache(db, senderID);

            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /**
     * Uses three tiers. When the game screen is active, the broadcast carries the original code.
     * Otherwise an active Strategoal main screen gets the broadcast with CODE 59 in place of the
     * original code. With both screens paused, a system notification is built through
     * showLocalNotification.
     */
    public void handleStrategoalMessage(Bundle data, int code, boolean allowNotification){
        if (!StrategoalGameActivity.paused) {
            Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
            pushNotification.setPackage(getApplicationContext().getPackageName());
            pushNotification.putExtras(data);
            pushNotification.putExtra("CODE", code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        } else {
            // broadcast to the Strategoal main activity while it is shown
            if (!StrategoalActivity.paused){
                Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
                pushNotification.setPackage(getApplicationContext().getPackageName());
                pushNotification.putExtras(data);
                pushNotification.putExtra("CODE", 59);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

            } else {
                // this shows a local notification

                showLocalNotification(data, code);

            }

        }

    }

    /**
     * The cache key is "chats" plus the sender id, e.g. "chats42".
     */
    private static void clearChatsCache(AppDatabase db, String senderID){

        String url = "chats" + senderID;
        db.saveUrlDate(url, null);

    }

    /**
     * Every handler that receives a Bundle converts it back to JSON through this wrapper;
     * JsonUtils.bundleToJson does the conversion.
     */
    public static JSONObject bundleToJson(Bundle extras){
        return JsonUtils.bundleToJson(extras);
    }

    /**
     * Converts a JSON object into a Bundle, one key at a time. The branch order decides the stored
     * type. An empty array becomes an empty String array. An array whose first element reads as a
     * number becomes a double array. Any other array becomes a String array. A scalar that reads
     * as a number becomes a double. Everything else is stored as a String. For example,
     * {"code":120,"matchID":"a1"} gives putDouble("code", 120.0) and putString("matchID", "a1").
     * A value that arrives as a string, such as the id "7", stays a string.
     */
    public static Bundle jsonToBundle(JSONObject object){
        Bundle bundle = new Bundle();
        Iterator iter = object.keys();
        while(iter.hasNext()){
            String key = (String)iter.next();
            JSONArray arr = object.optJSONArray(key);
            // optDouble gives NaN for values that aren't numbers, and optString turns any value
            // into text; both are computed for every key although only one of them is used.
            Double value = object.optDouble(key);
            String strvalue = object.optString(key);
            if (arr != null && arr.length() <= 0){
                bundle.putStringArray(key, new String[0]);
            } else if( arr != null && !Double.isNaN(arr.optDouble(0)) ){
                double[] estimations = new double[arr.length()];
                for(int i=0; i<estimations.length; i++){
                    estimations[i] = arr.optDouble(i);
                }
                bundle.putDoubleArray(key, estimations);
            } else if( arr != null && arr.optString(0) != null ){
                String[] estimations = new String[arr.length()];
                for(int i=0; i<estimations.length; i++){
                    estimations[i] = arr.optString(i);
                }
                bundle.putStringArray(key, estimations);
            } else if( !Double.isNaN(value) && !(object.opt(key) instanceof String) ){
                bundle.putDouble(key, value);
            } else if( strvalue != null ){
                bundle.putString(key, strvalue);
            } else{
                System.err.println("unable to transform json to bundle " + key);
            }
        }
        return bundle;
    }

    /**
     * Returns null below Android 8.0, where NotificationChannel doesn't exist; every caller
     * invokes it only inside its own API 26 check.
     */
    private static NotificationChannel createNotificationChannel() {

        NotificationChannel mChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(channelId,
                    channelName, importance);
        }

        return mChannel;
    }

    /**
     * Sends the action "NEW_NOTIFICATION_GOL" through LocalBroadcastManager, so only receivers
     * registered in this process see it. The code travels as the "CODE" extra next to the payload
     * extras. Several methods build this same intent inline.
     */
    private void broadcastNotification(Bundle data, int code) {
        Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
        pushNotification.setPackage(getApplicationContext().getPackageName());
        pushNotification.putExtras(data);
        pushNotification.putExtra("CODE", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }

    /**
     * Builds the duel-expiration notification for code 53. It is an instance method because it
     * uses loadScaledBitmap. The notification id is fixed at 53, so each new expiration notice
     * replaces the previous one.
     */
    public void showDuelExpirationNotification(JSONObject data1, Context context){

        // invalidate the cached duel list
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);


        Uri alarmSound =
                Uri.parse("android.resource://" + context.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(context, StrategoalActivity.class);
        Intent parentIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("CODE", 53);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent;

        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }

        String body = context.getResources().getString(R.string.strategoal_notification_expiration);



        int code = 53;

        Bitmap bitmapImg = loadScaledBitmap(context.getResources(), R.drawable.ic_launcher, 100, 100);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(context.getResources().getString(R.string.strategoal_notification_expiration_title))
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(code, notificationBuilder.build());

    }


    /**
     * Every call first clears the compiled main-menu cache. If MainActivity doesn't need a
     * refresh, the payload is broadcast whatever allowNotification says. Otherwise, with
     * handleInBackground true, it is broadcast when the main scenario screen is in front, or shown
     * as a notification when that screen is in the background, in both cases only if
     * allowNotification is true. With handleInBackground false nothing more happens.
     */
    private void notifyOrBroadcast(Bundle data, int code, boolean handleInBackground, boolean allowNotification){

        AppDatabase db = new AppDatabase(getApplicationContext());

        clearMainMenuCache(db);

        if(!MainActivity.needsRefresh){

            Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
            pushNotification.setPackage(getApplicationContext().getPackageName());
            pushNotification.putExtras(data);
            pushNotification.putExtra("CODE", code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        } else if(handleInBackground){
            if(!EscenarioPrincipalGlobalActivity.inBackground){
                if (allowNotification) {
                    Intent pushNotification = new Intent("NEW_NOTIFICATION_GOL");
                    pushNotification.setPackage(getApplicationContext().getPackageName());
                    pushNotification.putExtras(data);
                    pushNotification.putExtra("CODE", code);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                }
            } else if (allowNotification) {
                showLocalNotification(data, code);
            }
        }
    }

    /**
     * In the foreground the payload is broadcast. In the background, and only with allowPush, code
     * 120 becomes the goal notification built from the payload. Other codes go to
     * showLocalNotification, which has no branch for 100, 110 or 140 and posts nothing for them.
     */
    private void broadcastOrShow(Bundle data, int code, boolean allowPush){

        if(!EscenarioPrincipalGlobalActivity.inBackground){
            broadcastNotification(data,code);
        } else if(allowPush){
            if (code == 120) {
                showStoredGoalNotification(data);
            } else {
                // Local notification
                showLocalNotification(data, code);
            }
        }

    }

    /**
     * Used for code 5: the payload is broadcast in the foreground and dropped otherwise.
     */
    private void broadcastOnly(Bundle data, int code){

        if(!EscenarioPrincipalGlobalActivity.inBackground){
            broadcastNotification(data,code);
        }

    }

    /**
     * Reads the three preference flags before routing. A missing key makes the unboxing comparison
     * throw, and the inner catch turns that into the default: match and chat notifications on,
     * lineup pushes off. The same defaults stand if the database can't be read at all.
     */
    private void dispatchByCode(Bundle data, int code) {


        HashMap<String, Integer> hashMap = null;
        boolean matchNotification = true;
        boolean chatNotification = true;
        boolean lineupPush = false;
        try {
            AppDatabase db = new AppDatabase(getApplicationContext());
            hashMap = db.getNotificationCounts();
            try {
                matchNotification = hashMap.get("fromPartidos") == 1;
            } catch (Exception ex){
                matchNotification = true;
            }
            try {
                chatNotification = hashMap.get(AppConstants.sourceChats) == 1;
            } catch (Exception ex){
                chatNotification = true;
            }
            try {
                lineupPush = hashMap.get(AppConstants.sourceLineups) == 1;
            } catch (Exception ex){
                lineupPush = false;
            }
        } catch (Exception ex){

        }


        switch (code){
            // push notification
            case 0: {
                // Codes 0, 1, 2, 4 and 18 share this route. In the background,
                // showLocalNotification handles 0 to 4 through its stored-notification branch, and
                // 18 has no branch there.
                notifyOrBroadcast(data, code, true,true );
                break;
            } case 1: {
                notifyOrBroadcast(data, code, true, true);
                break;
            } case 2: {
                notifyOrBroadcast(data, code, true, true);
                break;
            } case 4: {
                notifyOrBroadcast(data, code, true, true);
                break;
            } case 5: {
                broadcastOnly(data, code);
                break;
            } case 7: {
                // Code 7 is broadcast unconditionally, even with the app in the background.
                broadcastNotification(data, code);
                break;
            } case 8: {
                // Code 8 always posts the friend-request notification, with no preference check.
                showFriendRequestNotification(data);
                break;
            } case 9: {
                // Code 9 posts the challenge-response notification directly.
                showLocalNotification(data, code);
                break;
            } case 18: {
                notifyOrBroadcast(data, code, true, true);
                break;
            }
            // chat message
            case 20: {
                handleChatMessage(data, code, chatNotification);
                break;
            } case 21: {
                // Chat requests are posted only when chat notifications are enabled; they are
                // never broadcast.
                if (chatNotification) {
                    showLocalNotification(data, code);
                }
                break;
            } case 22: {
                Log.e("DateChat", "Read Messages FIREBASE");
                handleReadMessages(data, code);
                break;
            }
            case 50:{
                // strategoal notification: it's my turn
                handleStrategoalMessage(data, code, true);
                break;
            }
            case 51:
            case 52:
            case 54:{
                // strategoal notification: request, result or reminder
                handleStrategoalMessage(data, code, true);
                break;
            }
            case 53:{
                // strategoal notification: duel expiration
                showLocalNotification(data, code);
                break;
            }
            case 90: {
                // Match reminders aren't gated by any preference; showMatchReminderNotification
                // dedupes them per match instead.
                showMatchReminderNotification(data);
                break;
            } case 100: {
                // Match start (100) and end (110) go through the shared broadcast helpers, and the
                // status notification is posted separately when match notifications are on.
                notifyOrBroadcast(data, code, false, matchNotification);
                broadcastOrShow(data, code, matchNotification);
                if (matchNotification){
                    showMatchStatusNotification(data, true);
                }
                break;
            } case 110: {
                notifyOrBroadcast(data, code, false, matchNotification);
                broadcastOrShow(data, code, matchNotification);
                if (matchNotification){
                    showMatchStatusNotification(data, false);
                }
                break;
            } case 111: {
                showPrizeNotification(data, code);
                break;
            } case 112: {
                // Lineups have their own preference flag, while the broadcast path still uses the
                // match flag.
                if (lineupPush){
                    showLineupsNotification(data);
                }
                notifyOrBroadcast(data, code, false, matchNotification);
                break;
            } case 120: {
                // Goals go through broadcastOrShow, which builds the goal notification when the
                // app is in the background.
                notifyOrBroadcast(data, code, false, matchNotification);
                broadcastOrShow(data, code, matchNotification);
                break;
            } case 140: {
                broadcastOrShow(data, code, true);
                break;
            } case 150: {
                if (matchNotification){
                    showPendingMessagesNotification(data);
                }
                break;
            } case 160: {
                // Code 160 shows nothing and only pings the server.
                fetchRemoteStatus();
                break;
            } case 200: {
                showLocalizedMessageNotification(data);
                break;
            }
            // Unknown codes are ignored.
            default:
                break;
        }
    }

    private void fetchRemoteStatus(){

        AppDatabase db = new AppDatabase(getApplicationContext());
        String[] userData = db.getUserIdAndToken();

        // The two values from getUserIdAndToken are appended to the ping URL as path segments of a
        // GET request.
        String url = AppUrls.getPingImAliveUrl() + userData[0] + "/" + userData[1];

        AppServices instance = AppServices.getInstance(getApplicationContext());
        RequestQueue requestQueue = instance.getService();

        Response.Listener<String> responseListener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject serverAnswer = new JSONObject(response);
                            String answer = serverAnswer.getString("error");
                            if (answer.equals("0")){

                            } else if (answer.equals("4")){

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };

        // callback for errors
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        Request<String> stringRequest =
                new StringRequest(
                        Request.Method.GET, url, responseListener, errorListener) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> map = new HashMap<>();
                        return map;
                    }
                };

        stringRequest.setShouldCache(false);
        // DefaultRetryPolicy(120000, 0, 1.0F) gives a two-minute timeout, no retries and no
        // backoff growth.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        120000, 0, 1.0F));
        // Clears the whole cache of the shared queue from AppServices, not only entries for this
        // URL, before queuing the request.
        requestQueue.getCache().clear();
        requestQueue.add(stringRequest);

    }

    /**
     * Posts a server-written message for code 200 in the user's language. Keys are built as
     * "message_" and "title_" plus the stored language, e.g. "message_es" and "title_es", with
     * "en" used when no language is stored.
     */
    private void showLocalizedMessageNotification(Bundle bundle){
        AppDatabase db = new AppDatabase(getApplicationContext());
        String custMsg = "message_";
        String title = "";
        String custTitle = "title_";
        String messageText = "";

        String language = db.getLanguage();
        if (language.equals("")) language = "en";

        try {

            JSONObject data = bundleToJson(bundle);

            try {
                // A missing translated message falls back to "message_en"; if that is missing too,
                // the outer catch leaves both the text and the title empty. A missing translated
                // title alone falls back to the app name.
                messageText = data.getString(custMsg + language);
            } catch (JSONException e) {
                messageText = data.getString("message_en");
            }

            try {
                title = data.getString(custTitle + language);
            } catch (JSONException e) {
                title = getResources().getString(R.string.app_name);
            }
        } catch (Exception e){
            // do nothing
        }

        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // intent that hits when user taps the notification
        Intent intentOne = new Intent(this, MainActivity.class);

        // BRING ROOT(MAIN ACTIVITY) TO FRONT
        intentOne.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentOne.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentOne.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The id and request code are fixed at 200, so each new message replaces the previous
        // notification.
        int notificationID = 200;
        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), notificationID, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title).setContentIntent(pendingIntent)
                .setSound(alarmSound).setAutoCancel(true).setContentText(messageText);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createNotificationChannel());
        }


        notificationManager.notify(notificationID, notificationBuilder.build());
    }

    /**
     * The notification body is tried first as a JSON payload. If it is absent or not JSON, the
     * data payload's "content" entry is parsed instead. Both paths read "code" from the JSON,
     * default it to 0 and dispatch the converted Bundle.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("ContentValues", "From: " + remoteMessage.getFrom());

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null && notification.getBody() != null){
            // the notification body carries the JSON payload
            String messageBody = remoteMessage.getNotification().getBody();
            Log.d("ContentValues", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            try {
                JSONObject jObject = new JSONObject(messageBody);

                int code = 0;
                try {
                    // The code is taken from the JSON rather than from the Bundle, where
                    // jsonToBundle stores numbers as doubles. A payload without "code" is routed
                    // as code 0.
                    code = jObject.getInt("code");
                } catch (JSONException e){

                }

                // The Intent only carries the Bundle; getExtras hands back a copy of it for
                // dispatch.
                Intent pushNotification = new Intent();
                pushNotification.putExtras(jsonToBundle(jObject));
                dispatchByCode(pushNotification.getExtras(), code);

                Log.d("ContentValues", "Notification parsed");
                // Returning here keeps a message that carries both payloads from being dispatched
                // twice.
                return;
            } catch (JSONException e) {

            }
        }


        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();

            if (remoteMessage.getData().size() > 0) {

                // parse code
                String messageContentBody = data.get("content");
                // Data messages without a "content" entry are ignored.
                if (messageContentBody == null) {
                    return;
                }
                try {
                    JSONObject jObject = new JSONObject(messageContentBody);
                    int code = 0;
                    try {
                        code = jObject.getInt("code");
                    } catch (JSONException e){

                    }

                    Intent pushNotification = new Intent();
                    pushNotification.putExtras(jsonToBundle(jObject));
                    dispatchByCode(pushNotification.getExtras(), code);

                    Log.d("ContentValues", "Notification parsed");
                } catch (JSONException e) {

                }
            }
        }
    }

    /**
     * Called when the FCM registration token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        // Logs the event without the token value.
        Log.d("FCM", "Refreshed token");
    }



    /**
     * Chooses the system notification for a code when the app can't show it in place. The manager
     * is stored in the field first because showSingleChatNotification reads it. Codes without a
     * branch, such as 18, 100 or 140, post nothing, and code 111 is excluded explicitly.
     */
    private void showLocalNotification(Bundle data, int code){

        NotificationManager mNotification = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        this.notificationManager = mNotification;

        if( code <= 4){
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtras(data);

            // Request code 0 with FLAG_CANCEL_CURRENT: each new notification of this kind cancels
            // the previous pending intent, so only the latest tap action stays valid.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Each stored notification is appended under "NOTIFICATION" plus a running index. With
            // the counter at 3, the text is written as "NOTIFICATION3" and the counter becomes 4;
            // commit writes synchronously before the notification is built.
            int numNotifications = sharedPreferences.getInt("NOTIFICATION", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("NOTIFICATION",numNotifications + 1);
            editor.putString("NOTIFICATION" + numNotifications, data.getString("default"));
            editor.commit();
            // The same "default" string is parsed by PorraMatch. Its text becomes the message and
            // describeRequestType the title, and showSingleChatNotification posts nothing when
            // that title is empty.
            PorraMatch match = new PorraMatch(getApplicationContext(), data.getString("default"));
            showSingleChatNotification(match.toString(), match.describeRequestType(), pendingIntent);
        } else if (code == 20){
            // Code 20 = Chat message
            showChatMessagesNotification(bundleToJson(data));
        } else {
            // Any exception from these builders is caught and discarded.
            try {
                if (code == 21){
                    // Code 21 = Chat request
                    showChatRequestNotification(bundleToJson(data));

                } else if (code != 111){
                    if ( code == 150){
                        showChatMessagesNotification(bundleToJson(data));
                    } else if ( code == 9){
                        // Challenge response
                        showChallengeResponseNotification(bundleToJson(data));
                    } else if ( code == 52){
                        // Duel result
                        showDuelResultNotification(bundleToJson(data), getApplicationContext());
                    } else if ( code == 51){
                        // Duel request
                        showDuelRequestNotification(bundleToJson(data), getApplicationContext());
                    }  else if ( code == 54){
                        // Duel reminder
                        showDuelReminderNotification(bundleToJson(data), getApplicationContext());

                    }  else if ( code == 50){
                        // Duel turn
                        showDuelTurnNotification(bundleToJson(data), getApplicationContext());

                    }  else if ( code == 53){
                        // Duel expiration
                        showDuelExpirationNotification(bundleToJson(data), getApplicationContext());

                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Builds the grouped chat notification. The new message is stored as pending, all pending
     * messages are listed in an inbox style, and the title and tap action depend on how many
     * distinct senders are pending.
     */
    private void showChatMessagesNotification(JSONObject data){

        String textMessage = "";
        String nick = "";
        String userID = "";
        String senderAvatarData = "";
        String localID = "";

        // Fields are read in order inside one try, so a missing key leaves every later field
        // empty. "dateTime" is read only in this chain; without it, the avatar, sender id and
        // local id stay empty.
        try {
            textMessage = data.getString("text");
            nick = data.getString("senderNick");
            data.getString("dateTime");
            senderAvatarData = data.getString("avatarSender");
            userID = data.getString("senderID");
            localID = data.getString("_id");
        } catch (Exception ex) {

        }


        AvatarNoNick avatar = new AvatarNoNick(this);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the sender's avatar into the large icon
        if (!senderAvatarData.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(senderAvatarData));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        AppDatabase db = new AppDatabase(getApplicationContext());
        String url = "chatOneToOne" + userID;
        db.saveUrlDate(url, null);

        // The pending list is read before the new message is saved, and the message is then
        // appended in memory, so the list holds the earlier messages plus this one.
        ArrayList<ArrayList<String>> pendingMessages = db.getPendingChatNotifications();
        db.savePendingChatNotification(localID,userID,nick,textMessage);

        ArrayList<String> newMessage = new ArrayList<>();
        newMessage.add(localID);
        newMessage.add(userID);
        newMessage.add(nick);
        newMessage.add(textMessage);
        pendingMessages.add(newMessage);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        int pendingMsgs = 0;

        String UserID;
        // Distinct sender ids are counted through this map: messages from A, A and B give
        // numMessages 3 and pendingMsgs 2.
        HashMap<String, Boolean> uniqueUsers = new HashMap<>();

        int numMessages = pendingMessages.size();
        for (int i = 0; i < numMessages; i++) {
            ArrayList<String> aux = pendingMessages.get(i);
            UserID = aux.get(1);
            String userNick = aux.get(2);
            String text = aux.get(3);
            String fullText = userNick + ": " + text;

            inboxStyle.addLine(fullText);

            Boolean exists = uniqueUsers.get(UserID);
            if (exists == null){
                pendingMsgs++;
                uniqueUsers.put(UserID, Boolean.TRUE);
            }

        }

        String title = "";
        String firstPartTitle = "";
        // One message gives the singular phrase, and more put the count first. One sender ends the
        // title with the nick; several end it with the sender count and the chat word, so the
        // example above gives "3 " + pendingChats + " 2 " + chat.
        if (numMessages == 1){
            firstPartTitle = getResources().getString(R.string.pendingChat);
        } else {
            firstPartTitle = numMessages + " " + getResources().getString(R.string.pendingChats);
        }

        if (pendingMsgs == 1){
            title = firstPartTitle + " " + nick + ".";
        } else {
            title = firstPartTitle + " " + pendingMsgs + " ";
            title = title + getResources().getString(R.string.chat);
        }

        inboxStyle.setBigContentTitle(title);

        Intent resultIntent = new Intent(this, ChatActivity.class);
        // With a single sender the tap opens that conversation through the participant extras;
        // with several, only the LEFT_GAME and NOTIFICATION_MULTIPLE_CHAT flags go to
        // ChatActivity.
        if(pendingMsgs == 1) {
            resultIntent.putExtra("LEFT_GAME", false);
            resultIntent.putExtra("NOTIFICATION_MULTIPLE_CHAT", true);
            resultIntent.putExtra("PARTICIPANT_NICK", nick);
            resultIntent.putExtra("PARTICIPANT_AVATAR", senderAvatarData);
            resultIntent.putExtra("PARTICIPANT_ID", userID);
        } else {
            resultIntent.putExtra("LEFT_GAME", false);
            resultIntent.removeExtra("PARTICIPANT_NICK");
            resultIntent.removeExtra("PARTICIPANT_AVATAR");
            resultIntent.removeExtra("PARTICIPANT_ID");
            resultIntent.putExtra("NOTIFICATION_MULTIPLE_CHAT", true);

        }

        Intent parentIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;

        // The current time in milliseconds, truncated to int, gives each call a request code that
        // differs from the last, so earlier pending intents aren't reused.
        long uniqueId = System.currentTimeMillis();


        if(MainActivity.needsRefresh){

            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), (int) uniqueId, new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {

            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), (int) uniqueId, new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        }


        NotificationCompat.Builder notificationBuilder;

        // One sender shows their avatar as the large icon, and several show the launcher icon.
        // Both are group summaries of "group_chats" posted under the fixed id 2, so each new
        // message replaces the inbox notification instead of adding another one.
        if (pendingMsgs == 1){
            notificationBuilder = new NotificationCompat.Builder(this, FirebaseNotificationService.channelId)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmap)
                    .setStyle(inboxStyle)
                    .setPriority(1).setDefaults(6)
                    .setSound(alarmSound).setContentIntent(resultPendingIntent).setGroup("group_chats").setGroupSummary(true);

        } else {

            Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);
            notificationBuilder = new NotificationCompat.Builder(this, FirebaseNotificationService.channelId)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmapImg)
                    .setStyle(inboxStyle)
                    .setPriority(1).setDefaults(6)
                    .setSound(alarmSound).setContentIntent(resultPendingIntent).setGroup("group_chats").setGroupSummary(true);
        }


        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(2, notificationBuilder.build());
    }

    /**
     * Posts under the fixed id 1, so each stored notification replaces the previous one. It uses
     * the manager field set by showLocalNotification.
     */
    private void showSingleChatNotification(String message, String title, PendingIntent resultPendingIntent) {

        if (title.equals("")){
            return;
        }

        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);

        mBuilder.setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setSound(Uri.parse("android.resource://" + this.getPackageName() + "/2131623994"))
                .setContentText(message);

        mBuilder.setContentIntent(resultPendingIntent);

        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(1, mBuilder.build());
    }


    /**
     * Builds the challenge-response notification for code 9. The fields share one try with
     * "accepted" read last, so it stays true when any key is missing and the body then uses the
     * accepted text. The fixed id 4 means a newer response replaces the older notification.
     */
    private void showChallengeResponseNotification(JSONObject data) {

        String title = "";
        String participantNick = "";
        String avatarSender = "";
        String participantID = "";

        Boolean accepted = true;

        try {
            participantNick = data.getString("participantNick");
            avatarSender = data.getString("avatarSender");
            participantID = data.getString("participantID");
            // The group name from "groupName" becomes the title.
            title = data.getString("groupName");
            accepted = data.getBoolean("accepted");
        } catch (Exception e){

        }

        String description = "";
        int i = 4;

        AvatarNoNick avatar = new AvatarNoNick(this);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the sender's avatar into the large icon
        if (!avatarSender.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(avatarSender));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("LEFT_GAME", true);
        resultIntent.putExtra("PARTICIPANT_NICK", participantNick);
        resultIntent.putExtra("PARTICIPANT_AVATAR", avatarSender);
        resultIntent.putExtra("PARTICIPANT_ID", participantID);

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);


        if (accepted){
            description = participantNick + " " + getResources().getString(R.string.notification_accepted);
        } else {
            description = participantNick + " " + getResources().getString(R.string.notification_rejected);
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(description);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(i, notificationBuilder.build());

    }

    /**
     * Builds the start (started true) or end notification of a match. Any exception in the try,
     * such as a missing team name, skips the rest, including the read of matchID.
     */
    private void showMatchStatusNotification(Bundle data, boolean started){

        String title = "";
        String body = "";
        String matchID = "";


        try {

            JSONObject data1 = bundleToJson(data);

            if (started){
                title = getString(R.string.notification_match_begin);
            } else {
                title = getString(R.string.notification_match_end);
            }

            String teamName1 = data1.getString("localTeam");
            String teamName2 = data1.getString("visitorTeam");

            Integer localID = null;
            Integer visitorID = null;
            // Ids are parsed only when both keys exist, with the same cascade as elsewhere;
            // otherwise TeamNames gets null ids.
            if (data1.has("localID") && data1.has("visitorID")){

                try {
                    // ids may arrive as integer or decimal strings
                    String strLocalID = data1.getString("localID");
                    String strVisitorID = data1.getString("visitorID");

                    try {
                        localID = Integer.parseInt(strLocalID);
                        visitorID = Integer.parseInt(strVisitorID);
                    } catch (Exception exc){
                        try {
                            localID = (int) Double.parseDouble(strLocalID);
                            visitorID = (int) Double.parseDouble(strVisitorID);
                        } catch (Exception exc1) {
                            try {
                                localID = (int) Float.parseFloat(strLocalID);
                                visitorID = (int) Float.parseFloat(strVisitorID);
                            } catch (Exception exc2) {
                                visitorID = null;
                            }
                        }
                    }
                } catch(Exception ex){

                }
            }

            teamName1 = TeamNames.formatName(getApplicationContext(), teamName1, localID);
            teamName2 = TeamNames.formatName(getApplicationContext(), teamName2, visitorID);
            body = teamName1 + " - " + teamName2;

            if (!started) {
                // -1 marks a score that wasn't read. The score form is used only when both scores
                // are 0 or more: "2" and "1" give "Local 2 - Visitor 1", and anything else gives
                // "Local - Visitor".
                int localScore = -1;
                int visitorScore = -1;
                try {
                    String strLocalScore = data1.getString("localActualScore");
                    String strVisitorScore = data1.getString("visitorActualScore");

                    try {
                        localScore = Integer.parseInt(strLocalScore);
                        visitorScore = Integer.parseInt(strVisitorScore);
                    } catch (Exception exc){
                        try {
                            localScore = (int) Double.parseDouble(strLocalScore);
                            visitorScore = (int) Double.parseDouble(strVisitorScore);
                        } catch (Exception exc1) {
                            try {
                                localScore = (int) Float.parseFloat(strLocalScore);
                                visitorScore = (int) Float.parseFloat(strVisitorScore);
                            } catch (Exception exc2) {

                            }
                        }
                    }
                } catch (JSONException ex) {

                }

                if (localScore >= 0 && visitorScore >= 0){
                    body = teamName1 + " " + localScore + " - " + teamName2 + " " + visitorScore;
                } else {
                    body = teamName1 + " - " + teamName2;
                }
            }
            matchID = data1.getString("matchID");
        } catch (Exception ex){

        }

        Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // intent that hits when user taps the notification
        Intent intentOne = new Intent(this, MainActivity.class);
        intentOne.putExtra("LEFT_GAME", true);
        if (!matchID.equals("")) {
            intentOne.putExtra("MATCH_ID", matchID);
        }

        int mId = 3;
        try {
            // The id is per match and phase, e.g. "m1true" for the start and "m1false" for the
            // end, so both can be shown at once. With no matchID it is "true".hashCode() or
            // "false".hashCode().
            mId = (matchID + Boolean.toString(started)).hashCode();
        } catch (Exception ex) {
            try {
                mId = matchID.hashCode();
            } catch (Exception exc) {

            }

        }

        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), mId, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound =
                Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmapImg)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(alarmSound).setContentIntent(pendingIntent).setAutoCancel(true).setContentText(body);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(mId, notificationBuilder.build());

    }

    /**
     * Posts at most one reminder per match for code 90. The match is looked up in the database and
     * marked as reminded before the notification is built, so a later failure in this method
     * leaves it marked and a repeat payload returns early. Everything runs inside one try, and any
     * exception ends the method without a notification.
     */
    private void showMatchReminderNotification(Bundle data){

        String title = "";
        String body = "";
        String matchID = "";


        try {

            JSONObject data1 = bundleToJson(data);
            Date date = new Date();


            // let's check if we have already notified the user about this match
            AppDatabase db = new AppDatabase(getApplicationContext());
            boolean hasBeenNotified = false;
            try {
                matchID = data1.getString("matchID");
                hasBeenNotified = db.isMatchReminded(matchID);
            } catch (Exception ex){
                hasBeenNotified = false;
            }
            if (hasBeenNotified){
                Log.e("Notified", "Has been notified already");
                return;
            } else {
                // An empty matchID is never marked, so such reminders aren't deduplicated.
                if (!matchID.equals("")) {
                    db.markMatchReminded(matchID);
                }
            }

            String teamName1 = "";
            try {
                teamName1 = data1.getString("localName");
            } catch (Exception ex) {

            }
            String teamName2 = "";
            try {
                teamName2 = data1.getString("visitorName");
            } catch (Exception ex) {

            }
            String team = "";
            try {
                team = data1.getString("favoriteTeam");
            } catch (Exception ex) {

            }


            String matchStringDate = "";
            try {
                // The date must match the UTC pattern with milliseconds and a literal Z. If it is
                // missing or fails to parse, date keeps the current time set above, and the
                // weekday and time shown come from that.
                matchStringDate = data1.getString("date");

                Log.e("Notificacion","DateTime: " + matchStringDate);

                matchStringDate.substring(11,16);
                matchStringDate.substring(11,19);


                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    date = dateFormat.parse(matchStringDate);
                    Log.e("Notificacion","Date: " + date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

            int notificationID  = 90;

            String prefix = "";
            // Only in Spanish is the title prefixed with an article from TeamNames: "x" means no
            // article, an empty result becomes "El", and anything else is used as given.
            if (db.getLanguage().equals("es")) {
                String article = TeamNames.getArticle(getApplicationContext(), team);
                boolean hasValidArticle = !article.equals("x");
                if (article.equals("")) {
                    article = "El";
                }
                if (hasValidArticle) {
                    prefix = article + " ";
                }
            }

            String teamLabel = prefix + TeamNames.formatName(getApplicationContext(), team, null);
            title = teamLabel + " " + getResources().getString(R.string.notification_reminder_1);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes a
            // Sunday-first array; a Wednesday gives 4, which is index 3.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

            String StrDayOfWeek = "";
            String [] days = getResources().getStringArray(R.array.day_of_week_long);

            if (dayOfWeek >= 0 && dayOfWeek < 7) {
                StrDayOfWeek = days[dayOfWeek];
            }

            String minutes = "";
            // getMinutes and getHours use the device's time zone, so the parsed UTC time is shown
            // as local time. Each value is zero-padded to two digits: 5 becomes "05", and 14 stays
            // "14".
            int minutesInt = date.getMinutes();
            if (minutesInt < 10){
                minutes = "0" + minutes;
            }
            minutes = minutes + Integer.toString(minutesInt);

            String hours = "";
            int hoursInt = date.getHours();
            if (hoursInt < 10){
                hours = "0" + hours;
            }
            hours = hours + Integer.toString(hoursInt);

            String strHours = hours + ":" + minutes;
            body = getString(R.string.notification_reminder_2) + " " + StrDayOfWeek + " " + getString(R.string.notification_reminder_3) + " "+ strHours + getString(R.string.notification_reminder_4);

            // intent that hits when user taps the notification
            Intent intentOne = new Intent(getApplicationContext(), ParticipateActivity.class);
            // ParticipateActivity receives the team names read from "localName" and "visitorName",
            // which stay empty when missing.
            intentOne.putExtra("FIRST_USE_EURO", true);
            intentOne.putExtra("LOCAL_TEAM", teamName1);
            intentOne.putExtra("VISITOR_TEAM", teamName2);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addParentStack(ParticipateActivity.class);
            stackBuilder.addNextIntent(intentOne);

            try {
                String matchIDString = Integer.toString(notificationID) + team;
                // The id hashes "90" plus the favourite team, so reminders for the same team share
                // one id and replace each other.
                notificationID = (matchIDString).hashCode();
            } catch (Exception ex) {
                // do nothing

            }

            Intent parentIntent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent;

            // MainActivity is placed under the participate screen only when it needs a refresh. Each
            // reminder's intent takes its notification id as request code; a team's next reminder
            // updates its extras, so the tap opens the newer match.
            if(!MainActivity.needsRefresh){
                pendingIntent = PendingIntent.getActivities(getApplicationContext(), notificationID, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                pendingIntent = PendingIntent.getActivities(getApplicationContext(), notificationID, new Intent[]{parentIntent,intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Uri alarmSound =
                    Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmapImg)
                    .setPriority(1)
                    .setDefaults(6)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setSound(alarmSound).setAutoCancel(true).setContentText(body);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


            // if running Android 8.0 (API 26) or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                notificationManager.createNotificationChannel(createNotificationChannel());
            }

            notificationManager.notify(notificationID, notificationBuilder.build());

        } catch (Exception ex){

        }


    }

    /**
     * Builds the lineups notification for code 112, posts it through NotificationPoster and then
     * resets the two main-menu cache keys. Any exception skips the rest, including the cache
     * reset.
     */
    private void showLineupsNotification(Bundle data){

        String title = "";
        String body = "";
        String matchID = "";


        try {

            JSONObject data1 = bundleToJson(data);

            AppDatabase db = new AppDatabase(getApplicationContext());

            Integer localID = null;
            Integer visitorID = null;
            try {
                // ids may arrive as integer or decimal strings
                String strLocalID = data1.getString("localID");
                String strVisitorID = data1.getString("visitorID");

                try {
                    localID = Integer.parseInt(strLocalID);
                    visitorID = Integer.parseInt(strVisitorID);
                } catch (Exception exc){
                    try {
                        localID = (int) Double.parseDouble(strLocalID);
                        visitorID = (int) Double.parseDouble(strVisitorID);
                    } catch (Exception exc1) {
                        try {
                            localID = (int) Float.parseFloat(strLocalID);
                            visitorID = (int) Float.parseFloat(strVisitorID);
                        } catch (Exception exc2) {

                        }
                    }
                }
            } catch(Exception ex){

            }

            String teamName1 = "";
            String teamName2;
            // Team names come from "localTeam" and "visitorTeam", or from "localName" and
            // "visitorName" when either of the first pair is missing. If both pairs fail,
            // teamName1 keeps whatever was read and teamName2 is empty.
            try {
                teamName1 = data1.getString("localTeam");
                teamName2 = data1.getString("visitorTeam");
            } catch (JSONException ex) {
                try {
                    teamName1 = data1.getString("localName");
                    teamName2 = data1.getString("visitorName");
                } catch (JSONException exc){
                    teamName2 = "";
                }
            }

            matchID = "";
            try {
                matchID = data1.getString("matchID");
            } catch (Exception exc){
                // do nothing
            }

            teamName1 = TeamNames.formatName(getApplicationContext(), teamName1, localID);
            body = teamName1;
            teamName2 = TeamNames.formatName(getApplicationContext(), teamName2, visitorID);
            body = body + " - " + teamName2;

            title = getResources().getString(R.string.lineups_notification_title);

            Bitmap bitmapImg = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

            // intent that hits when user taps the notification
            Intent intentOne = new Intent(this, MainActivity.class);
            intentOne.putExtra("LEFT_GAME", true);
            intentOne.putExtra("NOTIFICATION", teamName1);
            intentOne.putExtra("MATCH_ID", matchID);


            int notificationID  = 5;
            try {
                // The id joins a fixed prefix with both team ids, e.g. 12 and 34 give
                // "lineupAvailable1234", and an id that wasn't parsed enters as "null". Lineups
                // for the same pairing therefore share one id.
                String matchIDString = "lineupAvailable" + localID + visitorID;
                notificationID = (matchIDString).hashCode();
            } catch (Exception ex) {
                // do nothing
                try {
                    notificationID = matchID.hashCode();
                } catch (Exception exc) {

                    try {
                        notificationID = teamName1.hashCode();
                    } catch (Exception exs){

                    }

                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), notificationID, new Intent[]{intentOne}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Uri alarmSound =
                    Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmapImg)
                    .setPriority(1)
                    .setDefaults(6)
                    .setContentTitle(title)
                    .setSound(alarmSound).setContentIntent(pendingIntent).setAutoCancel(true).setContentText(body);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationPoster poster = new NotificationPoster(notificationManager, notificationBuilder, notificationID);
            poster.show();
            db.resetUrlDate("mainMenu");
            db.resetUrlDate("mainMenuCompiled");


        } catch (Exception ex){

        }


    }

    /**
     * Builds the friend-request notification for code 8. The fields share one try, so a missing
     * nick leaves the avatar and user id empty too.
     */
    private void showFriendRequestNotification(Bundle data) {

        String nick = "";
        String avatarData = "";
        String userID = "";

        try {
            JSONObject json = bundleToJson(data);
            nick = json.getString("nick");
            avatarData = json.getString("avatar");
            userID = json.getString("userID");
        } catch (Exception e){}

        String description = "";

        AvatarNoNick avatar = new AvatarNoNick(this);
        avatar.setSize(50,70);
        Bitmap bitmap = null;

        // draw the user's avatar into the large icon
        if (!avatarData.equals("")){
            try {
                int w1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, getResources().getDisplayMetrics());
                int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        80, getResources().getDisplayMetrics());

                Avatar2 mAvatar = new Avatar2(new JSONObject(avatarData));
                avatar.setAvatarSized(mAvatar, w1, h1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            bitmap = avatar.getBitmap();
        } else {
            bitmap = avatar.getBitmap();
        }

        Uri alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/2131623994");


        Intent resultIntent = new Intent(this, FriendsActivity.class);
        Intent parentIntent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ChatActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent;
        // Same parent rule as the chat-request path: MainActivity with clear-task flags goes under
        // FriendsActivity only when it doesn't need a refresh and the main scenario screen isn't
        // in the background.
        if (!MainActivity.needsRefresh && !EscenarioPrincipalGlobalActivity.inBackground){
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{parentIntent,resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{resultIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }


        description = getResources().getString(R.string.friendRequest);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(nick)
                .setSound(alarmSound).setContentIntent(resultPendingIntent).setAutoCancel(true).setContentText(description);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id hashes "8" plus the user id, e.g. "842" for user "42", so there is one
        // notification per requesting user.
        int i = 8;
        try {
            String uniqueNotificationID = i + userID;
            i = uniqueNotificationID.hashCode();
        } catch (Exception ex){
            try {
                i = userID.hashCode();

            } catch (Exception ex2){

            }

        }

        // if running Android 8.0 (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationManager.createNotificationChannel(createNotificationChannel());
        }

        notificationManager.notify(i, notificationBuilder.build());

    }

    /**
     * Called at the start of every notifyOrBroadcast. It clears only the "mainMenuCompiled" key,
     * while the lineups path resets both main-menu keys through resetUrlDate.
     */
    public void clearMainMenuCache(AppDatabase db){

        db.saveUrlDate("mainMenuCompiled", null);

    }

}
