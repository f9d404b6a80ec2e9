/*
 * Fourth step of the flash chain: it sets the btn_ficha_oponente_push drawable on the view,
 * reaching the view and the activity's resources through the clear step's links. It then posts the
 * final clearing step 500 ms later.
 */
package com.zalbetec.activities;

import android.os.Handler;
import android.view.View;

import com.zalbetec.R;

class AvatarFlashSetFinalRunnable implements Runnable {
    final AvatarFlashClearRunnable clearRunnable;

    AvatarFlashSetFinalRunnable(AvatarFlashClearRunnable avatarFlashClearRunnable) {
        this.clearRunnable = avatarFlashClearRunnable;
    }

    @Override
    public void run() {
        View view = this.clearRunnable.setRunnable.flash.view;
        view.setBackground(this.clearRunnable.setRunnable.flash.activity.getResources().getDrawable(R.drawable.btn_ficha_oponente_push));
        new Handler().postDelayed(new AvatarFlashClearFinalRunnable(this), 500);
    }
}
