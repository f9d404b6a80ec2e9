/*
 * History row for a product: accept calls bindProduct, and the product id is kept in url.
 */
package app.model2;

import game.duel.DuelRowHolder;

public class ProductEntry extends HistoryEntry {
	private String url;

	@Override
	public void accept(DuelRowHolder holder) {
		holder.bindProduct(this);
	}

	public String getProductId() {
		return url;
	}

	public void setProductId(String url) {
		this.url = url;
	}

}
