/*
 * Records throwables reported against an object while the logger is enabled. It marks the object
 * as ignored and, when the SDK auto-logs app events, analyses the throwable and saves it as
 * CrashShield instrument data.
 */
package app.crash;

import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.instrument.ExceptionAnalyzer;
import com.facebook.internal.instrument.InstrumentData;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CrashLogger {

    public static final CrashLogger INSTANCE = new CrashLogger();
    /**
     * Weak keys let an ignored object be garbage collected, and its entry then disappears from the
     * set.
     */
    private static final Set<Object> ignoredObjects = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean enabled = false;

    private CrashLogger() {
    }

    public static final void enable() {
        enabled = true;
    }

    public static final boolean isIgnored(Object o) {
        Intrinsics.checkNotNullParameter(o, "o");
        return ignoredObjects.contains(o);
    }

    public static final void handleThrowable(Throwable throwable, Object o) {
        Intrinsics.checkNotNullParameter(o, "o");
        // Before enable is called, a report is dropped: nothing is marked, saved or rethrown.
        if (enabled) {
            ignoredObjects.add(o);
            if (FacebookSdk.getAutoLogAppEventsEnabled()) {
                ExceptionAnalyzer.execute(throwable);
                InstrumentData.Builder.build(throwable, InstrumentData.Type.CrashShield).save();
            }
            rethrowOnMainThread(throwable);
        }
    }

    public static final boolean shouldRethrow() {
        // Returns false in every case, so rethrowOnMainThread posts nothing.
        return false;
    }

    public static final void rethrowOnMainThread(Throwable th) {
        if (shouldRethrow()) {
            final Throwable th2 = th;
            // Throwing from a posted task raises the wrapped throwable on the main thread rather
            // than on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    throw new RuntimeException(th2);
                }
            });
        }
    }
}
