/*
 * ApiException subtype that passes its Status to the parent constructor unchanged.
 */
package api.client;

import com.google.android.gms.common.api.Status;

public class StatusException extends ApiException {
    public StatusException(Status status) {
        super(status);
    }
}
