/*
 * Checked exception that wraps a Status and builds its message from the status code, a colon and a
 * space, then the status message or an empty string.
 */
package api.client;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception {
    @Deprecated
    protected final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    public int getStatusCode() {
        return this.status.getStatusCode();
    }

    public Status getStatus() {
        return this.status;
    }
}
