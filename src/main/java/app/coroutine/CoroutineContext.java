package app.coroutine;

import x9.p_2;

import y9.i_2;

/**
 * An immutable set of elements, each held under its own Key. plus and minusKey return new
 * contexts.
 */
public interface CoroutineContext {

    <R> R fold(R r, p_2<? super R, ? super Element, ? extends R> operation);

    <E extends Element> E get(Key<E> key);

    /**
     * Returns this context without the element stored under key. The result may be
     * EmptyCoroutineContext.INSTANCE.
     */
    CoroutineContext minusKey(Key<?> key);

    /**
     * Elements of context win over same-key elements already in this context.
     */
    CoroutineContext plus(CoroutineContext context);

    interface Key<E extends Element> {}

    /**
     * A single element is also a context that holds just itself.
     */
    interface Element extends CoroutineContext {
        Key<?> getKey();

        @Override
        <E extends Element> E get(Key<E> key);

        /**
         * Default implementations of the {@link Element} operations.
         */
        final class ElementOps {

            /**
             * Accumulates entries of this context starting with [initial] value and applying [operation]
             * from left to right to current accumulator value and each element of this context.
             */
            public static <R> R fold2(Element receiver, R initial, p_2<? super R, ? super Element, ? extends R> operation) {
                i_2.d(operation, "operation");
                // A lone element is the only entry, so operation runs exactly once.
                return operation.g(initial, receiver);
            }

            /**
             * Retrieves an element with the given {@link Key} from the context.
             */
            public static <E extends Element> E get2(Element receiver, Key<E> key) {
                i_2.d(key, "key");
                // Returns the receiver only when its key matches, and null otherwise.
                return (E) (i_2.a(receiver.getKey(), key) ? receiver : null);
            }

            /**
             * Removes an element with the given [key] from the context.
             */
            public static CoroutineContext minusKey2(Element receiver, Key<?> key) {
                i_2.d(key, "key");
                // Removing an element's own key leaves the empty singleton, which callers compare
                // by identity.
                return i_2.a(receiver.getKey(), key) ? (CoroutineContext) EmptyCoroutineContext.INSTANCE : (CoroutineContext) receiver;
            }

            /**
             * Adds element to the context.
             */
            public static CoroutineContext plus3(Element receiver, CoroutineContext context) {
                i_2.d(context, "context");
                return CoroutineContextPlus.plus2(receiver, context);
            }

        }
    }

    final class CoroutineContextPlus {

        /**
         * Folds each element of context into receiver through CombineElement. This is why a later
         * same-key element replaces an earlier one.
         */
        public static CoroutineContext plus2(CoroutineContext receiver, CoroutineContext context) {
            i_2.d(context, "context");
            return context == EmptyCoroutineContext.INSTANCE ? receiver : // fast path -- avoid lambda creation
            context.fold(receiver, CombineElement.INSTANCE);
        }

    }
}
