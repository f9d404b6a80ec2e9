/*
 * Duel points page built on PointsHistoryFragment. Every display path goes through show, which
 * takes the offset from "pointsDuel" and hands the whole JSON to loadEntries. refreshPoints
 * replays the JSON stored under "duels", and reloadPoints posts to the games URL, stores a good
 * reply there and shows it. viewReady, true only between onCreateView and onDestroyView, keeps
 * data away from a page whose views are gone.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.activities.InitActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;
import app.util.CodeLabel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The duel points page: the points history of PointsHistoryFragment, filled from the duel list
 * data ("pointsDuel" and "duelPointsHistoric"), which the duel list keeps under "duels".
 */
public class PointsFragment extends PointsHistoryFragment {

    /**
     * A reply that arrives while this is false is not shown, but reloadPoints still stores it, so
     * the next onCreateView shows it from the database.
     */
    private boolean viewReady = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        viewReady = true;
        // Runs after super.onCreateView, so the history views exist before stored data is loaded
        // into them.
        refreshPoints();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewReady = false;
    }

    /**
     * Shows the stored duel data again.
     */
    public void refreshPoints() {
        FragmentActivity activity = getActivity();
        if (activity == null || !viewReady) return;

        // Nothing is shown when no call is stored or its JSON fails to parse.
        CodeLabel saved = new AppDatabase(activity).getCall("duels");
        if (saved != null && saved.getLabel() != null) {
            try {
                show(new JSONObject(saved.getLabel()));
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Empties the history and lets the next duel list load ask the server.
     */
    public void resetPoints() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // Stores a null date for the "duel_list" call; the stored "duels" data itself is kept.
        new AppDatabase(activity).saveUrlDate("duel_list", null);
        if (viewReady) {
            setOffset(0);
            // Offset 0 and an empty JSON object empty the history on screen.
            loadEntries(activity, new JSONObject());
        }
    }

    /**
     * Asks the server for the duel data (the duel list call) and shows its points.
     */
    public void reloadPoints() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        final AppDatabase db = new AppDatabase(activity);
        String[] userData = db.getUserIdAndToken();
        // User id and token, in that order, form the last two path segments.
        String url = AppUrls.getGamesPostUrl() + userData[0] + "/" + userData[1];

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString throws when "error" is missing, which the catch swallows,
                            // so nothing is shown.
                            String error = json.getString("error");
                            if (error.equals("0")) {
                                // Stored before it is shown, so a later refreshPoints can replay
                                // it even if the view is gone now.
                                db.saveCall("duels", 0, response);
                                show(json);
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                // Codes 1 to 3 log the user out. The activity is read again
                                // because the fragment may have been detached while the request
                                // ran.
                                FragmentActivity current = getActivity();
                                if (current == null) return;
                                Intent i = new Intent(current.getApplicationContext(), InitActivity.class);
                                // NEW_TASK with CLEAR_TASK drops the whole back stack, so back
                                // can't return to this screen; LOGOUT marks the reason for
                                // InitActivity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);
                                current.startActivity(i);
                                current.finish();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            // Network failures are ignored and the page keeps what it showed.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("hashCode", "null");
                return params;
            }
        };
        request.setShouldCache(false);
        // 60 s timeout with zero retries, so a slow server gets one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppServices.getInstance(activity).getService().add(request);
    }

    private void show(JSONObject json) {
        FragmentActivity activity = getActivity();
        if (activity == null || !viewReady) return;
        // A reply without "pointsDuel" shows the history with an offset of 0.
        setOffset(json.optInt("pointsDuel", 0));
        loadEntries(activity, json);
    }
}
