/*
 * Wraps an Intent so that it can be written into a Parcel as field 1. CREATOR supplies the reading
 * side that Android's Parcelable contract requires.
 */
package rpc.transport;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import x5.a_2;
import x5.c_2;

public final class IntentParcel extends a_2 {
    public static final Parcelable.Creator<IntentParcel> CREATOR = new IntentParcelCreator();

    Intent intent;

    /**
     * Creates {@code IntentParcel} from {@code Intent}.
     */
    public IntentParcel(Intent intent) {
        this.intent = intent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token from the opening call is handed to the closing call, and the intent is written
        // between them.
        int token = c_2.a(dest);
        c_2.j(dest, 1, intent, flags, false);
        c_2.b(dest, token);
    }

    /**
     * Returns the wrapped {@code Intent}.
     */
    public Intent getIntent() {
        return intent;
    }
}
