/*
 * Volley success listener for the referral-code request, tied to the FavoriteTeamPopupActivity
 * that sent it. It reads only the reply's "error" field and picks one of three outcomes: finish
 * the popup with a result, restart InitActivity in a fresh task flagged as a logout, or show a
 * toast and leave the popup open. It keeps no state apart from the activity it acts on.
 */
package com.zalbetec.activities.popup;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the referral code: "0" accepts it and closes the popup with RESULT_OK; a bad session
 * goes back to the init screen; any other code tells the user the code was not valid, so another
 * one can be typed.
 */
class ReferralResponseListener implements Response.Listener<String> {
    final FavoriteTeamPopupActivity activity;

    ReferralResponseListener(FavoriteTeamPopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        try {
            // getString throws JSONException when the reply has no "error" key, so a reply without
            // it ends up in the catch below and shows the same toast as a rejected code.
            String error = new JSONObject(response).getString("error");
            if (error.equals("0")) {
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                Intent intent = new Intent(activity.getApplicationContext(), InitActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so
                // the back button cannot return to this popup or to the screens behind it after
                // the logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LOGOUT", true);
                activity.startActivity(intent);
                activity.finish();
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.error_referral_not_valid, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON also leaves the popup open, so the user can try
            // again.
            Toast.makeText(activity.getApplicationContext(), R.string.error_referral_not_valid, Toast.LENGTH_SHORT).show();
        }
    }
}
