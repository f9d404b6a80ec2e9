/*
 * Maps league codes, championship ids, scoring rules and numeric levels or rankings to drawable
 * resource ids or localized strings. Every method is a lookup on its arguments alone, with a fixed
 * fallback when nothing matches. The league lookups share one pattern: leagueCode is matched first
 * and a few codes are refined by champId. The Push and Europe variants fall back to a champId
 * table when the code is null or unknown, while getLeagueIcon consults that table only when
 * leagueCode is null.
 */
package app.util;

import android.content.res.Resources;

import com.zalbetec.R;

public class IconResources {

    /**
     * A rule with no case here gets the no-hit drawable; a null rule throws NullPointerException
     * from the enum switch.
     */
    public static int getParticipantIcon(AppConstants.ScoringRule rule) {
        switch(rule) {
            case HitScore:
                return R.drawable.ic_participant_hitscore;
            case HitDiff:
                return R.drawable.ic_participant_hitdiff;
            case Hit1x2:
                return R.drawable.ic_participant_hit1x2;
            case HitGoalsWinner:
                return R.drawable.ic_participant_hitgoals_winner;
            case HitGoalsTotal:
                return R.drawable.ic_participant_hitgoals_total;
        }

        return R.drawable.ic_participant_no_hit;
    }

    /**
     * A non-null but unknown leagueCode returns btn_europe_padding without consulting the champId
     * table. For example, ("99", "17") gives btn_europe_padding, whereas getLeagueIconPush("99",
     * "17") gives the eng drawable.
     */
    public static int getLeagueIcon(String leagueCode, String champId) {
        // Replacing null with an empty string keeps the equals calls and the champId switch below
        // from throwing, since a switch on a null String throws NullPointerException.
        if(champId == null) champId = "";
        if(leagueCode != null) {
            switch (leagueCode) {
                case "32":
                    return R.drawable.btn_lista_ic_esp_push;
                case "31":
                    return R.drawable.btn_lista_ic_ita_push;
                case "30":
                    return R.drawable.btn_lista_ic_ger_push;
                case "7":
                    return R.drawable.btn_lista_ic_frc_push;
                case "1":
                    return R.drawable.btn_lista_ic_eng_push;
                case "86":
                    return R.drawable.btn_lista_ic_ukr_push;
                case "0":
                    return R.drawable.btn_lista_ic_all_new_push;
                // "393" and "EUR1" share one champId refinement; any other champId, including the
                // empty one, gives btn_europe_padding.
                case "393":
                case "EUR1":
                    if (champId.equals("7")) return R.drawable.btn_lista_ic_champions_push;
                    if (champId.equals("679")) return R.drawable.btn_lista_ic_europa_push;
                    if (champId.equals("1")) return R.drawable.btn_eurocup;
                    return R.drawable.btn_europe_padding;
                // Here champId "1" picks the padded eurocup drawable, unlike the unpadded one
                // chosen under "393" and "EUR1".
                case "4":
                    if (champId.equals("23755")) return R.drawable.button_style_lista_nations;
                    if (champId.equals("16")) return R.drawable.btn_lista_ic_wcup_big_shadow;
                    if (champId.equals("290")) return R.drawable.btn_lista_ic_wcup_female_big_shadow;
                    if (champId.equals("1")) return R.drawable.btn_eurocup_padding;
                    return R.drawable.btn_europe_padding;
            }
        } else {
            // Reached only when leagueCode is null; an unmatched champId falls through to the
            // final return.
            switch (champId) {
                case "17":
                    return R.drawable.btn_lista_ic_eng_push;
                case "35":
                    return R.drawable.btn_lista_ic_ger_push;
                case "23":
                    return R.drawable.btn_lista_ic_ita_push;
                case "34":
                    return R.drawable.btn_lista_ic_frc_push;
                case "8":
                    return R.drawable.btn_lista_ic_esp_push;
                case "218":
                    return R.drawable.btn_lista_ic_ukr_push;
                case "0":
                    return R.drawable.btn_lista_ic_all_new_push;
                case "1":
                    return R.drawable.btn_eurocup;
            }
        }

        return R.drawable.btn_europe_padding;
    }


