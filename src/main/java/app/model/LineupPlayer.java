/*
 * Holds one lineup entry: the player's name, running order and role, plus an optional shirt
 * number, note and position label. Players sort by order, and setPosition turns a position into a
 * localized label through the Context passed in.
 */
package app.model;

import android.content.Context;

import app.util.AppConstants;

import com.zalbetec.R;

public class LineupPlayer implements Comparable<LineupPlayer> {

	private String name;
	private int order;
	private AppConstants.PlayerPosition position = AppConstants.PlayerPosition.NoPos;
	private Integer shirtNo;
	private String positionLabel;
	private String role;
	private String note;

	/**
	 * Position starts as NoPos, and positionLabel stays null until setPosition runs.
	 */
	public LineupPlayer(String name, int order, String role) {
		this.name = name;
		this.order = order;
		this.role = role;
	}

	/**
	 * Any order of 0 or below sorts last: 3 against 7 gives -4, and 0 against 5 gives 1. The first
	 * check wins, so when both players are at 0 or below, each returns 1 against the other.
	 */
	@Override
	public int compareTo(LineupPlayer player) {

		if (this.order <= 0)
			return 1;

		if (player.getOrder() <= 0)
			return -1;

		return (this.order - player.getOrder());
	}

	public String getNote() {
		return note;
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}

	public String getPositionLabel() {
		return positionLabel;
	}

	public Integer getShirtNo() {
		return shirtNo;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPosition(Context context, AppConstants.PlayerPosition position) {
		this.position = position;
		// Whether role is null picks between two string sets for the same position. A position
		// outside the four handled gets an empty label, and a null position throws when switched
		// on.
		switch (position) {
			case Goalkeeper:
				if (role == null)
					this.positionLabel = context.getString(R.string.position_in_field_goalkeeper);
				else
					this.positionLabel = context.getString(R.string.player_position_in_field_goalkeeper);

				break;
			case Defender:
				if (role == null)
					this.positionLabel = context.getString(R.string.position_in_field_defender);
				else
					this.positionLabel = context.getString(R.string.player_position_in_field_defender);

				break;
			case Midfield:
				if (role == null)
					this.positionLabel = context.getString(R.string.position_in_field_midfield);
				else
					this.positionLabel = context.getString(R.string.player_position_in_field_midfield);

				break;
			case Forward:
				if (role == null)
					this.positionLabel = context.getString(R.string.position_in_field_forward);
				else
					this.positionLabel = context.getString(R.string.player_position_in_field_forward);

				break;
			default:
				this.positionLabel = "";
				break;
		}
	}

	public void setShirtNo(Integer shirtNo) {
		this.shirtNo = shirtNo;
	}
}
