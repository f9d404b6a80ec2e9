/*
 * Base for a coroutine context element that is also its own single-entry context, keyed by the key
 * given at construction. Each operation hands off to CoroutineContext.Element.ElementOps. There,
 * get and minusKey compare the requested key with this element's key, fold applies the operation
 * once to this element, and plus merges the other context through CoroutineContextPlus.
 */
package app.coroutine;

import x9.p_2;

import y9.i_2;

public abstract class AbstractContextElement implements CoroutineContext.Element {
    private final CoroutineContext.Key<?> key;

    public AbstractContextElement(CoroutineContext.Key<?> key) {
        i_2.d(key, "key");
        this.key = key;
    }

    @Override
    public <R> R fold(R initial, p_2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        i_2.d(operation, "operation");
        return CoroutineContext.Element.ElementOps.fold2(this, initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        i_2.d(key, "key");
        return CoroutineContext.Element.ElementOps.get2(this, key);
    }

    @Override
    public CoroutineContext.Key<?> getKey() {
        return this.key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        i_2.d(key, "key");
        return CoroutineContext.Element.ElementOps.minusKey2(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        i_2.d(context, "context");
        return CoroutineContext.Element.ElementOps.plus3(this, context);
    }
}
