/*
 * Replays a callback through each step the owner's state has reached, always in the order f, j, h,
 * k, g.
 */
package app.auth;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateRunnable implements Runnable {

  final LifecycleFragmentState owner;
  final LifecycleCallback callback;
  final String key;

  LifecycleStateRunnable(LifecycleFragmentState fragment, LifecycleCallback callback, String key) {
    this.owner = fragment;
    this.callback = callback;
    this.key = key;
  }

  @Override
  public final void run() {
    // Each check reads the state again. State 1 runs only f, state 3 runs f, j and h, and state 0
    // runs nothing.
    if (LifecycleFragmentState.getState(owner) > 0) {
      // f receives the sub-bundle saved under key, or null when the owner has no saved state.
      callback.f(LifecycleFragmentState.getSavedInstanceState(owner) != null
          ? LifecycleFragmentState.getSavedInstanceState(owner).getBundle(key) : null);
    }
    if (LifecycleFragmentState.getState(owner) >= 2) {
      callback.j();
    }
    if (LifecycleFragmentState.getState(owner) >= 3) {
      callback.h();
    }
    if (LifecycleFragmentState.getState(owner) >= 4) {
      callback.k();
    }
    if (LifecycleFragmentState.getState(owner) >= 5) {
      callback.g();
    }
  }

}
