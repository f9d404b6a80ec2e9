/*
 * Adapter that turns the activity's Duel list into rows and sends row taps to a confirm popup or
 * straight to the game screen. getView reuses row views through a RowHolder tag and rebinds every
 * field and click listener, because a recycled row may have shown a duel in another state. The
 * popup's answer comes back through the activity to resumeGame or removeDuel, which find the duel
 * by game id; removeDuel also posts the rejection to the server. onGameResult folds the game
 * screen's result Intent into the matching Duel and tells the activity whether the game ended.
 */
package duel.list;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.strategoal.StrategoalActivity;

import app.db.AppDatabase;
import app.limits.AppUrls;
import app.model2.Duel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of the duel list (ongoing or ended). A row opens its game; ended rows also offer a
 * rematch. The list is the activity's own, so the activity only calls notifyDataSetChanged.
 */
public class DuelListAdapter extends BaseAdapter {

    private StrategoalActivity activity;
    /**
     * removeDuel deletes from this same list object, so the activity's list shrinks with it and
     * getCount reads the new size.
     */
    private ArrayList<Duel> duels;

    public DuelListAdapter(StrategoalActivity activity, ArrayList<Duel> duels) {
        this.activity = activity;
        this.duels = duels;
    }

    public int getCount() {
        return duels.size();
    }

    public Object getItem(int position) {
        return duels.get(position);
    }

    public long getItemId(int position) {
        // The position serves as the id, so ids shift after removeDuel drops a row.
        return position;
    }

    /**
     * Keeps the child views of one inflated row, so rebinding a recycled row skips the
     * findViewById lookups.
     */
    static class RowHolder {
        RelativeLayout row;
        ImageView avatar;
        TextView nick, description, date, timeLeft, status;
        ImageView rematch;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Duel duel = duels.get(position);
        View view = convertView;
        RowHolder holder;

        // A row is inflated only when no recycled view is offered; attachToRoot is false because
        // the adapter view adds the row itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_strategoal_duel, parent, false);

            holder = new RowHolder();
            holder.row = (RelativeLayout) view.findViewById(R.id.rlDuelRow);
            holder.avatar = (ImageView) view.findViewById(R.id.imAvatarDuel);
            holder.nick = (TextView) view.findViewById(R.id.tvNickDuel);
            holder.description = (TextView) view.findViewById(R.id.tvDescriptionDuel);
            holder.date = (TextView) view.findViewById(R.id.tvDateDuel);
            holder.timeLeft = (TextView) view.findViewById(R.id.tvTimeLeftDuel);
            holder.status = (TextView) view.findViewById(R.id.tvStatusDuel);
            holder.rematch = (ImageView) view.findViewById(R.id.btnRematch);
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }

        // Without an opponent yet the duel waits for a random rival.
        String nick = duel.getNick();
        // An empty nick is treated like a null one.
        if (nick == null || nick.equals("")) {
            holder.nick.setText(R.string.strategoal_waiting_turn);
        } else {
            holder.nick.setText(nick);
        }
        holder.description.setText(duel.getDescription());

        String day = duel.getDayLabel() != null ? duel.getDayLabel() : "";
        String time = duel.getTimeLabel() != null ? duel.getTimeLabel() : "";
        // Missing labels become empty strings and trim drops the joining space, so a day "Mon"
        // with no time shows "Mon", and two missing labels give empty text.
        holder.date.setText((day + " " + time).trim());

        // The Facebook picture wins over the stored avatar; with neither, the ic_btn_ficha_random
        // drawable is shown.
        if (duel.getFacebookAvatar() != null) {
            holder.avatar.setImageBitmap(duel.getFacebookAvatar());
        } else if (duel.getAvatar() != null) {
            holder.avatar.setImageBitmap(duel.getAvatar());
        } else {
            holder.avatar.setImageResource(R.drawable.ic_btn_ficha_random);
        }

