/*
 * Receives push payloads on a background worker, reads a numeric code from the JSON in the
 * "default" extra, and routes each code to an in-app local broadcast, a system notification, or
 * both. routeIntent is the single entry point: it binds localBroadcast, which every broadcast
 * helper needs, and then switches on the code. The choice between broadcasting and notifying reads
 * static flags held by several activities (needsRefresh, isInForeground, isPaused, paused) and a
 * stored notification setting. Each show method parses its JSON, builds a tap target of one or two
 * activity intents, registers the shared channel on Android O and later, and posts with an id that
 * decides which earlier notification it replaces.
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

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model.Avatar2;
import app.model.PorraMatch;
import app.util.AppConstants;
import app.util.AppServices;
import app.util.BitmapUtils;
import app.util.NotificationPoster;
import app.util.TeamNames;

import com.zalbetec.R;
import com.zalbetec.activities.ChatActivity;
import com.zalbetec.activities.FriendsActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;
import com.zalbetec.common.AvatarNoNick;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import android.app.IntentService;
import androidx.core.app.NotificationCompat;

/**
 * As an IntentService it handles each delivered intent in onHandleIntent on one worker thread, in
 * arrival order. All routing, database access and notification building therefore run off the main
 * thread, one intent at a time.
 */
public class GcmIntentService extends IntentService  {

    public GcmIntentService() {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
    }

    /**
     * Assigned by showNotification and read by showTextNotification, which has no other source for
     * a manager. The other show methods fetch a local NotificationManager of their own, so only
     * the text path depends on this field being set first.
     */
    private NotificationManager notificationManager;
    /**
     * Null until routeIntent binds it. Every helper that sends the NEW_NOTIFICATION_GOL broadcast
     * goes through this field, so those helpers may only run after routeIntent has started
     * handling an intent.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Set to true in routeIntent once an intent with non-empty extras is being routed, and then
     * passed as the last argument of dispatchStrategoalNotification.
     */
    private boolean handlingIntent = false;
    /**
     * Static so that the static duel and result builders can create the channel and target it
     * without an instance. The same channelId is passed to every NotificationCompat.Builder and to
     * createChannel, and the two must stay equal or posts on Android O and later go to a channel
     * that was never registered.
     */
    static CharSequence channelName = "GoalGo";
    static String channelId = "goal_and_go_01";

    /**
     * Chooses between an in-app broadcast and a system notification from two static activity
     * flags. When MainActivity.needsRefresh is false the payload is broadcast whatever the other
     * arguments say. When it is true, only mandatory calls continue: if
     * EscenarioPrincipalGlobalActivity is not in foreground the payload is broadcast, otherwise
     * showNotification posts it, and in both cases only when showNotification is true. Example:
     * code 100 arrives with mandatory false while needsRefresh is true, so this method sends
     * nothing.
     */
    private void dispatchNotification(Bundle extras, int code, boolean mandatory, boolean showNotification) {

        if(MainActivity.needsRefresh) {
            if(mandatory) {
                if(!EscenarioPrincipalGlobalActivity.isInForeground) {
                    if(showNotification) {
                        // The broadcast carries every push extra plus the parsed CODE, and
                        // setPackage limits the intent to this app's own package.
                        Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
                        localIntent.setPackage(getApplicationContext().getPackageName());
                        localIntent.putExtras(extras);
                        localIntent.putExtra("CODE", code);
                        localBroadcast.sendBroadcast(localIntent);
                    }
                } else {
                    if(showNotification) {
                        showNotification(extras, code);
                    }
                }
            }
        } else {
            // With needsRefresh false the payload goes to in-app receivers regardless of mandatory
            // or showNotification.
            Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
            localIntent.setPackage(getApplicationContext().getPackageName());
            localIntent.putExtras(extras);
            localIntent.putExtra("CODE", code);
            localBroadcast.sendBroadcast(localIntent);
        }
    }

    /**
     * Sends a GET request to the ping endpoint with the stored user id and token appended as path
     * segments, giving a URL of the form base + id + "/" + token.
     */
    private void sendStatusRequest() {

        // Database
        AppDatabase db = new AppDatabase(getApplicationContext());
        // getUserIdAndToken must return an array of at least two entries: index 0 is read as the
        // user id and index 1 as the token.
        String idAndToken[] = db.getUserIdAndToken();

        // Params
        String id = idAndToken[0];
        String token = idAndToken[1];

        // Build request
        String url = AppUrls.getPingImAliveUrl() + id + "/" + token;
        // Uses the shared Volley queue held by AppServices, so this request competes with every
        // other request sent through that queue.
        RequestQueue queue = AppServices.getInstance(getApplicationContext()).getService();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The response body is expected to be JSON with an "error" string. A body that
                    // is not JSON, or one without that key, ends in the printed stack trace and no
                    // other effect.
                    JSONObject data = new JSONObject(response);
                    String error = data.getString("error");

                    if(!error.equals("0")) {
                        error.equals("4");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // Network failures and timeouts are dropped without logging or a retry.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        StringRequest request = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                return params;
            }
        };

        // Caching is turned off so every ping reaches the server instead of being answered from a
        // stored response.
        request.setShouldCache(false);
        // The timeout is 2 * 60 * 1000 = 120000 ms, with zero retries and a backoff multiplier of
        // 1, so a slow ping fails once after two minutes and is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(2 * 60 * 1000, 0, 1f));

