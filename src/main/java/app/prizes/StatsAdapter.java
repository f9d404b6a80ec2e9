/*
 * Adapts a list of RankedItem objects to recycled item_stats rows for a BaseAdapter list, with
 * StatsCardHolder looking up the views and RankedItem.bind filling them. Every bind applies the
 * adapter-wide scale, expanded and highlighted flags. It then either plays the click-image
 * animation or hides that image, and finally starts an entry animation chosen by the item's type.
 * The animateOnLoad flag is shared with the animation listener: the first click-image animation
 * that starts clears it, so rows bound afterwards only hide the image. Each animation end
 * schedules a delayed full refresh, coalesced through the animating flag.
 */
package app.prizes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;

import com.zalbetec.R;

import parseStat.DuelStat;
import parseStat.RankedItem;
import parseStat.WinningStats;

import ui.stats.StatsCardHolder;

import java.util.ArrayList;

public class StatsAdapter extends BaseAdapter {

    protected Activity activity;
    protected ArrayList<RankedItem> items;
    // animation loading status
    private boolean animateOnLoad = true;
    private boolean showGlobal = false;
    private boolean showSelf = false;
    /**
     * Holder of the row bound most recently; setHighlight rescales only this one at once.
     */
    private StatsCardHolder holder;
    /**
     * Index passed to the previous getView call, used to pick the entry animation direction; -1
     * before any row is bound.
     */
    private int lastPosition = -1;
    private boolean animating = false;
    private boolean highlighted;
    private float weight;

    public StatsAdapter(Activity activity, ArrayList<RankedItem> items) {
        this.activity = activity;
        this.items = items;
        this.highlighted = false;
    }

    /**
     * The returned animation shows the view when it starts and hides it when it ends. Starting
     * also clears animateOnLoad, which turns off the click-image animation for every later bind.
     * On end, one notifyDataSetChanged is posted 100 ms later. The animating flag drops further
     * ends inside that window, so several rows finishing together trigger a single refresh.
     */
    private Animation createAnimation(final View imageView) {
        Animation growAnim = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center);

        growAnim.setInterpolator(new LinearInterpolator());
        // These calls override whatever the XML resource sets, so the animation plays once and the
        // view is not left transformed after it.
        growAnim.setRepeatCount(0);
        growAnim.setFillAfter(false);
        growAnim.setFillBefore(false);
        growAnim.setFillEnabled(false);
        growAnim.setStartOffset(0);

        Animation.AnimationListener animListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                 imageView.setVisibility(View.GONE);
                 if (!animating){
                     animating=true;
                     // A Handler built without a Looper binds to the calling thread's Looper;
                     // animation callbacks arrive on the UI thread, so the refresh runs there too.
                     Handler handler = new Handler();
                     Runnable r = new Runnable() {
                         public void run() {
                             StatsAdapter.this.notifyDataSetChanged();
                             animating=false;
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
                animateOnLoad=false;
                imageView.setVisibility(View.VISIBLE);
            }

        };

        growAnim.setAnimationListener(animListener);

        return growAnim;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean isShowGlobal() {
        return showGlobal;
    }

    public boolean isShowSelf() {
        return showSelf;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }


    /**
     * Waits 500 ms after binding before starting the animation on the holder's click image; the
     * Handler is created on the thread that calls getView.
     */
    private void animateItem(final StatsCardHolder holder) {
        final Animation animScale = createAnimation(holder.getClickTeamImage());
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                holder.getClickTeamImage().startAnimation(animScale);
            }
        };
        handler.postDelayed(r, 500);
    }

    @Override
    public View getView(int index, View rootView, ViewGroup parent) {
        if (null!=items && items.size()!=0) {
            final RankedItem rankedItem = items.get(index);

            // A null rootView means there is nothing to recycle, so a new row is inflated and its
            // holder kept as the view tag; otherwise the tagged holder is reused.
            if (rootView == null) {
                //holder pattern
                holder = new StatsCardHolder(activity);

                final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.item_stats, null);

                //use holder pattern on inflated layout view
                holder.bindViews(rootView);

                //set holder back into the root view
                rootView.setTag(holder);

            } else {
                //get holder back from the recycled view
                holder = (StatsCardHolder) rootView.getTag();
            }

            // Applied on every bind because a recycled holder still carries the state of the row
            // it showed before.
            holder.setScale(highlighted, weight);
            holder.setExpanded(showGlobal);
            holder.setHighlighted(showSelf);
            rankedItem.bind(holder);
            if (animateOnLoad){
                animateItem(holder);
            } else {
                holder.getClickTeamImage().setVisibility(View.GONE);
            }
            // Direction depends on the previous call: moving from index 4 to 5 loads
            // up_from_bottom_ranking, and moving from 5 to 4 loads down_from_top_ranking.
            if (rankedItem instanceof WinningStats) {
                // Create an animation instance from the factory class
                final Animation animation = AnimationUtils
                        .loadAnimation(
                                activity,
                                (index > lastPosition) ? R.anim.up_from_bottom_ranking : R.anim.down_from_top_ranking);
                // Start the animation
                rootView.startAnimation(animation);
            } else if (rankedItem instanceof DuelStat) {
                final Animation animation = AnimationUtils
                        .loadAnimation(
                                activity,
                                R.anim.appear_grow);
                if (animation != null)
                    rootView.startAnimation(animation);
            }

            lastPosition = index;

        }
        return rootView;
    }


    /**
     * Stores the values for all later binds; rows other than the last bound one change only when
     * getView runs for them again.
     */
    public void setHighlight(boolean highlighted, int weight) {
        this.weight = weight;
        this.highlighted = highlighted;
        if (holder!=null) {
            holder.setScale(highlighted, weight);
        }
    }
}
