/*
 * Keeps one background image slot animating in a loop. When its animation starts, the activity's
 * ImageView at position is shown. When it ends, the view is hidden and an AnimationEndRunnable is
 * posted, which calls animateImage for the same slot and so starts the next cycle with a new
 * illustration.
 */
package com.zalbetec.activities.matches;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

class MatchesAnimationListener implements Animation.AnimationListener {

  final int position;
  final MatchesUserActivity matchesActivity;

  MatchesAnimationListener(MatchesUserActivity matchesActivity, int position) {
    this.matchesActivity = matchesActivity;
    this.position = position;
  }

  @Override
  public void onAnimationEnd(Animation arg0) {
    matchesActivity.imageViews.get(position).setVisibility(View.INVISIBLE);
    // Restart the animation of this image with a new illustration
    new Handler().post(new AnimationEndRunnable(this));
  }

  @Override
  public void onAnimationRepeat(Animation arg0) {
  }

  @Override
  public void onAnimationStart(Animation arg0) {
    matchesActivity.imageViews.get(position).setVisibility(View.VISIBLE);
  }

}
