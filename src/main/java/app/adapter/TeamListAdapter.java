/*
 * Lists RankedItem teams by their sort key and reports taps to whichever activity hosts the
 * adapter. Rows are recycled through a FavoriteTeamHolder tag. The text colour marks selection,
 * using the colours named yellow and white, which are read once in the constructor. A tap plays a
 * sound and then dispatches on the activity's exact class name: EditProfileActivity gets the flag
 * toggled and a callback, FavoriteTeamPopupActivity gets only a callback, and any other activity
 * gets only the sound.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.EditProfileActivity;
import com.zalbetec.activities.popup.FavoriteTeamPopupActivity;

import app.model.RankedItem;
import app.util.SoundPlayer;

import java.util.ArrayList;

public class TeamListAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<RankedItem> teams;
    FavoriteTeamHolder holder;
    private int highlightColor;
    private int defaultColor;

    static class FavoriteTeamHolder {
        public TextView teamName;
        public ImageView teamImage;
    }

    public TeamListAdapter(Activity activity,ArrayList<RankedItem> elements) {
        this.activity = activity;
        this.teams = elements;
        this.highlightColor = activity.getResources().getColor(R.color.yellow);
        this.defaultColor = activity.getResources().getColor(R.color.white);
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        if (this.teams == null) {
            return 0;
        }
        return this.teams.size();
    }

    public Object getItem(int position) {
        return this.teams.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position,View convertView,ViewGroup parent) {
        final RankedItem team = this.teams.get(position);
        if (convertView == null) {
            this.holder = new FavoriteTeamHolder();
            convertView = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_favorite_team, null);
            this.holder.teamName = (TextView) convertView.findViewById(R.id.tvTeam);
            this.holder.teamImage = (ImageView) convertView.findViewById(R.id.imTeam);
            convertView.setTag(this.holder);
        } else {
            this.holder = (FavoriteTeamHolder) convertView.getTag();
        }
        this.holder.teamName.setText(team.getSortKey());
        if (!team.isSelected()) {
            this.holder.teamName.setTextColor(this.defaultColor);
        } else {
            this.holder.teamName.setTextColor(this.highlightColor);
        }
        this.holder.teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.playSound(TeamListAdapter.this.activity, R.raw.boton_tipo_1);
                // Matching on the exact class name means a subclass of either activity falls into
                // neither branch.
                if (TeamListAdapter.this.activity.getClass().getName().equals(EditProfileActivity.class.getName())) {
                    // While the activity reports that it is already selecting, a tap plays the
                    // sound but changes nothing.
                    if (!((EditProfileActivity) TeamListAdapter.this.activity).isTeamSelecting()) {
                        boolean wasSelected = team.isSelected();
                        // The flag is flipped before the callback, so the activity receives the
                        // new state. For example, an unselected team becomes selected and
                        // onTeamSelected gets true.
                        team.setSelected(!wasSelected);
                        ((EditProfileActivity) TeamListAdapter.this.activity).onTeamSelected(team, !wasSelected);
                    }
                }
                else if (TeamListAdapter.this.activity.getClass().getName().equals(FavoriteTeamPopupActivity.class.getName())) {
                    ((FavoriteTeamPopupActivity) TeamListAdapter.this.activity).onTeamSelected(team);
                }
            }
        });
        return convertView;
    }
}
