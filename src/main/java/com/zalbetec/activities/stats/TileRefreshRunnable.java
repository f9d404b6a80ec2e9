/*
 * Posted when a tile's animation ends; it restarts that tile through animateTile, using the
 * listener's activity and index.
 */
package com.zalbetec.activities.stats;

class TileRefreshRunnable implements Runnable {
    final TileAnimationListener listener;

    TileRefreshRunnable(TileAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.animateTile(listener.index);
    }
}
