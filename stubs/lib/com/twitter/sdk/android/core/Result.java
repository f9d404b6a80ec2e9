/* Stand-in for the Twitter kit's sign-in result (see identity/TwitterLoginButton). */
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
