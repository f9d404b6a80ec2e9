/*
 * Holds one match statistic as two counts, local and visitor, under a display name. All three
 * fields can be replaced through the setters after construction.
 */
package stats;

/**
 * One match statistic: the local and visitor values and the name shown for it (for example the
 * yellow cards of each team).
 */
public class MatchStat {

    private int local;
    private int visitor;
    private String name;

    public MatchStat(int local, int visitor, String name) {
        this.local = local;
        this.visitor = visitor;
        this.name = name;
    }

    public int getLocal() {
        return local;
    }

    public void setLocal(int local) {
        this.local = local;
    }

    public int getVisitor() {
        return visitor;
    }

    public void setVisitor(int visitor) {
        this.visitor = visitor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
