package app.model;

import android.content.Context;
import android.view.animation.Animation;

import app.util.AppConstants;

import com.zalbetec.R;

import java.util.ArrayList;

/**
 * The MatchPlayer class holds a player's data within a match.
 */
public class MatchPlayer implements Comparable<MatchPlayer> {
	private boolean active = true;
	private Animation animation;
	private String slotKey;
	private int goalCount;
	private int number;
	private AppConstants.PlayerPosition position = AppConstants.PlayerPosition.NoPos;
	private int rating;
	private int scored;
	private boolean starter;
	private boolean substituted;
	private boolean linedUp;
	private boolean injured;
	private boolean sentOff;
	private boolean captain;
	private String squadKey;
	private Integer goalMinute;
	private Integer yellowMinute;
	private Integer redMinute;
	private boolean substitute;
	private String eventText;
	private String participationText;
	private String note;
	private boolean unknownPlayer;

	private ArrayList<Integer> minutes;
	private int eventCount;
	private int shotCount;
	private int passCount;
	private int foulCount;
	private int saveCount;

	/**
	 * Class constructor for lineup players
	 */
	public MatchPlayer(Context context, boolean linedUp, boolean mainSub) {

		this.active = true;
		this.minutes = null;
		this.eventCount = 0;
		this.shotCount = 0;
		this.passCount = 0;
		this.foulCount = 0;
		this.saveCount = 0;
		this.squadKey = null;
		this.slotKey = null;
		this.linedUp = linedUp;
		this.position = null;
		this.starter = false;
		this.substitute = false;
		this.substituted = false;
		this.sentOff = false;
		this.injured = false;
		this.captain = false;
		this.animation = null;

		if (mainSub == true) {
			this.substitute = true;
			participationText = context.getString(R.string.participate_player_substitutions);
		} else if (linedUp == true)
			this.participationText = context.getString(R.string.participate_player_lined_up);
		else
			this.participationText = context.getString(R.string.participate_player_not_lined_up);
	}

	/**
	 * Class constructor for unknown players
	 */
	public MatchPlayer(String note) {
		this.active = true;
		this.unknownPlayer = true;
		this.note = note;
	}

	/**
	 * Class constructor for squad players
	 */
	public MatchPlayer(String slotKey, int rating, String squadKey) {
		this.active = true;
		this.minutes = null;
		this.eventCount = 0;
		this.shotCount = 0;
		this.passCount = 0;
		this.foulCount = 0;
		this.saveCount = 0;
		this.slotKey = slotKey;
		this.rating = rating;
		this.goalCount = 0;
		this.squadKey = squadKey;
	}

	/**
	 * Copy constructor.
	 * @param matchPlayer the player to copy
	 */
	public MatchPlayer(MatchPlayer matchPlayer) {
		this.active = true;
		this.minutes = null;
		this.eventCount = 0;
		this.shotCount = 0;
		this.passCount = 0;
		this.foulCount = 0;
		this.saveCount = 0;
		this.slotKey = matchPlayer.getSlotKey();
		this.rating = matchPlayer.getRating();
		this.goalCount = matchPlayer.getGoalCount();
		this.squadKey = matchPlayer.getSquadKey();
		this.injured = matchPlayer.isInjured();
		this.note = matchPlayer.getNote();
		this.unknownPlayer = matchPlayer.isUnknownPlayer();
	}

	/**
	 * Class constructor to set player position in field.
	 */
	public MatchPlayer(Context context, AppConstants.PlayerPosition position) {
		this.active = true;
		this.minutes = null;
		this.eventCount = 0;
		this.shotCount = 0;
		this.passCount = 0;
		this.foulCount = 0;
		this.saveCount = 0;
		this.squadKey = null;
		this.slotKey = null;
		this.setPosition(context, position);
	}

	public Integer getRedMinute() {
		return this.redMinute;
	}

	public AppConstants.PlayerPosition getPosition() {
		return this.position;
	}

