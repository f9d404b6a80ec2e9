/*
 * Adapter for a ListView of goal rows of one side of a match. It reads Standing objects from the
 * list it is given and never copies that list. getView inflates the local or the visitor row
 * layout, chosen once by the constructor flag, and recycles rows through a holder kept in the view
 * tag. Every field of the holder is rewritten on each bind.
 */
package app.matches.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbetec.R;

import app.game.model.Standing;

import java.util.ArrayList;

/**
 * Lists one team's goals in a match: minute, shirt number and scorer. Each goal is a Standing row
 * whose points hold the minute, position the shirt, label the scorer's name and tag his id.
 * Visitor rows use the mirrored layout.
 */
public class EventsAdapter extends BaseAdapter {

    protected ArrayList<Standing> events;
    protected Activity activity;
    /**
     * Fixed for the adapter's life; every row it inflates uses the same layout.
     */
    private final boolean local;

    static class EventViewHolder {
        public TextView minuteText;
        public TextView shirtText;
        public TextView playerText;
    }

    public EventsAdapter(Activity activity, ArrayList<Standing> events, boolean local) {
        this.activity = activity;
        this.events = events;
        this.local = local;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return events == null ? 0 : events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Standing event = events.get(position);
        EventViewHolder holder;

        // A fresh row gets its views looked up once and stored in the tag. A recycled row reuses
        // them, so every field below must be set on every bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(local ? R.layout.item_goal_local : R.layout.item_goal_visitor, null);
            holder = new EventViewHolder();
            holder.minuteText = (TextView) convertView.findViewById(R.id.tvGoalMinute);
            holder.shirtText = (TextView) convertView.findViewById(R.id.tvGoalShirt);
            holder.playerText = (TextView) convertView.findViewById(R.id.tvGoalPlayer);
            convertView.setTag(holder);
        } else {
            holder = (EventViewHolder) convertView.getTag();
        }

        Integer minute = event.getPoints();
        // A minute of 45 shows as "45'". A null minute clears text left over from a recycled row.
        holder.minuteText.setText(minute == null ? "" : minute + "'");

        // A shirt of 0 means the number is unknown, so nothing is shown.
        Integer shirt = event.getPosition();
        if (shirt == null || shirt <= 0) {
            holder.shirtText.setText("");
            // Negative numbers are hidden too. INVISIBLE keeps the view's space, so the columns
            // stay aligned from row to row.
            holder.shirtText.setVisibility(View.INVISIBLE);
        } else {
            holder.shirtText.setText(Integer.toString(shirt));
            // Set back to VISIBLE because a recycled row may have been hidden by an earlier bind.
            holder.shirtText.setVisibility(View.VISIBLE);
        }

        holder.playerText.setText(event.getLabel() == null ? "" : event.getLabel());

        return convertView;
    }
}
