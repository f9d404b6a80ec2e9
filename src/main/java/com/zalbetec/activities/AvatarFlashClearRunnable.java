/*
 * Third step of the flash chain: it clears the view's background again, then posts the fourth step
 * 500 ms later on a Handler bound to the current thread's looper.
 */
package com.zalbetec.activities;

import android.os.Handler;

class AvatarFlashClearRunnable implements Runnable {
    final AvatarFlashSetRunnable setRunnable;

    AvatarFlashClearRunnable(AvatarFlashSetRunnable avatarFlashSetRunnable) {
        this.setRunnable = avatarFlashSetRunnable;
    }

    @Override
    public void run() {
        this.setRunnable.flash.view.setBackground(null);
        new Handler().postDelayed(new AvatarFlashSetFinalRunnable(this), 500);
    }
}
