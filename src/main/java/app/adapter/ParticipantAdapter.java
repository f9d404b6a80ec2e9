/*
 * Binds a list of PlayerStats to the rows of a ListView hosted by either
 * EscenarioPrincipalGlobalActivity or WinnerPorraPopupActivity, and the constructor picks which
 * one once. getView inflates or recycles a row and caches its widgets in a ViewHolder. It then
 * fills ranking, nick, scores, group and flag, and shows either period score bars (unplayed or
 * pending rows) or hit counters and hit icons (played rows). Bars are scaled against maximum and
 * minimum maps that come either from setDefaultScores or, lazily, from the global activity.
 * Setters such as setCategoryKey and setViewMode change shared display state, which applies to
 * rows bound after the change.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.activities.escenario.EscenarioPrincipalGlobalActivity;
import com.zalbetec.activities.popup.WinnerPorraPopupActivity;
import com.zalbetec.activities.premium.FollowerTokensActivity;
import com.zalbetec.utilities.customlayouts.GifView;
import com.zalbetec.utilities.customlayouts.TextViewDimbo;
import com.zalbetec.utilities.customlayouts.TextViewDimboAutoResize;

import app.model.PlayerStats;
import app.stats.PointsSummary;
import app.util.IconResources;
import app.util.NumberFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class ParticipantAdapter extends BaseAdapter {
	protected ArrayList<PlayerStats> participants;
	private ListView listView;
	private String nickFilter;
	private String searchText;
	public boolean showRanking = false;
	private boolean tipsterMode = false;
	private String categoryKey = "category";
	/**
	 * Any value other than 1 or 2 falls through to the weekly bar in getView, not just 0.
	 */
	private int viewMode = 0; // 0: week bar, 1: last 4 weeks bar, 2: total bar
	private boolean showAverages = false;
	/**
	 * Read from resources only on API 23 and above, where Activity.getColor exists; on older
	 * devices both stay 0.
	 */
	private int transparentColor = 0;
	private int transparentDarkColor = 0;
	private boolean hideHitsInfo = false;

	private boolean showGif = false;

	/**
	 * Exactly one of globalActivity and popupActivity is set by the constructor, and most branches
	 * in this class test which one is non-null to choose global-screen or popup behaviour.
	 */
	protected EscenarioPrincipalGlobalActivity globalActivity;
	protected WinnerPorraPopupActivity popupActivity;

	private int lastPosition = -1;
	/**
	 * Keyed by category key plus a period suffix ("_week", "_4week", "_total"), or by "none" for
	 * rows drawn without a category; each value is the maximum score used to scale bars.
	 */
	private HashMap<Integer, Boolean> checkedRows = new HashMap<Integer, Boolean>();
	/**
	 * Same keys as scoreBases, holding minimum scores; a negative minimum widens the offset added
	 * before a bar is scaled.
	 */
	private HashMap<String, Double> scoreBases;
	/**
	 * Recomputed at the start of every drawScoreBar call, so it holds no state between rows.
	 */
	private HashMap<String, Double> scoreOffsets;
	private int pointOffset = 0;

	/**
	 * Constructor.
	 *
	 * @param activity   Parent activity.
	 * @param aParticpants Array of participants.
	 * @param lv         List view.
	 */
	public ParticipantAdapter(Activity activity, ArrayList<PlayerStats> aParticpants, ListView lv, boolean showRank) {
		super();

		// The test compares exact class names, so a subclass of the global activity takes the else
		// branch. Any activity that is not exactly the global type is cast to
		// WinnerPorraPopupActivity, and passing a third type throws ClassCastException here.
		if (activity.getClass().getName().equals(EscenarioPrincipalGlobalActivity.class.getName()))
			this.globalActivity = (EscenarioPrincipalGlobalActivity) activity;
		else
			this.popupActivity = (WinnerPorraPopupActivity) activity;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			transparentColor = activity.getColor(R.color.transparente);
			transparentDarkColor = activity.getColor(R.color.transparenteOscuro);
		}

		participants = aParticpants;
		listView = lv;
		nickFilter = null;

		showRanking = showRank;
	}

	/**
	 * Draw the score bar
	 */
	private void drawScoreBar(String categoryKey, String period, Double score, ImageView bar) {
		// max and min stay null when the map has no entry for the key, and the null checks below
		// then hide the bar instead of throwing.
		Double max;
		Double min;

		// A null categoryKey (ranked rows in getView) uses the "none" entries stored by
		// setDefaultScores. Either way the maps must already be non-null, which setDefaultScores
		// or bindBars ensure.
		if (categoryKey == null) {
			max = scoreBases.get("none");
			min = scoreOffsets.get("none");
		} else {
			max = scoreBases.get(categoryKey + period);
			min = scoreOffsets.get(categoryKey + period);
		}

		// A negative minimum shifts every value up by its truncated magnitude plus one, so the
		// lowest score still maps to a positive length. Example: min -9.5 gives pointOffset (int)
		// 9.5 + 1 = 10. A missing or non-negative minimum gives an offset of 1.
		if (max != null && min != null && min < 0) {
			pointOffset = (int) Math.abs(min) + 1;
		} else {
			pointOffset = 1;
		}

		// -1 marks "no bar"; it stays so when max or score is missing or not positive after the
		// shift.
		float band = -1;

		// To avoid problems with divisions by zero, a constant is added to the maximum points and current points
		if (max != null && score != null) {
			max += pointOffset;
			score += pointOffset;
			if (max > 0 && score > 0) {
				// band is the score as a percentage of the maximum. Example: max 40, score 10, min
				// -9.5 gives offset 10, so max 50, score 20 and band 40.
				band = (float) (score * 100 / max);
			}
		}

		// INVISIBLE rather than GONE keeps the bar's slot in the layout, so rows stay aligned.
		if (band <= 0) {
			bar.setVisibility(View.INVISIBLE);
		} else {
			bar.setVisibility(View.VISIBLE);
			// The percentage is used directly as the layout weight of the bar inside its
			// LinearLayout.
			bar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, band));

			// color to draw: is growing from red to yellow and then is decreasing to green
			int color;

			ColorFilter filter;

			// Above 75 the red channel falls from 1 at band 75 (yellow) to 0 at band 100 (green).
			// Example: band 87.5 gives red (25 - 12.5) / 25 = 0.5 with green 1.
			if (band > 75) {
				color = makeColor((25 - (band - 75)) / 25, 1, 0);
				filter = new LightingColorFilter(color, 0);
			} else {
				// At or below 75 red stays full and green rises with the band. Example: band 0 is
				// pure red, and band 37.5 gives green 0.5, an orange.
				color = makeColor(1, band / 75, 0);
				filter = new LightingColorFilter(color, 0);
			}

			// LightingColorFilter multiplies the drawable's colours by color and adds nothing,
			// tinting the bar image.
			bar.setColorFilter(filter);
		}
	}

	/**
	 * Sets a stat text with value. If empty set dash '-' with special width
	 */
	private void setStatText(TextView stat, Double value, int count) {
		// The cast requires the TextView's parent to be a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stat.getLayoutParams();
		// A zero value counts as "no data" only when there were no matches; zero with count above
		// 0 prints "0". The dash takes MATCH_PARENT width, and numbers wrap their content.
		if (value == null || (value == 0 && count <= 0)) {
			stat.setText("-");
			params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			// Whole, finite values print without decimals: 12.0 prints "12", while 12.345 goes
			// through formatFixed with 2 decimals. Infinity fails the test because floor(inf) ==
			// inf, so it is formatted rather than cast to int.
			if (value == Math.floor(value) && !Double.isInfinite(value)) {
				stat.setText(Integer.toString(value.intValue()));
			} else {
				stat.setText(NumberFormatter.formatFixed(value, 2));
			}

			params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		}
	}

	/**
	 * Hides all six full-time and six half-time hit icons. A recycled row would otherwise keep the
	 * icon of the item it showed before, since bindScoreHit and bindHalfHit only ever turn one
	 * icon on.
	 */
	private void hideAllHits(ViewHolder holder) {
		holder.hitScoreIcon.setVisibility(View.GONE);
		holder.hitNoHitIcon.setVisibility(View.GONE);
		holder.hitDiffIcon.setVisibility(View.GONE);
		holder.hitGoalsWinnerIcon.setVisibility(View.GONE);
		holder.hitGoalsTotalIcon.setVisibility(View.GONE);
		holder.hit1x2Icon.setVisibility(View.GONE);

		holder.hitScoreHalfIcon.setVisibility(View.GONE);
		holder.hitNoHitHalfIcon2.setVisibility(View.GONE);
		holder.hitDiffHalfIcon.setVisibility(View.GONE);
		holder.hitGoalsWinnerHalfIcon.setVisibility(View.GONE);
		holder.hitGoalsTotalHalfIcon.setVisibility(View.GONE);
		holder.hitNoHitHalfIcon.setVisibility(View.GONE);
	}

	private void bindHitIcons(PlayerStats item, ViewHolder holder, boolean scored) {
		boolean played = item.isPlayed();
		boolean active = item.isActive();

		// Set hit icons visibility
		holder.paypalIcon.setVisibility(View.GONE);
		holder.hitLayout.setVisibility(View.VISIBLE);
		holder.hitHalfLayout.setVisibility(View.VISIBLE);

		// Unplayed or pending rows hide the hit layouts with INVISIBLE, keeping their space, and
		// drop the prize and token views entirely.
		if (!played || item.isPendingFlag()) {
			holder.hitLayout.setVisibility(View.INVISIBLE);
			holder.hitHalfLayout.setVisibility(View.INVISIBLE);
			holder.paypalIcon.setVisibility(View.GONE);

			// Points
			holder.pointsText.setVisibility(View.GONE);

			holder.marginPrizeTokensView.setVisibility(View.GONE);
			holder.tokensLayout.setVisibility(View.GONE);

		} else {
			// The token counter only appears for an exact-score hit while showGif is set, and it
			// always shows 1.
			if (item.isHitScore() && showGif) {
				holder.tokensLayout.setVisibility(View.VISIBLE);
				holder.tokensText.setText(Integer.toString(1));
			} else {
				holder.tokensLayout.setVisibility(View.GONE);
			}

			// The prize is shown only when MainActivity allows it, the item is active, and
			// setHideHitsInfo(true) has not been called.
			if (MainActivity.getHasVisibilityOverPrizes() && active && !hideHitsInfo) {
				String weeklyPrize = item.getBetWithCurrency();

				// On the global screen the prize goes into pointsText with the PayPal icon. The
				// spacer between prize and tokens appears only when both are present, so it
				// depends on the token visibility set just above.
				if (globalActivity != null) {
					holder.paypalIcon.setVisibility(View.VISIBLE);
					holder.pointsText.setVisibility(View.VISIBLE);
					holder.pointsText.setText(weeklyPrize);

					if(!weeklyPrize.isEmpty() && (holder.tokensLayout.getVisibility() == View.VISIBLE)) {
						holder.marginPrizeTokensView.setVisibility(View.VISIBLE);
					}
				} else if (popupActivity != null) {
					holder.paypalIcon.setVisibility(View.GONE);
					holder.pointsText.setVisibility(View.GONE);
					holder.marginPrizeTokensView.setVisibility(View.GONE);
					holder.tokensLayout.setVisibility(View.GONE);
					holder.paypalRightText.setText(weeklyPrize);
					holder.scoresLayout.setVisibility(View.GONE);
				}
			}

			// Set right scores visibility
			hideAllHits(holder);
			bindScoreHit(item, holder);
			bindHalfHit(item, holder);
		}
	}

	private void bindScoreHit(PlayerStats item, ViewHolder holder) {
		boolean exactScore = item.isHitScore();
		boolean exactDiff = item.isHitDiff();
		boolean goalsWinner = item.isHitGoalsWinner();
		boolean totalGoals = item.isHitGoalsTotal();
		boolean exact1x2 = item.isHit1x2();

		// Checks run in priority order and only the first true flag shows. Example: an item that
		// hit both the exact score and the 1x2 result shows only hitScoreIcon. With no flag set,
		// hitNoHitIcon is shown.
		if (exactScore) {
			holder.hitScoreIcon.setVisibility(View.VISIBLE);
		} else if (exactDiff) {
			holder.hitDiffIcon.setVisibility(View.VISIBLE);
		} else if (goalsWinner) {
			holder.hitGoalsWinnerIcon.setVisibility(View.VISIBLE);
		} else if (totalGoals) {
			holder.hitGoalsTotalIcon.setVisibility(View.VISIBLE);
		} else if (exact1x2) {
			holder.hit1x2Icon.setVisibility(View.VISIBLE);
		} else {
			holder.hitNoHitIcon.setVisibility(View.VISIBLE);
		}
	}

	private void bindHalfHit(PlayerStats item, ViewHolder holder) {
		boolean exactScoreHalf = item.isHitScoreHalf();
		boolean exactDiffHalf = item.isHitDiffHalf();
		boolean goalsWinnerHalf = item.isHitGoalsWinnerHalf();
		boolean totalGoalsHalf = item.isHitGoalsTotalHalf();
		boolean exact1x2Half = item.isHit1x2Half();

		// Same priority order for the half-time result. Note the field wiring: the 1x2 case shows
		// hitNoHitHalfIcon, which getView binds to R.id.imHit1x2Half, and the no-hit case shows
		// hitNoHitHalfIcon2, bound to R.id.imHitNoHitHalf.
		if (exactScoreHalf) {
			holder.hitScoreHalfIcon.setVisibility(View.VISIBLE);
		} else if (exactDiffHalf) {
			holder.hitDiffHalfIcon.setVisibility(View.VISIBLE);
		} else if (goalsWinnerHalf) {
			holder.hitGoalsWinnerHalfIcon.setVisibility(View.VISIBLE);
		} else if (totalGoalsHalf) {
			holder.hitGoalsTotalHalfIcon.setVisibility(View.VISIBLE);
		} else if (exact1x2Half) {
			holder.hitNoHitHalfIcon.setVisibility(View.VISIBLE);
		} else {
			holder.hitNoHitHalfIcon2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works on the shared holder field, so it must be called from getView after holder points at
	 * the row being bound. getView passes mark as following && !hasScore.
	 */
	private void highlightScores(Activity activity, boolean mark) {
		int bright = activity.getResources().getColor(R.color.white);
		int dark = activity.getResources().getColor(R.color.negro);

		// Marked rows get the "following" background with white text on a dark shadow, and
		// unmarked rows get the plain background with the colours swapped.
		if (mark) {
			holder.localScoreBg.setBackgroundResource(R.drawable.ic_escenario_marcador_resultado_bg_following);
			holder.visitorScoreBg.setBackgroundResource(R.drawable.ic_escenario_marcador_resultado_bg_following);

			styleScoreText(holder.localScoreText, bright, dark);
			styleScoreText(holder.visitorScoreText, bright, dark);
			styleScoreText(holder.localHalfScoreText, bright, dark);
			styleScoreText(holder.visitorHalfScoreText, bright, dark);
		} else {
			holder.localScoreBg.setBackgroundResource(R.drawable.ic_escenario_marcador_resultado_bg);
			holder.visitorScoreBg.setBackgroundResource(R.drawable.ic_escenario_marcador_resultado_bg);

			styleScoreText(holder.localScoreText, dark, bright);
			styleScoreText(holder.visitorScoreText, dark, bright);
			styleScoreText(holder.localHalfScoreText, dark, bright);
			styleScoreText(holder.visitorHalfScoreText, dark, bright);
		}
	}

	private void styleScoreText(TextView textView, int textColor, int shadowColor) {
		textView.setTextColor(textColor);
		// Keeps the view's existing shadow radius and offsets and only replaces the shadow colour.
		textView.setShadowLayer(textView.getShadowRadius(), textView.getShadowDx(), textView.getShadowDy(), shadowColor);
	}

	/**
	 * Method to add bars
	 */
	private void bindBars(PlayerStats item, ViewHolder holder) {
		// Bars are drawn only on the global screen; popup rows leave the bar images as they were.
		if (globalActivity == null)
			return;
		PointsSummary category = item.getPeriodStats().get(categoryKey);
		// A missing category is drawn as an all-zero summary rather than skipped.
		if (category == null) {
			category = new PointsSummary(0, 0, 0, null, null, null);
		}

		// The activity's maps are fetched once and cached. If setDefaultScores has already created
		// these maps they are non-null, so the activity's maps are never fetched. If the activity
		// returns null, the method returns without drawing, and the next row tries again.
		if (scoreBases == null) {
			scoreBases = globalActivity.getMaxScores();
			if (scoreBases == null)
				return;
		}

		if (scoreOffsets == null) {
			scoreOffsets = globalActivity.getMinScores();
			if (scoreOffsets == null)
				return;
		}

		// Each period suffix is appended to categoryKey to find the matching max and min entries;
		// e.g. the default key gives "category_week".
		drawScoreBar(categoryKey, "_week", category.getPointsLastWeek(), holder.barWeekIcon);
		drawScoreBar(categoryKey, "_4week", category.getPointsFour(), holder.bar4WeekIcon);
		drawScoreBar(categoryKey, "_total", category.getPointsTotal(), holder.barTotalIcon);
	}

	/**
	 * Method to add float points
	 */
	private void bindPoints(PlayerStats item, ViewHolder holder) {
		// Like bindBars, a missing category becomes an all-zero summary. summaryNull additionally
		// needs the item's points order to be null or exactly 0.0.
		PointsSummary category = item.getPeriodStats().get(categoryKey);
		boolean summaryNull = false;
		if (category == null) {
			category = new PointsSummary(0, 0, 0, null, null, null);
			if (item.getPointsOrder() == null || item.getPointsOrder().equals(0.0)) {
				summaryNull = true;
			}
		}

		Double totalPoints = category.getPointsLastWeek();
		int totalWeeks = category.getMatchesLastWeek();

		// Bind weekly points and plays
		if (showAverages && totalPoints != null && totalWeeks > 0) {
			// In averages mode the total becomes points per match. Example: 30 points over 4
			// matches gives 7.5, printed as "7.50". A count of 0 skips the division and leaves the
			// raw total.
			totalPoints = totalPoints / (double) totalWeeks;
		}
		setStatText(holder.pointsWeekText, totalPoints, totalWeeks);
		// This overwrites the points-order text that getView set just before calling bindPoints,
		// replacing it with a dash for items with no summary and no weekly matches.
		if (summaryNull) {
			if (totalWeeks <= 0) {
				holder.pointsWeekOrderText.setText("-");
			}
		}

		totalPoints = category.getPointsFour();
		totalWeeks = category.getMatchesFour();

		// Bind last 4 weeks points and plays
		if (showAverages && totalPoints != null && totalWeeks > 0) {
			totalPoints = totalPoints / (double) totalWeeks;
		}
		setStatText(holder.points4WeekText, totalPoints, totalWeeks);

		// Bind total points and plays
		totalPoints = category.getPointsTotal();
		totalWeeks = category.getMatchesTotal();
		if (showAverages && totalPoints != null && totalWeeks > 0) {
			totalPoints = totalPoints / (double) totalWeeks;
		}
		setStatText(holder.pointsTotalText, totalPoints, totalWeeks);
	}

	/**
	 * Reads the shared holder field, so it must be called after getView has assigned it. Both
	 * icons are reset first because the row may be recycled.
	 */
	private void updateRightScore(PlayerStats item) {
		holder.rightScoreIcon.setVisibility(View.INVISIBLE);
		holder.tipsterSelfIcon.setVisibility(View.GONE);

		item.hasScore();
		// Only an exact-score hit shows rightScoreIcon; every other case leaves it INVISIBLE.
		boolean hasExactScore = item.isHitScore();

		if (hasExactScore) {
			holder.rightScoreIcon.setVisibility(View.VISIBLE);
		}
	}

	private void openFollowerTokens(PlayerStats item) {
		if (globalActivity == null)
			return;
		// Works only from the global screen, because both the Intent context and the activity that
		// receives the result are globalActivity.
		Intent iFollowerTokens = new Intent(globalActivity, FollowerTokensActivity.class);

		iFollowerTokens.putExtra("userID", item.getId());
		iFollowerTokens.putExtra("nick", item.getNick());
		if (globalActivity != null) {
			iFollowerTokens.putExtra("porraID", globalActivity.getPorraId());
			iFollowerTokens.putExtra("followerTokens", MainActivity.followerTokens);
			// The result comes back to globalActivity's onActivityResult under request code 52.
			globalActivity.startActivityForResult(iFollowerTokens, 52);
		}
	}

	public void setShowRanking(boolean showRank) {
		showRanking = showRank;
	}

	public void setShowGif(boolean showGif) {
		this.showGif = showGif;
	}

	/**
	 * Returns the amount of participants.
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return participants.size();
	}

	/**
	 * Returns the participant at an specified position.
	 *
	 * @param position Position of an participant.
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return participants.get(position);
	}

	/**
	 * Returns the id of an participant at an specified position.
	 *
	 * @param position Position of an participant.
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Shared by every getView call and reassigned on each one; highlightScores and
	 * updateRightScore read it instead of taking a parameter.
	 */
	ViewHolder holder;

	/**
	 * Returns a view for an participant depending on its position.
	 *
	 * @param index       Index of the participant.
	 * @param view        View of the participant.
	 * @param parent      Parent view.
	 * @return View of the participant.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		// The constructor sets exactly one of the two activities, so this always yields a usable
		// Context.
		Activity activity = globalActivity != null ? globalActivity : popupActivity;

		final PlayerStats item = participants.get(index);

		if (view == null) {
			// Create the view
			holder = new ViewHolder();
			// Inflated with a null parent; the row's size then comes from the layout params set
			// below and from the list view.
			view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_global_participant, null);

			// View holder pattern
			holder.backgroundIcon = view.findViewById(R.id.imBackground);
			holder.tipsterSelfIcon = view.findViewById(R.id.imTipsterSelf);
			holder.rightScoreIcon = view.findViewById(R.id.imRightScore);

			// Ranking position
			holder.positionLayout = view.findViewById(R.id.rlPosition);
			holder.nickLayout = view.findViewById(R.id.lyNick);
			holder.scoreTipsterLayout = view.findViewById(R.id.lyScoreTipster);

			holder.scoreTipsterText = view.findViewById(R.id.tvScoreTipster);
			holder.rankingText = view.findViewById(R.id.tvRanking);
			// Called on the auto-resizing ranking view right after lookup, before any text is set.
			holder.rankingText.setCacheEnabled(false);
			holder.rankingAuxText = view.findViewById(R.id.tvRankingAux);
			holder.nickText = view.findViewById(R.id.tvNick);
			holder.pointsText = view.findViewById(R.id.tvPoints);
			holder.pointsText.setText("");
			holder.pointsText.setVisibility(View.GONE);
			holder.marginPrizeTokensView = view.findViewById(R.id.viewMarginPrizeTokens);
			holder.tokensLayout = view.findViewById(R.id.lyTokens);
			holder.tokensText = view.findViewById(R.id.tvTokens);
			holder.gifBox = view.findViewById(R.id.gifLocalBox);
			holder.gifBox.setGifImageDrawableId(R.drawable.spinning_orange_box);
			// Receives globalActivity even in the popup, where that field is null.
			holder.gifBox.setActivity(globalActivity);

			// Scores
			holder.localScoreBg = view.findViewById(R.id.rlLocalScoreBg);
			holder.visitorScoreBg = view.findViewById(R.id.rlVisitorScoreBg);

			holder.localScoreText = view.findViewById(R.id.tvLocalScore);
			holder.visitorScoreText = view.findViewById(R.id.tvVisitorScore);
			holder.localHalfScoreText = view.findViewById(R.id.tvLocalScoreHalf);
			holder.visitorHalfScoreText = view.findViewById(R.id.tvVisitorScoreHalf);
			holder.numChangesScoreLayout = view.findViewById(R.id.lyNumChangesScore);
			holder.numChangesScoreText = view.findViewById(R.id.tvNumChangesScore);
			holder.onGoingDuelsLayout = view.findViewById(R.id.rlOnGoingDuels);
			holder.onGoingDuelsText = view.findViewById(R.id.tvOnGoingDuels);

			// Duels
			holder.duelsLayout = view.findViewById(R.id.rlDuels);

			// Ordering
			holder.orderLayout = view.findViewById(R.id.rlOrder);

			// Hits
			holder.hitLayout = view.findViewById(R.id.rlHit);
			holder.hitHalfLayout = view.findViewById(R.id.rlHitHalf);

			// Points
			holder.pointsLayout = view.findViewById(R.id.rlPoints);

			// Players
			holder.playersLayout = view.findViewById(R.id.rlPlayers);
			holder.playersText = view.findViewById(R.id.tvPlayers);

			// Duels
			holder.duelsText = view.findViewById(R.id.tvDuels);

			// Order
			holder.orderText = view.findViewById(R.id.tvOrder);

			// Points
			holder.pointsWeekOrderText = view.findViewById(R.id.tvPointsWeekOrder);

			// Icons hit
			holder.hitScoreIcon = view.findViewById(R.id.imHitScore);
			holder.hitDiffIcon = view.findViewById(R.id.imHitDiff);
			holder.hitGoalsWinnerIcon = view.findViewById(R.id.imHitGoalsWinner);
			holder.hitGoalsTotalIcon = view.findViewById(R.id.imHitGoalsTotal);
			holder.hit1x2Icon = view.findViewById(R.id.imHit1x2);
			holder.hitNoHitIcon = view.findViewById(R.id.imHitNoHit);
			holder.hitScoreHalfIcon = view.findViewById(R.id.imHitScoreHalf);
			holder.hitDiffHalfIcon = view.findViewById(R.id.imHitDiffHalf);
			holder.hitGoalsWinnerHalfIcon = view.findViewById(R.id.imHitGoalsWinnerHalf);
			holder.hitGoalsTotalHalfIcon = view.findViewById(R.id.imHitGoalsTotalHalf);
			holder.hitNoHitHalfIcon = view.findViewById(R.id.imHit1x2Half);
			holder.hitNoHitHalfIcon2 = view.findViewById(R.id.imHitNoHitHalf);
			holder.paypalIcon = view.findViewById(R.id.imPaypal);

			holder.goalAndGoIcon = view.findViewById(R.id.imGoalAndGoFriend);
			holder.facebookFriendIcon = view.findViewById(R.id.imFacebookFriend);
			holder.flagIcon = view.findViewById(R.id.imFlag);
			holder.groupIcon = view.findViewById(R.id.imGroup);
			holder.groupText = view.findViewById(R.id.tvGroup);

			// Points Bar
			holder.hitsLayout = view.findViewById(R.id.lyHitsParticipant);

			holder.pointsBarLayout = view.findViewById(R.id.lyPointsBarParticipant);
			holder.pointsWeekText = view.findViewById(R.id.tvPointsWeek);
			holder.points4WeekText = view.findViewById(R.id.tvPoints4Week);
			holder.pointsTotalText = view.findViewById(R.id.tvPointsTotal);
			holder.barWeekIcon = view.findViewById(R.id.imBarWeek);
			holder.bar4WeekIcon = view.findViewById(R.id.imBar4Week);
			holder.barTotalIcon = view.findViewById(R.id.imBarTotal);
			holder.barWeekLayout = view.findViewById(R.id.lyBarWeek);
			holder.bar4WeekLayout = view.findViewById(R.id.lyBar4Week);
			holder.barTotalLayout = view.findViewById(R.id.lyBarTotal);

			holder.gifsLayout = view.findViewById(R.id.lyGifs);
			holder.scoresLayout = view.findViewById(R.id.rlScores);
			holder.scoresLayout.setVisibility(View.GONE);
			holder.paypalRightText = view.findViewById(R.id.tvPaypalRight);

			// Popup rows drop the background and score block and show the right-hand prize text
			// instead.
			if (popupActivity != null) {
				holder.backgroundIcon.setVisibility(View.GONE);
				holder.scoresLayout.setVisibility(View.GONE);
				holder.paypalRightText.setVisibility(View.VISIBLE);
			} else {
				holder.backgroundIcon.setVisibility(View.VISIBLE);
				holder.scoresLayout.setVisibility(View.VISIBLE);
				holder.paypalRightText.setVisibility(View.GONE);
			}

			// Column weights are chosen once, when the view is inflated, from the item it is first
			// created for. A recycled view keeps these weights and duelsLayout visibility whatever
			// item it later shows.
			if (item.isBeforePointsOrder()) {
				holder.hitsLayout.setWeightSum(6.0f);
				holder.hitsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f));
				holder.pointsBarLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.55f));
				holder.nickLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.25f));
			} else {
				holder.duelsLayout.setVisibility(View.GONE);
				holder.hitsLayout.setWeightSum(5.0f);
				holder.hitsLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.46f));
				holder.pointsBarLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.46f));
				holder.nickLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.31f));
			}

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Hide tokens
		holder.tokensLayout.setVisibility(View.GONE);
		holder.marginPrizeTokensView.setVisibility(View.GONE);

		// Init variables
		boolean hasScore = item.hasScore();
		boolean played = item.isPlayed();

		// Ranking position
		holder.rankingAuxText.setText(Integer.toString(item.getPosition() + 1));
		holder.rankingText.setText(Integer.toString(item.getPosition() + 1));

		// Bind points
		holder.nickText.setText(item.getNick());

		// Items with a rank use a compact layout. It has only the total bar, scaled against the
		// "none" entries from setDefaultScores, plus the tipster nick, and getView returns early.
		// The "none" entries must exist before such a row is bound, or drawScoreBar fails on a
		// null map.
		if (item.getRank() != null) {
			setStatText(holder.pointsTotalText, item.getLastWeekPoints(), 1);

			holder.pointsBarLayout.setVisibility(View.VISIBLE);
			holder.hitsLayout.setVisibility(View.GONE);

			holder.barWeekLayout.setVisibility(View.GONE);
			holder.bar4WeekLayout.setVisibility(View.GONE);
			holder.barTotalLayout.setVisibility(View.VISIBLE);
			drawScoreBar(null, "_total", item.getLastWeekPoints(), holder.barTotalIcon);

			updateRightScore(item);

			holder.gifsLayout.setVisibility(View.GONE);
			holder.scoresLayout.setVisibility(View.GONE);
			holder.flagIcon.setVisibility(View.GONE);

			holder.scoreTipsterText.setText(item.getNick());

			holder.scoreTipsterLayout.setVisibility(View.VISIBLE);
			holder.nickLayout.setVisibility(View.GONE);
			holder.positionLayout.setVisibility(View.GONE);

			return view;
		} else {
			// Restores views that the rank branch hides, in case this view was last used for a
			// ranked item.
			holder.rightScoreIcon.setVisibility(View.GONE);
			holder.tipsterSelfIcon.setVisibility(View.GONE);
			holder.scoreTipsterLayout.setVisibility(View.GONE);
			holder.nickLayout.setVisibility(View.VISIBLE);
			holder.positionLayout.setVisibility(View.VISIBLE);
		}

		boolean following = item.isFollowing();

		// Shows the gif box or the scores
		if (!hasScore && !played && !following) {
			holder.gifsLayout.setVisibility(View.VISIBLE);
			holder.scoresLayout.setVisibility(View.GONE);

			holder.gifsLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openFollowerTokens(item);
				}
			});
			holder.gifBox.setVisibility(View.VISIBLE);

			holder.localScoreText.setText("");
			holder.visitorScoreText.setText("");
			holder.localHalfScoreText.setText("");
			holder.visitorHalfScoreText.setText("");
		} else {
			holder.gifsLayout.setVisibility(View.GONE);
			holder.scoresLayout.setVisibility(View.VISIBLE);

			// Scores
			holder.localScoreText.setText(Integer.toString(item.getLocalScore()));
			holder.visitorScoreText.setText(Integer.toString(item.getVisitorScore()));

			// A negative local half-time score means there is no half-time result, and both
			// half-time texts are blanked.
			if (item.getLocalScoreHalf() >= 0) {
				holder.localHalfScoreText.setText(Integer.toString(item.getLocalScoreHalf()));
				holder.visitorHalfScoreText.setText(Integer.toString(item.getVisitorScoreHalf()));
			} else {
				holder.localHalfScoreText.setText("");
				holder.visitorHalfScoreText.setText("");
			}

			highlightScores(activity, following && !hasScore);
		}

		// Group
		int group = item.getGroup();
		// A negative group hides the icon with INVISIBLE, keeping its space; otherwise the label
		// is one-based, so group 0 shows "1".
		if (group < 0) {
			holder.groupIcon.setVisibility(View.INVISIBLE);
			holder.groupText.setText("");
		} else {
			holder.groupIcon.setVisibility(View.VISIBLE);
			holder.groupIcon.setImageResource(IconResources.getLevelSquareIcon(group));
			holder.groupText.setText(Integer.toString(group + 1));
		}

		String language = item.getLanguage();

		// Checked first because a switch on a null String throws NullPointerException.
		if (language == null) {
			holder.flagIcon.setVisibility(View.GONE);
		} else {
			holder.flagIcon.setVisibility(View.VISIBLE);

			switch (language) {
				case "en":
					holder.flagIcon.setImageResource(R.drawable.btn_idioma_tight_en);
					break;
				case "es":
					holder.flagIcon.setImageResource(R.drawable.btn_idioma_tight_sp);
					break;
				case "fr":
					holder.flagIcon.setImageResource(R.drawable.btn_idioma_tight_fr);
					break;
				default:
					holder.flagIcon.setVisibility(View.GONE);
					break;
			}
		}

		// Ordering points week
		Double pointsOrder = item.getPointsOrder();
		// Printed with two decimals, e.g. through formatFixed(3.5, 2); bindPoints may replace it
		// with a dash right after.
		if (pointsOrder == null) {
			holder.pointsWeekOrderText.setText("-");
		} else {
			holder.pointsWeekOrderText.setText(NumberFormatter.formatFixed(pointsOrder, 2));
		}

		bindPoints(item, holder);

		// Set hit icons visibility
		if (!played || item.isPendingFlag()) {
			// Show points bar instead
			holder.hitsLayout.setVisibility(View.GONE);
			holder.pointsBarLayout.setVisibility(View.VISIBLE);
			bindBars(item, holder);
			holder.barWeekLayout.setVisibility(View.GONE);
			holder.bar4WeekLayout.setVisibility(View.GONE);
			holder.barTotalLayout.setVisibility(View.GONE);
			// Only one period bar is shown: mode 1 the four-week bar, mode 2 the total bar, and
			// any other value the weekly bar.
			if (viewMode == 1)
				holder.bar4WeekLayout.setVisibility(View.VISIBLE);
			else if (viewMode == 2)
				holder.barTotalLayout.setVisibility(View.VISIBLE);
			else
				holder.barWeekLayout.setVisibility(View.VISIBLE);
		} else {
			holder.pointsBarLayout.setVisibility(View.GONE);
			holder.hitsLayout.setVisibility(View.VISIBLE);

			int order = item.getLastPosition();
			String weeklyPrize = item.getNote();

			// The note goes into pointsText only when the item has a score and a non-negative last
			// position. The view is hidden right after, and bindHitIcons may show it again with
			// the prize text.
			if (hasScore && order >= 0) {
				holder.pointsText.setText(weeklyPrize);
			}

			holder.pointsText.setVisibility(View.GONE);

			// Players
			int players = item.getHitPlayers();
			if (players > 0) {
				holder.playersText.setText(Integer.toString(players));
				holder.playersLayout.setVisibility(View.VISIBLE);
			} else {
				holder.playersLayout.setVisibility(View.INVISIBLE);
			}

			// OnGoingDuels
			int onGoingDuels = item.getNumUndetermined();
			// On-going duels are never shown in the popup or when the global activity hides them;
			// forcing the count to 0 routes both cases to the INVISIBLE branch.
			if (globalActivity == null || globalActivity.hidesOnGoingDuels()) {
				onGoingDuels = 0;
			}
			if (onGoingDuels > 0) {
				holder.onGoingDuelsLayout.setVisibility(View.VISIBLE);
				holder.onGoingDuelsText.setText(Integer.toString(onGoingDuels));
			} else {
				holder.onGoingDuelsLayout.setVisibility(View.INVISIBLE);
			}

			// Duels are handled only in the wider layout chosen for items before the points order;
			// in the other layout duelsLayout was set GONE at inflation.
			if (item.isBeforePointsOrder()) {
				// Duels
				int duels = item.getDuelPointsUsed();
				if (duels > 0) {
					if (!played && !hasScore) {
						holder.duelsLayout.setVisibility(View.INVISIBLE);
					} else {
						holder.duelsLayout.setVisibility(View.VISIBLE);
						holder.duelsText.setText(Integer.toString(duels));
					}
				} else {
					holder.duelsLayout.setVisibility(View.INVISIBLE);
				}
			}

			// Order
			int orderNum = item.getHitOrder();
			if (orderNum > 0) {
				holder.orderLayout.setVisibility(View.VISIBLE);
				holder.orderText.setText(Integer.toString(orderNum));
			} else {
				holder.orderLayout.setVisibility(View.INVISIBLE);
			}

			// Scores change
			int changes = item.getChangedDuringGame();
			if (changes > 0) {
				holder.numChangesScoreLayout.setVisibility(View.VISIBLE);
				holder.numChangesScoreText.setText(Integer.toString(changes));
			} else {
				holder.numChangesScoreLayout.setVisibility(View.GONE);
			}
		}

		// Runs after the played-row block so it can override the visibility of pointsText, tokens
		// and hit icons set above.
		bindHitIcons(item, holder, hasScore);

		String userID = item.getId();
		MainActivity.hasList(userID);
		boolean isLookup = MainActivity.hasLookup(userID);

		holder.facebookFriendIcon.setVisibility(View.GONE);
		// Only the lookup result affects the display; facebookFriendIcon is always hidden, and
		// goalAndGoIcon uses INVISIBLE to keep its space.
		if (isLookup) {
			holder.goalAndGoIcon.setVisibility(View.VISIBLE);
		} else {
			holder.goalAndGoIcon.setVisibility(View.INVISIBLE);
		}

		// Animate only rows that were not bound at this position before
		if (globalActivity != null && index != holder.getPosition()) {
			Animation anim = AnimationUtils.loadAnimation(globalActivity, R.anim.appear_grow_porra);
			view.startAnimation(anim);
		}

		// Records the index so the animation check above can tell a refresh from a move to a new
		// index.
		holder.setPosition(index);

		lastPosition = index;

		return view;
	}

	/**
	 * This class contain all possible item widgets (views).
	 */
	static class ViewHolder {
		public ImageView backgroundIcon;

		public LinearLayout gifsLayout;
		public LinearLayout scoresLayout;
		public ImageView paypalIcon;
		public ImageView goalAndGoIcon;
		public ImageView facebookFriendIcon;
		public TextView paypalRightText;

		public ImageView tipsterSelfIcon;
		public ImageView rightScoreIcon;
		public RelativeLayout positionLayout;
		public LinearLayout nickLayout;
		public LinearLayout scoreTipsterLayout;
		public TextView scoreTipsterText;
		public TextViewDimboAutoResize rankingText;
		public TextViewDimbo rankingAuxText;
		public TextView nickText;
		public TextView pointsText;
		public TextView tokensText;
		public LinearLayout tokensLayout;
		public View marginPrizeTokensView;

		// Scores
		public RelativeLayout localScoreBg;
		public RelativeLayout visitorScoreBg;
		public TextView localScoreText;
		public TextView visitorScoreText;
		public TextView localHalfScoreText;
		public TextView visitorHalfScoreText;

		public TextView numChangesScoreText;
		public LinearLayout numChangesScoreLayout;

		// Duels
		public RelativeLayout onGoingDuelsLayout;
		public TextView onGoingDuelsText;

		// gifs
		public GifView gifBox;

		public RelativeLayout duelsLayout;
		public RelativeLayout orderLayout;

		public RelativeLayout hitLayout;
		public RelativeLayout hitHalfLayout;
		public RelativeLayout pointsLayout;
		public RelativeLayout playersLayout;

		public TextView duelsText;
		public TextView playersText;
		public TextView orderText;
		public TextView pointsWeekOrderText;

		public ImageView hitScoreIcon;
		public ImageView hitNoHitIcon;
		public ImageView hitDiffIcon;
		public ImageView hitGoalsTotalIcon;
		public ImageView hitGoalsWinnerIcon;
		public ImageView hit1x2Icon;
		public ImageView hitScoreHalfIcon;
		public ImageView hitDiffHalfIcon;
		public ImageView hitGoalsTotalHalfIcon;
		public ImageView hitGoalsWinnerHalfIcon;
		public ImageView hitNoHitHalfIcon;
		public ImageView hitNoHitHalfIcon2;

		public LinearLayout hitsLayout;
		public RelativeLayout pointsBarLayout;
		public TextView pointsWeekText, points4WeekText, pointsTotalText;
		public ImageView barWeekIcon, bar4WeekIcon, barTotalIcon;
		public LinearLayout barWeekLayout, bar4WeekLayout, barTotalLayout;

		public ImageView flagIcon;
		public ImageView groupIcon;
		public TextView groupText;

		/**
		 * -1 until the first bind, which lets getView treat a new holder as never shown.
		 */
		private int position = -1;

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * Set the name filter.
	 */
	public void setNickFilter(String nick) {
		nickFilter = nick;
	}

	public void setSearchText(String text) {
		searchText = text;
	}

	public void setHideHitsInfo(boolean hide) {
		hideHitsInfo = hide;
	}

	/**
	 * Notify that data set has changed.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Only delegates to BaseAdapter, which makes the list call getView again for visible rows.
		super.notifyDataSetChanged();
	}

	/**
	 * Used both as the key into the item's period stats and as the prefix of the score-map keys;
	 * it starts as "category".
	 */
	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}

	public void setViewMode(int mode) {
		viewMode = mode;
	}

	/**
	 * Stores the bounds under "none", the key drawScoreBar uses when it gets a null category
	 * (ranked rows). Because it creates both maps when they are missing, bindBars then no longer
	 * loads the activity's maps.
	 */
	public void setDefaultScores(Double maxScore, Double minScore) {
		if (scoreBases == null) {
			scoreBases = new HashMap<>();
		}
		if (scoreOffsets == null) {
			scoreOffsets = new HashMap<>();
		}

		scoreBases.put("none", maxScore);
		scoreOffsets.put("none", minScore);
	}

	/**
	 * Maps channels from 0..1 to 0..255 with rounding and full alpha, packed as 0xAARRGGBB.
	 * Example: 0.5 gives (int) (127.5 + 0.5) = 128, so makeColor(1, 0.5f, 0) is 0xFFFF8000.
	 */
	private static int makeColor(float redChannel, float greenChannel, float blueChannel) {
		int a = 0xFF;
		int r = (int) (redChannel * 0xFF + 0.5f);
		int g = (int) (greenChannel * 0xFF + 0.5f);
		int b = (int) (blueChannel * 0xFF + 0.5f);

		return a << 24 | r << 16 | g << 8 | b;
	}
}