    /**
     * champId is not normalised here, so callers must pass a non-null champId when leagueCode is
     * "393" or "4". A null or unknown leagueCode falls through to the champId table and then to
     * the all-new drawable.
     */
    public static int getLeagueIconPush(String leagueCode, String champId) {
        if(leagueCode != null) {
            switch (leagueCode) {
                case "32":
                    return R.drawable.btn_lista_ic_esp_push;
                case "31":
                    return R.drawable.btn_lista_ic_ita_push;
                case "30":
                    return R.drawable.btn_lista_ic_ger_push;
                case "7":
                    return R.drawable.btn_lista_ic_frc_push;
                case "1":
                    return R.drawable.btn_lista_ic_eng_push;
                case "86":
                    return R.drawable.btn_lista_ic_ukr_push;
                // "EUR1" and "393" both end at btn_europe_padding, whatever champId is.
                case "EUR1":
                    return R.drawable.btn_europe_padding;
                case "393":
                    if (champId.equals("7")) return R.drawable.btn_europe_padding;
                    if (champId.equals("679")) return R.drawable.btn_europe_padding;
                    return R.drawable.btn_europe_padding;
                case "4":
                    if (champId.equals("23755")) return R.drawable.button_style_lista_nations;
                    if (champId.equals("16")) return R.drawable.btn_lista_ic_wcup_big_shadow;
                    if (champId.equals("290")) return R.drawable.btn_lista_ic_wcup_female_big_shadow;
                    return R.drawable.btn_europe_padding;
            }
        }

        // Reached when leagueCode is null or matched none of the cases above; for example, (null,
        // "35") gives the ger drawable.
        if (champId != null) {
            switch (champId) {
                case "17":
                    return R.drawable.btn_lista_ic_eng_push;
                case "35":
                    return R.drawable.btn_lista_ic_ger_push;
                case "23":
                    return R.drawable.btn_lista_ic_ita_push;
                case "34":
                    return R.drawable.btn_lista_ic_frc_push;
                case "8":
                    return R.drawable.btn_lista_ic_esp_push;
                case "218":
                    return R.drawable.btn_lista_ic_ukr_push;
            }
        }

        // The fallback is the all-new drawable, not the btn_europe_padding that getLeagueIcon
        // returns.
        return R.drawable.btn_lista_ic_all_new_push;
    }

    /**
     * Same lookup and champId precondition as getLeagueIconPush, but the European codes resolve to
     * the unpadded btn_europe drawable.
     */
    public static int getLeagueIconEurope(String leagueCode, String champId) {
        if(leagueCode != null) {
            switch (leagueCode) {
                case "32":
                    return R.drawable.btn_lista_ic_esp_push;
                case "31":
                    return R.drawable.btn_lista_ic_ita_push;
                case "30":
                    return R.drawable.btn_lista_ic_ger_push;
                case "7":
                    return R.drawable.btn_lista_ic_frc_push;
                case "1":
                    return R.drawable.btn_lista_ic_eng_push;
                case "86":
                    return R.drawable.btn_lista_ic_ukr_push;
                case "EUR1":
                    return R.drawable.btn_europe;
                case "393":
                    if (champId.equals("7")) return R.drawable.btn_europe;
                    if (champId.equals("679")) return R.drawable.btn_europe;
                    return R.drawable.btn_europe;
                case "4":
                    if (champId.equals("23755")) return R.drawable.button_style_lista_nations;
                    if (champId.equals("16")) return R.drawable.btn_lista_ic_wcup_big_shadow;
                    if (champId.equals("290")) return R.drawable.btn_lista_ic_wcup_female_big_shadow;
                    return R.drawable.btn_europe;
            }

        }

        // Also reached for a non-null leagueCode that none of the cases above matched.
        if (champId != null) {
            switch (champId) {
                case "17":
                    return R.drawable.btn_lista_ic_eng_push;
                case "35":
                    return R.drawable.btn_lista_ic_ger_push;
                case "23":
                    return R.drawable.btn_lista_ic_ita_push;
                case "34":
                    return R.drawable.btn_lista_ic_frc_push;
                case "8":
                    return R.drawable.btn_lista_ic_esp_push;
                case "218":
                    return R.drawable.btn_lista_ic_ukr_push;
            }
        }

        return R.drawable.btn_lista_ic_all_new_push;
    }

    /**
     * Single-key lookup: "393", "EUR1" and "4" all collapse to btn_europe, and a null or unknown
     * code gives the all-new drawable.
     */
    public static int getLeagueIconByCode(String code) {
        if(code != null) {
            switch (code) {
                case "30":
                    return R.drawable.btn_lista_ic_ger_push;
                case "31":
                    return R.drawable.btn_lista_ic_ita_push;
                case "32":
                    return R.drawable.btn_lista_ic_esp_push;
                case "7":
                    return R.drawable.btn_lista_ic_frc_push;
                case "1":
                    return R.drawable.btn_lista_ic_eng_push;
                case "393":
                case "EUR1":
                case "4":
                    return R.drawable.btn_europe;
                case "86":
                    return R.drawable.btn_lista_ic_ukr_push;
            }
        }

        return R.drawable.btn_lista_ic_all_new_push;
    }

