/*
 * Immutable value object pairing match counts with point totals for three periods (last week, last
 * four weeks, all time) in one category. All fields are final and set once by the constructor, and
 * there are no setters, so an instance can be shared freely after construction.
 */
package app.stats;

/**
 * A participant's points and match counts in one category over the last week, the last four weeks
 * and in total. Points are null when there is no data for that period.
 */
public class PointsSummary
{
    private final int matchesLastWeek;
    private final int matchesFour;
    private final int matchesTotal;
    /**
     * The points are boxed Doubles so that a period with no data can be told apart from one that
     * scored zero; the match counts are primitives, so an empty period shows as 0.
     */
    private final Double pointsLastWeek;
    private final Double pointsFour;
    private final Double pointsTotal;

    /**
     * The arguments are stored as given, with no checks, so callers must keep this argument order:
     * counts first, then points.
     */
    public PointsSummary(int matchesLastWeek, int matchesFour, int matchesTotal, Double pointsLastWeek, Double pointsFour, Double pointsTotal)
    {
        this.matchesLastWeek = matchesLastWeek;
        this.matchesFour = matchesFour;
        this.matchesTotal = matchesTotal;
        this.pointsLastWeek = pointsLastWeek;
        this.pointsFour = pointsFour;
        this.pointsTotal = pointsTotal;
    }

    public int getMatchesLastWeek()
    {
        return matchesLastWeek;
    }

    public int getMatchesFour()
    {
        return matchesFour;
    }

    public int getMatchesTotal()
    {
        return matchesTotal;
    }

    public Double getPointsLastWeek()
    {
        return pointsLastWeek;
    }

    public Double getPointsFour()
    {
        return pointsFour;
    }

    public Double getPointsTotal()
    {
        return pointsTotal;
    }
}
