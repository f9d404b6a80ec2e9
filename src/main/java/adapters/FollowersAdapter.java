/*
 * Fills a list of followed users, one row per TeamInfo, with nickname, avatar, an optional rank
 * button and three count bars. getView inflates item_follower_user only for new rows and caches
 * the children in a ViewHolder stored in the tag; every call then rebinds all children and
 * listeners, because recycled rows still carry the previous user's state. Bar widths come from
 * setBarScale, which sets the shared barWeight, margin and totalWeight that updateBarWeights
 * splits between a bar and its margin view. Click and long-click flash the row, then open the host
 * FollowedUsersActivity's participant popup or a delete confirmation whose target is kept in
 * pendingUserId.
 */
package adapters;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesUserActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.stats.FollowedUsersActivity;
import com.zalbetec.utilities.customlayouts.FadingImageView;

import app.matches2.TeamInfo;

import app.util.FlashAnimator;

import java.util.ArrayList;

public class FollowersAdapter extends BaseAdapter {
    protected Activity activity;
    /**
     * After construction this holds the scaled factor from setBarScale, not 10; updateBarWeights
     * also reads it to pick the minimum size of a zero-count bar.
     */
    private float barWeight;
    /**
     * Raw factor given to setBarScale, or 5 when 0 was given; above 9 it turns on padding of
     * single-digit counts.
     */
    private float baseValue;
    private boolean highlighted;
    private String pendingUserId;
    protected ArrayList<TeamInfo> users;
    /**
     * Holder of the row being bound; updateBarWeights reads it, so getView must assign it before
     * updating the bars.
     */
    ViewHolder holder;

    class FollowerClickListener implements View.OnClickListener {
        final FollowersAdapter adapter;
        final TeamInfo follower;

        FollowerClickListener(FollowersAdapter adapter, TeamInfo follower) {
            this.adapter = adapter;
            this.follower = follower;
        }

        @Override
        public void onClick(View view) {
            // The popup opens only when the three counts sum above zero. The duration returned by
            // the flash is reused as the delay, so the popup appears after the flash ends.
            if (this.follower.getPlayed() + this.follower.getLost() + this.follower.getWon() > 0) {
                int flashDuration = FlashAnimator.flashColor(this.adapter.activity, view, 500, 3, R.color.yellow);
                new Handler().postDelayed(new DelayedProfileOpener(this), flashDuration);
            }
        }

        class DelayedProfileOpener implements Runnable {
            final FollowerClickListener clickListener;

            DelayedProfileOpener(FollowerClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void run() {
                ((FollowedUsersActivity) this.clickListener.adapter.activity).openParticipantPopup(this.clickListener.follower);
            }
        }
    }

    class FollowerLongClickListener implements View.OnLongClickListener {
        final FollowersAdapter adapter;
        final TeamInfo follower;

        FollowerLongClickListener(FollowersAdapter adapter, TeamInfo follower) {
            this.adapter = adapter;
            this.follower = follower;
        }

        @Override
        public boolean onLongClick(View view) {
            int flashDuration = FlashAnimator.flashColor(this.adapter.activity, view, 500, 1, R.color.yellow);
            new Handler().postDelayed(new DelayedConfirmRunner(this), flashDuration);
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }

        class DelayedConfirmRunner implements Runnable {
            final FollowerLongClickListener longClickListener;

            DelayedConfirmRunner(FollowerLongClickListener longClickListener) {
                this.longClickListener = longClickListener;
            }

            @Override
            public void run() {
                this.longClickListener.adapter.showDeleteConfirm(this.longClickListener.follower);
            }
        }
    }

    static class ViewHolder {
        public ImageView clickIcon;
        public TextView nick;
        public RelativeLayout matchesGraphic;
        public TextView numPorras;
        public RelativeLayout noMatches;
        public ImageView porrasButton;
        public FadingImageView avatar;
        private View marginPositive;
        private View marginNegative;
        private RelativeLayout pointsNegativeLayout;
        private RelativeLayout pointsPositiveLayout;
        private RelativeLayout pointsDrawLayout;
        private RelativeLayout avatarLayout;
        private ImageView leftBar;
        private TextView loseText;
        private TextView winText;
        private TextView drawText;
        /**
         * List position this holder was last bound to; it starts at 0, so a first bind at position
         * 0 skips the appear animation.
         */
        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        ViewHolder() {}
    }

    public FollowersAdapter(Activity activity, ArrayList<TeamInfo> followers) {
        barWeight = 10.0f;
        highlighted = false;
        pendingUserId = null;
        this.activity = activity;
        users = followers;
        setBarScale(true, 10.0f);
    }