    /**
     * Method to return the player's score
     * @return the goals scored
     */
	public int getScored() {
		return this.scored;
	}

    /**
     * Method to return the participation text
     * @return player participation text
     */
	public String getParticipationText() {
		return this.participationText;
	}

    /**
     * Method to return player shirt number
     * @return the player shirt number
     */
	public int getNumber() {
		return this.number;
	}

	public String getNote() {
		return this.note;
	}

	public boolean isActive() {
		return this.active;
	}


	/**
	 * Method to see if the player has started
	 * @return true if the player started the game
	 */
	public boolean isStarter() {
		return this.starter;
	}

	/**
	 * Method to see if the player was substituted
	 * @return true if the player was substituted
	 */
	public boolean isSubstituted() {
		return this.substituted;
	}

	/**
	 * Method to check whether player has been lined up
	 * @return return true if the player was lined up
	 */
	public boolean isLinedUp() {
		return this.linedUp;
	}

	/**
	 * Method to check whether player is injured
	 * @return return true if the player is injured
	 */
	public boolean isInjured() {
		return this.injured;
	}

	public boolean isOwnGoal() {

		if (position == AppConstants.PlayerPosition.OwnGoal)
			return true;
		else
			return false;
	}

	/**
	 * Method to check whether player was sent off
	 * @return return true if the player was sent off
	 */
	public boolean isSentOff() {
		return this.sentOff;
	}

	/**
	 * Method to check whether player participated in a substitution event
	 * @return return true if the player participated in a substitution event
	 */
	public boolean isSubstitute() {
		return this.substitute;
	}

	public boolean isUnknownPlayer() {
		return this.unknownPlayer;
	}

	public void setActive(boolean activeVal) {
		this.active = activeVal;
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}

	public void setEventText(String eventText) {
		this.eventText = eventText;
	}

	public void setGoalCount(int goalCountVal) {
		this.goalCount = goalCountVal;
	}

	public void setStarter(boolean isStarter) {
		this.starter = isStarter;
	}

	public void setSubstituted(boolean substitutedVal) {
		this.substituted = substitutedVal;
	}

	/**
	 * A null value is treated as not lined up instead of failing on unboxing.
	 */
	public void setLinedUp(Boolean linedUpVal) {

		if (linedUpVal == null)
			this.linedUp = false;
		else
			this.linedUp = linedUpVal;
	}

	public void setInjured(boolean injuredVal) {
		this.injured = injuredVal;
	}

	public void setSlotKey(String slotKey) {

		this.slotKey = slotKey;
	}

	public void setFoulCount(int foulCountVal) {
		this.foulCount = foulCountVal;
	}

	public void setEventCount(int eventCountVal) {
		this.eventCount = eventCountVal;
	}

	public void incrementEventCount() {
		this.eventCount++;
	}

	public void setShotCount(int shotCountVal) {
		this.shotCount = shotCountVal;
	}

	/**
	 * Records an event minute (at most two are kept, in order); red cards are stored
	 * as a negative red minute instead.
	 */
	public void addEvent(int minute, String eventType) {

		if (minutes == null)
			minutes = new ArrayList<>();

		if (minutes.size() < 2) {

			if (!eventType.equals("Red")) {
				if (minutes.size() > 0) {
					// Keeps the two minutes ascending: with 70 held, adding 30 puts 30 before 70.
					if (minute < minutes.get(minutes.size() - 1))
						minutes.add(minutes.size() - 1, minute);
					else
						minutes.add(minute);
				} else
					minutes.add(minute);

				incrementEventCount();
			}

			// Red and YellowRed each add one more to the event count, so a YellowRed counts twice.
			if (eventType.equals("Red") || eventType.equals("YellowRed")) {
				setRedMinute(minute*-1);
				incrementEventCount();
			}
		}
	}



	public void setSaveCount(int saveCountVal) {
		this.saveCount = saveCountVal;
	}

	public void incrementGoalCount() {
		this.goalCount++;
	}

