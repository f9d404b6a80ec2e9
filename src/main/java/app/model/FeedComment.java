/*
 * Models one feed entry. It is either a user comment with an author and category, or a match event
 * built by the two longer constructors, which store the minute with an apostrophe as matchTime.
 * compareTo orders entries by match period when both have distinct, timed periods, and otherwise
 * by date. Likes and troll flags are counted optimistically: the increment methods raise the
 * visible count and a pending offset, and the apply methods absorb server deltas against that
 * offset. toJson reports counts minus any pending offset, plus the parent link, the read state and
 * the liked flag while it is unsynced.
 */
package app.model;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppConstants;
import app.util.DateUtils2;

public class FeedComment implements Comparable<FeedComment> {
    private String id, author, text, commentId, matchTime, timeLabel, fallbackDate, dateLabel;
    private String ownership, rawTime, title, source, displayName, homeName, awayName, homeCode;
    private String awayCode, detail;
    private Date date;
    private Avatar2 category;
    private Integer period;
    private ImageView avatarView;
    private RelativeLayout layout;
    private boolean visible, liked, flagged, read, spam = false, invalid = false;
    private boolean likeSynced = false, pinned = false;
    /**
     * Set once the comment has been written to the porra's local store.
     */
    private boolean saved = false;
    private FeedComment parent;
    /**
     * likeOffset and trollUnflags count local increments that no server delta has matched yet.
     */
    private int trollFlags = 0, likes = 0, trollUnflags = 0, likeOffset = 0;
    private Integer pendingLikes = null, pendingDislikes = null;

    /**
     * A period below 0 leaves period null, which compareTo treats as no period. The date labels
     * stay null when date is null.
     */
    public FeedComment(Activity activity, String id, String author, String text, String commentId, Avatar2 category, String ownership, String matchTime, Date date, boolean read, int period) {
        this.id             = id;
        this.author          = author;
        this.text           = text;
        this.commentId      = commentId;
        this.category       = category;
        this.ownership      = ownership;
        this.matchTime      = matchTime;
        this.date           = date;
        this.fallbackDate   = null;

        if (date != null){
            dateLabel = DateUtils2.formatTime(activity, date);
            timeLabel = DateUtils2.formatDayOrRelative(activity, date, true, false);
        }
        this.read           = read;
        this.visible        = true;
        this.liked          = false;
        if (period >= 0)
            this.period         = period;
        this.flagged        = false;

        // An entry without a category, or with a null or empty author, is flagged invalid.
        if (category == null || (author == null) || (author.equals(""))) invalid = true;
    }

    /**
     * Used for match events. matchTime becomes the source name plus an apostrophe, so "45" is
     * stored as "45'", and descripcion fills both source and displayName. period is always set
     * here, even when it is negative.
     */
    public FeedComment(Activity activity, String ownership, String fechaComentario, String titulo, String descripcion, String nombreFuente, Date dtFecha, int jugado) {
        this.ownership  = ownership;
        this.rawTime    = fechaComentario;
        this.title      = titulo;
        this.source     = descripcion;
        this.matchTime  = nombreFuente + "'";
        this.displayName    = descripcion;
        this.date       = dtFecha;

        if (date != null){
            dateLabel = DateUtils2.formatTime(activity, date);
        }

        this.visible        = true;
        this.period         = jugado;
        this.liked          = false;
        this.flagged        = false;
        this.invalid        = false;
    }

    /**
     * Works like the event constructor above, but also stores the home and away names and codes
     * and a time-only detail string. timeLabel is not set.
     */
    public FeedComment(Activity activity, String ownership, String homeName, String awayName, String homeTeamCode, String awayTeamCode, String titulo, String descripcion, String nombreFuente, Date dtFecha, String timeOnly, int period) {
        this.ownership  = ownership;
        this.homeName   = homeName;
        this.awayName   = awayName;
        this.homeCode   = homeTeamCode;
        this.awayCode   = awayTeamCode;
        this.title      = titulo;
        this.source     = descripcion;
        this.displayName = descripcion;
        this.matchTime  = nombreFuente + "'";
        this.date       = dtFecha;

        if (date != null){
            dateLabel = DateUtils2.formatTime(activity, date);
        }

        this.visible        = true;
        this.detail         = timeOnly;
        this.period         = period;
        this.liked          = false;
        this.flagged        = false;
        this.invalid        = false;
    }

    public boolean isRead() {
        return read;
    }

    public void setCategory(Avatar2 newCategory) {
        category = newCategory;
    }

    public void setVisible(boolean newVisible) {
        visible = newVisible;
    }

    public void setText(String newText) {
        text = newText;
    }

