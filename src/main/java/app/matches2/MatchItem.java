/*
 * Base for list rows carrying a date, label, sequence and rank; each subclass draws itself by
 * calling its matching method on a MatchViewHolder through bind.
 */
package app.matches2;

import java.util.Date;

public abstract class MatchItem implements Comparable<MatchItem> {
    private Date date;
    private String label;
    private int sequence;
    /**
     * -1 means no rank; the view holder shows ranks of 0 or more only.
     */
    private int rank = -1;

    public abstract void bind(MatchViewHolder holder);

    @Override
    public int compareTo(MatchItem other) {
        // The comparison is reversed, so sorting puts the newest date first; both dates must be
        // non-null.
        return other.getDate().compareTo(date);
    }

    public Date getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public int getSequence() {
        return sequence;
    }

    public int getRank() {
        return rank;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
