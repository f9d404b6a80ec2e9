/*
 * Renders the board the host's StrategoalGameActivity hands to updateGame as a rows×cols grid of
 * ImageViews backed by a parallel Piece[][] model. Taps become either sort-phase swaps or a
 * two-step move: firstPiece, then an adjacent secondPiece. confirmMove posts the layout or the
 * move through send. On success, send saves the answer, feeds the returned game back into
 * updateGame and reports the new state to the host. Either onCreateView or updateGame may come
 * first, since each draws once the other part is ready. A Handler asks the host to reload every
 * REFRESH_MILLIS while the rival plays; it pauses with the fragment and stops for good in onExit.
 */
package com.zalbetec.fragments.strategoal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.strategoal.StrategoalDuelPopupActivity;
import com.zalbetec.activities.strategoal.StrategoalGameActivity;

import app.core.adapters.strategoal.StrategoalPagerAdapter;
import app.core.models.strategoal.Piece;
import app.db.AppDatabase;
import app.limits.AppUrls;
import game.duel.PieceIcons;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The duel board. It draws the game the server sent, lets the user place the pieces (sort phase:
 * two own pieces swap places) or build a move (a piece, then a square next to it), and sends it
 * when the game screen's confirm button calls confirmMove. The server decides every outcome; the
 * answer is drawn as it comes. While the rival plays, the game is asked again every few seconds.
 */
public class BoardFragment extends Fragment {

    /**
     * Delay between background reloads while waiting for the rival: 15000 ms, so 15 seconds.
     */
    private static final int REFRESH_MILLIS = 15000;

    private LinearLayout boardLayout;
    /**
     * squares and board are both indexed [y][x], so squares[piece.y][piece.x] is a piece's view;
     * squares stays null until the first drawBoard.
     */
    private ImageView[][] squares;
    private Piece[][] board;
    /**
     * Sizes used until a game arrives; updateGame reads rows and cols with the same defaults.
     */
    private int rows = 8, cols = 5;

    private JSONObject game;
    private String gameId;
    private String myId;
    private boolean iAmUserOne;
    /**
     * Derived in updateGame: myTurn is never true once ended, and sortPhase is true only while the
     * game runs and the user's own side is unsorted.
     */
    private boolean selfTurn, opponentSorted, sortPhase, ended, started, myTurn;
    private int turnCount;
    private int ballType;
    /**
     * In the sort phase only firstPiece is used; in a move, firstPiece is the own piece and
     * secondPiece the adjacent target. Both are compared by identity with board entries, so
     * updateGame must clear them when it rebuilds the board.
     */
    private Piece firstPiece, secondPiece;
    /**
     * _id of the last duel popup opened, so the same lastDuel in repeated answers opens it only
     * once.
     */
    private String lastDuelShown;
    /**
     * True from the moment a request is queued until its answer or error arrives; taps and
     * confirmMove are ignored meanwhile.
     */
    private boolean sending = false;

