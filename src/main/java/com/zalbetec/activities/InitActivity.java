/*
 * Signs the user in and hands over to MainActivity. onCreate takes one of three paths: a LOGOUT
 * extra wipes the stored login and shows the form, a stored session on the FINISHED path re-sends
 * its id and token behind a splash, and every other start builds the sign-in form with its e-mail,
 * Facebook and Twitter ways. Every way ends in sendLogin, whose reply goes to onLoginReply.
 * onLoginReply stores the account and either opens MainActivity or starts the privacy or
 * favourite-team popup. Those popups come back through onActivityResult, which then opens
 * MainActivity. The database, the Volley queue and the loading dialog are shared by all these
 * steps.
 */
package com.zalbetec.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import com.zalbetec.R;
import com.zalbetec.activities.popup.behaviour.PrivacyPolicyActivity;
import com.zalbetec.activities.popup.FavoriteTeamPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.utilities.customlayouts.CustomTwitterButton;
import com.zalbetec.utilities.customlayouts.HideNavigationEditText;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.profile.FacebookSdkInitializer;
import app.util.AppConstants;
import app.util.AppServices;
import app.util.BanNavigator;
import app.util.CodeLabel;

/**
 * Sign-in screen and root of every fresh task. With LOGOUT the stored login is dropped first;
 * with a stored session (FINISHED = "true") the user is signed in again without being asked;
 * otherwise the sign-in ways are shown: e-mail and password, Facebook and Twitter.
 */
