/*
 * Lets the user pick a score for a local and a visitor team with up and down arrows, shows each
 * team's league rank from cached standings, and opens a team screen when a team name or rank is
 * tapped. The host supplies arguments first, then calls setTeams, setMaxScores and showScores;
 * setTeams stores the team ids that the ranking parse later matches against. Arrow taps only
 * change the shown numbers and clear acceptPending. submitScore, reached from the accept button or
 * acceptScore, forwards both numbers to a ParticipateActivity host when parentType is 0. Scores
 * exist only as the text of two TextViews and are parsed back to int on each change.
 */
package app.matches;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbetec.R;
import com.zalbetec.activities.matches.MatchesTeamActivity;
import com.zalbetec.activities.participate.ParticipateActivity;
import com.zalbetec.utilities.customlayouts.BaseFragment;

import app.db.AppDatabase;
import app.util.CodeLabel;
import app.util.FlashAnimator;
import app.util.IconResources;
import app.util.ProgressColorizer;
import app.util.SoundPlayer;
import app.util.TeamNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is bound in onCreateView, so the public methods that touch views without null
 * checks expect the view to exist already.
 */
public class ScoreFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout localRankingLayout;
    private RelativeLayout visitorRankingLayout;
    private RelativeLayout visitorRankCircle, localRankCircle;
    private ImageView localRankingBg, visitorRankingBg;
    private ImageView localRankingFlag, visitorRankingFlag;
    private TextView localRankingText, visitorRankingText;

    /**
     * Null until onCreateView reads the arguments; setTeams replaces them, and applyTeamRank
     * compares standings ids against them.
     */
    private Integer localTeamId, visitorTeamId;
    private TextView localScoreText, localScoreNumber;
    private TextView visitantScoreText, visitantScoreNumber;
    private Button localUpButton, localDownButton;
    private Button visantUpButton, visitantDownButton;
    private LinearLayout visitorArrowsLayout, localArrowsLayout;
    private RelativeLayout localScoreLayout;
    private RelativeLayout visitorScoreLayout;
    private RelativeLayout acceptScoreButton;
    /**
     * Read from the "PARENT" argument. A value of 0 lets submitScore notify ParticipateActivity; a
     * value of 3 hides the accept button and preloads names and scores from the arguments.
     */
    private int parentType;
    /**
     * Any arrow tap sets acceptPending to false; accept and acceptScore set it back to true, and
     * it is passed along with each submitted score. halfTime, set by the host, makes an over-limit
     * tap show a toast and keeps showScores from running the rank and arrow animations.
     */
    private boolean acceptPending = true, halfTime = false;
    /**
     * Upper bound for each score, checked by the up arrows; setMaxScores replaces both.
     */
    private int localMaxScore = 12;
    private int visitantMaxScore = 12;
    /**
     * Id of the league whose standings are shown. showLeagueRanking sets it, and it is sent to the
     * team screen as a string.
     */
    private int leagueId = 0;

    //Team names
    private String localTeamName;
    private String visitorTeamName;

    /**
     * Tapping a team name opens that team without the rank level extra.
     */
    private View.OnClickListener localScoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openTeamScreen(true, false);
        }
    };

    private View.OnClickListener visitorScoreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openTeamScreen(false, false);
        }
    };

    /**
     * Rank taps act only while the ranking is shown. The local side plays the sound only then,
     * while the visitor side below plays it on every tap.
     */
    private View.OnClickListener localRankClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (localRankingLayout.getVisibility() == View.VISIBLE) {
                SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
                openTeamScreen(true, true);
            }
        }
    };

    private View.OnClickListener visitorRankClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
            if (visitorRankingLayout.getVisibility() == View.VISIBLE) {
                openTeamScreen(false, true);
            }
        }
    };

    private boolean rankPending = false;

    /**
     * Set by showScores and cleared 800 ms later by animateScoreIn, the length of the score slide.
     */
    private boolean animating = false;

    /**
     * League 16 hides both rank circles and skips the standings. Any other id shows the circles
     * and fills the rankings from the JSON cached under "league_standings". A missing cache entry
     * or unparsable JSON leaves the rankings as they were.
     */
    private void showLeagueRanking(int l) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        // Stored before parsing because parseLeagues matches leagues against this field.
        leagueId = l;
        if (l == Integer.parseInt("16")) {
            visitorRankCircle.setVisibility(View.GONE);
            localRankCircle.setVisibility(View.GONE);
        } else {
            visitorRankCircle.setVisibility(View.VISIBLE);
            localRankCircle.setVisibility(View.VISIBLE);
            AppDatabase db = new AppDatabase(a);
            CodeLabel type = db.getCall("league_standings");
            if (type != null) {
                String cachedLeagues = type.getLabel();
                if (cachedLeagues != null) {
                    try {
                        JSONObject json = new JSONObject(cachedLeagues);
                        parseLeagues(a, json);
                    } catch (JSONException ignored) {}
                }
            }
        }
    }

    /**
     * Both rankings start invisible and both flags gone, so a rank appears only after
     * applyTeamRank finds the team. On each side, the flag and the circle share one listener.
     */
    private void bindRankingViews(View result) {
        visitorRankCircle = result.findViewById(R.id.rlRankCircleVisitor);
        localRankCircle = result.findViewById(R.id.rlRankCircleLocal);
        localRankingBg = result.findViewById(R.id.imLocalRankingBg);
        visitorRankingBg = result.findViewById(R.id.imVisitorRankingBg);
        localRankingFlag = result.findViewById(R.id.imRankingFlagLocal);
        localRankingText = result.findViewById(R.id.tvRankingLocal);
        visitorRankingFlag = result.findViewById(R.id.imRankingFlagVisitor);
        visitorRankingText = result.findViewById(R.id.tvRankingVisitor);
        localRankingLayout = result.findViewById(R.id.rlRankingLocal);
        visitorRankingLayout = result.findViewById(R.id.rlRankingVisitor);
        localRankingLayout.setVisibility(View.INVISIBLE);
        visitorRankingLayout.setVisibility(View.INVISIBLE);
        localRankingFlag.setVisibility(View.GONE);
        visitorRankingFlag.setVisibility(View.GONE);
        localRankingFlag.setOnClickListener(localRankClickListener);
        localRankCircle.setOnClickListener(localRankClickListener);
        visitorRankingFlag.setOnClickListener(visitorRankClickListener);
        visitorRankCircle.setOnClickListener(visitorRankClickListener);
    }

    /**
     * Expects {"leagues":[{"leagueID":..,"groups":[{"teams":[..]}]}]}, and passes every team of
     * every group of each matching league to applyTeamRank. Hiding both layouts first means a team
     * absent from the standings shows no rank.
     */
    private void parseLeagues(Activity a, JSONObject json) {
        if (a == null) {
            return;
        }
        localRankingLayout.setVisibility(View.INVISIBLE);
        visitorRankingLayout.setVisibility(View.INVISIBLE);
        String lid = Integer.toString(leagueId);
        try {
            JSONArray leagues = json.getJSONArray("leagues");
            int countLeagues = leagues.length();
            for (int i = 0; i < countLeagues; i++) {
                // A malformed league is skipped without stopping the loop; a missing "leagues"
                // array ends the parse with both rankings hidden.
                try {
                    JSONObject league = leagues.getJSONObject(i);
                    if (lid.equals(league.getString("leagueID"))) {
                        JSONArray groups = league.getJSONArray("groups");
                        int countGroups = groups.length();
                        for (int j = 0; j < countGroups; j++) {
                            JSONArray teams = groups.getJSONObject(j).getJSONArray("teams");
                            int countTeams = teams.length();
                            for (int h = 0; h < countTeams; h++) {
                                applyTeamRank(a, teams.getJSONObject(h));
                            }
                        }
                    }
                } catch (JSONException ignored) {}
            }
        } catch (JSONException ignored) {}
    }

    /**
     * rank is zero-based: a team with rank 0 shows "1" and colours its background for position 1.
     * A team whose id equals both localTeamId and visitorTeamId updates both sides. A missing or
     * non-numeric teamID or rank leaves the team unapplied.
     */
    private void applyTeamRank(Activity a, JSONObject team) {
        try {
            Integer teamId = Integer.parseInt(team.getString("teamID"));
            int rank = team.getInt("rank");
            if (teamId.equals(localTeamId)) {
                localRankingLayout.setVisibility(View.VISIBLE);
                localRankingText.setText(Integer.toString(rank + 1));
                ProgressColorizer.applyProgressFilter(rank + 1, localRankingBg);
                // The league id is passed as both arguments to getLeagueIconPush.
                localRankingFlag.setImageResource(IconResources.getLeagueIconPush(Integer.toString(leagueId), Integer.toString(leagueId)));
            }
            if (teamId.equals(visitorTeamId)) {
                visitorRankingLayout.setVisibility(View.VISIBLE);
                visitorRankingText.setText(Integer.toString(rank + 1));
                ProgressColorizer.applyProgressFilter(rank + 1, visitorRankingBg);
                visitorRankingFlag.setImageResource(IconResources.getLeagueIconPush(Integer.toString(leagueId), Integer.toString(leagueId)));
            }
        } catch (Exception ignored) {}
    }

    /**
     * isLocal picks which team's id and name go into the intent. isRank picks the view to flash:
     * the rank background with border drawables, or the name text with a yellow tint. Rank taps
     * also add "level" 3. The flash helper returns a delay in milliseconds, which is the wait
     * before the activity starts.
     */
    private void openTeamScreen(boolean isLocal, boolean isRank) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        View v;
        Intent i = new Intent(a, MatchesTeamActivity.class);
        if (isLocal) {
            v = isRank ? localRankingBg : localScoreText;
            i.putExtra("teamID", localTeamId);
            i.putExtra("team", localTeamName);
        } else {
            v = isRank ? visitorRankingBg : visitantScoreText;
            i.putExtra("teamID", visitorTeamId);
            i.putExtra("team", visitorTeamName);
        }
        i.putExtra("leagueID", Integer.toString(leagueId));
        if (isRank) {
            i.putExtra("level", 3);
        }
        int flashTimes = isRank ?
                FlashAnimator.flashImage(a, v, 500, 3, R.drawable.nivel_white_border, R.drawable.nivel_black_border, true)
                : FlashAnimator.flashTinted(a, v, 500, 3, R.color.yellow, R.drawable.button_style_team_white_bg, true);
        // The team opens once the flash ends, unless the user has left the screen by then.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isAdded()) {
                    startActivity(i);
                }
            }
        }, flashTimes);
    }

    /**
     * Each arrow grows vertically from 0 to full height with a slight overshoot. Up arrows pivot
     * on their bottom edge and down arrows on their top edge, so each pair opens outward from the
     * gap between them. One Animation object drives both buttons of each kind.
     */
    private void animateArrowsIn() {
        Animation growAnimation = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1.0f);
        growAnimation.setDuration(800);
        OvershootInterpolator interpolator = new OvershootInterpolator(.55f);
        growAnimation.setInterpolator(interpolator);
        Animation growAnimation2 = new ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0f);
        growAnimation2.setDuration(800);
        OvershootInterpolator interpolator2 = new OvershootInterpolator(.55f);
        growAnimation2.setInterpolator(interpolator2);
        localUpButton.startAnimation(growAnimation);
        visantUpButton.startAnimation(growAnimation);
        localDownButton.startAnimation(growAnimation2);
        visitantDownButton.startAnimation(growAnimation2);
        // Visibility is set after the animations start, undoing the INVISIBLE set by
        // animateArrowsOut.
        localUpButton.setVisibility(View.VISIBLE);
        localDownButton.setVisibility(View.VISIBLE);
        visitantDownButton.setVisibility(View.VISIBLE);
        visantUpButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both hints are made visible, and each gets its own copy of the same pulsing animation
     * resource with a linear interpolator.
     */
    private void startClickHints(View v) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        ImageView localHint = v.findViewById(R.id.imClickLocal);
        ImageView visitorHint = v.findViewById(R.id.imClickVisitor);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(0xff000000,
                PorterDuff.Mode.MULTIPLY);

        localHint.setVisibility(View.VISIBLE);
        Animation pulse = AnimationUtils.loadAnimation(a,
                R.anim.button_grow_repeat_delay_center_infinite);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.setStartTime(2000);
        localHint.startAnimation(pulse);

        visitorHint.setVisibility(View.VISIBLE);
        Animation pulse2 = AnimationUtils.loadAnimation(a,
                R.anim.button_grow_repeat_delay_center_infinite);
        pulse2.setInterpolator(new LinearInterpolator());
        pulse2.setStartTime(2000);
        visitorHint.startAnimation(pulse2);
    }

    /**
     * Pops the accept button in from zero size around its centre after a 400 ms offset.
     */
    private void animateRankIn() {
        Animation shakeAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        shakeAnimation.setDuration(800);
        shakeAnimation.setStartOffset(400);
        OvershootInterpolator interpolator = new OvershootInterpolator(.85f);
        shakeAnimation.setInterpolator(interpolator);
        acceptScoreButton.startAnimation(shakeAnimation);
    }

    /**
     * Uses the same timing as animateRankIn. Only rankings already made visible by applyTeamRank
     * are animated, so a team with no rank stays hidden. Both layouts share one Animation.
     */
    private void animateRankCircles() {
        Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        anim.setDuration(800);
        anim.setStartOffset(400);
        OvershootInterpolator interpolator = new OvershootInterpolator(.85f);
        anim.setInterpolator(interpolator);
        if (localRankingLayout.getVisibility() == View.VISIBLE) {
            localRankingLayout.startAnimation(anim);
        }
        if (visitorRankingLayout.getVisibility() == View.VISIBLE) {
            visitorRankingLayout.startAnimation(anim);
        }
    }

    /**
     * The local score slides in from one parent width to the left, and the visitor score from one
     * width to the right, both over 800 ms. The posted runnable clears animating when both slides
     * end.
     */
    private void animateScoreIn() {
        Animation shakeAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        OvershootInterpolator interpolator = new OvershootInterpolator(.55f);
        shakeAnimation.setInterpolator(interpolator);
        shakeAnimation.setDuration(800);

        Animation shakeAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        OvershootInterpolator interpolator2 = new OvershootInterpolator(.55f);
        shakeAnimation2.setInterpolator(interpolator2);
        shakeAnimation2.setDuration(800);

        localScoreLayout.startAnimation(shakeAnimation2);
        visitorScoreLayout.startAnimation(shakeAnimation);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                animating = false;
            }
        }, 800);
    }

    /**
     * Slides both arrow columns down by one parent height and hides the buttons at once. After 800
     * ms, the length of the slide, animateArrowsIn grows them back, while the rank circles animate
     * in the meantime.
     */
    private void animateArrowsOut() {
        Animation shakeAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_SELF, 0);
        OvershootInterpolator interpolator2 = new OvershootInterpolator(.55f);
        shakeAnimation2.setInterpolator(interpolator2);
        shakeAnimation2.setDuration(800);

        localArrowsLayout.startAnimation(shakeAnimation2);
        visitorArrowsLayout.startAnimation(shakeAnimation2);
        localUpButton.setVisibility(View.INVISIBLE);
        localDownButton.setVisibility(View.INVISIBLE);
        visitantDownButton.setVisibility(View.INVISIBLE);
        visantUpButton.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                animateArrowsIn();
            }
        }, 800);

        animateRankCircles();
    }

    /**
     * Turns off child and padding clipping on v, if it is a ViewGroup, and on each ancestor, so
     * animated arrows can draw outside their layouts. The walk ends at the first view without a
     * parent, and that view is left unchanged. Called from onCreateView on an arrow layout, it
     * covers the layout and its ancestors up to, but not including, the inflated root, which is
     * not yet attached.
     */
    public void disableClipping(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
            ((ViewGroup) v).setClipToPadding(false);
        }

        if (v.getParent() instanceof View) {
            disableClipping((View) v.getParent());
        }
    }

    /**
     * Returns both scores to "0", disables both down arrows and clears the shown and stored team
     * names; ids, up arrows and limits are untouched. Each view is null-checked, so this can run
     * before onCreateView.
     */
    public void reset() {
        localTeamName = visitorTeamName = "";
        if (localDownButton != null) {
            localDownButton.setEnabled(false);
        }
        if (visitantDownButton != null) {
            visitantDownButton.setEnabled(false);
        }
        if (localScoreNumber != null) {
            localScoreNumber.setText("0");
        }
        if (visitantScoreNumber != null) {
            visitantScoreNumber.setText("0");
        }
        if (localScoreText != null) {
            localScoreText.setText("");
        }
        if (visitantScoreText != null) {
            visitantScoreText.setText("");
        }
    }

    public void setHalfTime(boolean halfTime) {
        this.halfTime = halfTime;
    }

    /**
     * Lowering a maximum clamps a score already above it down to the new limit, and a score
     * clamped to 0 has its down arrow disabled, as a tap down to 0 leaves it. When both limits
     * are 0 and real time is allowed, the activity is told directly of a 0-0 score, since no arrow
     * can change it. The class-name check keeps the cast to ParticipateActivity from failing under
     * any other host.
     */
    public void setMaxScores(int local, int visitant, boolean allowRealTime) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        localMaxScore = local;
        visitantMaxScore = visitant;
        // Using >= also rewrites a score equal to the limit, so the down arrow follows the limit.
        // Lowering the local limit from 12 to 3 with a score of 5 shows "3" with the arrow
        // enabled, and a limit of 0 over a score of 0 disables it.
        if (Integer.valueOf(localScoreNumber.getText().toString()) >= localMaxScore) {
            localScoreNumber.setText(Integer.toString(localMaxScore));
            localDownButton.setEnabled(localMaxScore > 0);
        }
        if (Integer.valueOf(visitantScoreNumber.getText().toString()) >= visitantMaxScore) {
            visitantScoreNumber.setText(Integer.toString(visitantMaxScore));
            visitantDownButton.setEnabled(visitantMaxScore > 0);
        }
        if (localMaxScore == 0 && visitantMaxScore == 0 && allowRealTime &&
                a.getClass().getName().equals(ParticipateActivity.class.getName())) {
            ((ParticipateActivity) a).onScoreChanged("0", "0", allowRealTime, halfTime, false);
        }
    }

    /**
     * Team id 2527 takes its name from a string resource, other ids from TeamNames. The ids are
     * stored before showLeagueRanking runs, since applyTeamRank matches standings against them.
     */
    public void setTeams(String localTeam, String visitorTeam, int localId, int visitorId, int lid) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        if (localId == 2527) {
            localTeamName = a.getString(R.string._2527_participate);
        } else {
            localTeamName = TeamNames.getTeamName(a, localTeam, localId);
        }
        if (visitorId == 2527) {
            visitorTeamName = a.getString(R.string._2527_participate);
        } else {
            visitorTeamName = TeamNames.getTeamName(a, visitorTeam, visitorId);
        }
        localTeamId = localId;
        visitorTeamId = visitorId;
        // The name text is set in a runnable posted to the view's handler, so it runs after the
        // work already queued on that thread.
        if (localScoreText != null) {
            localScoreText.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    localScoreText.setText(localTeamName);
                }
            });
        }
        if (visitantScoreText != null) {
            visitantScoreText.getHandler().post(new Runnable() {

                @Override
                public void run() {
                    visitantScoreText.setText(visitorTeamName);
                }
            });
        }

        showLeagueRanking(lid);
    }

    /**
     * Marks the fragment as animating and slides both scores in. With animTransition outside half
     * time, it also pops the accept button, cycles the arrows and animates the rank circles.
     */
    public void showScores(boolean animTransition) {
        animating = true;
        animateScoreIn();
        if (animTransition && !halfTime) {
            animateRankIn();
            animateArrowsOut();
        }
    }

    /**
     * Only a parentType of 0 reports. The score strings are sent as shown, together with
     * acceptPending, halfTime and the important flag.
     */
    public void submitScore(boolean important) {
        if (parentType == 0) {
            ((ParticipateActivity) getActivity()).onScoreChanged(localScoreNumber.getText().toString(), visitantScoreNumber.getText().toString(), acceptPending, halfTime, important);
        }
    }

    /**
     * Forces the submitted score to count as accepted even after arrow taps cleared acceptPending.
     */
    public void acceptScore(boolean important) {
        acceptPending = true;
        submitScore(important);
    }

    /**
     * Any tap first clears acceptPending, so only the accept button submits an accepted score.
     * Arrow taps change the text, enable the opposite arrow and reveal the accept button if it was
     * gone, without submitting.
     */
    @Override
    public void onClick(View v) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        acceptPending = false;
        if(v.getId() == acceptScoreButton.getId()) {
            acceptPending = true;
            SoundPlayer.playSound(getActivity(), R.raw.btn_ok);
            submitScore(false);
        } else {
            SoundPlayer.playSound(getActivity(), R.raw.btn_generico);
            if (v.getId() == localUpButton.getId()) {
                int num = Integer.valueOf(localScoreNumber.getText().toString());
                // The up arrow stays enabled at the limit, and this check stops it. With a limit
                // of 12 and a score of 12 the tap does nothing, and it shows a toast only at half
                // time.
                if (num >= localMaxScore) {
                    if (halfTime) {
                        Toast.makeText(a, R.string.error_half_time_score_cant_exceed, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                localScoreNumber.setText(String.valueOf(num+1));
                localDownButton.setEnabled(true);
                if (acceptScoreButton.getVisibility() == View.GONE) {
                    acceptScoreButton.setVisibility(View.VISIBLE);
                }
            } else if (v.getId() == localDownButton.getId()) {
                // No lower bound is checked here. The down arrow is disabled when a tap reaches 0,
                // as when a score of 1 becomes "0".
                int num = Integer.valueOf(localScoreNumber.getText().toString());
                localScoreNumber.setText(String.valueOf(num-1));
                localUpButton.setEnabled(true);
                if (num - 1 == 0) {
                    localDownButton.setEnabled(false);
                }
                if (acceptScoreButton.getVisibility() == View.GONE) {
                    acceptScoreButton.setVisibility(View.VISIBLE);
                }
            } else if (v.getId() == visantUpButton.getId()) {
                int num = Integer.valueOf(visitantScoreNumber.getText().toString());
                if (num >= visitantMaxScore) {
                    if (halfTime) {
                        Toast.makeText(a, R.string.error_half_time_score_cant_exceed, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                visitantScoreNumber.setText(String.valueOf(num+1));
                visitantDownButton.setEnabled(true);
                if (acceptScoreButton.getVisibility() == View.GONE) {
                    acceptScoreButton.setVisibility(View.VISIBLE);
                }
            } else if (v.getId() == visitantDownButton.getId()) {
                int num = Integer.valueOf(visitantScoreNumber.getText().toString());
                visitantScoreNumber.setText(String.valueOf(num-1));
                visantUpButton.setEnabled(true);
                if (num - 1 == 0) {
                    visitantDownButton.setEnabled(false);
                }
                if (acceptScoreButton.getVisibility() == View.GONE) {
                    acceptScoreButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Arguments are required. "PARENT" sets parentType, and for parentType 3, "localTeam",
     * "visitantTeam", "localScore" and "visitorScore" preload the names and scores. Forced dark
     * mode is switched off on Android 10 and later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater
                .inflate(R.layout.fragment_score, container, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result.setForceDarkAllowed(false);
        }
        // Without an activity, the bare layout is returned and no field is bound.
        Activity a = getActivity();
        if (a == null) {
            return result;
        }
        parentType = getArguments().getInt("PARENT");

        startClickHints(result);

        bindRankingViews(result);
        acceptScoreButton = result.findViewById(R.id.btnAcceptScore);
        localUpButton = result.findViewById(R.id.btnLocalUp);
        localDownButton = result.findViewById(R.id.btnLocalDown);
        visantUpButton = result.findViewById(R.id.btnVisitantUp);
        visitantDownButton = result.findViewById(R.id.btnVisitantDown);
        localArrowsLayout = result.findViewById(R.id.lyArrowsLocal);
        visitorArrowsLayout = result.findViewById(R.id.lyArrowsVisitor);
        localScoreLayout = result.findViewById(R.id.rlScoreLocal);
        visitorScoreLayout = result.findViewById(R.id.rlScoreVisitor);
        localScoreText = result.findViewById(R.id.tvScoreLocal);
        localScoreNumber = result.findViewById(R.id.npScoreLocal);
        visitantScoreText = result.findViewById(R.id.tvScoreVisitant);
        visitantScoreNumber = result.findViewById(R.id.npScoreVisitant);
        // Clipping is disabled so the arrow slide and overshoot are not cut off at the layout
        // edges.
        disableClipping(localArrowsLayout);
        disableClipping(visitorArrowsLayout);

        localScoreText.setOnClickListener(localScoreClickListener);
        visitantScoreText.setOnClickListener(visitorScoreClickListener);
        localUpButton.setOnClickListener(this);
        localDownButton.setOnClickListener(this);
        visantUpButton.setOnClickListener(this);
        visitantDownButton.setOnClickListener(this);
        acceptScoreButton.setOnClickListener(this);
        localDownButton.setEnabled(false);
        visitantDownButton.setEnabled(false);
        localScoreNumber.setText("0");
        visitantScoreNumber.setText("0");
        // Bundle.getInt gives 0 for an absent key, so when the keys are missing both ids become 0
        // rather than staying null.
        localTeamId = visitorTeamId = null;
        try {
            localTeamId = getArguments().getInt("localID");
            visitorTeamId = getArguments().getInt("visitorID");
        } catch (Exception ignored) {}
        // Here the accept button starts hidden until an arrow tap reveals it. Each down arrow is
        // enabled only for a preloaded score above 0.
        if (parentType == 3) {
            acceptScoreButton.setVisibility(View.GONE);
            if (localTeamId == 2527) {
                localTeamName = a.getString(R.string._2527_participate);
            } else {
                localTeamName = TeamNames.getTeamName(getActivity(), getArguments().getString("localTeam"), localTeamId);
            }
            if (visitorTeamId == 2527) {
                visitorTeamName = a.getString(R.string._2527_participate);
            } else {
                visitorTeamName = TeamNames.getTeamName(getActivity(), getArguments().getString("visitantTeam"), visitorTeamId);
            }
            localScoreText.setText(localTeamName);
            visitantScoreText.setText(visitorTeamName);
            int localScore = getArguments().getInt("localScore");
            localScoreNumber.setText(Integer.toString(localScore));
            if (localScore > 0) {
                localDownButton.setEnabled(true);
            }
            int visitorScore = getArguments().getInt("visitorScore");
            visitantScoreNumber.setText(Integer.toString(visitorScore));
            if (visitorScore > 0) {
                visitantDownButton.setEnabled(true);
            }
        }

        return result;
    }
}
