package app.auth;

import com.google.android.gms.common.api.Scope;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.gms.common.internal.IAccountAccessor;

import java.util.Set;

/**
 * Callbacks for the result of a sign-in request.
 */
public interface SignInCallbacks {

  /**
   * Invoked with the account information and the granted scopes.
   *
   * @param signInResponse Account information of the sign-in.
   */
  void onScopesGranted(IAccountAccessor signInResponse, Set<Scope> scopeSet);

  /**
   * Invoked when the sign-in did not succeed.
   *
   * @param result Result of the failed attempt.
   */
  void onConnectionFailed(ConnectionResult result);
}
