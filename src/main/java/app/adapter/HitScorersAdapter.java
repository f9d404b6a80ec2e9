/*
 * Binds MatchPlayer objects to scorer rows that show a rating, a shortened name, a position
 * number, a status colour and hit buttons that depend on whether the player started or was
 * substituted. Unknown players collapse to a single note line. Own-goal entries, recognised by
 * "ownGoal" in the squad key, lose their tap target. Tapping a regular player's name opens
 * MatchesTeamActivity for the local or visitor team, using the ids and names the host set
 * beforehand. The hit buttons share one listener instance that opens NewUserPorraActivity.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.popup.faq.HitInfoPopupActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;

import java.util.ArrayList;

import app.model.MatchPlayer;

public class HitScorersAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<MatchPlayer> scorers;
    /**
     * Visibility given to hit buttons that do not apply to a row. INVISIBLE keeps their space, and
     * a host can pass GONE through setEmptyVisibility to collapse them.
     */
    private int emptyVisibility = View.INVISIBLE;

    /**
     * -1 means not set. openMatchesTeam starts nothing while the id it needs is still -1.
     */
    private int localTeamId = -1;
    private int visitorTeamId = -1;
    private String localTeamName;
    private String visitorTeamName;

    /**
     * Placeholders until setOwnGoalLocalLabel or setOwnGoalVisitorLabel replaces them with the
     * localized own-goal text, a space and a team name.
     */
    private String ownGoalLocalLabel = "ownGoalForLocal";
    private String ownGoalVisitorLabel = "ownGoalForVisitor";

    public HitScorersAdapter(Activity activity, ArrayList<MatchPlayer> scorers) {
        this.activity = activity;
        this.scorers = scorers;
    }

    public String getOwnGoalLocalLabel() {
        return ownGoalLocalLabel;
    }

    public String getOwnGoalVisitorLabel() {
        return ownGoalVisitorLabel;
    }

    public void setEmptyVisibility(int emptyVisibility) {
        this.emptyVisibility = emptyVisibility;
    }
    public void setLocalTeamId(int teamID) {
        localTeamId = teamID;
    }
    public void setLocalTeamName(String teamName) {
        localTeamName = teamName;
    }
    public void setOwnGoalVisitorLabel(String teamName) {
        // Needs a non-null activity, because the prefix comes from its string resources.
        ownGoalVisitorLabel = activity.getString(R.string.own_goal_participate) + " " + teamName;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getView still expect a list that holds the
        // requested position.
        if (scorers == null)
            return 0;

        return scorers.size();
    }

    @Override
    public Object getItem(int position) {
        return scorers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holder of the row bound most recently, replaced on every getView call.
     */
    HitScorerHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MatchPlayer player = scorers.get(position);

        if (convertView == null) {
            holder = new HitScorerHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_player_scorer_participant, null);

            holder.hashLayout = (LinearLayout) convertView.findViewById(R.id.lyHash);
            holder.clickImage = (ImageView) convertView.findViewById(R.id.imClick);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.numberText = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.hitPlayerLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitPlayer);
            holder.hitOrderLayout = (RelativeLayout) convertView.findViewById(R.id.rlHitOrder);

            holder.positionText = (TextView) convertView.findViewById(R.id.tvPosition);
            holder.teamText = (TextView) convertView.findViewById(R.id.tvTeam);

            holder.playerLayout = (LinearLayout) convertView.findViewById(R.id.rlPlayer);
            holder.scorerNameLayout = (LinearLayout) convertView.findViewById(R.id.lyScorerName);

            // A new view starts with both hit buttons hidden. For known players, updateHitButtons
            // sets them again on every bind.
            holder.hitPlayerLayout.setVisibility(View.INVISIBLE);
            holder.hitOrderLayout.setVisibility(View.INVISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (HitScorerHolder) convertView.getTag();
        }

        // Unknown players hide the whole player block and show only the note text, while the click
        // hint keeps animating.
        if (player.isUnknownPlayer()) {
            holder.playerLayout.setVisibility(View.GONE);
            holder.teamText.setText(player.getNote());
            startGrowAnimation(holder.clickImage);
        } else {
            holder.playerLayout.setVisibility(View.VISIBLE);

            // An own-goal row cancels the hint animation and clears the name listener. A view
            // recycled from a regular player therefore neither animates nor opens a team screen.
            if  (player.getSquadKey().contains("ownGoal")) {
                Animation clickAnimation = holder.clickImage.getAnimation();
                if (clickAnimation != null) {
                    clickAnimation.cancel();
                }
                holder.clickImage.setVisibility(View.GONE);
                holder.scorerNameLayout.setOnClickListener(null);
            } else {
                startGrowAnimation(holder.clickImage);
                holder.scorerNameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The squad key is passed as the player id and the slot key as the display
                        // name.
                        openMatchesTeam(player, player.getSquadKey(), player.getSlotKey());
                    }
                });
            }

            // Status colour order: an inactive player is grey even when injured, an injured one
            // gets level 3, and every other player gets level 4.
            if (!player.isActive()) {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel_grey);
            } else if (player.isInjured()) {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel3);
            } else {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel4);
            }

            holder.numberText.setText(Integer.toString(player.getRating()));

            String name = player.getSlotKey();
            // Names over 14 characters are cut to their second word, plus the third if there is
            // one. For example, "First Second Third Fourth" (25 chars) becomes "Second Third". A
            // long single word stays whole. The length is checked before trimming.
            if (name.length() > 14) {
                String[] splitWords = name.trim().split("\\s+");
                if (splitWords.length > 1) {
                    name = splitWords[1];
                    if (splitWords.length > 2) {
                        name += " " + splitWords[2];
                    }
                }
            }

            holder.nameText.setText(name);
            // The shown position is scored + 1, with a trailing space only when scored is 0: 0
            // gives "1 " and 2 gives "3".
            int scored = player.getScored();
            if (scored == 0) {
                holder.positionText.setText(Integer.toString(scored + 1) + " ");
            } else {
                holder.positionText.setText(Integer.toString(scored + 1));
            }

            // This overwrites the rating text set earlier in the same bind. A rating of zero or
            // less shows "-".
            int totalRating = player.getRating();
            if (totalRating > 0) {
                holder.numberText.setText(Integer.toString(totalRating));
            } else {
                holder.numberText.setText("-");
            }

            updateHitButtons(player.isStarter(), player.isSubstituted(), holder);
        }

        return convertView;
    }

    /**
     * Listeners are cleared first so a recycled row drops actions from its previous player.
     * Starters always get a visible, clickable player button, and the order button is clickable
     * only when they were substituted. Non-starters get emptyVisibility on both buttons and no
     * actions.
     */
    private void updateHitButtons(boolean starter, boolean substituted, HitScorerHolder holder) {
        holder.hitPlayerLayout.setOnClickListener(null);
        holder.hitOrderLayout.setOnClickListener(null);

        if (starter) {
            if (substituted) {
                holder.hitOrderLayout.setVisibility(View.VISIBLE);
                holder.hitOrderLayout.setOnClickListener(newUserClickListener);
            } else {
                holder.hitOrderLayout.setVisibility(emptyVisibility);
            }

            holder.hitPlayerLayout.setVisibility(View.VISIBLE);
            holder.hitPlayerLayout.setOnClickListener(newUserClickListener);
        } else {
            holder.hitPlayerLayout.setVisibility(emptyVisibility);
            holder.hitOrderLayout.setVisibility(emptyVisibility);
        }
    }

    static class HitScorerHolder {
        public RelativeLayout hitPlayerLayout;
        public RelativeLayout hitOrderLayout;
        public ImageView clickImage;
        public TextView nameText;
        public LinearLayout hashLayout;
        public TextView numberText;
        public TextView positionText;
        public TextView teamText;
        public LinearLayout playerLayout;
        public LinearLayout scorerNameLayout;
    }

    public void setVisitorTeamId(int teamID) {
        visitorTeamId = teamID;
    }

    public void setVisitorTeamName(String teamName) {
        visitorTeamName = teamName;
    }

    public void setOwnGoalLocalLabel(String teamName) {
        ownGoalLocalLabel = activity.getString(R.string.own_goal_participate) + " " + teamName;
    }

    /**
     * Opens the hit information popup with the scorers flag set.
     */
    private OnClickListener hitScorersClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, HitInfoPopupActivity.class);
            intent.putExtra("hitScorers", true);
            activity.startActivity(intent);
        }
    };

    /**
     * The activity field is read at tap time, so the listener uses the adapter's current activity
     * even though it is built as a field initializer.
     */
    private OnClickListener newUserClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, NewUserPorraActivity.class);
            intent.putExtra("info", true);
            intent.putExtra("started", true);
            activity.startActivity(intent);
        }
    };

    /**
     * Each call loads a new repeating grow animation, which replaces any animation already on the
     * view. Visibility is restored because own-goal rows set this view to GONE.
     */
    private void startGrowAnimation(View view) {
        final Animation clickAnimation =  AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_center);
        clickAnimation.setInterpolator(new LinearInterpolator());
        clickAnimation.setStartTime(2000L);
        view.startAnimation(clickAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The injured flag picks the team: injured players open the local team, all others the visitor
     * team. If that team's id is still -1, or there is no activity, the method returns without
     * starting anything.
     */
    public void openMatchesTeam(MatchPlayer player, String name, String shortName) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, MatchesTeamActivity.class);
        intent.putExtra("playerName", shortName);
        intent.putExtra("playerID", name);
        if (player.isInjured()) {
            if (localTeamId < 0) {
                return;
            }
            intent.putExtra("teamID", localTeamId);
            intent.putExtra("team", localTeamName);
        } else{
            if (visitorTeamId < 0) {
                return;
            }
            intent.putExtra("teamID", visitorTeamId);
            intent.putExtra("team", visitorTeamName);
        }
        activity.startActivity(intent);
    }
}
