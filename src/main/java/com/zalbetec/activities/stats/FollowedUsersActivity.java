package com.zalbetec.activities.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.FriendSearchActivity;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import com.zalbetec.utilities.customlayouts.LoadingDialog;

import adapters.FollowersAdapter;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.matches2.TeamInfo;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users the current user follows, each with the wins, losses and draws of the porras they
 * played against them. A tap opens the user's popup, a tap on the avatar the user's stats, and a
 * long press asks whether to stop following the user; the follow button picks a user to follow.
 */
public class FollowedUsersActivity extends ImmersiveAppActivity implements View.OnClickListener {

    private Button backButton;
    private RelativeLayout followButton;
    private ListView followersListView;
    private RelativeLayout noDataLayout;
    private ArrayList<TeamInfo> followers;
    private FollowersAdapter adapter;
    private LoadingDialog loadingDialog;
    private RequestQueue requestQueue;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followed_users);

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        followButton = (RelativeLayout) findViewById(R.id.btnFollowUser);
        followButton.setOnClickListener(this);
        noDataLayout = (RelativeLayout) findViewById(R.id.rlNoData);
        noDataLayout.setVisibility(View.GONE);

        followersListView = (ListView) findViewById(R.id.lvFollowers);
        followers = new ArrayList<>();
        adapter = new FollowersAdapter(this, followers);
        followersListView.setAdapter(adapter);

        loadingDialog = new LoadingDialog(this);
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        loadFollowedUsers();
    }

    private void dismissLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Session errors ("1", "2", "3") send the user back to the start with LOGOUT. Returns true when
     * that happened.
     */
    private boolean checkSession(String error) {
        if (error.equals("1") || error.equals("2") || error.equals("3")) {
            Intent i = new Intent(getApplicationContext(), InitActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("LOGOUT", true);
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }

    private void loadFollowedUsers() {
        if (loading)
            return;
        loading = true;
        String[] u = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getFollowedUsersUrl() + u[0] + "/" + u[1];
        loadingDialog.show();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading = false;
                dismissLoading();
                try {
                    JSONObject json = new JSONObject(response);
                    String error = json.getString("error");
                    if (error.equals("0")) {
                        parseFollowedUsers(json);
                    } else {
                        checkSession(error);
                    }
                } catch (JSONException e) {
                    Log.e("FollowedUsers", "Bad response: " + e);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;
                dismissLoading();
            }
        };
        StringRequest req = new StringRequest(Request.Method.POST, url, listener, errorListener);
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        requestQueue.add(req);
    }

    /**
     * Reads "followedUsers": each entry has "userID", "nick", "numPorras" and the "wins", "loses"
     * and "draws" against the current user. The bars are scaled to the largest count.
     */
    private void parseFollowedUsers(JSONObject json) throws JSONException {
        followers.clear();
        JSONArray users = json.getJSONArray("followedUsers");
        int max = 0;
        for (int i = 0; i < users.length(); i++) {
            JSONObject item = users.getJSONObject(i);
            TeamInfo info = new TeamInfo();
            String userId = item.getString("userID");
            info.setName(userId);
            info.setCode(item.getString("nick"));
            info.setRank(item.optInt("numPorras", 0));
            info.setUrl(item.optString("avatar", null));
            // The adapter draws played as wins, lost as losses and won as draws.
            int wins = item.optInt("wins", 0);
            int loses = item.optInt("loses", 0);
            int draws = item.optInt("draws", 0);
            for (int k = 0; k < wins; k++)
                info.incrementPlayed();
            for (int k = 0; k < loses; k++)
                info.incrementLost();
            for (int k = 0; k < draws; k++)
                info.incrementWon();
            max = Math.max(max, Math.max(wins, Math.max(loses, draws)));
            Bitmap cached = MainActivity.getCachedBitmap(userId);
            if (cached != null)
                info.setImage(cached);
            followers.add(info);
        }
        adapter.setBarScale(true, max);
        noDataLayout.setVisibility(followers.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts or stops following the user; the list reloads once the server confirms.
     */
    private void follow(final String followedId, final boolean follow) {
        String[] u = new AppDatabase(this).getUserIdAndToken();
        String url = AppUrls.getFollowUserUrl() + u[0] + "/" + u[1];
        loadingDialog.show();
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dismissLoading();
                try {
                    String error = new JSONObject(response).getString("error");
                    if (error.equals("0")) {
                        loadFollowedUsers();
                    } else {
                        checkSession(error);
                    }
                } catch (JSONException e) {
                    Log.e("FollowedUsers", "Bad response: " + e);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissLoading();
            }
        };
        StringRequest req = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userID", followedId);
                params.put("follow", Boolean.toString(follow));
                return params;
            }
        };
        req.setShouldCache(false);
        req.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0F));
        requestQueue.add(req);
    }

    public void openParticipantPopup(TeamInfo follower) {
        Intent intent = new Intent(this, ParticipantPopupActivity.class);
        intent.putExtra("id", follower.getName());
        intent.putExtra("nick", follower.getCode());
        startActivity(intent);
    }

    /**
     * The avatar opens the followed user's hit stats.
     */
    public void onAvatarClick(TeamInfo follower) {
        SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
        Intent intent = new Intent(this, StatsActivity.class);
        intent.putExtra("userID", follower.getName());
        intent.putExtra("nick", follower.getCode());
        startActivity(intent);
    }

    /**
     * Called by AvatarBackground when a follower's avatar has been drawn.
     */
    public void onAvatarLoaded(final TeamInfo follower, final Bitmap avatar, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                follower.setImage(avatar);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 59 is the delete confirmation the adapter opens on a long press; 1 means accepted.
        if (requestCode == 59) {
            String pending = adapter.getPendingUserId();
            adapter.setPendingUserId(null);
            if (resultCode == 1 && pending != null) {
                follow(pending, false);
            }
        }
        // 58: the user picked in FriendSearchActivity (followers mode), to be followed.
        if (requestCode == 58 && resultCode == 58 && data != null) {
            follow(data.getStringExtra("userID"), true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            onBackPressed();
        } else if (v.getId() == followButton.getId()) {
            SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
            Intent intent = new Intent(this, FriendSearchActivity.class);
            intent.putExtra("CODE", "PARTICIPANT_ID");
            intent.putExtra("followers", true);
            startActivityForResult(intent, 58);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
            requestQueue.stop();
            requestQueue = null;
        }
    }

    /**
     * PorrasAdapter's tap on either side of a porra row: both sides carry the same fixture, so
     * both open its details.
     */
    public void showMatchDetails(app.matches2.Match side) {
        openMatchDetails(side);
    }

    /**
     * PorrasAdapter's tap on a porra row: the fixture in MatchesTeamDetailsActivity, built from
     * the row's teams (crest ids and names), final score (wins and losses), goals (events),
     * league (stage) and date.
     */
    public void openMatchDetails(app.matches2.Match match) {
        SoundPlayer.playSound(getApplicationContext(), R.raw.boton_tipo_1);
        JSONObject json = new JSONObject();
        try {
            json.put("date", match.getDate() == null ? "" : app.util.DateUtils2.truncateMillis(match.getDate()));
            json.put("localID", match.getCrestId());
            json.put("visitorID", match.getSecondaryCrestId());
            json.put("localName", match.getCrestImage());
            json.put("visitorName", match.getSecondaryCrestImage());
            json.put("score", match.getWins() + "-" + match.getLosses());
            json.put("categoryID", match.getStage());
            json.put("goals", match.getEvents());
        } catch (JSONException e) {
            Log.e("FollowedUsers", "Bad match: " + e);
        }
        Intent intent = new Intent(this, com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity.class);
        intent.putExtra("match", json.toString());
        startActivity(intent);
    }
}
