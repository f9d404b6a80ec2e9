/*
 * Displays one lineup row with a shirt number, a player name and a minute, all from one inflated
 * item layout and changed only through setters. setImPlayer picks the number background by side,
 * setLocal mirrors the three texts horizontally, and setSearchedTeam switches the name between a
 * highlight colour and white. Each setter works on its own, so they can be called in any order
 * after construction.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbetec.R;

public class LineupPlayerView extends LinearLayout {
	private boolean local=true;
	private boolean searchedTeam = true;
	private TextView numberText;
	private TextView playerText;
	private TextView minuteText;
	/**
	 * Highlight colour for the name when setSearchedTeam(true) is called; colorNormal is the white
	 * used otherwise.
	 */
	private int colorMarcado;
	private int colorNormal;

	public LineupPlayerView(Context context) {
		super(context);
		colorMarcado=context.getResources().getColor(R.color.avatarBlonde);
		colorNormal=context.getResources().getColor(R.color.white);
		init(context);
	}

	private void init(Context context) {
		// Inflated without a parent and then added, so this LinearLayout wraps the item layout as
		// its child and the three lookups search inside it.
		View tmpView = LinearLayout.inflate(context,R.layout.item_scorer_matches_team, null);
		this.addView(tmpView);
		numberText = (TextView) tmpView.findViewById(R.id.tvNumber);
		playerText = (TextView) tmpView.findViewById(R.id.tvPlayer);
		minuteText = (TextView) tmpView.findViewById(R.id.tvMinute);
		colorMarcado=context.getResources().getColor(R.color.avatarBlonde);
		colorNormal=context.getResources().getColor(R.color.white);
		this.setGravity(Gravity.CENTER);
	}

	public void setImPlayer(boolean local){
		this.local=local;
		
		if(local)
		{
			this.numberText.setBackgroundResource(R.drawable.nivel3);
		}
		else
		{
			this.numberText.setBackgroundResource(R.drawable.nivel4);
		}
	}
	
	public void setLocal(boolean local) {
		this.local = local;
		if (local) {
			playerText.setScaleX(1);
			numberText.setScaleX(1);
			minuteText.setScaleX(1);
		} else {
			// A scale of -1 mirrors each text view about its pivot; calling setLocal(true) sets
			// the scale back to 1.
			playerText.setScaleX(-1);
			numberText.setScaleX(-1);
			minuteText.setScaleX(-1);
		}
	}

	public void setMinute(int minute) {
		if (minute > 0) {
			// For example 45 shows as 45'; a minute of zero or less clears the text.
			this.minuteText.setText(minute + "'");
		} else {
			this.minuteText.setText("");
		}
	}
	public void setNumber(int number) {
		if(number>0){
			this.numberText.setText(Integer.toString(number));
			
			this.numberText.setVisibility(VISIBLE);
		}else{
			// A hidden number keeps its old text, so a later positive number replaces that text
			// and makes the view visible again.
			this.numberText.setVisibility(GONE);
		}
	}
	public void setPlayer(String player) {
		
		try {
			// Reverses the comma-separated parts, so "Last, First" becomes "First Last " with a
			// trailing space, and a name with no comma shows as is plus a space. A null name
			// throws here and is handled by the catch.
			String[] playName = player.split(",");
			StringBuilder finalString = new StringBuilder();

			for (int i = playName.length - 1; i >= 0; i--) {
				finalString.append(playName[i].trim());
				finalString.append(" ");
			}
			this.playerText.setText(finalString);
		} catch (Exception e) {
			this.playerText.setText(player);
		}
	}
	
	public void setSearchedTeam(boolean hasSearched) {
		searchedTeam = hasSearched;
		if (hasSearched) {
			playerText.setTextColor(colorMarcado);
		} else {
			playerText.setTextColor(colorNormal);
		}
	}
	
}
