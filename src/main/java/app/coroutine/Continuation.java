/*
 * Declares a callback that exposes its context and accepts a resume value.
 */
package app.coroutine;

public interface Continuation<T> {

    CoroutineContext getContext();

    void resumeWith(Object value);
}
