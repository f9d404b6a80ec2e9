/*
 * Binds MatchPlayer rows to the item_matches_scorer layout, showing a shortened name, a rating or
 * "-", an event text and a goal count. Each row also has a bar whose layout weight and tint come
 * from the goal count relative to the total set through setTotal. setReversed inverts the colour
 * scale without changing the bar's length. A row click passes the player to
 * MatchesTeamActivity.openPlayerDetails when that class is the host.
 */
package app.matches.adapters;

import android.app.Activity;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;

import app.model.MatchPlayer;

import java.util.ArrayList;

public class ScorerAdapter extends BaseAdapter {
    protected Activity activity;
    /**
     * total starts equal to baseValue (1.0) until setTotal replaces it. baseValue only feeds the
     * offset computed in updateBar.
     */
    private Double baseValue = 1.0, total = baseValue;
    protected ArrayList<MatchPlayer> scorers;
    private boolean reversed = false;
    private int offset = 0;

    ScorerViewHolder holder;

    public ScorerAdapter(Activity activity, ArrayList<MatchPlayer> astorers) {
        this.activity = activity;
        this.scorers = astorers;
    }

    /**
     * Scales each 0 to 1 channel to 0 to 255 with rounding, then packs them with full alpha. For
     * example toColor(1, 0.5, 0) gives 255, 128, 0, which is 0xFFFF8000.
     */
    private static int toColor(float r, float g, float b) {
        int ir = (int) (r * 255.0f + 0.5f);
        int ig = (int) (g * 255.0f + 0.5f);
        int ib = (int) (b * 255.0f + 0.5f);
        return 0xff000000 | (ir << 16) | (ig << 8) | ib;
    }

    /**
     * Shifts value and total by offset and turns their quotient into a percentage. With offset 1,
     * total 9 and 4 goals, the sum is 5 * 100 / 10, a ratio of 50. That ratio becomes the bar's
     * layout weight and picks its tint.
     */
    private void updateBar(Double value, ImageView bar) {
        if (total != null && baseValue != null && baseValue < 0) {
            // A negative baseValue raises the shift above its magnitude, so that value plus offset
            // stays positive; -3 gives an offset of 4.
            offset = (int)Math.abs(baseValue) + 1;
        } else {
            offset = 1;
        }

        float ratio;
        if (total != null && value != null) {
            double actualTotal = total + offset;
            double actualValue = value + offset;
            // Any shifted value of zero or below, such as -1 goals with offset 1, or a null total,
            // gives ratio -1 and hides the bar.
            if (actualTotal > 0 && actualValue > 0) {
                ratio = (float) (actualValue * 100.0 / actualTotal);
            } else {
                ratio = -1;
            }
        } else {
            ratio = -1;
        }

        if (ratio <= 0) {
            bar.setVisibility(View.INVISIBLE);
        } else {
            bar.setVisibility(View.VISIBLE);
            // A width of 0 with weight ratio lets the parent LinearLayout size the bar by that
            // weight.
            bar.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, ratio));

            if (reversed) {
                // Reversing happens after the width is set, so only the colour flips. A bar of
                // weight 90 is then tinted as if its ratio were 10.
                ratio = 100 - ratio;
            }

            LightingColorFilter colorFilter;
            int color;

            // Above 75 the red channel falls while green stays full; ratio 90 gives red 102, which
            // is 0xFF66FF00. At or below 75 red is full and green rises; ratio 50 gives green 170,
            // which is 0xFFFFAA00.
            if (ratio > 75) {
                color = toColor((25.0f - (ratio - 75.0f)) / 25.0f, 1.0f, 0.0f);
                // With an add value of 0 the filter multiplies the bar's pixels by the colour,
                // tinting the image.
                colorFilter = new LightingColorFilter(color, 0);
            } else {
                color = toColor(1.0f, ratio / 75.0f, 0.0f);
                colorFilter = new LightingColorFilter(color, 0);
            }

            bar.setColorFilter(colorFilter);
        }
    }

    /**
     * A null total makes updateBar hide every bar on the next bind.
     */
    public void setTotal(Double value) {
        total = value;
    }

    public void setReversed(boolean value) {
        reversed = value;
    }

    @Override
    public int getCount() {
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MatchPlayer lscorer = (MatchPlayer) getItem(position);

        if (convertView == null) {
            holder = new ScorerViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_matches_scorer, null);

            holder.clickImage = (ImageView) convertView.findViewById(R.id.imClick);
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.goals = (TextView) convertView.findViewById(R.id.tvGoals);
            holder.number = (TextView) convertView.findViewById(R.id.tvNumber);
            holder.ranking = (TextView) convertView.findViewById(R.id.tvRanking);
            holder.bar = (ImageView) convertView.findViewById(R.id.imBar);

            convertView.setTag(holder);
        } else {
            holder = (ScorerViewHolder) convertView.getTag();
        }

        // The pulse animation is loaded and started on every bind, so a recycled row's click image
        // restarts it.
        if (activity != null) {
            Animation blink = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat);
            blink.setInterpolator(new LinearInterpolator());
            blink.setStartTime(2000);
            holder.clickImage.startAnimation(blink);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The test compares exact class names, so a subclass of MatchesTeamActivity
                    // does not pass and the click does nothing.
                    if (activity != null && activity.getClass().getName()
                            .equals(MatchesTeamActivity.class.getName())) {
                        MatchesTeamActivity clActivity = (MatchesTeamActivity) activity;
                        clActivity.openPlayerDetails(v, lscorer);
                    }
                }
            }
        );

        String name = lscorer.getSlotKey();
        if (name != null) {
            // Names longer than 17 characters with two or more words become the first initial plus
            // the second word, so "First Second Third" becomes "F. Second". A long single-word
            // name stays as it is.
            if (name.length() > 17) {
                String[] nameList = name.trim().split("\\s+");
                if (nameList.length > 1) {
                    name = nameList[0].charAt(0) + ". " + nameList[1];
                }
            }
            holder.name.setText(name);
        }

        // Ratings of zero or below are shown as "-".
        if (lscorer.getRating() > 0) {
            holder.number.setText(Integer.toString(lscorer.getRating()));
        } else {
            holder.number.setText("-");
        }

        if (lscorer.getEventText() != null) {
            holder.ranking.setText(lscorer.getEventText());
        } else {
            holder.ranking.setText("");
        }

        holder.goals.setText(Integer.toString(lscorer.getNumber()));
        // Adding 0.0 widens the int goal count to double, so it can be boxed into updateBar's
        // Double parameter.
        updateBar(lscorer.getNumber() + 0.0, holder.bar);

        return convertView;
    }

    static class ScorerViewHolder {
        public TextView number;
        public TextView name;
        public TextView ranking;
        public TextView goals;
        public ImageView bar;
        public ImageView clickImage;
    }
}
