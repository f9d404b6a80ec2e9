/*
 * Hosts the blocked-users page and the friends page in a ViewPager and routes the pages' actions
 * to the server or to other screens. Accepting, rejecting and lifting a block all go through
 * sendFriendCall, which lets only one request run at a time through clickEnabled and uses a Volley
 * queue that this activity creates on first use and the pages can share. The confirm dialog and
 * the chat screen return through onActivityResult, where request codes decide whether a block is
 * lifted or the list reloads. Profile and avatar loaders call back with results that are handed
 * straight to the navigation adapter.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.confirm.ConfirmDialogActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.FriendsNavigationAdapter;
import app.db.AppDatabase;
import app.friends.FriendsFragment;
import app.limits.AppUrls;
import app.model.NewsItem2;
import app.util.SoundPlayer;

/**
 * Friends: two pages, the blocked users (page 0, BlockedFriendsFragment) and the friends with the
 * pending friend requests (page 1, FriendsFragment), which is the one shown first. Opened from
 * the friend-request notification.
 *
 * The pages call back here to answer requests, open a friend's profile popup, chat with a blocked
 * user or lift a block; those server calls go through this screen's request queue.
 */
public class FriendsActivity extends ImmersiveAppFragmentActivity {

    /**
     * Index of the friends page in FriendsNavigationAdapter; the pager starts on it rather than on
     * the blocked page at 0.
     */
    private static final int PAGE_FRIENDS = 1;
    /**
     * Request code for the chat; the chat's result code 23 is checked separately in
     * onActivityResult.
     */
    private static final int REQUEST_CHAT = 23;
    private static final int REQUEST_UNBLOCK = 24;

    private ViewPager pager;
    private FriendsNavigationAdapter navigationAdapter;
    private RequestQueue requestQueue;

