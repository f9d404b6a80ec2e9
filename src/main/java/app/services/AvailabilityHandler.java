/*
 * Runs a deferred availability check on a looper thread. On message code 1 it asks the owning
 * GoogleApiAvailability for the status of the application context and posts an error notification
 * only when that status is user-resolvable. Any other code is just logged.
 */
package app.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailability;

@SuppressLint({"HandlerLeak"})
final class AvailabilityHandler extends Handler {
	final GoogleApiAvailability owner;
	private final Context appContext;

	public AvailabilityHandler(GoogleApiAvailability apiAvailability, Context context) {
        // Binds to the calling thread's looper when it has one, and to the main looper otherwise,
        // so the handler can be built on a thread without a looper.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.owner = apiAvailability;
        this.appContext = context.getApplicationContext();
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                int e = this.owner.isGooglePlayServicesAvailable(this.appContext);
                if (this.owner.isUserResolvableError(e)) {
                    this.owner.showErrorNotification(this.appContext, e);
                    return;
                }
                return;
            default:
                Log.w("GoogleApiAvailability", new StringBuilder(50).append("Don't know how to handle this message: ").append(message.what).toString());
        }
    }


}
