/*
 * Match event that adds the incoming player's id, an empty string until setPlayerIn is called.
 */
package events;

/**
 * A substitution: the event's player goes off and the player with the playerIn id comes on.
 */
public class SubstitutionEvent extends MatchEvent {
    private String playerIn = "";

    public String getPlayerIn() {
        return playerIn;
    }

    public void setPlayerIn(String playerIn) {
        this.playerIn = playerIn;
    }
}
