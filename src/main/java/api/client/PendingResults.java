/*
 * Static factories for pending results that start out holding a given value. Both reject a null
 * result through Validation.requireNonNull, build the pending result, pass the value to f and
 * return it.
 */
package api.client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import refreshPorraFragment.Validation;
import saveScoreChangesRemaining.StatusPendingResult;

public final class PendingResults {

    public static <R extends Result> PendingResult<R> immediatePendingResult(R result, GoogleApiClient googleApiClient) {
        Validation.requireNonNull(result, "Result must not be null");
        // The result is refused when its status's V() returns true, as the message states.
        Validation.checkCondition(!result.getStatus().V(), "Status code must not be SUCCESS");
        BasePendingResult BasePendingResult = new ImmediatePendingResult<>(googleApiClient, result);
        BasePendingResult.f(result);
        return BasePendingResult;
    }

    public static PendingResult<Status> immediateStatusPendingResult(Status result, GoogleApiClient googleApiClient) {
        Validation.requireNonNull(result, "Result must not be null");
        // A Status gets no status-code check here, unlike the generic factory above.
        BasePendingResult statusPendingResult = new StatusPendingResult(googleApiClient);
        statusPendingResult.f(result);
        return statusPendingResult;
    }
}
