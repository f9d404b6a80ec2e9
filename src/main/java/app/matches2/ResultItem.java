/*
 * A result row that the view holder draws with bindMatch and, when the row is clickable, converts
 * to JSON for the details screen.
 */
package app.matches2;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultItem extends MatchItem {
    /**
     * Defaults to an empty string, so "matchID" is written as a string even when setMatchId is
     * never called.
     */
    private String matchId = "";
    private String localName;
    private String visitorName;
    private String leagueId;
    private String categoryId;
    private int localId;
    private int visitorId;
    /**
     * Off by default, so a row gets a click listener only after setClickable(true).
     */
    private boolean clickable = false;

    @Override
    public void bind(MatchViewHolder holder) {
        holder.bindMatch(this);
    }

    // PUBLIC GETTERS
    public String getLocalName() {
        return localName;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public boolean isClickable() {
        return clickable;
    }

    // PUBLIC SETTERS
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setLeagueId(String leagueId) {
        this.leagueId = leagueId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public void setVisitorId(int visitorId) {
        this.visitorId = visitorId;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }

    /**
     * Builds the payload passed to the details activity, writing the date both as the Date object
     * and as milliseconds. getDate() must be non-null, because the handler catches only
     * JSONException from put. A NullPointerException from getTime() would propagate out of this
     * method.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("localID", localId);
            json.put("visitorID", visitorId);
            json.put("localName", localName);
            json.put("visitorName", visitorName);
            json.put("matchID", matchId);
            json.put("categoryID", categoryId);
            json.put("leagueID", leagueId);
            json.put("date", super.getDate());
            json.put("dateTime", super.getDate().getTime());
        } catch (JSONException e) {

        }

        return json;
    }
}
