package events;

/**
 * A goal; the scorer is the event's player and his team the one that scores.
 */
public class GoalEvent extends MatchEvent {
}
