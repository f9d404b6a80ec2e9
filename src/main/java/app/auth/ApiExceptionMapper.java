/*
 * Turns a Status into the matching Exception by passing it to ApiExceptionUtil.fromStatus, and
 * keeps no state of its own.
 */
package app.auth;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.api.internal.StatusExceptionMapper;
import com.google.android.gms.common.internal.ApiExceptionUtil;

public class ApiExceptionMapper implements StatusExceptionMapper {
    @Override
    public final Exception getException(Status status) {
        return ApiExceptionUtil.fromStatus(status);
    }
}
