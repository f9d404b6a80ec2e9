/*
 * Popup that offers the tutorial video matching a code. onCreate reads the text and the video code
 * from the intent, wires the buttons and requests the tutorial list. The list answer fills
 * tutorialId and videoUrl. Watch works only once those are known: it plays the OK sound, reports
 * the click, opens the link with ACTION_VIEW and closes the popup. The static sendClick is also
 * used by YouTubeView to report plays.
 */
package com.zalbetec.activities.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;
import app.util.SoundPlayer;

/**
 * Popup that offers the tutorial video of one part of the game. The caller passes the text to show
 * ("text") and the code of the video ("searchedVideo", e.g. "#2"); the video's link comes from the
 * server's tutorial list. "Watch" reports the click and opens the video, "close" just closes.
 */
public class TutorialVideoPopupActivity extends ImmersiveAppActivity implements View.OnClickListener {

    /**
     * Background layout of the popup; tapping it closes the popup, like the close button.
     */
    private RelativeLayout rlTutorialVideo;
    private RelativeLayout btnWatch;
    private RelativeLayout btnClose;
    /**
     * Code asked for through the "searchedVideo" extra. If it is null, no entry ever matches.
     */
    private String searchedVideo;
    /**
     * tutorialId and videoUrl are set together from the same list entry, so a non-null videoUrl
     * means there is an id to report.
     */
    private String tutorialId;
    private String videoUrl;

    @Override
    public void onClick(View v) {
        if (v.getId() == btnWatch.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            // Until the list has arrived there is no link yet, so the tap does nothing.
            if (videoUrl != null) {
                // The click is queued before the viewer starts and before the popup finishes.
                sendClick();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
                finish();
            }
        } else if (v.getId() == btnClose.getId() || v.getId() == rlTutorialVideo.getId()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_video_popup);
        rlTutorialVideo = (RelativeLayout) findViewById(R.id.rlTutorialVideo);
        btnWatch = (RelativeLayout) findViewById(R.id.btnWatchTutorial);
        btnClose = (RelativeLayout) findViewById(R.id.btnCloseTutorial);
        TextView tvText = (TextView) findViewById(R.id.tvTutorialText);

        Intent intent = getIntent();
        searchedVideo = intent.getStringExtra("searchedVideo");
        String text = intent.getStringExtra("text");
        if (text != null) {
            tvText.setText(text);
        }
        rlTutorialVideo.setOnClickListener(this);
        btnWatch.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        // The request runs last, after the listeners are set, so a tap before the answer arrives
        // finds videoUrl still null.
        retrieveTutorial();
    }

    /**
     * Clears the task and restarts at InitActivity with LOGOUT set, used when the server reports
     * an expired session.
     */
    private void logout() {
        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("LOGOUT", true);
        startActivity(intent);
        finish();
    }

    // Reads the tutorial list and keeps the entry whose code is the one asked for
    private void retrieveTutorial() {
        String[] credentials = new AppDatabase(this).getUserIdAndToken();
        // The user id and token come from the local database and are appended as two path segments
        // after the tutorials URL.
        String url = AppUrls.getTutorialsUrl() + credentials[0] + "/" + credentials[1];
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        JSONArray tutorials = json.getJSONArray("tutorials");
                        // The loop has no break, so if several entries share the code, the last
                        // one wins. With no match, both fields stay null.
                        for (int i = 0; i < tutorials.length(); i++) {
                            JSONObject tutorial = tutorials.getJSONObject(i);
                            if (tutorial.getString("code").equals(searchedVideo)) {
                                tutorialId = tutorial.getString("tutorialID");
                                videoUrl = tutorial.getString("url");
                            }
                        }
                    } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        // Errors 1 to 3 log the user out. Other errors and network failures are
                        // only logged, so the watch button stays inert.
                        logout();
                    }
                } catch (JSONException e) {
                    Log.e("Tutorial", "Bad tutorial list");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Tutorial", "Tutorial list failed");
            }
        });
        request.setShouldCache(false);
        AppServices.getInstance(getApplicationContext()).getService().add(request);
    }

    // The click is only counted; the reply changes nothing here
    private void sendClick() {
        sendClick(this, tutorialId);
    }

    /** Counts a click on (or a play of) a tutorial video. */
    static void sendClick(Context context, final String clickedId) {
        String[] credentials = new AppDatabase(context).getUserIdAndToken();
        String url = AppUrls.getSendClickTutorialUrl() + credentials[0] + "/" + credentials[1];
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("tutorialID", clickedId);
                return params;
            }
        };
        request.setShouldCache(false);
        AppServices.getInstance(context.getApplicationContext()).getService().add(request);
    }
}