        if (duel.isEnded()) {
            holder.timeLeft.setVisibility(View.GONE);
            Boolean won = duel.getWinnerFlag();
            // A null flag means neither a win nor a loss and shows the cancelled text.
            if (won == null) {
                holder.status.setText(R.string.strategoal_duel_canceled);
            } else if (won) {
                holder.status.setText(R.string.strategoal_win);
            } else {
                holder.status.setText(R.string.strategoal_lose);
            }
            // A rematch needs a known opponent, so the button hides when the duel never got a
            // rival.
            holder.rematch.setVisibility(nick != null && !nick.equals("") ? View.VISIBLE : View.GONE);
            // The listener is set on every bind so a recycled row acts on the duel it shows now.
            holder.rematch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showRematchPopup(duel.getId(), duel.getOpponentId(), duel.getNick(), duel.getJson());
                }
            });
        } else {
            holder.rematch.setVisibility(View.GONE);
            // Clearing the listener stops a row recycled from an ended duel from still offering
            // that duel's rematch.
            holder.rematch.setOnClickListener(null);
            holder.status.setText(duel.isMyTurn() ? R.string.strategoal_my_move : R.string.strategoal_opponent_move);
            // The countdown is the time the rival still has, so it shows only while it is theirs.
            if (!duel.isMyTurn() && duel.getTimeLeftToPlayOther() > 0) {
                holder.timeLeft.setVisibility(View.VISIBLE);
                holder.timeLeft.setText(duel.getDurationText());
            } else {
                holder.timeLeft.setVisibility(View.GONE);
            }
        }

        // Set on every bind so a recycled row does not keep the previous duel's highlight.
        holder.row.setSelected(duel.isHighlighted());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDuel(duel);
            }
        });

        return view;
    }

    private void openDuel(Duel duel) {
        // Only an ongoing duel that is neither the user's own nor accepted goes through the popup;
        // every other tap opens the game at once.
        if (!duel.isEnded() && !duel.isMine() && !duel.isAccepted()) {
            // A rival's challenge not answered yet: yes plays it (result 1, resumeGame), no
            // rejects it (RESULT_OK, removeDuel); the list handles request 40.
            activity.setPendingShareId(duel.getId());
            // The popup Intent carries no game id, so the activity keeps it to handle the answer.
            Intent intent = new Intent(activity, ConfirmLightBluePopupActivity.class);
            intent.putExtra("ONLY_ACCEPT", false);
            intent.putExtra("text", duel.getNick() + " " + activity.getString(R.string.strategoal_notification_request));
            activity.startActivityForResult(intent, 40);
            return;
        }
        playDuel(duel);
    }

    private void playDuel(Duel duel) {
        // Marking the duel accepted first means a later tap on it skips the popup.
        duel.setAccepted(true);
        activity.openGame(duel.getId(), duel.getOpponentId(), duel.getJson(), duel.getNick(), false);
    }

    /**
     * Linear search by game id. A null id or no match gives null, and every caller then does
     * nothing.
     */
    private Duel findDuel(String gameId) {
        if (gameId == null) return null;
        for (Duel duel : duels) {
            if (gameId.equals(duel.getId())) {
                return duel;
            }
        }
        return null;
    }

    /**
     * Drops the duel with this game id from the list, for example once it was rejected.
     */
    public void removeDuel(String gameId) {
        // An unknown id does nothing and sends no request. Otherwise the reject request is queued
        // and the row is removed at once, without waiting for the server's answer.
        Duel duel = findDuel(gameId);
        if (duel != null) {
            rejectDuel(gameId);
            duels.remove(duel);
            notifyDataSetChanged();
        }
    }

    /**
     * Opens the game of the duel with this id again.
     */
    public void resumeGame(String gameId) {
        // Goes through playDuel, so the duel is also marked accepted.
        Duel duel = findDuel(gameId);
        if (duel != null) {
            playDuel(duel);
        }
    }

    /**
     * Tells the server the user turns the rival's challenge down.
     */
    private void rejectDuel(final String gameId) {
        // The user id and token from the local database are appended to the reject URL as two path
        // segments; the game id travels in the POST body.
        String[] userData = new AppDatabase(activity).getUserIdAndToken();
        String url = AppUrls.getRejectDuelUrl() + userData[0] + "/" + userData[1];
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String error = new JSONObject(response).getString("error");
                            // Error codes 1, 2 and 3 start InitActivity with the LOGOUT extra in a
                            // new, cleared task and finish this activity. Any other value clears
                            // the stored duel list date through the activity.
                            if (error.equals("1") || error.equals("2") || error.equals("3")) {
                                Intent i = new Intent(activity.getApplicationContext(), InitActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                i.putExtra("LOGOUT", true);
                                activity.startActivity(i);
                                activity.finish();
                            } else {
                                activity.clearDuelListDate(new AppDatabase(activity));
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends this map as the form-encoded body of the POST.
                Map<String, String> params = new HashMap<>();
                params.put("gameID", gameId);
                return params;
            }
        };
        // Caching is off so each rejection goes to the server instead of being answered from a
        // cached response.
        request.setShouldCache(false);
        activity.getRequestQueue().add(request);
    }

    /**
     * Applies what StrategoalGameActivity.setReturnData reported for its game: the turn, the
     * expiration and whether the game ended.
     */
    public void onGameResult(Intent result) {
        // Only a result that reports a move or a sorting changes anything; a null Intent or an
        // unknown gameID is ignored.
        if (result == null) return;

        Duel duel = findDuel(result.getStringExtra("gameID"));
        if (duel == null) return;

        boolean played = result.getBooleanExtra("played", false);
        boolean sorted = result.getBooleanExtra("sorted", false);
        if (!played && !sorted) return;

        // The turn before the update is kept to spot the hand-over from the user to the rival
        // further down.
        boolean wasMyTurn = duel.isMyTurn();
        // The turn is overwritten only when the extra is present; otherwise the current turn
        // stays.
        if (result.hasExtra("myTurn")) {
            duel.setMyTurn(result.getBooleanExtra("myTurn", false));
        }
        if (sorted) {
            duel.setUserTwoSorted(true);
        }
        if (result.hasExtra("expirationDateTurn")) {
            try {
                // Read in the device zone, as the list reads it and Duel.getExpirationDate writes it
                // back; the offset undoes that shift, as the list's server offset does.
                Date expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).parse(result.getStringExtra("expirationDateTurn"));
                // On a device at UTC+2 the offset passed is -7,200,000 ms.
                duel.setExpiration(expiration, -TimeZone.getDefault().getOffset(expiration.getTime()));
            } catch (Exception e) {
            }
            // This runs even when parsing failed; a missing extra passes -1.
            duel.setTimeLeft(result.getLongExtra("timeLeftToPlayOther", -1), activity);
        }

        boolean ended = result.getBooleanExtra("ended", false);
        // An ended game is marked outgoing and takes the winner extra, false when absent;
        // onDuelUpdated gets true so the activity knows it ended.
        if (ended) {
            duel.setOutgoing(true);
            duel.setWinnerFlag(result.getBooleanExtra("winner", false));
            activity.onDuelUpdated(duel, true);
        } else {
            // The unseen count drops only when the turn passed from the user to the rival, so a
            // result with the turn unchanged leaves it alone.
            if (wasMyTurn && !duel.isMyTurn()) {
                activity.decrementUnseen();
            }
            activity.onDuelUpdated(duel, false);
        }
    }
}