    // Weights a bar by its count on a log scale; the margin view takes the remaining weight.
    private void updateBarWeights(int value, RelativeLayout bar, View margin) {
        // With the default scale (field barWeight about 3.30), a zero count becomes 0.3 and a
        // count of 1 or more becomes 1 + ln(count): 5 gives about 2.61 and 10 about 3.30.
        float barWeight = value;
        if (barWeight == 0) {
            // The 0.15 and 0.22 minima apply only when the scale weight is exactly 1 or 2, as
            // after setBarScale(false, 1) or setBarScale(false, 2).
            if (this.barWeight == 1) barWeight = .15f;
            else if (this.barWeight == 2) barWeight = .22f;
            else barWeight = .3f;
        }
        // Values below 1 come only from the zero-count minimum and stay linear, since their
        // logarithm would be negative.
        if (barWeight >= 1) {
            barWeight = (float) Math.log(barWeight) + 1;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
        // Every bar gets the shared margin added, so a count of 5 gives about 2.61 + 0.56 = 3.17.
        lp.weight = barWeight + this.margin;
        // Only the draw bar passes a null margin, and getView updates it last, so a zero draw
        // count collapses that bar and decides that leftBar is hidden for the whole row.
        if (value == 0 && margin == null) {
            lp.weight = 0;
            holder.leftBar.setVisibility(View.GONE);
        } else {
            holder.leftBar.setVisibility(View.VISIBLE);
        }
        bar.setLayoutParams(lp);
        // The margin view fills up the rest of the total weight
        if (margin != null) {
            LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) margin.getLayoutParams();
            // With the default total of about 3.86, a count of 5 leaves about 0.69 for the margin
            // view and a count of 10 leaves exactly 0.
            marginParams.weight = this.totalWeight - lp.weight;
            margin.setLayoutParams(marginParams);
        }
    }

