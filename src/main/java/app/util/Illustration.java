/*
 * Immutable holder pairing a drawable resource id with a display scale and, from the
 * three-argument constructor, a role name; the two-argument constructor leaves the role empty.
 */
package app.util;

public class Illustration {

    private final int drawableId;
    private final float scale;
    private final String role;

    public Illustration(int imageId, float size) {

        drawableId = imageId;
        scale = size;
        role = "";
    }

    public String getRole() { return role; }

    public int getDrawableId() { return drawableId; }

    public float getScale() {
        return scale;
    }

    public Illustration(int imageId, float size, String role) {

        drawableId = imageId;
        scale = size;
        this.role = role;
    }
}
