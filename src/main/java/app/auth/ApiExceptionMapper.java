package app.auth;

import com.google.android.gms.common.api.Status;

import refreshPorraFragment.StatusExceptionFactory;

public class ApiExceptionMapper implements ApiExceptionFactory {
    @Override
    public final Exception toException(Status status) {
        // Conversion is delegated entirely; this class adds no mapping of its own.
        return StatusExceptionFactory.fromStatus(status);
    }
}
