/*
 * Displays the standings of one football league at a time in an embedded fragment, with a button
 * that steps through a fixed cycle of league ids. onCreate wires the views, creates a Volley
 * request queue and picks the first league from the stored app language. showLeague sets the
 * league icon and name, then hands the id and the shared queue to the fragment, which reports back
 * through onDateUpdate. The queue is cancelled and stopped on back press and on destroy.
 */
package com.zalbetec.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalbetec.R;
import com.zalbetec.fragments.LeagueStandingsFragment;
import com.zalbetec.utilities.customlayouts.ImmersiveAppFragmentActivity;

import app.db.AppDatabase;
import app.util.BitmapUtils;
import app.util.DateUtils2;
import app.util.IconResources;

import app.anim.AnimationHelper;

public class LeagueStandingsActivity extends ImmersiveAppFragmentActivity implements LeagueStandingsFragment.LeagueStandingsListener, View.OnClickListener {
	
	// Global variables
	private RequestQueue adLoader;
	
	/** FRAGMENT AND VIEW GROUPS REFERENCES **/
	private LeagueStandingsFragment standingsFragment;
	private Button backButton;
	private TextView leagueNameView;
	private ImageView leagueButton;
	private LinearLayout dateUpdateLayout;
	private TextView dateUpdateView;
	
	// Variables
	private String leagueName;
	/**
	 * Holds the default id only until onCreate calls selectLeagueByLanguage, which always replaces
	 * it; cycleLeague reads it to choose the next league.
	 */
	private String leagueId = "1";
	
	/* 
	 * Cancels every pending request and stops the request queue
	 */
	private void releaseAdLoader() {
		// The null check lets this run twice without harm: onBackPressed and onDestroy both call
		// it, and the second call finds the queue already cleared.
		if (adLoader != null) {
			adLoader.cancelAll(getApplicationContext());
			adLoader.cancelAll(this);
			// This filter accepts every request, so any pending request is cancelled whatever tag
			// it carries, not only those tagged with the two contexts above.
			adLoader.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			adLoader.stop();
			adLoader = null;
		}
	}
	
	// Applies the background bar once the layout is ready
	private void applyBackgroundBar() {
		// A Handler built here with no arguments is bound to the main thread's looper, so the
		// runnable runs on the UI thread after onCreate has returned.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.imOrangeBar);
				ImageView backBarImage = (ImageView) findViewById(R.id.imIllustration0);
				AnimationHelper.animate(LeagueStandingsActivity.this, barLayout, backBarImage);
			}
		});
	}
	
	private void selectLeagueByLanguage() {
		AppDatabase db = new AppDatabase(LeagueStandingsActivity.this);
		String language = db.getLanguage();
		// For example, a stored "fr" gives 34 and "en" gives 17; any other value, including "es",
		// falls back to 8.
		switch(language) {
		case "fr":leagueId = "34";
			break;
		case "en":leagueId = "17";
			break;
		default:
			leagueId = "8";
			break;
		}
		showLeague(leagueId);
	}
	
	private void cycleLeague() {
		// The cycle runs 8 → 34 → 17 → 35 → 23 → 218 → 8; ids 0, 1, 7 and any unknown id enter the
		// cycle at 8.
		switch(leagueId) {
		case "0": showLeague("8"); break;
		case "1": showLeague("8"); break;
		case "8": showLeague("34"); break;
		case "17": showLeague("35"); break;
		case "23": showLeague("218"); break;
		case "34": showLeague("17"); break;
		case "35": showLeague("23"); break;
		case "7": showLeague("8"); break;
		case "218": showLeague("8"); break;
		default: showLeague("8"); break;
		}
	}
	
	public void showLeague(String id) {
		// Set image
		int drawableId = IconResources.getLeagueIcon(null, id);
		leagueButton.setImageResource(drawableId);
		// For an id not listed here, the label keeps its previous text, so leagueName below then
		// holds the earlier league's name.
		switch(id) {
		case "8": leagueNameView.setText(R.string.leagues_names_laliga); break;
		case "34": leagueNameView.setText(R.string.leagues_names_1); break;
		case "17": leagueNameView.setText(R.string.leagues_names_premier_short); break;
		case "35": leagueNameView.setText(R.string.leagues_names_bundesliga); break;
		case "23": leagueNameView.setText(R.string.leagues_names_serie_a); break;
		case "218": leagueNameView.setText(R.string.leagues_names_ukraine); break;
		case "1": leagueNameView.setText(R.string.leagues_names_eurocup_2021); break;
		default: break;
		}
		// The id is stored only after the views are updated, so the next cycleLeague step starts
		// from the league now shown.
		leagueId = id;
		leagueName = leagueNameView.getText().toString();
		
		// Load the specific league
		refreshFragment();
	}
	
	public void refreshFragment() {
		// The fragment is null when the layout has no fragment with that id; in that case no
		// standings are loaded.
		if (standingsFragment != null)
			standingsFragment.loadStandings(leagueId, null, adLoader);
	}

	@Override
	public void onDateUpdate(String date) {
		// A null or empty date hides the update row; otherwise the date is parsed and reformatted
		// for display.
		if (date == null || date.equals("")) {
			dateUpdateLayout.setVisibility(View.GONE);
		}
		else {
			dateUpdateLayout.setVisibility(View.VISIBLE);
			String localDate = DateUtils2.formatDateTime(DateUtils2.parseDate(date));
			dateUpdateView.setText(localDate);
		}
	}	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		releaseAdLoader();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == leagueButton.getId()) {
			cycleLeague();
		}
		else if (v.getId() == backButton.getId()) {
			onBackPressed();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Super implementation
        super.onCreate(savedInstanceState);
        
        // Set the view content
        setContentView(R.layout.activity_league_standings);
        
        // Initialize the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is declared in the layout, so it exists once setContentView has run.
        standingsFragment = (LeagueStandingsFragment) fragmentManager.findFragmentById(R.id.fragmentLeagueStandings);
        
        // Setup views
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        leagueButton = (ImageView) findViewById(R.id.btnLeague);
        leagueButton.setOnClickListener(this);
        leagueNameView = (TextView) findViewById(R.id.tvBtnLeague);
        dateUpdateLayout = (LinearLayout) findViewById(R.id.lyDateUpdate);
        // The row stays hidden until onDateUpdate supplies a non-empty date.
        dateUpdateLayout.setVisibility(View.GONE);
        dateUpdateView = (TextView) findViewById(R.id.tvDateUpdate);
        
        // Create the request queue
        adLoader = Volley.newRequestQueue(getApplicationContext());
        
        // Set the background
        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlLeagueStandings);
        Bitmap background = BitmapUtils.loadBitmap(getResources(), R.drawable.main_bg_green_circle_to_black_from_top);
        BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), background);
        rlMain.setBackground(backgroundDrawable);
        applyBackgroundBar();
        
        // This must come last: showLeague writes to leagueButton and leagueNameView and passes
        // adLoader to the fragment, all of which are set up above.
        selectLeagueByLanguage();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseAdLoader();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		if (fragment instanceof LeagueStandingsFragment) {
			LeagueStandingsFragment newFragment = (LeagueStandingsFragment) fragment;
		}
	}
}
