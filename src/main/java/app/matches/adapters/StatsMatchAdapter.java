/*
 * List adapter that shows one MatchStats per row as a label with a local and a visitor integer.
 * Rows are inflated once, their three text views are cached in a StatsViewHolder kept as the row
 * tag, and each getView rebinds them. A label equal to the stats_match_1 string marks a percentage
 * row.
 */
package app.matches.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbetec.R;

import app.game.model.MatchStats;

import java.util.ArrayList;

public class StatsMatchAdapter extends BaseAdapter {

    /**
     * Overwritten on every getView, so it only holds the holder of the row just bound.
     */
    StatsViewHolder holder;
    protected ArrayList<MatchStats> entries;
    protected Activity activity;
    /**
     * Read once when the adapter is built, so the label comparison in getView needs no resource
     * lookup per row.
     */
    private final String percentLabel;

    public StatsMatchAdapter(Activity activity, ArrayList<MatchStats> entries) {
        this.activity = activity;
        this.entries = entries;
        this.percentLabel = activity.getString(R.string.stats_match_1);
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
        MatchStats entry = entries.get(position);

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new StatsViewHolder();
            row = inflater.inflate(R.layout.item_stats_match, null);
            holder.localText = (TextView) row.findViewById(R.id.tvLocal);
            holder.visitorText = (TextView) row.findViewById(R.id.tvVisitor);
            holder.statText = (TextView) row.findViewById(R.id.tvStat);

            row.setTag(holder);
        } else {
            holder = (StatsViewHolder) row.getTag();
        }

        // A null entry leaves the row untouched, so a recycled row keeps the texts of the stats it
        // last showed.
        if (entry!=null) {
            String localText = Integer.toString(entry.getLocalValue());
            String visitorText = Integer.toString(entry.getVisitorValue());
            // Exact, case-sensitive comparison: a local value of 45 and a visitor value of 55
            // become "45 %" and "55 %", while any other label shows bare numbers.
            if (entry.getLabel().equals(percentLabel)) {
                localText += " %";
                visitorText += " %";
            }
            holder.statText.setText(entry.getLabel());
            holder.localText.setText(localText);
            holder.visitorText.setText(visitorText);
        }

        return row;
    }

    static class StatsViewHolder {
        public TextView localText;
        public TextView visitorText;
        public TextView statText;
    }

}
