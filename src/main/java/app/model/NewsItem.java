/*
 * Immutable holder for a news line. The constructor's time argument is stored twice, as both
 * minute and code, and neither field changes afterwards.
 */
package app.model;

/**
 * One line of a match's live news: the text and the minute it happened. The feed's time doubles as
 * the item's code, so entries outside the match clock (negative times) can be told apart.
 */
public class NewsItem {

	private String text;
	private String minute;
	private String code;

	public NewsItem(String text, String time) {
		this.text = text;
		this.minute = time;
		this.code = time;
	}

	public String getText() {
		return text;
	}

	public String getMinute() {
		return minute;
	}

	public String getCode() {
		return code;
	}
}
