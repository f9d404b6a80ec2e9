/*
 * Calls a function, then asks the transition for the next input; a null input stops, otherwise it
 * calls again until the retry count runs out. Exceptions from the function propagate unchanged.
 */
package app.retry;

public final class Retry {
    public static <TInput, TResult,TException extends Throwable> TResult iterate(int retries, TInput initialInput, ThrowingFunction<TInput, TResult, TException> func, Transition<TInput, TResult> transition) throws TException {
        // If no retries are allowed, we will just execute the function only once
        if (retries < 1) {
            return func.apply(initialInput);
        }

        for(TInput input = initialInput;;) {
            TResult result = func.apply(input);
            input = transition.next(input, result);
            if (input == null) {
                return result;
            }

            // With retries 3 the function runs at most three times; retries below 1 still run it
            // once.
            if (--retries < 1) {
                return result;
            }
        }
    }
}
