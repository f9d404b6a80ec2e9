/*
 * Checked exception holding a map from API keys to their statuses; the message is built only when
 * getMessage is called. Each key contributes its API name and status text, the entries are joined
 * with semicolons, and a leading sentence says whether none or only some of the queried APIs are
 * available.
 */
package api.client;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import refreshPorraFragment.Validation;
import app.auth.ApiKey;
import app.services.Status2;

public class AvailabilityException extends Exception {
    private final r.a_2<ApiKey<?>, Status2> availabilityMap;

    public AvailabilityException(r.a_2<ApiKey<?>, Status2> condition) {
        this.availabilityMap = condition;
    }

    @Override
    public String getMessage() {
        List stringBuilder = new ArrayList();
        Iterator it = this.availabilityMap.keySet().iterator();
        // z starts true and stays true only while every status is unsuccessful. With an empty map
        // it remains true, so the "None" sentence is used.
        boolean z = true;
        while (it.hasNext()) {
            ApiKey apiKey = (ApiKey) it.next();
            // Each looked-up status passes through Validation.checkNotNull before it is read.
            Status2 status = Validation.checkNotNull(this.availabilityMap.get(apiKey));
            z &= !status.isSuccess();
            stringBuilder.add(apiKey.getApiName() + ": " + String.valueOf(status));
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        if (z) {
            stringBuilder2.append("None of the queried APIs are available. ");
        } else {
            stringBuilder2.append("Some of the queried APIs are unavailable. ");
        }
        stringBuilder2.append(TextUtils.join("; ", stringBuilder));
        return stringBuilder2.toString();
    }
}
