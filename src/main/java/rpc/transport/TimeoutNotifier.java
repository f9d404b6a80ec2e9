package rpc.transport;

import android.util.Log;

import java.io.IOException;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Fails the pending request with a timeout and logs when
 * no response had arrived yet.
 */
public final class TimeoutNotifier extends Object implements Runnable {

    public final TaskCompletionSource callback;

    public TimeoutNotifier(TaskCompletionSource callback) {
        super();
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Completing fails only if no result has been set yet, so the warning is logged only when
        // the timeout actually ended the request.
        if (this.callback.trySetException(new IOException("TIMEOUT"))) {
            Log.w("Rpc", "No response");
        }
    }

}
