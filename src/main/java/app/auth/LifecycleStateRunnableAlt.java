/*
 * Brings a callback up to the owning activity state by calling f, j, h, k and g in that order,
 * stopping at the step the state has reached.
 */
package app.auth;

import com.google.android.gms.common.api.internal.LifecycleCallback;

final class LifecycleStateRunnableAlt implements Runnable {
  final LifecycleActivityState owner;
  final LifecycleCallback callback;
  final String key;

  LifecycleStateRunnableAlt(LifecycleActivityState owner, LifecycleCallback callback, String key) {
    this.owner = owner;
    this.callback = callback;
    this.key = key;
  }


  @Override
    public final void run() {
    // For example, state 2 runs f and j, state 5 or higher runs all five, and state 0 runs none.
    if (LifecycleActivityState.getState(owner) > 0) {
      // getBundle(key) picks this callback's own saved entry. A missing saved state passes null
      // instead.
      callback.f(LifecycleActivityState.getSavedInstanceState(owner) != null
          ? LifecycleActivityState.getSavedInstanceState(owner).getBundle(key) : null);
    }
    if (LifecycleActivityState.getState(owner) >= 2) {
      callback.j();
    }
    if (LifecycleActivityState.getState(owner) >= 3) {
      callback.h();
    }
    if (LifecycleActivityState.getState(owner) >= 4) {
      callback.k();
    }
    if (LifecycleActivityState.getState(owner) >= 5) {
      callback.g();
    }
  }

}
