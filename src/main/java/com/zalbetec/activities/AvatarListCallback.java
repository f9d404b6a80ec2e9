/*
 * Handles the server's reply after an avatar is saved. On success it draws the newest returned
 * avatar into the matching background slot of AvatarActivity and records it, keeping at most ten
 * saved avatars, then schedules a scroll to that slot. Session error codes send the user back to
 * InitActivity with a logout flag. Other codes, or malformed JSON, show a save-error toast.
 */
package com.zalbetec.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.common.AvatarBackground;

import app.model.Avatar2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Response;

class AvatarListCallback implements Response.Listener<String> {
    final AvatarActivity activity;
    final Activity hostActivity;
    final boolean showToast;

    AvatarListCallback(AvatarActivity avatarActivity, Activity activity, boolean showToast) {
        this.activity = avatarActivity;
        this.hostActivity = activity;
        this.showToast = showToast;
    }

    @Override
    public void onResponse(String response) {
        try {
            String status;
            // This is reset before any parsing, so a long press counts as over whatever the
            // response turns out to be.
            this.activity.longPressActive = false;
            // The "error" string is the status code; a missing key or invalid JSON throws and ends
            // in the catch below with the generic error toast.
            status = new JSONObject(response).getString("error");
            if (status.equals("0")) {
                JSONArray avatarList = new JSONObject(response).getJSONArray("avatarList");
                int length = avatarList.length();
                int size = this.activity.savedAvatars.size();
                // Ten is the slot limit: with ten avatars saved, the new avatar reuses the last
                // slot instead of growing the lists.
                if (size == 10) {
                    // List is full: drop the oldest and shift the remaining backgrounds one slot left
                    this.activity.savedAvatars.remove(0);
                    for (int i = 0; i < size - 1; i++) {
                        this.activity.savedBackgrounds.get(i).setAvatar(this.activity.savedBackgrounds.get(i + 1).getBitmap());
                    }
                    // Example: size 10 gives lastIndex 9, so slot 9 is redrawn from entry 9 of the
                    // response, and savedAvatars is back to ten after the add.
                    int lastIndex = size - 1;
                    JSONObject jsonAvatar = avatarList.getJSONObject(lastIndex).getJSONObject("avatar");
                    Avatar2 avatarData = new Avatar2(jsonAvatar);
                    AvatarBackground bitmap = this.activity.savedBackgrounds.get(lastIndex);
                    new AvatarBackground(this.activity.getApplicationContext()).buildAvatar(avatarData, this.activity.backgroundWidth, this.activity.backgroundHeight, this.hostActivity, null, null, bitmap);
                    this.activity.savedAvatars.add(avatarData);
                } else {
                    // Below the limit, the newest avatar is taken as the last response entry. With
                    // three saved and four returned, lastIndex is 3, so slot 3 is drawn and
                    // savedAvatars grows to four. savedBackgrounds must already hold a slot at
                    // that index.
                    int lastIndex = avatarList.length() - 1;
                    JSONObject jsonAvatar = avatarList.getJSONObject(lastIndex).getJSONObject("avatar");
                    AvatarBackground bitmap = this.activity.savedBackgrounds.get(lastIndex);
                    Avatar2 avatar = new Avatar2(jsonAvatar);
                    new AvatarBackground(this.activity.getApplicationContext()).buildAvatar(avatar, this.activity.backgroundWidth, this.activity.backgroundHeight, this.hostActivity, null, null, bitmap);
                    this.activity.savedAvatars.add(avatar);
                }
                this.activity.avatarScrollView.postDelayed(new AvatarScrollToNewRunnable(this, length), 100);
                return;
            }
            if (status.equals("1") | status.equals("2") | status.equals("3")) {
                // Session no longer valid: restart at the init screen and log out
                Intent intent = new Intent(this.activity.getApplicationContext(), InitActivity.class);
                // The init screen starts on an empty task and back cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("LOGOUT", true);
                this.activity.startActivity(intent);
                this.activity.finish();
                return;
            }
            // Any other code shows the generic save error, except "4", which reports the avatar as
            // already saved.
            int messageRes = status.equals("4") ? R.string.error_save_avatar_already_existing : R.string.error_save_avatar;
            Toast.makeText(this.activity.getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            Toast.makeText(this.activity.getApplicationContext(), R.string.error_save_avatar, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
