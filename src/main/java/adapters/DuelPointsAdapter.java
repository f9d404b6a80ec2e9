/*
 * Feeds a list view with MatchItem rows from the list passed in. getView inflates
 * item_duel_points_historic only when no recycled row is given, caches a MatchViewHolder in the
 * row's tag and lets each MatchItem bind itself to that holder. Every displayed row is animated,
 * with the direction picked by comparing its position with the previous one shown.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.zalbetec.R;

import app.matches2.MatchItem;
import app.matches2.MatchViewHolder;

import java.util.ArrayList;

public class DuelPointsAdapter extends BaseAdapter {
    /**
     * Position of the row bound most recently; starting at -1 makes the first row, position 0,
     * count as moving down the list.
     */
    private int lastPosition;
    protected Activity activity;
    protected ArrayList<MatchItem> duels;
    /**
     * Holder of the row currently being bound; overwritten on every getView call.
     */
    MatchViewHolder holder;

    public DuelPointsAdapter(Activity activity, ArrayList<MatchItem> duels) {
        lastPosition = -1;
        this.activity = activity;
        this.duels = duels;
    }

    public int getCount() {
        return this.duels.size();
    }

    public Object getItem(int position) {
        return this.duels.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View rowView, ViewGroup parent) {
        MatchItem duel = (MatchItem) getItem(position);
        if (rowView == null) {
            this.holder = new MatchViewHolder(this.activity);
            rowView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_duel_points_historic, null);
            this.holder.bindViews(rowView);
            rowView.setTag(this.holder);
        } else {
            this.holder = (MatchViewHolder) rowView.getTag();
        }
        duel.bind(this.holder);
        // Example: after position 4, showing 5 uses the up-from-bottom animation, while showing 3
        // uses down-from-top.
        Animation animation = AnimationUtils.loadAnimation(this.activity, position > this.lastPosition ? R.anim.up_from_bottom_ranking : R.anim.down_from_top_ranking);
        rowView.startAnimation(animation);
        this.lastPosition = position;

        return rowView;
    }
}
