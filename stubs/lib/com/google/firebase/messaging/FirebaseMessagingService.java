// Stand-in of Firebase Cloud Messaging (not served here): a plain Service that hands the messages it is started with to onMessageReceived; no network.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of the app's push receiver. A start intent with a message action carries the message as
 * its extras (the same keys the real service reads: "from", "gcm.n.*" for the notification part,
 * the rest is the data map) and goes to onMessageReceived; a NEW_TOKEN intent carries "token" and
 * goes to onNewToken. Unlike the real service, the callbacks run on the thread that starts the
 * service (the main thread), one start at a time, and the service stops itself after each.
 */
public class FirebaseMessagingService extends Service {

    /** The action of the intent filter the app's service declares. */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public FirebaseMessagingService() {
    }

    /** Called for each message received; the app overrides it. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is issued; the app overrides it. */
    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_NEW_TOKEN.equals(action)) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGING_EVENT.equals(action) || ACTION_RECEIVE.equals(action)) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
