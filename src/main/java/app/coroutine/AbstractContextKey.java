/*
 * A context key built on a base key. It keeps the topmost key of any chain of such keys and a cast
 * function for elements.
 */
package app.coroutine;

import x9.l_2;

import y9.i_2;

public abstract class AbstractContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    private final l_2<CoroutineContext.Element, E> safeCast;
    private final CoroutineContext.Key<?> topmostKey;

    public AbstractContextKey(CoroutineContext.Key<B> baseKey, l_2<? super CoroutineContext.Element, ? extends E> safeCast) {
        i_2.d(baseKey, "baseKey");
        i_2.d(safeCast, "safeCast");
        // Chained keys collapse to the root. If key B is built on key A, and A is built on a plain
        // key K, then B's topmostKey is K.
        if (baseKey instanceof AbstractContextKey) {
            this.topmostKey = ((AbstractContextKey<?, ?>) baseKey).topmostKey;
        } else {
            this.topmostKey = baseKey;
        }
        this.safeCast = (l_2<CoroutineContext.Element, E>) safeCast;
    }

    public final boolean matches(CoroutineContext.Key<?> key) {
        i_2.d(key, "key");
        // Compares by identity and returns true for this exact key or for its topmost key.
        return key == this || this.topmostKey == key;
    }

    public final E tryCast(CoroutineContext.Element element) {
        i_2.d(element, "element");
        return this.safeCast.j(element);
    }
}
