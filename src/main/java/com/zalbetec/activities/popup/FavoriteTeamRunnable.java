/*
 * Posts the chosen team list to the user-config endpoint in one Volley request, then advances the
 * popup through nextStep on any answer or network error. Only a session error leaves the popup
 * another way, by restarting the app logged out. The same JSONArray text is both the form
 * parameter and, on success, the value written to AppDatabase.
 */
package com.zalbetec.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.activities.InitActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;

/**
 * Stores the team picked in FavoriteTeamPopupActivity as the user's favourite team, then moves on:
 * to the referral step when the popup asks for one, else the popup closes with RESULT_OK.
 */
class FavoriteTeamRunnable implements Runnable {
    final FavoriteTeamPopupActivity activity;
    final JSONArray favoriteTeamList;

    FavoriteTeamRunnable(FavoriteTeamPopupActivity activity, JSONArray favoriteTeamList) {
        this.activity = activity;
        this.favoriteTeamList = favoriteTeamList;
    }

    @Override
    public void run() {
        final AppDatabase db = new AppDatabase(activity.getApplicationContext());
        String[] ids = db.getUserIdAndToken();
        // The two values from getUserIdAndToken are appended as path segments: base + first + "/"
        // + second.
        String url = AppUrls.getSetUserConfigUrl() + ids[0] + "/" + ids[1];

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String error = new JSONObject(response).getString("error");
                    // Codes 1, 2 and 3 restart InitActivity in a fresh task with LOGOUT set and
                    // return before nextStep, so the finished popup is not touched again.
                    if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        Intent intent = new Intent(activity.getApplicationContext(), InitActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("LOGOUT", true);
                        activity.startActivity(intent);
                        activity.finish();
                        return;
                    }
                    // Only a "0" answer stores the list locally; any other code still reaches
                    // nextStep without saving.
                    if (error.equals("0")) {
                        db.saveCall("favoriteTeam", 0, favoriteTeamList.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also reached after a parse failure, so a malformed answer never leaves the user
                // on the team screen.
                nextStep();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The favourite team can still be set later from the profile
                nextStep();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("favoriteTeamList", favoriteTeamList.toString());
                return params;
            }
        };
        // No cached response, a 120-second timeout and zero retries, so the config is posted a
        // single time.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1));
        AppServices.getInstance(activity.getApplicationContext()).getService().add(request);
    }

    /**
     * Either swaps the team panel for the referral panel inside the same popup, or ends it with
     * RESULT_OK and an empty data Intent.
     */
    private void nextStep() {
        if (activity.referralNeeded) {
            activity.teamSelectionLayout.setVisibility(View.GONE);
            activity.referralLayout.setVisibility(View.VISIBLE);
        } else {
            activity.setResult(Activity.RESULT_OK, new Intent());
            activity.finish();
        }
    }
}