    /**
     * Builds a one-shot form of the grow animation: no repeats, no fill, linear timing. The
     * listener shows the view at the start and sets it to GONE at the end, so the click hint
     * appears once per inflated row and then stays hidden.
     */
    private Animation createBlinkAnimation(final View animView) {
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.button_grow_repeat_delay_center);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        anim.setFillBefore(false);
        anim.setFillEnabled(false);
        anim.setStartOffset(0);

        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animView.setVisibility(View.GONE);
            }
        });

        return anim;
    }

    final void showDeleteConfirm(TeamInfo follower) {
        // The follower's name is stored before the popup starts, so code that handles request code
        // 59 can read it through getPendingUserId.
        pendingUserId = follower.getName();
        Intent myIntent = new Intent(activity, ConfirmLightBluePopupActivity.class);
        myIntent.putExtra("ONLY_ACCEPT", false);
        myIntent.putExtra("text", activity.getString(R.string.follow_user_confirm_delete));
        activity.startActivityForResult(myIntent, 59);
    }

    public String getPendingUserId() {
        return pendingUserId;
    }

    public void setPendingUserId(String pendingUserId) {
        this.pendingUserId = pendingUserId;
    }

    //----------------------
    // AUXILIARS INTERNALS
    //----------------------
    private float totalWeight, margin;
    /**
     * The margin is 17% of the scaled bar weight.
     */
    private static float marginRatio = .17f;

    //-----------------
    // HELPER METHODS
    //-----------------
    public void setBarScale(boolean log, float factor) {
        // A factor of 0 falls back to 5. Example with log true and factor 10: baseValue 10,
        // barWeight 1 + ln 10 ≈ 3.30, margin ≈ 0.56 and totalWeight ≈ 3.86. With log false,
        // barWeight stays 10. Rows already shown keep their old weights until they are bound
        // again.
        if (factor == 0) factor = 5;
        baseValue = factor;
        if (log) factor = 1.f + (float) Math.log(factor);
        barWeight = factor;
        margin = barWeight * marginRatio;
        totalWeight = margin + barWeight;
    }

    @Override
    public int getCount() {
        // A null list is reported as empty.
        if (users == null) return 0;
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {

        final TeamInfo user = users.get(position);
        if (rowView == null) {
            holder = new ViewHolder();
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = li.inflate(R.layout.item_follower_user, null);

            holder.marginPositive = rowView.findViewById(R.id.viewMarginPointsPositive);
            holder.marginNegative = rowView.findViewById(R.id.viewMarginPointsNegative);
            holder.pointsNegativeLayout = (RelativeLayout) rowView.findViewById(R.id.rlPointsNegative);
            holder.pointsPositiveLayout = (RelativeLayout) rowView.findViewById(R.id.rlPointsPositive);
            holder.pointsDrawLayout = (RelativeLayout) rowView.findViewById(R.id.rlPointsDraw);
            holder.avatarLayout = (RelativeLayout) rowView.findViewById(R.id.rlAvatar);

            holder.leftBar = (ImageView) rowView.findViewById(R.id.imLeftBar);
            holder.numPorras = (TextView) rowView.findViewById(R.id.tvNumPorras);
            holder.porrasButton = (ImageView) rowView.findViewById(R.id.btnPorras);
            holder.porrasButton.setVisibility(View.INVISIBLE);
            holder.numPorras.setVisibility(View.GONE);
            holder.avatar = (FadingImageView) rowView.findViewById(R.id.imAvatarProfileFriend);
            holder.avatar.init(activity, 15);
            holder.avatar.setFadeDirection(FadingImageView.FadeDirection.BOTTOM_SIDE);

            holder.winText = (TextView) rowView.findViewById(R.id.tvWin);
            holder.loseText = (TextView) rowView.findViewById(R.id.tvLose);
            holder.drawText = (TextView) rowView.findViewById(R.id.tvDraw);

            holder.matchesGraphic = (RelativeLayout) rowView.findViewById(R.id.rlMatchesGraphic);
            holder.noMatches = (RelativeLayout) rowView.findViewById(R.id.rlNoMatches);
            holder.matchesGraphic.setVisibility(View.VISIBLE);
            holder.noMatches.setVisibility(View.GONE);
            holder.clickIcon = (ImageView) rowView.findViewById(R.id.imClick);
            // Started only when a row is inflated, so recycled rows do not replay the hint.
            holder.clickIcon.startAnimation(createBlinkAnimation(holder.clickIcon));

            holder.nick = (TextView) rowView.findViewById(R.id.tvNick);

            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // NICK
        holder.nick.setText(user.getCode());

        int rank = user.getRank();
        // A positive rank shows the number and the matches button. The listener is rebuilt on each
        // bind so that it captures this row's user.
        if (rank > 0) {
            holder.numPorras.setVisibility(View.VISIBLE);
            holder.numPorras.setText(Integer.toString(rank));
            holder.porrasButton.setVisibility(View.VISIBLE);
            holder.porrasButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MatchesUserActivity.class);
                    // getName goes out as the user id and getCode as the nick, the same text shown
                    // in the row.
                    intent.putExtra("userID", user.getName());
                    intent.putExtra("nick", user.getCode());
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.porrasButton.setVisibility(View.INVISIBLE);
            holder.numPorras.setVisibility(View.GONE);
        }

        // Counts are read as won from getPlayed, lost from getLost and draw from getWon. Only won
        // and lost are clamped at 0.
        int won = user.getPlayed();
        int lost = user.getLost();
        int draw = user.getWon();

        if (won < 0) won = 0;
        if (lost < 0) lost = 0;
        // With baseValue above 9, a count from 1 to 9 gets a trailing space. At the default of 10,
        // 7 shows as "7 ", while 0 and 12 show unchanged.
        if (won > 0 && won < 10 && baseValue > 9) holder.winText.setText(Integer.toString(won) + " ");
        else holder.winText.setText(Integer.toString(won));
        if (lost > 0 && lost < 10 && baseValue > 9) holder.loseText.setText(Integer.toString(lost) + " ");
        else holder.loseText.setText(Integer.toString(lost));
        if (draw > 0 && draw < 10 && baseValue > 9) holder.drawText.setText(Integer.toString(draw) + " ");
        else holder.drawText.setText(Integer.toString(draw));

        // A total of zero or less swaps the bar graphic for the no-matches panel.
        if (won + lost + draw <= 0) {
            holder.noMatches.setVisibility(View.VISIBLE);
            holder.matchesGraphic.setVisibility(View.GONE);
        } else {
            holder.noMatches.setVisibility(View.GONE);
            holder.matchesGraphic.setVisibility(View.VISIBLE);
        }

        // AVATAR
        if (user.getImage() != null)
            holder.avatar.setImageBitmap(user.getImage());
        else {
            // Setting null clears a bitmap left over from a recycled row.
            holder.avatar.setImageBitmap(null);
        }

        // SCORE
        holder.leftBar.setVisibility(View.VISIBLE);
        // leftBar was just made visible, so only the final draw update can hide it.
        updateBarWeights(won, holder.pointsPositiveLayout, holder.marginPositive);
        updateBarWeights(lost, holder.pointsNegativeLayout, holder.marginNegative);
        updateBarWeights(draw, holder.pointsDrawLayout, null);

        // The listeners are created on every bind so that they refer to the current user, not the
        // one a recycled row last showed.
        rowView.setOnClickListener(new FollowerClickListener(this, user));

        holder.avatarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    // Same precondition as the row click: the host must be a
                    // FollowedUsersActivity.
                    FollowedUsersActivity myActivity = (FollowedUsersActivity) activity;
                    myActivity.onAvatarClick(user);
                }
            }
        });
        rowView.setOnLongClickListener(new FollowerLongClickListener(this, user));

        // The appear animation runs only when the holder last showed a different position.
        // Rebinding the same row does not replay it, but scrolling a recycled view to a new
        // position does.
        if (activity != null && position != holder.getPosition()) {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.appear_grow);
            if (anim != null) {
                rowView.startAnimation(anim);
            }
        }
        holder.setPosition(position);
        return rowView;
    }
}
