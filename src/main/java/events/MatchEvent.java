/*
 * Plain data holder whose fields all have defaults: minute 0, no player id, an empty name and
 * local set to true. Subclasses add the details of each kind of event.
 */
package events;

/**
 * One moment of a match timeline: the minute, the player it concerns and his team. The start and
 * end markers of the timeline are plain MatchEvents without a player id.
 */
public class MatchEvent {
    /**
     * EventComparator sorts any negative minute after all the others.
     */
    private int minute = 0;
    private String playerId = null;
    private String playerName = "";
    /**
     * Tells which of the two teams the player belongs to; new events start as true.
     */
    private boolean local = true;

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
