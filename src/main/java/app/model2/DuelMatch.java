/*
 * History row for a match: accept passes it to the holder's bindMatch, and its four strings are
 * set and read under different names.
 */
package app.model2;

import game.duel.DuelRowHolder;

public class DuelMatch extends HistoryEntry {
	private String sender, recipient, body, subject;

	@Override
	public void accept(DuelRowHolder holder) {
		holder.bindMatch(this);
	}

	public String getCode() {
		return body;
	}

	public String getType() {
		return subject;
	}

	public String getLocalName() {
		return sender;
	}

	public String getVisitorName() {
		return recipient;
	}

	/**
	 * Stored as body and returned by getCode; setLeagueId likewise feeds getType.
	 */
	public void setCategoryId(String body) {
		this.body = body;
	}

	public void setLeagueId(String subject) {
		this.subject = subject;
	}

	public void setLocalTeam(String sender) {
		this.sender = sender;
	}

	public void setVisitorTeam(String recipient) {
		this.recipient = recipient;
	}
}
