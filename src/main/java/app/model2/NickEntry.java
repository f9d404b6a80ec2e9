/*
 * History row for a participant: accept calls bindParticipant, and the nick is kept in url.
 */
package app.model2;

import game.duel.DuelRowHolder;

public class NickEntry extends HistoryEntry {
	private String url;
	
	@Override
	public void accept(DuelRowHolder holder){
		holder.bindParticipant(this);
	}

	public String getNick() {
		return url;
	}

	public void setNick(String url) {
		this.url = url;
	}
}
