package com.zalbetec.activities.strategoal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for one game: gameID, and hashCode of the cached copy ("null" when there is none).
 */
class GameRequest extends StringRequest {

    private String gameId;
    private Integer hash;

    GameRequest(StrategoalGameActivity activity, int method, String url, Response.Listener<String> listener,
                Response.ErrorListener errorListener, String gameId, Integer hash) {
        super(method, url, listener, errorListener);
        this.gameId = gameId;
        this.hash = hash;
        // Owned by the game screen, which cancels its requests by this tag.
        setTag(activity);
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("gameID", gameId);
        params.put("hashCode", hash != null ? Integer.toString(hash) : "null");
        return params;
    }
}
