/* Stand-in for the Twitter kit's error (see identity/TwitterLoginButton). */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
