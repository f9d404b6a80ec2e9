/*
 * Holds the app's shared constants: option arrays for intervals, stakes, points, multipliers, odds
 * and hours, source tag strings, and a set of enums. Most enums carry an int code set in their
 * constructor, and in some (MatchPhase, PlayerPosition) that code differs from the ordinal, so the
 * two are not interchangeable. League adds cyclic navigation and two mappings to string ids, while
 * FanRole and MatchEvent turn integers back into constants.
 */
package app.util;

public class AppConstants {

    public static String userNickKey = "USER_NICK";

    public static final int shortIntervals[] = {20, 4, 50};

    public static final int intervalOptions[] = {12, 25, 60, 120};

    public static final int stakeOptionsA[] = {4, 8, 20, 40};
    public static final int stakeOptionsB[] = {4, 8, 20, 40};
    public static final int pointOptions[] = {2, 4, 10, 20};
    public static final int multiplierOptions[] = {1, 2, 5, 10};
    /**
     * Four rows of three values, each row ascending, read as oddsTable[row][column].
     */
    public static final int oddsTable [][] = {{2, 5, 10}, {5, 10, 20}, {12, 25, 50}, {25, 50, 100}};

    public static final int hourOptions[] = {2, 4, 8, 12, 24, 48};

    public static String sourceOthers = "fromOthers";
    public static String sourceMatches = "fromPartidos";
    public static String sourceChats = "fromChats";
    public static String sourceLineups = "fromLineups";

    public static final int defaultPair[] = {1, 2};
    public static final int noneSelection[] = {-1, -1};

    /**
     * Ordinal equals code for every constant, LaLiga 0 through All 7, so values()[code] gives back
     * the league.
     */
    public enum League {
        LaLiga(0), Ligue1(1), Premier(2), Bundesliga(3), SerieA(4),
        Ukraine(5), Europa(6), All(7);

        public final int code;
        League (int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Cycles through the first seven constants and skips All: Ukraine goes to Europa and
         * Europa wraps to LaLiga. All also goes to LaLiga, because (7 + 1) % 8 is 0.
         */
        public static League nextLeague (League from) {
            if (from == Europa) {
                return LaLiga;
            } else {
                return values()[(from.ordinal() + 1) % values().length];
            }
        }

        /**
         * Plain wrap over all eight constants, so unlike nextLeague it steps Europa to All and All
         * back to LaLiga.
         */
        public static League nextLeagueSimple (League from) {
            return values()[(from.ordinal() + 1) % values().length];
        }

        /**
         * Mirror of nextLeague: LaLiga steps back to Europa rather than All, and All steps to
         * Europa (ordinal 6). Adding values().length keeps the modulo non-negative, though for
         * ordinals 1 to 7 the result is simply ordinal minus one.
         */
        public static League previousLeague (League from) {
            if (from == LaLiga) {
                return Europa;
            } else {
                return values()[(((from.ordinal() - 1) % values().length) + values().length) % values().length];
            }
        }

        /**
         * Switching on a null league throws NullPointerException, so league must be set. Europa
         * falls to the default and yields "EUR1", and All maps to "0".
         */
        public static String toApiId (League league) {
            switch (league) {
                case LaLiga:
                    return "32";
                case Ligue1:
                    return "7";
                case Premier:
                    return "1";
                case Ukraine:
                    return "86";
                case Bundesliga:
                    return "30";
                case SerieA:
                    return "31";
                case All:
                    return "0";
                default:
                    return "EUR1";
            }
        }

        /**
         * Gives the same ids as toApiId for the six single leagues and "EUR1" for Europa, but null
         * and All both return an empty string.
         */
        public static String toSourceId (League league) {
            if (null == league) {
                return "";
            }
            switch (league) {
                case LaLiga:
                    return "32";
                case Ligue1:
                    return "7";
                case Premier:
                    return "1";
                case Ukraine:
                    return "86";
                case Bundesliga:
                    return "30";
                case SerieA:
                    return "31";
                case Europa:
                    return "EUR1";
                default:
                    return "";
            }
        }
    }

    public enum FanRole {
        Paparazzi(0), Hooligan(1), Supporter(2), RiotPolice(3),
        Player(4), Captain(5), Coach(6), Referee(7), Star(8);

        public final int code;
        FanRole(int code) {
            this.code = code;
        }