    /**
     * Starts from the international name and overwrites it only for the six recognised codes, so a
     * null or unknown code returns the international string.
     */
    public static String getLeagueName(Resources resources, String leagueCode) {
        String leagueName = resources.getString(R.string.leagues_names_international);

        if(leagueCode != null) {
            switch (leagueCode) {
                case "32":
                    leagueName = resources.getString(R.string.tournament_info_leagues_1);
                    break;
                case "31":
                    leagueName = resources.getString(R.string.leagues_names_serie_a);
                    break;
                case "30":
                    leagueName = resources.getString(R.string.leagues_names_bundesliga);
                    break;
                case "7":
                    leagueName = resources.getString(R.string.tournament_info_leagues_2);
                    break;
                case "1":
                    leagueName = resources.getString(R.string.tournament_info_leagues_3);
                    break;
                case "86":
                    leagueName = resources.getString(R.string.leagues_names_ukraine);
                    break;
            }
        }

        return leagueName;
    }

    /**
     * champCode wins over champId, so ("32", "7") returns the tournament_info_leagues_1 string
     * rather than the champions one. The champId checks run only when champCode is null or
     * unrecognised, and each guards against null itself.
     */
    public static String getLeagueShortName(Resources resources, String champCode, String champId) {
        if(champCode != null) {
            switch (champCode) {
                case "32":
                    return resources.getString(R.string.tournament_info_leagues_1);
                case "31":
                    return resources.getString(R.string.leagues_names_serie_a);
                case "30":
                    return resources.getString(R.string.leagues_names_bundesliga);
                case "7":
                    return resources.getString(R.string.tournament_info_leagues_2);
                case "1":
                    return resources.getString(R.string.leagues_names_premier_short);
                case "86":
                    return resources.getString(R.string.leagues_names_ukraine_short);
            }
        }

        if (champId != null && champId.equals("7")) {
            return resources.getString(R.string.leagues_names_champions_short);
        }
        if (champId != null && champId.equals("679")) {
            return resources.getString(R.string.leagues_names_europa);
        }
        if (champId != null && champId.equals("1")) {
            return resources.getString(R.string.leagues_names_eurocup_2021);
        }

        // A null champId, or one other than "7", "679" or "1", ends here.
        return resources.getString(R.string.leagues_names_international);
    }


    /**
     * Any level outside 1 to 5, such as 0 or a negative value, gets brick_level_0; levels 4 and 5
     * return the same drawable.
     */
    public static int getBrickLevelIcon(int level) {
        switch(level) {
            case 1:
                return R.drawable.brick_level_1;
            case 2:
                return R.drawable.brick_level_2;
            case 3:
                return R.drawable.brick_level_3;
            case 4:
                return R.drawable.brick_level_4;
            case 5:
                return R.drawable.brick_level_4;
        }

        return R.drawable.brick_level_0;
    }

    /**
     * Rankings 1 to 5 have their own drawables; every other value, including 0 and negatives, gets
     * the ranking-0 drawable.
     */
    public static int getTournamentRankingIcon(int ranking) {
        switch(ranking) {
            case 1:
                return R.drawable.btn_tournament_ranking_1;
            case 2:
                return R.drawable.btn_tournament_ranking_2;
            case 3:
                return R.drawable.btn_tournament_ranking_3;
            case 4:
                return R.drawable.btn_tournament_ranking_4;
            case 5:
                return R.drawable.btn_tournament_ranking_5;
        }

        return R.drawable.btn_tournament_ranking_0;
    }

    /**
     * Levels 1 to 5 map to their own squares; anything else gives level_square_0.
     */
    public static int getLevelSquareIcon(int level) {

        switch(level) {
            case 1:
                return R.drawable.level_square_1;
            case 2:
                return R.drawable.level_square_2;
            case 3:
                return R.drawable.level_square_3;
            case 4:
                return R.drawable.level_square_4;
            case 5:
                return R.drawable.level_square_5;
        }

        return R.drawable.level_square_0;
    }

    /**
     * Levels 1 to 5 map to their own backgrounds; anything else gives background 0.
     */
    public static int getParticipantBackgroundIcon(int level) {
        switch(level) {
            case 1:
                return R.drawable.ic_participant_background_1;
            case 2:
                return R.drawable.ic_participant_background_2;
            case 3:
                return R.drawable.ic_participant_background_3;
            case 4:
                return R.drawable.ic_participant_background_4;
            case 5:
                return R.drawable.ic_participant_background_5;
        }

        return R.drawable.ic_participant_background_0;
    }

    /**
     * Unlike getParticipantIcon, the fallback here is the 1x2 drawable, so any value other than -1
     * through 3 shows as a 1x2 hit; only -1 gives the no-hit drawable.
     */
    public static int getParticipantHitIcon(int hitType) {
        switch(hitType) {
            case -1:
                return R.drawable.ic_participant_no_hit;
            case 0:
                return R.drawable.ic_participant_hitscore;
            case 1:
                return R.drawable.ic_participant_hitdiff;
            case 2:
                return R.drawable.ic_participant_hitgoals_winner;
            case 3:
                return R.drawable.ic_participant_hitgoals_total;
        }

        return R.drawable.ic_participant_hit1x2;
    }

}
