/*
 * Groups what it takes to load and tint one avatar layer into one public, mutable holder, so the
 * layer can wait until it is loaded.
 */
package avatar;

import android.widget.ImageView;

/**
 * One layer of an avatar waiting to be loaded: the drawable to decode, the view that shows it and
 * the palette data used to tint it.
 */
public class AvatarPart {
    /**
     * The drawable resource that is decoded for this layer.
     */
    public int resId;
    public ImageView view;
    /**
     * Palette category name, as AvatarPalette.getColors expects it ("hair", "eyes"...).
     */
    public String category;
    /**
     * Index into the category's palette as text; "" means no tint.
     */
    public String colorIndex;
    /**
     * Whether this layer takes a colour.
     */
    public boolean tinted;

    public AvatarPart(int resId, ImageView view, String category, String colorIndex, boolean tinted) {
        this.resId = resId;
        this.view = view;
        this.category = category;
        // A null index is kept as "" so applyColorFilter can compare it safely.
        this.colorIndex = colorIndex != null ? colorIndex : "";
        this.tinted = tinted;
    }
}
