/*
 * Shows one compact row per MatchPlayer in a list, with two kinds of row. A player with no squad
 * key, no slot key and no own-goal flag becomes a placeholder row that shows only its
 * participation text. Every other player gets a row with a shortened name, a rating and an
 * optional position label, plus a tappable area that flashes and then opens MatchesTeamActivity.
 * getView stores the row's ViewHolder in the shared holder field before it calls bindName and
 * bindNumber, because those helpers read that field.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.MatchPlayer;
import app.util.FlashAnimator;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;

import java.util.ArrayList;

public class HalfPlayerScorerAdapter extends BaseAdapter {

    /**
     * Used for resources, inflation and starting the matches screen; openPlayerMatches does
     * nothing when it is null.
     */
    protected Activity activity;

    private boolean showStats = false;

    /**
     * Read by bindPosition together with showStats; the lineup label appears only when this is
     * true and showStats is false.
     */
    private boolean showLineup = false;

    protected ArrayList<MatchPlayer> players;

    private int maxHome = 0;

    private int maxAway = 0;

    /**
     * Picks which of two background drawables the number area gets in getView.
     */
    private boolean isHome = true;

    private int homeCount = 0;
    private int awayCount = 0;
    /**
     * The four position colours are looked up once in the constructor, so bindPosition only
     * applies stored ints.
     */
    private int colorGoalkeeper;

    private int colorDefender;

    private int colorMidfield;

    private int colorForward;

    /**
     * Holder of the row being bound; getView must assign it before any bind helper runs.
     */
    ViewHolder holder;
    private boolean hideCards = true;

    // team for open matches
    private int teamId;
    private String teamName;

    private boolean invertBar = false;

    private Double minOffset = 0D;
    private Double total = minOffset;
    private int offset = 0;

    private String ownGoalLabel = "";
    /**
     * Stays null in this class; ownGoalLabel is loaded in the constructor.
     */
    private String ownGoalText = null;

    /**
     * Keeps the caller's list itself, so changes made to it later show up on the next getView or
     * getCount.
     */
    public HalfPlayerScorerAdapter(Activity a, ArrayList<MatchPlayer> items) {
        activity = a;
        players = items;
        colorGoalkeeper = activity.getResources().getColor(R.color.red3);
        colorDefender = activity.getResources().getColor(R.color.orangeMid);
        colorMidfield = activity.getResources().getColor(R.color.blueCyan);
        colorForward = activity.getResources().getColor(R.color.avatarBlonde);
        ownGoalLabel = activity.getResources().getString(R.string.own_goal_participate);
    }

    /**
     * When the label is shown, its text is the participation text and its colour depends on the
     * player's position enum; a position not matched by the switch keeps the previous colour of a
     * recycled view.
     */
    private void bindPosition(MatchPlayer player, TextView text) {
        if (showLineup && !showStats) {
            text.setVisibility(View.VISIBLE);
            text.setText(player.getParticipationText());
            switch (player.getPosition()) {
                case Goalkeeper:
                    text.setTextColor(colorGoalkeeper);
                    break;
                case Defender:
                    text.setTextColor(colorDefender);
                    break;
                case Midfield:
                    text.setTextColor(colorMidfield);
                    break;
                case Forward:
                    text.setTextColor(colorForward);
                    break;
            }
        } else {
            text.setVisibility(View.GONE);
        }
    }

    /**
     * Names over 17 characters are cut to initial plus second word: "Alexander Maximilian Smith"
     * (26 chars) splits into three words and becomes "A. Maximilian"; a long name with no spaces
     * is left whole.
     */
    private void bindName(MatchPlayer player) {
        String name = player.getSlotKey();
        if (name.length() > 17) {
            String[] nameSplit = name.trim().split("\\s+");
            if (nameSplit.length > 1) {
                name = nameSplit[0].charAt(0) + ". " + nameSplit[1];
            }

        }
        holder.nameText.setText(name);
    }

    /**
     * Resets the text to "-" first so that a recycled row never keeps an earlier player's rating;
     * only a rating above zero replaces it.
     */
    private void bindNumber(MatchPlayer player) {
        holder.numberText.setText("-");
        if (player.getRating() > 0) {
            holder.numberText.setText(Integer.toString(player.getRating()));
        }
    }

    public void setShowLineup(boolean value) {
        showLineup = value;
    }

    public void setHome(boolean value) {
        isHome = value;
    }

    /**
     * FlashAnimator returns how long its flash runs, and the activity starts only after that delay
     * so the flash on the tapped view stays visible; the Handler posts to the looper of the
     * calling thread.
     */
    public void openPlayerMatches(MatchPlayer player, View anim) {
        if (activity == null) {
            return;
        }
        Intent i = new Intent(activity, MatchesTeamActivity.class);
        i.putExtra("playerName", player.getSlotKey());
        i.putExtra("playerID", player.getSquadKey());
        i.putExtra("country", player.getEventText());
        i.putExtra("position", player.getParticipationText());
        i.putExtra("teamID", teamId);
        i.putExtra("team", teamName);
        int delay = FlashAnimator.flashColor(activity, anim, 500, 3, R.color.yellow);
        Handler handlerTimer = new Handler();
        handlerTimer.postDelayed(new Runnable() {
            public void run() {
                activity.startActivity(i);
            }
        }, delay);
    }

    @Override
    public int getCount() {
        // Throws if players is null; the constructor stores whatever list it is given.
        return players.size();
    }

    @Override
    public Object getItem(int position) {
        return players.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MatchPlayer player = (MatchPlayer) getItem(position);

        // Inflates the row only once; later calls reuse the view and get the holder back from its
        // tag, which skips the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_player_scorer_half, null);

            holder.clickIcon = (ImageView) convertView.findViewById(R.id.imClick);
            holder.lineupText = (TextView) convertView.findViewById(R.id.tvLineup);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.clickPlayerLayout = (RelativeLayout) convertView.findViewById(R.id.rlClickPlayer);
            holder.numberText = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.hashLayout = (RelativeLayout) convertView.findViewById(R.id.lyHash);
            holder.playerLayout = (RelativeLayout) convertView.findViewById(R.id.rlPlayer);
            holder.markerLayout = (RelativeLayout) convertView.findViewById(R.id.rlMarker);
            holder.positionInField = (TextView) convertView.findViewById(R.id.tvPositionInField);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Setting all values in listview
        if (player.getSquadKey() == null && player.getSlotKey() == null && !player.isOwnGoal()) {
            // Placeholder row: the player block is hidden and only the participation text is
            // shown, whether or not a position is set.
            holder.markerLayout.setVisibility(View.VISIBLE);
            holder.playerLayout.setVisibility(View.GONE);
            if (player.getPosition() == null) {
                holder.positionInField.setText(player.getParticipationText());
            } else {
                holder.positionInField.setText(player.getParticipationText());
            }
        } else {
            holder.markerLayout.setVisibility(View.GONE);
            holder.playerLayout.setVisibility(View.VISIBLE);

            // A fresh repeating grow animation is loaded for each bind and started on the click
            // icon as a hint that the row can be tapped.
            Animation hintAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.button_grow_repeat);
            hintAnimation.setInterpolator(new LinearInterpolator());
            hintAnimation.setStartTime(2000);

            holder.clickPlayerLayout.setVisibility(View.VISIBLE);
            holder.clickIcon.startAnimation(hintAnimation);
            bindName(player);
            bindNumber(player);
            bindPosition(player, holder.lineupText);
            // The listener captures this call's final player, so a recycled view always opens the
            // player it was last bound to.
            holder.clickPlayerLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    openPlayerMatches(player, view);
                }
            });

            // Home rows and away rows use different backgrounds behind the rating.
            if (isHome) {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel3);
            } else {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel4);
            }

        }

        return convertView;
    }

    /**
     * Caches the row's child views so they are looked up once per inflated row.
     */
    static class ViewHolder {
        public RelativeLayout clickPlayerLayout;
        public RelativeLayout playerLayout;
        public RelativeLayout markerLayout;
        public ImageView clickIcon;
        public TextView lineupText;
        public TextView nameText;
        public TextView positionInField;
        public TextView numberText;
        public RelativeLayout hashLayout;

    }

}
