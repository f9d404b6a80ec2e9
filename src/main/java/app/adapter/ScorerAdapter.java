/*
 * Binds a list of MatchPlayer entries into item_scorer_list rows, reusing inflated rows through a
 * view holder stored in each row's tag. getView turns each entry into one of two layouts: a team
 * row showing a note and a level icon, or a player row with a shortened name, a number,
 * status-colored backgrounds and a click icon that plays a one-shot grow animation. The animation
 * object is stored on the MatchPlayer itself, so it outlives row recycling and is started at most
 * once while the player stays active.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;

import java.util.ArrayList;

import app.model.MatchPlayer;

/**
 * Adapter usado para pintar la lista de goleadores.
 * <ul>
 *     <li>item_scorer_list.xml</li>
 * </ul>
 */

public class ScorerAdapter extends BaseAdapter
{
    /**
     * The list is kept by reference; getCount copes with null, but getItem and getView index it
     * directly.
     */
    protected ArrayList<MatchPlayer> scorers;
    protected Activity activity;
    /**
     * Holder of the row most recently bound by getView; every call overwrites it, and the
     * animation callbacks read it later.
     */
    ScorerViewHolder holder;

    public ScorerAdapter(Activity activity, ArrayList<MatchPlayer> scorers) {

        this.activity = activity;
        this.scorers = scorers;
    }

    @Override
    public int getCount()
    {
        // A null list reports zero rows, so the list asks for no views.
        if(scorers == null) return 0;

        return scorers.size();
    }

    @Override
    public Object getItem(int position) {
        return scorers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Creates the blink animation of the click icon
     * @return                      The blink animation
     */

    private Animation createBlinkAnimation()
    { Animation result;

        // Load animation
        result = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_center_order);

        // A repeat count of 0 plays the animation once, and with every fill flag off the icon
        // drops back to its untransformed state when it ends.
        result.setInterpolator(new LinearInterpolator());
        result.setRepeatCount(0);
        result.setFillAfter(false);
        result.setFillBefore(false);
        result.setFillEnabled(false);
        result.setStartOffset(0);
        // The listener reads the shared holder field at the moment each callback fires, so it
        // shows and then hides the click icon of the most recently bound row, which need not be
        // the view that runs the animation.
        result.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    holder.clickIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    holder.clickIcon.setVisibility(View.INVISIBLE);

                }

            });

        // Finished
         return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Row data
        MatchPlayer stats = scorers.get(position);

        // No binding created
        if (convertView == null)
        { // New binding
            holder = new ScorerViewHolder();
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_scorer_list, null);

            // Bind views
            holder.nameText   = (TextView)          convertView.findViewById(R.id.tvName);
            holder.numberText = (TextView)          convertView.findViewById(R.id.tvNumber);
            holder.teamText   = (TextView)          convertView.findViewById(R.id.tvTeam);
            holder.teamLayout = (RelativeLayout)    convertView.findViewById(R.id.rlTeam);
            holder.playerLayout = (RelativeLayout)  convertView.findViewById(R.id.rlPlayer);
            holder.hashLayout = (RelativeLayout)    convertView.findViewById(R.id.lyHash);
            holder.clickIcon = (ImageView) convertView.findViewById(R.id.imClick);
            holder.teamIcon = (ImageView)           convertView.findViewById(R.id.imTeam);

            // Set in the row
            convertView.setTag(holder);
        }
        else
        { // Use the existing binding
            // A recycled row keeps the values of its last entry, so every visible property is set
            // again below.
            holder = (ScorerViewHolder) convertView.getTag();
        }

        // Show or hide one of the layouts
        if ( stats.isUnknownPlayer())
        { // team scored
            // Team row: the player layout is hidden and the team note shown; isInjured picks the
            // nivel3 or nivel4 icon, the same pairing player rows use for the hash background.
            holder.playerLayout.setVisibility(View.GONE);
            holder.teamLayout.setVisibility(View.VISIBLE);

            // Show the scored team
            holder.teamText.setText(stats.getNote());
            // Team rows never show the click icon.
            holder.clickIcon.setVisibility(View.INVISIBLE);

            // Dinamic image for scored
            if(stats.isInjured())
            {
                holder.teamIcon.setImageResource(R.drawable.nivel3);
            }
            else
            {
                holder.teamIcon.setImageResource(R.drawable.nivel4);
            }

        }
        else
        { // Player row
            holder.playerLayout.setVisibility(View.VISIBLE);
            holder.teamLayout.setVisibility(View.GONE);

            // Animation of the arrow
             Animation arrowAnimation = stats.getAnimation();

            // Inactive players
            if (!stats.isActive())
            { // Red card
                holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_red_card);
                holder.hashLayout.setBackgroundResource(R.drawable.nivel_grey);

                // Stop animation
                holder.clickIcon.clearAnimation();
                // Clearing the stored animation means the player gets a new one the next time it
                // is bound as active.
                if (arrowAnimation != null)
                {
                    stats.setAnimation(null);
                    arrowAnimation.cancel();
                }

                // Hide the click icon
                holder.clickIcon.setVisibility(View.INVISIBLE);
            }
            else
            {  // Show arrow animated when possible ( only one animation by player)
                holder.clickIcon.setVisibility(View.VISIBLE);
                // Built lazily and kept on the player, so the same instance is found again
                // whichever recycled row later shows this player.
                if (arrowAnimation == null)
                { // lazy not started
                    arrowAnimation = createBlinkAnimation();
                    stats.setAnimation(arrowAnimation);
                }
                // An animation that has already started is not restarted, so rebinding the same
                // active player does not replay the blink.
                if (!arrowAnimation.hasStarted())
                { // Arrow never started yet
                    holder.clickIcon.startAnimation(arrowAnimation);
                }

                // Dinamic
                if(stats.isInjured())
                {
                    holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_rojo);
                    holder.hashLayout.setBackgroundResource(R.drawable.nivel3);
                }
                else
                {
                    holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_azul);
                    holder.hashLayout.setBackgroundResource(R.drawable.nivel4);
                }
            }

            String name = stats.getSlotKey();
            // Names longer than 14 characters are cut to the second word plus the third if
            // present, e.g. "Juan Carlos Perez Gomez" becomes "Carlos Perez"; a long single word
            // stays whole.
            if (name.length() > 14)
            { // split in words
                String aux = name.trim();
                String words[] = aux.split("\\s+");
                if (words.length > 1)
                { // Use the second word
                    name = words[1];

                    // Add the third word if present
                    if (words.length > 2)
                    {
                        name = name + " " + words[2];
                    }
                }
            }

            // write the player name
            holder.nameText.setText(name);

            // Dorsal to draw
            int dorsal = stats.getRating();
            // A negative number is shown as a dash.
            if(dorsal >= 0)
            {
                holder.numberText.setText(Integer.toString(dorsal));
            } else holder.numberText.setText("-");


        }



        return convertView;
    }


    /*
     * Own binding store
     */
    static class ScorerViewHolder
    {
        /**
         * Exactly one of playerLayout and teamLayout is visible per row, set by getView on every
         * bind.
         */
        RelativeLayout playerLayout;
        RelativeLayout teamLayout;
        RelativeLayout hashLayout;

        TextView nameText;
        TextView numberText;
        TextView teamText;


        ImageView clickIcon;
        ImageView teamIcon;

    }

}
