/*
 * Renders one player token on a lineup pitch with a shirt number, a name, a goal counter, up to
 * two card icons, a substitution icon and a click highlight. init inflates the layout and starts
 * with goals and cards hidden. addGoal and addCard then count events and update the icons, while
 * setImPlayer, markRedCard and markEventGoing restyle the token image, the name background and the
 * number background. reset clears the counters and icons but keeps the styling; refreshLocalStyle
 * reapplies the styling from the stored side.
 */
package com.zalbetec.utilities.customlayouts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

public class PlayerLineupView extends RelativeLayout {
	private ImageView clickImage;
	private ImageView playerImage;
	private TextView numberText;
	private TextView playerText;
	private TextView goalsText;
	private ImageView goalsImage;
	private ImageView card1Image;
	private ImageView subsImage;
	private ImageView card2Image;
	
	/**
	 * Number of cards shown so far; addCard and getCardView use it to choose the icon slot for the
	 * next card.
	 */
	private int cardCount = 0;
	private int goalCount = 0;
	private boolean ready = false;
	private boolean local = false;
	
	private void init() {
		View tmpView = RelativeLayout.inflate(getContext(),R.layout.item_player_lineup, null);
		this.addView(tmpView);
		numberText = (TextView) tmpView.findViewById(R.id.tvNumber);
		playerText = (TextView) tmpView.findViewById(R.id.tvPlayer);
		playerImage = (ImageView) tmpView.findViewById(R.id.imPlayer);
		goalsText = (TextView) tmpView.findViewById(R.id.tvGoals);
		goalsImage = (ImageView) tmpView.findViewById(R.id.imGoals);
		card1Image = (ImageView) tmpView.findViewById(R.id.imCard1);
		card2Image = (ImageView) tmpView.findViewById(R.id.imCard2);
		subsImage = (ImageView) tmpView.findViewById(R.id.imSubs);
		clickImage = (ImageView) tmpView.findViewById(R.id.imClick);
		
		// card1Image stays INVISIBLE so it keeps its place, while card2Image and subsImage are
		// GONE and take no space until they are shown.
		this.goalsImage.setVisibility(View.INVISIBLE);
		this.goalsText.setText("");
		this.card1Image.setVisibility(View.INVISIBLE);
		this.card2Image.setVisibility(View.GONE);
		this.subsImage.setVisibility(View.GONE);
		goalCount = 0;
		cardCount = 0;
		this.setGravity(Gravity.CENTER);
	}

	public PlayerLineupView(Context context) {
		
		super(context);
		init();
	}

	
	
	/**
	 * A "Red" card draws a red icon and a "YellowRed" card draws a yellow one; both grey out the
	 * token through markRedCard. Any other type draws yellow. The first card fills card1Image, and
	 * each later card fills card2Image and also marks red, so two yellows show yellow, yellow and
	 * a red-marked token. A third card overwrites card2Image.
	 */
	public void addCard(String type) {
		int resid = R.drawable.ic_card_participate_yellow;
		switch(type)
		{
		case "Red":
		case "YellowRed":
			if (type.equals("Red")) {
				resid = R.drawable.ic_card_participate_red;
			}	
			markRedCard();
			break;
		default:
			break;

		}
		if(cardCount == 0)
		{
			if(card1Image != null)
			{
				card1Image.setVisibility(VISIBLE);
				card1Image.setImageResource(resid);
			}
		}
		else
		{
			if(card2Image != null)
			{
				card2Image.setVisibility(VISIBLE);
				card2Image.setImageResource(resid);
			}
			markRedCard();
		}
		cardCount++;
	}
	

	public void addGoal() {
		goalCount++;
		String goalString = "";
		// A single goal shows only the ball icon; from the second goal on the count is added, for
		// example x2.
		if (goalCount > 1) {
			goalString = "x" + goalCount;
		}
		this.goalsText.setText(goalString);
		this.goalsImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clears only the counters and icons; styling set by markRedCard or markEventGoing stays until
	 * setImPlayer runs again.
	 */
	public void reset() {
		resetGoals();
		resetCards();
	}

	public boolean isLocal() {
		return local;
	}
	
	/**
	 * Hides and returns the slot that the next addCard will fill: card1Image while no card has
	 * been counted, otherwise card2Image.
	 */
	public View getCardView(){
		if(cardCount==0){
			card1Image.setVisibility(View.INVISIBLE);
			return card1Image;
		}else{
			card2Image.setVisibility(View.INVISIBLE);
			return card2Image;
		}
	}
	
	public void markRedCard(){
		if (playerImage!=null&&playerText!=null&&numberText!=null) {
			playerImage.setImageResource(R.drawable.ic_player_lineup_red_card);
			playerText.setBackgroundResource(R.drawable.ic_ficha_nombre_red_card);
			numberText.setBackgroundResource(R.drawable.nivel_grey);
		}
	}
	
	public void markEventGoing() {
		playerImage.setImageResource(R.drawable.ic_player_lineup_event_going);
		playerText.setBackgroundResource(R.drawable.ic_ficha_nombre_event_going);
		numberText.setBackgroundResource(R.drawable.nivel1);
	}
 
	private void resetCards() {
		this.cardCount = 0;
		this.card1Image.setVisibility(View.INVISIBLE);
		this.card2Image.setVisibility(View.GONE);
	}
	
	private void resetGoals() {
		this.goalCount = 0;
		this.goalsText.setText("");
		this.goalsImage.setVisibility(View.INVISIBLE);
	}
	
	public void refreshLocalStyle(){
		// Reapplies the side styling from the last setImPlayer call, which replaces the
		// markRedCard or markEventGoing look; local starts false, so before any setImPlayer call
		// this gives the visitor style.
		this.setImPlayer(local);
	}
	
	public void showSubs(){
		this.subsImage.setVisibility(View.VISIBLE);
	}
	
	public void showClickAnimation(Animation animation) {
		if (clickImage != null) {
			clickImage.setVisibility(View.VISIBLE);
			if (animation != null) {
				clickImage.startAnimation(animation);
			}
		}
	}
	
	public void setPlayerNameBg(int resid){
	}
	
	public void setImPlayer(boolean local){
		this.local=local;
		if(local)
		{
			this.playerImage.setImageResource(R.drawable.ic_player_lineup_local);
			playerText.setBackgroundResource(R.drawable.ic_ficha_nombre_rojo);
			numberText.setBackgroundResource(R.drawable.nivel3);
		}
		else
		{
			this.playerImage.setImageResource(R.drawable.ic_player_lineup_visitor);
			playerText.setBackgroundResource(R.drawable.ic_ficha_nombre_azul);
			numberText.setBackgroundResource(R.drawable.nivel4);
		}
	}
	
	public void setNumber(int number){
		// Zero is shown as 0; only a negative number clears the text.
		if(number>=0)
			this.numberText.setText(Integer.toString(number));
		else
			this.numberText.setText("");
	}
	
	public void setPlayer(String player){
		this.playerText.setText(player);
	}
	
}