    public void setFallbackDate(String newDate) {
        fallbackDate = newDate;
    }

    public void bindViews(ImageView newImAvatar, RelativeLayout newLayout) {
        avatarView = newImAvatar;
        layout = newLayout;
    }

    public Avatar2 getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public String getId() {
        return id;
    }

    public ImageView getAvatarView() {
        return avatarView;
    }

    /**
     * Clearing likeSynced makes toJson include the liked flag.
     */
    public void setLiked(boolean newLiked) {
        liked = newLiked;
        likeSynced = false;
    }

    public void setLikes(int newLikes) {
        likes = newLikes;
    }

    public void setFlagged(boolean newFlagged) {
        flagged = newFlagged;
    }

    public int getLikes() {
        return likes;
    }

    public String getAuthor() {
        return author;
    }

    public Integer getPeriod() {
        return period;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAuthor(String newAuthor) {
        author = newAuthor;
    }

    public FeedComment getParent() {
        return parent;
    }

    public RelativeLayout getLayout() {
        return layout;
    }

    public boolean isSpam() {
        return spam;
    }

    public void setRead(boolean newRead) {
        read = newRead;
    }

    public void setParent(FeedComment newParent) {
        parent = newParent;
    }

    public void setSpam(boolean newSpam) {
        spam = newSpam;
    }

    public String getTitle() {
        return title;
    }

    public String getMatchTime() {
        return matchTime;
    }

    public int getTrollFlags() {
        return trollFlags;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setTrollFlags(int newTrollFlags) {
        trollFlags = newTrollFlags;
    }

    public String getOwnership() {
        return ownership;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets liked and likeSynced to the same value. With true, the comment is liked and already
     * synced, so toJson omits the flag; with false, toJson sends liked as false.
     */
    public void setLikedSynced(boolean synced) {
        liked = synced;
        likeSynced = synced;
    }

    /**
     * While local increments are pending, a server delta is taken as their echo and only the
     * offset drops. For example, incrementLikes moves likes from 5 to 6 with offset 1, and
     * applyLikes(1) then leaves likes at 6 with offset 0.
     */
    public void applyLikes(int delta) {
        if (likeOffset > 0) likeOffset--;
        else                likes += delta;
    }

    /**
     * Uses the same absorption scheme as applyLikes, with trollUnflags as the pending count.
     */
    public void applyTrollFlags(int delta) {
        if (trollUnflags > 0) trollUnflags--;
        else                  trollFlags += delta;
    }

    /**
     * Raises the shown count at once and records one pending increment, so the matching server
     * delta is not counted twice.
     */
    public void incrementLikes() {
        likes++;
        likeOffset++;
    }

    public void incrementTrollFlags() {
        trollFlags++;
        trollUnflags++;
    }

    /**
     * Periods decide only when both are non-null, neither is the Untimed code and they differ;
     * periods 1 and 2 give -1. Otherwise dated entries compare by date and sort before undated
     * ones, and two undated entries are equal.
     */
    public int compareTo(FeedComment another) {
        if (period != null && !period.equals(AppConstants.MatchPhase.Untimed.code)
                && another.period != null && !another.period.equals(AppConstants.MatchPhase.Untimed.code)
                && !period.equals(another.period))
            return period - another.period;
        else if (date != null && another.date != null)
            return date.compareTo(another.date);
        else if (date != null)
            return -1;
        else if (another.date != null)
            return 1;
        return 0;
    }

    public boolean isOwned() {
        // Only the ownership values "propio" and "ajeno" count as owned; null or any other string
        // does not.
        return ownership != null && (ownership.equals("propio") || ownership.equals("ajeno"));
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean newSaved) {
        saved = newSaved;
    }

    /**
     * A JSONException is swallowed, and the method returns whatever keys were put so far. org.json
     * drops a key whose value is null, so a null period or text simply leaves that key out.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", id);
            if (parent != null) result.put("ref", parent.getCommentId());
            result.put("text", text);
            result.put("commentID", commentId);
            // date.toString() uses Date's default format. Without a date, the raw fallbackDate
            // string is sent instead.
            if (date != null) result.put("dateTime", date.toString());
            else              result.put("dateTime", fallbackDate);
            result.put("matchTime", matchTime);
            result.put("read", read);
            result.put("period", period);
            // The counts sent leave out pending local increments: likes 6 with offset 1 sends 5.
            result.put("trollFlag", trollFlags - trollUnflags);
            result.put("likes", likes - likeOffset);
            result.put("spam", spam);
            if (!likeSynced) result.put("liked", liked);
        } catch (JSONException e) {
        }

        return result;
    }
}
