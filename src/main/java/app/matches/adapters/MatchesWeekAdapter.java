/*
 * List adapter that binds one Lineup per row of a matches-week list and routes taps to
 * explanation, detail and team popups. getView picks one of two row layouts by the exact activity
 * class and caches the views it finds in a MatchWeekViewHolder stored as the row tag. It then
 * binds the row by three switches: whether the entry is a placeholder, participantMode fixed at
 * construction, and showFlags set later through setShowFlags. Views missing from one layout stay
 * null in the holder, so most binding steps check for null first. Scorer rows use
 * DelayedClickListener, which calls back into openMatchesTeam after a flash.
 */
package app.matches.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.popup.ParticipantPopupActivity;
import com.zalbetec.activities.popup.faq.HitInfoPopupActivity;
import com.zalbetec.activities.popup.faq.PointsExplanationActivity;
import com.zalbetec.activities.popup.info.NewUserPorraActivity;
import com.zalbetec.activities.popup.matches.MatchesTeamDetailsActivity;
import com.zalbetec.utilities.customlayouts.RowDecorator;

import app.game.model.Lineup;
import app.model.MatchPlayer;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.NumberFormatter;
import app.util.SoundPlayer;

import java.util.ArrayList;

public class MatchesWeekAdapter extends BaseAdapter {

    /**
     * Holder of the row bound by the most recent getView; each call overwrites it, so it carries
     * no per-row state between calls.
     */
    MatchWeekViewHolder holder;
    /**
     * The caller's list is kept by reference, and getCount and getItem read it on each call.
     */
    protected ArrayList<Lineup> entries;
    protected Activity activity;
    /**
     * Fixed at construction; when true, rows show the scorer hit count and open the scorers
     * explanation instead of the points one.
     */
    private boolean participantMode = false;
    private long lastClickTime = 0;
    private boolean pendingAction = false;
    /**
     * When true and participantMode is off, real match rows hide points, show a league flag, and
     * open match details on a tap.
     */
    private boolean showFlags = false;

