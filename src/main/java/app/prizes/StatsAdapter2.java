/*
 * Binds WeekStats rows into a RecyclerView, each showing two dates, a level bar and a points bar
 * on the positive or negative side according to the value stored under statKey. Bar lengths are
 * layout weights scaled against maxValue, so setMaxValue should be called before rows are bound;
 * until then maxValue and barUnit are 0. setStatKey and setHideEmptyBars change only rows bound
 * afterwards. Every visible bar gets an extra barUnit, so even tiny values stay visible.
 */
package app.prizes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalbetec.R;
import com.zalbetec.activities.stats.StatsTournamentActivity;

import parseStat.WeekStats;

import app.util.IconResources;
import app.util.NumberFormatter;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapter for tournament stats rows: dates, level bar and a positive or negative points bar.
 */
public class StatsAdapter2 extends RecyclerView.Adapter<StatsAdapter2.TournamentViewHolder> {

    protected StatsTournamentActivity activity;
    protected ArrayList<WeekStats> items;
    /**
     * Fraction of maxValue added to every bar as barUnit; static, so shared by all instances.
     */
    private static float barFactor = 0.17f;
    private boolean hideEmptyBars = false;
    private String statKey = "32";
    private double maxValue = 0;
    private double barUnit = 0;

    /**
     * The activity must be a StatsTournamentActivity, or the cast throws ClassCastException.
     */
    public StatsAdapter2(Activity activity, ArrayList<WeekStats> items) {
        this.activity = (StatsTournamentActivity) activity;
        this.items = items;
    }

    /**
     * A missing or zero value shows "-" and no bar. A positive value draws the positive bar and a
     * negative one the negative bar, each sized by its absolute value.
     */
    private void bindPoints(final WeekStats t, final TournamentViewHolder holder) {
        Double pointsDouble = t.getStat(statKey);

        if (pointsDouble == null || pointsDouble == 0) {
            holder.noPoints.setVisibility(View.VISIBLE);
            holder.noPoints.setText("-");
            // GONE lets the other views take the freed space, while INVISIBLE keeps the empty slot
            // so rows stay aligned.
            if (hideEmptyBars) {
                holder.negativeBar.setVisibility(View.GONE);
                holder.positiveBar.setVisibility(View.INVISIBLE);
            } else {
                holder.negativeBar.setVisibility(View.INVISIBLE);
                holder.positiveBar.setVisibility(View.INVISIBLE);
            }
        } else if (pointsDouble > 0) {
            holder.noPoints.setVisibility(View.GONE);
            holder.positivePoints.setText(NumberFormatter.roundedStringTrimmed(pointsDouble, 2));
            setBarWeights(Math.abs(pointsDouble.floatValue()), holder.positiveBar, holder.positiveMargin, holder.negativeBar, holder.negativeMargin);
        } else if (pointsDouble < 0) {
            holder.noPoints.setVisibility(View.GONE);
            holder.negativePoints.setText(NumberFormatter.roundedStringTrimmed(pointsDouble, 2));
            setBarWeights(Math.abs(pointsDouble.floatValue()), holder.negativeBar, holder.negativeMargin, holder.positiveBar, holder.positiveMargin);
        }
    }

