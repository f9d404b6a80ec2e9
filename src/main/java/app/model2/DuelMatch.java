package app.model2;

import game.duel.DuelRowHolder;

public class DuelMatch extends HistoryEntry {
	private String sender, recipient, body, subject;

	@Override
	public void accept(DuelRowHolder holder) {
		// Routes this entry to the holder's match binding. A new entry kind needs its own bind
		// method on the holder.
		holder.bindMatch(this);
	}

	public String getBody() {
		return body;
	}

	public String getSubject() {
		return subject;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
}
