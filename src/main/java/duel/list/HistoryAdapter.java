/*
 * Backs a ListView with a list of history entries, inflating a row layout only when no recycled
 * view is given and reusing recycled rows through the DuelRowHolder stored in the view's tag. Each
 * entry then fills its row by accepting the holder, so what a row shows is decided by the entry,
 * not by the adapter.
 */
package duel.list;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalbetec.R;

import app.model2.HistoryEntry;
import game.duel.DuelRowHolder;

import java.util.ArrayList;

/**
 * Adapter to show history entries in a ListView.
 */
public class HistoryAdapter extends BaseAdapter {

    protected ArrayList<HistoryEntry> items;
    protected Activity activity;
    /**
     * Overwritten on every getView call, so it only holds the holder of the row most recently
     * bound.
     */
    DuelRowHolder historyHolder;

    private int firstVisible = 0;
    private int lastVisible = 0;

    public HistoryAdapter(Activity activity, ArrayList<HistoryEntry> items) {
        this.activity = activity;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Every row reports ID 0, so item IDs cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryEntry entry = (HistoryEntry) getItem(position);
        View view = convertView;

        if (view == null) {
            historyHolder = new DuelRowHolder(activity);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_duel_points_historic, null);

            historyHolder.bindViews(view);

            // store the holder so we can get it next time without inflating again
            view.setTag(historyHolder);

        } else {

            historyHolder = (DuelRowHolder) view.getTag();
        }

        // let the entry fill in the holder
        entry.accept(historyHolder);

        return view;
    }
}
