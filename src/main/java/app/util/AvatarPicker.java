/*
 * Turns role numbers, role names and random draws into drawable resource ids found by name through
 * Resources.getIdentifier, returning Illustration values (id and scale) or AvatarImage values
 * (decoded bitmap and code). The two role-number methods use different tables, and
 * randomRoleIllustration draws from a pool list the caller holds. Avatar draws pick among 52
 * numbered drawables, optionally avoiding used codes, or from a resource array while skipping used
 * positions. Any memory of earlier picks lives only in the lists callers pass in.
 */
package app.util;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalbetec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import app.limits.AvatarImage;

public class AvatarPicker {

    private static final String avatarSetOne[] = { "01", "02", "04", "05", "06", "09", "10", "11", "15", "16",
                                                   "17", "18", "26", "27", "29", "33", "34", "37", "38", "41",
                                                   "44", "46", "47", "48", "51", "52" };

    private static final String avatarSetTwo[] = { "03", "07", "08", "12", "13", "14", "19", "20", "21", "22",
                                                   "23", "24", "25", "28", "30", "31", "32", "35", "36", "39",
                                                   "40", "42", "43", "45", "49", "50" };

    /**
     * Names copied into an empty pool by randomRoleIllustration; each one becomes part of an
     * illustration_ drawable name.
     */
    private static final String[] roleNames = { "captain", "coach", "paparazzi", "referee",
                                                "hooligan", "fan", "star", "antidisturbios", "player" };

    /**
     * Role 5 and numbers outside 0–8 fall to captain at 0.9, and role 7 (referee) keeps 1.0.
     * getIdentifier returns 0 for an unknown name, and that 0 goes into the Illustration. Example:
     * role 3 with noBackground gives illustration_antidisturbios_black at 0.9.
     */
    public static Illustration loadIllustration(Resources resources, String packageName,
                                                                      int role, boolean noBackground) {
        String roleName = "captain";
        Float scale = 1.0F;
        switch (role) {
            case 0 : roleName = "paparazzi";
                scale = 0.85F;
                break;
            case 1 : roleName = "hooligan";
                scale = 0.95F;
                break;
            case 2 : roleName = "fan";
                scale = 0.9F;
                break;
            case 3 : roleName = "antidisturbios";
                scale = 0.9F;
                break;
            case 4 : roleName = "player";
                scale = 0.85F;
                break;
            case 6 : roleName = "coach";
                scale = 0.9F;
                break;
            case 7 : roleName = "referee";
                break;
            case 8 : roleName = "star";
                scale = 0.92F;
                break;
            default : scale = 0.9F;
                break;
        }
        String name = "illustration_" + roleName;
        if (noBackground) name = name + "_black";
        Log.e("Anim", "Ilustración: " + name);
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
       return new Illustration(resourceId, scale);
    }

    /**
     * Same lookup with its own table: role 0 and unlisted numbers give captain at 0.9, roles 2 and
     * 3 keep 1.0, and a number can map differently than in loadIllustration (1 is hooligan at 1.1
     * here, 0.95 there).
     */
    public static Illustration loadIllustrationVariant(Resources resources, String packageName,
                                                int role, boolean noBackground) {
        String roleName = "captain";
        Float scale = 1.0F;
        switch (role) {
            case 1 : roleName = "hooligan";
                scale = 1.1F;
                break;
            case 2 : roleName = "referee";
                break;
            case 3 : roleName = "fan";
                break;
            case 4 : roleName = "paparazzi";
                scale = 0.8F;
                break;
            case 5 : roleName = "coach";
                scale = 0.9F;
                break;
            case 6 : roleName = "star";
                scale = 0.8F;
                break;
            case 7 : roleName = "antidisturbios";
                scale = 0.8F;
                break;
            case 8 : roleName = "player";
                scale = 0.9F;
                break;
            default : scale = 0.9F;
                break;
        }
        String name = "illustration_" + roleName;
        if (noBackground) name = name + "_black";
        Log.e("Anim", "Ilustración: " + name);
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
        return new Illustration(resourceId, scale);
    }

    public static Bitmap randomAvatarBitmap(Resources resources, String packageName,
                                      int width, int height) {
        // nextInt(52) gives 0..51; adding 1 and padding to two digits names avatar_random_01 to
        // avatar_random_52, e.g. 8 gives 09 and 9 gives 10.
        int number = new Random().nextInt(52);

        String name;
        if (number < 9) name = "avatar_random_0" + Integer.toString(number + 1);
        else name = "avatar_random_" + Integer.toString(number + 1);
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
        return BitmapUtils.decodeScaledBitmap(resources, resourceId, width, height);
    }

