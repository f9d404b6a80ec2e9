/*
 * Handles the server's answer to a game request and draws the game on the activity. onResponse
 * closes the loading dialog, then either caches and draws a fresh game, redraws the cached copy,
 * or sends the user back to log in on a session error. showGame and dismissLoading are static so
 * LocalGameDataTask can share them. showGame works out the opponent's sorted flag and the
 * first-turn flag from the game JSON and passes them to parseGame.
 */
package com.zalbetec.activities.strategoal;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;

import app.db.AppDatabase;
import app.util.CodeLabel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the game request: the game is kept under the cache key and drawn. An answer without
 * a game means the cached copy (whose hash went with the request) is still current.
 */
class GameResponseListener implements Response.Listener<String> {

    private StrategoalGameActivity activity;
    private AppDatabase preferences;
    private String cacheKey;
    private boolean selfTurn;

    GameResponseListener(StrategoalGameActivity activity, AppDatabase preferences, String cacheKey, boolean selfTurn) {
        this.activity = activity;
        this.preferences = preferences;
        this.cacheKey = cacheKey;
        this.selfTurn = selfTurn;
    }

    @Override
    public void onResponse(String response) {
        // The dialog is closed before parsing, so it goes away even when the answer is malformed
        // or carries an error.
        dismissLoading(activity);
        try {
            JSONObject json = new JSONObject(response);
            String error = json.getString("error");
            if (error.equals("0")) {
                if (json.has("game")) {
                    // The full answer is cached under cacheKey, with its String hashCode stored as
                    // the code.
                    preferences.saveCall(cacheKey, response.hashCode(), response);
                    showGame(activity, response, selfTurn);
                } else {
                    // If nothing is cached, nothing is drawn, though the loading dialog is already
                    // gone.
                    CodeLabel cached = preferences.getCall(cacheKey);
                    if (cached != null) {
                        showGame(activity, cached.getLabel(), selfTurn);
                    }
                }
            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                // Errors 1, 2 and 3 clear the task and restart at InitActivity with LOGOUT set.
                // Any other error code is ignored.
                Intent i = new Intent(activity.getApplicationContext(), com.zalbetec.activities.InitActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.putExtra("LOGOUT", true);
                activity.startActivity(i);
                activity.finish();
            }
        } catch (JSONException e) {
            Log.e("Duel", "Wrong game answer: " + e);
        }
    }

    /**
     * Draws a stored or received answer. The rival has sorted when its side's flag is set, and it
     * is the first turn while no turn was played.
     */
    static void showGame(StrategoalGameActivity activity, String data, boolean selfTurn) {
        // If parsing fails (for example, a cached answer with no "game"), the defaults hold:
        // opponent sorted, not the first turn. The game is still drawn with them.
        if (activity.isFinishing()) return;
        boolean opponentSorted = true, firstTurn = false;
        try {
            JSONObject game = new JSONObject(data).getJSONObject("game");
            String myId = new AppDatabase(activity).getUserIdAndToken()[0];
            JSONObject userOne = game.optJSONObject("userOne");
            // If my id matches userOne._id, the rival is user two and userTwoSorted is read;
            // otherwise userOneSorted is read. A missing flag counts as sorted. A missing
            // turnsPlayed counts as 0, so it is the first turn.
            boolean iAmUserOne = userOne != null && myId != null && myId.equals(userOne.optString("_id"));
            opponentSorted = game.optBoolean(iAmUserOne ? "userTwoSorted" : "userOneSorted", true);
            firstTurn = game.optInt("turnsPlayed", 0) == 0;
        } catch (JSONException e) {
        }
        activity.parseGame(data, selfTurn, opponentSorted, firstTurn);
    }

    /**
     * Any exception from dismissing, for example when the dialog's window is gone, is swallowed so
     * that drawing can go on.
     */
    static void dismissLoading(StrategoalGameActivity activity) {
        try {
            if (!activity.isFinishing() && activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }
}
