/*
 * Resolves the texts shown for a team. The name methods all end in getTeamName, which prefers a
 * string resource found by resourceById and falls back to the server's name passed through clean.
 * League codes use the same lookup with a suffix. Short names, codes and articles are passed on to
 * TeamNameFormatter with the cleaned name. Every method is static, and none keeps state.
 */
package app.util;

import android.content.Context;

/**
 * Team names as the screens and notifications show them. A team's name comes from the string
 * resource "_<id>" when the app has one (a translated or shortened name for that team);
 * otherwise the name the server sent is shown, with its "&amp;" entities turned back into "&".
 * Short names, three-letter codes, articles and league ids come from TeamNameFormatter, which
 * looks them up by resource name in the same way. No team data lives in this class.
 */
public class TeamNames {

    /**
     * The team's display name: the "_<id>" resource for a positive id, otherwise the server name
     * cleaned. A null name with no resource gives "".
     */
    public static String getTeamName(Context context, String teamName, Integer teamId) {
        // For teamId 12 this looks up the resource "_12"; a null, zero or negative id skips the
        // lookup.
        String byId = resourceById(context, teamId, "");
        // An empty resource text counts as no resource, so the server name is used instead.
        if (byId != null && !byId.equals("")) return byId;
        return clean(teamName);
    }

    /** Same as getTeamName; used for headers and titles. */
    public static String getDisplayName(Context context, String teamName, Integer teamId) {
        return getTeamName(context, teamName, teamId);
    }

    /** Same as getTeamName, for notification texts. */
    public static String formatName(Context context, String teamName, Integer teamId) {
        return getTeamName(context, teamName, teamId);
    }

    /** Same as getTeamName. */
    public static String localizedName(Context context, String teamName, Integer teamId) {
        return getTeamName(context, teamName, teamId);
    }

    /** The name of the team that scored last, as getTeamName; used in goal notifications. */
    public static String formatTeamLabel(Context context, String teamName, Integer teamId) {
        return getTeamName(context, teamName, teamId);
    }

    /** Same as formatTeamLabel; shown in brackets after the scorer. */
    public static String getScoringTeamName(Context context, String teamName, Integer teamId) {
        return getTeamName(context, teamName, teamId);
    }

    /**
     * The name of a team given by the id text crestId and its number teamId, for the followed
     * users' rows. Returns crestId itself when no resource names the team, which the row then
     * shows as it is.
     */
    public static String getName(Context context, String crestId, int teamId) {
        // The int is boxed for resourceById; 0 or a negative id returns crestId at once.
        String byId = resourceById(context, teamId, "");
        if (byId != null && !byId.equals("")) return byId;
        // crestId is returned as given, without the "&amp;" replacement that clean does.
        return crestId;
    }

    /**
     * The short name for narrow labels, such as the own-goal rows: see
     * TeamNameFormatter.shortName (a "_short" resource, else the first 14 characters).
     */
    public static String getTeamLabel(Context context, String teamName, Integer teamId) {
        // A null name stays null, so TeamNameFormatter sees that there is no name rather than an
        // empty one.
        return TeamNameFormatter.shortName(context, teamName == null ? null : clean(teamName), teamId);
    }

    /**
     * The three-letter code of a team, e.g. "RMA": see TeamNameFormatter.teamCodeById (the
     * team's "_<id>_short" or "team_<id>" resource, a code resource named after the team, or the
     * first three letters in upper case).
     */
    public static String getTeamCode(Context context, String teamName, Integer teamId) {
        return TeamNameFormatter.teamCodeById(context, teamName == null ? null : clean(teamName), teamId);
    }

    /** Same as getTeamCode; passed on as "team3Char" to the team screen. */
    public static String getThreeCharName(Context context, String teamName, Integer teamId) {
        return getTeamCode(context, teamName, teamId);
    }

    /** The text a porra row shows for a team next to its name: its three-letter code. */
    public static String getTeamBadge(Context context, String teamName, Integer teamId) {
        return getTeamCode(context, teamName, teamId);
    }

    /**
     * The article put before the team's name in Spanish notifications ("El", "La", "Los"),
     * "x" for none, or "" when the app has no article resource for the team.
     */
    public static String getArticle(Context context, String teamName) {
        return TeamNameFormatter.articleTitle(context, teamName == null ? null : clean(teamName));
    }

    /**
     * The code of the league a team plays in, from the team's "_<id>_league" resource, e.g. "1"
     * for the first division. Returns null when the app has no such resource.
     */
    public static String getLeagueCode(Context context, int teamId) {
        String code = resourceById(context, teamId, "_league");
        // A resource holding only spaces counts as missing; otherwise the trimmed text is
        // returned, so " 1 " gives "1".
        if (code == null || code.trim().equals("")) return null;
        return code.trim();
    }

    /** Same as getLeagueCode. */
    public static String getTeamLeague(Context context, int teamId) {
        return getLeagueCode(context, teamId);
    }

    /**
     * The league id the server uses for a team-league code, e.g. "1" gives "17": see
     * TeamNameFormatter.mapLeagueId. Null for null or unknown codes.
     */
    public static String getLeagueId(String leagueCode) {
        return TeamNameFormatter.mapLeagueId(leagueCode);
    }

    // The text of the resource "_<id><suffix>", or null for no context, no positive id or no
    // such resource.
    private static String resourceById(Context context, Integer teamId, String suffix) {
        // The null check comes first because teamId <= 0 would unbox a null Integer and throw.
        if (context == null || teamId == null || teamId <= 0) return null;
        try {
            // getIdentifier returns 0 when the package has no string resource with that name.
            int resId = context.getResources().getIdentifier("_" + teamId + suffix, "string", context.getPackageName());
            if (resId == 0) return null;
            CharSequence text = context.getResources().getText(resId);
            return text == null ? null : text.toString();
        }
        catch (Exception ignored) { }

        // Any exception during the lookup ends here too, so callers only have to handle null.
        return null;
    }

    // The server escapes "&" as "&amp;" in team names, e.g. "Brighton &amp; Hove Albion".
    private static String clean(String teamName) {
        if (teamName == null) return "";
        // After the replacement the name is trimmed, so "Brighton &amp; Hove Albion " gives
        // "Brighton & Hove Albion".
        return teamName.replace("&amp;", "&").trim();
    }
}
