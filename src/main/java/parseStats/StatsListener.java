package parseStats;

/**
 * Listener type of which FirebaseNotificationService keeps one empty instance. Nothing in the app
 * calls a member of it, so it declares none.
 */
public interface StatsListener {
}
