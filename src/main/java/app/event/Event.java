/*
 * Immutable event value; of() wraps a payload with a null code and default priority.
 */
package app.event;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class Event<T> {
    public abstract Integer code();

    public abstract T payload();

    public abstract Priority priority();

    public static <T> Event<T> of(T t) {
        return new EventValue<>(null, t, Priority.DEFAULT);
    }
}
