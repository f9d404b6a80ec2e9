/* Stand-in for the Twitter kit's session (see identity/TwitterLoginButton). */
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long userId;

    public TwitterSession(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
