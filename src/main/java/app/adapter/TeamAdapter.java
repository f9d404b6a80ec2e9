/*
 * Lists RankedItem entries as coloured team-name buttons. On the match results screen, a tap opens
 * the team's match list. The button colour comes from the item's label, the text from its sort
 * key, and the team id passed on from its rank.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesResultsActivity;
import com.zalbetec.activities.matches.MatchesTeamActivity;

import java.util.ArrayList;

import app.model.RankedItem;
import app.util.SoundPlayer;
import app.util.TeamNames;

public class TeamAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<RankedItem> teams;

    public TeamAdapter(Activity activity, ArrayList<RankedItem> teams) {
        this.activity = activity;
        this.teams = teams;
    }

    public ArrayList<RankedItem> getTeams() {
        return teams;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView do not guard against null.
        if (teams == null)
            return 0;

        return teams.size();
    }

    @Override
    public Object getItem(int position) {
        return teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holder of the row bound most recently, replaced on every getView call.
     */
    TeamHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RankedItem team = teams.get(position);

        if (convertView == null) {
            holder = new TeamHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_team, null);

            holder.teamText = (TextView) convertView.findViewById(R.id.tvTeam);

            convertView.setTag(holder);
        } else {
            holder = (TeamHolder) convertView.getTag();
        }

        // String switch on the label: "7" is blue, "1" is purple, and "32" or any other label is
        // orange. A null label throws NullPointerException.
        switch (team.getLabel()) {
            case "32": {
                holder.teamText.setBackgroundResource(R.drawable.button_style_team_name_orange);
                break;
            }
            case "7": {
                holder.teamText.setBackgroundResource(R.drawable.button_style_team_name_blue);
                break;
            }
            case "1": {
                holder.teamText.setBackgroundResource(R.drawable.button_style_team_name_purple);
                break;
            }
            default: {
                holder.teamText.setBackgroundResource(R.drawable.button_style_team_name_orange);
                break;
            }
        }

        holder.teamText.setText(team.getSortKey());
        // The click sound plays on every tap. The team screen opens only when the host's class is
        // exactly MatchesResultsActivity, because class names are compared, so subclasses and
        // other hosts only play the sound.
        holder.teamText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
                if (activity.getClass().getName().equals(MatchesResultsActivity.class.getName()))
                    openTeamMatches(team);
            }
        });
        return convertView;
    }

    static class TeamHolder {
        public TextView teamText;
    }

    /**
     * Passes the rank as teamID along with the display name, plus a three-character name that
     * TeamNames derives from those same two values.
     */
    private void openTeamMatches(RankedItem team) {
        Intent intent = new Intent(activity, MatchesTeamActivity.class);
        intent.putExtra("teamID", team.getRank());
        intent.putExtra("team", team.getDisplayName());
        intent.putExtra("team3Char", TeamNames.getThreeCharName(activity, team.getDisplayName(), team.getRank()));
        activity.startActivity(intent);
    }
}
