package app.model2;

import game.duel.DuelRowHolder;

public class ProductEntry extends HistoryEntry {
	private String url;

	@Override
	public void accept(DuelRowHolder holder) {
		// Routes this entry to the holder's product binding.
		holder.bindProduct(this);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
