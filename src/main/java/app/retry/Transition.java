/*
 * Generic single-method contract, usable as a lambda, for choosing retry inputs.
 */
package app.retry;

/**
 * Picks the next input from the last input and its result; null means stop retrying.
 */
public interface Transition<TInput, TResult> {
    TInput next(TInput input, TResult result);
}
