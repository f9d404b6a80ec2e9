/*
 * Unchecked exception carrying a Feature; its message is "Missing " followed by String.valueOf of
 * that feature, so a null feature gives "Missing null".
 */
package api.client;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {

    private final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        String valueOf = String.valueOf(this.feature);
        return new StringBuilder(String.valueOf(valueOf).length() + 8).append("Missing ").append(valueOf).toString();
    }
}
