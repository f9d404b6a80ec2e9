/*
 * Lets the user put a match's goals in scoring order by tapping scorer rows, which fill numbered
 * order slots one by one. setScorers turns each source player into one tappable row per goal, with
 * rows whose isInjured() is true counted as home goals and all others as away goals, plus one row
 * per team name. rebuildOrderItems builds one empty slot per full-time goal, followed by half-time
 * and full-time marker rows. Each tap copies the scorer into the next slot, animates a copy of the
 * row, then re-checks which scorers may still be tapped. Once the picked counts match the
 * full-time score, the OK button hands the ordered squad keys to the host activity.
 */
package app.matches;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.activities.popup.ParticipantPopupChangeActivity;
import com.zalbetec.utilities.customlayouts.BaseFragment;
import com.zalbetec.utilities.customlayouts.ListViewHelper;

import app.adapter.ScorerAdapter;
import app.adapter.ScorerOrderAdapter;
import app.anim.AnimationHelper;
import app.model.MatchPlayer;
import app.util.SoundPlayer;
import app.util.TeamNames;

import java.util.ArrayList;

import org.json.JSONArray;

public class ScorersOrderFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Full-time and half-time goals per team, set by setFullTimeScore and setHalfTimeScore;
     * together they decide how many slots exist and which team may be tapped next.
     */
    private int fullHomeGoals = 0;

    private int fullAwayGoals = 0;

    private int halfHomeGoals = 0;

    private int halfAwayGoals = 0;

    private String homeName;
    private String awayName;

    /**
     * Number of home and away goals already placed in order; their sum is the index of the next
     * empty slot.
     */
    private int selectedHome = 0;

    private int selectedAway = 0;

    private RelativeLayout okButton;

    private RelativeLayout resetButton;

    /**
     * Root layout of the fragment; temporary row copies are added here so they can be drawn on top
     * of both lists while they move.
     */
    private RelativeLayout animationLayer;

    private ScorerAdapter scorersAdapter;

    private ScorerOrderAdapter orderAdapter;

    private ListView scorersList;

    private ListView orderList;

    private JSONArray order;

    private MatchPlayer fullTimeItem;

    private MatchPlayer halfTimeItem;

    /**
     * Rows shown in the scorer list (one per goal plus two team rows), and rows shown in the order
     * list (empty slots plus two marker rows); both adapters hold these same list objects.
     */
    private ArrayList<MatchPlayer> scorersItems;

    private ArrayList<MatchPlayer> orderItems;

    /**
     * The list last passed to setScorers, kept so that resetSelection can rebuild the scorer rows
     * from it.
     */
    private ArrayList<MatchPlayer> sourceScorers;

    private int homeIndex;

    private int awayIndex;

    /**
     * Set while a row copy is moving, so taps are ignored until the delayed refresh has run.
     */
    private boolean inAnimation = false;

    /**
     * Slots are numbered from 1, so index 0 becomes slot 1; they start inactive until a scorer is
     * copied into them.
     */
    private void addEmptySlot(int index) {
        final MatchPlayer item = new MatchPlayer("", 0, "");
        item.setScored(index + 1);
        item.setActive(false);
        this.orderItems.add(item);
    }

    /**
     * Returns how long the caller should wait before refreshing the lists, or 0 when there is no
     * activity or either row is not on screen, so the refresh then runs at once.
     */
    private int animateToOrder(int scorerIndex, int orderIndex, final MatchPlayer item) {

        Activity activity = getActivity();
        if (activity == null){
            return 0;
        }

        int animationDuration = 250;

        final View scorerView = ListViewHelper.getChildAtPosition(scorerIndex, this.scorersList);
        final View viewDest = ListViewHelper.getChildAtPosition(orderIndex, this.orderList);
        if (scorerView == null || viewDest == null) {
            return 0;
        }
        final View row = createScorerView(activity, scorerIndex, item);
        this.scorersAdapter.notifyDataSetChanged();

        // All positions are window coordinates, so the row and the list rows can be compared even
        // though they sit in different parents.
        int[] location = new int[2];

        int[] locationStartTemp = new int[2];
        scorerView.getLocationInWindow(locationStartTemp);

        int[] locationDestTemp = new int[2];
        viewDest.getLocationInWindow(locationDestTemp);

        int locationStartIni = locationStartTemp[0];
        int locationStartFin = locationStartTemp[1];

        int locationEndIni = locationDestTemp[0];
        int locationEndFin = locationDestTemp[1];

        this.animationLayer.addView(row);

        RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(scorerView.getWidth(), scorerView.getHeight());
        lParam.topMargin = 0;
        row.setLayoutParams(lParam);

        // The copy is measured after being added to the layer; subtracting its own position from
        // the scorer row's position gives the offset that places it exactly over the tapped row.
        row.getLocationInWindow(location);

        float moveX = locationStartIni - location[0];
        float moveY = locationStartFin - location[1];

        row.setX(moveX);
        row.setY(moveY);

        // The copy slides one of its own widths to the right and vertically by the gap between the
        // two rows; for example, a scorer at y=300 and a slot at y=120 gives a move of -180
        // pixels.
        final TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.ABSOLUTE,
                locationEndFin - locationStartFin);

        anim.setDuration(animationDuration);
        row.startAnimation(anim);

        // The listener is attached right after start, which still works because animation
        // callbacks are delivered on later frames; on end the copy is hidden and removed from the
        // layer.
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                row.setVisibility(View.GONE);
                ScorersOrderFragment.this.animationLayer.removeView(row);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return animationDuration;
    }

    /**
     * Valid only when every goal of the full-time score has a scorer; with a 2-1 score,
     * selectedHome must be 2 and selectedAway 1.
     */
    private boolean updateOkButton() {
        boolean valid = selectedHome == fullHomeGoals && selectedAway == fullAwayGoals;
        if (valid) {
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
        return valid;
    }

    /**
     * Builds a detached view that looks like a scorer row, used only as the moving copy in
     * animateToOrder.
     */
    private View createScorerView(Activity activity, int position, MatchPlayer item) {

        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.item_scorer_list, null);

        View rlTeam = v.findViewById(R.id.rlTeam);
        rlTeam.setVisibility(View.GONE);

        View rlPlayer = v.findViewById(R.id.rlPlayer);
        rlPlayer.setVisibility(View.VISIBLE);

        View lyHash = v.findViewById(R.id.lyHash);
        TextView tvName = v.findViewById(R.id.tvName);
        TextView tvNumber = v.findViewById(R.id.tvNumber);

        boolean local = item.isInjured();
        if (local) {
            tvName.setBackgroundResource(R.drawable.ic_ficha_nombre_rojo);
            lyHash.setBackgroundResource(R.drawable.nivel3);
        } else {
            tvName.setBackgroundResource(R.drawable.ic_ficha_nombre_azul);
            lyHash.setBackgroundResource(R.drawable.nivel4);
        }
        // A name longer than 14 characters with four words becomes its second and third words; a
        // long single word stays unchanged.
        String name = item.getSlotKey();
        // Long names are shortened to the second (and third) word
        if (name.length() > 14) {
            String[] parts = name.trim().split("\\s+");
            if (parts.length > 1) {
                name = parts[1];
                if (parts.length > 2) {
                    name += " " + parts[2];
                }
            }
        }
        tvName.setText(name);
        int rating = item.getRating();
        // A negative rating is shown as a dash.
        if (rating >= 0) {
            tvNumber.setText(Integer.toString(rating));
        } else {
            tvNumber.setText("-");
        }

        return v;
    }

    /**
     * Keeps the slot order and skips rows whose squad key is null or empty, such as unfilled slots
     * and marker rows.
     */
    private JSONArray buildScorersJson() {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < orderItems.size(); i++) {
            MatchPlayer player = orderItems.get(i);
            if (player.getSquadKey() != null && !player.getSquadKey().equals("")) {
                jsonArray.put(player.getSquadKey());
            }
        }
        return jsonArray;
    }

    /**
     * The host is matched by its exact class name, so only those two activity classes receive the
     * result; the false flag separates this manual submission from the automatic one in
     * sendOrderIfValid.
     */
    private boolean submitSelection() {
        Activity activity = getActivity();
        if (activity != null) {
            if (activity.getClass().getName().equals(ParticipateActivity.class.getName())) {
                ((ParticipateActivity) activity).onPlayersLoaded(buildScorersJson(), false);
            } else if (activity.getClass().getName().equals(ParticipantPopupChangeActivity.class.getName())) {
                ((ParticipantPopupChangeActivity) activity).checkScorersUnchanged(buildScorersJson(), false);
            }
        }
        return true;
    }

    /**
     * Decides which scorer rows can be tapped from how many goals each team has placed so far.
     */
    private void refreshScorerStates() {

        // While half-time goals are still unassigned, the half-time score limits each team
        boolean halfTime = selectedHome < halfHomeGoals || selectedAway < halfAwayGoals;

        // With a half-time score of 1-0 and a full-time score of 2-1, nothing is picked yet, so
        // halfTime is true and only home rows are active. After one home pick, halfTime is false
        // and both teams are still below full time, so rows of both teams become active.
        boolean localPending = false;
        if (halfTime && selectedHome < halfHomeGoals ||
                !halfTime && selectedHome < fullHomeGoals ) {
            localPending = true;
        }
        boolean substitutedPending = false;
        if (halfTime && selectedAway < halfAwayGoals ||
                !halfTime && selectedAway < fullAwayGoals ) {
            substitutedPending = true;
        }
        int length = scorersItems.size();
        for (int i = 0; i < length; i++) {
            MatchPlayer item = scorersItems.get(i);
            // Rows already placed (sentOff) stay inactive; the remaining rows follow their team's
            // pending flag.
            if (item.isActive() || !item.isSentOff()) {
                item.setActive(localPending && item.isInjured() || substitutedPending && !item.isInjured());
            } else {
                item.setActive(false);
            }
        }
        this.scorersAdapter.notifyDataSetChanged();

        updateOkButton();
    }

    /**
     * Tapping an active scorer fills the next slot, updates the counters and marker flags, then
     * waits for the animation before refreshing.
     */
    private void setScorerClickListener() {
        this.scorersList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Activity activity = getActivity();
                if (activity == null || inAnimation) {
                    return;
                }
                MatchPlayer item = scorersItems.get(position);
                // Rows reporting isUnknownPlayer are ignored without any message; other inactive
                // rows show a short toast.
                if (item.isUnknownPlayer()) {
                    return;
                }
                if (!item.isActive()) {
                    Toast.makeText(activity, "No puedes añadir a este goleador ahora", Toast.LENGTH_SHORT).show();
                    return;
                }
                inAnimation = true;

                // Slots fill in tap order; after one home and one away pick, the next tap fills
                // index 2.
                int orderIndex = ScorersOrderFragment.this.selectedHome + ScorersOrderFragment.this.selectedAway;
                MatchPlayer orderItem = orderItems.get(orderIndex);
                orderItem.setActive(true);
                orderItem.setInjured(item.isInjured());
                orderItem.setSlotKey(item.getSlotKey());
                orderItem.setNote(item.getNote());
                orderItem.setRating(item.getRating());
                orderItem.setSquadKey(item.getSquadKey());

                // The marker rows are flagged once a team reaches its half-time count, and again
                // when it reaches its full-time count.
                if (item.isInjured()) {
                    selectedHome++;
                    if (selectedHome >= halfHomeGoals) {
                        halfTimeItem.setStarter(true);
                        if (selectedHome >= fullHomeGoals) {
                            fullTimeItem.setStarter(true);
                        }
                    }
                } else {
                    selectedAway++;
                    if (selectedAway >= halfAwayGoals) {
                        halfTimeItem.setSubstituted(true);
                        if (selectedAway >= fullAwayGoals) {
                            fullTimeItem.setSubstituted(true);
                        }
                    }
                }

                // Marking the row sentOff keeps refreshScorerStates from making it active again.
                item.setActive(false);
                item.setSentOff(true);

                int animationDuration = animateToOrder(position, orderIndex, orderItem);
                // The refresh runs after the animation so the lists do not redraw under the moving
                // copy.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshScorerStates();
                        orderAdapter.notifyDataSetChanged();
                        inAnimation = false;
                    }
                }, animationDuration);
            }
        });
    }

    /**
     * Clears the order list and fills it with fullHome+fullAway empty slots, then the half-time
     * and full-time marker rows; a team with zero goals in a period starts with its flag already
     * set.
     */
    private void rebuildOrderItems() {

        this.orderItems.clear();

        int halfGoalsNumber = halfHomeGoals + halfAwayGoals;
        int fullGoalsNumber = fullHomeGoals + fullAwayGoals;

        for (int i = 0; i < halfGoalsNumber; i++) {
            addEmptySlot(i);
        }

        for (int i = halfGoalsNumber; i < fullGoalsNumber; i++) {
            addEmptySlot(i);
        }

        halfTimeItem = new MatchPlayer(getString(R.string.selectScoreHalf) + "-" + this.halfHomeGoals + "-" + this.halfAwayGoals);

        halfTimeItem.setStarter(halfHomeGoals == 0);
        halfTimeItem.setSubstituted(halfAwayGoals == 0);

        fullTimeItem = new MatchPlayer(getString(R.string.selectScore) + "-" + this.fullHomeGoals + "-" + this.fullAwayGoals);

        fullTimeItem.setStarter(fullHomeGoals == 0);
        fullTimeItem.setSubstituted(fullAwayGoals == 0);

        this.orderItems.add(halfTimeItem);
        this.orderItems.add(fullTimeItem);

        this.orderAdapter.notifyDataSetChanged();
    }

    /**
     * Scores of 0-0, 1-0 and 0-1 leave only one possible order, so the result is sent at once with
     * the automatic flag set to true.
     */
    public void sendOrderIfValid() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (fullHomeGoals <= 1 && fullAwayGoals == 0 || fullHomeGoals == 0 && fullAwayGoals <= 1) {
            if (activity.getClass().getName().equals(ParticipateActivity.class.getName())) {
                ((ParticipateActivity) activity).onPlayersLoaded(buildScorersJson(), true);
            } else if (activity.getClass().getName().equals(ParticipantPopupChangeActivity.class.getName())) {
                ((ParticipantPopupChangeActivity) activity).checkScorersUnchanged(buildScorersJson(), true);
            }
        }
    }

    public boolean hasNoGoals() {
        return fullHomeGoals == 0 && fullAwayGoals == 0;
    }

    public boolean isOrderValid() {
        return (fullHomeGoals <= 1 && fullAwayGoals == 0) || (fullHomeGoals == 0 && fullAwayGoals <= 1);
    }

    /**
     * Resets counters and empties both lists but does not notify the adapters; callers such as
     * setScorers rebuild and refresh afterwards.
     */
    public void clearSelection() {
        selectedHome = 0;
        selectedAway = 0;
        if (scorersItems != null) {
            scorersItems.clear();
        }
        if (orderItems != null) {
            orderItems.clear();
        }
    }

    /**
     * Both buttons play the same click sound before acting.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == okButton.getId()) {
            SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
            submitSelection();
        } else if (id == resetButton.getId()) {
            SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
            resetSelection();
        }
    }

    /**
     * A changed full-time score drops all picks and may send a one-goal-or-less result straight
     * away; an unchanged score keeps the current picks.
     */
    public void setFullTimeScore(int homeGoals, int awayGoals) {
        boolean same = this.fullHomeGoals == homeGoals && this.fullAwayGoals == awayGoals;
        this.fullHomeGoals = homeGoals;
        this.fullAwayGoals = awayGoals;
        if (!same) {
            clearSelection();
            sendOrderIfValid();
        }
    }

    /**
     * A changed half-time score drops all picks and rebuilds the slots for the new totals.
     */
    public void setHalfTimeScore(int homeGoals, int awayGoals) {
        boolean same = this.halfHomeGoals == homeGoals && this.halfAwayGoals == awayGoals;
        this.halfHomeGoals = homeGoals;
        this.halfAwayGoals = awayGoals;
        if (!same) {
            clearSelection();
            rebuildOrderItems();
        }
    }

    /**
     * A null list only clears the current picks. Passing the same players again, compared by squad
     * key in order, returns early and keeps the picks. Otherwise each source player is copied once
     * per goal, home rows are placed before away rows, and the two team rows are added last.
     */
    public void setScorers(ArrayList<MatchPlayer> items, boolean forLocalTeam) {
        if (items == null) {
            clearSelection();
            return;
        }
        if (sourceScorers != null && items.size() == sourceScorers.size()) {
            boolean same = true;
            int size = items.size();
            for (int i = 0; same && i < size; i++) {
                // Each source player must have a non-null squad key here, since equals is called
                // on it.
                same = items.get(i).getSquadKey().equals(sourceScorers.get(i).getSquadKey());
            }
            if (same && (size == 0 || size == scorersItems.size())) {
                return;
            }
        }
        clearSelection();

        this.sourceScorers = items;
        this.scorersItems.clear();

        int count = items.size();

        ArrayList<MatchPlayer> localScorers = new ArrayList<>();
        ArrayList<MatchPlayer> awayScorers = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            MatchPlayer origin = items.get(i);
            for (int j = 0; j < origin.getGoalCount(); j++) {
                MatchPlayer item = new MatchPlayer(origin);
                item.setActive(true);
                item.setSentOff(false);
                if (item.isInjured()) {
                    localScorers.add(item);
                } else {
                    awayScorers.add(item);
                }
            }
        }

        if (localScorers.size() > 0) {
            scorersItems.addAll(localScorers);
        }
        if (awayScorers.size() > 0) {
            scorersItems.addAll(awayScorers);
        }

        // The team rows use the names stored by setTeamNames, so that call must come first.
        MatchPlayer teamItem = new MatchPlayer(homeName);
        teamItem.setInjured(true);
        scorersItems.add(teamItem);

        teamItem = new MatchPlayer(awayName);
        teamItem.setInjured(false);
        scorersItems.add(teamItem);

        refreshScorerStates();

        rebuildOrderItems();
    }

    /**
     * Creates both item lists and adapters; setScorers, rebuildOrderItems and clearSelection work
     * on these lists, so they must run after this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scorers_order,
                container, false);

        this.animationLayer = (RelativeLayout) view.findViewById(R.id.fgScorersOrder);
        this.resetButton = (RelativeLayout) view.findViewById(R.id.btnReset);
        this.scorersList = (ListView) view.findViewById(R.id.lvScorers);
        this.orderList = (ListView) view.findViewById(R.id.lvOrder);

        this.scorersItems = new ArrayList<MatchPlayer>();
        this.orderItems = new ArrayList<MatchPlayer>();

        this.scorersAdapter = new ScorerAdapter(getActivity(), this.scorersItems);
        this.orderAdapter = new ScorerOrderAdapter(getActivity(), this.orderItems);

        this.scorersList.setAdapter(this.scorersAdapter);
        this.orderList.setAdapter(this.orderAdapter);

        AnimationHelper.setUpList(this.scorersList);
        AnimationHelper.setUpList(this.orderList);

        setScorerClickListener();

        // The OK button stays hidden until updateOkButton finds every goal placed.
        okButton = (RelativeLayout) view.findViewById(R.id.btnOk);
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(this);

        resetButton.setOnClickListener(this);

        return view;
    }

    public void setOrder(JSONArray order) {
        this.order = order;
    }

    /**
     * Resolves display names through TeamNames for the team rows created in setScorers.
     */
    public void setTeamNames(String sHomeTeam, String sAwayTeam, int homeTeamSlotId, int awayTeamSlotId, Integer halfScore) {
        this.homeIndex = homeTeamSlotId;
        this.awayIndex = awayTeamSlotId;
        this.homeName = TeamNames.getDisplayName(getActivity(), sHomeTeam, homeTeamSlotId);
        this.awayName = TeamNames.getDisplayName(getActivity(), sAwayTeam, awayTeamSlotId);
    }

    /**
     * Hides OK, rebuilds empty slots, then rebuilds scorer rows from the stored source list.
     */
    public void resetSelection() {
        this.okButton.setVisibility(View.GONE);
        rebuildOrderItems();
        setScorers(sourceScorers, true);
    }
}
