package com.zalbetec.activities.popup;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * POST of the referral code a new user typed in FavoriteTeamPopupActivity, with the device id
 * the popup was started with.
 */
class ReferralRequest extends StringRequest {
    final FavoriteTeamPopupActivity activity;
    final String referral;

    ReferralRequest(FavoriteTeamPopupActivity activity, int method, String url, Response.Listener<String> listener,
                    Response.ErrorListener errorListener, String referral) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.referral = referral;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("referral", referral);
        // A popup started without DEVICE_ID sends no device id
        if (activity.deviceId != null) params.put("deviceID", activity.deviceId);
        return params;
    }
}
