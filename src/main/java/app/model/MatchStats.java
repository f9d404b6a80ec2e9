package app.model;

import app.util.AppConstants;

/**
 * Class definition for a match statistics.
 */
public class MatchStats {
    private String text;
    private String label;
    private String description;
    private float weight;
    private Double score;
    private AppConstants.League kind;
    private boolean valid;

    private int minutes;
    private int count;
    private int baseline;
    private int limit;
    private int duration;
    private boolean expired;
    /**
     * Start and end minutes of -1 mean not set.
     */
    private int startMinute = -1;
    private int endMinute = -1;
    private boolean unbounded = false;

    private double value;
    private String tag;
    private boolean home = false;
    private boolean away = false;
    private boolean reviewed = false;
    private boolean muted = false;

    private boolean visible = true;
    private boolean enabled = true;

    /**
     * MatchStats empty constructor
     */
    public MatchStats() {

        value = 0;
        count = 0;
        expired = false;
    }

    /**
     * MatchStats constructor with value arguments.
     * @param text statistic text
     * @param description statistic description
     * @param score statistic score
     * @param baseline baseline
     * @param limit limit, -1 if unbounded
     * @param home true if home team is involved
     * @param away true if away team is involved
     * @param muted muted status
     * @param tag statistics tag
     */
    public MatchStats(String text, String description, Double score, int baseline, int limit, boolean home, boolean away, boolean muted, String tag) {

        this.text = text;
        this.description = description;
        this.score = score;

        this.baseline = baseline;
        this.limit = limit;

        if (limit != -1) {
            duration = limit - baseline;
            unbounded = false;
        }
        else {
            unbounded = true;
            duration = 0;
        }

        this.home = home;
        this.away = away;
        this.muted = muted;
        this.tag = tag;
        this.visible = true;
        this.enabled = true;
    }

    /**
     * Sets the weight value.
     * @param weightVal statistics weight value
     */
    public void setWeight(float weightVal) {
        this.weight = weightVal;
    }

    /**
     * Sets the validation status value.
     * @param validVal validation status
     */
    public void setValid(boolean validVal) {
        this.valid = validVal;
    }

    /**
     * Sets the score.
     * @param score the score object for the statistics
     */
    public void setScore(Double score) {
        this.score = score;
    }

    /**
     * Sets the value.
     * @param value the statistics value
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * Sets the baseline for the statistics.
     * @param baseline the baseline for the statistics
     */
    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    /**
     * Sets the limit value.
     * @param limit the limit value
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sets the statistics kind.
     * @param kindVal the statistics kind
     */
    public void setKind(AppConstants.League kindVal) {
        this.kind = kindVal;
    }

    /**
     * Sets the muted status value.
     * @param mutedVal muted status
     */
    public void setMuted(boolean mutedVal) {
        this.muted = mutedVal;
    }

    /**
     * Gets the statistics instance count.
     * @return occurrence count
     */
    public int getCount() {
        return this.count;
    }

    /**
     * Gets the duration (limit minus baseline, 0 if unbounded).
     * @return duration value
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Gets the starting minute.
     * @return the starting minute
     */
    public int getStartMinute() {
        return this.startMinute;
    }

    /**
     * Gets the end minute.
     * @return the end minute
     */
    public int getEndMinute() {
        return this.endMinute;
    }

    /**
     * Gets the statistics text.
     * @return the statistics text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Gets the statistics label.
     * @return the statistics label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Gets the statistics description.
     * @return the statistics description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the weight value.
     * @return statistics weight value
     */
    public float getWeight() {
        return weight;
    }

    /**
     * Gets the score.
     * @return the score object of the statistics
     */
    public Double getScore() {
        return score;
    }

    /**
     * Gets the value.
     * @return the statistics value
     */
    public double getValue() {
        return value;
    }

    /**
     * Get the baseline for the statistics
     * @return the baseline for the statistics
     */
    public int getBaseline() {
        return baseline;
    }

    /**
     * Get the statistics kind
     * @return the kind of statistics
     */
    public AppConstants.League getKind() {
        return kind;
    }

    /**
     * Returns the validation status.
     * @return the validation status
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the expiry status of the statistics.
     * @return the expiry status of the statistics
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Method to see if no limit was specified.
     * @return true if no limit was specified
     */
    public boolean isUnbounded() {
        return unbounded;
    }

    /**
     * Method to check whether the statistics are visible.
     * @return true if visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Method to check whether the statistics are enabled.
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Method to see if the score is muted.
     * @return true if is muted
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Method to set the statistic instance count.
     * @param count the statistic instance count
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void computeDuration() {
        if (this.limit != -1) {
            this.duration = this.limit - this.baseline;
            this.unbounded = false;
        }
        else {
            this.duration = 0;
            this.unbounded = true;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (enabled == true)
            this.visible = true;
        else
            this.visible = false;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
