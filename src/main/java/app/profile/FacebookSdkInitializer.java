package app.profile;

import android.content.Context;

import com.facebook.FacebookSdk;

import parseLineupsFallback.LineupsFallback;

public class FacebookSdkInitializer {


    /**
     * Initializes the Facebook SDK and resets the lineups fallback.
     */
    public static void initializeSdks(Context context) {
        // The SDK is initialized before the fallback is reset, so both happen on every call.
        FacebookSdk.sdkInitialize(context);
        LineupsFallback.getInstance().reset();
    }
}
