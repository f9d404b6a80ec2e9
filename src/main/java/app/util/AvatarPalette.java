/*
 * Builds, for an avatar part name, the list of color choices as hex strings read from the app's
 * color resources. The palette keeps the Context given at construction and resolves every color
 * through it on each call. As a result, each call builds a new list, and the Context must stay
 * usable for as long as the palette is used.
 */
package app.util;

import android.content.Context;

import com.zalbetec.R;

import java.util.ArrayList;

public class AvatarPalette {

    private Context context;

    public AvatarPalette (Context context) {
        this.context = context;
    }

    // get the colors offered for each avatar part

    public ArrayList<String> getColorPalette (String fileName) {
        // A fresh list per call, so a caller may change it without affecting later calls.
        ArrayList<String> colors = new ArrayList<String>();

        // Switching on a null name throws NullPointerException; any name not listed falls through
        // to the default branch.
        switch (fileName) {
            // Ten colors led by brown, blue and green. The order decides which color a given index
            // picks, and it differs between parts: index 0 is brown here but red for mouth.
            case "eyes":
                // Integer.toHexString writes the ARGB int in lowercase with no leading zeros, so
                // an opaque 0xFF336699 becomes "#ff336699" with alpha first. A color whose alpha
                // is below 0x10 would come out with fewer than eight digits.
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBrown)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlue)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarGreen)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlack)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarRed)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlonde)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarWhite)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPurple)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarOrange)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPink)));
                break;
            // These four part names share one list: the same ten colors as eyes, reordered to
            // start with brown, blonde and white.
            case "hair":
            case "jawbeard":
            case "eyebrows":
            case "beard":
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBrown)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlonde)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarWhite)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlack)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarRed)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPurple)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarOrange)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPink)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlue)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarGreen)));
                break;
            // The same ten colors again, with red moved to the front.
            case "mouth":
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarRed)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBrown)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlonde)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarWhite)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlack)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPurple)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarOrange)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPink)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlue)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarGreen)));
                break;
            // Only eight entries, taken from the skin0 to skin7 resources; none of them appear in
            // the other lists.
            case "skin":
                colors.add("#" + Integer.toHexString(getColor(R.color.skin0)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin1)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin2)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin3)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin4)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin5)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin6)));
                colors.add("#" + Integer.toHexString(getColor(R.color.skin7)));
                break;
            // Unknown names get exactly the hair list, in the same order.
            default:
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBrown)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlonde)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarWhite)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlack)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarRed)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPurple)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarOrange)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarPink)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarBlue)));
                colors.add("#" + Integer.toHexString(getColor(R.color.avatarGreen)));
                break;
        }

        return colors;
    }

    /**
     * Resolves the resource id through the stored Context's Resources; the one-argument getColor
     * applies no theme.
     */
    private int getColor (int colorRes) {
        return context.getResources().getColor(colorRes);
    }
}
