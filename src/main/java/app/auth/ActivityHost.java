/*
 * Holds a non-null activity and returns it typed as Activity or FragmentActivity, with instanceof
 * checks to choose a cast before making it.
 */
package app.auth;

import android.app.Activity;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Wraps a host activity.
 */
public class ActivityHost {
  private final Object host;

  public ActivityHost(Activity activity) {
    Preconditions.checkNotNull(activity, "Activity must not be null");
    this.host = activity;
  }

  public final androidx.fragment.app.FragmentActivity getFragmentActivity() {
    // Throws ClassCastException unless isFragmentActivity returns true.
    return (androidx.fragment.app.FragmentActivity) host;
  }

  public final boolean isActivity() {
    // The constructor accepts only a non-null Activity, so this is true for every instance.
    return host instanceof Activity;
  }

  public final boolean isFragmentActivity() {
    return host instanceof androidx.fragment.app.FragmentActivity;
  }

  public final Activity getActivity() {
    return (Activity) host;
  }

}
