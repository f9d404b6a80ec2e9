/*
 * Concrete value class behind Event: the constructor rejects a null payload or priority but
 * accepts a null code, and equals and hashCode compare all three fields, treating two null codes
 * as equal.
 */
package app.event;

import java.util.Objects;

final class EventValue<T> extends Event<T> {
    private final Integer code;
    private final T payload;
    private final Priority priority;

    EventValue(Integer num, T t, Priority priority) {
        this.code = num;
        Objects.requireNonNull(t, "Null payload");
        this.payload = t;
        Objects.requireNonNull(priority, "Null priority");
        this.priority = priority;
    }

    @Override
    public Integer code() {
        return this.code;
    }

    @Override
    public T payload() {
        return this.payload;
    }

    @Override
    public Priority priority() {
        return this.priority;
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + "}";
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Event) {
            Event event = (Event) obj;
            Integer num = this.code;
            // A null code equals only another null code; otherwise codes compare with
            // Integer.equals.
            if (num == null ? event.code() == null : num.equals(event.code())) {
                if (this.payload.equals(event.payload()) && this.priority.equals(event.priority())) {
                    return true;
                }
            }
        }
        return false;
    }

    public int hashCode() {
        Integer num = this.code;
        // Each step XORs in one field's hash and then multiplies by 1000003, so field order
        // affects the result; a null code contributes 0.
        return (((((num == null ? 0 : num.hashCode()) ^ 1000003) * 1000003) ^ this.payload.hashCode()) * 1000003) ^ this.priority.hashCode();
    }
}
