/*
 * Scores a match by weight: two named tournaments within the Internacional Clubes category get
 * fixed weights, and every other match sums a per-team weight for each side.
 */
package app.util;

public class ScoreWeights {

    private static double highWeight = 1.5;
    private static double mediumWeight = 2.5;
    private static double lowWeight = 0.5;
    private static double uefaChampionsWeight = 8;
    private static double euroleagueWeight = 5;

    /**
     * Category and tournament are matched exactly and case-sensitively; a null for either, or any
     * other tournament in that category, falls to the team sum. Example: team 17 against an
     * unlisted team gives 1.5 + 0.5 = 2.0, while the Liga de Campeones UEFA tournament in that
     * category gives 8.
     */
    public static double totalWeight(int homeTeam, int awayTeam, String tournament, String category) {
        double weight = 0;
        if (category != null && category.equals("Internacional Clubes")) {
            // ignore all teams
            if (tournament != null) {
                if (tournament.equals("Liga de Campeones UEFA")) {
                    weight = uefaChampionsWeight;
                    return weight;
                } else if (tournament.equals("Euroliga Uefa")) {
                    weight = euroleagueWeight;
                    return weight;
                }
            }
        }
        // look at teams
        weight += categoryWeight(homeTeam);
        weight += categoryWeight(awayTeam);
        return weight;
    }

    /**
     * Listed ids give 1.5 or 2.5 and every other id, zero and negatives included, gives 0.5, so a
     * team sum is never below 1.0.
     */
    private static double categoryWeight(int team) {
        double weight;
        switch (team) {
            case 17:
            case 33:
            case 39:
            case 44:
            case 1649:
            case 1653:
            case 1661:
            case 1678:
            case 2505:
            case 2506:
            case 2513:
            case 2816:
            case 2825:
            case 2833:
            case 2836:
            case 7080:
            case 34714:
            case 49787:
            case 151008:
            case 167510:
                weight = highWeight;
                break;
            case 35:
            case 38:
            case 42:
            case 1641:
            case 1644:
            case 2817:
            case 2829:
                weight = mediumWeight;
                break;
            default:
                weight = lowWeight;
                break;
        }
        return weight;
    }
}
