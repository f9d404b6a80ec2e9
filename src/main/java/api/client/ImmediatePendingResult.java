/*
 * Pending result that holds one fixed result and returns it from c, whatever status is passed in.
 */
package api.client;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

final class ImmediatePendingResult<R extends Result> extends BasePendingResult<R> {
    private final R result;

    public ImmediatePendingResult(GoogleApiClient googleApiClient, R result) {
        super(googleApiClient);
        this.result = result;
    }

    @Override
    protected final R c(Status status) {
        return this.result;
    }
}
