/*
 * Holds one standings or score row within a group, with paired A and B values for regular time,
 * halves, overtime, extra time, shootout and penalties. Each setter stores the pair and its sum.
 * The one-argument constructor makes a group header with order -2. compareTo sorts by group, then
 * order, then season, so the header comes before that group's rows with a higher order.
 * setCompetition maps known competition names to a border drawable.
 */
package app.model;

import com.zalbetec.R;

public class ScoreTally implements Comparable<ScoreTally> {
    /**
     * order, rank and seed stay -1 until setOrder is called; a borderRes of 0 means no border
     * drawable has been chosen.
     */
    private int regularA = 0, regularB = 0, regularTotal = 0, secondHalfA = 0, secondHalfB = 0,
            secondHalfTotal = 0, overtimeA = 0, overtimeB = 0, overtimeTotal = 0, shootoutA = 0,
            shootoutB = 0, shootoutTotal = 0, firstHalfA = 0, firstHalfB = 0, firstHalfTotal = 0,
            extraA = 0, extraB = 0, extraTotal = 0, penaltyA = 0, penaltyB = 0, penaltyTotal = 0,
            order = -1, rank = -1, seed = -1, borderRes = 0;
    private final String name, season, group;
    private String competition;

    public ScoreTally(String name, String season, String group) {
        super();

        this.name   = name;
        this.season = season;
        this.group  = group;
    }

    // Marcador de cabecera
    public ScoreTally(String group) {
        super();

        name        = null;
        season      = null;
        order       = -2;
        this.group  = group;
    }

    public int compareTo(ScoreTally another) {
        if (!group.equals(another.getGroup()))      return group.compareTo(another.getGroup());
        // A header at -2 against a row at order 3 gives -5, so the header comes first.
        if (getOrder() != another.getOrder())       return getOrder() - another.getOrder();
        // Reached only when group and order are equal. The other row's season must then be
        // non-null, and two headers with null seasons compare equal.
        if (season != null)                         return season.compareTo(another.getSeason());

        return 0;
    }

    public void setFirstHalf(int firstA, int firstB) {
        firstHalfA = firstA;
        firstHalfB = firstB;
        firstHalfTotal = firstHalfA + firstHalfB;
    }

    public int getFirstHalfTotal() {
        return firstHalfTotal;
    }

    public void setSecondHalf(int secondA, int secondB) {
        secondHalfA = secondA;
        secondHalfB = secondB;
        secondHalfTotal = secondHalfA + secondHalfB;
    }

    public int getNetRegular() {
        // Subtracts the second-half total from the regular total: regular 3 and 1 with second half
        // 1 and 0 gives 4 - 1 = 3.
        return regularTotal - secondHalfTotal;
    }

    public int getSecondHalfTotal() {
        return secondHalfTotal;
    }

    public void setRegular(int regA, int regB) {
        regularA = regA;
        regularB = regB;
        regularTotal = regA + regB;
    }

    public int getRegularTotal() {
        return regularTotal;
    }

    public String getGroup() {
        return group;
    }

    public void setExtra(int extA, int extB) {
        extraA = extA;
        extraB = extB;
        extraTotal = extA + extB;
    }

    public int getBorderRes() {
        return borderRes;
    }

    public int getExtraTotal() {
        return extraTotal;
    }

    public void setOvertime(int overtimeA, int overtimeB) {
        this.overtimeA = overtimeA;
        this.overtimeB = overtimeB;
        this.overtimeTotal = overtimeA + overtimeB;
    }

    public int getOvertimeTotal() {
        return overtimeTotal;
    }

    public void setCompetition(String newCompetition) {
        competition = newCompetition;

        // competition must be non-null, since a switch on a null String throws. Names not listed
        // leave borderRes at its previous value.
        switch (competition) {
            case "Conference League Qualification":
            case "Europa League Qualification":
                borderRes = R.drawable.nivel_yellow_border;
                break;
            case "UEFA Europa League":
            case "Europa League":
                borderRes = R.drawable.nivel0_border;
                break;
            case "Champions League Qualification":
                borderRes = R.drawable.nivel1_border;
                break;
            case "Champions League":
                borderRes = R.drawable.nivel4_border;
                break;
            case "Relegation Playoff":
                borderRes = R.drawable.nivel_purple_border;
                break;
            case "Relegation":
                borderRes = R.drawable.nivel3_border;
                break;
        }
    }

    public void setPenalties(int penaltyA, int penaltyB) {
        this.penaltyA = penaltyA;
        this.penaltyB = penaltyB;
        this.penaltyTotal = penaltyA + penaltyB;
    }

    public int getPenaltyTotal() {
        return penaltyTotal;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    /**
     * groupOrder drives sorting, while groupRank and actualRank are stored as seed and rank.
     */
    public void setOrder(int groupOrder, int groupRank, int actualRank) {
        order = groupOrder;
        seed  = groupRank;
        rank  = actualRank;
    }

    public String getSeason() {
        return season;
    }

    public void setShootout(int shootoutA, int shootoutB) {
        this.shootoutA = shootoutA;
        this.shootoutB = shootoutB;
        this.shootoutTotal = shootoutA + shootoutB;
    }

    public int getShootoutTotal() {
        return shootoutTotal;
    }
}
