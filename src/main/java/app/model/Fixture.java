/*
 * Holds one match fixture: the two teams and their labels, league, status, period, date, and a set
 * of flags, counts and texts that setters fill in after construction. Fixtures sort by date with
 * the earliest first and any undated fixture last, so sorting a list puts it in date order. copy()
 * rebuilds a fixture through the constructor, then replays most of the setters, and the result is
 * always flagged as saved.
 */
package app.model;

import java.util.Date;

/**
 * Class for fixtures
 */
public class Fixture implements Comparable<Fixture> {

	private String homeTeam;
	private String awayTeam;
	private String homeLabel;
	private String awayLabel;
	private String extra;
	private String venue;
	private String league;
	private String status;
	private String period;
	private boolean finished;
	private boolean live = false;
	private boolean saved;
	private boolean pending;
	private String referee;
	private int round;
	private Date date;
	private String note;
	private double rating;
	private int rank;
	private String code;
	private boolean selected = false;
	private int goals;
	private boolean favourite = false;
	private int minute;
	private boolean cancelled;
	private String shortLabel = null;

	public String getCode() {
		return code;
	}

	/**
	 * Teams, labels, pending flag and date are set only here, since they have no setters, while
	 * status, period and league can still change later. A new fixture starts neither saved nor
	 * cancelled. Every field not set here keeps its Java default (null, 0 or false) until its
	 * setter runs.
	 */
	public Fixture(String homeTeam, String awayTeam, String homeLabel, String awayLabel, String league, String status, String period, boolean pending, Date date) {

		this.homeTeam = homeTeam;
		this.awayTeam = awayTeam;
		this.homeLabel = homeLabel;
		this.awayLabel = awayLabel;
		this.league = league;
		this.cancelled = false;
		this.status = status;
		this.period = period;
		this.saved = false;
		this.pending = pending;

		this.date = date;

	}

	public void setExtra(String extraVal)
	{
		this.extra = extraVal;
	}

	public void setNote(String noteVal)
	{
		this.note = noteVal;
	}

	public void setLeague(String leagueVal)
	{
		this.league = leagueVal;
	}

	public void setSaved(boolean savedVal)
	{
		this.saved = savedVal;
	}

    public void setSelected(boolean selectedVal)
    {
        this.selected = selectedVal;
    }

    public void setFinished(boolean finishedVal)
    {
        this.finished = finishedVal;
    }

    public void setPeriod(String period)
    {
        this.period = period;
    }

	public void setGoals(int goalsVal)
    {
        this.goals = goalsVal;
    }

    public void setVenue(String venueVal)
    {
        this.venue = venueVal;
    }

	public void setLive(boolean liveVal)
	{
		this.live = liveVal;
	}
	
    public void setRound(int roundVal)
    {
        this.round = roundVal;
    }

    public void setReferee(String refereeVal)
    {
        this.referee = refereeVal;
    }
    
	public void setFavourite(boolean favouriteVal)
	{
		this.favourite = favouriteVal;
	}

    public void setMinute(int minuteVal)
    {
    	this.minute = minuteVal;
    }
    
    public void setRating(double ratingVal)
    {
        this.rating = ratingVal;
    }

    /**
     * Falls back to 0 when the text is not a number: "7.5" gives 7.5, while "abc" throws
     * NumberFormatException and null throws NullPointerException inside parseDouble, and both are
     * caught here.
     */
    public void setRatingFromText(String ratingVal)
    {
        try {
        	this.rating = Double.parseDouble(ratingVal);
        } catch (Exception e) {
            this.rating = 0;
        }
    }
    
    public void setCancelled(boolean cancelledVal)
    {
        this.cancelled = cancelledVal;
    }


    public void setCode(String code)
    {
        this.code = code;
    }

    public void setRank(int rankVal)
    {
        this.rank = rankVal;
    }

    public void setStatus(String status)
	{
		this.status = status;
	}

	/**
	 * Comparison between two fixtures by date; fixtures without a date sort last
	 * @param otherFixture the fixture to compare with
	 */
	@Override
    public int compareTo(Fixture otherFixture) {
    	
    	// A null date sorts after any real date; two null-dated fixtures compare as equal.
    	if (date == null)
    		return otherFixture.getDate() == null ? 0 : 1;
    	
    	// Only reached when this fixture has a date, so a dated fixture sorts ahead of an undated
    	// one; otherwise Date.compareTo puts the earliest first.
    	if (otherFixture.getDate() == null)
        	return -1;

		// Both dates are non-null here.
		return this.date.compareTo(otherFixture.getDate());
    }
    
    /**
     * Extra, selected, cancelled and shortLabel are not carried over and take their defaults in
     * the copy. The copy holds the same Date object as this fixture, so changing that Date through
     * one shows in the other.
     */
    public Fixture copy() {

		Fixture fixture = new Fixture(this.homeTeam, this.awayTeam, this.homeLabel, this.awayLabel, this.league, this.status, this.period, this.pending, this.date);

		fixture.setReferee(this.referee);
		fixture.setFavourite(this.favourite);
		fixture.setCode(this.code);
		// Set to true whatever this fixture's own saved flag is.
		fixture.setSaved(true);
		fixture.setRating(this.rating);
		fixture.setMinute(this.minute);
		fixture.setFinished(this.finished);
		fixture.setGoals(this.goals);
		fixture.setNote(this.note);
		fixture.setLeague(this.league);
		fixture.setRound(this.round);
		fixture.setRank(this.rank);
		fixture.setVenue(this.venue);
		fixture.setLive(this.live);

		return fixture;
    }

	public String getExtra()
    {
        return(this.extra);
    }
	
	public String getShortLabel()
    {
        return(this.shortLabel);
    }

	public String getNote()
    {
        return(note);
    }

	public Date getDate()
    {
        return(this.date);
    }

	public String getLeague(){
		return(this.league);
	}
	
	public boolean isSelected() {
		return (this.selected);
	}
	
	public boolean isSaved() {
		return (this.saved);
	}

    public boolean isFinished() {
        return (this.finished);
    }

	public int getGoals() {
		return this.goals;
	}

    public String getVenue() {
        return (this.venue);
    }

	public boolean isFavourite() {
		return (this.favourite);
	}

	public boolean isLive() {
		return(this.live);
	}
	
	public int getRound() {
		return (this.round);
	}
	
	public String getReferee() {
		return (this.referee);
	}

    public int getMinute() {
    	return(this.minute);
    }
    
    public double getRating() {
    	return(this.rating);
    }
    
    public boolean isCancelled() {
    	return(this.cancelled);
    }

    public int getRank() {
    	return(this.rank);
    }

	public String getAwayTeam() {
		return awayTeam;
	}

	public String getHomeTeam() {
		return homeTeam;
	}

	public String getHomeLabel() {
		return homeLabel;
	}

	public String getAwayLabel() {
		return awayLabel;
	}
}
