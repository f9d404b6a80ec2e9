/*
 * Adapts a list of Match objects into rows for an Android list, where each row shows a match and,
 * when the match has a linked Match, compares the two side by side. getView reuses a recycled row
 * or inflates a new one and caches its child views in a ViewHolder stored as the view's tag. It
 * then fills the row through small bind helpers, filling the left column from the linked object
 * and the right column from the primary one. The user nick is read once from AppDatabase when the
 * adapter is built and is shown on every row. Click listeners cast the hosting activity to
 * FollowedUsersActivity, so the adapter must be given that activity type.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.zalbetec.activities.stats.FollowedUsersActivity;

import java.util.ArrayList;

import app.db.AppDatabase;
import app.matches2.Match;
import app.util.IconResources;
import app.util.NumberFormatter;

public class PorrasAdapter extends BaseAdapter {

    /**
     * Used for layout inflation, animation loading and, through a cast, as the target of row and
     * user clicks.
     */
    protected Activity activity;
    /**
     * Backing list read directly by position in getCount, getItem and getView, so any change to it
     * shows on the next redraw.
     */
    protected ArrayList<Match> users;
    /**
     * Read only while a new row is being inflated in getView, so recycled rows keep the visibility
     * they got when created.
     */
    private boolean hideWinners = false;
    /**
     * Loaded once in the constructor and written into the second nick view of every bound row.
     */
    private String nick;

    /**
     * Reassigned on every getView call and used only within that call, so it always refers to the
     * holder of the row currently being bound.
     */
    ViewHolder holder;


    public PorrasAdapter(Activity activity, ArrayList<Match> users) {

        this.activity = activity;
        this.users = users;

        // The database read happens on the thread that builds the adapter, before any row is
        // drawn.
        AppDatabase db = new AppDatabase(activity);
        nick = db.getNick();

    }

    /**
     * Loads the animation resource but forces a single run with no fill, so the view reverts to
     * its own transform afterwards. The listener makes the view VISIBLE when the animation starts
     * and applies newVisibility when it ends, so the icon shows for one pass and then disappears.
     */
    private Animation fadeAnimation(final View view, final int newVisibility) {

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        anim.setFillBefore(false);
        anim.setFillEnabled(false);
        anim.setStartOffset(0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(newVisibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        return anim;
    }

    /**
     * A count of zero or less hides the layout with INVISIBLE, keeping its space in the row. In
     * that case the text is left unchanged. For example, a count of 3 shows the layout with the
     * text "3".
     */
    private void bindCount(int count, RelativeLayout layout, TextView textView){

        if(count <= 0) layout.setVisibility(View.INVISIBLE);
        else {
            layout.setVisibility(View.VISIBLE);
            textView.setText(Integer.toString(count));
        }

    }

    /**
     * IconResources returns -1 when it has no icon for the given pair; the image is then hidden
     * but still takes up its space.
     */
    private void bindFlag(String stage, String shortName, ImageView imFlag){

        int resId = IconResources.getLeagueIcon(stage, shortName);

        if(resId == -1)
            imFlag.setVisibility(View.INVISIBLE);
        else {
            imFlag.setVisibility(View.VISIBLE);
            imFlag.setImageResource(resId);
        }

    }

    /**
     * Writes points into the first text view and goals into the second. The background drawable is
     * chosen by IconResources from the parity value.
     */
    private void bindPoints(int points, int goals, TextView pointsView, TextView pointsWinnerView, int parity, ImageView bg) {

        pointsView.setText(Integer.toString(points));
        pointsWinnerView.setText(Integer.toString(goals));
        bg.setImageResource(IconResources.getParticipantBackgroundIcon(parity));

    }

    /**
     * Maps the codes 0 to 4 to five distinct participant icons, checked in order. Any other value,
     * negatives included, falls through to the no-hit icon. For example, hit 2 selects the
     * winner-goals icon and hit 7 selects the no-hit icon.
     */
    private void bindHitIcon(int hit, ImageView view) {

        boolean isHitScore          = hit == 0;
        boolean isHitDiff           = hit == 1;
        boolean isHitWinnerGoals    = hit == 2;
        boolean isHitTotalGoals     = hit == 3;
        boolean isHit1X2            = hit == 4;

        if(isHitScore) view.setImageResource(R.drawable.ic_participant_hitscore);
        else if(isHitDiff) view.setImageResource(R.drawable.ic_participant_hitdiff);
        else if(isHitWinnerGoals) view.setImageResource(R.drawable.ic_participant_hitgoals_winner);
        else if(isHitTotalGoals) view.setImageResource(R.drawable.ic_participant_hitgoals_total);
        else if(isHit1X2) view.setImageResource(R.drawable.ic_participant_hit1x2);
        else view.setImageResource(R.drawable.ic_participant_no_hit);

    }

    /**
     * Text is set only for positive values. For zero or less the layout goes INVISIBLE and keeps
     * whatever text it held from an earlier binding.
     */
    private void bindPositiveCount(int value, RelativeLayout layout, TextView textView){

        if(value > 0) {
            textView.setText(Integer.toString(value));
            layout.setVisibility(View.VISIBLE);
        }else {
            layout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * With a null user no listener is set or cleared, so the layout keeps any listener it already
     * had. The cast to FollowedUsersActivity happens at click time and throws ClassCastException
     * if the adapter was built with another activity.
     */
    private void bindUserClick(final Match user, LinearLayout layout){

        if(user == null) return;

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((FollowedUsersActivity) activity).showMatchDetails(user);

            }
        });

    }

    /**
     * Same contract as bindUserClick, but the click calls openMatchDetails instead of
     * showMatchDetails.
     */
    private void bindRowClick(final Match user, RelativeLayout layout){

        if(user == null) return;

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((FollowedUsersActivity) activity).openMatchDetails(user);

            }
        });

    }

    /**
     * A null rating shows "-". Otherwise the value passes through NumberFormatter.round with 2 and
     * is printed with Double.toString, which adds no trailing zeros, so a rounded 2.5 reads "2.5".
     */
    private void bindRating(Double value, TextView view) {

        if(value == null)
            view.setText("-");
        else
            view.setText(Double.toString(NumberFormatter.round(value, 2)));

    }

    /**
     * Converts a zero-based position to a one-based label, so 0 becomes "#1" and 4 becomes "#5".
     * Any negative value shows "-".
     */
    private void bindRank(int value, TextView text){

        if(value >= 0) text.setText("#" + (value + 1));
        else text.setText("-");

    }

    /**
     * Splits a score of the form "home-away" on the dash, so "2-1" fills the two views with "2"
     * and "1". Text without a dash, or with only a trailing dash such as "3-", yields a single
     * piece because split drops trailing empty strings. In that case both views keep their
     * previous text. A null score throws NullPointerException.
     */
    private void bindSplitScore(String fullScore, TextView homeScore, TextView awayScore){

        final String[] points = fullScore.split("-");
        if(points.length > 1){

            String home = points[0];
            String away = points[1];

            homeScore.setText(home);
            awayScore.setText(away);

        }

    }

    /**
     * Compares the priorities of the two matches. An equal priority picks the bronze icon, a
     * higher left priority picks the red icon, and a lower one picks the online-status icon. The
     * icon is always made visible first, which undoes the GONE set in getView when a row had no
     * linked match.
     */
    private void bindTrend(Match left, Match right, ImageView trendIcon) {

        trendIcon.setVisibility(View.VISIBLE);

        // binds trend icon
        if(left.getPriority() == right.getPriority())
            trendIcon.setImageResource(R.drawable.ic_escenario_ficha_orden_bronce);
        else if(left.getPriority() > right.getPriority())
            trendIcon.setImageResource(R.drawable.ic_escenario_ficha_orden_rojo);
        else
            trendIcon.setImageResource(R.drawable.ic_escenario_ficha_status_online);

    }

    /**
     * One row per entry in the backing list.
     */
    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    /**
     * Every position reports the same id of 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds one row. Fresh rows are inflated and their child views looked up once; recycled rows
     * take their holder from the tag. All data binding runs only when the match has a crest image;
     * otherwise the view is returned as it was, including any content from a previous position.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        Match match  = users.get(position);
        Match linked = match.getLinked();

        // The lookups and one-time setup in this branch run only for newly inflated rows, never
        // for recycled ones.
        if(convertView == null) {

            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.item_follower_details, null);

            holder.nick1 = vi.findViewById(R.id.tvNick1);
            holder.nick2 = vi.findViewById(R.id.tvNick2);

            holder.userLayout1 = vi.findViewById(R.id.lyUser1);
            holder.userLayout2 = vi.findViewById(R.id.lyUser2);

            holder.winIcon = vi.findViewById(R.id.imWin);

            holder.localScore = vi.findViewById(R.id.tvLocalScore);
            holder.visitorScore = vi.findViewById(R.id.tvVisitorScore);

            holder.matchLayout = vi.findViewById(R.id.rlMatch);
            holder.dateLayout = vi.findViewById(R.id.rlDate);

            holder.playersLayout = vi.findViewById(R.id.rlPlayers);

            holder.rankingLayout = vi.findViewById(R.id.lyItemRanking);

            holder.contentLayout = vi.findViewById(R.id.lyContent);

            holder.winnersLayout = vi.findViewById(R.id.lyWinnersPorra);

            // Applies the current hideWinners flag once, at creation time.
            if(hideWinners) holder.winnersLayout.setVisibility(View.GONE);
            else            holder.winnersLayout.setVisibility(View.VISIBLE);

            holder.localName = vi.findViewById(R.id.tvLocalName);
            holder.visitorName = vi.findViewById(R.id.tvVisitorName);

            holder.date = vi.findViewById(R.id.tvDate);
            holder.hour = vi.findViewById(R.id.tvHour);

            holder.flag = vi.findViewById(R.id.imFlag);

            holder.pos1 = vi.findViewById(R.id.tvPos1);
            holder.pos2 = vi.findViewById(R.id.tvPos2);

            holder.duelsLayout = vi.findViewById(R.id.rlDuels);

            holder.orderLayout      = vi.findViewById(R.id.rlOrder);
            holder.hitLayout        = vi.findViewById(R.id.rlHit);
            holder.hitHalfLayout    = vi.findViewById(R.id.rlHitHalf);
            holder.cardsLayout      = vi.findViewById(R.id.rlCards);

            holder.playersLayout    = vi.findViewById(R.id.rlPlayers);
            holder.pointsLayout     = vi.findViewById(R.id.rlPoints);

            // Both card layouts start hidden and are toggled later from the match's highlighted
            // flag.
            holder.cardsLayout.setVisibility(View.GONE);

            holder.playersText = vi.findViewById(R.id.tvPlayers);

            holder.localUserScore = vi.findViewById(R.id.tvLocalScoreUser);
            holder.visitorUserScore = vi.findViewById(R.id.tvVisitorScoreUser);

            holder.localUserHalfScore = vi.findViewById(R.id.tvLocalScoreUserHalf);
            holder.visitorUserHalfScore = vi.findViewById(R.id.tvVisitorScoreUserHalf);

            holder.duelsText    = vi.findViewById(R.id.tvDuels);
            holder.orderText    = vi.findViewById(R.id.tvOrder);

            holder.redCards     = vi.findViewById(R.id.tvCardsRed);
            holder.yellowCards  = vi.findViewById(R.id.tvCardsYellow);
            holder.cardsBg      = vi.findViewById(R.id.imCardsBg);

            holder.hitIcon      = vi.findViewById(R.id.imHit);
            holder.hitHalfIcon  = vi.findViewById(R.id.imHitHalf);

            holder.pointsWeekOrder  = vi.findViewById(R.id.tvPointsWeekOrder);

            holder.duelsLayout2     = vi.findViewById(R.id.rlDuels_2);
            holder.orderLayout2     = vi.findViewById(R.id.rlOrder_2);
            holder.hitHalfLayout2   = vi.findViewById(R.id.rlHitHalf_2);
            holder.cardsLayout2     = vi.findViewById(R.id.rlCards_2);

            holder.cardsLayout2.setVisibility(View.GONE);

            holder.playersLayout2   = vi.findViewById(R.id.rlPlayers_2);

            holder.playersText2 = vi.findViewById(R.id.tvPlayers_2);

            holder.localUserScore2 = vi.findViewById(R.id.tvLocalScoreUser_2);
            holder.visitorUserScore2 = vi.findViewById(R.id.tvVisitorScoreUser_2);

            holder.localUserHalfScore2 = vi.findViewById(R.id.tvLocalScoreUserHalf_2);
            holder.visitorUserHalfScore2 = vi.findViewById(R.id.tvVisitorScoreUserHalf_2);

            holder.duelsText2    = vi.findViewById(R.id.tvDuels_2);
            holder.orderText2    = vi.findViewById(R.id.tvOrder_2);

            holder.pointsLayout2     = vi.findViewById(R.id.rlPoints2);
            holder.redCards2     = vi.findViewById(R.id.tvCardsRed_2);
            holder.yellowCards2  = vi.findViewById(R.id.tvCardsYellow_2);
            holder.cardsBg2      = vi.findViewById(R.id.imCardsBg_2);

            holder.hitIcon2      = vi.findViewById(R.id.imHit_2);
            holder.hitHalfIcon2  = vi.findViewById(R.id.imHitHalf_2);

            holder.pointsWeekOrder2  = vi.findViewById(R.id.tvPointsWeekOrder2);

            holder.clickIcon    = vi.findViewById(R.id.imClick);
            // Each click icon animates once when its row is created; recycled rows do not restart
            // it. The first icon ends GONE and frees its space, while the other two end INVISIBLE
            // and keep theirs.
            holder.clickIcon.startAnimation(fadeAnimation(holder.clickIcon, View.GONE));

            holder.clickIcon1   = vi.findViewById(R.id.imClick1);
            holder.clickIcon1.startAnimation(fadeAnimation(holder.clickIcon1, View.INVISIBLE));

            holder.clickIcon2   = vi.findViewById(R.id.imClick2);
            holder.clickIcon2.startAnimation(fadeAnimation(holder.clickIcon2, View.INVISIBLE));

            holder.groupText   = vi.findViewById(R.id.tvGroupTournament);
            holder.prizeText = vi.findViewById(R.id.tvPrizeTournament);
            holder.tournamentDateText = vi.findViewById(R.id.tvDateTournament);
            holder.scorersIcon = vi.findViewById(R.id.imTournamentScorers);

            // store the holder with the view.
            vi.setTag(holder);

        }
        else {
            // The tag set during inflation is the holder, so the cast holds for every view this
            // adapter created.
            holder = (ViewHolder) vi.getTag();
        }

        // The crest image acts as the gate for binding; a match without one leaves the row
        // untouched.
        if(match.getCrestImage() != null) {

            final String date = match.getDateText();

            // Highlighted matches show the card layouts in place of the points layouts.
            // Non-highlighted matches show points, and the duels layouts follow the starred flag.
            if(match.isHighlighted()) {

                holder.cardsLayout.setVisibility(View.VISIBLE);
                holder.cardsLayout2.setVisibility(View.VISIBLE);

                holder.pointsLayout.setVisibility(View.GONE);
                holder.pointsLayout2.setVisibility(View.GONE);

            }
            else {

                holder.cardsLayout.setVisibility(View.GONE);
                holder.cardsLayout2.setVisibility(View.GONE);

                holder.pointsLayout.setVisibility(View.VISIBLE);
                holder.pointsLayout2.setVisibility(View.VISIBLE);

                if(match.isStarred()){
                    holder.duelsLayout.setVisibility(View.VISIBLE);
                    holder.duelsLayout2.setVisibility(View.VISIBLE);
                }
                else {
                    holder.duelsLayout.setVisibility(View.GONE);
                    holder.duelsLayout2.setVisibility(View.GONE);
                }

            }

            // A null or empty date hides only the date text. The surrounding date layout is made
            // visible when a date exists but is never hidden here.
            if (date == null || date.equals(""))
                holder.date.setVisibility(View.GONE);
            else {
                holder.date.setVisibility(View.VISIBLE);
                holder.dateLayout.setVisibility(View.VISIBLE);
                holder.date.setText(date);
            }

            holder.hour.setText(match.getVenue());

            holder.localName.setText(match.getCrestImage());
            holder.visitorName.setText(match.getSecondaryCrestImage());

            holder.localScore.setText(Integer.toString(match.getWins()));
            holder.visitorScore.setText(Integer.toString(match.getLosses()));

            // Copies team names, wins and losses from the match into its linked object, changing
            // the shared model and not just the view.
            if(linked != null) {

                linked.setCrestImage(match.getCrestImage());
                linked.setSecondaryCrestImage(match.getSecondaryCrestImage());

                linked.setWins(match.getWins());
                linked.setLosses(match.getLosses());

            }

            // The first nick shows the match category, and the second shows the nick loaded in the
            // constructor.
            holder.nick1.setText(match.getCategory());
            holder.nick2.setText(nick);

            // The unsuffixed views form the left column and are filled from the linked match,
            // while the views ending in 2 form the right column and are filled from the primary
            // match. Both columns are bound with the same helper for each field, so they always
            // show the same kinds of value.
            if(linked != null) {

                // binds hit icon
                bindHitIcon(linked.getPosition(), holder.hitIcon);
                bindHitIcon(match.getPosition(), holder.hitIcon2);

                bindPositiveCount(linked.getDivision(), holder.playersLayout, holder.playersText);
                bindPositiveCount(match.getDivision(), holder.playersLayout2, holder.playersText2);

                bindHitIcon(linked.getOrder(), holder.hitHalfIcon);
                bindHitIcon(match.getOrder(), holder.hitHalfIcon2);

                bindPositiveCount(linked.getSeed(), holder.orderLayout, holder.orderText);
                bindPositiveCount(match.getSeed(), holder.orderLayout2, holder.orderText2);

                bindPoints(linked.getGoalsAgainst(), linked.getGoalsFor(), holder.redCards, holder.yellowCards, linked.getGroup(), holder.cardsBg);
                bindPoints(match.getGoalsAgainst(), match.getGoalsFor(), holder.redCards2, holder.yellowCards2, match.getGroup(), holder.cardsBg2);

                // Duel counts are refreshed only for starred matches, matching the duels layout
                // visibility set above. Otherwise the hidden duels views keep older text.
                if(match.isStarred()){

                    bindCount(linked.getCount(), holder.duelsLayout, holder.duelsText);
                    bindCount(match.getCount(), holder.duelsLayout2, holder.duelsText2);

                }

                // Display names carry the full-time score as "home-away" and short names carry the
                // half-time score in the same form.
                bindSplitScore(linked.getDisplayName(), holder.localUserScore, holder.visitorUserScore);
                bindSplitScore(match.getDisplayName(), holder.localUserScore2, holder.visitorUserScore2);

                bindSplitScore(linked.getShortName(), holder.localUserHalfScore, holder.visitorUserHalfScore);
                bindSplitScore(match.getShortName(), holder.localUserHalfScore2, holder.visitorUserHalfScore2);

                // Priorities are zero-based positions shown as "#n".
                bindRank(linked.getPriority(), holder.pos1);
                bindRank(match.getPriority(), holder.pos2);

                bindRating(linked.getRating(), holder.pointsWeekOrder);
                bindRating(match.getRating(), holder.pointsWeekOrder2);

                // The match is passed as the left argument, so a primary priority higher than the
                // linked one selects the red icon.
                bindTrend(match, linked, holder.winIcon);

                // assign matches data to linked
                linked.setEvents(match.getEvents());
                // Runs after all bindings, so the events and crest ids copied to the linked object
                // do not affect what this row shows.
                linked.setCrestId(match.getCrestId());
                linked.setSecondaryCrestId(match.getSecondaryCrestId());

            }
            else {
                // Without a linked match only the win icon is hidden. The left column and the
                // right-column score views keep whatever they showed before.
                holder.winIcon.setVisibility(View.GONE);
            }

            // The stage value is passed as both arguments to the league icon lookup.
            bindFlag(match.getStage(), match.getStage(), holder.flag);

            // bind user clicks
            bindUserClick(linked, holder.userLayout1);
            // The left user area opens the linked match and the right one opens the primary match.
            // A null linked match leaves the left area's existing listener in place. The whole
            // content area then gets a listener that opens the primary match's details.
            bindUserClick(match, holder.userLayout2);

            // bind row click
            bindRowClick(match, holder.contentLayout);

        }

        return vi;
    }

    /**
     * Takes effect only for rows inflated after this call, because the flag is read only during
     * inflation.
     */
    public void setHideWinners(boolean hideWinners) {

        this.hideWinners = hideWinners;

    }

    /**
     * Caches child views so recycled rows skip findViewById. Fields without a suffix belong to the
     * left column and fields ending in 2 belong to the right column.
     */
    static class ViewHolder {

        public ImageView winIcon;
        public ImageView flag;
        public ImageView clickIcon;
        public ImageView clickIcon1;
        public ImageView clickIcon2;

        public TextView localScore;
        public TextView visitorScore;

        public TextView localName;
        public TextView visitorName;

        public TextView date;
        public TextView hour;

        public TextView nick1;
        public TextView nick2;

        public TextView pos1;
        public TextView pos2;

        public RelativeLayout matchLayout;
        public RelativeLayout dateLayout;

        public LinearLayout userLayout1;
        public LinearLayout userLayout2;

        public RelativeLayout rankingLayout;
        public RelativeLayout contentLayout;

        public LinearLayout winnersLayout;
        public RelativeLayout duelsLayout;
        public RelativeLayout orderLayout;
        public RelativeLayout hitLayout;
        public RelativeLayout hitHalfLayout;
        public RelativeLayout cardsLayout;

        public ImageView scorersIcon;

        public RelativeLayout playersLayout;
        public RelativeLayout pointsLayout;

        public TextView groupText;
        public TextView prizeText;
        public TextView tournamentDateText;

        public TextView playersText;

        public TextView localUserScore;
        public TextView visitorUserScore;

        public TextView localUserHalfScore;
        public TextView visitorUserHalfScore;

        public TextView duelsText;
        public TextView orderText;

        public ImageView hitHalfIcon;

        public TextView redCards;
        public TextView yellowCards;
        public ImageView cardsBg;

        public TextView pointsWeekOrder;

        public ImageView hitIcon;

        public RelativeLayout duelsLayout2;
        public RelativeLayout orderLayout2;
        public RelativeLayout hitHalfLayout2;
        public RelativeLayout cardsLayout2;

        public RelativeLayout playersLayout2;
        public RelativeLayout pointsLayout2;

        public TextView playersText2;

        public TextView localUserScore2;
        public TextView visitorUserScore2;

        public TextView localUserHalfScore2;
        public TextView visitorUserHalfScore2;

        public TextView duelsText2;
        public TextView orderText2;

        public ImageView hitHalfIcon2;

        public TextView redCards2;
        public TextView yellowCards2;
        public ImageView cardsBg2;

        public TextView pointsWeekOrder2;

        public ImageView hitIcon2;
    }
}
