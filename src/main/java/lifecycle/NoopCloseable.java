package lifecycle;

import java.io.Closeable;

/**
 * close does nothing, so the shared instance can be closed any number of times.
 */
public final class NoopCloseable implements Closeable {
    private static final NoopCloseable EMPTY = new NoopCloseable(false, null);

    @Override
    public final void close() { }

    private NoopCloseable(boolean shouldAuthorize, Object fallbackUrls) {
    }

    // Both arguments are ignored; the shared instance is always returned.
    public static NoopCloseable of(boolean shouldAuthorize, Object fallbackUrls) {
        return EMPTY;
    }
}
