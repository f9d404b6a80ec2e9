/*
 * Runs 100 ms after a successful save reply. It scrolls the avatar strip to its right end and
 * marks slot position - 1 as pressed through showButtonPressed; position is the response list
 * length, so this is the last slot. It then shows a download-success toast only when the callback
 * asked for one.
 */
package com.zalbetec.activities;

import android.view.View;
import android.widget.Toast;

import com.zalbetec.R;

class AvatarScrollToNewRunnable implements Runnable {
    final AvatarListCallback callback;
    final int position;

    AvatarScrollToNewRunnable(AvatarListCallback avatarListCallback, int i) {
        this.callback = avatarListCallback;
        this.position = i;
    }

    @Override
    public void run() {
        // 66 = View.FOCUS_RIGHT: scroll to the end where the new avatar sits
        this.callback.activity.avatarScrollView.fullScroll(66);
        View view = this.callback.activity.savedBackgrounds.get(this.position - 1);
        this.callback.activity.showButtonPressed(view);
        if (this.callback.showToast) {
            Toast.makeText(this.callback.activity.getApplicationContext(), R.string.avatar_download_success, Toast.LENGTH_SHORT).show();
        }
    }
}