    /**
     * One instance serves every scorer row; it is handed to RowDecorator.bindPlayerRow as one of
     * its two click listeners.
     */
    private View.OnClickListener newUserClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent popup = new Intent(activity, NewUserPorraActivity.class);
                    popup.putExtra("info", true);
                    popup.putExtra("started", true);
                    activity.startActivity(popup);
                }
            };

    public MatchesWeekAdapter(Activity activity, ArrayList<Lineup> entries, boolean participantMode) {
        this.activity = activity;
        this.entries = entries;
        this.participantMode = participantMode;
    }

    /**
     * Inflates with a null parent, so the root layout params from the XML are not applied before
     * addView gives the row default ones.
     */
    private void addScorerRow(LinearLayout container) {
        container.addView(activity.getLayoutInflater().inflate(R.layout.item_player_scorer_participant, null));
    }

    /**
     * Built fresh for each scorer row. With every fill option off, the view is not held at the
     * first or last frame outside the running animation.
     */
    private Animation createGrowAnimation() {
        Animation grow = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_center_forever);
        grow.setInterpolator(new LinearInterpolator());
        grow.setFillAfter(false);
        grow.setFillBefore(false);
        grow.setFillEnabled(false);
        grow.setStartOffset(0);
        return grow;
    }

    private View.OnClickListener createPlayerClickListener(MatchPlayer player, Lineup match) {
        return new DelayedClickListener(this, player, match);
    }

    /**
     * Starts from GONE, then shows the league icon; a lookup result of -1 from IconResources means
     * no icon and leaves the view INVISIBLE, keeping its space in the layout.
     */
    private void loadFlag(String type, String value, ImageView target) {
        target.setVisibility(View.GONE);
        int img = IconResources.getLeagueIcon(type, value);
        if (img == -1) target.setVisibility(View.INVISIBLE);
        else {
            target.setVisibility(View.VISIBLE);
            target.setImageResource(img);
        }
    }
    /**
     * Only read in getView, so rows already on screen change only when they are next bound.
     */
    public void setShowFlags (boolean showFlags) {
        this.showFlags = showFlags;
    }
    /**
     * Hands all binding, including both click listeners and a new grow animation, to
     * RowDecorator.bindPlayerRow.
     */
    private void setupPlayerRow(View row, MatchPlayer player, View.OnClickListener listener) {
        RowDecorator.bindPlayerRow(row, player, 4, newUserClickListener, listener, createGrowAnimation(), 0);
    }

    /**
     * Points popup for rows outside participantMode: getRatio supplies the points, getDraws the
     * participant count, and getPriority chooses which hit flag is set.
     */
    private void openPointsExplanation(Lineup entry) {
        SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
        double points = entry.getRatio();
        int participants = entry.getDraws();

        Intent popup = new Intent(activity, PointsExplanationActivity.class);
        popup.putExtra("winnerGuessUser", -1);
        popup.putExtra("points", points);
        popup.putExtra("numParticipants", participants);
        popup.putExtra("fromPointsHit", true);
        // Estimate how many participants scored the same points from the points value
        double ppp = Math.pow(points, DateUtils2.isBeforeNov2019String(entry.getName()) ? 2f : 4f);
        if (ppp < 0) ppp *= -1;
        // Rounded to the nearest whole count, as the power is not exact. If points is 0, ppp is 0
        // and the double division gives Infinity, which the cast turns into Integer.MAX_VALUE.
        popup.putExtra("usersWithThis", (int) (participants / ppp + 0.5));

        // Priorities 0 to 4 each add one boolean extra; any other value adds none, so the popup
        // gets only the common extras.
        switch (entry.getPriority()) {
            case 0:
                popup.putExtra("hitScore", true);
                break;
            case 1:
                popup.putExtra("hitDiff", true);
                break;
            case 2:
                popup.putExtra("hitGoalsWinner", true);
                break;
            case 3:
                popup.putExtra("hitGoalsTotal", true);
                break;
            case 4:
                popup.putExtra("hit1x2", true);
                break;
        }

        popup.putExtra("date", entry.getName());
        activity.startActivity(popup);
    }

    /**
     * Scorers popup for participantMode rows. A negative getLowerBound returns before the click
     * sound plays, so the tap does nothing at all.
     */
    private void openScorersExplanation(Lineup entry) {
        if (entry.getLowerBound()<0) return;

        SoundPlayer.playSound(activity, R.raw.boton_tipo_1);

        Intent popup = new Intent(activity, PointsExplanationActivity.class);
        popup.putExtra("points", entry.getRatio());
        popup.putExtra("numParticipants", entry.getDraws());
        popup.putExtra("scorers", entry.getLowerBound());
        popup.putExtra("scorers_match", entry.getUpperBound());
        popup.putExtra("hitPlayers", entry.getPriority());
        popup.putExtra("hitOrder", entry.getRank());
        popup.putExtra("date", entry.getName());
        popup.putExtra("fromPointsScorers", true);
        activity.startActivity(popup);
    }

    /**
     * Reuses the child rows already in scorersLayout: it inflates rows until the count matches the
     * player list, or removes from the front until it does, then rebinds each row to its player. A
     * null list clears the layout, and an empty list also ends with no rows. getView empties
     * scorersLayout before calling this, so on that path every row is newly inflated.
     */
    private void bindScorers(MatchWeekViewHolder holder, Lineup entry) {
        ArrayList<MatchPlayer> players = entry.getPlayers();
        if (players == null) {
            holder.scorersLayout.removeAllViews();
            return;
        }

        int size = players.size();

        while (holder.scorersLayout.getChildCount() < size) addScorerRow(holder.scorersLayout);
        while (holder.scorersLayout.getChildCount() > size) holder.scorersLayout.removeViewAt(0);

        // Each player gets its own DelayedClickListener holding this adapter, the player and the
        // entry, so a tap opens that player's team for this match.
        for (int i = 0; i < size; i++)
            setupPlayerRow(holder.scorersLayout.getChildAt(i), players.get(i), createPlayerClickListener(players.get(i), entry));
    }

    public int getCount() {
        return entries.size();
    }

    public Object getItem(int position) {
        return entries.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    public View getView(int position, View row, ViewGroup parent) {
        // Created on every call but attached only to newly inflated rows outside participantMode;
        // a recycled row keeps the listener it got when it was inflated.
        View.OnClickListener getHitInfo =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
                    openHitInfo();
                }
            };
        Lineup entry = entries.get(position);

        // A new row is inflated and its views looked up once; recycled rows take the cached holder
        // from their tag.
        if (row == null) {
            holder = new MatchWeekViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Compares exact class names, so only ParticipantPopupActivity itself gets the
            // participant layout, not a subclass. That layout has separate user score fields but
            // no scoreUser, bet, match, flag, shadow or scorers views, and these stay null in the
            // holder.
            if (activity.getClass().getName().equals(ParticipantPopupActivity.class.getName())) {
                row = inflater.inflate(R.layout.item_matches_week_participant, null);

                holder.localScore = (TextView) row.findViewById(R.id.tvLocalScore);
                holder.localScoreUser = (TextView) row.findViewById(R.id.tvLocalScoreUser);
                holder.visitorScore = (TextView) row.findViewById(R.id.tvVisitorScore);
                holder.visitorScoreUser = (TextView) row.findViewById(R.id.tvVisitorScoreUser);
            } else {
                row = inflater.inflate(R.layout.item_matches_week, null);

                holder.localScore = (TextView) row.findViewById(R.id.tvLocalScoreNew);
                holder.scoreUser = (TextView) row.findViewById(R.id.tvScoreUser);
                holder.scoreUserDetails = (TextView) row.findViewById(R.id.tvScoreUserDetails);
                holder.visitorScore = (TextView) row.findViewById(R.id.tvVisitorScoreNew);

                holder.betLayout = (LinearLayout) row.findViewById(R.id.lyBet);
                holder.betDetailedLayout = (RelativeLayout) row.findViewById(R.id.lyBetDetailed);
                holder.matchLayout = (LinearLayout) row.findViewById(R.id.lyMatch);

                holder.flagImage = (ImageView) row.findViewById(R.id.imFlag);
                holder.shadowImage = (ImageView) row.findViewById(R.id.imShadow);

                holder.scorersLayout =  (LinearLayout) row.findViewById(R.id.lyScorers);
            }

            holder.pointsLayout = (RelativeLayout) row.findViewById(R.id.rlPoints);
            holder.matchBox = (RelativeLayout) row.findViewById(R.id.rlMatch);
            holder.dateLayout = (RelativeLayout) row.findViewById(R.id.rlDate);
            holder.playersLayout = (RelativeLayout) row.findViewById(R.id.rlPlayers);
            if (!participantMode)
                holder.playersLayout.setOnClickListener(getHitInfo);

            holder.rankingLayout = (LinearLayout) row.findViewById(R.id.lyItemRanking);
            holder.localName = (TextView) row.findViewById(R.id.tvLocalName);
            holder.visitorName = (TextView) row.findViewById(R.id.tvVisitorName);
            holder.date = (TextView) row.findViewById(R.id.tvDate);
            holder.hour = (TextView) row.findViewById(R.id.tvHour);
            holder.points = (TextView) row.findViewById(R.id.tvPoints);
            holder.hit = (TextView) row.findViewById(R.id.tvHit);
            holder.hitIcon = (ImageView) row.findViewById(R.id.imHit);
            holder.clickIcon = (ImageView) row.findViewById(R.id.imClick);

            row.setTag(holder);
        } else {
            holder = (MatchWeekViewHolder) row.getTag();
        }

        ImageView clickIcon = holder.clickIcon;
        // Resets state a recycled row may carry: no ranking click, points shown, flag hidden and
        // no scorer rows. The score blocks below set a ranking click again when a score exists.
        holder.rankingLayout.setOnClickListener(null);
        holder.pointsLayout.setVisibility(View.VISIBLE);
        if (holder.flagImage != null) holder.flagImage.setVisibility(View.GONE);

        if (holder.scorersLayout != null) holder.scorersLayout.removeAllViews();

        // Real match row; placeholders take the else branch, which hides the match parts and shows
        // only a coloured points section.
        if (!entry.getPlaceholder()) {
            holder.clickIcon.setVisibility(View.VISIBLE);
            if (activity != null) {
                // A new grow animation restarts on the click icon each time the row is bound.
                Animation grow = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat);
                grow.setInterpolator(new LinearInterpolator());
                grow.setStartTime(2000);
                holder.clickIcon.startAnimation(grow);
            }
            holder.matchBox.setVisibility(View.VISIBLE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.playersLayout.setVisibility(View.VISIBLE);

            // matchLayout exists only in the non-participant layout. Placeholders clear its
            // background and show the shadow, so both are undone here.
            if (holder.matchLayout != null) {
                holder.pointsLayout.setBackgroundResource(0);
                if (holder.shadowImage!=null) holder.shadowImage.setVisibility(View.GONE);
                holder.matchLayout.setBackgroundResource(R.drawable.ic_ranking_ficha_bg_only_blue);
            }

            if (holder.betLayout != null) holder.betLayout.setVisibility(View.VISIBLE);
            if (holder.betDetailedLayout != null)
                holder.betDetailedLayout.setVisibility(View.GONE);

            // A null or empty code hides the date view instead of showing blank text.
            String dateString = entry.getCode();
            if ((dateString != null) && (!dateString.equals(""))) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(dateString);
            } else {
                holder.date.setVisibility(View.GONE);
            }
            holder.hour.setText(entry.getRegion());
            holder.localName.setText(entry.getTitle());
            holder.visitorName.setText(entry.getSubtitle());

            // Double.toString adds no trailing zeros, so a rounded ratio of 3.5 prints as "3.5".
            double bonusDecimal = NumberFormatter.round(entry.getRatio(), 2);
            String decimalScoreUser_ = Double.toString(bonusDecimal);
            holder.points.setText(decimalScoreUser_);

            // participantMode overrides the bet views just set: the detailed bet area replaces the
            // plain one, and the hit count shows getPriority.
            if (participantMode) {
                if (holder.betLayout != null) holder.betLayout.setVisibility(View.GONE);
                if (holder.betDetailedLayout != null)
                    holder.betDetailedLayout.setVisibility(View.VISIBLE);
                holder.hit.setVisibility(View.VISIBLE);
                holder.hit.setText(Integer.toString(entry.getPriority()));
                holder.hitIcon.setImageResource(R.drawable.ic_participant_hitplayers);

                // Listeners capture this call's entry; setting a new one on a recycled row
                // replaces the listener of the entry it showed before.
                holder.pointsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScorersExplanation(entry);
                    }
                });

                if (holder.matchLayout != null) {
                    holder.matchLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openScorersExplanation(entry);
                        }
                    });
                }

                // scorersLayout is null in the participant layout, so scorer rows appear only in
                // the other layout with participantMode on.
                if (holder.scorersLayout!=null) bindScorers (holder, entry);
            } else {
                holder.hit.setVisibility(View.GONE);
                // getWins is used directly as the drawable resource id for the hit icon.
                holder.hitIcon.setImageResource(entry.getWins());

                // Without flags, both the points section and the match area open the points
                // explanation.
                if (!showFlags) {
                    holder.pointsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openPointsExplanation(entry);
                        }
                    });
                    if (holder.matchLayout != null) {
                        holder.matchLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openPointsExplanation(entry);
                            }
                        });
                    }
                } else {
                    // With flags, the points section is hidden and a tap on the match opens its
                    // details instead.
                    holder.pointsLayout.setVisibility(View.GONE);
                    if (holder.flagImage != null) {
                        // getLabel is passed as both the type and the value for the icon lookup.
                        loadFlag (entry.getLabel(), entry.getLabel(), holder.flagImage);
                        holder.flagImage.setVisibility(View.VISIBLE);
                    }
                    if (holder.matchLayout != null) {
                        holder.matchLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                openMatchDetails(entry);
                            }
                        });
                    }
                }
            }
        } else {
            // Placeholder row: the match, date, players and click icon become INVISIBLE, which
            // keeps their space in the row.
            holder.clickIcon.setVisibility(View.INVISIBLE);
            holder.matchBox.setVisibility(View.INVISIBLE);
            holder.dateLayout.setVisibility(View.INVISIBLE);
            holder.playersLayout.setVisibility(View.INVISIBLE);

            if (holder.matchLayout != null)
                holder.matchLayout.setBackgroundResource(0);
            if (holder.betLayout != null) holder.betLayout.setVisibility(View.GONE);
            if (holder.betDetailedLayout != null)
                holder.betDetailedLayout.setVisibility(View.GONE);

            if (holder.shadowImage!=null) holder.shadowImage.setVisibility(View.VISIBLE);
            // A ratio above 0 selects ic_ranking_ficha_secc_verde; a ratio of 0 or less selects
            // ic_ranking_ficha_secc_rojo.
            Double bonus = entry.getRatio();
            if (bonus > 0)
                holder.pointsLayout.setBackgroundResource(R.drawable.ic_ranking_ficha_secc_verde);
            else
                holder.pointsLayout.setBackgroundResource(R.drawable.ic_ranking_ficha_secc_rojo);

            double bonusDecimal = NumberFormatter.round(bonus, 2);
            String decimalScoreUser_ = Double.toString(bonusDecimal);
            holder.points.setText(decimalScoreUser_);
            // The points section is not tappable on placeholders.
            holder.pointsLayout.setOnClickListener(null);
        }

        // Only the participant layout has localScoreUser, so this block runs only for that layout;
        // a match not yet played (negative start index) shows no score, not a recycled row's.
        if (((holder.localScoreUser != null)) &&
                (entry.getStartIndex() >= 0)) {
            // Tapping the row opens the match popup with arguments in the order start index,
            // weight, end index, bonus, wins, and only when the activity is exactly
            // ParticipantPopupActivity.
            holder.rankingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.getClass().getName().equals(ParticipantPopupActivity.class.getName()))
                        ((ParticipantPopupActivity) activity).showMatchPopup(entry.getStartIndex(), entry.getWeight(),
                                entry.getEndIndex(), entry.getBonus(), entry.getWins());
                }
            });
            // The four numbers go to four views: the local and visitor scores come from
            // getStartIndex and getWeight, and the user's from getEndIndex and getBonus.
            holder.localScore.setText(Integer.toString(entry.getStartIndex()));
            holder.localScoreUser.setText(Integer.toString(entry.getEndIndex()));
            holder.visitorScore.setText(Integer.toString(entry.getWeight()));
            holder.visitorScoreUser.setText(Integer.toString(entry.getBonus()));
        } else if (holder.localScoreUser != null) {
            holder.rankingLayout.setOnClickListener(null);
            holder.localScore.setText("");
            holder.localScoreUser.setText("");
            holder.visitorScore.setText("");
            holder.visitorScoreUser.setText("");
        }

        // Same rule for the standard layout, the only one that has scoreUser.
        if (((holder.scoreUser != null)) &&
                (entry.getStartIndex() >= 0)) {
            holder.rankingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.getClass().getName().equals(ParticipantPopupActivity.class.getName()))
                        ((ParticipantPopupActivity) activity).showMatchPopup(entry.getStartIndex(), entry.getWeight(),
                                entry.getEndIndex(), entry.getBonus(), entry.getWins());
                }
            });
            // The user's score is one string shown in both the plain and the detailed bet views;
            // for example, end index 2 and bonus 1 give "2 - 1".
            String decimalScoreUser_ = entry.getEndIndex() + " - " + entry.getBonus();
            holder.scoreUser.setText(decimalScoreUser_);
            if (holder.scoreUserDetails != null)
                holder.scoreUserDetails.setText(decimalScoreUser_);
            holder.localScore.setText(Integer.toString(entry.getStartIndex()));
            holder.visitorScore.setText(Integer.toString(entry.getWeight()));
        } else if (holder.scoreUser != null) {
            holder.rankingLayout.setOnClickListener(null);
            holder.scoreUser.setText("");
            if (holder.scoreUserDetails != null)
                holder.scoreUserDetails.setText("");
            holder.localScore.setText("");
            holder.visitorScore.setText("");
        }
        return row;
    }

    /**
     * Opens the team screen for one side of the match, chosen by player.isInjured(). True uses
     * getTeamId with getTitle, the name getView shows as local; false uses getPosition with
     * getSubtitle, the name shown as visitor. A negative id on the chosen side, or a null
     * activity, returns without opening anything.
     */
    public void openMatchesTeam(MatchPlayer player, String playerID, String playerName, Lineup entry) {
        if (activity == null) return;
        Intent matchesTeam = new Intent(activity, MatchesTeamActivity.class);
        matchesTeam.putExtra("playerName", playerName);
        matchesTeam.putExtra("playerID", playerID);
        if (player.isInjured()) {
            if (entry.getTeamId()<0) return;
            matchesTeam.putExtra("teamID", entry.getTeamId());
            matchesTeam.putExtra("team", entry.getTitle());
        } else {
            if (entry.getPosition()<0) return;
            matchesTeam.putExtra("teamID", entry.getPosition());
            matchesTeam.putExtra("team", entry.getSubtitle());
        }
        activity.startActivity(matchesTeam);
    }

    /**
     * Sends the entry's getData() as a string under the "match" extra; only rows bound with
     * showFlags on call this.
     */
    public void openMatchDetails(Lineup entry) {
        Intent matchesTeam = new Intent(activity, MatchesTeamDetailsActivity.class);
        matchesTeam.putExtra("match", entry.getData().toString());
        activity.startActivity(matchesTeam);
    }

    /**
     * Reached from the players area, which has a listener only on rows inflated outside
     * participantMode; the click sound plays before this runs.
     */
    public void openHitInfo() {
        Intent details = new Intent(activity, HitInfoPopupActivity.class);
        activity.startActivity(details);
    }

    /**
     * Views found once per inflated row. Fields for views absent from the chosen layout stay null,
     * and getView checks those before use.
     */
    static class MatchWeekViewHolder {
        public TextView localName;
        public TextView visitorName;
        public TextView date;
        public TextView hour;
        public TextView localScore;
        public TextView visitorScore;
        public TextView scoreUser;
        public TextView scoreUserDetails;
        public TextView localScoreUser;
        public TextView visitorScoreUser;
        public TextView points;
        public TextView hit;
        public ImageView hitIcon;
        public ImageView clickIcon;
        public LinearLayout rankingLayout;
        public LinearLayout betLayout;
        public LinearLayout scorersLayout;
        public LinearLayout matchLayout;
        public RelativeLayout betDetailedLayout;
        public RelativeLayout pointsLayout;
        public RelativeLayout playersLayout;
        public RelativeLayout dateLayout;
        public RelativeLayout matchBox;
        public ImageView flagImage;
        public ImageView shadowImage;
    }
}
