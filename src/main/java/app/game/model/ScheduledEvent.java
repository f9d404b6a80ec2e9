package app.game.model;

/**
 * Scheduled events sort entries without a kind ahead of or behind kinded ones, depending on their
 * active and cancelled flags.
 */
public class ScheduledEvent extends GameEvent {

	private boolean pinned = false;

	@Override
	public int compareTo(GameEvent another) {

		// The check is on the exact class, so subclasses of ScheduledEvent fall back to the base
		// newest-first timestamp order.
		if (!another.getClass().equals(ScheduledEvent.class)) {
			return super.compareTo(another);
		}

		ScheduledEvent extSchedule = (ScheduledEvent) another;
		// This event has no kind. It goes first whenever it is active, unless the other is also
		// an active kindless event.
		if (super.getKind() == null) {

			if (getActive()) {
				if (extSchedule.getKind() == null && extSchedule.getActive()) {
					return super.compareTo(another);
				}
				return -1;
			} else {
				if (extSchedule.getKind() == null) {
					if (another.getActive()) {
						return 1;

					} else {
						return super.compareTo(another);
					}

				} else if (extSchedule.getCancelled()) {
					return -1;
				} else {
					return 1;
				}

			}

		} else {

			// This event has a kind but the other does not. An active kindless event wins;
			// otherwise a non-cancelled kinded event goes first.
			if (extSchedule.getKind() == null) {
				if (extSchedule.getActive()) {
					return 1;
				} else if (!getCancelled()) {
					return -1;
				} else {
					return 1;
				}
			} else {
				// Both events have a kind, so plain timestamp order applies.
				return super.compareTo(another);
			}
		}
	}

	public boolean getPinned() {
		return pinned;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	private boolean cancelled;
	public String getLabel() {
		return label;
	}

	/**
	 * @return the cancelled
	 */
	public boolean getCancelled() {
		return cancelled;
	}

	/**
	 * @param cancelled
	 *            the cancelled to set
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	private String label;
}