    private Handler refreshHandler = new Handler();
    /**
     * Set by stopUpdates and cleared only in onResume; while set, neither scheduleRefresh nor the
     * runnable asks for the game.
     */
    private boolean updatesStopped = false;
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again at fire time, since the game may have ended, turned to the user or
            // lost its host since the post. The runnable only asks for a load; the timer is
            // re-armed by the scheduleRefresh call at the end of updateGame.
            StrategoalGameActivity activity = (StrategoalGameActivity) getActivity();
            if (activity != null && !updatesStopped && !ended && !myTurn) {
                activity.loadGame(gameId, false, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_strategoal_board, container, false);
        boardLayout = (LinearLayout) rootView.findViewById(R.id.lyBoard);
        // A game that arrived before the view is drawn now.
        if (game != null) {
            drawBoard();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also lifts a stop from stopUpdates, so coming back to the screen restarts polling.
        updatesStopped = false;
        scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the pending reload is removed; updatesStopped is left as is, so onResume can re-arm
        // the timer.
        pauseUpdates();
    }

    // Settings the game screen gives before each update

    public void setBallType(int ballType) {
        this.ballType = ballType;
    }

    public void setSelfTurn(boolean selfTurn) {
        this.selfTurn = selfTurn;
    }

    public void setOpponentSorted(boolean opponentSorted) {
        this.opponentSorted = opponentSorted;
    }

    /**
     * Takes the game object of the server's answer: userOne, userTwo, turnOne (whether it is
     * userOne's turn), turnsPlayed, userOneSorted, userTwoSorted, ended, winner (1 or 2),
     * endReason ("time", "abandon"), noPointsMatch, rows, cols, pieces and lastDuel.
     */
    public void updateGame(JSONObject gameObject, boolean fromServer, AppDatabase preferences, boolean firstTurn, boolean animate) {
        StrategoalGameActivity activity = (StrategoalGameActivity) getActivity();
        // If the fragment is detached, nothing changes and the previous game stays.
        if (activity == null || gameObject == null) return;

        game = gameObject;
        // The known id is kept when the object carries none.
        gameId = gameObject.optString("_id", gameId);
        // Element 0 of getUserIdAndToken is the user id, compared with userOne._id to find the
        // user's side; send puts elements 0 and 1 in the URL.
        myId = preferences.getUserIdAndToken()[0];

        JSONObject userOne = gameObject.optJSONObject("userOne");
        iAmUserOne = userOne != null && myId != null && myId.equals(userOne.optString("_id"));

        rows = gameObject.optInt("rows", 8);
        cols = gameObject.optInt("cols", 5);
        turnCount = gameObject.optInt("turnsPlayed", 0);
        started = turnCount > 0;
        ended = gameObject.optBoolean("ended", false);
        boolean turnOne = gameObject.optBoolean("turnOne", true);
        // Example: turnOne true and the user is userOne gives myTurn true; turnOne true and the
        // user is userTwo gives the rival's turn.
        myTurn = !ended && (turnOne == iAmUserOne);

        // A missing flag counts as sorted, so no sort phase is shown without it.
        boolean mySorted = gameObject.optBoolean(iAmUserOne ? "userOneSorted" : "userTwoSorted", true);
        sortPhase = !ended && !mySorted;

        // The board is rebuilt on every update. Pieces with coordinates outside rows×cols are
        // dropped, and each free cell gets an empty Piece(x, y), so drawing and taps never meet
        // null.
        board = new Piece[rows][cols];
        JSONArray pieces = gameObject.optJSONArray("pieces");
        if (pieces != null) {
            for (int i = 0; i < pieces.length(); i++) {
                JSONObject pieceJson = pieces.optJSONObject(i);
                if (pieceJson == null) continue;
                Piece piece = Piece.fromJson(pieceJson);
                if (piece.y >= 0 && piece.y < rows && piece.x >= 0 && piece.x < cols) {
                    board[piece.y][piece.x] = piece;
                }
            }
        }
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (board[y][x] == null) board[y][x] = new Piece(x, y);
            }
        }

        // Any half-built move or swap is dropped: the selected Piece objects are no longer on the
        // new board.
        firstPiece = null;
        secondPiece = null;
        // -1 and 0 clear the info button, as the deselect branch of onSquareClicked does.
        activity.setInfoButton(-1, 0, iAmUserOne, true);

        if (ended) {
            showResult(activity, gameObject);
        } else if (sortPhase) {
            activity.setAdapterMode(StrategoalPagerAdapter.MODE_SORT);
            activity.setSwipeEnabled(false);
            activity.showSortPhase();
        } else {
            activity.setAdapterMode(StrategoalPagerAdapter.MODE_GAME);
            activity.setSwipeEnabled(true);
            // The waiting view is shown only while the rival hasn't sorted and it isn't the user's
            // turn; once the rival has sorted, the rival's turn shows the opponent-move view.
            if (!opponentSorted && !myTurn) {
                activity.showWaitingTurn();
            } else if (myTurn) {
                activity.showMyMove();
                activity.updateMoveInfo(null, null, 0);
            } else {
                activity.showOpponentMove();
            }
        }

        // Only fresh server answers may open the duel popup; a call with fromServer false never
        // does.
        if (fromServer) {
            showLastDuel(activity, gameObject.optJSONObject("lastDuel"));
        }

