/*
 * Binds MatchPlayer entries into item_scorer_order rows, reusing inflated rows through a view
 * holder kept in each row's tag. Each entry becomes either a team row, whose note is parsed into a
 * team name and two score labels styled by setScoreStyle, or a player row showing the value of
 * getScored, a status-colored name background and a shortened name. The score area is hidden at
 * the start of every bind and shown only when the note splits into at least three dash-separated
 * pieces.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalbetec.R;

import java.util.ArrayList;

import app.model.MatchPlayer;

/**
 * Adapter usado para pintar el orden de los goleadores.
 * <ul>
 *     <li>item_scorer_order.xml</li>
 * </ul>
 */

public class ScorerOrderAdapter extends BaseAdapter
{
    protected ArrayList<MatchPlayer> scorers;
    protected Activity activity;
    /**
     * Holder of the row most recently bound; each getView call overwrites it.
     */
    OrderViewHolder holder;

    public ScorerOrderAdapter(Activity activity, ArrayList<MatchPlayer> scorers) {

        this.activity = activity;
        this.scorers = scorers;
    }

    @Override
    public int getCount()
    {
        // A null list reports zero rows.
        if(scorers == null) return 0;

        return scorers.size();
    }

    @Override
    public Object getItem(int position) {
        return scorers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    /**
     * Background and text color of a score label
     */

    private void setScoreStyle(TextView label, boolean left, boolean white )
    { int background, resource;


        // When white is false the side is ignored: plain background with negro text; otherwise
        // left gets the red background, right the blue one, both with white text.
        if (!white)
        { // black style
            background = R.drawable.ic_marcador_bg;
            resource = R.color.negro;
        }
        else
        { // Determine the team
            if (left)
            { background = R.drawable.ic_marcador_bg_red;
            }
            else
            { background = R.drawable.ic_marcador_bg_blue;
            }

            // Get the resource
            resource = R.color.white;
        }

        // Change
        label.setBackgroundResource(background);
        // setTextColor needs a color value, so the resource id is resolved against the activity
        // first.
        label.setTextColor(ContextCompat.getColor(activity, resource));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Row data
        MatchPlayer stats = scorers.get(position);

        // No binding created
        if (convertView == null)
        { // New binding
            holder = new OrderViewHolder();
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_scorer_order, null);

            // Bind views
            holder.nameText   = (TextView)          convertView.findViewById(R.id.tvName);
            holder.numberText = (TextView)          convertView.findViewById(R.id.tvNumber);
            holder.teamText   = (TextView)          convertView.findViewById(R.id.tvTeam);
            holder.teamLayout = (RelativeLayout)    convertView.findViewById(R.id.rlTeam);
            holder.scoresLayout = (LinearLayout)    convertView.findViewById(R.id.rlScores);
            holder.localScoreText = (TextView)      convertView.findViewById(R.id.tvLocalScore);
            holder.visitorScoreText = (TextView)    convertView.findViewById(R.id.tvVisitorScore);
            holder.playerLayout = (RelativeLayout)  convertView.findViewById(R.id.rlPlayer);

            // Set in the row
            convertView.setTag(holder);
        }
        else
        { // Use the existing binding
            // Recycled rows carry the previous entry's values, so each property is reset below.
            holder = (OrderViewHolder) convertView.getTag();
        }

        // Show or hide one of the layouts
        holder.scoresLayout.setVisibility(View.GONE);
        // scoresLayout was hidden just above, so a recycled row that showed scores does not keep
        // them for a note that fails to parse.
        if ( stats.isUnknownPlayer())
        { // team scored
            holder.playerLayout.setVisibility(View.GONE);
            holder.teamLayout.setVisibility(View.VISIBLE);

            // Team name and scores are separated by dashes

            String name = stats.getNote();
            // Example: "Atletico-Madrid-2-1" splits into four pieces; local becomes "Atletico",
            // localScore "2", visitor "1", and the loop below rejoins "Madrid" to give
            // "Atletico-Madrid".
            String scores[] = name.split("-");
            if (scores.length >= 3)
            { // Team name and score
                String local, localScore, visitor;

                local = scores[0];
                // Scores are taken from the end of the array so hyphens inside the team name do
                // not shift them.
                localScore = scores[scores.length - 2];
                visitor = scores[scores.length - 1];

                // Hay guiones en el nombre
                if (scores.length > 3) for (int i = 1; i < scores.length - 2; i++) local += "-" + scores[i];

                // The pieces are repacked into exactly three slots: team name, local score,
                // visitor score.
                scores = new String[3];
                scores[0] = local;
                scores[1] = localScore;
                scores[2] = visitor;

                // Show the score
                holder.scoresLayout.setVisibility(View.VISIBLE);

                // Show the scored team
                holder.teamText.setText(scores[0]);

                // Write the score of the match
                holder.localScoreText.setText(scores[1]);
                holder.visitorScoreText.setText(scores[2]);
            }
            else
            { // Only one note
                // Fewer than three pieces, such as "Draw" or "A-B": the whole note is shown and
                // the scores stay hidden.
                holder.teamText.setText(stats.getNote());
            }

            // Change the score style according to the team
            setScoreStyle(holder.localScoreText, true, stats.isStarter());
            // Styles are applied even when the scores are hidden; isStarter drives the local label
            // and isSubstituted the visitor label.
            setScoreStyle(holder.visitorScoreText, false, stats.isSubstituted());

        }
        else
        { // Player row
            holder.playerLayout.setVisibility(View.VISIBLE);
            holder.teamLayout.setVisibility(View.GONE);

            // Write the numbers order
            holder.numberText.setText(Integer.toString(stats.getScored()));

            // Dynamic
            if(!stats.isActive())
            {
                // An inactive player takes the red-card background whether or not it is injured.
                holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_red_card);
            }
            else
            {
                if(stats.isInjured())
                {
                    holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_rojo);
                }
                else
                {
                    holder.nameText.setBackgroundResource(R.drawable.ic_ficha_nombre_azul);
                }
            }

            String name = stats.getSlotKey();
            // Same shortening as the scorer list: over 14 characters keeps the second and third
            // words, e.g. "Juan Carlos Perez Gomez" gives "Carlos Perez".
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
        }



        return convertView;
    }


    /*
     * Own binding store
     */
    static class OrderViewHolder
    {
        /**
         * Exactly one of playerLayout and teamLayout is visible per row; scoresLayout is only
         * shown inside team rows.
         */
        RelativeLayout playerLayout;
        RelativeLayout teamLayout;
        LinearLayout scoresLayout;

        TextView nameText;
        TextView numberText;
        TextView teamText;
        TextView localScoreText;
        TextView visitorScoreText;


    }

}