        /**
         * Inverse of the constructor codes 0 to 8, which equal the ordinals here; any other
         * integer maps to Supporter.
         */
        public static FanRole fromCode (int code) {
            switch (code) {
                case 0:
                    return Paparazzi;
                case 1:
                    return Hooligan;
                case 2:
                    return Supporter;
                case 3:
                    return RiotPolice;
                case 4:
                    return Player;
                case 5:
                    return Captain;
                case 6:
                    return Coach;
                case 7:
                    return Referee;
                case 8:
                    return Star;
                default:
                    // for protection
                    return Supporter;
            }
        }
    }

    public enum SocialNetwork {
        Facebook(0), Twitter(1), Instagram(2), Email(3), Google(4);
        public final int code;
        SocialNetwork (int code) {
            this.code = code;
        }
    }

    public enum RankingSort {
        Name(0), Wins(1), Loses(2), Date(3);
        private final int code;
        RankingSort (int code) {
            this.code = code;
        }
    }

    /**
     * Codes run 0 to 6 with Miscellaneous first, so each name shared with PredictionRule sits one
     * higher here: HitScore is 1 here and 0 there.
     */
    public enum ScoringRule {
        Miscellaneous (0), HitScore(1),
        HitDiff(2), HitGoalsWinner(3),
        HitGoalsTotal(4), Hit1x2(5),
        HitNoHit(6);
        private final int code;

        ScoringRule(int code) {
            this.code = code;
        }
        public int getValue () {
            return code;
        }
    }

    public enum PredictionRule {
        HitScore(0), HitDiff(1),
        HitGoalsWinner(2), HitGoalsTotal(3),
        Hit1x2(4), HitNoHit(5);
        private final int code;
        PredictionRule (int code) {
            this.code = code;
        }
        public int getValue () {
            return code;
        }
        /**
         * HitNoHit is the last constant, so the explicit branch returns the same HitScore the
         * modulo would; the cycle covers all six rules.
         */
        public static PredictionRule nextRule (PredictionRule from) {
            if (from == HitNoHit) {
                return HitScore;
            } else {
                return values()[(from.ordinal() + 1) % values().length];
            }
        }
    }

    public enum RankingType {
        Winnings(0), Historic(1), Top(2);
        private final int code;
        RankingType (int code) {
            this.code = code;
        }
    }

    public enum LoginState {
        Email(0), PasswordDefault(1),
        PasswordUser(2), PasswordSet(3), PasswordError(4);
        private final int code;

        LoginState (int code) {
            this.code = code;
        }
    }

    public enum HitsScope {
        HitsTeam (0), HitsLeague(1), HitsWeek(2);
        private final int code;
        HitsScope (int code) {
            this.code = code;
        }
        public int getValue () {
            return code;
        }
    }

    public enum MatchEvent {
        Goals(0), Lineups(1), Substitutions(2), Benches(3), Cards(4);
        private final int code;
        MatchEvent(int code) {
            this.code = code;
        }

        /**
         * Filled once at enum initialization, since values() returns a new array copy on each
         * call.
         */
        private static MatchEvent valuesCache[] = values();
        /**
         * The index is the ordinal, which equals code here; n outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static MatchEvent fromIndex(int n) {
            return valuesCache[n];
        }
    }

    public enum BetTarget {
        None(0), TeamA(1), TeamB(2), TeamAB(3), TeamCategory(4), TeamTotal(5);
        private final int code;
        BetTarget (int code) {
            this.code = code;
        }

        public int getValue () {
            return code;
        }
    }

    /**
     * Codes are not ordinals: OwnGoal is -1 and NoPos is 10, so convert with code, not ordinal().
     */
    public enum PlayerPosition {
        Goalkeeper(0), Defender(1), Midfield(2), Forward(3),
        OwnGoal(-1), NoPos(10);
        public final int code;
        PlayerPosition (int code) {
            this.code = code;
        }
    }

    /**
     * Untimed has code -2 but ordinal 0, and every later phase's code is one below its ordinal,
     * e.g. End has ordinal 5 and code 4.
     */
    public enum MatchPhase {
        Untimed (-2), Pre(0), First(1), Break(2), Second(3), End(4),
        Overtime (5), FirstOve (6), SecondOve (7);
        public final int code;
        MatchPhase (int code) {
            this.code = code;
        }
    }

    public enum SideFilter {all, left, right, none}

    public enum SubscriptionTier {TEN, FREE, PREMIUM}
}
