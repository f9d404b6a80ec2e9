/*
 * Final stage of the delayed event chain that playEventAnimation starts. It refreshes the player
 * view's style, then passes the event to the activity's goal, card or substitution animation,
 * chosen by the event's runtime class. The view, event and activity are all read through the
 * runnables that scheduled it.
 */
package com.zalbetec.activities.matches;

import events.CardEvent;
import events.GoalEvent;
import events.SubstitutionEvent;

class EventAnimationRunnable implements Runnable {
    final EventDelayRunnable delayRunnable;

    EventAnimationRunnable(EventDelayRunnable en) {
        this.delayRunnable = en;
    }

    @Override
    public void run() {
        // Process the event once the animation is done.
        delayRunnable.runnable.view.refreshLocalStyle();

        try {
            // isInstanceOf resolves each class by name. An event of none of the three types gets
            // no animation, and a lookup failure only prints the stack trace.
            if (MatchLineupsActivity.isInstanceOf(delayRunnable.runnable.event, GoalEvent.class.getName())) {
                delayRunnable.runnable.superActivity.animateGoal(delayRunnable.runnable.view, (GoalEvent) delayRunnable.runnable.event);
            }
            else if (MatchLineupsActivity.isInstanceOf(delayRunnable.runnable.event, CardEvent.class.getName())) {
                delayRunnable.runnable.superActivity.animateCard(delayRunnable.runnable.view, (CardEvent) delayRunnable.runnable.event);
            }
            else if (MatchLineupsActivity.isInstanceOf(delayRunnable.runnable.event, SubstitutionEvent.class.getName())) {
                delayRunnable.runnable.superActivity.animateSubstitution(delayRunnable.runnable.view, (SubstitutionEvent) delayRunnable.runnable.event);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
