/*
 * Describes one prize for a winnings card: setters fill it, and bind passes it to the holder's
 * bindWinning. getSortDate gives its date and getParamValue its amount in cents, the two values
 * RankedItem reads here. The flags followersPrize, ranking and scorers tell the prize kinds apart.
 * Match prizes carry team names, and tournament prizes carry a category and a group.
 */
package parseStat;

import java.util.Date;

import ui.stats.StatsCardHolder;

/**
 * One prize won by the user: a match prize (local and visitor teams), a tournament prize (league
 * category and group), a ranking prize or a monthly followers prize, with its payment state.
 */
public class WinningStats extends RankedItem {

    /**
     * Null when no date was set; getSortDate then returns null.
     */
    private Date date = null;
    private String dateText = "";
    /**
     * Primitive, so a null amount given to setPrize is stored as 0.
     */
    private double prize = 0;
    private String state = null;
    private String email = null;
    private boolean pendingDeferred = false;
    private boolean followersPrize = false;
    private boolean ranking = false;
    private boolean scorers = false;
    /**
     * Zero-based; 0 both for the first group and for a prize whose group was never set.
     */
    private int group = 0;
    private String category = null;
    private String localName = null;
    private String visitorName = null;

    @Override
    public void bind(StatsCardHolder holder) {
        holder.bindWinning(this);
    }

    @Override
    public Date getSortDate() {
        return date;
    }

    /**
     * The parameter and both flags are ignored, so the amount is the only key. Example: 3.75
     * becomes 375 and 12.4 becomes 1240, rounded to the nearest cent.
     */
    @Override
    protected int getParamValue(int param, boolean global, boolean self) {
        // Cents, so prizes of a few euros still order correctly.
        return (int) Math.round(prize * 100);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The formatted date shown on the card.
     */
    public String getDate() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public double getPrize() {
        return prize;
    }

    public void setPrize(Double prize) {
        // A missing amount is stored as 0, so getPrize and the cents value stay defined.
        this.prize = (prize == null) ? 0 : prize;
    }

    /**
     * Payment state sent by the server ("Pending", "Requested", "Refunded"...).
     */
    public String getStatus() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * True while the prize waits to be redeemed by the user (automatic payments off).
     */
    public boolean isDeferred() {
        return pendingDeferred;
    }

    public void setPendingDeferred(boolean pendingDeferred) {
        this.pendingDeferred = pendingDeferred;
    }

    public boolean isFollowersPrize() {
        return followersPrize;
    }

    public void setFollowersPrize(boolean followersPrize) {
        this.followersPrize = followersPrize;
    }

    public boolean isRankingPrize() {
        return ranking;
    }

    public void setRanking(boolean ranking) {
        this.ranking = ranking;
    }

    /**
     * Tournament prizes of the scorers game.
     */
    public boolean isHitPlayers() {
        return scorers;
    }

    public void setScorers(boolean scorers) {
        this.scorers = scorers;
    }

    /**
     * Zero-based group of a tournament prize.
     */
    public Integer getPosition() {
        // Boxed from the int field, so it is never null.
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * League category of the prize, as IconResources takes it.
     */
    public String getLeague() {
        // Null unless setCategory was called.
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Null for prizes that are not from a match.
     */
    public String getLocalTeam() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getVisitorTeam() {
        // Null until setVisitorName is called.
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName = visitorName;
    }
}
