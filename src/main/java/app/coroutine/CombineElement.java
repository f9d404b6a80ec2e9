/*
 * Merges one element into an accumulated context. CoroutineContextPlus.plus2 passes the shared
 * INSTANCE to fold, so each element of the added context goes through g in turn.
 */
package app.coroutine;

import x9.p_2;

import y9.i_2;
import y9.j_2;

final class CombineElement extends j_2<CoroutineContext> implements p_2<CoroutineContext, CoroutineContext.Element, CoroutineContext> {
    public static final CombineElement INSTANCE;

    @Override
    public final CoroutineContext g(CoroutineContext acc, CoroutineContext.Element rootValue) {
        CoroutineContext correctConnection;
        i_2.d(acc, "acc");
        i_2.d(rootValue, "element");

        CoroutineContext mInitialContext = acc;
        CoroutineContext.Element mElement = rootValue;

        // Removing the element's key first means an existing element with the same key is replaced
        // instead of kept twice.
        CoroutineContext mRemoved = mInitialContext.minusKey(mElement.getKey());

        if (mRemoved == EmptyCoroutineContext.INSTANCE) {
            // If nothing else is left, the element alone becomes the result.
            correctConnection = mElement;
        } else {
            ContinuationInterceptor mInterceptor = mRemoved.get(ContinuationInterceptor.Key);

            if (mInterceptor == null) {
                correctConnection = new CombinedContext(mRemoved, mElement);
            } else {
                // the interceptor is always placed last in the combined context
                CoroutineContext mDummy = mRemoved.minusKey(ContinuationInterceptor.Key);
                // For example, with acc holding A and an interceptor I, and element B, mRemoved is
                // A plus I, mDummy is A, and the result is ((A, B), I).
                if (mDummy == EmptyCoroutineContext.INSTANCE) {
                    correctConnection = new CombinedContext(mElement, mInterceptor);
                } else {
                    correctConnection = new CombinedContext(new CombinedContext(mDummy, mElement), mInterceptor);
                }
            }
        }
        return correctConnection;
    }

    static {
        CombineElement combineElement = new CombineElement();
        INSTANCE = combineElement;
    }

    CombineElement() {
        super(2);
    }

}
