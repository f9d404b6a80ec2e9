package app.res2;

/**
 * Id de recurso usado por la aplicación.
 */
public final class ResourceIds {

    /**
     * A compile-time constant, so callers inline it and must be recompiled if it changes.
     */
    public static final int resourceId = 2131299092;
}
