/*
 * Shows one match's details in a popup, built from the JSON passed in the "match" extra and, when
 * needed, filled in from a server response. onCreate binds the views and goal lists. loadMatch
 * parses the JSON into a GameEvent seen from one team, or into a plain local-versus-visitor
 * ScheduledEvent, and bindMatchData draws the header and goals. When lineups or news are missing,
 * fetchMatchInfo first replays a response cached in AppDatabase and then may POST to the server
 * through Volley. handleServerResponse merges goals, cards, substitutions, lineups, stats and news
 * into the same match object, and the buttons pass that gathered JSON on to the lineups, stats and
 * news screens.
 */
package com.zalbetec.activities.popup.matches;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.zalbetec.R;
import com.zalbetec.activities.InitActivity;
import com.zalbetec.activities.matches.MatchLineupsActivity;
import com.zalbetec.activities.matches.MatchesNewsActivity;
import com.zalbetec.activities.matches.StatsMatchActivity;
import com.zalbetec.utilities.customlayouts.ImmersiveAppActivity;

import app.game.model.GameEvent;
import app.game.model.ScheduledEvent;
import app.game.model.Standing;

import app.matches.adapters.EventsAdapter;

import app.db.AppDatabase;

import app.limits.AppUrls;

import app.util.CodeLabel;
import app.util.DateUtils2;
import app.util.IconResources;
import app.util.SoundPlayer;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesTeamDetailsActivity extends ImmersiveAppActivity implements View.OnClickListener {

	/**
	 * loadMatch sets both sides; teamID comes from the intent and names the team the match is seen
	 * from when the JSON carries teamID, teamName and local.
	 */
	private int localID, visitorID, teamID;
	private String localName, visitorName, teamName;
	/**
	 * matchID is read by loadMatch and also builds the shared-element transition names;
	 * localizedTeamName stays null unless teamID is above 0.
	 */
	private String matchID, localizedTeamName;

	/**
	 * Filled by loadPlayers from the lineups and keyed by player id; loadGoals reads them when a
	 * goal event lacks its own shirt number or side.
	 */
	private HashMap<String, Integer> playerShirts;
	private HashMap<String, Boolean> playerIsLocal;

	/**
	 * Created lazily by fetchMatchInfo and torn down by releaseQueue, which resets it to null so a
	 * later fetch builds a new one.
	 */
	private RequestQueue requestQueue;

	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	private LinearLayout contentBox;
	private RelativeLayout okButton;
	private LinearLayout lineupsButton;
	private LinearLayout statsButton;
	private LinearLayout newsButton;

	private TextView visitorScoreView;
	private TextView localScoreView;

	private RelativeLayout dateLayout;

	private TextView localNameView;
	private TextView visitorNameView;

	private TextView dateView;
	private TextView hourView;

	private ListView localGoalsList;
	private ArrayList<Standing> localGoals;
	private EventsAdapter localGoalsAdapter;
	private ListView visitorGoalsList;
	private ArrayList<Standing> visitorGoals;
	private EventsAdapter visitorGoalsAdapter;

	private ImageView hitImage;
	private ImageView flagImage;
	private TextView minuteView;

	/**
	 * Either a GameEvent or exactly a ScheduledEvent, told apart by class name, so a subclass does
	 * not count; bindMatchData and fetchMatchInfo return early while it is null.
	 */
	private GameEvent match = null;
	/**
	 * Raw sections from the match JSON or server response, passed on as strings to the detail
	 * screens; a null one is simply left out of the intent.
	 */
	private JSONObject lineups = null;
	private JSONObject stats = null;
	private JSONArray news = null;

	/**
	 * Set by handleServerResponse when a response has no news; shouldFetchMatchInfo then allows
	 * one fetch regardless of the stored refresh time and clears it.
	 */
	private boolean skipNextFetch = false;
	/**
	 * Number of views still waiting for their first pre-draw pass before the postponed enter
	 * transition may start.
	 */
	private int pendingDraws = 0;
	/**
	 * needsRefresh is true when loadMatch found no usable lineups or no news; newsMissing records
	 * the news part alone.
	 */
	private boolean needsRefresh = false;
	private boolean newsMissing = false;
	

	/**
	 * Registers a one-shot pre-draw listener that removes itself and lowers the counter; on API 21
	 * and above it starts the enter transition held back in onCreate once every registered view
	 * has reached its draw. With contentBox and flagImage both registered, the counter goes 2, 1,
	 * 0, and the transition starts on the second view's pass. Returning true lets that frame draw.
	 */
	private void deferTransitionUntilDrawn(final View view) {
		pendingDraws++;
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					public boolean onPreDraw() {
						view.getViewTreeObserver().removeOnPreDrawListener(this);
						pendingDraws--;
						if (pendingDraws <= 0
								&& android.os.Build.VERSION.SDK_INT >= 21) {
							startPostponedEnterTransition();
						}
						return true;
					}
				});
	}

	/**
	 * Copies the parsed match into the header views, then rebuilds the goal lists. A negative
	 * order means the score is unknown and shows a dash, but loadGoals at the end overwrites both
	 * scores with goal counts whenever the match has any goal events.
	 */
	private void bindMatchData() {
		if (match == null) {
		    return;
		}
		
		String subtype = match.getSubtype();
		// The subtype holds the formatted date; an empty one hides only the date text, while the
		// date layout is only ever made visible here.
		if (subtype == null || subtype.equals("")) {
			dateView.setVisibility(View.GONE);
		} else {
			dateView.setVisibility(View.VISIBLE);
			dateLayout.setVisibility(View.VISIBLE);
			dateView.setText(subtype);
		}
		
		hourView.setText(match.getTag());

		localNameView.setText(match.getKind());
		visitorNameView.setText(match.getCategory());
		
		if (match.getOrder() >= 0) {
    		localScoreView.setText(Integer.toString(match.getOrder()));
    		visitorScoreView.setText(Integer.toString(match.getSlot()));
		} else {
            localScoreView.setText("-");
            visitorScoreView.setText("-");
		}
		
		// Only an exact ScheduledEvent takes this branch with its minute and ended state; a
		// team-perspective GameEvent shows a result icon instead.
		if (match.getClass().getName().equals(ScheduledEvent.class.getName())) {
    		ScheduledEvent scheduledMatch = (ScheduledEvent) match;
    		if (scheduledMatch.getCancelled()) {
    			hitImage.setImageResource(R.drawable.ic_match_ended);
    			hitImage.setVisibility(View.VISIBLE);
    			minuteView.setVisibility(View.GONE);
    		} else {
        		String minute = scheduledMatch.getLabel();
        		// A null label, a label already holding an apostrophe, or a match on a break
        		// (pinned) shows an empty minute; otherwise an apostrophe is appended, so "67"
        		// becomes "67'".
        		if (minute == null || minute.contains("'")) {
        			minuteView.setText("");
        		} else {
        			if (scheduledMatch.getPinned()) {
        				minuteView.setText("");
        			} else {
        				minute += "'";
        				minuteView.setText(minute);
        			}
        		}
        		minuteView.setVisibility(View.VISIBLE);
        		hitImage.setVisibility(View.GONE);
    		}
		} else {
			minuteView.setVisibility(View.GONE);
			hitImage.setVisibility(View.VISIBLE);
			// Stage holds the outcome computed in loadMatch from the viewed team's side: 1 is a
			// win, -1 a loss, and anything else, such as 0 for a draw, gets the default icon.
			switch (match.getStage()) {
			    case 1: {
                    hitImage.setImageResource(R.drawable.ic_escenario_ficha_duel_won);
                    break;
			    }
			    case -1: {
                    hitImage.setImageResource(R.drawable.ic_escenario_ficha_duel_lost);
                    break;
			    }
			    default: {
			        hitImage.setImageResource(R.drawable.nivel1);
			        break;
			    }
			}
		}
		
		// Header and note carry the categoryID and leagueID read in loadMatch.
		showFlag(match.getHeader(), match.getNote(), flagImage);
		loadGoals(match.getEvents());
	}


	/**
	 * Sends the lineups, substitutions, cards and goals as JSON strings together with both team
	 * ids and names; for a ScheduledEvent it also sends the elapsed minute as an int.
	 */
	private void openLineups() {
		Intent intent = new Intent(this, MatchLineupsActivity.class);
		if (lineups != null) {
			intent.putExtra("lineups", lineups.toString());
		}
		intent.putExtra("substitutions", match.getExtras().toString());
		intent.putExtra("cards", match.getGuests().toString());
		intent.putExtra("goals", match.getEvents().toString());
		intent.putExtra("localID", localID);
		intent.putExtra("visitorID", visitorID);
		intent.putExtra("localName", localName);
		intent.putExtra("visitorName", visitorName);
		if (match.getClass().getName().equals(ScheduledEvent.class.getName())) {
    		String minute = ((ScheduledEvent) match).getLabel();
    		// An ended match counts as 90 minutes and a missing label as 0.
    		if (((ScheduledEvent) match).getCancelled()) {
    			minute = "90'";
    		} else {
	    		if (minute == null) {
	    			minute = "0'";
	    		}
    		}
    		// Plus signs are removed and the pieces between apostrophes are summed, skipping any
    		// that do not parse: "90'+3'" becomes "90'3'", splits into 90 and 3, and sends 93;
    		// "67" sends 67.
    		minute = minute.replace("+", "");
        	String[] times = minute.split("'");
        	int totalMinutes = 0;
        	for (int i = 0; i < times.length; i++) {
        		try {
        			totalMinutes += Integer.parseInt(times[i]);
        		} catch (Exception e) {
        		}
        	}
        	intent.putExtra("minute", totalMinutes);
		}
		startActivity(intent);
	}


	private void openNews() {
		Intent intent = new Intent(this, MatchesNewsActivity.class);
		if (news != null) {
			intent.putExtra("news", news.toString());
		}
		startActivity(intent);
	}


	/**
	 * stats already carries the yellowCards and redCards totals that loadStats added through
	 * countCards.
	 */
	private void openStats() {
		Intent intent = new Intent(this, StatsMatchActivity.class);
		if (stats != null) {
			intent.putExtra("stats", stats.toString());
		}
		intent.putExtra("localName", localName);
		intent.putExtra("visitorName", visitorName);
		startActivity(intent);
	}


	/**
	 * Tallies cards per side and writes them into the given stats object as yellowCards and
	 * redCards, each with local and visitor counts, replacing any entries of those names. A card's
	 * side comes from its boolean "local"; when that is absent, team 1 means local and any other
	 * team means visitor.
	 */
	private void countCards(JSONObject stats, JSONArray guests) {
		try {
			JSONObject guest;
			int yellowLocal = 0;
			int yellowVisitor = 0;
			int redLocal = 0;
			int redVisitor = 0;
			boolean local;
			int guestCount = guests.length();
			for (int i = 0; i < guestCount; i++) {
				guest = guests.getJSONObject(i);
				try {
					try {
						local = guest.getBoolean("local");
					} catch (JSONException e) {
						if (guest.getInt("team") == 1) {
							local = true;
						} else {
							local = false;
						}
					}
					String type = guest.getString("type");
					switch (type) {
					case "Yellow":
						if (local) {
							yellowLocal++;
						} else {
							yellowVisitor++;
						}
						break;
					// A second yellow counts once as a yellow and once as a red for that side;
					// card types other than these three are not counted.
					case "YellowRed":
	                    if (local) {
	                        yellowLocal++;
	                        redLocal++;
	                    } else {
	                        yellowVisitor++;
	                        redVisitor++;
	                    }
	                    break;
					case "Red":
						if (local) {
							redLocal++;
						} else {
							redVisitor++;
						}
						break;
					}
				} catch (JSONException e) {
					// a card without team or type is skipped
				}
			}
			// A JSON error outside a single card, such as a non-object entry, stops all counting
			// and leaves stats without the card totals.
			JSONObject yellow = new JSONObject();
			yellow.put("local", yellowLocal);
			yellow.put("visitor", yellowVisitor);
			stats.put("yellowCards", yellow);

			JSONObject red = new JSONObject();
			red.put("local", redLocal);
			red.put("visitor", redVisitor);
			stats.put("redCards", red);
		} catch (JSONException e) {
		}
	}


	/**
	 * Cancels every pending request (the final filter matches all of them, whatever their tag),
	 * stops the queue and drops it. Cancelled Volley requests do not deliver to their listeners,
	 * so no response reaches this activity after it closes. A second call does nothing because the
	 * field is then null.
	 */
	private void releaseQueue() {
		if (requestQueue != null) {
			// Para la cola de peticiones
			requestQueue.cancelAll(getApplicationContext());
			requestQueue.cancelAll(this);
			requestQueue.cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
			requestQueue.stop();
			requestQueue = null;
			Log.e("Memory", "Queue stopped");
		}
	}


	/**
	 * Looks up the popup views and wires all six clickable ones to onClick. The lineups, stats and
	 * news buttons start hidden, and only their loaders show them once matching data is present.
	 */
	private void bindViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl);
		contentLayout = (RelativeLayout) findViewById(R.id.rlContent);
		contentBox = (LinearLayout) findViewById(R.id.lyContent);
		okButton = (RelativeLayout) findViewById(R.id.btnOk);

		lineupsButton = (LinearLayout) findViewById(R.id.rlLineups);
		lineupsButton.setVisibility(View.GONE);
		statsButton = (LinearLayout) findViewById(R.id.rlStats);
		newsButton = (LinearLayout) findViewById(R.id.rlNews);
        
		statsButton.setVisibility(View.GONE);
		newsButton.setVisibility(View.GONE);

		rootLayout.setOnClickListener(this);
		// contentLayout gets a listener that onClick ignores, so taps inside the box are consumed
		// there instead of reaching rootLayout, whose tap closes the popup.
		contentLayout.setOnClickListener(this);
		okButton.setOnClickListener(this);
		lineupsButton.setOnClickListener(this);
		statsButton.setOnClickListener(this);
		newsButton.setOnClickListener(this);

		localScoreView = (TextView) findViewById(R.id.tvLocalScore);
		visitorScoreView = (TextView) findViewById(R.id.tvVisitorScore);

		dateLayout = (RelativeLayout) findViewById(R.id.rlDate);

		localNameView = (TextView) findViewById(R.id.tvLocalName);
		visitorNameView = (TextView) findViewById(R.id.tvVisitorName);

		dateView = (TextView) findViewById(R.id.tvDate);
		hourView = (TextView) findViewById(R.id.tvHour);

		hitImage = (ImageView) findViewById(R.id.imHit);
		flagImage = (ImageView) findViewById(R.id.imFlag);
		minuteView = (TextView) findViewById(R.id.tvMinute);
	}


	/**
	 * Builds the screen in a fixed order. The window transition is requested before
	 * setContentView, as Android requires for window features, and is postponed until
	 * deferTransitionUntilDrawn releases it. The goal lists, adapters and views all exist before
	 * loadMatch, because the loaders toggle buttons and a cached response can rebuild goals during
	 * it. bindMatchData then draws whatever loadMatch built.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			getWindow().setEnterTransition(new Fade());
			postponeEnterTransition();
		}
		setContentView(R.layout.activity_matches_team_details);

		Intent intent = getIntent();

		String matchJSON = intent.getStringExtra("match");

		// A missing teamID gives 0, which leaves localizedTeamName null.
		teamID = intent.getIntExtra("teamID", 0);
		try {
			teamID = intent.getIntExtra("teamID", 0);
		} catch (Exception e) {
			teamID = 0;
		}
		teamName = intent.getStringExtra("teamName");
		if (teamID > 0) {
			localizedTeamName = TeamNames.localizedName(this, teamName, teamID);
		}

		playerShirts = new HashMap<String, Integer>();
		playerIsLocal = new HashMap<String, Boolean>();

		localGoalsList = (ListView) findViewById(R.id.lvGoalsLocal);
		visitorGoalsList = (ListView) findViewById(R.id.lvGoalsVisitor);

		localGoals = new ArrayList<Standing>();
		localGoalsAdapter = new EventsAdapter(this, localGoals, true);
		localGoalsList.setAdapter(localGoalsAdapter);

		visitorGoals = new ArrayList<Standing>();
		visitorGoalsAdapter = new EventsAdapter(this, visitorGoals, false);
		visitorGoalsList.setAdapter(visitorGoalsAdapter);
		
		bindViews();

		// Malformed match JSON is ignored; match then stays null and bindMatchData draws nothing.
		try {
			JSONObject matchObject = new JSONObject(matchJSON);
			loadMatch(matchObject);
		} catch (JSONException e) {
		}

		bindMatchData();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Fetches extra data for a match identified by its title (the matchID) or, failing that, its
	 * venue (the porraID). A response cached under "match_info_<id>" is replayed at once, and its
	 * code is kept as the hash to send. The server is asked only when shouldFetchMatchInfo allows
	 * it.
	 */
	private void fetchMatchInfo() {
		final AppDatabase db = new AppDatabase(this);
		
		if (match == null || (match.getTitle() == null && match.getVenue() == null)) {
		    return;
		}
		
		final String urlName;
		if (match.getTitle() != null) {
			urlName = "match_info_" + match.getTitle();
		} else {
			urlName = "match_info_" + match.getVenue();
		}

		final int hash;
		CodeLabel call = db.getCall(urlName);
		if (call != null) {
			hash = call.getCode();
			String value = call.getLabel();
			if (value != null && !value.equals("")) {
				// Replaying a cached body that lacks news sets skipNextFetch, which makes the
				// check below fetch anyway.
				handleServerResponse(value);
			}
		} else {
			hash = 0;
		}

		if (!shouldFetchMatchInfo(db, urlName)) {
		    return;
		}
		Log.e("Call", "Call to server TeamDetails");

		String[] params = db.getUserIdAndToken();
		// The URL ends with the user id and the token from AppDatabase, in that order.
		String url = AppUrls.getMatchInfoUrl() + params[0] + "/" + params[1];

		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String value) {
						handleServerResponse(value);
						// The body is cached with code 0, so the next request built from this
						// cache sends no hashCode.
						db.saveCall(urlName, 0, value);
                        scheduleMatchInfoRefresh(db, urlName);
					}
				}, new Response.ErrorListener() {
					// Failures are dropped, and whatever the cache supplied stays on screen.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> data = new HashMap<String, String>();
				// hashCode is sent only for a positive cached code, and matchID repeats the id
				// chosen for the cache key.
				if (hash > 0) {
					String hashCode = Integer.toString(hash);
					data.put("hashCode", hashCode);
				}
				if (match.getTitle() != null) {
					data.put("matchID", match.getTitle());
				} else if (match.getVenue() != null) {
					data.put("matchID", match.getVenue());
				}
				return data;
			}
		};
		// 120 second timeout with no retries, and response caching is switched off so each fetch
		// reaches the server.
		request.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 1.0F));
		request.setShouldCache(false);
		requestQueue.getCache().clear();
		requestQueue.add(request);
	}

	/**
	 * A pending skipNextFetch forces one fetch and is cleared. Otherwise a fetch is due when no
	 * next time is stored for this key or the current time is past it; while the stored time is
	 * still ahead, only the cached response is used.
	 */
	private boolean shouldFetchMatchInfo(AppDatabase db, String urlName) {
		if (skipNextFetch) {
			skipNextFetch = false;
			return true;
		}

		Date date = db.getUrlDate(urlName);
		Date now = new Date();
		return date == null || now.after(date);
	}


	/**
	 * Rebuilds both goal lists from the events and sets the score from them. Each event becomes a
	 * Standing with the minute as points, the shirt as position, the player id as tag and the
	 * display name as label. A null or empty array returns at once, leaving the lists cleared and
	 * the score already shown untouched; otherwise the counts replace the match's order and slot
	 * and both score views.
	 */
	private void loadGoals(JSONArray events) {
		localGoals.clear();
		visitorGoals.clear();

		int localScore = 0;
		int visitorScore = 0;

		try {
			if (events == null || events.length() == 0) {
			    return;
			}

			JSONObject event;
			int shirt;
			int minute;
			boolean isLocalTeam;
			String id;
			String name;

			int count = events.length();
			for (int i = 0; i < count; i++) {
				event = events.getJSONObject(i);
				// An error inside one event skips just that event; a non-object entry instead ends
				// the loop, skips the adapter refresh, and still writes the counts reached so far.
				try {
					id = "";
					try {
					    id = event.getString("playerID");
					} catch (JSONException e) {
					}
                    
                    // Without its own "local" flag, the side comes from the lineups map, and a
                    // player not in the map counts as local.
                    try {
                        isLocalTeam = event.getBoolean("local");
                    } catch (JSONException e) {
                        if (playerIsLocal.get(id) != null) {
                            isLocalTeam = playerIsLocal.get(id);
                        } else {
                            isLocalTeam = true;
                        }
                    }
                    
                    boolean ownGoal = false;
                    try {
                        ownGoal = event.getBoolean("ownGoal");
                    } catch (JSONException e) {
                    }
                    
                    
                    name = "";
                    try {
                        name = event.getString("playerName");
                    } catch (JSONException e) {
                    }
                    // Names arrive as "Last,First", so "Doe,John" becomes "John Doe"; a name
                    // without a comma is kept as it is.
                    String[] players = name.split(",");
					if (players.length >= 2) {
						name = players[1] + " " + players[0];
					} else if (players.length == 1) {
						name = players[0];
					}
					
					// The shirt falls back to the lineups map and then to 0.
					try {
					    shirt = event.getInt("playerShirt");
					} catch (JSONException e) {
					    if (playerShirts.get(id) != null) {
					        shirt = playerShirts.get(id);
					    } else {
					        shirt = 0;
					    }
					}
										
					// The minute falls back to "time" and then to 0.
					try {
					    minute = event.getInt("minute");
					} catch (JSONException e) {
						try {
						    minute = event.getInt("time");
						} catch (JSONException e2) {
						    minute = 0;
						}
					}
					
					// A positive team number wins over the boolean side: 1 is local, any other
					// positive value is visitor, and 0 or an absent key uses isLocalTeam.
					int team = 0;
					try {
					    team = event.getInt("team");
					} catch (JSONException e) {
					}

					Standing ev = new Standing();
					ev.setPoints(minute);
					ev.setPosition(shirt);
					ev.setTag(id);
					ev.setLabel(name);
                    // Own goals flip the boolean here, and below they map team 1 to 2 and 2 to 1
                    // through (team % 2) + 1.
                    if (ownGoal) {
                        isLocalTeam = !isLocalTeam;
                    }
                    if (team > 0) {
                        // an own goal counts for the other team
                        if (ownGoal) {
                            team = (team % 2) + 1;
                        }
                        if (team == 1) {
                            localGoals.add(ev);
                            localScore++;
                        } else {
                            visitorGoals.add(ev);
                            visitorScore++;
                        }
                    } else {
                        if (isLocalTeam) {
                            localGoals.add(ev);
                            localScore++;
                        } else {
                            visitorGoals.add(ev);
                            visitorScore++;
                        }
                    }
				} catch (Exception e) {
					
				}
			}
			localGoalsAdapter.notifyDataSetChanged();
			visitorGoalsAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
		}
		// Reached after a full pass or a JSON error in the loop, but not after the empty-array
		// return above.
		match.setOrder(localScore);
		match.setSlot(visitorScore);
		localScoreView.setText(Integer.toString(localScore));
		visitorScoreView.setText(Integer.toString(visitorScore));
	}


	/**
	 * Reads the lineups section and registers its players for loadGoals. The button appears only
	 * when both formations are non-blank and both player arrays are non-empty. Returns true
	 * whenever the section and its four keys parse, even if the button stays hidden, and false
	 * when any of them is absent; once the section is found, the lineups field keeps it either
	 * way.
	 */
	private boolean loadLineups(JSONObject response) {
		try {
			lineupsButton.setVisibility(View.GONE);
			lineups = response.getJSONObject("lineups");
			if (lineups == null) {
				return false;
			}
			boolean haveLineup = true;
			String localFormation = lineups.getString("localFormation");
			String visitorFormation = lineups.getString("visitorFormation");
			JSONArray localPlayers = lineups.getJSONArray("local");
			if (localFormation == null || localFormation.trim().equals("") || visitorFormation == null || visitorFormation.trim().equals("") ||
					localPlayers == null || localPlayers.length() == 0) {
				haveLineup = false;
			}
			JSONArray visitorPlayers = lineups.getJSONArray("visitor");
			if (visitorPlayers == null || visitorPlayers.length() == 0) {
				haveLineup = false;
			}
			if (haveLineup) {
				lineupsButton.setVisibility(View.VISIBLE);
			}
			
			loadPlayers(localPlayers, true);
			loadPlayers(visitorPlayers, false);
			return true;
		} catch (JSONException e) {
		}
		return false;
	}


	/**
	 * Parses the match JSON into this.match and decides whether the server must be asked for more.
	 * needsRefresh starts true, so a parse failure before the loaders run still counts as needing
	 * a refresh.
	 */
	private void loadMatch(JSONObject match) {
		needsRefresh = true;
		try {
			String date = null;
			String hour = null;
			
			// The "date" string is tried first; if it does not parse, "dateTime" is read as
			// milliseconds, and without either date the match is not built.
			Date date2 = match.has("date") ? DateUtils2.parseDate(match.getString("date")) : null;
            
            if (date2 == null) {
                try {
                    long dateTime = match.getLong("dateTime");
                    date2 = new Date();
                    date2.setTime(dateTime);
                } catch (JSONException ignored) {}
            }
            if (date2 == null) throw new JSONException("No match date");
            
            // hour and date are display strings, while date2 keeps the instant for the timestamp.
            hour = DateUtils2.formatTime(this, date2);
            date = DateUtils2.formatDayOrRelative(this, date2, true, true);
			
            int localScore = -1;
			int visitorScore = -1;
			// Separate int scores are preferred. Otherwise a "score" string such as "2-1" gives 2
			// and 1, and a malformed one sets both back to -1, meaning unknown.
			try {
			    localScore = match.getInt("localScore");
			    visitorScore = match.getInt("visitorScore");
			} catch (JSONException e) {
			    try {
			        String score = match.getString("score");
                    try {
                        String[] scoreData = score.split("-");
                        localScore = Integer.parseInt(scoreData[0]);
                        visitorScore = Integer.parseInt(scoreData[1]);
                    } catch (Exception badScore) {
                        localScore = -1;
                        visitorScore = -1;
                    }
			    } catch (JSONException noScore) {
			        // without a score the visitor score stays unknown
			    }
			}
			
			Integer outcome = Integer.valueOf(-2);
			
			boolean isLocalTeam = true;
			// With teamID, teamName and local present, the JSON describes only the opponent and
			// the team from the intent fills the other side; if any of the three is absent, the
			// parse moves to the ScheduledEvent branch below.
			try {
    			int id = match.getInt("teamID");
    			String name = match.getString("teamName");
    			name = TeamNames.localizedName(getApplicationContext(), name, id);
    			isLocalTeam = match.getBoolean("local");
    			if (isLocalTeam) {
    				localID = teamID;
    				localName = localizedTeamName;
    				visitorID = id;
    				visitorName = name;
    			} else {
    				localID = id;
    				localName = name;
    				visitorID = teamID;
    				visitorName = localizedTeamName;
    			}
    			// The outcome is from the viewed team's side: playing away with 1-2 gives 1, a
    			// win. Equal scores give 0, and that includes two unknown -1 scores.
    			if ((localScore > visitorScore && isLocalTeam) || (localScore < visitorScore && !isLocalTeam)) {
                    outcome = Integer.valueOf(1);
                } else if (localScore == visitorScore) {
                    outcome = Integer.valueOf(0);
                } else {
                    outcome = Integer.valueOf(-1);
                }
    			
    			this.match = new GameEvent(localName, visitorName, date, date2.getTime(), hour);
    			try {
    			    String porraID = match.getString("porraID");
    			    this.match.setVenue(porraID);
    			} catch (JSONException ignored) {
    			}
    			
    			try {
                    matchID = match.getString("matchID");
                    this.match.setTitle(matchID);
                } catch (JSONException ignored) {
                    this.match.setTitle(null);
                }
			} catch (JSONException e) {
			    // A fixture listed as local versus visitor. A missing localID or visitorID ends
			    // the whole parse and leaves this empty event as the match.
			    this.match = new ScheduledEvent();
                
                localID = match.getInt("localID");
                visitorID = match.getInt("visitorID");
                
                String localTeam;
                String visitorTeam;
                // Team names are read as visitorTeam and localTeam, or else as localName and
                // visitorName.
                try {
                    visitorTeam = match.getString("visitorTeam");
                    localTeam = match.getString("localTeam");
                } catch (JSONException ex) {
                    localTeam = match.getString("localName");
                    visitorTeam = match.getString("visitorName");
                }
                
                localName = TeamNames.localizedName(getApplicationContext(), localTeam, localID);
                visitorName = TeamNames.localizedName(getApplicationContext(), visitorTeam, visitorID);

                this.match.setKind(localName);
                this.match.setCategory(visitorName);
                this.match.setSubtype(date);
                this.match.setTimestamp(date2.getTime());
                this.match.setTag(hour);
                try {
                    String porraID = match.getString("porraID");
                    this.match.setVenue(porraID);
                } catch (JSONException ignored) {
                }
                
                try {
                    matchID = match.getString("matchID");
                    this.match.setTitle(matchID);
                } catch (JSONException ignored) {
                    this.match.setTitle(null);
                }
                
                // minute, onBreak and ended feed the label, pinned and cancelled states that
                // bindMatchData and openLineups read.
                try {
                    ((ScheduledEvent) this.match).setLabel(match.getString("minute"));
                    
                } catch (JSONException ignored) {}
                try {
                    ((ScheduledEvent) this.match).setPinned(match.getBoolean("onBreak"));
                } catch (JSONException ignored) {}
                try {
                    ((ScheduledEvent) this.match).setCancelled(match.getBoolean("ended"));
                } catch (JSONException ignored) {}
			}
			
            // order and slot hold the scores, duration and count hold the team ids, finished holds
            // whether the viewed team plays at home (always true for a fixture), and stage holds
            // the outcome, which stays -2 for a fixture.
            this.match.setOrder(localScore);
            this.match.setSlot(visitorScore);
			this.match.setDuration(localID);
			this.match.setCount(visitorID);
			this.match.setFinished(isLocalTeam);
			this.match.setStage(outcome);
			
			// categoryID is required; without it the loaders below are skipped and needsRefresh
			// stays true.
			this.match.setHeader(match.getString("categoryID"));
			
			try {
			    this.match.setNote(match.getString("leagueID"));
            } catch (JSONException ignored) {}
			
			// Goals, cards and substitutions are set together, so a missing goals array leaves
			// cards and substitutions unset as well.
			try {
                this.match.distributeEvents(match.getJSONArray("goals"));
                this.match.setGuests(match.getJSONArray("cards"));
                this.match.setExtras(match.getJSONArray("substitutions"));
            } catch (JSONException ignored) {}
			this.match.setDate(date2);
			
			needsRefresh = !loadLineups(match);
			// Stats load after the cards are set because countCards reads the cards from the
			// match.
			loadStats(match);
			newsMissing = !loadNews(match);
			needsRefresh = needsRefresh || newsMissing;
		} catch (JSONException e) {
		}

		// Transition names include the matchID, and both views must draw before the postponed
		// transition starts; this runs even when parsing failed.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			contentBox.setTransitionName("content" + matchID);
			flagImage.setTransitionName("country" + matchID);
			deferTransitionUntilDrawn(contentBox);
			deferTransitionUntilDrawn(flagImage);
		}

		// A fetch happens when lineups or news are missing and, in addition, news is missing, the
		// match was not built, or it is a fixture. A team-perspective match that has news but no
		// lineups is not fetched.
		if (needsRefresh) {
            if (newsMissing || this.match == null || this.match.getClass().getName().equals(ScheduledEvent.class.getName())) {
                fetchMatchInfo();
            }
        }
	}


	/**
	 * Shows the news button whenever a news array is present, even an empty one; when it is
	 * absent, returns false and leaves the button hidden.
	 */
	private boolean loadNews(JSONObject response) {
		try {
			newsButton.setVisibility(View.GONE);
			news = response.getJSONArray("news");
			if (news == null) {
				news = new JSONArray();
			}
			newsButton.setVisibility(View.VISIBLE);
			return true;
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * Maps each player's id to a shirt ("playerShirt", else "shirt") and a side. Entries missing
	 * an id or both shirt keys are skipped, and a repeated id keeps the later values.
	 */
	private void loadPlayers(JSONArray players, boolean isLocalTeam) {
		if (players == null) return;
		JSONObject player;
		String playerID;
		int playerShirt;
		for (int i = 0; i < players.length(); i++) {
			try {
				player = players.getJSONObject(i);
				playerID = player.getString("id");
				try {
				    playerShirt = player.getInt("playerShirt");
				} catch (JSONException ignored) {
				    playerShirt = player.getInt("shirt");
				}
				playerShirts.put(playerID, playerShirt);
				playerIsLocal.put(playerID, isLocalTeam);
			} catch (JSONException e) {
			}
		}
	}


	/**
	 * Requires a stats object. Cards from the match are counted into it before the button is
	 * shown, so any failure leaves the button hidden.
	 */
	private void loadStats(JSONObject response) {
		try {
			statsButton.setVisibility(View.GONE);
			stats = response.getJSONObject("stats");
			if (stats == null) {
				stats = new JSONObject();
			}
			countCards(stats, match.getGuests());
			statsButton.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}


	/**
	 * Applies a response body, live or cached. Error "0" merges the match section: events, cards
	 * and substitutions as a group, then lineups before goals so loadGoals can look up shirts and
	 * sides, then stats and news. A response without a news array sets skipNextFetch, so the next
	 * check fetches again.
	 */
	private void handleServerResponse(String value) {
		try {
			JSONObject response = new JSONObject(value);
			Log.e("MatchesList", "Server response");
			String error = response.getString("error");
			if (error.equals("0")) {
				JSONObject matchResponse = response.getJSONObject("match");
				try {
					match.distributeEvents(matchResponse.getJSONArray("goals"));
					match.setGuests(matchResponse.getJSONArray("cards"));
					match.setExtras(matchResponse.getJSONArray("substitutions"));
				} catch (JSONException e) {
                }
					
				loadLineups(matchResponse);
				loadStats(matchResponse);
				skipNextFetch = !loadNews(matchResponse);
				loadGoals(match.getEvents());
			} else {
			    // Codes 1, 2 and 3 all restart at InitActivity in a fresh task with LOGOUT set and
			    // close this screen; any other code is ignored.
			    boolean logout = error.equals("1") | error.equals("2");
				boolean param = logout | error.equals("3");
				if (param) {
					Intent intent = new Intent(getApplicationContext(), InitActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("LOGOUT", true);
					startActivity(intent);
					finish();
				}
			}
		} catch (JSONException e) {
		}
	}


	/**
	 * The queue is released here as well, so no request outlives the activity.
	 */
	@Override
	public void onDestroy() {
	    super.onDestroy();
		releaseQueue();
	}


	/**
	 * An icon id of -1 means there is no icon; INVISIBLE rather than GONE keeps the flag's space
	 * in the layout.
	 */
	private void showFlag(String country, String league, ImageView flag) {
		int resid = IconResources.getLeagueIcon(country, league);
		if (resid == -1) {
			flag.setVisibility(View.INVISIBLE);
		} else {
			flag.setVisibility(View.VISIBLE);
			flag.setImageResource(resid);
		}
	}

	/**
	 * Stores when this key may next be fetched: now plus the delay configured under
	 * repCallMatchInfo, or under repCallMatchInfoEnded for a ScheduledEvent that has ended. The
	 * value from getCallDelayMinutes is added in Calendar.SECOND units, so a value of 60 allows
	 * the next fetch one minute later.
	 */
	private void scheduleMatchInfoRefresh(AppDatabase db, String urlName) {
        String key = "repCallMatchInfo";
		if (match.getClass().getName().equals(ScheduledEvent.class.getName())) {
    		if (((ScheduledEvent) match).getCancelled()) {
    		    key = "repCallMatchInfoEnded";
    		}
		}
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, db.getCallDelayMinutes(key));
        db.saveUrlDate(urlName, calendar.getTime());
    }


	/**
	 * Taps on contentLayout do nothing. Each button plays the click sound and opens its screen,
	 * while rootLayout and okButton release the queue and finish.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() != contentLayout.getId()) {
			if (v.getId() == newsButton.getId()) {
                SoundPlayer.playSound(this, R.raw.boton_tipo_1);
				openNews();
			} else if (v.getId() == statsButton.getId()) {
                SoundPlayer.playSound(this, R.raw.boton_tipo_1);
				openStats();
			} else if (v.getId() == lineupsButton.getId()) {
                SoundPlayer.playSound(this, R.raw.boton_tipo_1);
				openLineups();
			} else if (v.getId() == rootLayout.getId() || v.getId() == okButton.getId()) {
                SoundPlayer.playSound(this, R.raw.boton_tipo_1);
				releaseQueue();
				finish();
			}
		}
	}

}