	public void setPassCount(int passCountVal) {
		this.passCount = passCountVal;
	}

	public void setRating(int ratingVal) {
		this.rating = ratingVal;
	}


	public void incrementShotCount() {
		this.shotCount++;
	}

	public void incrementSaveCount() {
		this.saveCount++;
	}

	public void setCaptain(boolean captainVal) {
		this.captain = captainVal;
	}

	public void incrementPassCount() {
		this.passCount++;
	}

	public void setGoalMinute(Integer goalMinuteVal) {
		this.goalMinute = goalMinuteVal;
	}

	public void setSquadKey(String squadKeyVal) {
		this.squadKey = squadKeyVal;
	}

	/**
	 * Comparison between two players: captains first and by goal count among themselves, otherwise starters first, then by rating.
	 * @param otherPlayer the player to compare with
	 */
	@Override
	public int compareTo(MatchPlayer otherPlayer) {

		if (this.captain == true && otherPlayer.captain == true) {
			return (otherPlayer.getGoalCount() - this.goalCount);
		} else if (this.captain != otherPlayer.captain) {
			return this.captain ? -1 : 1;
		}

		if (this.starter == true && otherPlayer.isStarter() == false)
			return -1;
		else if (this.starter == false && otherPlayer.isStarter() == true)
			return 1;
		else
			return this.compareByRating(otherPlayer);
	}

	public void setYellowMinute(Integer minuteVal) {
		this.yellowMinute = minuteVal;
	}

	/**
	 * Comparison between two players based on lined-up status, substitute status, keys and position.
	 *
	 * @param otherPlayer the MatchPlayer to compare with
	 * @return sort category values of the players
	 */
	public int compareForDisplay(MatchPlayer otherPlayer) {

		if ((this.linedUp == true) && (otherPlayer.isLinedUp() == false)) {
			return -1;
		} else if ((this.linedUp == false) && (otherPlayer.isLinedUp() == true)) {
			return 1;
		}

		if ((this.substitute == true) && (otherPlayer.isSubstitute() == false))
			return -1;
		else if ((this.substitute == false) && (otherPlayer.isSubstitute() == true))
			return 1;

		if ((this.position == null && this.squadKey == null && this.slotKey == null) && (otherPlayer.getSquadKey() != null && otherPlayer.getSlotKey() != null))
			return -1;
		else if ((this.squadKey != null && this.slotKey != null) && (otherPlayer.getSquadKey() == null && otherPlayer.getSlotKey() == null && otherPlayer.getPosition() == null))
			return 1;
		else
			return this.compareByPosition(otherPlayer);
	}

	public void setRedMinute(Integer minuteVal) {
		this.redMinute = minuteVal;
	}

	/**
	 * Comparison between two players based on position categories.
	 *
	 * @param otherPlayer the player to compare with
	 * @return sort category values of the players
	 */
	public int compareByPosition(MatchPlayer otherPlayer) {

		if (this.position != null && otherPlayer.getPosition() != null) {

			if (this.position.code != otherPlayer.getPosition().code)
				return (otherPlayer.getPosition().code - this.position.code);
			else {
				if ((this.squadKey == null && this.slotKey == null) && (otherPlayer.getSquadKey() != null && otherPlayer.getSlotKey() != null))
					return -1;
				else if ((this.squadKey != null && this.slotKey != null) && (otherPlayer.getSquadKey() == null && otherPlayer.getSlotKey() == null))
					return 1;
				else
					return this.compareTo(otherPlayer);
			}
		} else if (this.position == null && otherPlayer.getPosition() == null)
			return 0;
		else if (this.position == null)
			return -1;
		else
			return 1;
	}

	/**
	 * A rating of zero or less sorts last, and two such ratings tie. Higher ratings sort after
	 * lower ones, so 6 against 8 gives -2.
	 */
	public int compareByRating(MatchPlayer otherPlayer) {
		if (this.rating <= 0)
			return otherPlayer.getRating() <= 0 ? 0 : 1;
		else if (otherPlayer.getRating() <= 0)
			return -1;
		else
			return (this.rating - otherPlayer.getRating());
	}

