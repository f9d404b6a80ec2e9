/*
 * An item sorted by its sortKey, with an optional alias that getDisplayName prefers. Both
 * constructors that take a label store it as the sortKey and leave the label field null until
 * setLabel is called.
 */
package app.model;

public class RankedItem implements Comparable<RankedItem> {
    private String label, sortKey, alias;
    private int rank;
    private boolean selected;

    public RankedItem(String label) {
        this.sortKey   = label;
        this.selected   = false;
        this.alias      = null;
    }

    public RankedItem(String label, String alias) {
        this.sortKey   = label;
        this.alias      = alias;
        this.selected   = false;
    }

    public RankedItem() {
    }

    public String getLabel() {
        return label;
    }

    public String getSortKey() {
        return sortKey;
    }
    /**
     * Falls back to sortKey when no alias has been set.
     */
    public String getDisplayName() {
        return (alias != null)? alias : sortKey;

    }

    public int getRank() {
        return rank;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public void setSortKey(String newSortKey) {
        sortKey = newSortKey;
    }

    public int compareTo(RankedItem another) {
        // Compares sortKey in case-sensitive String order. An item from the no-argument
        // constructor has a null sortKey and throws here until setSortKey is called.
        return sortKey.compareTo(another.getSortKey());
    }

    public void setAlias(String newAlias) {
        alias = newAlias;
    }

    public void setSelected(boolean newSelected) {
        selected = newSelected;
    }

    public void setRank(int newRank) {
        rank = newRank;
    }
}
