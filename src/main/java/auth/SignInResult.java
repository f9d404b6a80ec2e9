/*
 * Pairs a Google sign-in account with the Status of the attempt and exposes the status through
 * Result. Both values are stored exactly as passed, with no null checks.
 */
package auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import api.client.Result;

public class SignInResult implements Result {
    private GoogleSignInAccount account;
    private Status status;

    public SignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return this.status;
    }

    public GoogleSignInAccount getAccount() { return this.account; }
}
