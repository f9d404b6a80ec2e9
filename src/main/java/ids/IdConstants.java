/*
 * Exposes a single integer resource id as a constant that is assigned in a static initializer.
 */
package ids;

public final class IdConstants {
    public static final int resourceId;

    static {
        resourceId = 2131299094;
    }
}
