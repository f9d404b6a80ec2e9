/*
 * Function whose apply may throw a checked exception of a chosen type, as Retry.iterate expects.
 */
package app.retry;

public interface ThrowingFunction<TInput, TResult, TException extends Throwable>  {
    TResult apply(TInput input) throws TException;
}
