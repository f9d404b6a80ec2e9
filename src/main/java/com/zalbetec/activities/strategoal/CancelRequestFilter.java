package com.zalbetec.activities.strategoal;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Picks the requests the game screen owns (tagged with it), to cancel them when it closes.
 */
class CancelRequestFilter implements RequestQueue.RequestFilter {

    private StrategoalGameActivity activity;

    CancelRequestFilter(StrategoalGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean apply(Request<?> request) {
        return request.getTag() == activity;
    }
}
