/* Stand-in for the Twitter kit's sign-in callback (see identity/TwitterLoginButton). */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
