/*
 * Carries an AnimationListener's activity and slot index into a Handler message and restarts that
 * slot through animateAvatar.
 */
package com.zalbetec.activities.stats;

class SlotRestartRunnable implements Runnable
{
    final AnimationListener listener;

    SlotRestartRunnable(AnimationListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        StatsTournamentActivity st = listener.activity;
        st.animateAvatar(listener.index);
    }
}
