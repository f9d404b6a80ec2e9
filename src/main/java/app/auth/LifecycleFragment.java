package app.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.internal.LifecycleCallback;

/**
 * Lifecycle host to which callbacks can be added by key.
 */
public interface LifecycleFragment {

  /**
   * @return The activity that backs this LifecycleFragment.
   */
  Activity getActivity();

  /**
   * Returns the callback stored under <code>key</code> as an instance of <code>clazz</code>.
   */
  <T extends LifecycleCallback> T getCallback(String key, Class<T> clazz);

  /**
   * Adds a callback object to the {@link LifecycleFragment} object.
   *
   * @param key the key used to associate this callback object to the LifecycleFragment.
   */
  void addCallback(String key, LifecycleCallback callback);

  /**
   * Start a new activity for a given result.
   */
  void startActivityForResult(Intent intent, int requestCode);

}
