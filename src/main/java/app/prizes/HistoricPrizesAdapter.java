/*
 * Shows a list of past prize rankings, each row either a match (the entry has a local team name)
 * or a tournament group, together with its winners and their summed prize. getView inflates a row
 * once and keeps its views in a HistoricHolder stored in the view's tag, so recycled rows skip the
 * findViewById lookups. bindWinners sorts an entry's winners by prize the first time it is shown
 * and writes the sorted array back into the entry. It adds winner rows to the holder as needed,
 * fills or hides them, and stores the rounded total back on the entry. Tapping a row asks the
 * hosting StatsPrizesActivity to show that entry's prize description.
 */
package app.prizes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.zalbetec.activities.stats.StatsPrizesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util.IconResources;
import app.util.NumberFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricPrizesAdapter extends BaseAdapter {
    /**
     * Holder of the row currently being bound; getView reassigns it on every call, so it is only
     * meaningful during that call.
     */
    HistoricHolder holder;
    protected Activity activity;
    /**
     * Backing list read by position; the adapter never copies or modifies the list itself, only
     * the entries' winners and totals.
     */
    protected ArrayList<parseStat.RankingEntry> items;

    public HistoricPrizesAdapter(Activity activity, ArrayList<parseStat.RankingEntry> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Plays the grow animation once from its start, with no repeat, fill or delay, so the view
     * returns to its normal state afterwards; the listener shows the view while it runs and
     * removes it from layout (GONE) when it ends.
     */
    private Animation createBlinkAnimation(final View view) {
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
     * IconResources.getLeagueIcon returns -1 when there is no icon; the image is then made
     * INVISIBLE rather than GONE, so it still takes its space and the row layout does not shift.
     */
    private void setFlagImage(String league, String country, ImageView img) {
        int flag = IconResources.getLeagueIcon(league, country);
        if (flag == -1) {
            img.setVisibility(View.INVISIBLE);
            return;
        }
        img.setVisibility(View.VISIBLE);
        img.setImageResource(flag);
    }

    /**
     * Fills one winner row per entry in the winners array, hides any spare rows, and writes the
     * sum of the shown prizes to tvTotalPrize. playerPrizes and playerNicknames are the holder's
     * parallel lists, where index i belongs to the i-th winner after sorting.
     */
    private void bindWinners(final parseStat.RankingEntry rank, ArrayList<TextView> playerPrizes, ArrayList<TextView> playerNicknames, TextView tvTotalPrize, HistoricHolder holder) {
        double totalPrize = 0.0d;
        // On an unexpected failure the total keeps what was summed up to that point
        try {
            JSONArray winners = rank.getWinners();
            int winnersNumber = winners.length();
            // Sorting happens once per entry; the flag stops later rebinds of the same entry from
            // sorting the array again.
            if (!rank.isWinnersSorted()) {
                winners = sortByPrize(winners);
                rank.setWinners(winners);
                rank.setWinnersSorted(true);
            }
            // Winner rows are only ever added, never removed, so a recycled row keeps the largest
            // number of rows it has needed; spare rows are hidden further down.
            while (winnersNumber > playerPrizes.size()) {
                View v = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_prize_winner_historic, null);
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View viewChild = ((ViewGroup) v).getChildAt(i);
                    // Each inflated winner layout must contain one tvNickC and one tvPrizeC child
                    // so the two lists grow together and stay the same length.
                    if (viewChild.getId() == R.id.tvNickC) {
                        playerNicknames.add((TextView) viewChild);
                    } else if (viewChild.getId() == R.id.tvPrizeC) {
                        playerPrizes.add((TextView) viewChild);
                    }
                }
                // lyWinners is used by both the match and the tournament layout, so one set of
                // winner rows serves either kind of entry.
                holder.lyWinners.addView(v);
            }
            int nextIndex = 0;
            // Walks indexes 0 to winnersNumber - 1, then falls into the else branch exactly once
            // to hide leftovers and leave the loop.
            while (true) {
                int index = nextIndex;
                if (index < winnersNumber) {
                    // Each entry has its own try, so an entry that is not an object or lacks
                    // "prize" or "nick" hides only its own row and adds nothing to the total.
                    try {
                        JSONObject obj = winners.getJSONObject(index);
                        TextView tvPrize = playerPrizes.get(index);
                        TextView tvNick = playerNicknames.get(index);
                        double prize = obj.getDouble("prize");
                        double roundedPrize = NumberFormatter.round(prize, 2);
                        // A rounded prize with no fraction is shown without decimals: 5.0 gives
                        // "5€" and 2.50 gives "2.5€". The infinity check is needed because floor
                        // of infinity equals itself.
                        if (roundedPrize == Math.floor(roundedPrize) && !Double.isInfinite(roundedPrize)) {
                            tvPrize.setText(Long.toString(Math.round(roundedPrize)) + "€");
                        } else {
                            tvPrize.setText(roundedPrize + "€");
                        }
                        tvNick.setText(obj.getString("nick"));
                        tvPrize.setVisibility(View.VISIBLE);
                        tvNick.setVisibility(View.VISIBLE);
                        // The total sums the rounded prizes, so it matches the figures shown on
                        // screen.
                        totalPrize += roundedPrize;
                    } catch (JSONException e) {
                        playerPrizes.get(index).setVisibility(View.GONE);
                        playerNicknames.get(index).setVisibility(View.GONE);
                    }
                    nextIndex = index + 1;
                } else {
                    // Hides the rows past the current winner count, which a recycled row may still
                    // show from a longer entry bound earlier.
                    while (index < playerPrizes.size()) {
                        playerPrizes.get(index).setVisibility(View.GONE);
                        playerNicknames.get(index).setVisibility(View.GONE);
                        index++;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
        // A total within 0.02 of a whole number is shown as that whole number
        double roundedTotal = NumberFormatter.round(totalPrize, 2);
        // Example: winners of 3.33 each sum to 9.99; the distance to 10 is 0.01, so the total
        // becomes 10.0.
        if (Math.abs(roundedTotal - (double) Math.round(roundedTotal)) <= 0.02f) {
            roundedTotal = (double) Math.round(roundedTotal);
        }
        // A whole total is shown as an int, 10.0 as "10€"; otherwise the double's text is used,
        // 7.5 as "7.5€".
        if (roundedTotal % 1.0d == 0.0d) {
            tvTotalPrize.setText(Integer.toString((int) roundedTotal) + "€");
        } else {
            tvTotalPrize.setText(roundedTotal + "€");
        }
        // The total is stored even when the try block stopped early, so the entry keeps the
        // partial sum.
        rank.setTotalPrize(roundedTotal);
    }

    /**
     * Returns a new array with the same objects ordered from highest to lowest prize. If any
     * element is not a JSON object, the error is logged and an empty array is returned, because
     * elements are copied into it only after sorting.
     */
    private JSONArray sortByPrize(JSONArray data) {
        JSONArray sortedJsonArray = new JSONArray();
        try {
            List<JSONObject> jsonValues = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                jsonValues.add(data.getJSONObject(i));
            }
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    Double prizeA = Double.valueOf(0.0d);
                    Double prizeB = Double.valueOf(0.0d);
                    try {
                        // getDouble accepts a prize stored as any numeric type.
                        prizeA = a.getDouble("prize");
                    } catch (JSONException e) {
                        // A missing prize on the first entry counts as 0.0.
                    }
                    try {
                        // A missing prize on the second entry also counts as 0.0, so entries
                        // without a prize sort to the end.
                        prizeB = b.getDouble("prize");
                    } catch (JSONException e) {
                    }
                    // Negating the ascending comparison gives descending order; Collections.sort
                    // is stable, so equal prizes keep their original order.
                    return prizeA.compareTo(prizeB) * -1;
                }
            });
            for (int i = 0; i < jsonValues.size(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
        } catch (Exception e) {
            Log.e("Collections", "Sort error: " + e);
        }
        return sortedJsonArray;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"SetTextI18n"})
    public View getView(int position, View view, ViewGroup parent) {
        final parseStat.RankingEntry item = this.items.get(position);
        // A new row is inflated only when there is no view to recycle; its holder starts with
        // empty winner lists that bindWinners fills later.
        if (view == null) {
            this.holder = new HistoricHolder();
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_prizes_historic, null);
            this.holder.rlHistoricMatch = (RelativeLayout) view.findViewById(R.id.rlHistoricMatch);
            this.holder.rlHistoricTournament = (LinearLayout) view.findViewById(R.id.rlHistoricTournament);
            this.holder.lyWinners = (LinearLayout) view.findViewById(R.id.lyWinnersPorra);
            this.holder.prizeViews = new ArrayList<>();
            this.holder.nickViews = new ArrayList<>();
            this.holder.tvPrize = (TextView) view.findViewById(R.id.tvPrize);
            this.holder.tvLocalScore = (TextView) view.findViewById(R.id.tvLocalScore);
            this.holder.tvVisitorScore = (TextView) view.findViewById(R.id.tvVisitorScore);
            this.holder.rlMatch = (RelativeLayout) view.findViewById(R.id.rlMatch);
            this.holder.rlDate = (RelativeLayout) view.findViewById(R.id.rlDate);
            this.holder.rlPlayers = (RelativeLayout) view.findViewById(R.id.rlPlayers);
            this.holder.lyItemRanking = (RelativeLayout) view.findViewById(R.id.lyItemRanking);
            this.holder.lyContent = (RelativeLayout) view.findViewById(R.id.lyContent);
            this.holder.tvLocalName = (TextView) view.findViewById(R.id.tvLocalName);
            this.holder.tvVisitorName = (TextView) view.findViewById(R.id.tvVisitorName);
            this.holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
            this.holder.tvHour = (TextView) view.findViewById(R.id.tvHour);
            this.holder.imFlag = (ImageView) view.findViewById(R.id.imFlag);
            this.holder.tvGroupTournament = (TextView) view.findViewById(R.id.tvGroupTournament);
            this.holder.tvPrizeTournament = (TextView) view.findViewById(R.id.tvPrizeTournament);
            this.holder.tvDateTournament = (TextView) view.findViewById(R.id.tvDateTournament);
            this.holder.imFlagTournament = (ImageView) view.findViewById(R.id.imFlagTournament);
            this.holder.imTournamentScorers = (ImageView) view.findViewById(R.id.imTournamentScorers);
            this.holder.imClick = (ImageView) view.findViewById(R.id.imClick);
            // The animation starts only when the row is first inflated, so the icon shows briefly
            // once and is not restarted on rebinding.
            this.holder.imClick.startAnimation(createBlinkAnimation(this.holder.imClick));
            view.setTag(this.holder);
        } else {
            this.holder = (HistoricHolder) view.getTag();
        }
        // The listener is replaced on every bind so it captures the entry now at this position.
        // The cast requires the adapter's activity to be a StatsPrizesActivity.
        this.holder.lyItemRanking.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((StatsPrizesActivity) HistoricPrizesAdapter.this.activity).showPrizeDescription(item);
            }
        });
        // A recycled row whose animation is gone or has finished keeps the icon hidden instead of
        // showing it as the layout left it.
        Animation a = this.holder.imClick.getAnimation();
        if (a == null || a.hasEnded()) {
            this.holder.imClick.setVisibility(View.GONE);
        }
        // A non-null local name marks a match entry; anything else is drawn as a tournament group,
        // and the other layout is set to GONE.
        if (item.getLocalName() != null) {
            this.holder.rlHistoricMatch.setVisibility(View.VISIBLE);
            this.holder.rlHistoricTournament.setVisibility(View.GONE);
            String date = item.getDate();
            // A null or empty date hides only the date text; rlDate is left as it was.
            if (date == null || date.equals("")) {
                this.holder.tvDate.setVisibility(View.GONE);
            } else {
                this.holder.tvDate.setVisibility(View.VISIBLE);
                this.holder.rlDate.setVisibility(View.VISIBLE);
                this.holder.tvDate.setText(date);
            }
            this.holder.tvHour.setText(item.getHour());
            this.holder.tvLocalName.setText(item.getLocalName());
            this.holder.tvVisitorName.setText(item.getVisitorName());
            this.holder.tvLocalScore.setText(Integer.toString(item.getLocalScore()));
            this.holder.tvVisitorScore.setText(Integer.toString(item.getVisitorScore()));
            bindWinners(item, this.holder.prizeViews, this.holder.nickViews, this.holder.tvPrize, this.holder);
            setFlagImage(item.getLeague(), item.getCountry(), this.holder.imFlag);
        } else {
            this.holder.rlHistoricTournament.setVisibility(View.VISIBLE);
            this.holder.rlHistoricMatch.setVisibility(View.GONE);
            // The group number picks the badge background. The text shows it one-based, so group 0
            // reads "1".
            this.holder.tvGroupTournament.setBackgroundResource(IconResources.getTournamentRankingIcon(item.getGroup()));
            this.holder.tvGroupTournament.setText(Integer.toString(item.getGroup() + 1));
            // The tournament date view is checked for null before use, so the row still binds if
            // the layout has no view with that id.
            if (this.holder.tvDateTournament != null) {
                this.holder.tvDateTournament.setText(item.getDate());
            }
            if (item.isScorers()) {
                this.holder.imTournamentScorers.setImageResource(R.drawable.tipster_hitplayers);
            } else {
                this.holder.imTournamentScorers.setImageResource(R.drawable.hit_arrow_practice);
            }
            bindWinners(item, this.holder.prizeViews, this.holder.nickViews, this.holder.tvPrizeTournament, this.holder);
            // Tournament flags are looked up with an empty country, so only the league decides the
            // icon.
            setFlagImage(item.getLeague(), "", this.holder.imFlagTournament);
        }
        // The appear animation runs on every bind, including recycled rows.
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.appear_grow);
        if (animation != null) {
            view.startAnimation(animation);
        }
        return view;
    }

    /**
     * Views of one inflated row, kept in the row's tag. prizeViews and nickViews grow in step as
     * bindWinners adds winner rows to lyWinners.
     */
    static class HistoricHolder {
        public ArrayList<TextView> prizeViews;
        public ArrayList<TextView> nickViews;
        public TextView tvPrize;
        public TextView tvLocalScore;
        public TextView tvVisitorScore;
        public TextView tvLocalName;
        public TextView tvVisitorName;
        public TextView tvDate;
        public TextView tvHour;
        public ImageView imFlag;
        public ImageView imClick;
        public ImageView imFlagTournament;
        public ImageView imTournamentScorers;
        public TextView tvGroupTournament;
        public TextView tvPrizeTournament;
        public TextView tvDateTournament;
        public LinearLayout lyWinners;
        public RelativeLayout lyContent;
        public RelativeLayout lyItemRanking;
        public RelativeLayout rlPlayers;
        public RelativeLayout rlDate;
        public RelativeLayout rlMatch;
        public RelativeLayout rlHistoricMatch;
        public LinearLayout rlHistoricTournament;

        HistoricHolder() {
        }
    }
}
