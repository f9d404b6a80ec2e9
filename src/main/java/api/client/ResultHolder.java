/*
 * Mutable holder for a single Result. value stays null until setValue is called, and only the
 * protected getValue reads it.
 */
package api.client;

public class ResultHolder<T extends Result> {

    private T value;

    protected T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
