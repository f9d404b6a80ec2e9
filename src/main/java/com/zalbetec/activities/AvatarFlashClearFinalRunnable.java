/*
 * Final step of the five-step flash chain: it clears the view's background, reached back through
 * the earlier steps, and posts nothing more, so the blink ends with no background.
 */
package com.zalbetec.activities;

class AvatarFlashClearFinalRunnable implements Runnable {
    final AvatarFlashSetFinalRunnable setFinalRunnable;

    AvatarFlashClearFinalRunnable(AvatarFlashSetFinalRunnable avatarFlashSetFinalRunnable) {
        this.setFinalRunnable = avatarFlashSetFinalRunnable;
    }

    @Override
    public void run() {
        this.setFinalRunnable.clearRunnable.setRunnable.flash.view.setBackground(null);
    }
}
