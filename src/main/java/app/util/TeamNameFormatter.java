/*
 * Turns team and league names or ids into Android string-resource names and looks them up in the
 * app package, falling back to defaults when no resource resolves. Names go through transliterate,
 * are lowercased and joined with underscores, and usually get a suffix. Each lookup uses
 * Resources.getIdentifier and getText. Any exception from a missing resource, a non-String value
 * or a null context is caught and replaced by a fallback value.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.text.Normalizer;

public class TeamNameFormatter {
    public static String articleTitle(Context context, String string) {
        // A null name returns an empty string without any lookup.
        if (string == null) return "";

        // For example, "Atlético Madrid" becomes "atletico_madrid_article".
        String articleTitle = transliterate(string).toLowerCase().replace(' ','_') + "_article";

        try {
            // getIdentifier returns 0 for an unknown name, and getText(0) throws, so a missing
            // resource ends in the catch.
            return (String)context.getResources().getText(context.getResources().getIdentifier(articleTitle, "string", context.getPackageName()));
        }
        catch (Exception ignored) { }

        return "";
    }

    public static String leagueName(Context context, Integer competitionId) {
        try {
            // The resource name is "league_" plus the id, so 7 gives "league_7" and a null id
            // gives "league_null". On failure this returns null, where articleTitle returns "".
            return (String)context.getResources().getText(context.getResources().getIdentifier("league_"+competitionId, "string", context.getPackageName()));
        }
        catch (Exception ignored) { }

        return null;
    }

    public static String mapLeagueId(String leagueId) {
        // Maps a fixed set of ids to other ids, for example "1" to "17". Any other id, or null,
        // gives null.
        if (leagueId != null) {
            switch (leagueId) {
                case "1":
                    return "17";
                case "4":
                    return "16";
                case "7":
                    return "34";
                case "86":
                    return "218";
                case "31":
                    return "23";
                case "30":
                    return "35";
                case "32":
                    return "8";
            }
        }
        return null;
    }

    public static String shortName(Context context, String teamName, Integer teamId) {
        // A positive id first tries the resource named "_" plus the id, and only a non-empty hit
        // is returned. Otherwise the name-based lookup follows.
        if (teamId != null && teamId > 0) {
            String underscoreName = underscoredTeamName(context, teamId);
            if (underscoreName != null && !underscoreName.equals("")) {
                return underscoreName;
            }
        }

        if (teamName == null) return "";
        // Strips ampersands so they never reach the resource name.
        String teamShortName = teamName.replace("&", "").replace("&amp;", "").replaceAll("&(?!amp;)","");

        // For example, "Brighton & Hove Albion" becomes "brighton__hove_albion", then
        // "brighton_hove_albion_short" once the double underscore is collapsed.
        String shortName = transliterate(teamShortName).toLowerCase().replace(' ','_').replace("__","_") + "_short";

        // With no context nothing can be looked up, so the raw name is cut to at most 14
        // characters.
        if (context == null) {
            if (teamName.length() >= 14) {
                return teamName.substring(0, 14);
            }

            return teamName;
        }

        try {
            return (String)context.getResources().getText(context.getResources().getIdentifier(shortName, "string", context.getPackageName()));
        }
        catch (Exception e) {
            // On a failed lookup the same 14-character cap applies.
            if (teamName.length() >= 14) {
                return teamName.substring(0, 14);
            }

            return teamName;
        }
    }

    private static String underscoredTeamName(Context context, Integer teamId) {
        try {
            // A null context makes this throw, which is caught, giving null.
            return (String)context.getResources().getText(context.getResources().getIdentifier("_"+teamId, "string", context.getPackageName()));
        }
        catch (Exception ignored) { }

        return null;
    }

    /**
     * Tries "_<id>_short" first, then "team_<id>", and returns null when neither resolves.
     */
    private static String teamShortName(Context context, Integer teamId) {
        try {
            return (String)context.getResources().getText(context.getResources().getIdentifier("_"+teamId+"_short", "string", context.getPackageName()));
        }
        catch (Exception ignored) { }

        try {
            return (String)context.getResources().getText(context.getResources().getIdentifier("team_"+teamId, "string", context.getPackageName()));
        }
        catch (Exception ignored) { }

        return null;
    }

    public static String teamCode(Context context, String teamName) {
        if (teamName == null) return "";

        String teamCodeName = teamName.replace("&", "").replace("&amp;", "").replaceAll("&(?!amp;)","");

        // Double spaces are collapsed before the underscore step, so "Brighton & Hove Albion"
        // looks up "brighton_hove_albion". No suffix is added here.
        String code = transliterate(teamCodeName).toLowerCase().replace("  ", " ").replace(' ','_');
        try {
            return (String)context.getResources().getText(context.getResources().getIdentifier(code, "string", context.getPackageName()));
        }
        catch (Exception ignored) {
            // The fallback is the first three characters in upper case, for example "BRI". Shorter
            // names are logged and returned whole in upper case, and an empty name gives "".
            int length = teamName.length();
            int maxLen = Math.min(length, 3);
            if (length < 3) { Log.e("--MAX--", teamName); }
            return teamName.substring(0, maxLen).toUpperCase();
        }
    }

    public static String teamCodeById(Context context, String teamName, Integer teamId) {
        // An id-based override from teamShortName wins over the name-based code when it is
        // non-empty.
        if (teamId != null && teamId > 0) {
            String overrideShort = teamShortName(context, teamId);
            if (overrideShort != null && !overrideShort.equals("")) {
                return overrideShort;
            }
        }

        if (teamName == null) return "";

        String teamCodeName = teamName.replace("&", "").replace("&amp;", "").replaceAll("&(?!amp;)","");

        String code = transliterate(teamCodeName).toLowerCase().replace("  ", " ").replace(' ','_');
        try {
            return (String)context.getResources().getText(context.getResources().getIdentifier(code, "string", context.getPackageName()));
        }
        catch (Exception ignored) {
            int length = teamName.length();
            int maxLen = Math.min(length, 3);
            if (length < 3) { Log.e("--MAX--", teamName); }
            return teamName.substring(0, maxLen).toUpperCase();
        }
    }

    // Decomposes accents, drops marks and punctuation, and keeps only ASCII characters.
    private static String transliterate(String string) {
        // For example, "Atlético" decomposes to "Atle" plus a combining accent plus "tico", and
        // the non-ASCII filter then leaves "Atletico".
        return Normalizer.normalize(string, Normalizer.Form.NFD).replace("\u00b4", "").replace("`", "").replace("^", "")
                .replace("\u00a8", "").replace(".", "").replace("'", "").replace("\u00e7", "c")
                .replaceAll("[^\\p{ASCII}]", "");
    }
}
