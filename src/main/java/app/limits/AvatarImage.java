/*
 * Immutable pairing of a decoded Bitmap with its integer picture code. Both fields are public and
 * final, so they are fixed by the constructor.
 */
package app.limits;

import android.graphics.Bitmap;

/**
 * A random avatar picture as AvatarPicker hands it out: the decoded bitmap and the code of the
 * picture, which callers keep in their list of used codes so the next pick is a different one.
 */
public class AvatarImage {

    public final Bitmap bitmap;
    public final int id;

    public AvatarImage(Bitmap bitmap, int id) {
        this.bitmap = bitmap;
        this.id = id;
    }
}
