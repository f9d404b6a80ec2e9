/*
 * Second step of the flash chain: it sets the btn_ficha_oponente_push drawable as the view's
 * background, loaded through the flashing activity's resources. It then posts the third step,
 * which clears the background again, 500 ms later.
 */
package com.zalbetec.activities;

import android.os.Handler;
import android.view.View;

import com.zalbetec.R;

class AvatarFlashSetRunnable implements Runnable {
    final AvatarFlashRunnable flash;

    AvatarFlashSetRunnable(AvatarFlashRunnable avatarFlashRunnable) {
        this.flash = avatarFlashRunnable;
    }

    @Override
    public void run() {
        View view = this.flash.view;
        view.setBackground(this.flash.activity.getResources().getDrawable(R.drawable.btn_ficha_oponente_push));
        new Handler().postDelayed(new AvatarFlashClearRunnable(this), 500);
    }
}
