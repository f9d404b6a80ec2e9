/*
 * Reacts to a refreshed Firebase instance ID token by fetching the current token and writing it
 * twice to the Android log, once at error level and once at debug level.
 */
package com.zalbetec.notifications;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Handle new ID created.
 *
 */
public class FirebaseIDListenerService extends FirebaseInstanceIdService {
     @Override public void onTokenRefresh() {
         // Get updated InstanceID token.
         String refreshedToken = FirebaseInstanceId.getInstance().getToken();
         Log.e("FirebaseIDListener", "Refreshed token: " + refreshedToken);
         logToken(refreshedToken);
     }

    private void logToken(String registrationToken) {
        // String.valueOf turns a null token into the text null.
        Log.d("TOKEN ", String.valueOf(registrationToken));
    }
}
