/*
 * Shows the top prize winners as a ranked list, where the first three rows get larger text and
 * narrower side spacers than the rest. getView inflates each row once and caches its views in a
 * TopHolder. The size and spacer helpers then work on the holder field set for the row being
 * bound. A row is animated in from below or above depending on whether its position is past the
 * previous one bound. Tapping a row opens the participant popup when the host is a
 * StatsPrizesActivity.
 */
package app.prizes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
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
import com.zalbetec.activities.stats.StatsPrizesActivity;

import java.util.ArrayList;

import app.util.NumberFormatter;

public class TopPrizesAdapter extends BaseAdapter {
    TopHolder holder;
    /**
     * Position of the row bound last, used to tell the scroll direction; it starts at -1 so the
     * first row counts as moving down.
     */
    private int lastPosition = -1;
    protected Activity activity;
    protected ArrayList<parseStat.TopRankingEntry> items;
    /**
     * Text sizes in pixels, read once from dimension resources in the constructor.
     */
    private float textSizeFirst;
    private float textSizeOther;
    private float textSizeSecond;
    private float textSizeThird;

    public TopPrizesAdapter(Activity activity, ArrayList<parseStat.TopRankingEntry> items) {
        this.activity = activity;
        this.items = items;
        this.textSizeFirst = this.activity.getResources().getDimension(R.dimen.size_30);
        this.textSizeSecond = this.activity.getResources().getDimension(R.dimen.size_26);
        this.textSizeThird = this.activity.getResources().getDimension(R.dimen.size_22);
        this.textSizeOther = this.activity.getResources().getDimension(R.dimen.size_18);
    }

    /**
     * Plays the grow animation once with no delay or fill, showing the icon while it runs and
     * setting it GONE when it ends.
     */
    private Animation createBlinkAnimation(final ImageView view) {
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.button_grow_repeat_delay_center);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(0);
        animation.setFillAfter(false);
        animation.setFillBefore(false);
        animation.setFillEnabled(false);
        animation.setStartOffset(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Width 0 and height -2 (WRAP_CONTENT) make each spacer's width come from its weight alone, so
     * a larger weight gives the two spacers more of the row.
     */
    private void setPaddingWeight(float weight) {
        this.holder.paddingLeft.setLayoutParams(new LinearLayout.LayoutParams(0, -2, weight));
        this.holder.paddingRight.setLayoutParams(new LinearLayout.LayoutParams(0, -2, weight));
    }

    /**
     * Works on the holder field, so it must be called only after getView has set holder for the
     * current row, as must setPaddingWeight.
     */
    private void setTextSizes(float textSize) {
        // Pixels match the values that getDimension returns.
        this.holder.tvNick.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.holder.tvPos.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        this.holder.tvPrize.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint({"SetTextI18n"})
    public View getView(final int position, View view, ViewGroup parent) {
        final parseStat.TopRankingEntry item = this.items.get(position);
        if (view == null) {
            this.holder = new TopHolder();
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_prizes_top, null);
            this.holder.paddingLeft = view.findViewById(R.id.paddingLeft);
            this.holder.paddingRight = view.findViewById(R.id.paddingRight);
            this.holder.imClick = (ImageView) view.findViewById(R.id.imClick);
            // The icon animation starts once per inflated row and is not restarted when the row is
            // recycled.
            this.holder.imClick.startAnimation(createBlinkAnimation(this.holder.imClick));
            this.holder.tvPos = (TextView) view.findViewById(R.id.tvPos);
            this.holder.tvPrize = (TextView) view.findViewById(R.id.tvPrize);
            this.holder.tvNick = (TextView) view.findViewById(R.id.tvNick);
            this.holder.lyItemPrizesTop = (LinearLayout) view.findViewById(R.id.lyItemPrizesTop);
            view.setTag(this.holder);
        } else {
            this.holder = (TopHolder) view.getTag();
        }
        this.holder.tvNick.setText(item.getNick());
        Double prize = Double.valueOf(NumberFormatter.round(item.getPrize(), 2));
        if (prize.doubleValue() == Math.floor(prize.doubleValue()) && !Double.isInfinite(prize.doubleValue())) {
            this.holder.tvPrize.setText(Long.toString(Math.round(prize.doubleValue())) + "€");
        } else {
            this.holder.tvPrize.setText(prize + "€");
        }
        // A non-negative real position takes precedence over the list index; both are shown
        // one-based, so a real position of 4 reads "5".
        int positionRealTournament = item.getRealPosition();
        if (positionRealTournament >= 0) {
            this.holder.tvPos.setText(Integer.toString(positionRealTournament + 1));
        } else {
            this.holder.tvPos.setText(Integer.toString(position + 1));
        }
        this.holder.lyItemPrizesTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The class names must match exactly, so a subclass of StatsPrizesActivity does
                // not open the popup.
                if (TopPrizesAdapter.this.activity.getClass().getName().equals(StatsPrizesActivity.class.getName())) {
                    ((StatsPrizesActivity) TopPrizesAdapter.this.activity).openParticipantPopup(item);
                }
            }
        });
        // Position 0 uses size_30 with spacer weight 0, position 1 uses size_26 with weight 1,
        // position 2 uses size_22 with weight 2, and every later row uses size_18 with weight 3.
        if (position == 0) {
            setTextSizes(this.textSizeFirst);
            setPaddingWeight(0.0f);
        } else if (position == 1) {
            setPaddingWeight(1.0f);
            setTextSizes(this.textSizeSecond);
        } else if (position != 2) {
            setPaddingWeight(3.0f);
            setTextSizes(this.textSizeOther);
        } else {
            setPaddingWeight(2.0f);
            setTextSizes(this.textSizeThird);
        }
        // Moving to a higher position slides the row up from the bottom, and moving to the same or
        // a lower one slides it down from the top. lastPosition is updated afterwards for the next
        // call.
        view.startAnimation(AnimationUtils.loadAnimation(this.activity, position > this.lastPosition ? R.anim.up_from_bottom_ranking : R.anim.down_from_top_ranking));
        this.lastPosition = position;
        return view;
    }

    static class TopHolder {
        public LinearLayout lyItemPrizesTop;
        private ImageView imClick;
        private View paddingLeft;
        private View paddingRight;
        public TextView tvPrize;
        public TextView tvNick;
        public TextView tvPos;

        TopHolder() {
        }
    }
}
