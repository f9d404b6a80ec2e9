/*
 * Abstract client base whose instance methods getLooper, addListener, connect, execute and enqueue
 * each throw UnsupportedOperationException unless a subclass overrides them. A static set, backed
 * by a WeakHashMap, is meant to hold client instances without keeping them alive. getAllClients
 * hands back that shared set itself, not a copy. The two nested interfaces add no members and only
 * extend callback interfaces from another package.
 */
package api.client;

import android.os.Looper;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.concurrent.GuardedBy;

import saveScoreChangesRemaining.ClientEvents;
import saveScoreChangesRemaining.CollectionDoc;

@Deprecated
public abstract class GoogleApiClient {
    /**
     * Keys are held weakly, so a client that becomes otherwise unreachable drops out of the set
     * after garbage collection.
     */
    @GuardedBy("sAllClients")
    private static final Set<GoogleApiClient> sAllClients = Collections.newSetFromMap(new WeakHashMap());

    @Deprecated
    public interface ConnectionCallbacks extends ClientEvents {
    }

    @Deprecated
    public interface OnConnectionFailedListener extends saveScoreChangesRemaining.ConnectionCallbacks {
    }

    public Looper getLooper() {
        throw new UnsupportedOperationException();
    }

    public boolean addListener(CollectionDoc event) {
        throw new UnsupportedOperationException();
    }

    public void connect() {
        throw new UnsupportedOperationException();
    }

    public static Set<GoogleApiClient> getAllClients() {
        Set set = sAllClients;
        synchronized (set) {
        }
        return set;
    }

    public <A extends Api.Client, T extends com.google.android.gms.common.api.internal.b_2<? extends Result, A>> T execute(T readingId) {
        throw new UnsupportedOperationException();
    }

    public <A extends Api.Client, R extends Result, T extends com.google.android.gms.common.api.internal.b_2<R, A>> T enqueue(T pendingResult) {
        throw new UnsupportedOperationException();
    }
}
