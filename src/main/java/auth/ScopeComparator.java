/*
 * Orders Google Scope objects by comparing their scope URI strings lexicographically. A single
 * shared INSTANCE is exposed, and the private constructor stops other instances from being made.
 */
package auth;

import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

public final class ScopeComparator implements Comparator {
    public static final ScopeComparator INSTANCE = new ScopeComparator();
    private ScopeComparator() {}
    @Override
    public final int compare(Object object, Object object2) {
        // Reading CREATOR loads GoogleSignInAccount.
        Parcelable.Creator<GoogleSignInAccount> creator = GoogleSignInAccount.CREATOR;
        // Both arguments must be Scope instances, or the casts throw ClassCastException.
        return ((Scope)object).getScopeUri().compareTo(((Scope)object2).getScopeUri());
    }
}
