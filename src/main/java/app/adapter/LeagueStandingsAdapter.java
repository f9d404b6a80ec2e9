package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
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
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.popup.faq.WinLosePopupActivity;

import java.util.ArrayList;

import app.model.ScoreTally;
import app.util.FlashAnimator;
import app.util.SoundPlayer;
import app.util.TeamNameFormatter;

/**
 * Adapter that shows the rows of a league standings table,
 * either group headers or teams.
 */
public class LeagueStandingsAdapter extends BaseAdapter {

    protected ArrayList<ScoreTally> teams;

    // datos del activity que contiene el listview que se pinta con este adapter
    protected Activity activity;

    StandingsViewHolder holder;
    /**
     * Starts empty and is filled in the constructor with the localised "group" word used as a
     * prefix on group header rows.
     */
    private String groupLabel= "";

    private int selectedColor;

    private int defaultColor;

    private int accentColor;

    private String selectedTeamId=null;

    private boolean animate=true;

    /**
     * Set while the flash animation runs, so repeated taps during it open the team only once.
     */
    boolean opening=false;

    private boolean showLevels=false;

    static class StandingsViewHolder {

        public RelativeLayout rowLayout;

        public RelativeLayout groupLayout;

        public RelativeLayout teamRow;
        public RelativeLayout teamLayout;

        public TextView rankText;
        public TextView teamText;
        public TextView matchesText;
        public TextView winsText;		// won = wins
        public TextView drawsText;
        public TextView losesText;		// lost = losses
        public TextView goalsForText;
        public TextView goalsAgainstText;
        public TextView goalsDiffText;
        public TextView pointsText;
        public TextView groupText;

        public ImageView rankImage;
        public ImageView clickImage;
    }

    public LeagueStandingsAdapter(Activity activity, ArrayList<ScoreTally> teams) {
        this.activity = activity;
        this.teams = teams;

        this.defaultColor=this.activity.getResources().getColor(R.color.white);
        this.selectedColor=this.activity.getResources().getColor(R.color.avatarBlonde);
        this.accentColor=this.activity.getResources().getColor(R.color.purple);

        groupLabel=this.activity.getString(R.string.group);
    }

    /**
     * getName() holds the numeric team id, so parseInt throws if it is not an integer; getSeason()
     * holds the team's display name.
     */
    final void openTeam(ScoreTally event) {
        Intent teamIn = new Intent(this.activity, MatchesTeamActivity.class);
        teamIn.putExtra("teamID", event.getName());
        teamIn.putExtra("team", event.getSeason());
        teamIn.putExtra("team3Char", TeamNameFormatter.teamCodeById(this.activity,event.getSeason(),Integer.parseInt(event.getName())));
        this.activity.startActivity(teamIn);
    }

    private void showLeaguePopup() {
        SoundPlayer.playSound(this.activity, R.raw.boton_tipo_1);
        // abrir el popup de la clasificacion por equipos
        Intent wlPopup = new Intent(this.activity, WinLosePopupActivity.class);
        wlPopup.putExtra("league_standings", "teams");
        this.activity.startActivity(wlPopup);
    }

    /**
     * Enables the click animation and the link to the team on each team row
     *
     * @param animate True when team rows are animated and clickable
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Shows level borders by position instead of the team's own border
     *
     * @param levels True when level borders should be shown
     */
    public void setShowLevels(boolean levels) {
        this.showLevels = levels;
    }

    /**
     * Sets the team whose row is highlighted
     *
     * @param id Unique selected team key
     */
    public void setSelectedTeam(String id) {
        this.selectedTeamId=id;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView still assume a non-null list.
        return this.teams==null ? 0 : this.teams.size();
    }

    @Override
    public Object getItem(int position) {
        return this.teams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // we dont use this method.
        // to retrieve item we use the list
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ScoreTally team = this.teams.get(position);

        if (convertView == null) {

			// first time showing the row. create object array for holder and init layout
			// views to be inflated. Then assign holder to the view
            this.holder = new StandingsViewHolder();

            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // get access to the layout used to inflate the item row
            convertView = inflater.inflate(R.layout.item_league_standing_team, null);

            this.holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rlItemLeagueStanding);

            this.holder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.rlGroup);
            this.holder.groupText = (TextView) convertView.findViewById(R.id.tvGroup);

            this.holder.teamRow = (RelativeLayout) convertView.findViewById(R.id.rlTeam);
            this.holder.teamLayout = (RelativeLayout) convertView.findViewById(R.id.lyTeam);

            // ranking column of the table
            this.holder.rankText = (TextView) convertView.findViewById(R.id.tvRanking);
            this.holder.rankImage = (ImageView) convertView.findViewById(R.id.imRanking);
            this.holder.teamText = (TextView) convertView.findViewById(R.id.tvTeam);

            this.holder.matchesText = (TextView) convertView.findViewById(R.id.tvMatches);
            this.holder.winsText = (TextView) convertView.findViewById(R.id.tvWins);
            this.holder.drawsText = (TextView) convertView.findViewById(R.id.tvDraws);
            this.holder.losesText = (TextView) convertView.findViewById(R.id.tvLoses);
            this.holder.goalsForText = (TextView) convertView.findViewById(R.id.tvGoalsFor);
            this.holder.goalsAgainstText = (TextView) convertView.findViewById(R.id.tvGoalsAgainst);
            this.holder.goalsDiffText = (TextView) convertView.findViewById(R.id.tvGoalsDiff);
            this.holder.clickImage = (ImageView) convertView.findViewById(R.id.imClick);
            this.holder.pointsText = (TextView) convertView.findViewById(R.id.tvPoints);

