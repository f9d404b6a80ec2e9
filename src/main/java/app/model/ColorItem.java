/*
 * Holder for one color option. The category and value stay as constructed. The selected flag is
 * the only field that changes afterwards, through setSelected, so the same item can be marked or
 * unmarked without building a new one.
 */
package app.model;

/**
 * One color choice of an avatar part: the part it belongs to ("hair", "eyes", "shirt"...), the
 * value stored in the avatar for it (an index, as a String) and whether it is the one in use.
 */
public class ColorItem {
    private String category;
    private String value;
    private boolean selected;

    public ColorItem(String category, String value, boolean selected) {
        this.category = category;
        this.value    = value;
        this.selected = selected;
    }

    public String getCategory() {
        return category;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
