package com.zalbetec.activities.strategoal;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalbetec.R;

/**
 * The game request failed: the loading dialog goes and the user is told there is no connection.
 */
class GameErrorListener implements Response.ErrorListener {

    private StrategoalGameActivity activity;

    GameErrorListener(StrategoalGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        GameResponseListener.dismissLoading(activity);
        if (!activity.isFinishing()) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
        }
    }
}