public class InitActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult matches; every result is also passed to the Facebook
     * CallbackManager, so these codes sit next to the SDK's own.
     */
    private static final int UPDATE_REQUEST = 7;
    private static final int PRIVACY_REQUEST = 9;
    private static final int FAVORITE_TEAM_REQUEST = 8;

    private AppDatabase db;
    private RequestQueue queue;
    private LoadingDialog dialog;

    private HideNavigationEditText emailText;
    private HideNavigationEditText passwordText;
    private TextView messageText;

    private CallbackManager facebookCallbacks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new AppDatabase(getApplicationContext());
        queue = AppServices.getInstance(this).getService();
        // Kept in a static field of MainActivity; it travels as deviceID in each sign-in POST and
        // as DEVICE_ID to the favourite-team popup.
        MainActivity.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Intent intent = getIntent();
        // This branch does not return, so after the wipe it falls through to showSignIn below.
        if (intent.getBooleanExtra("LOGOUT", false)) {
            // The server refused the session: nothing of it is kept.
            db.clearUserLogin();
            MainActivity.currentUserId = null;
        }
        else if ("true".equals(intent.getStringExtra("FINISHED")) && db.isUserLoggedIn()) {
            // A stored session signs in again with its id and token, showing only the splash.
            setContentView(R.layout.activity_z_splash);
            String[] ids = db.getUserIdAndToken();
            // The URL is the login URL followed by "<id>/<token>"; params is null, so sendLogin
            // makes a GET with no loading dialog. A negative stored LAST_LOGIN value falls back to
            // the first SocialNetwork constant.
            sendLogin(AppUrls.getLoginUrl() + ids[0] + "/" + ids[1], null,
                    AppConstants.SocialNetwork.values()[Math.max(0, db.getTrick("LAST_LOGIN"))],
                    intent.getStringExtra("FACEBOOK_ID"));
            return;
        }
        showSignIn();
    }

    /**
     * Can run more than once (after a rejected privacy policy, error codes 1 to 3, or a message on
     * the splash). Each run inflates the layout again, finds the views again and registers fresh
     * Facebook and Twitter callbacks, replacing facebookCallbacks.
     */
    private void showSignIn() {
        // Nobody is signed in here, so the social SDKs start from a signed-out state too.
        FacebookSdkInitializer.initializeSdks(getApplicationContext());
        setContentView(R.layout.activity_z_init);
        // The version check runs only where the form is shown; a stored session that signs in from
        // the splash skips it.
        checkVersion();
        emailText = (HideNavigationEditText) findViewById(R.id.etEmail);
        passwordText = (HideNavigationEditText) findViewById(R.id.etPassword);
        messageText = (TextView) findViewById(R.id.tvLoginMessage);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.tvForgotPassword).setOnClickListener(this);
        findViewById(R.id.btnFacebook).setOnClickListener(this);

        // The e-mail of the last e-mail sign-in is kept across log-outs.
        CodeLabel lastEmail = db.getCall("emailLogin");
        if (lastEmail != null)
            emailText.setText(lastEmail.getLabel());

        // onActivityResult hands results to this manager; without it the Facebook callback below
        // would never fire.
        facebookCallbacks = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Map<String, String> params = new HashMap<>();
                params.put("facebookID", result.getAccessToken().getUserId());
                params.put("accessToken", result.getAccessToken().getToken());
                sendLogin(AppUrls.getLoginUrl(), params, AppConstants.SocialNetwork.Facebook,
                        result.getAccessToken().getUserId());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                showMessage(R.string.init_error_social);
            }
        });

        ((CustomTwitterButton) findViewById(R.id.btnTwitter)).setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Map<String, String> params = new HashMap<>();
                params.put("twitterID", Long.toString(result.data.getUserId()));
                // No social id is stored for Twitter, and the user id is sent only as twitterID.
                sendLogin(AppUrls.getLoginUrl(), params, AppConstants.SocialNetwork.Twitter, "");
            }

            @Override
            public void failure(TwitterException exception) {
                showMessage(R.string.init_error_social);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The e-mail is read first but checked only for the other buttons. Facebook skips the
        // checks, and the password is sent as typed, even when empty.
        String email = emailText.getText().toString().trim();
        int id = v.getId();
        if (id == R.id.btnFacebook) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        }
        else if (email.equals("")) {
            showMessage(R.string.error_no_email);
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showMessage(R.string.error_email_not_valid);
        }
        else if (id == R.id.tvForgotPassword) {
            sendForgotPassword(email);
        }
        else {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", passwordText.getText().toString());
            sendLogin(AppUrls.getLoginUrl(), params, AppConstants.SocialNetwork.Email, "");
        }
    }

    /**
     * Asks the server whether this version is still served; when it is not, the update dialog
     * offers the store page.
     */
    private void checkVersion() {
        String url;
        try {
            // The installed versionCode is added to the check URL; for versionCode 42 it ends in
            // "42". Without package info no check is made.
            url = AppUrls.getCheckVersionUrl() + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        queue.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only "update" equal to "1" opens the dialog. A reply that cannot be parsed,
                    // like a network failure (the error listener is null), ends quietly.
                    if (!new JSONObject(response).optString("update").equals("1"))
                        return;
                } catch (JSONException e) {
                    return;
                }
                Intent intent = new Intent(InitActivity.this, ConfirmDialogActivity.class);
                intent.putExtra("TEXT", getString(R.string.init_update_app));
                intent.putExtra("UPDATE_APP", true);
                startActivityForResult(intent, UPDATE_REQUEST);
            }
        }, null));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // These checks are not chained with else, so each request code is tested on its own. A
        // privacy result other than 1 drops the fresh login and shows the form again.
        if (requestCode == PRIVACY_REQUEST) {
            // 1 accepted: kept on this device, the game goes on; -1 rejected: nobody stays signed in.
            if (resultCode == 1) {
                db.saveCall("PRIVACY_ACCEPTED", 0, "1");
                openMain();
            } else {
                db.clearUserLogin();
                showSignIn();
            }
        }
        if (requestCode == FAVORITE_TEAM_REQUEST)
            openMain();
        // -1 is Activity.RESULT_OK, the confirm dialog's accept; it opens this package's page in
        // the store app.
        if (requestCode == UPDATE_REQUEST && resultCode == -1)
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        // Null on the stored-session path, where showSignIn never ran.
        if (facebookCallbacks != null)
            facebookCallbacks.onActivityResult(requestCode, resultCode, data);
    }

    private void showMessage(int stringId) {
        // On the splash path the form was never built; building it first gives the message a view,
        // so a failure there leaves the user on the sign-in form.
        if (messageText == null) {
            showSignIn();
        }
        messageText.setText(stringId);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Signs in: with params it is a POST of a sign-in way, without them the stored session's
     * GET. The language and device travel with both.
     */
    private void sendLogin(String url, final Map<String, String> params,
                           final AppConstants.SocialNetwork network, final String socialId) {
        final String language = db.getLanguage();
        // Only a sign-in way passes params. They get the network code, language and device, and a
        // loading dialog is shown that both listeners close.
        if (params != null) {
            params.put("socialNetwork", Integer.toString(network.code));
            params.put("language", language);
            params.put("deviceID", String.valueOf(MainActivity.deviceId));
            dialog = new LoadingDialog(this);
            dialog.show();
        }
        StringRequest request = new StringRequest(params != null ? Request.Method.POST : Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissDialog();
                        try {
                            // Only the e-mail way puts an "email" key in params, so only it passes
                            // an address for onLoginReply to keep as emailLogin.
                            onLoginReply(new JSONObject(response), network, socialId, language,
                                    params == null ? null : params.get("email"));
                        } catch (JSONException e) {
                            Log.e("InitActivity", "Bad login reply", e);
                            showMessage(R.string.error_no_response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissDialog();
                        db.showNoResponseError(getApplicationContext());
                        // A stored session goes on offline with what it has.
                        if (params == null)
                            openMain();
                        else
                            showMessage(R.string.error_no_response);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // The GET of a stored session has no params; an empty map keeps getParams from
                // returning null.
                return params != null ? params : new HashMap<String, String>();
            }
        };
        queue.add(request);
    }

    private void onLoginReply(JSONObject reply, AppConstants.SocialNetwork network, String socialId,
                              String language, String email) throws JSONException {
        // getString throws when "error" is missing; onResponse catches that and shows the
        // no-response message.
        String error = reply.getString("error");
        // Ban codes are handled first; when BanNavigator takes the code, nothing here runs.
        if (BanNavigator.handleBanCode(this, error))
            return;
        switch (error) {
            case "0":
                break;
            case "1":
            case "2":
            case "3":
                // The stored session is no longer valid.
                db.clearUserLogin();
                showSignIn();
                return;
            case "4":
                // Code "4" clears only the password field and keeps the e-mail for another try.
                passwordText.setText("");
                showMessage(R.string.init_error_password);
                return;
            // Any other code not handled above is shown as an e-mail error and stores nothing.
            default:
                showMessage(R.string.init_error_email);
                return;
        }
        String userId = reply.getString("id");
        // saveUserLogin only inserts, so the old row goes first; the language is stored per user.
        db.clearUserLogin();
        db.saveUserLogin(userId, socialId == null ? "" : socialId, reply.getString("token"),
                reply.getString("nick"), reply.getString("points"), reply.getString("coins"),
                reply.getString("allowFacebookProfile"), reply.getString("allowMessages"),
                reply.getString("allowWinks"), reply.getString("notifOthers"),
                reply.getString("notifPartidos"), reply.getString("notifPorras"),
                reply.getString("notifChats"), reply.getString("notifLineups"));
        // Saved after saveUserLogin, because the row it belongs to was just written.
        db.saveLanguage(language);
        if (reply.has("avatar"))
            db.saveAvatar(reply.getJSONObject("avatar").toString());
        if (reply.has("email"))
            db.saveCall("email", 0, reply.getString("email"));
        if (email != null)
            db.saveCall("emailLogin", 0, email);
        // The network is kept twice: by name, and by code in LAST_LOGIN. onCreate reads the code
        // back to pick the network when a stored session signs in again. For example, a Twitter
        // sign-in stores Twitter's code, and the next FINISHED start re-sends it.
        db.saveCall("LAST_LOGIN_PERMANENT", 0, network.name());
        db.saveTrickCount(network.code, "LAST_LOGIN");
        // The new-user mark is keyed by the user id, for example "<id>_NEW_USER".
        if (reply.optBoolean("newUser"))
            db.saveTrickCount(1, userId + "_NEW_USER");
        // Set before any popup starts, so MainActivity and the popups see the signed-in user.
        MainActivity.currentUserId = userId;
        // A missing privacyAccepted counts as accepted, and an acceptance saved on this device
        // skips the policy. The policy comes before the favourite team: its accept path in
        // onActivityResult opens MainActivity directly, without the team popup.
        if (!reply.optBoolean("privacyAccepted", true) && db.getCall("PRIVACY_ACCEPTED") == null) {
            startActivityForResult(new Intent(this, PrivacyPolicyActivity.class), PRIVACY_REQUEST);
            return;
        }
        if (reply.optBoolean("newUser")) {
            // A new account picks its favourite team (and may give a referral code) first.
            Intent intent = new Intent(this, FavoriteTeamPopupActivity.class);
            intent.putExtra("DEVICE_ID", MainActivity.deviceId);
            intent.putExtra("REFERRAL_NEEDED", reply.optBoolean("referralNeeded"));
            startActivityForResult(intent, FAVORITE_TEAM_REQUEST);
            return;
        }
        openMain();
    }

    private void sendForgotPassword(final String email) {
        StringRequest request = new StringRequest(Request.Method.POST, AppUrls.getForgotPasswordUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // "error" equal to "0" means the mail was sent; any other code is
                            // shown as an e-mail error.
                            boolean sent = new JSONObject(response).getString("error").equals("0");
                            showMessage(sent ? R.string.init_password_sent : R.string.init_error_email);
                        } catch (JSONException e) {
                            showMessage(R.string.error_no_response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showMessage(R.string.error_no_response);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };
        queue.add(request);
    }

    private void dismissDialog() {
        // Null when no sign-in way ran in this activity, as on the stored-session path.
        if (dialog != null)
            dialog.dismiss();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task makes MainActivity the only screen, so Back cannot return to sign-in;
        // finish() ends this activity too.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
