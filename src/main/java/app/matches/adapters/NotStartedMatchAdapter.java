/*
 * Binds a list of Snapshot entries to rows of the item_matches_notstarted_user layout, and reuses
 * inflated rows through a MatchViewHolder kept as each view's tag. For each row getView fills the
 * date, hour and the two name texts. It shows either a numeric score or an animated GIF, based on
 * getRank and getIndex. It shows either the user's own score or a participate button, based on
 * getDepth and getLevel. The participate button starts ParticipateActivity for result with request
 * code 41, and the GIF starts FollowerTokensActivity with code 52 when the host is
 * MatchesUserActivity. The holder field is shared state: getView sets it before setFlag reads it.
 */
package app.matches.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.matches.MatchesUserActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.popup.faq.WinLosePopupActivity;
import com.zalbetec.activities.premium.FollowerTokensActivity;
import com.zalbetec.utilities.customlayouts.GifView;

import app.game.model.Snapshot;
import app.util.IconResources;
import app.util.SoundPlayer;

import java.util.ArrayList;

public class NotStartedMatchAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<Snapshot> matches;
    /**
     * Holder of the row currently being bound. getView reassigns it on every call and setFlag
     * reads it, so it only points at the right row while getView runs.
     */
    MatchViewHolder holder;
    private long lastClickTime = 0L;
    private boolean clickEnabled = false;

    /**
     * Plays the button sound first, then starts WinLosePopupActivity from the host activity.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoundPlayer.playSound(activity, R.raw.boton_tipo_1);
            Intent intent = new Intent(activity, WinLosePopupActivity.class);
            activity.startActivity(intent);
        }
    };

    private float size18, size12;

    /**
     * The list is stored by reference, not copied, so getCount and getView see later changes the
     * caller makes to it. The two dimensions are read from resources once, here.
     */
    public NotStartedMatchAdapter(Activity activity, ArrayList<Snapshot> c) {
        this.activity = activity;
        this.matches = c;
        size18 = activity.getResources().getDimension(R.dimen.size_18);
        size12 = activity.getResources().getDimension(R.dimen.size_12);
    }

    /**
     * IconResources.getLeagueIcon maps the pair to a drawable id and returns -1 when it has none.
     * getView always passes an empty league, so only the tournament value chooses the icon.
     */
    private void setFlag(String tournament, String league, ImageView flag) {
        holder.flag.setVisibility(View.GONE);
        int drawable = IconResources.getLeagueIcon(tournament,league);
        // INVISIBLE rather than GONE keeps the flag's space in the row, so the other views do not
        // shift when an icon is missing.
        if (drawable == -1) {
            flag.setVisibility(View.INVISIBLE);
        } else {
            flag.setVisibility(View.VISIBLE);
            flag.setImageResource(drawable);
        }
    }

    /**
     * The Snapshot title goes into the "matchID" extra. Request code 41 lets the host's
     * onActivityResult tell this result apart from the follower-tokens one (52).
     */
    private void openParticipate(Snapshot m) {
        Intent t1 = new Intent(activity, ParticipateActivity.class);
        t1.putExtra("matchID", m.getTitle());
        activity.startActivityForResult(t1, 41);
    }

    public int getCount() {
        return matches.size();
    }

    public Object getItem(int position) {
        return matches.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Snapshot match = matches.get(position);

        // A view is inflated only when the list has no recycled row to offer. The findViewById
        // lookups and GIF setup then happen once per row instead of on every bind.
        if (convertView == null) {
            holder = new MatchViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_matches_notstarted_user, null);

            holder.gifBox = (GifView) convertView.findViewById(R.id.gifBox);
            holder.lyOther = (LinearLayout) convertView.findViewById(R.id.lyOther);
            holder.lyMyBet = (RelativeLayout) convertView.findViewById(R.id.lyMyBet);
            holder.scoreSelf = (TextView)convertView.findViewById(R.id.tvScoreSelf);
            holder.scoreText = (TextView) convertView.findViewById(R.id.tvScore);

            holder.matchLayout = (RelativeLayout) convertView.findViewById(R.id.rlMatch);
            holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.rlDate);
            holder.playersLayout = (RelativeLayout) convertView.findViewById(R.id.rlPlayers);
            holder.lyItemRanking = (RelativeLayout) convertView.findViewById(R.id.lyItemRanking);
            holder.content = (LinearLayout) convertView.findViewById(R.id.lyContent);

            holder.localName = (TextView) convertView.findViewById(R.id.tvLocalName);
            holder.visitorName = (TextView) convertView.findViewById(R.id.tvVisitorName);

            holder.date = (TextView) convertView.findViewById(R.id.tvDate);
            holder.hour = (TextView) convertView.findViewById(R.id.tvHour);

            holder.flag = (ImageView) convertView.findViewById(R.id.imFlag);
            holder.participateButton = (ImageView) convertView.findViewById(R.id.btnParticipate);

            // The GIF drawable must be set before init, and both run only for new rows, so
            // recycled rows keep their animation set up.
            holder.gifBox.setGifImageDrawableId(R.drawable.spinning_orange_box);
            holder.gifBox.init(activity);

            // Storing the holder as the tag lets the else branch recover all child views from a
            // recycled row without looking them up again.
            convertView.setTag(holder);
        } else {
            holder = (MatchViewHolder) convertView.getTag();
        }

        // Every recycled row is reset to visible, so no row stays hidden from an earlier bind.
        holder.content.setVisibility(View.VISIBLE);

        String dateTitle = match.getUrl();
        // Null or empty text hides the date. Only this branch makes dateLayout visible; the else
        // hides the date text alone.
        if(dateTitle != null && !dateTitle.equals("")) {
            holder.date.setVisibility(View.VISIBLE);
            holder.dateLayout.setVisibility(View.VISIBLE);
            holder.date.setText(dateTitle);
        }else {
            holder.date.setVisibility(View.GONE);
        }

        holder.hour.setText(match.getPath());

        holder.localName.setText(match.getAuthor());
        holder.visitorName.setText(match.getSummary());

        // A score is shown only when both values are zero or more. For example rank 2 and index 1
        // give "2 - 1" and hide the GIF, while a negative in either shows the GIF instead.
        if (match.getRank() >= 0 && match.getIndex() >= 0) {
            String text = match.getRank() + " - " + match.getIndex();
            holder.scoreText.setText(text);
            holder.scoreText.setVisibility(View.VISIBLE);
            holder.gifBox.setVisibility(View.GONE);
        }else{
            holder.scoreText.setVisibility(View.GONE);
            holder.gifBox.setVisibility(View.VISIBLE);
        }

        // When both values are zero or more, the user's own score is shown and the participate
        // button is hidden. Otherwise the not-in-match string and the button appear, and lyOther
        // and lyMyBet are hidden.
        if (match.getDepth() >= 0 && match.getLevel() >= 0) {
            String text = match.getDepth() + " - " + match.getLevel();
            holder.scoreSelf.setText(text);

            holder.participateButton.setVisibility(View.GONE);

            holder.lyOther.setVisibility(View.VISIBLE);
            holder.lyMyBet.setVisibility(View.VISIBLE);
        }else{
            holder.scoreSelf.setText(R.string.user_not_in_match);

            holder.participateButton.setVisibility(View.VISIBLE);

            holder.lyOther.setVisibility(View.GONE);
            holder.lyMyBet.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind because a recycled row must act on the Snapshot it
        // now shows, which each anonymous class captures as the final match.
        holder.participateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openParticipate(match);
            }
        });

        holder.gifBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FollowerTokensActivity.class);
                // The test compares exact class names, so a subclass of MatchesUserActivity does
                // not pass and the click then does nothing.
                if (activity != null && activity.getClass().getName().equals(MatchesUserActivity.class.getName())) {
                    MatchesUserActivity muActivity = (MatchesUserActivity) activity;
                    intent.putExtra("userID", muActivity.getMatchesUserId());
                    intent.putExtra("nick", muActivity.getUserNick());
                    intent.putExtra("porraID", match.getOwner());
                    intent.putExtra("followerTokens", MainActivity.followerTokens);
                    activity.startActivityForResult(intent, 52);
                }
            }
        });

        // The Snapshot description serves as the tournament key for the icon lookup.
        setFlag(match.getDescription(), "", holder.flag);

        return convertView;
    }

    static class MatchViewHolder {
        public RelativeLayout lyItemRanking;
        public RelativeLayout playersLayout;
        public RelativeLayout dateLayout;
        public RelativeLayout matchLayout;
        public RelativeLayout lyMyBet;
        public LinearLayout content;
        public LinearLayout lyOther;
        public TextView localName;
        public TextView visitorName;
        public TextView scoreText;
        public TextView scoreSelf;
        public TextView date;
        public TextView hour;
        public ImageView flag;
        public ImageView participateButton;
        public GifView gifBox;
    }
}
