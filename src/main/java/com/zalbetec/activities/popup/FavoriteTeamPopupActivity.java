/*
 * Shows a popup that blocks the back button, where the user picks a favorite team from one of
 * several league rosters and may enter a referral code. onCreate reads the stored language to
 * choose the starting flag button, label and league. setupTeamList then creates the shared list
 * and adapter and loads that league. Flag clicks swap the selected button and call selectLeague,
 * which builds each league's list once from paired resource arrays and caches it by league code.
 * onTeamSelected acts only on its first call and passes the team's sort key to a delayed runnable,
 * while the accept button either closes the popup or posts the referral code to the server.
 */
package com.zalbetec.activities.popup;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.TeamListAdapter;
import app.model.RankedItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.zalbetec.R;
import app.db.AppDatabase;
import app.util.SoundPlayer;
import app.util.AppServices;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;
import app.limits.AppUrls;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Popup activity that lets the user select his/her favorite team.
 */
public class FavoriteTeamPopupActivity extends ImmersiveAppActivity implements View.OnClickListener {
    private Button spanishButton;
    private Button englishButton;
    private Button frenchButton;
    private Button mlsButton;
    private Button nwslButton;
    /**
     * Tracks whichever flag button is currently marked selected, so the next flag click can
     * unselect it before selecting the new one.
     */
    private Button selectedFlagButton;
    private TextView leagueLabel;
    /**
     * League code for the starting roster, read from the stored language in onCreate and passed to
     * selectLeague by setupTeamList.
     */
    private String languageCode;

    private ListView teamListView;
    /**
     * The single list object handed to the adapter; selectLeague empties and refills this same
     * object instead of replacing it.
     */
    private ArrayList<RankedItem> teams;
    /**
     * Rosters already built, keyed by league code, so a league's resource arrays are read again
     * only if its cached list is missing or empty.
     */
    private HashMap<String, ArrayList<RankedItem>> teamsByLeague;
    /**
     * Null until the first selectLeague call, so the initial load from setupTeamList is never
     * skipped by the same-league check.
     */
    private String currentLeague;
    private TeamListAdapter teamAdapter;

    RelativeLayout teamSelectionLayout;
    private RelativeLayout acceptButton;
    LinearLayout referralLayout;
    private EditText referralInput;

    boolean referralNeeded = false;
    /**
     * Set by the first onTeamSelected call; once true, later team taps do nothing.
     */
    boolean referralSent = false;

