/*
 * Binds a list of GameEvent items into recycled rows for an Android list. Each row takes one of
 * three shapes: a collapsed grouped summary, a separator, or a match row whose details depend on
 * the item's exact class (LocalEvent, ScheduledEvent or any other). getView inflates a row once,
 * caches its child views in a ViewHolder stored as the view tag, and on every bind resets the
 * visibilities and click listeners it relies on, because a recycled row may still carry state from
 * another shape. The mode, grouped, teamId and teamName fields are set through setters and read
 * during binding, so a change takes effect on the next bind. Helpers fill per-player event markers
 * and scorer lists from JSON arrays, and row clicks open the lineup, not-played, win/lose and
 * follower-token screens.
 */
package app.matches.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.matches.MatchesResultsActivity;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.matches.MatchesUserActivity;
import com.zalbetec.activities.popup.confirm.ConfirmLightBluePopupActivity;
import com.zalbetec.activities.popup.faq.WinLosePopupActivity;
import com.zalbetec.activities.premium.FollowerTokensActivity;
import com.zalbetec.utilities.customlayouts.GifView;
import com.zalbetec.utilities.customlayouts.LineupPlayerView;

import app.game.model.GameEvent;
import app.game.model.LocalEvent;
import app.game.model.ScheduledEvent;
import app.util.IconResources;
import app.util.SoundPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesAdapter extends BaseAdapter {

    /**
     * A value of 1 selects lineup buttons, scorer lists and the "not played" popup wording. Any
     * other value selects stage icons (lost/won/default) and the "not scored" wording.
     */
    private int mode;
    /**
     * Compared with item.getDuration() in bindScorers to decide which side counts as this team,
     * and passed as an id to the lineups screen. It stays 0 until setTeamId is called.
     */
    private int teamId;
    private String teamName;
    protected Activity activity;
    protected ArrayList<GameEvent> matches;
    /**
     * Holder of the row currently being bound. getView reassigns it before any helper runs, and
     * setFlag reads this field rather than a parameter, so setFlag is only correct when called
     * from within getView.
     */
    ViewHolder holder;
    /**
     * When true, rows with a positive priority collapse into a count summary, and match rows show
     * per-player events instead of the hit icon and scorers.
     */
    private boolean grouped;
    private long lastItemId;
    private boolean unusedFlag;
    /**
     * Pixel sizes for the minute label: the large size for labels that contain an apostrophe, the
     * small size for all others.
     */
    private float smallTextSize, largeTextSize;

    /**
     * Stores the list as passed, without copying it, so getCount and getView read whatever the
     * caller's list holds at bind time.
     */
    public MatchesAdapter(Activity activity, ArrayList<GameEvent> matches) {
        mode = 0;
        grouped = false;
        lastItemId = 0;
        unusedFlag = false;

        this.activity = activity;
        this.matches = matches;

        // getDimension returns pixels, which is why the minute text is later sized with
        // COMPLEX_UNIT_PX instead of being scaled again.
        largeTextSize = activity.getResources().getDimension(R.dimen.size_18);
        smallTextSize = activity.getResources().getDimension(R.dimen.size_12);
    }

    /**
     * Shows one player's markers for a match: goal count, entry minute, up to two card minutes,
     * and exit minute or red card. Every marker layout is set explicitly, so a recycled row keeps
     * nothing from its previous item.
     */
    private void bindPlayerEvents(ViewHolder holder, GameEvent item) {

        holder.hitIcon.setVisibility(View.GONE);

        Integer time = item.getEndTime();  // In
        Integer duration = item.getWeight(); // Out

        // A positive start time is shown as a goal count such as "x2". It also forces the entry
        // time to 0 when it was null, so a scorer with no recorded entry still gets the "played"
        // layout with the arrow-up icon.
        if(item.getStartTime() > 0 ) {
            holder.playerGoalsLayout.setVisibility(View.VISIBLE);
            holder.playerGoalsText.setText("x" + item.getStartTime());
            if(time == null) time = 0;
        } else {
            holder.playerGoalsLayout.setVisibility(View.GONE);
            holder.playerGoalsText.setText("");
        }

        // A null entry time after that adjustment means the player did not take part. Only the
        // "not played" text is shown, and the card layouts are hidden here and again below.
        if(time == null) {
            holder.notPlayedText.setVisibility(View.VISIBLE);
            holder.playerInLayout.setVisibility(View.GONE);
            holder.playerCard1Layout.setVisibility(View.GONE);
            holder.playerCard2Layout.setVisibility(View.GONE);
            holder.playerOutLayout.setVisibility(View.GONE);
        } else {
            holder.notPlayedText.setVisibility(View.GONE);
            holder.playerInLayout.setVisibility(View.VISIBLE);

            // An entry time of 0 shows the arrow-up icon alone. Any other value shows its absolute
            // value with an apostrophe, e.g. -34 gives "34'", next to the equal-position icon.
            if(time == 0) {
                // Arrow up
                holder.playerInText.setVisibility(View.GONE);
                holder.playerInText.setText("");
                holder.playerInIcon.setImageResource(R.drawable.ic_posicion_sube);

            } else {
                holder.playerInText.setVisibility(View.VISIBLE);
                holder.playerInText.setText(Math.abs(time) + "'");
                holder.playerInIcon.setImageResource(R.drawable.ic_posicion_igual);
            }

            // A null exit time hides the exit layout. A non-negative value shows the down icon; a
            // negative value shows the red-card icon. Either way the text is the absolute minute,
            // e.g. -78 gives "78'" with the red card.
            if(duration == null) {
                holder.playerOutLayout.setVisibility(View.GONE);

            } else {

                holder.playerOutLayout.setVisibility(View.VISIBLE);

                if (duration >= 0) {

                    holder.playerOutIcon.setImageResource(R.drawable.ic_posicion_baja);

                } else {
                    // Red card
                    holder.playerOutIcon.setImageResource(R.drawable.ic_card_participate_red);
                }

                holder.playerOutText.setText(Math.abs(duration) + "'");
            }
        }

        // Card minutes come from getPositions. Both card layouts are hidden first so an empty or
        // null list shows no cards.
        ArrayList<Integer> positions = item.getPositions(); // Cards

        holder.playerCard1Layout.setVisibility(View.GONE);
        holder.playerCard2Layout.setVisibility(View.GONE);

        if(positions != null) {

            for (int i=0; i<positions.size(); i++) {

                LinearLayout lineout = holder.playerCard1Layout;
                TextView view = holder.playerCard1Text;

                // The first entry fills card 1 and every later entry overwrites card 2, so only
                // the last one shows there. For example, [23, 60, 85] shows "23'" and "85'".
                if(i > 0) {
                    lineout = holder.playerCard2Layout;
                    view = holder.playerCard2Text;
                }

                lineout.setVisibility(View.VISIBLE);
                view.setText(positions.get(i) + "'");
            }
        }
    }

    /**
     * Builds one scorer row. With self false the highlight follows mine; with self true it is
     * inverted. setLocal always receives mine. The only caller in this adapter passes false.
     */
    private LineupPlayerView createLineupPlayer(boolean mine, boolean self) {

        LineupPlayerView view = new LineupPlayerView(activity);
        view.setLayoutParams(new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if(self == false) {
            view.setImPlayer(mine);
        } else {
            view.setImPlayer(!mine);
        }

        view.setLocal(mine);

        return view;
    }

    /**
     * Hides both flag icons on the current holder and then shows only the one passed in, so a row
     * never displays a left and a right flag together.
     */
    private void setFlag(String code, String name, ImageView icon) {

        holder.flagIcon.setVisibility(View.GONE);
        holder.flagRightIcon.setVisibility(View.GONE);

        // A result of -1 means no icon was found. The target is set INVISIBLE rather than GONE, so
        // it keeps its space in the layout.
        int resource = IconResources.getLeagueIcon(code, name);

        if(resource == -1) {
            icon.setVisibility(ImageView.INVISIBLE);
        } else {
            icon.setVisibility(ImageView.VISIBLE);
            icon.setImageResource(resource);
        }
    }

    /**
     * Syncs a layout's LineupPlayerView children with the entries of a JSON scorer array. Children
     * are added until there are at least as many as entries but are never removed, and any child
     * beyond the array length is hidden so a shorter list reuses the same views.
     */
    private void fillScorers(LinearLayout layout, JSONArray master, boolean won, boolean mine) {

        int masterSize = master.length();

        while(layout.getChildCount() < masterSize) {
            LineupPlayerView view = createLineupPlayer(mine, false);
            layout.addView(view);
        }

        // The visitor side is mirrored horizontally with scaleX -1, while the local side keeps
        // normal orientation.
        if (mine == true) {
            layout.setScaleX(1);
        } else {
            layout.setScaleX(-1);
        }

        // The loop above guarantees at least masterSize children, so this equals the child count
        // and every child is visited.
        int layoutSize = Math.max(masterSize, layout.getChildCount());

        for (int i=0; i<layoutSize; i++) {

            LineupPlayerView current = (LineupPlayerView) layout.getChildAt(i);

            if (i < masterSize) {
                try {
                    JSONObject player = master.getJSONObject(i);
                    // The value is read but not kept, so an entry without playerID throws and that
                    // child is left exactly as it was.
                    player.getString("playerID");
                    String playerName = player.getString("playerName");

                    int playerShirt;
                    // Each value has a fallback key: playerShirt falls back to number, and minute
                    // falls back to time. If both keys of a pair are missing, the JSONException
                    // skips the whole entry.
                    try {
                        playerShirt = player.getInt("playerShirt");
                    } catch (JSONException e) {
                        playerShirt = player.getInt("number");
                    }

                    int minute;
                    try {
                        minute = player.getInt("minute");
                    } catch (JSONException e) {
                        minute = player.getInt("time");
                    }

                    // ownGoal flips the highlight, the same way createLineupPlayer does, so an own
                    // goal is shown against the team that conceded it.
                    boolean self = player.getBoolean("ownGoal");

                    current.setPlayer(playerName);

                    // A shirt number of 0 or below is passed on as 0.
                    if(playerShirt > 0) {
                        current.setNumber(playerShirt);
                    } else {
                        current.setNumber(0);
                    }

                    current.setMinute(minute);
                    current.setSearchedTeam(won);
                    if(self == false) {
                        current.setImPlayer(mine);
                    } else {
                        current.setImPlayer(!mine);
                    }
                    current.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                }
            } else {
                current.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides which side belongs to this team by comparing item.getDuration() with teamId. For
     * example, with teamId 7 and getDuration() 7, the local scorers get won=true and the visitors
     * won=false; with any other value the flags are swapped.
     */
    private void bindScorers(ViewHolder holder, GameEvent item) {

        holder.scorersLayout.setVisibility(View.VISIBLE);

        boolean mine = false;

        if(item.getDuration() == teamId) {
            mine = true;
        }

        fillScorers(holder.localScorersLayout, item.getLocalEvents(), mine, true);

        fillScorers(holder.visitorScorersLayout, item.getRemoteEvents(), !mine, false);
    }

    /**
     * Opens the lineups screen, passing the item's JSON sections as strings. Extras are added in
     * order inside one try, so a missing key drops that extra and all later ones, but the screen
     * is still started with whatever was added before the failure.
     */
    private void openLineups(GameEvent item) {

        Intent intent = new Intent(activity, MatchLineupsActivity.class);

        try {
            JSONObject json = item.getJson();
            intent.putExtra("lineups", json.getJSONObject("lineups").toString());
            intent.putExtra("substitutions", json.getJSONArray("substitutions").toString());
            intent.putExtra("cards", json.getJSONArray("cards").toString());
            intent.putExtra("goals", json.getJSONArray("goals").toString());

            // When getFinished() is true this team is sent as local and the JSON team as visitor;
            // otherwise the roles are reversed.
            if(item.getFinished()) {
                intent.putExtra("localID", teamId);
                intent.putExtra("localName", teamName);
                intent.putExtra("visitorID", json.getInt("teamID"));
                intent.putExtra("visitorName", json.getString("teamName"));
            } else {
                intent.putExtra("localID", json.getInt("teamID"));
                intent.putExtra("localName", json.getString("teamName"));
                intent.putExtra("visitorID", teamId);
                intent.putExtra("visitorName", teamName);
            }

            // "ended" is optional and is caught on its own, so its absence does not stop the
            // minute from being added.
            try {
                intent.putExtra("ended", json.getBoolean("ended"));
            } catch (JSONException e) {
            }

            intent.putExtra("minute", json.getString("minute"));

        } catch (JSONException e) {

        }

        activity.startActivity(intent);
    }

    /**
     * A single listener instance is shared by every row whose hit icon should open the win/lose
     * popup; it plays a click sound first.
     */
    private View.OnClickListener winLoseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SoundPlayer.playSound(activity, R.raw.boton_tipo_1);

            Intent intent = new Intent(activity, WinLosePopupActivity.class);
            activity.startActivity(intent);
        }
    };

    /**
     * Builds the popup text from the count in getPriority() and a singular or plural string chosen
     * by mode. For example, priority 3 in mode 1 gives "3 " followed by the plural "not played"
     * text. A null priority shows nothing.
     */
    private void showNotPlayedPopup(GameEvent item) {

        if (item.getPriority() == null) return;

        String text = item.getPriority() + " ";


        if(mode == 1) {
            if(item.getPriority() == 1) {
                text += activity.getString(R.string.matches_popup_text_not_played_singular);
            } else {
                text += activity.getString(R.string.matches_popup_text_not_played);
            }
        } else {
            if(item.getPriority() == 1) {
                text += activity.getString(R.string.matches_popup_text_not_scored_singular);
            } else {
                text += activity.getString(R.string.matches_popup_text_not_scored);
            }
        }

        Intent popup = new Intent(activity, ConfirmLightBluePopupActivity.class);
        // ONLY_ACCEPT is sent as true together with the composed text.
        popup.putExtra("ONLY_ACCEPT", true);
        popup.putExtra("text", text);

        activity.startActivity(popup);
    }

    /**
     * Read during binding, so a new mode takes effect on the next getView call.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }

    @Override
    public int getCount() {

        // The count is read from the list on each call, so it reflects any change the caller has
        // made to that list.
        return matches.size();
    }

    @Override
    public Object getItem(int position) {
        return matches.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The item is fetched before any view work, so an out-of-range position throws from the
        // list.
        final GameEvent item = matches.get(position);

        // First use of this row: inflate it, look up every child once, and store the holder as the
        // tag so later binds of the same view skip findViewById.
        if(convertView == null) {

            holder = new ViewHolder();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the root's layout params come from the list when the
            // row is attached, and from the explicit params set below when a row is collapsed or
            // restored.
            convertView = inflater.inflate(R.layout.item_matches_team, null);
            holder.minuteText = (TextView) convertView.findViewById(R.id.tvMinute);
            holder.gifBox = (GifView) convertView.findViewById(R.id.gifBox);
            holder.localScoreLayout = (RelativeLayout) convertView.findViewById(R.id.rlLocalScore);
            holder.visitorScoreLayout = (RelativeLayout) convertView.findViewById(R.id.rlVisitorScore);
            holder.localScoreText = (TextView) convertView.findViewById(R.id.tvLocalScore);
            holder.visitorScoreText = (TextView) convertView.findViewById(R.id.tvVisitorScore);

            holder.matchLayout = (RelativeLayout) convertView.findViewById(R.id.rlMatch);
            holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.rlDate);
            holder.playersLayout = (RelativeLayout) convertView.findViewById(R.id.rlPlayers);
            holder.rankingLayout = (RelativeLayout) convertView.findViewById(R.id.lyItemRanking);
            holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.lyContent);
            holder.scorersLayout = (LinearLayout) convertView.findViewById(R.id.lyScorers);
            holder.playerStatsLayout = (LinearLayout) convertView.findViewById(R.id.lyPlayerStats);

            holder.groupedLayout = (RelativeLayout) convertView.findViewById(R.id.rlGroupedMatches);
            holder.groupedText = (TextView) convertView.findViewById(R.id.tvGroupedMatches);

            holder.localScorersLayout = (LinearLayout) convertView.findViewById(R.id.lyScorersLocal);
            holder.visitorScorersLayout = (LinearLayout) convertView.findViewById(R.id.lyScorersVisitor);

            holder.separatorLayout = (RelativeLayout) convertView.findViewById(R.id.rlSeparator);
            holder.onGoingText = (TextView) convertView.findViewById(R.id.tvOnGoing);

            holder.localNameText = (TextView) convertView.findViewById(R.id.tvLocalName);
            holder.visitorNameText = (TextView) convertView.findViewById(R.id.tvVisitorName);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
            holder.hourText = (TextView) convertView.findViewById(R.id.tvHour);
            holder.hitIcon = (ImageView) convertView.findViewById(R.id.imHit);
            holder.flagIcon = (ImageView) convertView.findViewById(R.id.imFlag);
            holder.flagRightIcon = (ImageView) convertView.findViewById(R.id.imFlagRight);
            holder.clickIcon = (ImageView) convertView.findViewById(R.id.imClick);
            holder.clickLayout = (RelativeLayout) convertView.findViewById(R.id.rlClick);

            holder.playerGoalsLayout = (LinearLayout) convertView.findViewById(R.id.lyPlayerGoals);
            holder.playerGoalsText = (TextView) convertView.findViewById(R.id.tvPlayerGoals);

            holder.playerInLayout = (LinearLayout) convertView.findViewById(R.id.lyPlayerIn);
            holder.playerCard1Layout = (LinearLayout) convertView.findViewById(R.id.lyPlayerCard1);
            holder.playerCard2Layout = (LinearLayout) convertView.findViewById(R.id.lyPlayerCard2);
            holder.playerOutLayout = (LinearLayout) convertView.findViewById(R.id.lyPlayerOut);

            holder.playerInText = (TextView) convertView.findViewById(R.id.tvPlayerIn);
            holder.playerCard1Text = (TextView) convertView.findViewById(R.id.tvPlayerCard1);
            holder.playerCard2Text = (TextView) convertView.findViewById(R.id.tvPlayerCard2);
            holder.playerOutText = (TextView) convertView.findViewById(R.id.tvPlayerOut);

            holder.playerInIcon = (ImageView) convertView.findViewById(R.id.imPlayerIn);
            holder.playerOutIcon = (ImageView) convertView.findViewById(R.id.imPlayerOut);

            holder.notPlayedText = (TextView) convertView.findViewById(R.id.tvPlayerNotPlayed);

            // Starts every per-player marker hidden; bindPlayerEvents shows the ones that apply.
            holder.notPlayedText.setVisibility(View.GONE);
            holder.playerInLayout.setVisibility(View.GONE);
            holder.playerCard1Layout.setVisibility(View.GONE);
            holder.playerCard2Layout.setVisibility(View.GONE);
            holder.playerOutLayout.setVisibility(View.GONE);

            // The exact class name is compared, so subclasses of MatchesUserActivity do not match.
            // In that activity each new row starts its gif animation and hides the click area.
            if (activity.getClass().getName().equals(MatchesUserActivity.class.getName())) {
                holder.gifBox.setGifImageDrawableId(R.drawable.spinning_orange_box);
                holder.gifBox.play(activity);

                holder.clickLayout.setVisibility(View.GONE);

            } else {
                holder.clickLayout.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);

        } else {
            // A recycled row brings back the holder cached at inflation, and the shared holder
            // field is pointed at it.
            holder = (ViewHolder) convertView.getTag();
        }

        // Reset on every bind because only the grouped player branch shows it again.
        holder.playerGoalsLayout.setVisibility(View.GONE);

        if (convertView.getVisibility() == View.GONE) {
            convertView.setVisibility(View.VISIBLE);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Collapses the row into a clickable count only when grouped mode is on and the priority
        // is a positive number. Separator and match content, scorers, stats and the left flag are
        // all hidden.
        if (grouped == true && item.getPriority() != null && item.getPriority() > 0) {
            holder.groupedText.setText(Integer.toString(item.getPriority()));
            holder.groupedLayout.setVisibility(View.VISIBLE);
            holder.contentLayout.setVisibility(View.GONE);

            holder.separatorLayout.setVisibility(View.GONE);
            holder.scorersLayout.setVisibility(View.GONE);
            holder.playerStatsLayout.setVisibility(View.GONE);

            holder.flagIcon.setVisibility(View.GONE);

            // A new listener is attached on each bind so that it captures the item now in this row
            // rather than the item from a previous bind.
            holder.groupedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.playSound(activity, R.raw.btn_generico);
                    showNotPlayedPopup(item);
                }
            });

        } else {

            holder.groupedLayout.setVisibility(View.GONE);
            holder.contentLayout.setVisibility(View.VISIBLE);

            // An item with neither a title nor a local name is drawn as a separator, whose text
            // depends on getActive().
            if (item.getTitle() == null && item.getKind() == null) {  // Separator row
                holder.flagIcon.setVisibility(View.GONE);
                holder.flagIcon.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.GONE);
                holder.separatorLayout.setVisibility(View.VISIBLE);

                if(item.getActive()) {
                    holder.onGoingText.setText(R.string.matches_result_separator_ongoing);
                } else {
                    holder.onGoingText.setText(R.string.matches_result_separator_ended);
                }

            } else {

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.separatorLayout.setVisibility(View.GONE);

                // An empty or null value hides only the date text. The date layout is shown when
                // there is a date but is never hidden here.
                final String date = item.getSubtype();

                if(date == null || date.equals("")) {
                    holder.dateText.setVisibility(View.GONE);
                } else {
                    holder.dateText.setVisibility(View.VISIBLE);
                    holder.dateLayout.setVisibility(View.VISIBLE);
                    holder.dateText.setText(date);
                }

                holder.hourText.setText(item.getTag());

                holder.localNameText.setText(item.getKind());
                holder.visitorNameText.setText(item.getCategory());

                // Both scores must be 0 or more to be shown. Otherwise the score boxes become
                // INVISIBLE, keeping their space, and the gif box takes their place. For example,
                // 2 and -1 shows no score.
                if(item.getOrder() >= 0 && item.getSlot() >= 0) {
                    holder.localScoreText.setText(Integer.toString(item.getOrder()));
                    holder.visitorScoreText.setText(Integer.toString(item.getSlot()));
                    holder.localScoreLayout.setVisibility(View.VISIBLE);
                    holder.visitorScoreLayout.setVisibility(View.VISIBLE);
                    holder.gifBox.setVisibility(View.GONE);
                } else {
                    holder.localScoreLayout.setVisibility(View.INVISIBLE);
                    holder.visitorScoreLayout.setVisibility(View.INVISIBLE);
                    holder.gifBox.setVisibility(View.VISIBLE);
                }

                // Exact class match, so only LocalEvent itself takes this branch. It uses the
                // right-hand flag, hides the minute, hit and click icons, and removes any content
                // click listener left from a recycled row.
                if (item.getClass().getName().equals(LocalEvent.class.getName())) {

                    setFlag(item.getHeader(), item.getNote(), holder.flagRightIcon);
                    holder.hitIcon.setVisibility(View.GONE);
                    holder.minuteText.setVisibility(View.GONE);
                    holder.minuteText.setText("");
                    holder.clickIcon.setVisibility(View.GONE);

                    holder.contentLayout.setOnClickListener(null);
                    // The gif opens the follower-tokens screen only when the host is exactly
                    // MatchesUserActivity, sending that user's id and nick, the event venue and
                    // the global token count. Request code 52 identifies the result when it comes
                    // back.
                    holder.gifBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(activity, FollowerTokensActivity.class);
                            Activity tmpActivity = activity;

                            if(tmpActivity!= null && tmpActivity.getClass().getName().equals(MatchesUserActivity.class.getName())) {

                                MatchesUserActivity act = (MatchesUserActivity) activity;

                                intent.putExtra("userID", act.getMatchesUserId());
                                intent.putExtra("nick", act.getUserNick());
                                intent.putExtra("porraID", ((LocalEvent) item).getVenue());
                                intent.putExtra("followerTokens", MainActivity.followerTokens);

                                activity.startActivityForResult(intent, 52);
                            }
                        }
                    });


                } else {

                    // For a scheduled event the hit icon has no click action. A cancelled event
                    // shows the ended icon; otherwise the label is shown as the minute.
                    if (item.getClass().getName().equals(ScheduledEvent.class.getName())) {

                        holder.hitIcon.setOnClickListener(null);

                        ScheduledEvent event = (ScheduledEvent) item;

                        if (event.getCancelled()) {

                            holder.hitIcon.setImageResource(R.drawable.ic_match_ended);
                            holder.hitIcon.setVisibility(View.VISIBLE);
                            holder.minuteText.setVisibility(View.GONE);
                            holder.minuteText.setText("");

                        } else {

                            final String minute = event.getLabel();

                            // A label containing an apostrophe, for example "67'", uses the large
                            // size; any other label uses the small size. The size is set on every
                            // bind, so a recycled row never keeps the previous item's size.
                            if (minute.contains("'")) {
                                holder.minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
                            } else {
                                holder.minuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
                            }

                            holder.minuteText.setText(minute);
                            holder.minuteText.setVisibility(View.VISIBLE);
                            holder.hitIcon.setVisibility(View.GONE);
                        }

                    } else {

                        // All other item classes get the win/lose popup on the hit icon. Mode 1
                        // may replace or remove it below, and the grouped branch leaves it on an
                        // icon that bindPlayerEvents hides.
                        holder.hitIcon.setOnClickListener(winLoseClickListener);
                        holder.minuteText.setVisibility(View.GONE);
                        holder.minuteText.setText("");

                        if (grouped == false) {
                            holder.playerGoalsLayout.setVisibility(View.GONE);
                            holder.hitIcon.setVisibility(View.VISIBLE);

                            if (mode == 1) {

                                // The lineup button is usable only when lineups.local is a
                                // non-empty array. Any missing key counts as no lineup, and the
                                // icon is then made INVISIBLE with no listener.
                                boolean hasLineup;

                                try {
                                    JSONObject json = item.getJson();
                                    json = json.getJSONObject("lineups");
                                    JSONArray local = json.getJSONArray("local");
                                    hasLineup = local.length() > 0;

                                } catch (JSONException e) {
                                    hasLineup = false;
                                }

                                if(hasLineup == false) {
                                    holder.hitIcon.setOnClickListener(null);
                                    holder.hitIcon.setVisibility(View.INVISIBLE);

                                } else {
                                    holder.hitIcon.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openLineups(item);
                                        }
                                    });
                                }
                                holder.hitIcon.setImageResource(R.drawable.button_style_timeline_play);

                            } else {

                                // Stage -1 shows the lost icon, 1 the won icon, and any other
                                // value the default icon.
                                int hit = item.getStage();

                                switch (hit) {
                                    case -1: {
                                        holder.hitIcon.setImageResource(R.drawable.ic_escenario_ficha_duel_lost);
                                        break;
                                    }
                                    case 1: {
                                        holder.hitIcon.setImageResource(R.drawable.ic_escenario_ficha_duel_won);
                                        break;
                                    }
                                    default: {
                                        holder.hitIcon.setImageResource(R.drawable.nivel1);
                                    }
                                }
                            }

                        } else {
                            bindPlayerEvents(holder, item);
                        }
                    }

                    // Non-local rows use the left flag; setFlag hides the right one.
                    setFlag(item.getHeader(), item.getNote(), holder.flagIcon);
                    holder.clickIcon.setVisibility(View.VISIBLE);

                    Activity tmpActivity = activity;

                    // Both looping animations are reloaded and restarted on every bind: the click
                    // icon grows and shrinks, and the minute text blinks.
                    if (tmpActivity != null) {
                        Animation clickAnim = AnimationUtils.loadAnimation(tmpActivity, R.anim.button_grow_repeat);
                        clickAnim.setInterpolator(new LinearInterpolator());
                        clickAnim.setStartTime(2000);
                        holder.clickIcon.startAnimation(clickAnim);

                        Animation blinkAnim = AnimationUtils.loadAnimation(activity, R.anim.button_alpha_switch);
                        blinkAnim.setInterpolator(new LinearInterpolator());
                        blinkAnim.setStartTime(2000);
                        holder.minuteText.startAnimation(blinkAnim);
                    }

                    // Clicks play a sound and then dispatch by exact host class. The team screen
                    // opens details for any item, while the results screen opens them only for a
                    // ScheduledEvent and also receives the clicked view.
                    holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Activity tmpActivity = activity;

                            if (tmpActivity == null) return;

                            SoundPlayer.playSound(tmpActivity, R.raw.boton_tipo_2);

                            if (activity.getClass().getName().equals(MatchesTeamActivity.class.getName())) {
                                ((MatchesTeamActivity) activity).openMatchDetails(item);

                            } else if (activity.getClass().getName().equals(MatchesResultsActivity.class.getName()) &&
                                    item.getClass().getName().equals(ScheduledEvent.class.getName())) {
                                ((MatchesResultsActivity) activity).openMatchDetails((ScheduledEvent) item, v);
                            }
                        }
                    });
                }

                // A locked row is collapsed to 1 px tall and hidden. The bind restores a recycled view
                // found GONE before any kind of row is drawn, so unlocked views never get their
                // layout params reset otherwise.
                if (item.getLocked()) {
                    // A 1-pixel height is used instead of zero, and the next bind of this view
                    // undoes both settings through the GONE check at the top of getView.
                    convertView.setVisibility(View.GONE);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                }
            }

            // This block runs for separator rows as well, since it sits outside the separator
            // check. In mode 1 without grouping every such row fills the scorer lists; grouped
            // rows show player stats instead.
            if(grouped == false) {
                if(mode != 1) {
                    holder.scorersLayout.setVisibility(View.GONE);
                } else {
                    bindScorers(holder, item);
                }
            } else {
                holder.playerStatsLayout.setVisibility(View.VISIBLE);
                holder.scorersLayout.setVisibility(View.GONE);
            }
        }

        // Every bind replays the appear animation, including binds of recycled rows while the list
        // scrolls.
        Animation growAnim = AnimationUtils.loadAnimation(activity, R.anim.appear_grow);

        if(growAnim != null) {
            convertView.startAnimation(growAnim);
        }

        return convertView;
    }

    /**
     * Read by bindScorers and openLineups during binding and clicks, so it must be set before rows
     * depend on the team side.
     */
    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    /**
     * Only read when the lineups screen is opened, as the name of this team's side.
     */
    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /**
     * Caches a row's child views once per inflation. The same instance is reused through the view
     * tag for every item later bound to that row.
     */
    public static class ViewHolder {

        public RelativeLayout dateLayout;
        public RelativeLayout matchLayout;

        public LinearLayout playerGoalsLayout;
        public LinearLayout playerInLayout;
        public LinearLayout playerCard1Layout;
        public LinearLayout playerCard2Layout;
        public LinearLayout playerOutLayout;

        public TextView playerGoalsText;
        public TextView notPlayedText;
        public TextView playerInText;
        public TextView playerCard1Text;
        public TextView playerCard2Text;
        public TextView playerOutText;

        public ImageView playerInIcon;
        public ImageView playerOutIcon;

        public TextView minuteText;
        public GifView gifBox;
        public RelativeLayout localScoreLayout;
        public RelativeLayout visitorScoreLayout;
        public TextView localScoreText;
        public TextView visitorScoreText;

        public TextView localNameText;
        public TextView visitorNameText;
        public TextView dateText;
        public TextView hourText;
        public ImageView clickIcon;
        public RelativeLayout clickLayout;
        public ImageView hitIcon;
        public ImageView flagIcon;
        public ImageView flagRightIcon;

        public TextView onGoingText;
        public RelativeLayout separatorLayout;

        public RelativeLayout groupedLayout;
        public TextView groupedText;

        public LinearLayout playerStatsLayout;
        public LinearLayout scorersLayout;
        public LinearLayout localScorersLayout;
        public LinearLayout visitorScorersLayout;

        public LinearLayout contentLayout;
        public RelativeLayout rankingLayout;
        public RelativeLayout playersLayout;
    }
}