        // Clears the whole cache of the shared queue, not only this request's entry, so other
        // requests on the same queue lose their cached responses as well.
        queue.getCache().clear();
        queue.add(request);
    }

    /**
     * Broadcasts when EscenarioPrincipalGlobalActivity is not in foreground. Otherwise, if
     * showNotification is true, it posts a system notification: code 120 goes through
     * showGoalNotification and every other code through showNotification. routeIntent passes the
     * stored setting for codes 100, 110 and 120, and true for code 140.
     */
    private void dispatchOrShowNotification(Bundle extras, int code, boolean showNotification) {
        if (!EscenarioPrincipalGlobalActivity.isInForeground) {
            Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
            localIntent.setPackage(getApplicationContext().getPackageName());
            localIntent.putExtras(extras);
            localIntent.putExtra("CODE", code);
            localBroadcast.sendBroadcast(localIntent);
        } else {
            if(showNotification) {
                if(code == 120) showGoalNotification(extras);
                else showNotification(extras, code);
            }
        }
    }

    /**
     * Posts a system notification for a code. Codes of 4 or below go through the stored payload
     * list and PorraMatch, and higher codes pick one JSON-based builder. A higher code with no
     * branch below posts nothing, and a payload that fails to parse is dropped in the empty catch.
     */
    private void showNotification(Bundle extras, int code) {
        // Post notification of received message.
        notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

        // Check current code
        if(code <= 4) {
            // The tap target opens MainActivity with all push extras.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(extras);

            PendingIntent contentIntent;
            // From Android S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // added there. FLAG_CANCEL_CURRENT with request code 0 replaces the earlier tap target
            // of this branch, so a tap delivers the latest extras.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE  | PendingIntent.FLAG_CANCEL_CURRENT);
            } else{
                contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Store notification
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Payloads are kept as a numbered list in the default preferences: NOTIFICATION holds
            // the count and NOTIFICATION<n> holds the nth payload. Example: with a count of 3, the
            // payload is written under NOTIFICATION3 and 4 is stored as the new count.
            int counter = preferences.getInt("NOTIFICATION", 0);
            SharedPreferences.Editor ed = preferences.edit();

            // Increase counters
            ed.putInt("NOTIFICATION", counter + 1);
            ed.putString("NOTIFICATION" + counter, extras.getString("default"));

            // commit writes synchronously, which is acceptable on this worker thread and makes the
            // list durable before the notification appears.
            ed.commit();

            // Create match to parse it
            PorraMatch match = new PorraMatch(getApplicationContext(), extras.getString("default"));
            showTextNotification(match.toString(), match.describeRequestType(), contentIntent);

        } else {
            // Custom code
            try {
                // Codes 20 and 150 share the chat builder, and the static Strategoal builders
                // receive the application context. Any code over 4 without a branch here falls
                // through and posts nothing.
                if (code == 20) {
                    showChatNotification(new JSONObject(extras.getString("default")));
                } else if (code == 21) {
                    showChatRequestNotification(new JSONObject(extras.getString("default")));
                } else if (code == 150) {
                    showChatNotification(new JSONObject(extras.getString("default")));
                } else if(code == 9) {
                    showLeftGameNotification(new JSONObject(extras.getString("default")));
                } else if(code == 52) {
                    showStrategoalResultNotification(new JSONObject(extras.getString("default")), getApplicationContext());
                } else if(code == 51) {
                    showDuelTurnNotification(new JSONObject(extras.getString("default")),  getApplicationContext());
                } else if(code == 54) {
                    showDuelInviteNotification(new JSONObject(extras.getString("default")), getApplicationContext());
                } else if(code == 50) {
                    showDuelYourTurnNotification(new JSONObject(extras.getString("default")), getApplicationContext());
                }  else if(code == 53) {
                    showDuelExpirationNotification(new JSONObject(extras.getString("default")), getApplicationContext());
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Posts a free-text message whose title and body come from language-keyed fields of the
     * payload. Example: a stored language of "es" reads message_es and title_es. A missing
     * message_es falls back to message_en, a missing title falls back to the app name, and an
     * empty stored language uses the en keys.
     */
    private void showMessageNotification(Bundle extras) {
        // Language
        AppDatabase db = new AppDatabase(getApplicationContext());
        String language = db.getLanguage();
        String languageKey = (language.equals("")) ? "en" : language;
        String message = "";
        String title = "";

        // Format message
        try {
            JSONObject json = new JSONObject(extras.getString("default"));
            // Keys are built by suffixing the language code, so the payload must carry one message
            // and one title field per supported language, or rely on the fallbacks below.
            String keyMessage = "message_" + languageKey;
            String keyTitle = "title_" + languageKey;
            try {
                message = json.getString(keyMessage);
            } catch (JSONException e2) {
                message = json.getString("message_en");
            }
            try {
                title = json.getString(keyTitle);
            } catch (JSONException e2) {
                title = getResources().getString(R.string.app_name);
            }
        } catch (Exception e) {}

        Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // The tap opens MainActivity as the root of a fresh task: CLEAR_TASK together with
        // NEW_TASK removes the activities already in that task.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // 200 is both the PendingIntent request code and the notification id, so a newer message
        // replaces the one on screen along with its tap target.
        int requestID = 200;

        // FLAG_ONE_SHOT lets the tap target fire once, and FLAG_IMMUTABLE stops the extras from
        // being altered after creation.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivities(getApplicationContext(), requestID, new Intent[]{i}, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setAutoCancel(true)
                .setContentText(message);

        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        // Channels exist only from Android O. createChannel returns null below API 26, so this
        // guard must stay around the call. Registering an existing channel id again keeps the
        // user's settings for it, so repeating this before every post changes nothing after the
        // first time.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(requestID, builder.build());
    }
    /**
     * Broadcasts only when EscenarioPrincipalGlobalActivity is not in foreground. Otherwise the
     * payload is dropped without a system notification. routeIntent uses this for code 5.
     */
    private void broadcastIfInactive(Bundle extras, int code) {
        if(!EscenarioPrincipalGlobalActivity.isInForeground) {
            Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
            localIntent.setPackage(getApplicationContext().getPackageName());
            localIntent.putExtras(extras);
            localIntent.putExtra("CODE", code);
            localBroadcast.sendBroadcast(localIntent);
        }
    }
    /**
     * Posts a reminder for an upcoming match and records the match id in the database, so a second
     * push for the same match is ignored. A payload without matchID skips both the check and the
     * mark, so such a reminder is posted every time it arrives.
     */
    private void showMatchReminder(Bundle extras) {
        try {
            JSONObject json = new JSONObject(extras.getString("default"));

            String dateString;
            Date endDate = new Date();

            String localTeam = "";
            String visitorTeam = "";
            String favoriteTeam = "";
            String matchId = "";

            String time = "00:00:00.000Z";

            // Database
            AppDatabase db = new AppDatabase(getApplicationContext());
            boolean notified = false;

            // MatchId
            try {
                matchId = json.getString("matchID");
                // The check reads the same record that markMatchReminded writes below, so a match
                // is reminded at most once while that record exists.
                notified = db.isMatchReminded(matchId);

            } catch (Exception e)  {

            }

            // Already notified?
            if(notified) {
                Log.e("Notified", "Has been notified already");
                return;
            }

            // Mark it
            if(!matchId.equals("")) {
                // The mark is written before the notification is built, so a failure later in this
                // method still leaves the match recorded as reminded.
                db.markMatchReminded(matchId);
            }

            // Teams
            try {
                // Each team field is read on its own. A missing one stays an empty string and does
                // not stop the rest.
                localTeam = json.getString("localName");
            } catch (Exception e)  {

            }

            try {
                visitorTeam = json.getString("visitorName");
            } catch (Exception e)  {

            }

            try {
                favoriteTeam = json.getString("favoriteTeam");
            } catch (Exception e) {

            }

            // Date string
            try {
                dateString = json.getString("date");
                Log.e("Notificacion", "DateTime: " + dateString );
                dateString.substring(11, 16);
                dateString.substring(11, 19);

                // The payload date is parsed as UTC using the pattern
                // yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. On a missing field or a parse error, endDate keeps
                // the value of new Date(), the current moment, and the reminder shows today's day
                // and the present time.
                SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                endDate = dataFormat.parse(dateString);
                Log.e("Notificacion", "Date: " + endDate );

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }


            Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

            String loc = db.getLanguage();

            String article = "";

            // Only for Spanish, TeamNames supplies an article for the favourite team: "x" means no
            // article, an empty result becomes "El", and any other value is kept with a trailing
            // space. Example: "x" yields just the formatted team name, and an empty article yields
            // "El " followed by that name.
            if(loc.equals("es")) {
                article = TeamNames.getArticle(getApplicationContext(), favoriteTeam);
                boolean add = !article.equals("x");

                if (article.equals("")) {
                    article = "El";
                }

                article = (add ? article + " " : "");
            }

            article += TeamNames.formatName(getApplicationContext(), favoriteTeam, null);

            // The title is the article-prefixed team name followed by the first reminder string.
            String titulo = article + " " + getResources().getString(R.string.notification_reminder_1);

            Calendar c = Calendar.getInstance();
            c.setTime(endDate);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0
            // to 6 as an index into day_of_week_long, with entry 0 used for Sunday. The range
            // check leaves day empty for any other value.
            int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            String day = "";
            String[] daysOfCurrentWeek = this.getResources().getStringArray(R.array.day_of_week_long);
            if ((dayOfWeek >= 0) && (dayOfWeek < 7)) {
                day = daysOfCurrentWeek[dayOfWeek];
            }

            // getHours and getMinutes read the date in the device's default time zone, so the UTC
            // time from the payload is shown as local time. Each part is zero-padded to two
            // digits: 7 hours and 5 minutes give "07:05".
            int minutes = endDate.getMinutes();
            String minuteFormatted  = "";
            if (minutes < 10) {
                minuteFormatted += "" + "0";
            }
            minuteFormatted += Integer.toString(minutes);

            int hour = endDate.getHours();

            String hourFormatted = "";
            if (hour < 10) {
                hourFormatted += "" + "0";
            }
            hourFormatted += Integer.toString(hour);

            time = hourFormatted + ":" + minuteFormatted;
            // Example result: reminder_2, the weekday, reminder_3, "07:05" and then reminder_4
            // with no space before it.
            String contentString = getString(R.string.notification_reminder_2) + " " + day + " " + getString(R.string.notification_reminder_3) + " " + time + getString(R.string.notification_reminder_4);

            // ParticipateActivity receives both team names and the FIRST_USE_EURO flag.
            Intent intent = new Intent(getApplicationContext(), ParticipateActivity.class);
            intent.putExtra("FIRST_USE_EURO", true);
            intent.putExtra("LOCAL_TEAM", localTeam);
            intent.putExtra("VISITOR_TEAM", visitorTeam);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());

            stackBuilder.addParentStack( ParticipateActivity.class );
            stackBuilder.addNextIntent(intent);

            PendingIntent pendingIntent;
            Intent i = new Intent(getApplicationContext(), MainActivity.class);

            // With MainActivity.needsRefresh false, ParticipateActivity is launched alone.
            // Otherwise MainActivity starts as the root of a cleared task with ParticipateActivity
            // on top, so Back returns to MainActivity.
            if(!MainActivity.needsRefresh) {
                pendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{intent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                pendingIntent = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{i, intent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            // Notification id
            int id;
            // The id is the hash of "90" followed by the favourite team name. There is one
            // reminder per team, and a later reminder for the same team replaces the earlier one.
            try {
                int notificationCode = 90;
                String codeString = Integer.toString(notificationCode);
                codeString = codeString + favoriteTeam;

                id = codeString.hashCode();

            } catch(Exception e) {
                // Last
                id = 90;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmap)
                    .setPriority(1)
                    .setDefaults(6)
                    .setContentTitle(titulo)
                    .setContentIntent(pendingIntent)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                    .setAutoCancel(true)
                    .setContentText(contentString);

            NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                notificationManager.createNotificationChannel(createChannel());
            }

            notificationManager.notify(id, builder.build());

        } catch (JSONException e) {
            return;
        }

    }

    /*
        Show text notification
     */
    private void showTextNotification(String text, String title, PendingIntent pending) {

        // Ignore if no title
        if(title.equals("")) return;

        // Posts through the notificationManager field, so it relies on showNotification having
        // assigned that field before calling here.
        Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        // BigTextStyle shows the whole text when the notification is expanded, while the collapsed
        // view shows the same text as content.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setLargeIcon(bitmap)
                .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(text))
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setContentText(text);

        builder.setContentIntent(pending);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }
        // Fixed id 1: each new text notification replaces the previous one.
        notificationManager.notify(1, builder.build());
    }

    /*
        Leave game notification
     */
    private void showLeftGameNotification(JSONObject message) {
        // Builds the notice that a participant accepted or rejected a game. Fields are read in one
        // try and accepted is read last, so a missing nick, avatar, id or group name also reaches
        // the catch.
        String nick = "";
        String avatar = "";
        Boolean accepted;
        String participantID = "";
        String groupName = "";

        // Get player and situation
        try {
            nick = message.getString("participantNick");
            avatar = message.getString("avatarSender");
            participantID = message.getString("participantID");
            groupName = message.getString("groupName");
            accepted = message.getBoolean("accepted");
        } catch (Exception e) {
            // Any missing field, including the string fields read before accepted, ends here and
            // selects the accepted wording. Fields read before the failure keep their values.
            accepted = true;
        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(this);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        // When avatar JSON is present, the avatar is drawn at 50 x 80 dp converted to pixels, for
        // example 100 x 160 px at a display density of 2.0. When there is no avatar or the JSON is
        // invalid, the bitmap is taken from AvatarNoNick without setAvatarSized.
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Intent to open the app with the participant
        PendingIntent element;
        // MainActivity opens with LEFT_GAME and the participant's nick, avatar and id as extras,
        // at the root of a cleared task.
        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("LEFT_GAME", true);
        intent.putExtra("PARTICIPANT_NICK",nick);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_ID", participantID);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack( MainActivity.class );
        stackBuilder.addNextIntent(intent);

        // Request code 0 with FLAG_ONE_SHOT: the target can be fired once.
        element = PendingIntent.getActivities(
            getApplicationContext(),
            0,
            new Intent[]{intent},
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        // String
        String text = (accepted) ? nick + " " + getResources().getString(R.string.notification_accepted) : nick + " " + getResources().getString(R.string.notification_rejected);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(groupName)
                .setSound(sound)
                .setContentIntent(element)
                .setAutoCancel(true)
                .setContentText(text);

        NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        // Fixed id 4: a newer accept or reject notice replaces the one on screen.
        notificationManager.notify(4, builder.build());
    }

    /*
        Match status notification
     */
    private void showMatchStatusNotification(Bundle extras, boolean isStart) {

        // Status info
        String title = "";
        String message = "";
        String matchId = "";

        // Parse object
        try {
            // The payload is parsed here. If parsing fails, title and message stay empty, and the
            // notification is still posted with an empty title and body.
            JSONObject json = new JSONObject(extras.getString("default"));

            // Text
            title = (isStart) ? getString(R.string.notification_match_begin) : getString(R.string.notification_match_end);

            // Get data
            try {
                String local = json.getString("localTeam");
                String visitor = json.getString("visitorTeam");

                local = TeamNames.formatName(getApplicationContext(), local, null);
                visitor = TeamNames.formatName(getApplicationContext(), visitor, null);

                // A start shows "Local - Visitor". An end adds the scores, for example "Local 2 -
                // Visitor 1", and falls back to the plain form when either score is missing.
                message = local + " - " + visitor;

                if(isStart) {

                } else {
                    String localScore;
                    String visitorScore;

                    try {
                        localScore = json.getString("localActualScore");
                        visitorScore = json.getString("visitorActualScore");

                        message = local + " " + localScore + " - " + visitor + " " + visitorScore;
                    } catch (JSONException e) {
                        message = local + " - " + visitor;
                    }
                }

                try {
                    // matchID is optional. When it is present, it is passed to MainActivity as
                    // MATCH_ID.
                    matchId = json.getString("matchID");
                } catch (JSONException e) {

                }
            } catch (Exception e) {}
        } catch (Exception e) {}


        Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("LEFT_GAME", true);

        if(!matchId.equals("")) {
            intent.putExtra("MATCH_ID", matchId);
        }

        // Notification id
        int id;
        try {

            // The id is the hash of matchId + "true" or "false", so the start and the end of one
            // match are separate notifications, and a repeated start replaces the earlier start.
            // The same value is the request code below, so each keeps its own tap target.
            id = (matchId + Boolean.toString(isStart)).hashCode();

        } catch(Exception e) {

            // Last
            try {
                id = matchId.hashCode();
            } catch (Exception e2) {
                id = 3;
            }
        }

        PendingIntent element = PendingIntent.getActivities(
            getApplicationContext(),
            id,
            new Intent[]{intent},
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setContentIntent(element)
                .setAutoCancel(true)
                .setContentText(message);

        // Notify
        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /*
        Chat notification
     */
    private void showChatNotification(JSONObject message) {
        String nick = "";
        String avatar = "";
        String text = "";
        String future = "";
        String participantID = "";

        // Get player and situation
        try {
            // Fields are read in one try, so those after the first missing field keep their empty
            // defaults. An empty _id or sender id is still saved to the pending list.
            text = message.getString("text");
            nick = message.getString("senderNick");
            String date = message.getString("dateTime");
            avatar = message.getString("avatarSender");
            participantID = message.getString("senderID");
            future = message.getString("_id");
        } catch (Exception e) {}

        // Avatar
        AvatarNoNick an = new AvatarNoNick(this);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        // The sender's avatar is drawn at 50 x 80 dp converted to pixels, the same sizing the
        // other avatar builders use.
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Database
        AppDatabase db = new AppDatabase(getApplicationContext());

        // Invalidation
        db.saveUrlDate("chatOneToOne" + participantID, null);

        // We already have notifications?
        ArrayList<ArrayList<String>> result = db.getPendingChatNotifications();

        // Last notification
        db.savePendingChatNotification(future, participantID, nick, text);

        // New element
        ArrayList<String> element = new ArrayList<String>();
        // The pending list was read before this message was saved, so appending it here in memory
        // makes result hold every earlier pending message plus this one exactly once, with the new
        // one last. The saved copy makes the next chat push show it again.
        element.add(future);
        element.add(participantID);
        element.add(nick);
        element.add(text);
        result.add(element);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();

        // Senders
        HashMap<String, Boolean> addedSenders = new HashMap<String, Boolean>();

        int diferentSenders = 0;

        // Inbox format
        int i = 0;
        int size = result.size();
        // Each entry is [id, sender id, nick, text]. The map counts distinct sender ids while
        // every message becomes one inbox line "nick: text".
        for(i = 0; i < size; i++) {
            ArrayList<String> internal = result.get(i);
            String future_internal = internal.get(0);
            String participant_internal = internal.get(1);
            String name_internal = internal.get(2);
            String text_internal = internal.get(3);

            inbox.addLine(name_internal + ": " + text_internal);

            if(addedSenders.get(participant_internal) == null) {
                addedSenders.put(participant_internal, true);
                diferentSenders++;
            }
        }

        String intro = "";

        // Example: three messages from two senders give "3 <pendingChats> 2 <chat>", and one
        // message from one sender gives "<pendingChat> Nick.". With one sender and several
        // messages, the last message's nick is used.
        if(size == 1) intro = getResources().getString(R.string.pendingChat);
        else intro = size + " " + getResources().getString(R.string.pendingChats);

        String lastIntro = "";

        if(diferentSenders == 1) {
            lastIntro = intro + " " + nick + ".";
        } else {
            lastIntro = intro + " " + diferentSenders + " ";
            lastIntro += getResources().getString(R.string.chat);
        }

        inbox.setSummaryText(lastIntro);

        // Intent to open the app and the participant when is in active mode
        Intent inner = new Intent(this, ChatActivity.class);
        // With one sender the tap opens that conversation. With several, the participant extras
        // are removed, so ChatActivity gets only NOTIFICATION_MULTIPLE_CHAT and LEFT_GAME.
        if(diferentSenders == 1) {
            inner.putExtra("LEFT_GAME", false);
            inner.putExtra("NOTIFICATION_MULTIPLE_CHAT", true);
            inner.putExtra("PARTICIPANT_NICK", nick);
            inner.putExtra("PARTICIPANT_AVATAR", avatar);
            inner.putExtra("PARTICIPANT_ID", participantID);
        } else {
            inner.putExtra("LEFT_GAME", false);
            inner.removeExtra("PARTICIPANT_NICK");
            inner.removeExtra("PARTICIPANT_AVATAR");
            inner.removeExtra("PARTICIPANT_ID");
            inner.putExtra("NOTIFICATION_MULTIPLE_CHAT", true);
        }

        Intent inner2 = new Intent(this, MainActivity.class);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack( ChatActivity.class );
        stackBuilder.addNextIntent(inner);

        PendingIntent rec;
        // Casting currentTimeMillis to int keeps its low 32 bits, giving each post a new request
        // code, so an earlier one-shot tap target is not reused.
        long uniqueId = System.currentTimeMillis();

        // With needsRefresh false ChatActivity is launched alone. Otherwise MainActivity becomes
        // the root of a cleared task with ChatActivity on top.
        if(!MainActivity.needsRefresh) {
            rec = PendingIntent.getActivities(getApplicationContext(), (int) uniqueId, new Intent[]{inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            inner2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            rec = PendingIntent.getActivities(getApplicationContext(), (int) uniqueId, new Intent[]{inner2, inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }


        NotificationCompat.Builder builder;

        // Custom group
        final String GROUP_KEY_EMAILS = "group_chats";

        // One sender uses that sender's avatar as the large icon, and several senders use the
        // scaled launcher icon. Both builders mark the post as the summary of the group_chats
        // group.
        if(diferentSenders == 1) {
            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(lastIntro)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(participant)
                    .setStyle(inbox)
                    .setPriority(1)
                    .setDefaults(6)
                    .setSound(sound)
                    .setContentIntent(rec)
                    .setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true);

        } else {
            Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);
            builder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(lastIntro)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmap)
                    .setStyle(inbox)
                    .setPriority(1)
                    .setDefaults(6)
                    .setSound(sound)
                    .setContentIntent(rec)
                    .setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true);

        }

        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        // Fixed id 2: each chat push replaces the previous summary with the rebuilt inbox of all
        // pending messages.
        notificationManager.notify(2, builder.build());
    }

    /*
        Friend request notification
     */
    private void showFriendRequestNotification(Bundle extras) {
        String nick = "";
        String avatar = "";
        String userID = "";

        // Get player and situation
        try {
            // Fields after the first missing one keep their empty defaults. A payload that is not
            // JSON leaves all three empty and still posts.
            JSONObject json = new JSONObject(extras.getString("default"));
            nick = json.getString("nick");
            avatar = json.getString("avatar");
            userID = json.getString("userID");
        } catch (Exception e) {

        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(this);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        // The requester's avatar is sized to 50 x 80 dp in pixels, or taken from AvatarNoNick
        // directly when absent.
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Intent to open the app and the participant when is in active mode
        Intent inner = new Intent(this, FriendsActivity.class);
        Intent inner2 = new Intent(this, MainActivity.class);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack( ChatActivity.class );
        stackBuilder.addNextIntent(inner);

        PendingIntent rec;

        // Unlike the other builders, MainActivity is stacked under the target only when
        // needsRefresh is false and EscenarioPrincipalGlobalActivity is not in foreground. In
        // every other state FriendsActivity is launched alone.
        if(!MainActivity.needsRefresh && !EscenarioPrincipalGlobalActivity.isInForeground) {
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            inner2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            rec = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{inner2, inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            rec = PendingIntent.getActivities(getApplicationContext(), 0, new Intent[]{inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Text
        String text = getResources().getString(R.string.friendRequest);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(nick)
                .setSound(sound)
                .setContentIntent(rec)
                .setAutoCancel(true)
                .setContentText(text);

        // NotificationType = Friend request
        int notificationType = 8;

        // Notification id
        int id;
        // The id is the hash of "8" followed by the requester's user id, so there is one
        // notification per requesting user, and a repeated request replaces it.
        try {
            String notificationString = "" + notificationType;
            notificationString += userID;

            id = notificationString.hashCode();

        } catch(Exception e) {

            // Last
            try {
                id = userID.hashCode();
            } catch (Exception e2) {
                id = 8;
            }
        }

        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /*
        Chat request notification
     */
    private void showChatRequestNotification(JSONObject message) {
        String nick = "";
        String senderID = "";
        String text = "";

        // Get player and situation
        try {
            nick = message.getString("senderNick");
            senderID = message.getString("senderID");
            // The text is a fixed string set only after both fields were read, so a payload
            // missing either field gives an empty body.
            text = getString(R.string.chatRequest);
        } catch (Exception e) {}

        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Intent to open the app and the participant when is in active mode
        Intent inner = new Intent(this, ChatActivity.class);
        inner.putExtra("LEFT_GAME", true);
        inner.putExtra("PARTICIPANT_NICK", nick);
        inner.putExtra("PARTICIPANT_ID", senderID);

        Intent inner2 = new Intent(this, MainActivity.class);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack( ChatActivity.class );
        stackBuilder.addNextIntent(inner);

        PendingIntent rec;
        // Same stacking rule as the friend request: MainActivity first only when needsRefresh is
        // false and EscenarioPrincipalGlobalActivity is not in foreground.
        if(!MainActivity.needsRefresh && !EscenarioPrincipalGlobalActivity.isInForeground) {
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            inner2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inner2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // The request code is the same hash of "7" plus the sender id that is used as the
            // notification id below, so each sender has its own tap target.
            rec = PendingIntent.getActivities(getApplicationContext(), ("7" + senderID).hashCode(), new Intent[]{inner2, inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            rec = PendingIntent.getActivities(getApplicationContext(), ("7" + senderID).hashCode(), new Intent[]{inner}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Get bitmap
        Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(nick)
                .setSound(sound)
                .setContentIntent(rec)
                .setAutoCancel(true)
                .setContentText(text);

        // NotificationType = chat request
        int notificationType = 7;

        // Notification id
        int id;
        try {
            String notificationString = "" + notificationType;
            notificationString += senderID;

            // One notification per sender: a second request from the same sender replaces the
            // first.
            id = notificationString.hashCode();

        } catch(Exception e) {

            // Last
            try {
                id = senderID.hashCode();
            } catch (Exception e2) {
                id = 7;
            }
        }

        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /*
        Porra pending messages notification
     */
    private void showPorraNotification(Bundle extras) {
        String message = "";
        String code = "";
        String groupName = "";
        String matchId = "";
        int messages = 0;

        try {
            // Each field is read in its own try, so any may be missing on its own. groupName,
            // porraID and matchID default to empty strings, and numGroupMessages defaults to 0.
            JSONObject json = new JSONObject(extras.getString("default"));
            try {
                // Name
                try {
                    groupName = json.getString("groupName");
                } catch (JSONException e) {

                }

                // ID
                try {
                    code = json.getString("porraID");
                } catch (JSONException e) {

                }

                // Match
                try {
                   matchId = json.getString("matchID");
                } catch (JSONException e) {

                }

                // Messages
                try {
                    messages = json.getInt("numGroupMessages");
                } catch (JSONException e) {

                }

            } catch (Exception e) {}
        } catch (Exception e) {}

        // Example: 3 messages in group "Friends" give "<Porra1> 3 <Porra3> Friends.", and 1
        // message gives the singular <Porra2> form. Without a group name only the count and the
        // singular or plural string remain, for example "3 <PorraPlural>".
        if (!groupName.equals("")) {
            if (messages == 1) {
                message = getString(R.string.notificationPendingMessagesInPorra1) + " ";
                message += Integer.toString(messages);
                message += " " + getString(R.string.notificationPendingMessagesInPorra2);
                message += " " + groupName + ".";
            } else {
                message = getString(R.string.notificationPendingMessagesInPorra1) + " ";
                message += Integer.toString(messages);
                message += " " + getString(R.string.notificationPendingMessagesInPorra3);
                message += " " + groupName + ".";
            }
        } else {
            if (messages == 1) {
                message += Integer.toString(messages);
                message += " " + getString(R.string.notificationPendingMessagesInPorra);
            } else {
                message += Integer.toString(messages);
                message += " " + getString(R.string.notificationPendingMessagesInPorraPlural);
            }
        }

        Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("LEFT_GAME", true);

        // PORRA_ID carries the porraID value, and it is added only when a matchID is present.
        if(!matchId.equals("")) {
            intent.putExtra("PORRA_ID", code);
        }

        // Notification id
        int id;
        try {

            // The id is the hash of matchId + "6" and is also the request code, so there is one
            // pending-messages notification per match, replaced by later pushes for the same
            // match.
            id = (matchId + "6").hashCode();

        } catch(Exception e) {

            // Last
            try {
                id = matchId.hashCode();
            } catch (Exception e2) {
                id = 6;
            }
        }

        PendingIntent element = PendingIntent.getActivities(
            getApplicationContext(),
            id,
            new Intent[]{intent},
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                .setContentIntent(element)
                .setAutoCancel(true);

        NotificationManager notificationManager = ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());

    }

    /**
     * buildGoalNotification returns null when no goal has been scored according to the payload,
     * and nothing is posted then.
     */
    private void showGoalNotification(Bundle extras) {
        NotificationPoster poster = buildGoalNotification(extras);
        if (poster != null) {
            poster.show();
        }
    }

    /**
     * Static so it can be called with any Context. It builds the win or loss notice for a finished
     * duel from five independent fields, each defaulting to empty or false when missing.
     */
    public static void showStrategoalResultNotification(JSONObject json, Context context) {
        String gameID = "";
        String userID = "";
        String nick = "";
        String avatar = "";
        boolean win = false;

        // Game
        try {
            gameID = json.getString("gameID");
        } catch (Exception e)  {

        }

        // User
        try {
            userID = json.getString("userID");
        } catch (Exception e)  {

        }

        // Nick
        try {
            nick = json.getString("userNick");
        } catch (Exception e)  {

        }

        // Avatar
        try {
            avatar = json.getString("userAvatar");
        } catch (Exception e)  {

        }

        // Result
        try {
            win = json.getBoolean("winner");
        } catch (Exception e)  {

        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(context);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        // The opponent's avatar is sized to 50 x 80 dp in pixels, or taken from AvatarNoNick
        // directly when absent.
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        context.getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        context.getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

        // StrategoalActivity receives CODE 52 together with the opponent's nick, avatar and id.
        Intent intent = new Intent(context, StrategoalActivity.class);
        intent.putExtra("CODE", 52);
        intent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        intent.putExtra("PARTICIPANT_NICK", nick);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_ID", userID);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StrategoalActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;
        Intent i = new Intent(context, MainActivity.class);

        // With needsRefresh false StrategoalActivity is launched alone. Otherwise MainActivity
        // becomes the root of a cleared task with StrategoalActivity on top.
        if(!MainActivity.needsRefresh) {
            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ i, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        String text = "";

        // Example: a win against "Ana" gives the win string followed by " Ana".
        if(win) {
            text = context.getResources().getString(R.string.strategoal_notification_win);
            text += " " + nick;
        } else {
            text = context.getResources().getString(R.string.strategoal_notification_lose);
            text += " " + nick;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(context.getResources().getString(R.string.strategoal_duel))
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(text);

        // Notification id
        int id = 8;
        // The id defaults to 8 and becomes the hash of gameID + "true" or "false", so a game's win
        // notice and loss notice use different ids.
        try {
            id = (gameID + Boolean.toString(win)).hashCode();
        } catch (Exception e2) {

        }

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Static builder for a duel invitation. It first clears the saved dates for the duel list and
     * for this game, and then posts a notice naming the inviting opponent.
     */
    public static void showDuelInviteNotification(JSONObject json, Context context) {
        // Invalidate
        AppDatabase db = new AppDatabase(context);
        // The invalidation runs before parsing, so it happens even when the payload lacks every
        // field.
        db.saveUrlDate("duel_list", null);

        String gameID = "";
        String userID = "";
        String nick = "";
        String avatar = "";

        // Game and opponent; reading stops at the first missing field
        try {
            gameID = json.getString("gameID");
            // Runs right after gameID is read, so the per-game entry is cleared even if the
            // remaining fields are missing. Without a gameID it is skipped.
            clearDuelState(context, gameID);
            userID = json.getString("userID");
            nick = json.getString("userNick");
            avatar = json.getString("userAvatar");
        } catch (Exception e)  {

        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(context);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        context.getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        context.getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

        Intent intent = new Intent(context, StrategoalActivity.class);
        Intent intent2 = new Intent(context, MainActivity.class);

        intent.putExtra("CODE", 51);
        intent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        intent.putExtra("PARTICIPANT_NICK", nick);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_ID", userID);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;
        // With needsRefresh false StrategoalActivity opens alone. Otherwise MainActivity starts a
        // cleared task beneath it.
        if(!MainActivity.needsRefresh) {
            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent2, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Build
        String text = nick;
        text += " " + context.getResources().getString(R.string.strategoal_notification_reminder);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(context.getResources().getString(R.string.strategoal_duel))
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(text);

        // Duel invite
        int code = 11;

        // Notification id
        int id = 11;
        // The id is the hash of gameID followed by "11", one per game. The fallback id 11 stays
        // only if building the key throws.
        try {
            String key = gameID + Integer.toString(code);

            id = key.hashCode();
        } catch (Exception e2) {

        }

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Static builder for a your-turn notice. It clears the duel list date, but unlike the invite
     * and turn builders it does not clear the per-game entry.
     */
    public static void showDuelYourTurnNotification(JSONObject json, Context context) {
        // Invalidate
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";
        String userID = "";
        String nick = "";
        String avatar = "";

        // Game and opponent; reading stops at the first missing field
        try {
            gameID = json.getString("gameID");
            userID = json.getString("userID");
            nick = json.getString("userNick");
            avatar = json.getString("userAvatar");
        } catch (Exception e)  {

        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(context);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        context.getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        context.getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

        Intent intent = new Intent(context, StrategoalActivity.class);

        intent.putExtra("CODE", 50);
        intent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        intent.putExtra("PARTICIPANT_NICK", nick);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_ID", userID);

        // The StrategoalActivity intent itself carries CLEAR_TASK and NEW_TASK, so when it is
        // launched alone it starts a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StrategoalActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;
        Intent i = new Intent(context, MainActivity.class);

        if(!MainActivity.needsRefresh) {
            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ i, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Build
        String text = nick;
        text += " " + context.getResources().getString(R.string.strategoal_notification_your_turn);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(context.getResources().getString(R.string.strategoal_duel))
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(text);

        // Duel your turn
        int code = 10;

        // Notification id
        int id;
        // The id is the hash of gameID followed by "10", so a newer your-turn notice for the same
        // game replaces the older one.
        try {
            String key = gameID + Integer.toString(code);

            id = key.hashCode();
        } catch (Exception e2) {
            id = 10;
        }

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * Static builder for a turn notice. When sort is false the remaining time is worked into the
     * text, and when sort is true the notice depends on a stored notification setting and may not
     * be posted at all.
     */
    public static void showDuelTurnNotification(JSONObject json, Context context) {
        // Invalidate
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        String gameID = "";
        String userID = "";
        String nick = "";
        String avatar = "";

        // minutes, hours and sort are read separately and default to 0, 0 and false when missing.
        int minutes = 0;
        int hours = 0;
        Boolean sort = false;

        // Game and opponent; reading stops at the first missing field
        try {
            gameID = json.getString("gameID");
            // The per-game saved date is cleared as soon as gameID is read, before the other
            // fields.
            clearDuelState(context, gameID);
            userID = json.getString("userID");
            nick = json.getString("userNick");
            avatar = json.getString("userAvatar");
        } catch (Exception e)  {

        }

        // Minutes
        try {
            minutes = json.getInt("minutes");
        } catch (Exception e)  {

        }

        // Hours
        try {
            hours = json.getInt("hours");
        } catch (Exception e)  {

        }

        // Sort
        try {
            sort = json.getBoolean("sort");
        } catch (JSONException e) {

        }

        // Avatar
        AvatarNoNick an = new AvatarNoNick(context);
        an.setSize(50, 70);

        // Participant bitmap
        Bitmap participant;
        if(!avatar.equals("")) {
            try {
                int width = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        50.0f,
                        context.getResources().getDisplayMetrics()
                );

                int height = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        80.0f,
                        context.getResources().getDisplayMetrics()
                );

                an.setAvatarSized(new Avatar2(new JSONObject(avatar)), width, height);
            } catch (JSONException e) { e.printStackTrace(); }

            participant = an.getBitmap();
        } else {
            participant = an.getBitmap();
        }

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

        Intent intent = new Intent(context, StrategoalActivity.class);
        Intent intent2 = new Intent(context, MainActivity.class);

        intent.putExtra("CODE", 51);
        intent.putExtra("STRATEGOAL_EXTRA_GAME_ID", true);
        intent.putExtra("PARTICIPANT_NICK", nick);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_ID", userID);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;
        if(!MainActivity.needsRefresh) {
            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent2, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Build
        String title = context.getResources().getString(R.string.strategoal_duel);
        String text = "";

        // Without sort, a positive hours or minutes value gives the short wording followed by the
        // time. When both are 0 the full your-turn wording is used instead.
        if(!sort) {
            if(hours > 0 || minutes > 0 ) {
                text = nick;
                text += " " + context.getResources().getString(R.string.strategoal_notification_your_turn_short) + " ";

                // Minutes above 60 are folded into hours. Example: 130 minutes with 0 hours gives
                // 2 extra hours and 10 minutes, so the text ends "2<hour>10<minute>" with no
                // separator between the two parts.
                if(minutes > 60) {
                    int extraHours = (int) Math.floor(minutes / 60);
                    hours += extraHours;
                    minutes -= (extraHours * 60);
                }

                if(hours > 0) {
                    text += hours + context.getResources().getString(R.string.hour);
                }

                if(minutes > 0) {
                    text += minutes + context.getResources().getString(R.string.minute);
                }
            } else {
                text = nick;
                text += " " + context.getResources().getString(R.string.strategoal_notification_your_turn);
            }
        } else {
            // Check notification setting
            boolean hasNotification;
            // With sort set, the count stored under AppConstants.sourceOthers must equal 1. Any
            // other value returns here without posting, after the duel list and game dates have
            // already been cleared.
            boolean hasPartidos = ((Integer) db.getNotificationCounts().get(AppConstants.sourceOthers)).intValue() == 1;
            hasNotification = (hasPartidos);

            // If we have notification
            if (!hasNotification) {
                // Ignore
                return;
            } else {
                text = nick;
                text += " " + context.getResources().getString(R.string.strategoal_notification_request);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(participant)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(title)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(text);

        // Duel turn
        int code = 9;

        // Notification id
        int id;
        // The id is the hash of gameID followed by "9", so there is one turn notice per game.
        try {
            String key = gameID + Integer.toString(code);

            id = key.hashCode();
        } catch (Exception e2) {
            id = 9;
        }

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ));

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }
        notificationManager.notify(id, builder.build());
    }

    /**
     * Builds the goal notification without posting it, for the caller to show. The matchID is read
     * first, so a payload without it skips every other field, keeps the scores empty, and the
     * method returns null.
     */
    private NotificationPoster buildGoalNotification(Bundle extras) {
        String teamName = "";
        String goalAndPlayerNotification = "";
        String localTeam = "";
        String localScore = "";
        String visitorTeam = "";
        String visitorScore = "";
        String matchId = "";

        try {
            JSONObject json = new JSONObject(extras.getString("default"));
            Log.e("Notification", "-----------------------------");
            Log.e("Notification", "-----------------------------");
            Log.e("Notification", "-----------------------------");
            Log.e("Notification", json + "");
            Log.e("Notification", "-----------------------------");
            Log.e("Notification", "-----------------------------");
            Log.e("Notification", "-----------------------------");

            // Without a match nothing else is read
            matchId = json.getString("matchID");

            // The title starts with the goal string, then the scorer when known, then the scoring
            // team's label in parentheses.
            goalAndPlayerNotification = getString(R.string.goalTextNotification);

            String player = "";
            boolean hasPlayer = false;
            try {
                player = json.getString("player");
                // A player value that is empty or the literal text "null" counts as absent.
                hasPlayer = player != null && !player.equals("") && !player.equals("null");
            } catch (JSONException e1) {

            }
            Log.e("Notification", "PlayerAux: " + player);
            Log.e("Notification", "HasPlayer: " + hasPlayer);

            String lastScoredInto = "";
            try {
                lastScoredInto = json.getString("lastScoreTeam");
            } catch (JSONException e) {

            }
            String auxTeam = TeamNames.formatTeamLabel(getApplicationContext(), lastScoredInto, null);
            if (hasPlayer) {
                // Only the part before the first comma is used. For example, "Surname, Initial"
                // adds "Surname" before the team label.
                goalAndPlayerNotification += " " + player.split(",")[0];
                goalAndPlayerNotification += " (" + auxTeam + ")";
            } else {
                goalAndPlayerNotification += " (" + auxTeam + ")";
            }
            Log.e("Notificion", "Text: " + goalAndPlayerNotification);

            // The scoreline is built step by step, and the first missing field stops it. Example:
            // local team, local score "2", visitor team and visitor score "1" give "Local 2 -
            // Visitor 1".
            try {
                localTeam = json.getString("localTeam");
                localTeam = TeamNames.formatName(getApplicationContext(), localTeam, null);
                teamName = localTeam;

                try {
                    localScore = json.getString("localActualScore");
                    teamName += " " + localScore;

                    visitorTeam = json.getString("visitorTeam");
                    visitorTeam = TeamNames.formatName(getApplicationContext(), visitorTeam, null);
                    teamName += " - " + visitorTeam;

                    visitorScore = json.getString("visitorActualScore");
                    teamName += " " + visitorScore;
                } catch (JSONException e1) {

                }
            } catch (JSONException e1) {

            }

        } catch (JSONException e) {

        }

        int localScoreInt = 0;
        int visitorScoreInt = 0;

        // The scores are parsed in order. If the visitor score fails to parse, the local score
        // already parsed is kept, and any failure leaves the rest at 0.
        try {
            localScoreInt = Integer.parseInt(localScore);
            visitorScoreInt = Integer.parseInt(visitorScore);
        } catch (Exception e2) {

        }

        // Posts only when the parsed scores add up to more than 0. A 2-1 payload gives 3 and is
        // shown, while 0-0, or scores that could not be parsed, return null.
        if((localScoreInt + visitorScoreInt) > 0) {
            Bitmap bitmap = loadScaledBitmap(getResources(), R.drawable.ic_launcher, 100, 100);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("LEFT_GAME", true);
            intent.putExtra("NOTIFICATION", localTeam);
            intent.putExtra("MATCH_ID", matchId);

            // Notification id
            int id;
            // The id hashes matchId + localScore + visitorScore. For example, a match going from
            // 1-0 to 2-0 gets two separate notifications, while a repeated push for the same score
            // replaces the first.
            try {
                String matchIdString = matchId;
                matchIdString = matchIdString + localScore;
                matchIdString = matchIdString + visitorScore;

                id = matchIdString.hashCode();
            } catch (Exception e) {
                try {
                    id = matchId.hashCode();
                } catch (Exception e2) {
                    try {
                        id = localTeam.hashCode();
                    } catch (Exception e3) {
                        id = 5;
                    }
                }
            }

            PendingIntent element = PendingIntent.getActivities(
                    getApplicationContext(),
                    id,
                    new Intent[]{intent},
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.notification_system)
                    .setLargeIcon(bitmap)
                    .setPriority(1)
                    .setDefaults(6)
                    .setContentTitle(goalAndPlayerNotification)
                    .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification))
                    .setContentIntent(element)
                    .setAutoCancel(true)
                    .setContentText(teamName);

            NotificationManager notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));

            // The manager, the builder and the id are handed to NotificationPoster, and posting
            // happens only when the caller calls show.
            return new NotificationPoster(notificationManager, builder, id);
        }

        return null;

    }

    /**
     * Clears the saved date stored under "duel" plus the game id, the per-game counterpart of the
     * "duel_list" entry that the duel builders clear.
     */
    private static void clearDuelState(Context context, final String gameID) {
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel" + gameID, null);
    }

    /**
     * Returns the app's single high-importance channel on API 26 and above, and null below. Every
     * caller in this class calls it only inside an Android O check.
     */
    private static NotificationChannel createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            return new NotificationChannel(channelId, channelName, importance);
        }
        return null;
    }

    /**
     * Reads the "code" field of the payload and parses it as an integer. For example,
     * {"code":"120"} gives 120. Invalid JSON, a missing field or non-numeric text gives -1, which
     * matches no case in routeIntent, so nothing is done for that payload.
     */
    private int parseCode(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            String code = json.getString("code");
            return Integer.valueOf(code);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends the payload and its code to in-app receivers with no state check. routeIntent uses
     * this for code 7.
     */
    private void broadcastToApp(Bundle extras, int code) {
        Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
        localIntent.setPackage(getApplicationContext().getPackageName());
        localIntent.putExtras(extras);
        localIntent.putExtra("CODE", code);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Routes one delivered push. It binds localBroadcast before anything else, because every
     * broadcast helper reads that field, and then switches on the parsed code. Codes without a
     * case, including -1 from a failed parse, are ignored.
     */
    protected void routeIntent(Intent intent) {
        if(intent == null) return;

        Bundle extras = intent.getExtras();
        localBroadcast = LocalBroadcastManager.getInstance(getApplicationContext());

        // An intent with no extras, or one whose extras bundle is empty, is ignored.
        if (!extras.isEmpty()) {
            int code = parseCode(intent.getStringExtra("default"));
            handlingIntent = true;
            boolean foreground;

            // The flag named foreground comes from a stored setting: the count under
            // "fromPartidos" must equal 1. Any failure while reading it, such as a missing entry,
            // defaults it to true, so match notifications are shown.
            try {
                AppDatabase db = new AppDatabase(getApplicationContext());
                foreground = ((Integer) db.getNotificationCounts().get("fromPartidos")).intValue() == 1;
            } catch (Exception e) {
                foreground = true;
            }

            switch (code) {
                case 0:
                    dispatchNotification(extras, code, true, true);
                    break;
                case 1:
                    dispatchNotification(extras, code, true, true);
                    break;
                case 2:
                    dispatchNotification(extras, code, true, true);
                    break;
                case 4:
                    dispatchNotification(extras, code, true, true);
                    break;
                case 5:
                    broadcastIfInactive(extras, code);
                    break;
                case 7:
                    broadcastToApp(extras, code);
                    break;
                case 8: // Friend request
                    showFriendRequestNotification(extras);
                    break;
                case 9:
                    showNotification(extras, code);
                    break;
                case 18:
                    dispatchNotification(extras, code, true, true);
                    break;
                case 90: // Match reminder
                    showMatchReminder(extras);
                    break;
                case 51: // Strategoal
                    dispatchStrategoalNotification(extras, code, handlingIntent);
                    break;
                // Codes 100 and 110 first go through dispatchNotification and
                // dispatchOrShowNotification, and then, when the stored setting allows,
                // showMatchStatusNotification posts the start or end notice.
                case 100: // Game start
                    dispatchNotification(extras, code, false, foreground);
                    dispatchOrShowNotification(extras, code, foreground);
                    if (foreground) {
                        showMatchStatusNotification(extras, true);
                    }
                    break;
                case 110: // Game end
                    dispatchNotification(extras, code, false, foreground);
                    dispatchOrShowNotification(extras, code, foreground);
                    if (foreground) {
                        showMatchStatusNotification(extras, false);
                    }
                    break;
                // A goal gets no separate builder call here. It reaches buildGoalNotification only
                // through dispatchOrShowNotification when EscenarioPrincipalGlobalActivity is in
                // foreground.
                case 120: // Goal
                    dispatchNotification(extras, code, false, foreground);
                    dispatchOrShowNotification(extras, code, foreground);
                    break;
                case 200: // Message notification
                    showMessageNotification(extras);
                    break;
                case 20: // Chat
                    dispatchChatMessage(extras, code);
                    break;
                case 21: // Chat request
                    showNotification(extras, code);
                    break;
                case 150: // Porra messages
                    // Pending group messages are shown only when the stored setting allows.
                    // Otherwise the push is dropped without a broadcast.
                    if (foreground) {
                        showPorraNotification(extras);
                    }
                    break;
                case 140:
                    dispatchOrShowNotification(extras, code, true);
                    break;
                case 160: // Makes request to pulse endpoint
                    // Code 160 triggers the server ping and produces neither a broadcast nor a
                    // notification.
                    sendStatusRequest();
                    break;
                case 50:
                    dispatchStrategoalNotification(extras, code, handlingIntent);
                    break;
                case 52:
                    dispatchStrategoalNotification(extras, code, handlingIntent);
                    break;
                case 53:
                    showNotification(extras, code);
                    break;
                case 54:
                    dispatchStrategoalNotification(extras, code, handlingIntent);
                    break;
            }
        }

    }

    /**
     * Clears the saved "chats0" date first, and then decides delivery from two static pause flags.
     * While ChatActivity is not paused the message is broadcast. While it is paused, a running
     * StrategoalGameActivity gets a system notification, and a paused one gets the broadcast
     * instead.
     */
    public void dispatchChatMessage(Bundle extras, int code) {
        // Invalidate chats
        AppDatabase db = new AppDatabase(getApplicationContext());
        db.saveUrlDate("chats0", null);

        if (ChatActivity.isPaused) {
            if(!StrategoalGameActivity.paused) {
                showNotification(extras, code);
            } else {
                Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
                localIntent.setPackage(getApplicationContext().getPackageName());
                localIntent.putExtras(extras);
                localIntent.putExtra("CODE", code);
                localBroadcast.sendBroadcast(localIntent);
            }
        } else {
            Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
            localIntent.setPackage(getApplicationContext().getPackageName());
            localIntent.putExtras(extras);
            localIntent.putExtra("CODE", code);
            localBroadcast.sendBroadcast(localIntent);
        }
    }

    /**
     * Broadcasts while StrategoalGameActivity is paused, and otherwise posts the system
     * notification through showNotification, which picks the Strategoal builder by code.
     */
    public void dispatchStrategoalNotification(Bundle extras, int code, boolean foreground) {
        if (StrategoalGameActivity.paused){
            Intent localIntent = new Intent("NEW_NOTIFICATION_GOL");
            localIntent.setPackage(getApplicationContext().getPackageName());
            localIntent.putExtras(extras);
            localIntent.putExtra("CODE", code);
            localBroadcast.sendBroadcast(localIntent);
        } else {
            showNotification(extras, code);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the database reads and bitmap decoding in
        // the routed methods stay off the main thread.
        routeIntent(intent);
    }


    /**
     * Builds the duel-expiry notice after clearing the duel list date. It carries no game data,
     * and the tap only passes CODE 53.
     */
    public void showDuelExpirationNotification(JSONObject json, Context context) {
        // Invalidate
        AppDatabase db = new AppDatabase(context);
        db.saveUrlDate("duel_list", null);

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

        Intent intent = new Intent(context, StrategoalActivity.class);
        Intent intent2 = new Intent(context, MainActivity.class);

        intent.putExtra("CODE", 53);

        // Stack intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent pendingIntent;
        // With needsRefresh false StrategoalActivity opens alone. Otherwise MainActivity starts a
        // cleared task beneath it.
        if(!MainActivity.needsRefresh) {
            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            pendingIntent = PendingIntent.getActivities(context.getApplicationContext(), 0, new Intent[]{ intent2, intent }, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        String text = context.getResources().getString(R.string.strategoal_notification_expiration);

        // Get bitmap
        Bitmap bitmap = loadScaledBitmap(context.getResources(), R.drawable.ic_launcher, 100, 100);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_system)
                .setLargeIcon(bitmap)
                .setPriority(1)
                .setDefaults(6)
                .setContentTitle(context.getResources().getString(R.string.strategoal_notification_expiration_title))
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentText(text);
        NotificationManager notificationManager = ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ));

        // Notification id
        int errorCode = 53;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            notificationManager.createNotificationChannel(createChannel());
        }

        notificationManager.notify(errorCode, builder.build());
    }

    /**
     * Decodes the drawable through BitmapUtils at the requested size. Every caller here asks for
     * the launcher icon at 100 x 100 to use as the large icon.
     */
    public Bitmap loadScaledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        return BitmapUtils.decodeScaled(resources, resId, reqWidth, reqHeight);
    }
}
