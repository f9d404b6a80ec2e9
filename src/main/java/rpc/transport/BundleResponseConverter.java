/*
 * One shared instance, reached through INSTANCE since the constructor is private, serves as the
 * continuation for service tasks. Failures are logged only when debug logging is on for the Rpc
 * tag.
 */
package rpc.transport;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

/**
 * Response converter that returns the result bundle from
 * the service, or throws when the request failed.
 */
public final class BundleResponseConverter
        implements Continuation {

    public static final BundleResponseConverter INSTANCE =
            new BundleResponseConverter();

    @Override
    public final Object then(Task task)
            throws IOException {
        if (task.isSuccessful()) return (Bundle) task.getResult();
        if (Log.isLoggable("Rpc", Log.DEBUG)) {
            String message = String.valueOf(task.getException());
            // 22 is the length of the prefix, so the builder is sized for the whole message.
            Log.d("Rpc", new StringBuilder(
                    22 + message.length())
                    .append("Error making request: ")
                    .append(message)
                    .toString());
        }
        // Every failure gets the same message, with the task's exception kept as the cause.
        throw new IOException("SERVICE_NOT_AVAILABLE", task.getException());
    }

    private BundleResponseConverter() {}

}