    /**
     * False while a friend or block request is on its way, so a second tap does not send another.
     */
    private boolean clickEnabled = true;
    /**
     * Keeps the user picked in startBlockConfirm until the dialog answers, because the result
     * carries no id.
     */
    private String unblockUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        pager = (ViewPager) findViewById(R.id.vpFriends);
        navigationAdapter = new FriendsNavigationAdapter(this, getSupportFragmentManager());
        pager.setAdapter(navigationAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                navigationAdapter.updateTabTitles(position);
            }
        });
        pager.setCurrentItem(PAGE_FRIENDS);
        // Sets the tab titles for the start page directly, so they are correct from the first
        // frame.
        navigationAdapter.updateTabTitles(PAGE_FRIENDS);
    }

    @Override
    protected void onDestroy() {
        // The friends page loops its illustrations with handlers until told to stop.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Every FriendsFragment is told to stop its handler loops, so none keeps running after
            // the activity is gone.
            if (fragment instanceof FriendsFragment) {
                ((FriendsFragment) fragment).cancelCallbacks();
            }
        }
        if (requestQueue != null) {
            // Cancels only requests tagged with this activity, which is every request built in
            // sendFriendCall.
            requestQueue.cancelAll(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        SoundPlayer.playSound(this, R.raw.popup_out);
        super.onBackPressed();
    }

    /**
     * Public so the pages can send through the same queue; because it is created on first call,
     * onDestroy checks for null.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    /**
     * Lets the pages ignore taps while a friend call is still waiting for its reply.
     */
    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void acceptFriendRequest(String userId) {
        // Passing false selects the reload path: the stored friends date is cleared and the friend
        // requests are shown again.
        sendFriendCall(AppUrls.getAcceptFriendUrl(), userId, false);
    }

    public void rejectFriendRequest(String userId) {
        sendFriendCall(AppUrls.getRejectFriendUrl(), userId, false);
    }

    /**
     * Opens the profile popup of a friend (FriendsAdapter passes the friend's id, avatar JSON and
     * nick first).
     */
    public void openParticipantPopup(String userId, String avatar, String nick, String source, Bitmap thumb,
                                     String shortBody, String date) {
        // Only the id, nick and avatar JSON are handed to the popup, which is started without
        // asking for a result.
        Intent intent = new Intent(this, ParticipantPopupActivity.class);
        intent.putExtra("id", userId);
        intent.putExtra("nick", nick);
        intent.putExtra("avatar", avatar);
        startActivity(intent);
    }

    /**
     * Chat with a blocked user; the chat tells whether the block was lifted there (result 23).
     */
    public void openChat(String userId, String avatar, String nick, String playerId, Bitmap photo,
                         String onlineGame, String state, boolean blocked) {
        SoundPlayer.playSound(this, R.raw.boton_tipo_1);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("PARTICIPANT_ID", userId);
        intent.putExtra("PARTICIPANT_AVATAR", avatar);
        intent.putExtra("PARTICIPANT_NICK", nick);
        intent.putExtra("BLOCKED", blocked);
        // The result is handled in onActivityResult: code 23 with a "block" extra means the block
        // state changed in the chat.
        startActivityForResult(intent, REQUEST_CHAT);
    }

    /**
     * Asks before the block on a user is lifted.
     */
    public void startBlockConfirm(String userId, String avatar, String nick, String playerId, Bitmap photo,
                                  String onlineGame, String state) {
        unblockUserId = userId;
        Intent intent = new Intent(this, ConfirmDialogActivity.class);
        intent.putExtra("TEXT", getString(R.string.unblock_user) + " " + nick);
        startActivityForResult(intent, REQUEST_UNBLOCK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_UNBLOCK) {
            // -1 is the dialog's OK.
            if (resultCode == -1 && unblockUserId != null) {
                // Passing true selects the reload path that calls refreshFriendsList instead of
                // clearing the stored date.
                sendFriendCall(AppUrls.getDeleteBlockedPersonUrl(), unblockUserId, true);
            }
            // Cleared for any result, including cancel, so a later dialog cannot lift a block on a
            // stale user.
            unblockUserId = null;
        } else if (requestCode == REQUEST_CHAT && resultCode == 23 && data != null && data.hasExtra("block")) {
            // The block state changed inside the chat, so the list is reloaded to show it.
            navigationAdapter.refreshFriendsList();
        }
    }

    /**
     * AvatarBackground finished drawing the avatar of a friend request.
     */
    public void onAvatarLoaded(NewsItem2 item, Bitmap avatar, Activity activity) {
        // Hands the finished avatar to the adapter, which places it in the friend request entry.
        navigationAdapter.sendFriendInvite(item, avatar, activity);
    }

    /**
     * FacebookProfileLoader's answer for a user who signed in with Facebook: pending entries go to
     * the first page, the others to the friends page.
     */
    public void onMessageSent(String userId, String name, String link, Bitmap avatar, String cacheKey,
                              boolean refreshed, boolean isPending) {
        // The adapter uses isPending to decide which list receives the entry.
        navigationAdapter.addFriendEntry(userId, name, link, avatar, refreshed, cacheKey, isPending);
    }

    /**
     * FacebookProfileLoader gave up on a user: the friends list stops waiting for it.
     */
    public void onSendFinished(boolean isPending) {
        // The adapter hides the friend-request area for either value of isPending.
        navigationAdapter.hideFriendRequests();
    }

    /**
     * POSTs userID to one of the friend endpoints (accept, reject, lift a block); on success the
     * stored friends list is dropped and the page concerned loads again.
     */
    private void sendFriendCall(String baseUrl, final String userId, final boolean blockedList) {
        // For example, after a second quick tap on accept, this returns at once until the first
        // call's reply or error sets clickEnabled back to true.
        if (!clickEnabled)
            return;
        clickEnabled = false;

        final AppDatabase db = new AppDatabase(this);
        String[] user = db.getUserIdAndToken();
        // The path ends with the signed-in user's id and token from the database, while the target
        // user's id goes in the POST body.
        String url = baseUrl + user[0] + "/" + user[1];

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The flag is reset before parsing, so a reply that cannot be read still
                        // lets the user tap again.
                        clickEnabled = true;
                        try {
                            JSONObject json = new JSONObject(response);
                            String error = json.getString("error");
                            if (error.equals("0")) {
                                SoundPlayer.playSound(getApplicationContext(), R.raw.btn_ok);
                                if (blockedList) {
                                    navigationAdapter.refreshFriendsList();
                                } else {
                                    // With the saved date cleared, the next load of the friends
                                    // list asks the server instead of using the stored copy.
                                    db.saveUrlDate("friends", null);
                                    // The date is written on AsyncTask's serial executor: the list
                                    // reloads once it is, so that it asks the server.
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the UI thread because the adapter changes
                                                    // views.
                                                    navigationAdapter.showFriendRequests();
                                                }
                                            });
                                        }
                                    });
                                }
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                Intent intent = new Intent(FriendsActivity.this, InitActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("LOGOUT", true);
                                startActivity(intent);
                                finish();
                            } else {
                                Toast.makeText(FriendsActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("FriendsActivity", "Bad friend reply", e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure also re-enables taps, so the user can try the same
                        // action again.
                        clickEnabled = true;
                        Toast.makeText(FriendsActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The only body field: the id of the friend, requester or blocked user being acted
                // on.
                params.put("userID", userId);
                return params;
            }
        };
        request.setTag(this);
        // A 30-second timeout with zero retries, so an accept, reject or unblock POST is never
        // resent by Volley.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));
        request.setShouldCache(false);
        getRequestQueue().add(request);
    }
}
