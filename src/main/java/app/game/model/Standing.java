/*
 * Table row pairing a label and tag with a position and point total, ordered by points, highest
 * first.
 */
package app.game.model;

public class Standing implements Comparable<Standing> {

	private Integer position;
	private Integer points;
	
	private String label;
	private String tag;

	@Override
	public int compareTo(Standing another) {
		// Both point totals must be set, since a null on either side throws NullPointerException;
		// 10 sorts before 7.
		return another.getPoints().compareTo(points);
	}

	public Integer getPoints() {
		return points;
	}

	public Integer getPosition() {
		return position;
	}

	public String getTag() {
		return tag;
	}

	public String getLabel() {
		return label;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	
}
