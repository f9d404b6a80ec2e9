/*
 * Holds no members; the private constructor prevents any instance from being created.
 */
package app.annotations;

public final class Utils {
    private Utils() {

    }
}
