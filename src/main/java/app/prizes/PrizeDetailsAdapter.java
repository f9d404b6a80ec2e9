/*
 * Lists ranking entries with the prize one user won in each, identified by the userId given to the
 * constructor. Each row is either a match (the entry has a local name) or a tournament group.
 * getView inflates a row once, keeps its views in a DetailsHolder, and on that first inflation may
 * reorder the tournament row's first two children according to the stored app language.
 * getUserPrize finds the user's entry among the winners, and getView formats that prize or 0.
 */
package app.prizes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbetec.R;

import java.util.ArrayList;

import app.db.AppDatabase;
import app.util.IconResources;
import app.util.NumberFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeDetailsAdapter extends BaseAdapter {
    DetailsHolder holder;
    protected Activity activity;
    protected ArrayList<parseStat.RankingEntry> items;
    private String userId;
    /**
     * Read once in the constructor, so a language change while the adapter exists does not affect
     * rows inflated later.
     */
    private String language;

    public PrizeDetailsAdapter(Activity activity, ArrayList<parseStat.RankingEntry> items, String userId) {
        this.activity = activity;
        this.items = items;
        this.userId = userId;
        this.language = new AppDatabase(activity).getLanguage();
    }

    // Except in Spanish and French, the first two children of the tournament row trade places
    private void swapLayoutsForLanguage(DetailsHolder holder) {
        View tournamentImage;
        View tempView;
        // Only "en", "es" and "fr" get an index, 2, 0 and 1 in that order; any other value keeps
        // -1. The hashCode call requires the language to be non-null.
        int languageIndex = -1;
        switch (this.language.hashCode()) {
            case 3241:
                if (this.language.equals("en")) {
                    languageIndex = 2;
                    break;
                }
                break;
            case 3246:
                if (this.language.equals("es")) {
                    languageIndex = 0;
                    break;
                }
                break;
            case 3276:
                if (this.language.equals("fr")) {
                    languageIndex = 1;
                    break;
                }
                break;
        }
        // Spanish and French keep the layout order; English and every unlisted language fall to
        // the default branch and swap.
        switch (languageIndex) {
            case 0:
            case 1:
                return;
            default:
                // Example: children [A, B, C] become [B, C] after the first removal and [C] after
                // the second; adding B at 0 and A at 1 gives [B, A, C]. At least two children are
                // needed. The method runs only right after inflation, since running it again on
                // the same row would undo the swap.
                tournamentImage = holder.lyTournament.getChildAt(0);
                holder.lyTournament.removeViewAt(0);
                tempView = holder.lyTournament.getChildAt(0);
                holder.lyTournament.removeViewAt(0);
                holder.lyTournament.addView(tempView, 0);
                holder.lyTournament.addView(tournamentImage, 1);
                return;
        }
    }

    /**
     * Scans the winners in order for the first readable entry whose "userID" equals userId and
     * returns its prize rounded to 2 decimals. An entry that cannot be read, including one whose
     * prize is missing, is skipped and the search goes on.
     */
    private double getUserPrize(parseStat.RankingEntry item) {
        try {
            JSONArray winners = item.getWinners();
            int winnersNumber = winners.length();
            boolean continueLoop = true;
            for (int i = 0; continueLoop && i < winnersNumber; i++) {
                try {
                    JSONObject obj = winners.getJSONObject(i);
                    String nickId = obj.getString("userID");
                    // With a null userId nothing matches, so the result is 0.0.
                    if (this.userId != null && this.userId.equals(nickId)) {
                        continueLoop = false;
                        return NumberFormatter.round(obj.getDouble("prize"), 2);
                    }
                } catch (JSONException e) {
                }
            }
        } catch (Exception e) {
        }
        // Reached when no entry matches or the winners cannot be read at all; the row then shows
        // "0€".
        return 0.0d;
    }

    /**
     * An empty short name makes the text INVISIBLE, so it keeps its space in the row.
     */
    private void setOptionalText(String league, String group, TextView textView) {
        String naming = IconResources.getLeagueShortName(this.activity.getResources(), league, group);
        if (naming.equals("")) {
            textView.setVisibility(View.INVISIBLE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        textView.setText(naming);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"SetTextI18n"})
    public View getView(int position, View view, ViewGroup parent) {
        parseStat.RankingEntry item = this.items.get(position);
        if (view == null) {
            this.holder = new DetailsHolder();
            view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_prizes_top_details, null);
            this.holder.lyMatch = (LinearLayout) view.findViewById(R.id.lyMatch);
            this.holder.lyTournament = (LinearLayout) view.findViewById(R.id.lyTournament);
            this.holder.tvPrize = (TextView) view.findViewById(R.id.tvPrize);
            this.holder.tvDate = (TextView) view.findViewById(R.id.tvDate);
            this.holder.tvLocalName = (TextView) view.findViewById(R.id.tvLocalName);
            this.holder.tvVisitorName = (TextView) view.findViewById(R.id.tvVisitorName);
            this.holder.tvGroupTournament = (TextView) view.findViewById(R.id.tvGroupTournament);
            this.holder.tvFlagTournament = (TextView) view.findViewById(R.id.tvFlagTournament);
            this.holder.tvLeagueMatch = (TextView) view.findViewById(R.id.tvLeagueMatch);
            this.holder.tvTournamentScorers = (TextView) view.findViewById(R.id.tvTournamentScorers);
            // The swap is done only on a freshly inflated row, so recycled rows keep the order
            // they were given then.
            swapLayoutsForLanguage(this.holder);
            view.setTag(this.holder);
        } else {
            this.holder = (DetailsHolder) view.getTag();
        }
        String date = item.getDate();
        // When there is no date, the hour is shown in the date field instead, so the field is
        // visible in both cases.
        if (date == null || date.equals("")) {
            this.holder.tvDate.setVisibility(View.VISIBLE);
            this.holder.tvDate.setText(item.getHour());
        } else {
            this.holder.tvDate.setVisibility(View.VISIBLE);
            this.holder.tvDate.setText(date);
        }
        double userPrize = 0.0d;
        // A non-null local name selects the match layout; otherwise the tournament layout is
        // shown. Both branches look up the user's prize the same way.
        if (item.getLocalName() != null) {
            this.holder.lyMatch.setVisibility(View.VISIBLE);
            this.holder.lyTournament.setVisibility(View.GONE);
            this.holder.tvLocalName.setText(item.getLocalName());
            this.holder.tvVisitorName.setText(item.getVisitorName());
            setOptionalText(item.getLeague(), item.getCountry(), this.holder.tvLeagueMatch);
            userPrize = getUserPrize(item);
        } else {
            this.holder.lyMatch.setVisibility(View.GONE);
            this.holder.lyTournament.setVisibility(View.VISIBLE);
            // Groups are stored from zero and shown from one, so group 0 reads "1".
            this.holder.tvGroupTournament.setText(Integer.toString(item.getGroup() + 1));
            if (item.isScorers()) {
                this.holder.tvTournamentScorers.setText(R.string.participant_popup_remake_0_prizes_tournament_scorers);
            } else {
                this.holder.tvTournamentScorers.setText(R.string.participant_popup_remake_0_prizes_tournament_score);
            }
            setOptionalText(item.getLeague(), item.getCountry(), this.holder.tvFlagTournament);
            userPrize = getUserPrize(item);
        }
        // A whole prize drops its decimals, 12.0 as "12€"; otherwise the double's text is used,
        // 3.75 as "3.75€".
        double roundedPrize = NumberFormatter.round(userPrize, 2);
        if (roundedPrize == Math.floor(roundedPrize) && !Double.isInfinite(roundedPrize)) {
            this.holder.tvPrize.setText(Long.toString(Math.round(roundedPrize)) + "€");
        } else {
            this.holder.tvPrize.setText(roundedPrize + "€");
        }
        return view;
    }

    static class DetailsHolder {
        public TextView tvPrize;
        public TextView tvDate;
        public LinearLayout lyMatch;
        public LinearLayout lyTournament;
        public TextView tvLocalName;
        public TextView tvVisitorName;
        public TextView tvFlagTournament;
        public TextView tvLeagueMatch;
        public TextView tvTournamentScorers;
        public TextView tvGroupTournament;

        DetailsHolder() {
        }
    }
}
