/*
 * Holds the minute, home and away texts for one row, each starting as two spaces, plus a dirty
 * flag that only callers set and clear.
 */
package app.model;

public class MinuteLabels {
    private String minute      = "  ", homeLabel = "  ", awayLabel = "  ";
    private boolean dirty;

    public String getMinute() {
        return minute;
    }

    public String getHomeLabel() {
        return homeLabel;
    }

    public String getAwayLabel() {
        return awayLabel;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean newDirty) {
        dirty = newDirty;
    }

    public void setMinute(String newMinute) {
        // An apostrophe is appended, so "45" is stored as "45'".
        minute = newMinute + "'";
    }

    public void setHomeLabel(String newLabel) {
        homeLabel = newLabel;
    }

    public void setAwayLabel(String newLabel) {
        awayLabel = newLabel;
    }
}
