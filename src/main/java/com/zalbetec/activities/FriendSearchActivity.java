/*
 * Lets the user look up other users by nick and shows the matches in a grid, from which a chat can
 * be opened or a user returned to the caller. Edits of three or more characters go through
 * scheduleSearch, which debounces them onto searchRunnable; that runnable posts the query with the
 * stored user id and token to the search URL through Volley. The response listener refills the
 * shared results list that FriendSearchAdapter displays, and server codes 1 to 3 send the app to
 * InitActivity with a logout flag. applyUserUpdate and onUserLoaded count down pendingRequests and
 * refresh the grid when it reaches zero. The intent extras CODE and followers decide whether the
 * name field is shown and which selection mode the adapter uses.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.common.AvatarNoNick;
import com.zalbetec.utilities.GoalApplication;
import com.zalbetec.utilities.customlayouts.GoalBaseActivity;

import app.adapter.FriendSearchAdapter;
import app.anim.AnimationHelper;
import app.limits.AppUrls;
import app.db.AppDatabase;
import app.model.Avatar2;
import app.model.Team;
import app.util.AppServices;
import app.util.BitmapUtils;
import app.util.ImmersiveMode;
import app.util.SoundPlayer;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendSearchActivity extends GoalBaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private TextView notSearchingText;
    private RelativeLayout notSearchingLayout;
    private RelativeLayout noFriendsLayout;
    private RelativeLayout resultsLayout;
    private LinearLayout searchNameLayout;
    private Button btnBack;
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * True only when CODE is PARTICIPANT_ID; onResume then focuses the name field and opens the
     * keyboard.
     */
    private boolean participantSearch;
    /**
     * Read from the followers extra and passed to the adapter as its selection mode.
     */
    private boolean followersOnly = false;
    /**
     * Counts result entries still waiting for details, and the grid is refreshed when a decrement
     * brings it to zero. Example: 3 users listed with one unreadable leaves 2, and two later
     * onUserLoaded calls reach zero.
     */
    private AtomicInteger pendingRequests;

    /**
     * The same list instance the adapter was built with, so it is cleared and refilled in place
     * and then followed by notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Team> results;
    private FriendSearchAdapter adapter;
    private GridView resultsGrid;
    private AvatarNoNick avatarNoFriends;
    /**
     * Filled through cacheBitmap, but the search reads it by nick, so an entry only matches when
     * it was stored under that nick.
     */
    private HashMap<String, Bitmap> bitmapCache;
    /**
     * Looked up by user id in applyUserUpdate; an id with no entry makes that call do nothing.
     */
    private HashMap<String, Team> userCache;

    /**
     * Latest query from scheduleSearch, read when searchRunnable fires and again when matching
     * nicks in large results.
     */
    private String searchQuery = "";
    private Handler searchHandler = new Handler();
    /**
     * Reads searchQuery when it runs, not when it is posted, so the request carries the newest
     * text. The URL is the search URL followed by the user id, a slash and the token.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            notSearchingLayout.setVisibility(View.GONE);

            HashMap<String, String> params = new HashMap<>();
            params.put("nick", searchQuery);
            String[] user = new AppDatabase(getApplicationContext()).getUserIdAndToken();
            String url_caronte = AppUrls.getSearchUrl() + user[0] + "/" + user[1];

            requestUserSearch(url_caronte, params);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        pendingRequests = new AtomicInteger(0);
        userCache = new HashMap<>();

        searchInput = findViewById(R.id.etNameSearch);
        notSearchingText = findViewById(R.id.tvNotSearching);
        notSearchingLayout = findViewById(R.id.rlNotSearching);
        btnBack = findViewById(R.id.btnBack);
        avatarNoFriends = findViewById(R.id.imAvatarNoFriendsFb);
        noFriendsLayout = findViewById(R.id.rlNoFriendsFb);
        searchNameLayout = findViewById(R.id.lySearchName);
        noFriendsLayout.setVisibility(View.GONE);
        // Pixel sizes of a 150 by 180 dp thumbnail; at density 2.0 they come to 300 and 360.
        thumbnailWidth = (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        thumbnailHeight = (int)android.util.TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());

        ImageView bgImage = findViewById(R.id.imBg);
        Resources res = getResources();
        Bitmap bg = BitmapUtils.decodeBitmap(res, R.drawable.main_bg_green_circle_to_black_from_top);
        Drawable img = new BitmapDrawable(res,bg);

        // Red becomes 0, green stays, blue becomes R+G+B clamped to 255, and alpha stays; a pixel
        // (100,150,50) turns into (0,150,255).
        ColorMatrix matrix = new ColorMatrix(
                new float[]{
                        0, 0, 0, 0, 0,
                        0, 1, 0, 0, 0,
                        1, 1, 1, 0, 0,
                        0, 0, 0, 1, 0
                }
        );

        img.setColorFilter(new ColorMatrixColorFilter(matrix));
        bgImage.setBackground(img);

        resultsGrid = findViewById(R.id.lvFriendSearch);
        resultsLayout = findViewById(R.id.rlFriendSearchList);
        btnBack.setOnClickListener(this);

        // FACEBOOK_ID hides the name row and leaves participantSearch false; PARTICIPANT_ID sets
        // it; any other value keeps the defaults.
        String listType = getIntent().getStringExtra("CODE");
        followersOnly = getIntent().getBooleanExtra("followers", false);
        if (listType.equals("FACEBOOK_ID")){
            participantSearch = false;
            searchNameLayout.setVisibility(View.GONE);
        }
        else if (listType.equals("PARTICIPANT_ID")){
            participantSearch = true;
        }
        bitmapCache = new HashMap<>();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                // Three characters is the minimum: "ab" cancels any pending search, empties the
                // grid and shows the not-enough-characters hint, while "abc" schedules a search.
                if (query.length() >= 3){
                    scheduleSearch(query);
                }
                else{
                    searchHandler.removeCallbacks(searchRunnable);
                    results.clear();
                    adapter.notifyDataSetChanged();
                    notSearchingLayout.setVisibility(View.VISIBLE);
                    notSearchingText.setText(getString(R.string.participateSearchNotEnoughChars));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The listener above only fires on later edits, by which time this list and the adapter
        // exist.
        results = new ArrayList<>();
        adapter = new FriendSearchAdapter(this, results);
        adapter.setSelectionMode(followersOnly);
        resultsGrid.setAdapter(adapter);
        setupIllustration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Only for participant search; focus and the implicit keyboard request run 50 ms later
        // instead of inside onResume.
        if (participantSearch){
            Handler h=new Handler();
            h.postDelayed(new Runnable(){
                @Override
                public void run(){
                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);
        }
        // Re-applied on every resume.
        ImmersiveMode.enable(getWindow());
    }

    // Debounces the search: only the last query typed within 1.5 s is sent
    private void scheduleSearch(String query) {
        // Stored before posting so the delayed runnable reads it.
        searchQuery = query;

        // Both fields are set at declaration, so this normally cancels the earlier post: typing
        // "abc" then "abcd" within 1.5 s sends a single request, for "abcd".
        if (searchHandler != null && searchRunnable != null) {
            searchHandler.removeCallbacks(searchRunnable);
        } else {
            searchHandler = new Handler();
        }

        searchHandler.postDelayed(searchRunnable, 1500);
    }

    private void requestUserSearch(String reqUrl, final HashMap<String, String> params){
        RequestQueue mRequestQueue = AppServices.getInstance(getApplicationContext()).getService();

        Response.Listener<String> callback = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject j = new JSONObject(response);
                    // getString throws when the key is missing, which lands in the catch at the
                    // end and shows the toast.
                    String error = j.getString("error");
                    if (!error.equals("0")) {
                        // Codes 1, 2 and 3 log out: InitActivity starts with LOGOUT and flags that
                        // clear the task, and this screen finishes. The single | evaluates all
                        // three comparisons but gives the same result as ||.
                        if ((error.equals("1")) | (error.equals("2")) | (error.equals("3"))) {
                            Intent i = new Intent(getApplicationContext(), InitActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.putExtra("LOGOUT", true);
                            startActivity(i);
                            finish();
                        }
                        else if (error.equals("4")) {
                            results.clear();
                            adapter.notifyDataSetChanged();
                            notSearchingLayout.setVisibility(View.VISIBLE);
                            notSearchingText.setText(getString(R.string.participateSearchNotFound));
                        }
                    }
                    else {
                        // The value is discarded, but a missing key still throws into the catch
                        // below.
                        j.getString("message_es");
                        JSONArray users = j.getJSONArray("users");
                        int userCount = users.length();

                        // An empty user list hides the grid and shows the not-self text.
                        if (userCount == 0) {
                            resultsGrid.setVisibility(View.GONE);
                            notSearchingLayout.setVisibility(View.VISIBLE);
                            notSearchingText.setText(getString(R.string.participateSearchNotSelf));
                        }
                        else if (userCount > 0) {
                            // Under 20 users each one is listed; the counter starts at the user
                            // count and each unreadable entry takes one off.
                            if (userCount < 20) {
                                pendingRequests.set(userCount);
                                results.clear();
                                for (int i = 0; i < userCount; i++) {
                                    try {
                                        final JSONObject u = (JSONObject) users.get(i);
                                        final String nick = u.getString("nick");
                                        final Bitmap shield = bitmapCache.get(nick);

                                        JSONObject a;
                                        // A missing avatar falls back to a default Avatar2
                                        // serialised to JSON instead of dropping the user.
                                        try {
                                            a = u.getJSONObject("avatar");
                                        } catch (JSONException e) {
                                            a = new Avatar2().toJson();
                                        }
                                        final JSONObject av = a;
                                        final String uId = u.getString("userID");
                                        // enabledChats defaults to true and blocked to false when
                                        // absent; blocked is stored as the team's favourite flag.
                                        boolean enabledChat = true;
                                        try {
                                            enabledChat = u.getBoolean("enabledChats");
                                        } catch (JSONException e) {
                                        }
                                        boolean favourite = false;
                                        try {
                                            favourite = u.getBoolean("blocked");
                                        }
                                        catch (JSONException e){
                                        }
                                        final Team team = new Team(nick, "", uId, "", false, av, shield, null, null);
                                        team.setActive(enabledChat);
                                        team.setFavourite(favourite);
                                        // The logo comes from MainActivity's static cache keyed by
                                        // user id, not from bitmapCache.
                                        final Bitmap bmp = MainActivity.getCachedBitmap(uId);
                                        if (bmp != null) {
                                            team.setLogo(bmp);
                                        }
                                        results.add(team);
                                    } catch (Exception e) {
                                        // an entry that could not be read is no longer pending
                                        pendingRequests.decrementAndGet();
                                    }
                                }
                                resultsGrid.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            } else if (userCount >= 20) {
                                // Too many results: only an exact nick match is shown
                                int i = 0;
                                boolean finish = true;
                                // Stops at the first nick equal to the query ignoring case, e.g.
                                // query "Ana" matches "ana". Here the avatar is required, so an
                                // entry without one throws and is skipped, and setActive is not
                                // called.
                                while (finish && i < userCount) {
                                    try {
                                        final JSONObject u = (JSONObject) users.get(i);
                                        final String nick = u.getString("nick");
                                        if (nick.toLowerCase().equals(searchQuery.toLowerCase())) {
                                            // Cleared only on a match; without one the list is
                                            // emptied after the loop.
                                            results.clear();
                                            final Bitmap shield = bitmapCache.get(nick);
                                            final JSONObject av = u.getJSONObject("avatar");
                                            final String uId = u.getString("userID");
                                            boolean favourite = false;
                                            try {
                                                favourite = u.getBoolean("blocked");
                                            }
                                            catch (JSONException e){
                                            }
                                            final Team team = new Team(nick, "", uId, "", false, av, shield, null, null);
                                            team.setFavourite(favourite);
                                            final Bitmap bmp = MainActivity.getCachedBitmap(uId);
                                            if (bmp != null) {
                                                team.setLogo(bmp);
                                            }
                                            results.add(team);
                                            finish = false;
                                        } else {
                                            i++;
                                        }
                                    } catch (JSONException e) {
                                        // skip the entry that could not be read
                                        i++;
                                    }
                                }
                                // finish still true means no entry matched, so the too-many-people
                                // text is shown instead.
                                if (finish){
                                    results.clear();
                                    notSearchingLayout.setVisibility(View.VISIBLE);
                                    notSearchingText.setText(getString(R.string.error_too_many_people));
                                }
                                else{
                                    resultsGrid.setVisibility(View.VISIBLE);
                                    notSearchingLayout.setVisibility(View.GONE);
                                }
                                // Runs on both outcomes so the grid shows either the single match
                                // or nothing.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            resultsGrid.setVisibility(View.GONE);
                            notSearchingLayout.setVisibility(View.VISIBLE);
                            notSearchingText.setText(getString(R.string.participateSearchNotFound));
                        }
                    }
                }
                catch (JSONException e) {
                    // Any JSONException not handled per entry ends here with a short toast.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "No se ha podido realizar la accion", Toast.LENGTH_SHORT).show();
                }
            }
        };

        Response.ErrorListener errorCb = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
            }
        };

        // POST with the nick sent as form parameters through getParams.
        StringRequest sr = new StringRequest(
                Request.Method.POST,
                reqUrl,
                callback,
                errorCb
        ){
            @Override
            protected Map<String, String> getParams(){
                return params;
            }
        };

        // Caching is off and the queue cache is cleared before adding, so each search reaches the
        // server; the request times out after 2 × 60000 = 120000 ms and is not retried.
        sr.setShouldCache(false);
        sr.setRetryPolicy(new DefaultRetryPolicy(
                2*60000, //ms x min
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        mRequestQueue.getCache().clear();
        mRequestQueue.add(sr);
    }

    @Override
    public void onClick(View v){
        // The application's current activity serves as the context for the click sound.
        Activity a = ((GoalApplication) getApplicationContext()).getCurrentActivity();
        if (v.getId() == btnBack.getId()){
            SoundPlayer.playSound(a, R.raw.btn_generico);
            finish();
        }
    }

    /**
     * Returns null for a key that was never cached.
     */
    public Bitmap getCachedBitmap(String teamId){
        return bitmapCache.get(teamId);
    }

    public void cacheBitmap(String teamId, Bitmap value){
        // Tolerates a call made before onCreate has created the map.
        if (bitmapCache == null) {
            bitmapCache = new HashMap<>();
        }
        bitmapCache.put(teamId, value);
    }

    /**
     * nick and blocked are not used; only id, name, city and shield are forwarded.
     */
    public void updateUserEntry(String userId, String fullName, String city, Bitmap shield, String nick, boolean blocked){
        applyUserUpdate(userId, fullName, city, shield);
    }

    /**
     * Changes are applied on the UI thread, and the adapter is refreshed only when this decrement
     * brings pendingRequests to zero; an id missing from userCache leaves the counter unchanged.
     */
    public void applyUserUpdate(String userId, String fullName, String city, Bitmap shield){
        if (userCache != null) {
            final Team user = userCache.get(userId);
            if (user != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        user.setFullName(fullName);
                        user.setShield(shield);
                        user.setCity(city);
                        if (pendingRequests.decrementAndGet() == 0) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Decrements on the calling thread and posts only the refresh to the UI thread, once the count
     * reaches zero.
     */
    public void onUserLoaded() {
        if (pendingRequests.decrementAndGet() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only userId, fullName, nick and favourite reach ChatActivity: fullName goes under
     * PARTICIPANT_AVATAR and favourite under BLOCKED. The chat is started for a result with
     * request code 23.
     */
    public void openChat(String userId, String fullName, String nick, String city, Bitmap bmp, String shield, String settings, boolean favourite) {
        final Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        i.putExtra("PARTICIPANT_ID", userId);
        i.putExtra("PARTICIPANT_AVATAR", fullName);
        i.putExtra("PARTICIPANT_NICK", nick);
        i.putExtra("BLOCKED", favourite);
        startActivityForResult(i, 23);
    }

    /**
     * Result code 58 with userID and nick tells the caller which user was picked.
     */
    public void finishWithUser(String userID, String nick) {
        Intent data = new Intent();
        data.putExtra("userID", userID);
        data.putExtra("nick", nick);

        setResult(58, data);
        finish();
    }

    /**
     * Posted to the main looper, so the views are looked up and the animation starts after
     * onCreate has returned.
     */
    private void setupIllustration(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout orange = findViewById(R.id.imOrangeBar);
                final ImageView illustration = findViewById(R.id.imIllustration0);
                AnimationHelper.start(FriendSearchActivity.this, orange, illustration);
            }
        });
    }
}