    /**
     * bar1 is the side that shows the value and bar2 the opposite side. bar2 always gets the
     * full-scale weight maxValue + barUnit and margin2 none, while bar1 gets value + barUnit and
     * margin1 the rest, so bar1 plus margin1 equals bar2. Example with maxValue 10 (barUnit 1.7)
     * and value 4: bar1 5.7, margin1 6.0, bar2 11.7. All four views need
     * LinearLayout.LayoutParams, otherwise the casts throw ClassCastException.
     */
    private void setBarWeights(float bar1val, RelativeLayout bar1, View margin1, RelativeLayout bar2, View margin2) {
        bar1.setVisibility(View.VISIBLE);
        if (hideEmptyBars) {
            bar2.setVisibility(View.GONE);
        } else {
            bar2.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bar2.getLayoutParams();
        // Even a hidden opposite bar is sized to full scale, so with INVISIBLE both halves of
        // every row keep the same width.
        params.weight = (float) (maxValue + barUnit);
        bar2.setLayoutParams(params);

        LinearLayout.LayoutParams margin = (LinearLayout.LayoutParams) margin2.getLayoutParams();
        margin.weight = 0f;
        margin2.setLayoutParams(margin);

        LinearLayout.LayoutParams barParams = (LinearLayout.LayoutParams) bar1.getLayoutParams();
        barParams.weight = (float) (bar1val + barUnit);
        bar1.setLayoutParams(barParams);

        // the visible bar and its margin together fill the full width
        margin = (LinearLayout.LayoutParams) margin1.getLayoutParams();
        margin.weight = params.weight - barParams.weight;
        margin1.setLayoutParams(margin);
    }

    private void bindNames(final WeekStats t, final TournamentViewHolder holder) {
        holder.date1.setText(t.getDate1());
        holder.date2.setText(t.getDate2());
    }

    /**
     * The level is zero-based: level 0 shows "1" with weight 1. With the weight sum of 5 set in
     * the holder, level 4 fills the whole layout.
     */
    private void bindLevel(final WeekStats t, final TournamentViewHolder holder) {
        int level = t.getLevel(statKey);
        int resId = IconResources.getBrickLevelIcon(level);
        holder.levelIcon.setImageResource(resId);
        holder.levelText.setText(Integer.toString(level + 1));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.levelBar.getLayoutParams();
        params.weight = (level + 1);
        holder.levelBar.setLayoutParams(params);
    }

    /**
     * A null or sub-1 maximum is raised to 1, which keeps barUnit positive: 0.4 gives maxValue 1
     * and barUnit 0.17, while 20 gives barUnit 3.4.
     */
    public void setMaxValue(Double max) {
        if (max == null || max < 1)
            max = (double) 1;
        maxValue = max;
        barUnit = maxValue * barFactor;
    }

    public void setHideEmptyBars(boolean hideEmptyBars) {
        this.hideEmptyBars = hideEmptyBars;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TournamentViewHolder holder, int position) {
        final WeekStats t = items.get(position);

        final DecimalFormat df = new DecimalFormat("#0.00");
        df.setRoundingMode(RoundingMode.CEILING);

        // Each part sets its own views on every bind, since the holder may still show a previous
        // week.
        bindNames(t, holder);
        bindLevel(t, holder);
        bindPoints(t, holder);
    }

    @Override
    public TournamentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_stats_tournament, viewGroup, false);
        return new TournamentViewHolder(view);
    }

    public void setStatKey(String statKey) {
        this.statKey = statKey;
    }


    public class TournamentViewHolder extends RecyclerView.ViewHolder {
        public TextView date1;
        public TextView date2;
        public TextView positivePoints;
        public TextView negativePoints;
        public TextView noPoints;
        public RelativeLayout positiveBar;
        public RelativeLayout negativeBar;
        public TextView levelText;
        public ImageView levelIcon;
        public RelativeLayout levelBar;
        public LinearLayout levelLayout;
        public View positiveMargin;
        public View negativeMargin;

        public TournamentViewHolder(View view) {
            super(view);
            date1 = view.findViewById(R.id.tvDate1);
            date2 = view.findViewById(R.id.tvDate2);
            levelBar = view.findViewById(R.id.rlLevel);
            levelLayout = view.findViewById(R.id.lyLevel);
            // Level weights are measured against this fixed sum of 5.
            levelLayout.setWeightSum(5);
            levelIcon = view.findViewById(R.id.imLevel);
            levelBar = view.findViewById(R.id.rlLevel);
            levelText = view.findViewById(R.id.tvLevel);
            positivePoints = view.findViewById(R.id.tvPointsPositive);
            negativePoints = view.findViewById(R.id.tvPointsNegative);
            noPoints = view.findViewById(R.id.tvNoPoints);
            positiveBar = view.findViewById(R.id.rlPointsPositive);
            negativeBar = view.findViewById(R.id.rlPointsNegative);
            positiveMargin = view.findViewById(R.id.viewMarginPointsPositive);
            negativeMargin = view.findViewById(R.id.viewMarginPointsNegative);
        }

    }

}