	/**
	 * Higher shirt numbers come first. If the numbers tie and the other player has no rating, this
	 * player goes first.
	 */
	public int compareByNumber(MatchPlayer otherPlayer) {
		if (this.number != otherPlayer.getNumber())
			return (otherPlayer.getNumber() - this.number);
		else if (otherPlayer.getRating() <= 0)
			return -1;
		else
			return this.compareByRating(otherPlayer);
	}

	public void setScored(int scoredVal) {
		this.scored = scoredVal;
	}

	/**
	 * Throws on a null position because of the switch. Whether the slot key is set picks the
	 * string set, so set the slot key first.
	 */
	public void setPosition(Context context, AppConstants.PlayerPosition position) {
		this.position = position;

		switch (position) {
			case Goalkeeper:
				if (this.slotKey == null)
					participationText = context.getString(R.string.position_in_field_goalkeeper);
				else
					participationText = context.getString(R.string.player_position_in_field_goalkeeper);

				break;
			case Defender:
				if (this.slotKey == null)
					participationText = context.getString(R.string.position_in_field_defender);
				else
					participationText = context.getString(R.string.player_position_in_field_defender);

				break;
			case Midfield:
				if (this.slotKey == null)
					participationText = context.getString(R.string.position_in_field_midfield);
				else
					participationText = context.getString(R.string.player_position_in_field_midfield);

				break;
			case Forward:
				if (this.slotKey == null)
					participationText = context.getString(R.string.position_in_field_forward);
				else
					participationText = context.getString(R.string.player_position_in_field_forward);

				break;
			default:
				participationText = "";
				break;
		}
	}

	public ArrayList<Integer> getMinutes() {
		return minutes;
	}

	public void setNumber(int numberVal) {
		this.number = numberVal;
	}

	public void setSentOff(boolean sentOffVal) {
		this.sentOff = sentOffVal;
	}

	public void setSubstitute(boolean substituteVal) {
		this.substitute = substituteVal;
	}

	public void setNote(String noteVal) {
		this.note = noteVal;
	}

	public int getFoulCount() {
		return this.foulCount;
	}

	public int getEventCount() {
		return this.eventCount;
	}

	public int getShotCount() {
		return this.shotCount;
	}

	public int getSaveCount() {
		return this.saveCount;
	}

	public int getPassCount() {
		return this.passCount;
	}

	public int getRating() {
		return this.rating;
	}

	public Integer getGoalMinute() {
		return this.goalMinute;
	}

	/**
	 * Method to return the squad key
	 * @return squadKey
	 */
	public String getSquadKey() {
		return this.squadKey;
	}

	public Integer getYellowMinute() {
		return this.yellowMinute;
	}

    /**
     * Method to return Animation object
     * @return the player's animation
     */
	public Animation getAnimation() {
		return animation;
	}

    /**
     * Method to return the slot key
     * @return return the slot key
     */
	public String getSlotKey() {
		return this.slotKey;
	}

	/**
	 * A missing goal minute reads as 0.
	 */
	public int getGoalMinuteValue() {
		if (goalMinute == null)
			return 0;
		return this.goalMinute;
	}
	public int getGoalCount() {
		return this.goalCount;
	}

	public String getEventText() {
		return this.eventText;
	}

	public void setParticipationText(String message) {
		this.participationText = message;
	}

	/** True when the player plays for the local team of the match shown. */
	private boolean local;
	/** Display name of the player's team in the match shown. */
	private String teamName;

	public boolean isLocal() {
		return this.local;
	}

	public void setLocal(boolean localVal) {
		this.local = localVal;
	}

	public String getTeamName() {
		return this.teamName;
	}

	public void setTeamName(String teamNameVal) {
		this.teamName = teamNameVal;
	}
}
