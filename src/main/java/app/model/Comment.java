/*
 * Immutable record of one reaction. It holds the comment's id, the target user id, the from value
 * and a like flag, where false means a dislike. All four are set by the constructor and only read
 * back.
 */
package app.model;

/**
 * A like or dislike one user left on a participant (userId) of a porra.
 */
public class Comment
{
    private String commentId;
    private String userId;
    private String from;
    private boolean like;

    public Comment(String commentId, String userId, String from, boolean like)
    {
        this.commentId = commentId;
        this.userId = userId;
        this.from = from;
        this.like = like;
    }

    public String getCommentId()
    {
        return commentId;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getFrom()
    {
        return from;
    }

    public boolean isLike()
    {
        return like;
    }
}
