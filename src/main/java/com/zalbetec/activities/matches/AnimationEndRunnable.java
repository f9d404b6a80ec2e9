/*
 * Restarts one image slot's animation by calling animateImage on the listener's activity with the
 * listener's position.
 */
package com.zalbetec.activities.matches;

class AnimationEndRunnable implements Runnable {

  final MatchesAnimationListener listener;

  AnimationEndRunnable(MatchesAnimationListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.matchesActivity.animateImage(listener.position);
  }
}
