package app.profile;

import android.content.Context;

import com.facebook.FacebookSdk;

import com.facebook.login.LoginManager;

public class FacebookSdkInitializer {


    /**
     * Initializes the Facebook SDK and logs out of Facebook.
     */
    public static void initializeSdks(Context context) {
        // The SDK is initialized before the log-out, so both happen on every call.
        FacebookSdk.sdkInitialize(context);
        LoginManager.getInstance().logOut();
    }
}
