/*
 * Base for history rows: subclasses share an id, a date, a date text and two point values, and
 * each one picks its holder binding through accept.
 */
package app.model2;

import java.util.Date;

import game.duel.DuelRowHolder;

public abstract class HistoryEntry implements Comparable<HistoryEntry> {
	private String label, name;
	private int status = -1;
	private int sequence;
	private Date date;
	
	/**
	 * Newest date first, since the argument's date is compared to this one; both dates must be
	 * set.
	 */
	public int compareTo(HistoryEntry entry){
		return entry.getDate().compareTo(date);
	}
	
	public abstract void accept(DuelRowHolder holder);

	public Date getDate(){
		return date;
	}
	
	public void setDate(Date date){
		this.date = date;
	}

	public String getId() {
		return name;
	}

	public void setId(String name) {
		this.name = name;
	}

	public String getDateText() {
		return label;
	}

	public void setDateText(String label) {
		this.label = label;
	}

	public int getPoints() {
		return sequence;
	}

	public void setPoints(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * This value is -1 until setTotalPoints sets it.
	 */
	public int getPointsResult() {
		return status;
	}

	public void setTotalPoints(int status) {
		this.status = status;
	}
}