    /**
     * Returns the 0-based draw as the code, the same form kept in usedAvatarCodes. At least one of
     * the 52 codes must be absent from the list, since the loop only exits on a free draw.
     */
    public static AvatarImage randomUniqueAvatar(Resources resources, String packageName,
                                                  int width, int height, ArrayList<Integer> usedAvatarCodes) {
        Random generator = new Random();
        int num = 0;
        boolean repeated = true;
        while(repeated) {
            num = generator.nextInt(52); // 0, 1, 2, 3 ... 51
            if (!usedAvatarCodes.contains(num)) { repeated = false; } // la variable num obtenida no es uno de los usados
        }
        String name;
        if (num < 9) name = "avatar_random_0" + Integer.toString(num + 1);
        else name = "avatar_random_" + Integer.toString(num + 1);
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
        return new AvatarImage(BitmapUtils.decodeScaledBitmap(resources, resourceId, width, height), num);
    }

    /**
     * codes holds positions in the avatares_duelo array, ascending and without duplicates, which
     * both the removal and the remapping rely on; null counts as empty. If codes has at least as
     * many entries as the array, nothing is skipped and the draw covers the whole array.
     */
    public static AvatarImage randomDuelAvatar(Resources resources, String packageName, int width, int height, ArrayList<Integer> codes) {
        if (codes == null) codes = new ArrayList<>();
        TypedArray allPics = resources.obtainTypedArray(R.array.avatares_duelo);
        ArrayList<String> remainingPics = new ArrayList<>();
        int size = allPics.length(); // # of image resources (all of them)
        for (int index = 0; index < size; index++) {
            remainingPics.add(allPics.getString(index));
        }
        size = codes.size(); // # of used resources
        if (size < remainingPics.size()) {
            for (int index = 0; index < size; index++) {
                int code = codes.get(index);
                // Each earlier removal shifts later positions down by one, hence code - index.
                // Example: [a,b,c,d,e] with codes [1,3] drops b, then position 2 (d), leaving
                // [a,c,e].
                remainingPics.remove(code - index);
            }
        }
        // The drawn index is a position in the shrunk list; it is mapped back to the full array
        // before it is returned.
        int index = new Random().nextInt(remainingPics.size());
        String name = remainingPics.get(index);
        if (size < allPics.length()) {
            for (int used : codes) {
                // Continuing the example, drawn index 2 (e) passes code 1 to become 3, then code 3
                // to become 4, which is e's position in the full array.
                if (used <= index) index++;
            }
        }
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
        allPics.recycle();
        return new AvatarImage(BitmapUtils.decodeScaledBitmap(resources, resourceId, width, height), index);
    }

    /**
     * alreadyUsed is the pool still to draw: each call removes and returns one random name, so
     * passing the same list again goes through all nine roles before any repeats. A null list gets
     * a local pool the caller never sees. fan and referee have no case below and keep scale 1.0.
     */
    public static Illustration randomRoleIllustration(Resources resources, String packageName, ArrayList<String> alreadyUsed, boolean small) {

        // Refill the role pool when it is empty
        if (alreadyUsed == null) alreadyUsed = new ArrayList<String>();
        if (alreadyUsed.size() == 0) {
            int allCount = roleNames.length;
            // addAll copies into the caller's list, so the fixed-size asList view is never
            // modified.
            List<String> list = Arrays.asList(roleNames).subList(0, allCount);
            alreadyUsed.addAll(list);
        }
        int nextIndex = new Random().nextInt(alreadyUsed.size());
        String roleName = alreadyUsed.remove(nextIndex);
        Float scale = 1.0F;
        switch (roleName) {
            case "paparazzi" : scale = 0.8F;
                break;
            case "hooligan" : scale = 1.1F;
                break;
            case "antidisturbios" : scale = 0.8F;
                break;
            case "player" : scale = 0.9F;
                break;
            case "star" : scale = 0.8F;
                break;
            case "captain" : scale = 0.9F;
                break;
            case "coach" : scale = 0.9F;
                break;
        }
        String name = "illustration_" + roleName;
        if (small) name = name + "_small";
        int resourceId = resources.getIdentifier(name, "drawable", packageName);
        return new Illustration(resourceId, scale, roleName);
    }
}
