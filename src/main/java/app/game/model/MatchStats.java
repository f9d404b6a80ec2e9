/*
 * Immutable holder for one statistics row. The label and both integer values are set in the
 * constructor and can only be read back through the getters afterwards.
 */
package app.game.model;

/**
 * One row of a match's statistics: the stat's label and the local and visitor values.
 */
public class MatchStats {

	private final int localValue;
	private final int visitorValue;
	private final String label;

	public MatchStats(int localValue, int visitorValue, String label) {
		this.localValue = localValue;
		this.visitorValue = visitorValue;
		this.label = label;
	}

	public int getLocalValue() {
		return localValue;
	}

	public int getVisitorValue() {
		return visitorValue;
	}

	public String getLabel() {
		return label;
	}
}
