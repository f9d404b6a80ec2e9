/*
 * GameEvent variant that keeps its venue in its own field and sorts by ascending timestamp,
 * reversing GameEvent's order.
 */
package app.game.model;

public class LocalEvent extends GameEvent {

	private String venue2;
	
	@Override
	public void setVenue(String venue) {
		venue2 = venue;
	}
	
	@Override
	public String getVenue() {
		return venue2;
	}
	
	@Override
	public int compareTo(GameEvent event) {

		Long extTimestamp = event.getTimestamp();
		return Long.valueOf(getTimestamp()).compareTo(extTimestamp);
	}	
	
}
