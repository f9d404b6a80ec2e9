/*
 * Holds one match entry, or a chat message that reuses the same fields, with team names, category,
 * ownership, times and optional scores. The first constructor derives owned from ownership and
 * sets both times to "00:00". The second keeps the full start string, cuts the end time out of it
 * and leaves owned false. Scores start null to mean unset, and items starts as an empty JSONArray.
 */
package app.model;

import java.util.Date;

import org.json.JSONArray;

public class MatchDraft {
    private String matchId, startTime, endTime, pendingText = null;
    private String teamName, opponent, ownership, homeName, venue;
    private Date date;
    private JSONArray items;
    private boolean owned, finished, enabled, submitted = false;
    private Avatar2 category;
    private Integer homeScore, awayScore;

    public MatchDraft(String matchId, String homeName, String teamName, String opponent, Avatar2 category, String ownership) {
        super ();

        this.matchId    = matchId;
        this.homeName   = homeName;
        this.teamName   = teamName;
        this.opponent   = opponent;
        this.category   = category;
        this.ownership  = ownership;

        // ownership must be non-null here, and only "propio" counts as owned.
        if (ownership.equals("propio")) this.owned = true;
        else                            this.owned = false;

        this.startTime = "00:00";
        this.endTime = "00:00";
        this.enabled = true;
        this.items = new JSONArray();
        homeScore = null;
        awayScore = null;
    }

    public MatchDraft(String matchId, String homeName, String teamName, String opponent, Avatar2 category, String ownership, String venue, String fechaInicio, boolean isFinished) {
        this.matchId    = matchId;
        this.homeName   = homeName;
        this.teamName   = teamName;
        this.opponent   = opponent;
        this.category   = category;
        this.ownership  = ownership;
        this.venue      = venue;
        // startTime keeps the whole string, while endTime holds just its HH:mm part.
        startTime       = fechaInicio;

        try {
            // Characters 11 to 15 of a timestamp shaped yyyy-MM-ddTHH:mm are the HH:mm part. A
            // null or shorter string throws, and the end time is left empty.
            endTime     = fechaInicio.substring(11,16);
        } catch (Exception e) {
            endTime     = "";
        }

        finished        = isFinished;
        this.enabled    = true;
        this.items      = new JSONArray();
        homeScore       = null;
        awayScore       = null;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getOpponent() {
        return opponent;
    }

    public Date getDate() {
        return date;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getPendingText() {
        return pendingText;
    }

    public String getOwnership() {
        return ownership;
    }

    public boolean isOwned() {
        return owned;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
    }

    public void setOpponent(String newOpponent) {
        opponent = newOpponent;
    }

    public void setDate(Date newDate) {
        date = newDate;
    }

    public void setStartTime(String newStartTime) {
        startTime = newStartTime;
    }

    /**
     * This setter has no fallback: a null string, or one shorter than 16 characters, throws
     * NullPointerException or StringIndexOutOfBoundsException.
     */
    public void setEndTimeFromIso(String newEndTime) {
        endTime = newEndTime.substring(11, 16);
    }

    public void setOwned(boolean newOwned) {
        owned = newOwned;
    }

    public void setPendingText(String newPendingText) {
        pendingText = newPendingText;
    }

    public void setOwnership(String newOwnership) {
        ownership = newOwnership;
    }

    /**
     * For a chat message: finished is the "read" flag that ChatPoster.postChats stores, so an
     * unread message is one not finished.
     */
    public void setUnread(boolean unread) {
        finished = !unread;
    }
}
