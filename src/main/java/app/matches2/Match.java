/*
 * Holds one team or match row for display: crest ids and images, win-loss record, score, category
 * and several integer sort keys. The record and score setters parse "a-b" text into two separate
 * counts, and the crest loaders turn a numeric id into an image name through TeamNames. The crest
 * getters fall back to the stored id when no image is set. compareTo chains the sort keys, so a
 * list of these objects orders by priority, then position, division, order, seed, group and count.
 */
package app.matches2;

import android.app.Activity;

import java.util.Date;

import app.util.TeamNames;

import org.json.JSONArray;

public class Match implements Comparable<Match> {
    private String subtitle;
    private Date date;
    private String dateText;
    private String teamId;
    private String record;
    private String info;
    private String crestId;
    private String shortName;
    private Double rating;
    private String secondaryCrestId;
    private String crestImage;
    private String secondaryCrestImage;
    private String displayName;
    private String category;
    private int count;
    private int group;
    /**
     * Defaults to -2, a negative value, so a row that never gets setOrder sorts ahead of rows with
     * order 0 or more in compareTo.
     */
    private int order = -2;
    private int seed;
    /**
     * -1 means unset: compareTo uses priority only when both sides differ from -1.
     */
    private int priority = -1;
    private int position;
    private int wins = 0;
    private int losses = 0;
    private int goalsFor = 0;
    private int goalsAgainst = 0;
    private JSONArray events;
    private String score;
    private int division;
    private String venue;
    private boolean highlighted;
    private boolean starred;
    private Match linked = null;
    private String stage;

    private JSONArray extras;

    /**
     * Falls back to the secondary crest id when no image was loaded or the image is empty, so
     * callers get the id instead.
     */
    public String getSecondaryCrestImage() {
        if (secondaryCrestImage == null || secondaryCrestImage.equals("")) {
            return secondaryCrestId;
        } else {
            return secondaryCrestImage;
        }
    }

    public int getLosses() {
        return losses;
    }

    public int getGoalsFor() {
        return goalsFor;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Stores the raw text first, then parses "2-1" into goalsFor 2 and goalsAgainst 1. Any failure
     * is swallowed by the catch, including null or text without a dash. A partial parse such as
     * "3-x" still sets goalsFor to 3 and leaves goalsAgainst at its previous value.
     */
    public void setScore(String score) {
        this.score = score;
        try {
            String[] scores = score.split("-");
            this.goalsFor = Integer.parseInt(scores[0]);
            this.goalsAgainst = Integer.parseInt(scores[1]);
        } catch (Exception e) {

        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEvents(JSONArray events) {
        this.events = events;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setSeed(int seed) {
        this.seed = seed;
    }

    public void setDivision(int division) {

        this.division = division;
    }

    public void setVenue(String venueName) {
        this.venue = venueName;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setLinked(Match linked) {
        this.linked = linked;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * crestId must be non-null, because the equals check runs outside the try.
     */
    public void loadCrest(Activity activity, String crestId) {
        // One team name is rewritten to the id "40" so that it parses as a number below.
        if (crestId.equals("Aston Villa")) {
            crestId = "40";
        }

        try {
            // The id is stored before parsing, so a non-numeric id is kept even though no image
            // name is looked up.
            this.crestId = crestId;
            // Any failure here or in TeamNames.getName is swallowed, leaving crestImage as it was.
            int resId = Integer.parseInt(crestId);
            this.crestImage = TeamNames.getName(activity, crestId, resId);
        } catch (Exception e) {

        }
    }

    public void setCrestId(String crestId) {
        // Same name-to-id rewrite as loadCrest, but without looking up an image.
        if (crestId.equals("Aston Villa")) {
            crestId = "40";
        }
        this.crestId = crestId;
    }

    public void setCrestImage(String crestImage) {
        this.crestImage = crestImage;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    @Override
    public int compareTo(Match other) {
        int result;

        // Higher priority sorts first when both priorities are set and differ. With this at 5 and
        // other at 3, the result is 3 - 5 = -2, so this comes first.
        if (priority != -1 && other.priority != -1 && priority != other.priority) {
            result = other.priority - priority;
        } else if (position < 0 && other.position >= 0) {
            result = -1;
        } else if (other.position < 0 && position >= 0) {
            result = 1;
        } else if (position != other.position) {
            result = other.position - position;
        } else if (division != other.division) {
            // Division, seed, group and count sort in ascending order, unlike position and order.
            result = division - other.division;
        } else if (order < 0 && other.order >= 0) {
            result = -1;
        } else if (other.order < 0 && order >= 0) {
            result = 1;
        } else if (order != other.order) {
            result = other.order - order;
        } else if (seed != other.seed) {
            result = seed - other.seed;
        } else if (group != other.group) {
            result = group - other.group;
        } else {
            // Count is the last tie-break; equal counts return 0.
            result = count - other.count;
        }
        return result;
    }

    public void setExtras(JSONArray extras) {
        this.extras = extras;
    }

    public Date getDate() {
        return date;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getDateText() {
        return dateText;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getCount() {
        return count;
    }

    /**
     * Parses "7-3" into wins 7 and losses 3, with the same swallow-on-failure rule as setScore;
     * the raw record is stored either way.
     */
    public void setRecord(String record) {
        this.record = record;
        try {
            String[] scores = record.split("-");
            this.wins = Integer.parseInt(scores[0]);
            this.losses = Integer.parseInt(scores[1]);
        } catch (Exception e) {

        }
    }

    public JSONArray getEvents() {
        return events;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getPosition() {
        return position;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getGroup() {
        return group;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Mirrors loadCrest for the secondary crest fields, with the same non-null requirement and the
     * same name rewrite.
     */
    public void loadSecondaryCrest(Activity activity, String crestId) {
        if (crestId.equals("Aston Villa")) {
            crestId = "40";
        }

        try {
            this.secondaryCrestId = crestId;
            int resId = Integer.parseInt(crestId);
            this.secondaryCrestImage = TeamNames.getName(activity, crestId, resId);
        } catch (Exception e) {

        }
    }

    public int getSeed() {
        return seed;
    }

    public void setSecondaryCrestId(String crestId) {
        if (crestId.equals("Aston Villa")) {
            crestId = "40";
        }
        this.secondaryCrestId = crestId;
    }

    public int getDivision() {
        return division;
    }

    public void setSecondaryCrestImage(String crestImage) {
        this.secondaryCrestImage = crestImage;
    }

    public String getVenue() {
        return venue;
    }

    public void setLosses(int losses) {
        this.losses = losses;
    }

    public String getStage() {
        return stage;
    }

    public Match getLinked() {
        return linked;
    }

    public String getCategory() {
        // A null category reads as "Other", so callers grouping by category get a non-null value.
        if (category == null) {
            return "Other";
        }
        return category;
    }

    public String getCrestId() {
        return crestId;
    }

    public String getCrestImage() {
        // Returns the crest id when no image was loaded or the image is empty.
        if (crestImage == null || crestImage.equals("")) {
            return crestId;
        } else {
            return crestImage;
        }
    }

    public int getWins() {
        return wins;
    }

    public JSONArray getExtras() {
        return extras;
    }

    public Double getRating() {
        return rating;
    }

    public String getTeamId() {
        return teamId;
    }

    public int getPriority() {
        return priority;
    }

    public int getGoalsAgainst() {
        return goalsAgainst;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getSecondaryCrestId() {
        return secondaryCrestId;
    }
}
