/*
 * Binds StatsItem rows into a RecyclerView, each holding two horizontal bars, global and self,
 * built from six icons whose layout weights are category counts out of the item's total. The
 * current hitMode decides which categories still count, which icon ends the bar with a cut
 * drawable, which icons get bridge drawables, and the percentage printed beside the bar. Rows
 * whose item is exactly a GroupStats also show match dates and run a delayed click-hint animation,
 * but only until the first such animation starts. Recycled rows get a slide animation whose
 * direction comes from lastPosition, and each click-hint animation end triggers a coalesced
 * refresh. setHitMode must be called before any row with stats is bound, because bindStats
 * switches on it.
 */
package app.prizes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbetec.R;
import com.zalbetec.activities.stats.StatsActivity;

import parseStat.GroupStats;
import parseStat.StatsItem;

import app.util.AppConstants;
import app.util.DateUtils2;

import java.util.ArrayList;
import java.util.Date;

public class VerticalStatsAdapter extends RecyclerView.Adapter<VerticalStatsAdapter.VerticalViewHolder> {

    protected StatsActivity activity;
    protected ArrayList<StatsItem> items;
    // animation loading status
    private boolean animateEnabled = true;
    /**
     * Set when a click-hint animation is scheduled; once set, the next animation start clears
     * animateEnabled, which stops further click-hint animations.
     */
    private boolean hasAnimated = false;
    /**
     * Index bound in the previous onBindViewHolder call, compared with the next index to pick the
     * slide direction.
     */
    private int lastPosition = -1;
    /**
     * True while a delayed notifyDataSetChanged is pending, so further animation ends do not post
     * another.
     */
    private boolean refreshing = false;
    private AppConstants.PredictionRule hitMode;
    private int barStep;
    private ArrayList<Integer> bridgeIcons;
    private ArrayList<Integer> cutIcons;

    /**
     * The activity must be a StatsActivity, or the cast throws ClassCastException.
     */
    public VerticalStatsAdapter(Activity activity, ArrayList<StatsItem> items) {
        this.activity = (StatsActivity) activity;
        this.items = items;
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // Both lists run strictest category first (score, difference, goals winner, goals total,
        // 1x2), matching StatsIcons.icons, so one index picks the same category in all three.
        bridgeIcons = new ArrayList<>();
        cutIcons = new ArrayList<>();
        bridgeIcons.add(R.drawable.brick_hitscore_bridge);
        bridgeIcons.add(R.drawable.brick_hitdiff_bridge);
        bridgeIcons.add(R.drawable.brick_hitgoals_winner_bridge);
        bridgeIcons.add(R.drawable.brick_hitgoals_total_bridge);
        bridgeIcons.add(R.drawable.brick_hit1x2_bridge);

        cutIcons.add(R.drawable.brick_hitscore_cut);
        cutIcons.add(R.drawable.brick_hitdiff_cut);
        cutIcons.add(R.drawable.brick_hitgoals_winner_cut);
        cutIcons.add(R.drawable.brick_hitgoals_total_cut);
        cutIcons.add(R.drawable.brick_hit1x2_cut);

    }

    /**
     * Gives the bridge drawable to icons from index max down to 0, that is, max and every stricter
     * category. max is clamped to the last index, so 7 becomes 4. Example: max 2 sets goals
     * winner, difference and score.
     */
    private void setBarIcons(StatsIcons icons, int max) {
        if (max >= icons.icons.size())
            max = icons.icons.size() - 1;
        for (int i = max; i >= 0; i--) {
            icons.icons.get(i).setImageResource(bridgeIcons.get(i));
        }
    }

    /**
     * Views of one bar: six weighted icons in a LinearLayout container plus the percentage text.
     * The icons list holds the five hit categories in strictest-first order; noHitIcon is not in
     * it, so it never gets a bridge or cut drawable.
     */
    public class StatsIcons {
        private LinearLayout container;
        private ImageView noHitIcon;
        private ImageView hit1x2Icon;
        private ImageView goalsTotalIcon;
        private ImageView goalsWinnerIcon;
        private ImageView hitDiffIcon;
        private ImageView hitScoreIcon;
        private TextView percentText;

        private ArrayList<ImageView> icons;