        // Without a view yet, onCreateView draws later from the stored game.
        if (boardLayout != null) {
            drawBoard();
        }
        scheduleRefresh();
    }

    private void showResult(StrategoalGameActivity activity, JSONObject gameObject) {
        // The winner is side 1 or 2; when it is missing, -1 makes iWon false, so a defeat is
        // shown.
        int winner = gameObject.optInt("winner", -1);
        boolean iWon = winner == (iAmUserOne ? 1 : 2);
        String reason = gameObject.optString("endReason", "");
        // A rating the server left out is passed on as null.
        Double eloOne = gameObject.has("eloOne") ? gameObject.optDouble("eloOne") : null;
        Double eloTwo = gameObject.has("eloTwo") ? gameObject.optDouble("eloTwo") : null;
        Double myElo = iAmUserOne ? eloOne : eloTwo;
        Double opponentElo = iAmUserOne ? eloTwo : eloOne;
        boolean noRating = gameObject.optBoolean("noPointsMatch", false);
        activity.setSwipeEnabled(true);
        if (iWon) {
            activity.showVictory(reason.equals("time"), reason.equals("abandon"), myElo, opponentElo, noRating);
        } else {
            activity.showDefeat(reason.equals("time"), reason.equals("abandon"), myElo, opponentElo, noRating);
        }
    }

    /**
     * A capture the user hasn't seen yet opens the duel popup: pieceAttack, pieceDefend,
     * pieceEarned, winCondition and visibleByOther come from the game's lastDuel.
     */
    private void showLastDuel(StrategoalGameActivity activity, JSONObject lastDuel) {
        if (lastDuel == null) return;
        String duelId = lastDuel.optString("_id", "");
        // An empty id opens nothing. lastDuelShown is only an in-memory field, so a newly created
        // fragment may show the last duel again.
        if (duelId.equals("") || duelId.equals(lastDuelShown)) return;
        lastDuelShown = duelId;

        Intent intent = new Intent(activity, StrategoalDuelPopupActivity.class);
        intent.putExtra("pieceAttack", lastDuel.optInt("pieceAttack"));
        intent.putExtra("pieceDefend", lastDuel.optInt("pieceDefend"));
        intent.putExtra("pieceEarned", lastDuel.optInt("pieceEarned"));
        intent.putExtra("winCondition", lastDuel.optInt("winCondition"));
        intent.putExtra("visibleByOther", lastDuel.optBoolean("visibleByOther"));
        // The popup's "myTurn" means the user attacked: the fight came in the turn that has just passed.
        intent.putExtra("myTurn", game.optBoolean("turnOne", true) != iAmUserOne);
        intent.putExtra("iAmUserOne", iAmUserOne);
        startActivity(intent);
    }

    private void drawBoard() {
        if (getActivity() == null || board == null) return;

        // All views are rebuilt on each call, each with a new click listener bound to its [sy][sx]
        // cell.
        boardLayout.removeAllViews();
        squares = new ImageView[rows][cols];
        // Each square is 40 dp high; its width comes from weight 1, so the cols share a row
        // equally.
        int size = (int) (40 * getResources().getDisplayMetrics().density);

        // userOne sees its own side at the bottom: rows are drawn from the last one up.
        for (int r = 0; r < rows; r++) {
            // With 8 rows, userOne's first drawn row is y = 7 and its last is y = 0; userTwo sees
            // y = 0 at the top.
            int y = iAmUserOne ? rows - 1 - r : r;
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int x = 0; x < cols; x++) {
                ImageView square = new ImageView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1f);
                square.setLayoutParams(params);
                final int sx = x, sy = y;
                square.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The board is read at tap time, so the listener gets whichever Piece
                        // fills that cell after swaps.
                        onSquareClicked(board[sy][sx]);
                    }
                });
                // Views are stored by board coordinates, not by drawn row, so drawSquare needs no
                // flip.
                squares[y][x] = square;
                row.addView(square);
                drawSquare(board[y][x]);
            }
            boardLayout.addView(row);
        }
    }

    private void drawSquare(Piece piece) {
        ImageView square = squares[piece.y][piece.x];
        boolean selected = piece == firstPiece || piece == secondPiece;

        if (piece.ball) {
            // The lookup tries a drawable named after ballType; getIdentifier returns 0 when none
            // exists, and the default ball is used.
            int ball = getResources().getIdentifier("ic_duelo_ball_" + ballType, "drawable", getActivity().getPackageName());
            square.setBackgroundResource(ball != 0 ? ball : R.drawable.ic_duelo_ball);
        } else {
            // A background of 0 removes an earlier selection highlight.
            square.setBackgroundResource(selected ? R.drawable.button_style_ok_green : 0);
        }

        if (piece.isEmpty()) {
            square.setImageDrawable(null);
        } else {
            // The fifth argument to getPieceDrawable is true for own pieces and for rival pieces
            // the server marked visible.
            boolean mine = piece.id.equals(myId);
            int drawable = PieceIcons.getPieceDrawable(getActivity(), piece.rank, false, selected, mine || piece.visible, false, false);
            // A result of 0 or less leaves the square blank.
            if (drawable > 0) {
                square.setImageResource(drawable);
            } else {
                square.setImageDrawable(null);
            }
        }
    }

    private void redraw(Piece piece) {
        // This skips null (no previous selection) and any call made before the first drawBoard.
        if (piece != null && squares != null) drawSquare(piece);
    }

    private void onSquareClicked(Piece piece) {
        StrategoalGameActivity activity = (StrategoalGameActivity) getActivity();
        // Taps are ignored while detached, after the end, and while a request is in flight.
        if (activity == null || ended || sending) return;

        // An empty square never counts as mine, so its id is not read.
        boolean mine = !piece.isEmpty() && piece.id.equals(myId);

        if (sortPhase) {
            // Two own pieces swap places; the order is sent on confirm.
            if (!mine) return;
            // The first tap marks a piece and the second own tap swaps the two. Tapping the same
            // piece twice swaps it with itself and just clears the mark.
            if (firstPiece == null) {
                firstPiece = piece;
                redraw(piece);
            } else {
                Piece other = firstPiece;
                firstPiece = null;
                swap(other, piece);
            }
            return;
        }

        // Outside the sort phase, taps count only on the user's turn.
        if (!myTurn) return;

        // An own piece that is not next to the chosen one starts a new move.
        if (firstPiece == null || (mine && piece != firstPiece && !piece.isNextTo(firstPiece))) {
            // With nothing chosen, a rival or empty square is ignored. An own piece next to
            // firstPiece skips this branch and becomes the target below.
            if (!mine) return;
            // The old piece and target are redrawn after the fields change, so their highlight
            // goes away.
            Piece previous = firstPiece, previousTarget = secondPiece;
            firstPiece = piece;
            secondPiece = null;
            redraw(previous);
            redraw(previousTarget);
            redraw(piece);
            activity.setInfoButton(PieceIcons.getPieceDrawable(getActivity(), piece.rank, false, false, true, false, true), piece.rank, iAmUserOne, true);
            activity.updateMoveInfo(firstPiece, null, countMoves(firstPiece));
        } else if (piece == firstPiece) {
            firstPiece = null;
            Piece previous = secondPiece;
            secondPiece = null;
            redraw(piece);
            redraw(previous);
            activity.setInfoButton(-1, 0, iAmUserOne, true);
            activity.updateMoveInfo(null, null, 0);
        } else if (piece.isNextTo(firstPiece)) {
            Piece previous = secondPiece;
            secondPiece = piece;
            redraw(previous);
            redraw(piece);
            activity.updateMoveInfo(firstPiece, secondPiece, countMoves(firstPiece));
        }
    }

    /**
     * Squares a piece can go to: the ones next to it on the board.
     */
    private int countMoves(Piece piece) {
        // Only in-bounds neighbours are counted, whatever stands on them: a corner gives 2, an
        // edge square 3, an inner square 4.
        int count = 0;
        if (piece.x > 0) count++;
        if (piece.x < cols - 1) count++;
        if (piece.y > 0) count++;
        if (piece.y < rows - 1) count++;
        return count;
    }

    private void swap(Piece a, Piece b) {
        // Coordinates are swapped first, then each piece is written into its new cell; both cells
        // are overwritten, so the board holds no stale entry.
        int ax = a.x, ay = a.y;
        a.x = b.x;
        a.y = b.y;
        b.x = ax;
        b.y = ay;
        board[a.y][a.x] = a;
        board[b.y][b.x] = b;
        redraw(a);
        redraw(b);
    }

    // Calls from the game screen

    /**
     * Sends the placed pieces in the sort phase, or the move built on the board.
     */
    public void confirmMove() {
        // The guard stops a second send while one is in flight and any send after the end.
        if (sending || ended) return;
        final Map<String, String> params = new HashMap<>();
        params.put("gameID", gameId);

        // Every own piece is listed with its pieceId and current position, so the server gets the
        // full layout rather than the individual swaps.
        if (sortPhase) {
            JSONArray order = new JSONArray();
            try {
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < cols; x++) {
                        Piece piece = board[y][x];
                        if (!piece.isEmpty() && piece.id.equals(myId)) {
                            JSONObject json = new JSONObject();
                            json.put("_id", piece.pieceId);
                            json.put("x", piece.x);
                            json.put("y", piece.y);
                            order.put(json);
                        }
                    }
                }
            } catch (JSONException e) {
            }
            params.put("pieces", order.toString());
            // played false and sorted true reach setReturnData after a successful answer.
            send(AppUrls.getSortUrl(), params, false, true);
        } else {
            // Nothing is sent until both the piece and the target are chosen.
            if (firstPiece == null || secondPiece == null) return;
            params.put("pieceID", firstPiece.pieceId);
            params.put("x", Integer.toString(secondPiece.x));
            params.put("y", Integer.toString(secondPiece.y));
            send(AppUrls.getMovePieceUrl(), params, true, false);
        }
    }

    public void abandonGame() {
        Map<String, String> params = new HashMap<>();
        params.put("gameID", gameId);
        // Reported to setReturnData as played, like a move.
        send(AppUrls.getAbandonUrl(), params, true, false);
    }

    private void send(String baseUrl, final Map<String, String> params, final boolean played, final boolean sorted) {
        final StrategoalGameActivity activity = (StrategoalGameActivity) getActivity();
        // Nothing is sent before updateGame has set a game id.
        if (activity == null || gameId == null) return;

        final AppDatabase db = new AppDatabase(activity);
        String[] userData = db.getUserIdAndToken();
        // The user id and token are appended to the base URL as two path segments.
        String url = baseUrl + userData[0] + "/" + userData[1];
        sending = true;

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared first, so any outcome below lets the user tap again.
                        sending = false;
                        StrategoalGameActivity host = (StrategoalGameActivity) getActivity();
                        if (host == null) return;
                        try {
                            JSONObject json = new JSONObject(response);
                            // getString throws when error is missing, which leads to the
                            // no-connection toast.
                            String error = json.getString("error");
                            if (error.equals("0")) {
                                JSONObject newGame = json.getJSONObject("game");
                                host.resetCallDates(db);
                                // The list screen shows the new state without asking the server.
                                db.saveCall("duel_" + gameId, 0, json.toString());
                                // fromServer true lets a new lastDuel open its popup. updateGame
                                // re-derives myTurn and ended before the next line reports them.
                                updateGame(newGame, true, db, false, true);
                                host.setReturnData(myTurn, ended, ended && newGame.optInt("winner", -1) == (iAmUserOne ? 1 : 2),
                                        json.optString("expirationDateTurn", null), json.optLong("timeLeftToPlayOther", -1), played, sorted);
                            } else if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                // Codes 1 to 3 log the user out: InitActivity starts with LOGOUT
                                // in a cleared task, and this screen finishes.
                                Intent i = new Intent(host.getApplicationContext(), InitActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);
                                host.startActivity(i);
                                host.finish();
                            } else {
                                // Any other code shows the server's message_es, or a default text
                                // when it is absent.
                                Toast.makeText(host.getApplicationContext(), json.optString("message_es", host.getString(R.string.strategoal_move_piece_unable)), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(host.getApplicationContext(), host.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sending = false;
                StrategoalGameActivity host = (StrategoalGameActivity) getActivity();
                if (host != null) {
                    Toast.makeText(host.getApplicationContext(), host.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // The request is not cached and is tagged with the activity. It uses a 60 s timeout with
        // zero retries, so Volley doesn't repeat the POST.
        request.setShouldCache(false);
        request.setTag(activity);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        activity.getRequestQueue().add(request);
    }

    public boolean isGameEnded() {
        return ended;
    }

    public boolean isGameStarted() {
        return started;
    }

    public boolean isMyTurn() {
        return myTurn;
    }

    public int getTurnCount() {
        return turnCount;
    }

    /**
     * Shows the rating points at stake in this duel.
     */
    public void showEloBet(Double eloBet, boolean show) {
        if (show && eloBet != null && getActivity() != null) {
            // The value is shown with one decimal in the device locale, e.g. 12.345 as 12.3.
            Toast.makeText(getActivity(), String.format("%.1f", eloBet), Toast.LENGTH_SHORT).show();
        }
    }

    public void onExit() {
        // Unlike onPause, this keeps polling off until the next onResume.
        stopUpdates();
    }

    // Asking the server again while the rival plays

    private void scheduleRefresh() {
        // The pending reload is removed first, so repeated calls leave at most one queued.
        refreshHandler.removeCallbacks(refreshRunnable);
        if (!updatesStopped && game != null && !ended && !myTurn) {
            refreshHandler.postDelayed(refreshRunnable, REFRESH_MILLIS);
        }
    }

    public void pauseUpdates() {
        // Unlike stopUpdates, this leaves updatesStopped alone, so the next scheduleRefresh can
        // post again.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    public void stopUpdates() {
        updatesStopped = true;
        refreshHandler.removeCallbacks(refreshRunnable);
    }
}
