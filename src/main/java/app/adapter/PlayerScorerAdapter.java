/*
 * Shows a list of MatchPlayer rows in which the user picks goal scorers for the home or the away
 * side, with optional cards, last-match minutes, lineup labels and a coloured stat bar.
 * Placeholder rows show only participation text, own-goal rows show a label with no click area,
 * and player rows get up and down buttons. The buttons change each player's goal count and a
 * per-side counter, and maxHome or maxAway sets the cap. The host sets side, limits and display
 * flags through setters, then reads getRemaining and isMaxSelected. getView stores the current
 * ViewHolder in the shared holder field before calling the bind helpers that read it.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.MatchPlayer;
import app.util.FlashAnimator;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;

import java.util.ArrayList;

public class PlayerScorerAdapter extends BaseAdapter {

    protected Activity activity;

    private boolean showStats = false;
    private boolean showLineup = false;

    protected ArrayList<MatchPlayer> players;

    /**
     * Caps for the number of goals the user may assign; the up button refuses once the active
     * side's count equals its cap.
     */
    private int maxHome = 0;
    private int maxAway = 0;
    private boolean isHome = true;
    /**
     * Running totals of goals assigned on each side; the buttons, setSelectedCount, resetScores
     * and clearCounts change them, while player goal counts change separately.
     */
    private int homeCount = 0;
    private int awayCount = 0;
    private int colorGoalkeeper;
    private int colorDefender;
    private int colorMidfield;
    private int colorForward;

    /**
     * Holder of the row being bound; the bind helpers read this field, not a parameter.
     */
    ViewHolder holder;

    /**
     * When true the card views are removed and the score column shows; setShowStats(true) forces
     * it to false.
     */
    private boolean hideCards = true;
    /**
     * Flips only the colour scale of the stat bar, not its length.
     */
    private boolean invertBar = false;
    /**
     * With minOffset at its initial 0 and no other assignment here, drawStatBar always uses an
     * offset of 1.
     */
    private Double minOffset = 0D;
    /**
     * Denominator for the stat bar; it starts at minOffset (0) until setTotal is called.
     */
    private Double total = minOffset;
    private int offset = 0;
    // team for open matches

    private int teamId;
    private String teamName;

    public void setInvertBar(boolean invertBar) {
        this.invertBar = invertBar;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /**
     * Keeps the caller's list itself and resolves the colours and the own-goal label once from
     * resources.
     */
    public PlayerScorerAdapter(Activity a, ArrayList<MatchPlayer> items) {
        activity = a;
        players = items;
        colorGoalkeeper = activity.getResources().getColor(R.color.red3);
        colorDefender = activity.getResources().getColor(R.color.orangeMid);
        colorMidfield = activity.getResources().getColor(R.color.blueCyan);
        colorForward = activity.getResources().getColor(R.color.avatarBlonde);
        ownGoalLabel = activity.getResources().getString(R.string.own_goal_participate);
    }

    public void setMaxAway(int maxAway) {
        this.maxAway = maxAway;
    }

    /**
     * The cap minus the count for the active side, e.g. maxHome 3 and homeCount 1 give 2; an empty
     * or null list gives 0 whatever the counters hold.
     */
    public int getRemaining() {
        int ret;
        if (isHome) {
            ret = maxHome - homeCount;
        } else {
            ret = maxAway - awayCount;
        }
        if (players == null || players.size() == 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Shows the participation label only in lineup mode with stats off, coloured by position; a
     * position not matched by the switch keeps the previous colour of a recycled view.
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
     * Hidden cards are GONE so they take no space; otherwise both start INVISIBLE so the layout
     * keeps their room, and each minute in the list shows one card.
     */
    private void bindCards(MatchPlayer player) {
        ArrayList<Integer> cards = player.getMinutes();
        if (hideCards) {
            holder.card0Layout.setVisibility(View.GONE);
            holder.card1Layout.setVisibility(View.GONE);
        } else {
            holder.card0Layout.setVisibility(View.INVISIBLE);
            holder.card1Layout.setVisibility(View.INVISIBLE);
            if (cards != null) {

                // Index 0 fills the first card and every later index fills the second, so minutes
                // [23, 67] show "23'" and "67'", and a third minute would overwrite "67'".
                for (int index = 0; index < cards.size(); index++) {
                    LinearLayout cardLayout = holder.card0Layout;
                    TextView cardText = holder.card0Text;
                    if (index > 0) {
                        cardLayout = holder.card1Layout;
                        cardText = holder.card1Text;
                    }
                    cardLayout.setVisibility(View.VISIBLE);
                    cardText.setText(cards.get(index) + "'");
                }
            }

        }
    }

    /**
     * Shows the goal minute only when it is set and above zero; otherwise the layout stays
     * invisible but keeps its space.
     */
    private void bindGoalsLastMatch(MatchPlayer player) {
        holder.goalsLastMatchLayout.setVisibility(View.INVISIBLE);
        if ((player.getGoalMinute() != null) && (player.getGoalMinute() > 0)) {
            holder.goalsLastMatchLayout.setVisibility(View.VISIBLE);
            holder.goalsLastMatchText.setText(Integer.toString(player.getGoalMinute()));
        }
    }

    /**
     * A null yellow minute clears the icon and text, zero shows one icon with no text, and any
     * other value shows a second icon with the absolute minute, e.g. -34 shows "34'".
     */
    private void bindMinuteLastMatch(MatchPlayer player) {
        // minut YELLOWCARD del último partido
        if (player.getYellowMinute() == null) {
            holder.minuteLastMatchIcon.setImageResource(0);
            holder.minuteLastMatchText.setText("");
        } else if (player.getYellowMinute() == 0) {
            holder.minuteLastMatchIcon.setImageResource(R.drawable.ic_posicion_sube);
            holder.minuteLastMatchText.setText("");
        } else {
            holder.minuteLastMatchIcon.setImageResource(R.drawable.ic_posicion_igual);
            holder.minuteLastMatchText.setText(Math.abs(player.getYellowMinute()) + "'");
        }
        // minuto RED del último partido
        if (player.getRedMinute() == null) {
            holder.minuteOutLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.minuteOutLayout.setVisibility(View.VISIBLE);
            holder.minuteOutText.setText(Math.abs(player.getRedMinute()) + "'");
            if (player.getRedMinute() >= 0) {
                holder.playerOutIcon.setImageResource(R.drawable.ic_posicion_baja);
            } else {
                holder.playerOutIcon.setImageResource(R.drawable.ic_card_participate_red);
            }
        }
    }

    /**
     * Names over 17 characters become initial plus second word: "Alexander Maximilian Smith"
     * becomes "A. Maximilian"; a long single word is kept as is.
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
     * Writes "-" first so a recycled row never shows an earlier player's rating; only a rating
     * above zero replaces it.
     */
    private void bindNumber(MatchPlayer player) {
        holder.numberText.setText("-");
        if (player.getRating() > 0) {
            holder.numberText.setText(Integer.toString(player.getRating()));
        }
    }

    /**
     * Sets the bar's layout weight to 100*(value+offset)/(total+offset) and tints it by that
     * percentage. With offset 1, total 9 and value 4 the weight is 100*5/10 = 50.
     */
    private void drawStatBar(Double value, ImageView bar) {
        if (total != null && minOffset != null && minOffset < 0) {
            offset = (int) Math.abs(minOffset) + 1;
        } else {
            offset = 1;
        }
        float width = -1;
        if (total != null && value != null) {
            width = (float) ((100 * (value + offset)) / (total + offset));
            // A non-positive numerator or denominator marks the bar as empty, so it is hidden
            // instead of getting a zero or negative weight.
            if ((total + offset) <= 0 || (value + offset) <= 0) {
                width = -1;
            }

        }
        if (width <= 0) {
            bar.setVisibility(View.INVISIBLE);
        } else {
            LightingColorFilter colorFilter;
            bar.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, width);
            bar.setLayoutParams(params);
            // Inverting happens after the weight is set, so it changes only the colour: a 30% bar
            // is coloured as 70%.
            if (invertBar) {
                width = 100 - width;
            }
            // Above 75 the red part fades while green stays full: width 90 gives (25-15)/25 = 0.4,
            // so red 102 and green 255. At or below 75 red stays full and green rises: width 50
            // gives 50/75, about 0.67, so green 170.
            if (width > 75) {
                float b = ((25 - (width - 75)) / 25);
                int color = makeColor(b, 1.0f, 0f);
                colorFilter = new LightingColorFilter(color, 0);
            } else {
                float g = (width / 75);
                int color = makeColor(1.0f, g, 0f);
                colorFilter = new LightingColorFilter(color, 0);
            }
            bar.setColorFilter(colorFilter);
        }
    }

    /**
     * Packs channels from 0 to 1 into an opaque ARGB int, rounding each to the nearest 0 to 255
     * step; inputs outside 0 to 1 would spill into the next channel.
     */
    private static int makeColor(float r, float g, float b) {
        return 0xff000000 | (((int) (r * 255.0f + 0.5f)) << 16) | (((int) (g * 255.0f + 0.5f)) << 8) | ((int) (b * 255.0f + 0.5f));
    }

    /**
     * Shows the goal count, or "-" with the down button hidden when it is zero. notify is true
     * only from the buttons, so that notifyDataSetChanged rebinds every visible row; getView
     * itself passes false.
     */
    private void bindScore(MatchPlayer player, ViewHolder holder, boolean notify) {
        int score = player.getGoalCount();
        if (score > 0) {
            holder.scoreText.setText(Integer.toString(score));
            holder.downButton.setVisibility(View.VISIBLE);
        } else {
            holder.scoreText.setText("-");
            holder.downButton.setVisibility(View.INVISIBLE);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Opens the matches screen for the player after the flash finishes; teamId and teamName come
     * from their setters and are added as extras.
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

        // The views and their first visibilities are set up only here, so a recycled row keeps
        // them until the bind code below changes them.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_player_scorer, null);

            holder.statBar = (ImageView) convertView.findViewById(R.id.imStatBar);
            holder.statLayout = (LinearLayout) convertView.findViewById(R.id.rlStat);
            holder.statText = (TextView) convertView.findViewById(R.id.tvStat);
            holder.clickIcon = (ImageView) convertView.findViewById(R.id.imClick);
            holder.lineupText = (TextView) convertView.findViewById(R.id.tvLineup);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.clickPlayerLayout = (RelativeLayout) convertView.findViewById(R.id.rlClickPlayer);

            holder.ownGoalText = (TextView) convertView.findViewById(R.id.tvOwnGoal);
            holder.ownGoalLayout = (LinearLayout) convertView.findViewById(R.id.lyOwnGoal);
            holder.ownGoalLayout.setVisibility(View.GONE);

            holder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.rlScore);
            holder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);
            holder.numberText = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.hashLayout = (RelativeLayout) convertView.findViewById(R.id.lyHash);
            holder.upButton = (RelativeLayout) convertView.findViewById(R.id.btnUp);
            holder.downButton = (RelativeLayout) convertView.findViewById(R.id.btnDown);
            holder.playerLayout = (RelativeLayout) convertView.findViewById(R.id.rlPlayer);
            holder.markerLayout = (RelativeLayout) convertView.findViewById(R.id.rlMarker);
            holder.positionInField = (TextView) convertView.findViewById(R.id.tvPositionInField);

            holder.card0Layout = (LinearLayout) convertView.findViewById(R.id.lyCard0);
            holder.card1Layout = (LinearLayout) convertView.findViewById(R.id.lyCard1);
            holder.card0Layout.setVisibility(View.GONE);
            holder.card1Layout.setVisibility(View.GONE);
            holder.card0Text = (TextView) convertView.findViewById(R.id.tvCard0);
            holder.card1Text = (TextView) convertView.findViewById(R.id.tvCard1);

            holder.goalsLastMatchLayout = (LinearLayout) convertView
                    .findViewById(R.id.lyGoalsLastMatch);
            holder.goalsLastMatchText = (TextView) convertView.findViewById(R.id.tvGoalsLastMatch);

            holder.minuteOutText = (TextView) convertView.findViewById(R.id.tvMinuteLastMatchOut);
            holder.minuteLastMatchText = (TextView) convertView
                    .findViewById(R.id.tvMinuteLastMatch);
            holder.minuteLastMatchIcon = (ImageView) convertView
                    .findViewById(R.id.imMinuteLastMatch);
            holder.playerOutIcon = (ImageView) convertView.findViewById(R.id.imPlayerOut);

            holder.minuteOutLayout = (LinearLayout) convertView
                    .findViewById(R.id.lyMinuteLastMatchOut);
            holder.minuteOutLayout.setVisibility(View.GONE);

            // hideCards is read only while inflating, so changing it later affects only rows
            // inflated after the change.
            if (hideCards) {
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.GONE);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Setting all values in listview
        if (player.getSquadKey() == null && player.getSlotKey() == null && !player.isOwnGoal()) {
            // Placeholder row: only the participation text is shown, whether or not a position is
            // set.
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

            Animation hintAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.button_grow_repeat);
            hintAnimation.setInterpolator(new LinearInterpolator());
            hintAnimation.setStartTime(2000);
            // Own-goal rows show ownGoalText, which stays null until setOwnGoalPlayer is called,
            // and get no click area or player detail binding.
            if (player.isOwnGoal()) {
                holder.ownGoalLayout.setVisibility(View.VISIBLE);
                holder.ownGoalText.setText(ownGoalText);
                holder.clickPlayerLayout.setVisibility(View.GONE);
            } else {
                holder.ownGoalLayout.setVisibility(View.GONE);
                holder.clickPlayerLayout.setVisibility(View.VISIBLE);
                holder.clickIcon.startAnimation(hintAnimation);
                bindGoalsLastMatch(player);
                bindMinuteLastMatch(player);
                bindCards(player);
                bindName(player);
                bindNumber(player);
                bindPosition(player, holder.lineupText);
                holder.clickPlayerLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        openPlayerMatches(player, view);
                    }
                });
            }
            // The stat text and bar both show getNumber(), and the bar is scaled against total.
            if (showStats) {
                holder.statLayout.setVisibility(View.VISIBLE);
                holder.statText.setText(Integer.toString(player.getNumber()));
                drawStatBar(0.0 + player.getNumber(), holder.statBar);
            } else {
                holder.statLayout.setVisibility(View.GONE);
            }

            if (isHome) {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel3);
            } else {
                holder.hashLayout.setBackgroundResource(R.drawable.nivel4);
            }
            // Runs for own-goal rows as well, so own goals can also be counted with the buttons.
            bindScore(player, holder, false);
            holder.upButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The check uses equality with the active side's cap, and the count only moves
                    // in steps of one here, so it stops at the cap. A counter seeded above the cap
                    // by setSelectedCount would not be stopped.
                    if ((isHome && homeCount == maxHome) || (!isHome && awayCount == maxAway)) {
                        Toast.makeText(activity, R.string.max_score_selected, Toast.LENGTH_SHORT).show();
                    } else {
                        // The goal count is raised and redrawn before the side counter changes;
                        // the side counter goes up only when the cap check passes.
                        player.setGoalCount(player.getGoalCount() + 1);
                        bindScore(player, holder, true);
                        if (isHome) {
                            homeCount++;
                        } else {
                            awayCount++;
                        }
                    }

                }
            });
            holder.downButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A player's goals never go below zero, and the side counter drops only when a
                    // goal was actually removed.
                    if (player.getGoalCount() > 0) {
                        player.setGoalCount(player.getGoalCount() - 1);
                        bindScore(player, holder, true);
                        if (isHome) {
                            homeCount--;
                        } else {
                            awayCount--;
                        }
                    }

                }
            });
        }

        return convertView;
    }

    /**
     * True when the active side has reached its cap exactly; the other side's count is ignored.
     */
    public boolean isMaxSelected() {
        if ((homeCount == maxHome && isHome) || (awayCount == maxAway && !isHome)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isShowLineup() {
        return showLineup;
    }

    /**
     * Sets every player's goals to 0, but resets only the active side's counter, then redraws the
     * list.
     */
    public void resetScores() {
        for (MatchPlayer item : players) {
            item.setGoalCount(0);
        }
        if (isHome) {
            homeCount = 0;
        } else {
            awayCount = 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Zeros both side counters without touching any player's goal count.
     */
    public void clearCounts() {
        homeCount = 0;
        awayCount = 0;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        public ImageView statBar;
        public TextView statText;
        public LinearLayout statLayout;
        public RelativeLayout clickPlayerLayout;
        public RelativeLayout playerLayout;
        public RelativeLayout markerLayout;
        public ImageView clickIcon;
        public TextView lineupText;
        public TextView nameText;
        public LinearLayout ownGoalLayout;
        public TextView ownGoalText;

        public TextView positionInField;
        public TextView scoreText;
        public LinearLayout scoreLayout;
        public RelativeLayout upButton;
        public RelativeLayout downButton;
        public TextView numberText;
        public RelativeLayout hashLayout;

        public LinearLayout card0Layout;
        public LinearLayout card1Layout;
        public TextView card0Text;
        public TextView card1Text;

        public LinearLayout goalsLastMatchLayout;
        public TextView goalsLastMatchText;

        public TextView minuteOutText;
        public ImageView playerOutIcon;
        public LinearLayout minuteOutLayout;
        public TextView minuteLastMatchText;
        public ImageView minuteLastMatchIcon;
    }

    private String ownGoalLabel = "";
    private String ownGoalText = null;


    public void setTotal(Double total) {
        this.total = total;
    }

    public void setHome(boolean value) {
        isHome = value;
    }

    public void setMaxHome(int maxHome) {
        this.maxHome = maxHome;
    }

    /**
     * Turning stats on also shows cards; turning stats off leaves hideCards as it was.
     */
    public void setShowStats(boolean value) {
        showStats = value;
        if (showStats) {
            hideCards = false;
        }
    }

    public void setShowLineup(boolean value) {
        showLineup = value;
    }

    /**
     * Builds the own-goal text from the resource label and the name, e.g. the label then a space
     * then the player name.
     */
    public void setOwnGoalPlayer(String playerName) {
        this.ownGoalText = this.ownGoalLabel + " " + playerName;
    }

    public void setHideCards(boolean value) {
        this.hideCards = value;
    }

    /**
     * Seeds the active side's counter, for example with scorers chosen earlier, so that the cap
     * and getRemaining count them.
     */
    public void setSelectedCount(int selectedScorers) {
        if (isHome) {
            homeCount = selectedScorers;
        } else {
            awayCount = selectedScorers;
        }
    }

}
