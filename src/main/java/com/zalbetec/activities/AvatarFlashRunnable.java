package com.zalbetec.activities;

import android.os.Handler;
import android.view.View;

/**
 * Blinks the pressed background of a view: clears and sets it alternately, every 500 ms.
 */
class AvatarFlashRunnable implements Runnable {
    final AvatarActivity activity;
    final View view;

    AvatarFlashRunnable(AvatarActivity avatarActivity, View view) {
        this.activity = avatarActivity;
        this.view = view;
    }

    @Override
    public void run() {
        // Starts a five-step blink: cleared now, then set, cleared, set and cleared again 500 ms
        // apart, so it ends cleared after 2000 ms.
        this.view.setBackground(null);
        new Handler().postDelayed(new AvatarFlashSetRunnable(this), 500);
    }
}
