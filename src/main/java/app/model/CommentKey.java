/*
 * Identifies a comment thread by user id and match id, and carries an optional title and subtitle
 * plus a replies list that stays null until setReplies is called. equals and hashCode use only the
 * two ids, so keys that differ only in title or replies are equal.
 */
package app.model;

import java.util.ArrayList;

public class CommentKey {
    private String userId, matchId, subtitle, title;
    private boolean loaded;
    private ArrayList<Fixture> replies;

    public CommentKey(String userId, String matchId) {
        super ();

        this.userId = userId;
        this.matchId    = matchId;
        this.loaded     = false;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getTitle() {
        return title;
    }

    public String getUserId() {
        return userId;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ArrayList<Fixture> getReplies() {
        return replies;
    }

    public CommentKey(String userId, String matchId, String subtitle, String title) {
        super ();

        this.userId = userId;
        this.matchId    = matchId;
        this.subtitle   = subtitle;
        this.title      = title;
        this.loaded     = false;
    }

    public boolean equals(Object o) {
        if (o == null || (!(o instanceof CommentKey))) return false;
        // userId and matchId must be non-null on this key, or equals throws.
        return (userId.equals(((CommentKey) o).getUserId()) && matchId.equals(((CommentKey) o).getMatchId()));
    }

    public void setReplies(ArrayList<Fixture> newReplies) {
        replies = newReplies;
    }

    public int hashCode() {
        // Equal keys give equal concatenations, so the hash agrees with equals. Distinct keys can
        // collide: match 12 with user 3 and match 1 with user 23 both hash "123", and equals still
        // tells them apart.
        return (matchId + userId).hashCode();
    }
}
