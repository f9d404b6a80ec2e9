package com.zalbetec.activities.popup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.db.AppDatabase;

/**
 * The referral could not reach the server: the user is told and the popup stays open, so the
 * accept button can be pressed again.
 */
class ReferralErrorListener implements Response.ErrorListener {
    final FavoriteTeamPopupActivity activity;

    ReferralErrorListener(FavoriteTeamPopupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        new AppDatabase(activity.getApplicationContext()).showNoResponseError(activity);
    }
}
