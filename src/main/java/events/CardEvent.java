/*
 * Match event that adds a card type, "Yellow" until setType changes it.
 */
package events;

/**
 * A card shown to the event's player; the type is "Yellow", "YellowRed" or "Red".
 */
public class CardEvent extends MatchEvent {
    private String type = "Yellow";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
