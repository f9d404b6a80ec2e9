/*
 * Plain holder for one board square, filled from the game's JSON by fromJson, with helpers for
 * emptiness and adjacency.
 */
package app.core.models.strategoal;

import org.json.JSONObject;

/**
 * One square of the duel board. id is the user who owns the piece on it; an empty square has a
 * null id and no piece id.
 */
public class Piece {
    public String id;
    public String pieceId;
    /** Rank as PieceIcons reads it (0 paparazzi ... 8 star), -1 on an empty square. */
    public int rank = -1;
    public int x, y;
    /** Whether the owner's rival may see the rank. */
    public boolean visible;
    public boolean ball;

    public Piece(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Reads a piece of the game's "pieces" array: _id, userID, rank, x, y, visible, ball.
     */
    public static Piece fromJson(JSONObject json) {
        // Missing coordinates become 0, missing ids null, a missing rank −1 and missing flags
        // false.
        Piece piece = new Piece(json.optInt("x"), json.optInt("y"));
        piece.pieceId = json.optString("_id", null);
        piece.id = json.optString("userID", null);
        piece.rank = json.optInt("rank", -1);
        piece.visible = json.optBoolean("visible", false);
        piece.ball = json.optBoolean("ball", false);
        return piece;
    }

    public boolean isEmpty() {
        // A userID stored as the text "null" counts as empty, as does a missing one.
        return id == null || id.equals("null");
    }

    public boolean isNextTo(Piece other) {
        // Manhattan distance of exactly 1: only orthogonal neighbours match. A diagonal square
        // gives 2 and the same square 0.
        return Math.abs(x - other.x) + Math.abs(y - other.y) == 1;
    }
}