    String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_team_popup);

        teamSelectionLayout = (RelativeLayout) findViewById(R.id.rlTeamSelectionLayout);
        acceptButton = (RelativeLayout) findViewById(R.id.btnAccept);
        referralLayout = (LinearLayout) findViewById(R.id.lyReferral);
        referralInput = (EditText) findViewById(R.id.etReferral);

        // The popup opens on the team picker with the referral entry hidden.
        teamSelectionLayout.setVisibility(View.VISIBLE);
        referralLayout.setVisibility(View.GONE);

        spanishButton = (Button) findViewById(R.id.btnTeamFlagSp);
        englishButton = (Button) findViewById(R.id.btnTeamFlagEn);
        frenchButton = (Button) findViewById(R.id.btnTeamFlagFr);
        mlsButton = (Button) findViewById(R.id.btnTeamFlagMLS);
        // The MLS and NWSL flags start hidden, so their click branches only run if something later
        // makes them visible.
        mlsButton.setVisibility(View.GONE);
        nwslButton = (Button) findViewById(R.id.btnTeamFlagNWSL);
        nwslButton.setVisibility(View.GONE);

        leagueLabel = (TextView) findViewById(R.id.tvLeagueSelected);

        // Set up the click listeners
        spanishButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);
        frenchButton.setOnClickListener(this);
        mlsButton.setOnClickListener(this);
        nwslButton.setOnClickListener(this);

        languageCode = "fr";
        // The stored language picks the starting league: es maps to the Spanish flag, en to the
        // English flag, and fr or any other code to the French flag.
        languageCode = (new AppDatabase(getApplicationContext())).getLanguage();
        switch (languageCode) {
            case "es":
                selectedFlagButton = spanishButton;
                leagueLabel.setText(R.string.leagues_names_bbva);
                break;

            case "en":
                selectedFlagButton = englishButton;
                leagueLabel.setText(R.string.leagues_names_premier);
                break;

            case "fr":
            default:
                selectedFlagButton = frenchButton;
                leagueLabel.setText(R.string.leagues_names_1);
                break;
        }

        // Apply style to the selected button.
        selectedFlagButton.setSelected(true);
        selectedFlagButton.getBackground().clearColorFilter();

        // Both extras come from the launching intent; REFERRAL_NEEDED is false and DEVICE_ID is
        // null when the intent does not carry them.
        referralNeeded = getIntent().getBooleanExtra("REFERRAL_NEEDED", false);
        deviceId = getIntent().getStringExtra("DEVICE_ID");

        acceptButton.setOnClickListener(this);
        // This call has to come after the language switch above, because it loads the league named
        // by languageCode.
        setupTeamList();
    }

    @Override
    public void onBackPressed() {
        // Empty method, makes the activity not responsive to back button press.
    }

    @Override
    public void onClick(View v) {
        // The accept button is checked first; every flag branch plays the same button sound, moves
        // the selection, sets the league label and loads that league.
        if(v.getId() == acceptButton.getId()){
            submitReferral();
        }
        // 1. Find the selected league tag and clear the selection.
        // 2. Select the newly pressed league.
        // 3. Show the teams of the new league.
        else if (v.getId() == spanishButton.getId()) {
            SoundPlayer.playSound(this.getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            spanishButton.setSelected(true);
            selectedFlagButton = spanishButton;
            leagueLabel.setText(R.string.leagues_names_bbva);
            selectLeague("es");
        } else if (v.getId() == englishButton.getId()) {
            SoundPlayer.playSound(this.getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            englishButton.setSelected(true);
            selectedFlagButton = englishButton;
            leagueLabel.setText(R.string.leagues_names_premier);
            selectLeague("en");
        } else if (v.getId() == frenchButton.getId()) {
            SoundPlayer.playSound(this.getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            frenchButton.setSelected(true);
            selectedFlagButton = frenchButton;
            leagueLabel.setText(R.string.leagues_names_1);
            selectLeague("fr");
        } else if (v.getId() == mlsButton.getId()) {
            SoundPlayer.playSound(this.getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            mlsButton.setSelected(true);
            selectedFlagButton = mlsButton;
            leagueLabel.setText(R.string.leagues_names_mls);
            selectLeague("mls");
        } else if (v.getId() == nwslButton.getId()) {
            SoundPlayer.playSound(this.getApplicationContext(), R.raw.boton_tipo_1);
            selectedFlagButton.setSelected(false);
            nwslButton.setSelected(true);
            selectedFlagButton = nwslButton;
            leagueLabel.setText(R.string.leagues_names_nwsl);
            selectLeague("nwsl");
        }
    }

    /**
     * Surrounding whitespace is trimmed, and a blank code ends the popup at once with RESULT_OK;
     * any other code is sent in a POST whose reply goes to listener objects built with this
     * activity.
     */
    private void submitReferral(){
        // The user identifiers are part of the referral request URL.
        AppDatabase userPreferences = new AppDatabase(this.getApplicationContext());
        String[] data = userPreferences.getUserIdAndToken();
        final String referral = referralInput.getText().toString().trim();
        if(referral == null || referral.equals("") || referral.isEmpty() || referral.length() == 0) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        } else {
        // The URL is the base URL followed by the first two user identifiers, so
        // getUserIdAndToken() must return at least two entries.
        final String URL_REFERRAL = AppUrls.getBaseUrl() + data[0] + "/" + data[1];

        RequestQueue request = AppServices.getInstance(getApplicationContext()).getService();

        ReferralResponseListener listener = new ReferralResponseListener(this);
        ReferralErrorListener errorListener = new ReferralErrorListener(this);

        Request<String> referralRequest = new ReferralRequest(this, Request.Method.POST, URL_REFERRAL, listener, errorListener, referral);

        // Caching is turned off for this request and the queue's cache is cleared before sending,
        // so no stored response can be returned.
        referralRequest.setShouldCache(false);

        // The DefaultRetryPolicy arguments are the timeout in milliseconds, the retry count and
        // the backoff multiplier, so the request gets one attempt that may wait up to 120 seconds.
        referralRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        120000,
                        0,
                        1));

        // Send the request.
        request.getCache().clear();
        request.add(referralRequest);
    }
    }

    /**
     * The adapter is bound to the still-empty teams list before selectLeague fills it, and
     * languageCode must already be set.
     */
    private void setupTeamList() {
        teamListView = (ListView) findViewById(R.id.lvTeams);

        // Display the teams for the previously selected league.
        teams = new ArrayList<RankedItem>();
        teamsByLeague = new HashMap<String, ArrayList<RankedItem>>();
        teamAdapter = new TeamListAdapter(this, teams);
        teamListView.setAdapter(teamAdapter);

        selectLeague(languageCode);
    }

    public void selectLeague(String leagueName) {
        // Choosing the league already shown does nothing, so repeated taps on the same flag skip
        // the rebuild and the scroll reset.
        if (leagueName.equals(currentLeague))
            return;

        currentLeague = leagueName;

        ArrayList<RankedItem> teamList = teamsByLeague.get(leagueName);
        if ((teamList == null) || (teamList.size() == 0)) {
            teamList = new ArrayList<RankedItem>();

            // Retrieve the teams for the new league and a long name for every team (optional).
            TypedArray rosterIds = null;
            TypedArray rosterLongNames = null;
            // Unknown codes fall back to the Premier League arrays, and that list is cached under
            // the unknown code; no button here passes wc, so that case is reached only by a direct
            // call.
            switch (leagueName) {
                case "es":
                    rosterIds = getResources().obtainTypedArray(R.array.laliga);
                    rosterLongNames = getResources().obtainTypedArray(R.array.laliga_long);
                    break;
                case "en":
                    rosterIds = getResources().obtainTypedArray(R.array.premierleague);
                    rosterLongNames = getResources().obtainTypedArray(R.array.premierleague_long);
                    break;
                case "fr":
                    rosterIds = getResources().obtainTypedArray(R.array.ligue1);
                    rosterLongNames = getResources().obtainTypedArray(R.array.ligue1_long);
                    break;
                case "mls":
                    rosterIds = getResources().obtainTypedArray(R.array.mls);
                    rosterLongNames = getResources().obtainTypedArray(R.array.mls_long);
                    break;
                case "nwsl":
                    rosterIds = getResources().obtainTypedArray(R.array.nwsl);
                    rosterLongNames = getResources().obtainTypedArray(R.array.nwsl_long);
                    break;
                case "wc":
                    rosterIds = getResources().obtainTypedArray(R.array.wc);
                    rosterLongNames = getResources().obtainTypedArray(R.array.wc_long);
                    break;
                default:
                    rosterIds = getResources().obtainTypedArray(R.array.premierleague);
                    rosterLongNames = getResources().obtainTypedArray(R.array.premierleague_long);
                    break;
            }

            if (rosterIds != null) {
                int rosterSize = rosterIds.length();
                // Index i of the id array pairs with index i of the long-name array; ids with no
                // value are skipped, and a team without a long name gets the one-argument
                // RankedItem.
                for (int i = 0; i < rosterSize; i++) {
                    if (rosterIds.hasValue(i)) {
                        RankedItem teamItem = null;

                        if (rosterLongNames.hasValue(i))
                            teamItem = new RankedItem(rosterIds.getString(i),
                                    rosterLongNames.getString(i));
                        else
                            teamItem = new RankedItem(rosterIds.getString(i));

                        teamList.add(teamItem);
                    }
                }

                teamsByLeague.put(leagueName, teamList);

                // Each TypedArray is recycled once read and must not be used after this.
                rosterIds.recycle();

                if (rosterLongNames != null)
                    rosterLongNames.recycle();
            }
        }

        // Display the team list for the selected league and reset the scroll position.
        teams.clear();
        teams.addAll(teamList);
        // The list is scrolled back to the first team, and the adapter is notified after the
        // refill so the new roster is drawn.
        teamListView.setSelection(0);
        teamAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the tapped team, refreshes the list, and after 250 ms runs FavoriteTeamRunnable with a
     * one-element JSON array that holds the team's sort key.
     */
    public void onTeamSelected(RankedItem team) {
        if (!referralSent) {
            final JSONArray referralArray = new JSONArray();
            referralArray.put(team.getSortKey());

            team.setSelected(true);
            teamAdapter.notifyDataSetChanged();

            // The flag is set before the delay, so taps during the 250 ms wait are already
            // ignored.
            referralSent = true;

            new Handler().postDelayed(new FavoriteTeamRunnable(this, referralArray), 250);
        }
    }
}
