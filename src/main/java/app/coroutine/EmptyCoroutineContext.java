/*
 * A singleton context with no elements that acts as the neutral value: lookups find nothing, fold
 * returns the initial value, removing a key changes nothing, and adding a context returns that
 * context.
 */
package app.coroutine;

import java.io.Serializable;

import x9.p_2;

import y9.i_2;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    private static final long serialVersionUID = 0;
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    private EmptyCoroutineContext() {
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        i_2.d(key, "key");
        return null;
    }

    /**
     * Deserialization returns the one INSTANCE, so the identity checks against INSTANCE in
     * CombineElement and CoroutineContextPlus still hold.
     */
    private final Object readResolve() {
        return INSTANCE;
    }

    @Override
    public <R> R fold(R initial, p_2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        i_2.d(operation, "operation");
        return initial;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        i_2.d(key, "key");
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        i_2.d(context, "context");
        return context;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }
}