            convertView.setTag(this.holder);

        } else {

			// reuse layout views of the row. The view recycles the row
			// in its scrolling functionality.
            this.holder = (StandingsViewHolder) convertView.getTag();

        }

        String rawID= team.getName();

        // si hay un identificador de equipo mostrar la linea
        if (rawID == null) {
			// is an extra line, we have to use the group name
            this.holder.groupLayout.setVisibility(View.VISIBLE);
            this.holder.teamRow.setVisibility(View.GONE);

            String groupName = groupLabel+" " +team.getGroup();
            this.holder.groupText.setText(groupName);

            // sin listener
            this.holder.clickImage.setVisibility(View.GONE);
            // Header rows clear the click listener, because a recycled team row would otherwise
            // keep its team link.
            this.holder.rowLayout.setOnClickListener(null);
        }
        else {
            this.holder.groupLayout.setVisibility(View.GONE);
            this.holder.teamRow.setVisibility(View.VISIBLE);

			// highlight the selected team in a different color
            if (this.selectedTeamId!=null && this.selectedTeamId.equals(team.getName())) {

                // show in secondary color
                this.holder.matchesText.setTextColor(this.selectedColor);
                this.holder.teamText.setTextColor(this.selectedColor);
                this.holder.winsText.setTextColor(this.selectedColor);
                this.holder.drawsText.setTextColor(this.selectedColor);
                this.holder.losesText.setTextColor(this.selectedColor);
                this.holder.goalsForText.setTextColor(this.selectedColor);
                this.holder.goalsAgainstText.setTextColor(this.selectedColor);
                this.holder.goalsDiffText.setTextColor(this.selectedColor);
                this.holder.rankText.setTextColor(selectedColor);
                this.holder.pointsText.setTextColor(defaultColor);
            }
            else {
                // use default color
                this.holder.matchesText.setTextColor(this.defaultColor);
                this.holder.teamText.setTextColor(this.defaultColor);

                this.holder.winsText.setTextColor(this.defaultColor);
                this.holder.drawsText.setTextColor(this.defaultColor);
                this.holder.losesText.setTextColor(this.defaultColor);
                this.holder.goalsForText.setTextColor(this.defaultColor);
                this.holder.goalsAgainstText.setTextColor(this.defaultColor);
                this.holder.goalsDiffText.setTextColor(this.defaultColor);
                this.holder.rankText.setTextColor(this.defaultColor);
                this.holder.pointsText.setTextColor(this.defaultColor);
            }

            if (this.animate) {
                // make icon grow and shrink
                Animation growShrink = AnimationUtils.loadAnimation(this.activity, R.anim.button_grow_repeat);
                growShrink.setInterpolator(new LinearInterpolator());
                // Animation start time is an absolute clock value, not a delay.
                growShrink.setStartTime(2000);
                // the recycled row may come from a group line with the icon hidden
                holder.clickImage.setVisibility(View.VISIBLE);
                holder.clickImage.startAnimation(growShrink);

                this.holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!opening) {
                            opening = true;
                            // The team screen opens only after the flash ends, using the delay
                            // that flashColor returns for 3 flashes of 500 ms.
                            int delay = FlashAnimator.flashColor(LeagueStandingsAdapter.this.activity, v, 500, 3, R.color.yellow);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    opening = false;
                                    openTeam(team);
                                }
                            }, delay);
                        }
                    }
                });
            }
            else {
                this.holder.clickImage.setVisibility(View.GONE);
                this.holder.rowLayout.setOnClickListener(null);
            }

            // cargar el nombre del equipo
            this.holder.teamText.setText(team.getSeason());

            // Ranking of the team in this position
            if (team.getOrder() < 0) {
                this.holder.rankText.setText("");
            } else {
                int realOrder = team.getOrder();
                realOrder++;
                this.holder.rankText.setText(Integer.toString(realOrder));
            }

            // Matches played
            this.holder.matchesText.setText(Integer.toString(team.getOvertimeTotal()));

            this.holder.winsText.setText(Integer.toString(team.getShootoutTotal()));
            this.holder.drawsText.setText(Integer.toString(team.getFirstHalfTotal()));

            this.holder.losesText.setText(Integer.toString(team.getExtraTotal()));

			// Goals scored for
            this.holder.goalsForText.setText(Integer.toString(team.getRegularTotal()));

			// scored against
            this.holder.goalsAgainstText.setText(Integer.toString(team.getSecondHalfTotal()));

			// Aggregate
            String diffText = team.getNetRegular() > 0 ? "" + "+" : "";
            diffText += team.getNetRegular();
            this.holder.goalsDiffText.setText(diffText);

			// Points of the team
            this.holder.pointsText.setText(Integer.toString(team.getPenaltyTotal()));

            if (this.showLevels) {
				// border chosen by the position in the table

                int drawableID = 0;
                switch (team.getOrder()) {
                case 0:
                drawableID = R.drawable.nivel4_border;
                    break;
                case 1:
                drawableID = R.drawable.nivel0_border;
                    break;
                case 2:
                drawableID = R.drawable.nivel_yellow_border;
                    break;
                case 3:
                drawableID = R.drawable.nivel3_border;
                    break;
                }
                this.holder.rankImage.setImageResource(drawableID);
                this.holder.rankText.setOnClickListener(null);

            } else {
                this.holder.rankImage.setImageResource(team.getBorderRes());

                // The rank opens the standings popup only when the team has its own border
                // resource.
                if (team.getBorderRes() > 0) {
                    this.holder.rankText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLeaguePopup();
                        }
                    });
                } else {
                    this.holder.rankText.setOnClickListener(null);
                }
            }
        }

        // animar la aparicion de los elementos
        Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.appear_grow_porra);
        convertView.startAnimation(animation);

        return convertView;
    }
}
