/*
 * Activity that plays the first tutorial from the server's list inside a WebView. onCreate turns
 * on JavaScript, wires the play and close buttons, reads the "image" extra into playWhenLoaded and
 * requests the list. Playback starts through play() either when the list arrives with
 * playWhenLoaded set, or when play is tapped after videoUrl is known.
 */
package com.zalbetec.activities.youtube;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.util.AppServices;
import app.util.SoundPlayer;

/**
 * Plays the tutorial video of the game inside the app. The video is the first entry of the
 * server's tutorial list. With "image" true (the user tapped the video picture) it starts at once;
 * otherwise the play button starts it. Each play is reported to the server.
 */
public class YouTubeView extends ImmersiveAppActivity implements View.OnClickListener {

    private WebView videoView;
    private View playButton;
    private View closeButton;
    /**
     * Set from the intent extra, or by a play tap made before the list arrived. The list answer
     * checks it to start playback.
     */
    private boolean playWhenLoaded;
    private String tutorialId;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_view);

        videoView = (WebView) findViewById(R.id.wvVideo);
        // JavaScript is enabled before any page is loaded, so the video page can run its player.
        videoView.getSettings().setJavaScriptEnabled(true);
        playButton = findViewById(R.id.btnPlayVideo);
        closeButton = findViewById(R.id.btnCloseVideo);
        playButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        playWhenLoaded = getIntent().getBooleanExtra("image", false);
        retrieveTutorial();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == playButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
            // Before the link is known, the tap only records the wish; retrieveTutorial then plays
            // once the answer arrives.
            if (videoUrl != null) play();
            else playWhenLoaded = true;
        } else if (v.getId() == closeButton.getId()) {
            finish();
        }
    }

    /**
     * Hides the play button, loads the video URL in the WebView, and reports the play. Each call
     * reports once.
     */
    private void play() {
        playButton.setVisibility(View.GONE);
        videoView.loadUrl(videoUrl);
        sendClick();
    }

    /**
     * Clears the task and opens InitActivity with LOGOUT set when the server reports a session
     * error.
     */
    private void logout() {
        Intent intent = new Intent(getApplicationContext(), InitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("LOGOUT", true);
        startActivity(intent);
        finish();
    }

    private void retrieveTutorial() {
        String[] credentials = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getTutorialsUrl() + credentials[0] + "/" + credentials[1];
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        JSONArray tutorials = json.getJSONArray("tutorials");
                        // Only entry 0 is used. An empty list leaves videoUrl null, so play taps
                        // only set the flag.
                        if (tutorials.length() > 0) {
                            tutorialId = tutorials.getJSONObject(0).getString("tutorialID");
                            videoUrl = tutorials.getJSONObject(0).getString("url");
                            if (playWhenLoaded) play();
                        }
                    } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                        // Errors 1 to 3 log out. Other errors and failures are only logged, and
                        // the button stays waiting.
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

    // The play is only counted; the reply changes nothing here
    private void sendClick() {
        // Reuses the popup's static reporter, posting tutorialId for this play.
        TutorialVideoPopupActivity.sendClick(this, tutorialId);
    }
}