        public StatsIcons(LinearLayout container, ImageView noHitIcon, ImageView hit1x2Icon, ImageView goalsTotalIcon, ImageView goalsWinnerIcon, ImageView hitDiffIcon, ImageView hitScoreIcon, TextView percentText) {
            this.container = container;
            this.noHitIcon = noHitIcon;
            this.hit1x2Icon = hit1x2Icon;
            this.goalsTotalIcon = goalsTotalIcon;
            this.goalsWinnerIcon = goalsWinnerIcon;
            this.hitDiffIcon = hitDiffIcon;
            this.hitScoreIcon = hitScoreIcon;
            this.percentText = percentText;

            icons = new ArrayList<>();
            icons.add(hitScoreIcon);
            icons.add(hitDiffIcon);
            icons.add(goalsWinnerIcon);
            icons.add(goalsTotalIcon);
            icons.add(hit1x2Icon);
        }
    }

    /**
     * Starts the animation on the click icon 500 ms after the bind; the holder is captured, so the
     * animation runs on its icon even if it is rebound in that time.
     */
    private void startItemAnimation(final VerticalViewHolder holder) {
        final Animation animScale = createAnimation(holder);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                holder.clickIcon.startAnimation(animScale);
            }
        };
        handler.postDelayed(r, 500);
    }

    /**
     * The listener shares state with onBindViewHolder, which sets hasAnimated before scheduling.
     * So the first animation to start clears animateEnabled, and later GroupStats binds hide the
     * click icon instead. Each end hides the icon and, unless a refresh is already pending, posts
     * notifyDataSetChanged 100 ms later.
     */
    private Animation createAnimation(final VerticalViewHolder holder) {
        Animation growAnim = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center);

        growAnim.setInterpolator(new LinearInterpolator());
        growAnim.setRepeatCount(0);
        growAnim.setFillAfter(false);
        growAnim.setFillBefore(false);
        growAnim.setFillEnabled(false);
        growAnim.setStartOffset(0);

        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.clickIcon.setVisibility(View.GONE);
                if (!refreshing) {
                    refreshing = true;
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            notifyDataSetChanged();
                            refreshing = false;
                        }
                    };
                    handler.postDelayed(r, 100);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (hasAnimated)
                    animateEnabled = false;
                holder.clickIcon.setVisibility(View.VISIBLE);
            }

        };

        growAnim.setAnimationListener(animListener);

        return growAnim;
    }

    /**
     * With no stats, every icon weight drops to 0 and the text reads "0%". Otherwise the
     * container's weight sum becomes the item's total, so each icon's width is its count divided
     * by total.
     */
    private void bindStats(StatsIcons stats, StatsItem si) {
        if (si == null) {
            setWeight(stats.noHitIcon, 0);
            setWeight(stats.hit1x2Icon, 0);
            setWeight(stats.goalsWinnerIcon, 0);
            setWeight(stats.goalsTotalIcon, 0);
            setWeight(stats.hitDiffIcon, 0);
            setWeight(stats.hitScoreIcon, 0);
            stats.percentText.setText("0%");
        } else {
            float total = si.getTotal();
            stats.container.setWeightSum(total);
            int noHit = si.getNoHitCount();
            int hit1x2 = si.getHit1x2Count();
            int goalsWinner = si.getGoalsWinnerCount();
            int goalsTotal = si.getGoalsTotalCount();
            int hitDiff = si.getHitDiffCount();
            int hitScore = si.getHitScoreCount();
            // intentional fall-through: each rule also clears every looser category below it
            switch (hitMode) {
                // Example: with HitGoalsWinner the goals total, 1x2 and no-hit counts become 0,
                // leaving score, difference and goals winner. HitScore leaves only the score
                // count, and any other mode keeps all six.
                case HitScore:
                    hitDiff = 0;
                case HitDiff:
                    goalsWinner = 0;
                case HitGoalsWinner:
                    goalsTotal = 0;
                case HitGoalsTotal:
                    hit1x2 = 0;
                case Hit1x2:
                    noHit = 0;
                    break;
                default:
                    break;
            }

            setWeight(stats.noHitIcon, noHit);
            setWeight(stats.hit1x2Icon, hit1x2);
            setWeight(stats.goalsWinnerIcon, goalsWinner);
            setWeight(stats.goalsTotalIcon, goalsTotal);
            setWeight(stats.hitDiffIcon, hitDiff);
            setWeight(stats.hitScoreIcon, hitScore);

            // The loosest category still above zero ends the bar: its icon gets the cut drawable
            // and every stricter one the bridge drawable. Example: with no-hit and 1x2 at 0 but
            // goals total at 3, goals total is cut and goals winner, difference and score are
            // bridged. When only score remains, score alone is cut; a nonzero no-hit count bridges
            // all five.
            if (noHit > 0) {
                setBarIcons(stats, 4);
            } else if (hit1x2 > 0) {
                stats.hit1x2Icon.setImageResource(R.drawable.brick_hit1x2_cut);
                setBarIcons(stats, 3);
            } else if (goalsTotal > 0) {
                stats.goalsTotalIcon.setImageResource(R.drawable.brick_hitgoals_total_cut);
                setBarIcons(stats, 2);
            } else if (goalsWinner > 0) {
                stats.goalsWinnerIcon.setImageResource(R.drawable.brick_hitgoals_winner_cut);
                setBarIcons(stats, 1);
            } else if (hitDiff > 0) {
                stats.hitDiffIcon.setImageResource(R.drawable.brick_hitdiff_cut);
                setBarIcons(stats, 0);
            } else {
                stats.hitScoreIcon.setImageResource(R.drawable.brick_hitscore_cut);
            }

            // Share of the total left after the switch, truncated by the int cast: 7 of 20 gives
            // 35%. A zero total with all counts zero gives 0/0f, which is NaN and casts to 0.
            int value = (int) ((hit1x2 + goalsTotal + goalsWinner + hitDiff + hitScore + noHit) / total * 100f);
            String percent = value + "%";
            stats.percentText.setText(percent);
        }


    }

    /**
     * The icon's parent must be a LinearLayout, since its params are cast to
     * LinearLayout.LayoutParams.
     */
    private void setWeight(ImageView icon, float weight) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
        layoutParams.weight = weight;
        icon.setLayoutParams(layoutParams);
    }

    /**
     * The stats layout gets fresh params, full width and content height, on each match bind. A
     * match after the current time shows its full formatted date instead of the date interval,
     * while past matches show the interval. Both interval dates are filled either way.
     */
    private void bindMatch(GroupStats match, final VerticalViewHolder holder) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        holder.statsLayout.setLayoutParams(params);

        holder.dateLayout.setVisibility(View.VISIBLE);

        Date date = new Date();

        if (match.getMatchDate().after(date)) {
            holder.dateIntervalLayout.setVisibility(View.GONE);
            holder.fullDate.setText(DateUtils2.formatFullDate(activity, match.getMatchDate()));
            holder.fullDate.setVisibility(View.VISIBLE);
        } else {
            holder.dateIntervalLayout.setVisibility(View.VISIBLE);
            holder.fullDate.setVisibility(View.GONE);
        }
        holder.date1.setText(match.getDate1());
        holder.date2.setText(match.getDate2());
    }

    @Override
    public void onBindViewHolder(final VerticalViewHolder holder, @SuppressLint("RecyclerView") int index) {
        final StatsItem position = items.get(index);

        // The global bar reads the item itself, while the self bar reads getSelfStats and falls
        // back to the zeroed empty state.
        bindStats(holder.globalStats, position);
        if (position.getSelfStats() != null)
            bindStats(holder.selfStats, position.getSelfStats());
        else
            bindStats(holder.selfStats, null);

        // Compares exact class names, so a subclass of GroupStats takes the non-match branch.
        if (position.getClass().getName().equals(GroupStats.class.getName())) {
            bindMatch((GroupStats) position, holder);
            if (animateEnabled) {
                hasAnimated = true;
                startItemAnimation(holder);
            } else {
                holder.clickIcon.setVisibility(View.GONE);
            }
        } else {
            // Non-match rows hide the date block; INVISIBLE on the click icon keeps its space.
            holder.dateLayout.setVisibility(View.GONE);
            holder.dateIntervalLayout.setVisibility(View.VISIBLE);
            holder.fullDate.setVisibility(View.GONE);
            holder.clickIcon.setVisibility(View.INVISIBLE);
        }

        // Slides only when a holder that already showed a row is rebound to a different index, so
        // first binds and same-index rebinds after notifyDataSetChanged do not animate. Example:
        // lastPosition 10 and index 3 load up_from_bottom_ranking, while index 11 after 10 loads
        // down_from_top_ranking.
        if (activity != null && index != holder.getBoundPosition() && holder.getBoundPosition() >= 0) {
            // Create an animation instance from the factory class
            final Animation animation = AnimationUtils
                    .loadAnimation(
                            activity,
                            (index < lastPosition) ? R.anim.up_from_bottom_ranking : R.anim.down_from_top_ranking);
            // Start the animation
            holder.rootView.startAnimation(animation);
        }

        holder.setBoundPosition(index);
        lastPosition = index;
    }

    @Override
    public VerticalStatsAdapter.VerticalViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_stats_vertical, viewGroup, false);
        return new VerticalStatsAdapter.VerticalViewHolder(view);
    }

    public void setHitMode(AppConstants.PredictionRule hitMode) {
        this.hitMode = hitMode;
    }

    public void setBarStep(boolean animate, int barStep) {
        this.barStep = barStep;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up a row's views once and sets their starting visibility: interval shown, full date
     * gone, click icon invisible.
     */
    public class VerticalViewHolder extends RecyclerView.ViewHolder {
        public ImageView leagueIcon;
        public ImageView clickIcon;
        public LinearLayout dateLayout;
        public LinearLayout dateIntervalLayout;
        public TextView date1;
        public TextView date2;
        public TextView fullDate;
        public RelativeLayout statsLayout;
        public StatsIcons globalStats;
        public StatsIcons selfStats;
        public View rootView;
        /**
         * Adapter index this holder last displayed, as recorded by onBindViewHolder, and -1 until
         * its first bind; kept apart from RecyclerView's own positions.
         */
        private int position = -1;

        public VerticalViewHolder(View view) {
            super(view);

            statsLayout = view.findViewById(R.id.rlStats);
            fullDate = view.findViewById(R.id.tvDateFull);
            fullDate.setVisibility(View.GONE);
            dateIntervalLayout = view.findViewById(R.id.lyDateInterval);
            dateIntervalLayout.setVisibility(View.VISIBLE);

            dateLayout = view.findViewById(R.id.lyDate);
            date1 = view.findViewById(R.id.tvDate1);
            date2 = view.findViewById(R.id.tvDate2);
            leagueIcon = view.findViewById(R.id.imLeague);
            clickIcon = view.findViewById(R.id.imClick);
            clickIcon.setVisibility(View.INVISIBLE);

            // Arguments follow the StatsIcons constructor order: container, no-hit, 1x2, goals
            // total, goals winner, difference, score, percentage.
            selfStats = new StatsIcons(
                    view.findViewById(R.id.lyStatsSelf),
                    view.findViewById(R.id.imHitNoHitSelf),
                    view.findViewById(R.id.imHit1x2Self),
                    view.findViewById(R.id.imHitGoalsTotalSelf),
                    view.findViewById(R.id.imHitGoalsWinnerSelf),
                    view.findViewById(R.id.imHitDiffSelf),
                    view.findViewById(R.id.imHitScoreSelf),
                    view.findViewById(R.id.tvPercentageSelf));

            globalStats = new StatsIcons(
                    view.findViewById(R.id.lyStatsGlobal),
                    view.findViewById(R.id.imHitNoHitGlobal),
                    view.findViewById(R.id.imHit1x2Global),
                    view.findViewById(R.id.imHitGoalsTotalGlobal),
                    view.findViewById(R.id.imHitGoalsWinnerGlobal),
                    view.findViewById(R.id.imHitDiffGlobal),
                    view.findViewById(R.id.imHitScoreGlobal),
                    view.findViewById(R.id.tvPercentageGlobal)
            );

            this.rootView = view;
        }

        public int getBoundPosition() {
            return position;
        }

        public void setBoundPosition(int position) {
            this.position = position;
        }
    }

}
