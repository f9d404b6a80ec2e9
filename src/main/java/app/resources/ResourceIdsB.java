/*
 * Holds a single integer resource identifier constant named resId.
 */
package app.resources;

public final class ResourceIdsB {
    public static final int resId = 2131755265;
}
