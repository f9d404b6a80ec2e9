/*
 * Keeps a list of point-history rows for a ListView and fills it in one of two ways: in bulk from
 * a JSON object's history array, or one row at a time from a single JSON object. Both paths add
 * entries to the shared list that the adapter also holds. They then sort it, give each row a
 * running total counting down from the offset, and tell the adapter to redraw. onCreateView must
 * run first, because it creates the list and adapter the other methods use. setOffset should be
 * called before loading so the totals start from the intended value.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalbetec.R;

import app.model2.DuelMatch;
import app.model2.HistoryEntry;
import app.model2.NickEntry;
import app.model2.ProductEntry;

import game.duel.PieceComparator;

import duel.list.HistoryAdapter;

import app.util.DateUtils2;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsHistoryFragment extends Fragment {
	/**
	 * Running total shown on the first row after sorting; it stays 0 unless setOffset is called.
	 */
	private int offset;
	private ListView listView;
	private HistoryAdapter adapter;
	/**
	 * The same list instance is passed to the adapter, so changes appear after
	 * notifyDataSetChanged.
	 */
	private ArrayList<HistoryEntry> entries;
	private RelativeLayout emptyView;

	private void sortEntries() {
		// Order comes from PieceComparator; updatePositions relies on this order, so sorting must
		// happen first.
		Collections.sort(entries, new PieceComparator());
	}
	private void updatePositions() {
		int pos;

		pos = entries.size();
		pos = offset;
		// Each entry shows the running total, counting down from the offset
		for (HistoryEntry entry : entries) {
			// For example, offset 100 with rows of 30 and -10 points gives totals 100 and 70.
			entry.setTotalPoints(pos);
			pos -= entry.getPoints();
		}
	}

	/**
	 * Appends one product row. The id comes from "id", else "porraID", else "_id"; if none exists,
	 * or "date" is missing, the exception reaches the outer catch and nothing is added. Unlike
	 * loadEntries, a row with absent or zero points is still added.
	 */
	public void addEntry(JSONObject object) {
		String colId = "";
		String productId = null;
		Date date;
		ProductEntry product;
		String dateStr = "";
		int points = 0;
		FragmentActivity activity = getActivity();

		// Returns quietly when detached, since date formatting needs the activity.
		if(activity == null)
			return;

		try {
			try {
				colId = object.getString("id");
			} catch (JSONException jsone) {
				try {
					colId = object.getString("porraID");
				} catch (JSONException jsone2) {
					colId = object.getString("_id");
				}
			}
			// Optional
			try {
				productId = object.getString("productID");
			} catch (JSONException jsone) {
			}
			date = DateUtils2.parseDate(object.getString("date"));
			dateStr = DateUtils2.formatTimeOrDayMonth(activity, date);
			try {
				points = object.getInt("points");
			} catch (JSONException jsone) {
			}
			product = new ProductEntry();
			product.setProductId(productId);
			product.setId(colId);
			product.setDate(date);
			product.setDateText(dateStr);
			product.setPoints(points);
			entries.add(product);
			sortEntries();
			updatePositions();
			adapter.notifyDataSetChanged();
		} catch (Exception e){}
	}
	/**
	 * Replaces the list with rows from the "duelPointsHistoric" string, which holds a JSON array;
	 * if it is missing or unparsable, an empty array is used and the list ends up cleared.
	 */
	public void loadEntries(Activity activity, JSONObject object) {
		JSONArray dataAr = null;
		JSONObject dataObj = null;
		Date date;
		String productId, categoryId, leagueId;
		String localName, visitorName, nick;
		String localTeam, visitorTeam;
		String dateStr, colId;
		int points = 0;

		try {
			// Controlar si llega por este parametro
			try {
				dataAr = new JSONArray(
						object.getString("duelPointsHistoric"));
			} catch (JSONException jsone) {
				dataAr = new JSONArray();
			}

			// Earlier rows, including any added by addEntry, are dropped here.
			entries.clear();

			for (int i = 0; i < dataAr.length(); i++) {
				try {
					// Reset for each element so values from the previous element never carry over.
					colId = null;
					productId = null;
					categoryId = "";
					leagueId = "";
					nick = null;
					localTeam = visitorTeam = null;
					points = 0;
					dataObj = dataAr.getJSONObject(i);

					try {
						colId = dataObj.getString("id");
					} catch (JSONException jsone) {
						try {
							colId = dataObj.getString("porraID");
						} catch (JSONException jsone2) {
							colId = dataObj.getString("_id");
						}
					}
					try {
						nick = dataObj.getString("nick");
					} catch (JSONException jsone) {
					}
					// Optional
					try {
						productId = dataObj.getString("productID");
					} catch (JSONException jsone) {
					}
					// Optional
					try {
						// Both ids share one try: if "leagueID" is missing, a found "categoryID"
						// is kept and leagueId stays empty.
						categoryId = dataObj.getString("categoryID");
						leagueId = dataObj.getString("leagueID");
					} catch (JSONException jsone) {
					}
					try {
						// If either name is missing, both team names stay null.
						localName = dataObj.getString("localName");
						visitorName = dataObj.getString("visitorName");
						localTeam = TeamNames.getTeamName(activity, localName, -1);
						visitorTeam = TeamNames.getTeamName(activity, visitorName, -1);
					} catch (JSONException jsone) {
					}
					// A missing "date" throws and skips only this element, through the per-element
					// catch.
					date = DateUtils2.parseDate(dataObj.getString("date"));
					dateStr = DateUtils2.formatTimeOrDayMonth(activity, date);
					try {
						points = dataObj.getInt("points");
					} catch (JSONException jsone) {
					}

					// Rows with zero or absent points are not shown.
					if(points != 0){
						HistoryEntry entry;

						// A nick makes a NickEntry even when productID is present; only rows with
						// neither become DuelMatch entries.
						if(nick != null){
							NickEntry ne = new NickEntry();

							entry = ne;
							ne.setNick(nick);
						} else if(productId != null){
							ProductEntry pe = new ProductEntry();

							entry = pe;
							pe.setProductId(productId);
						} else {
							DuelMatch dm = new DuelMatch();

							entry = dm;
							dm.setLocalTeam(localTeam);
							dm.setVisitorTeam(visitorTeam);
							dm.setCategoryId(categoryId);
							dm.setLeagueId(leagueId);
						}
						entry.setId(colId);
						entry.setDate(date);
						entry.setDateText(dateStr);
						entry.setPoints(points);
						entries.add(entry);
					}
				} catch (JSONException jsone) {
				}
			}
		} catch (Exception e) {
			// After any other failure, the rows added so far are still sorted and shown below.
			Log.e("Exception", "e1 : " + e);
		}
		sortEntries();
		updatePositions();
		adapter.notifyDataSetChanged();
		// Shows the empty-state layout when nothing was loaded.
		if (this.entries == null || this.entries.size() == 0)
			this.emptyView.setVisibility(View.VISIBLE);
	}
	/**
	 * Takes effect on the next load or add, when updatePositions reads it.
	 */
	public void setOffset(int offset){
		this.offset = offset;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_matches_points_distribution, container,
				false);

		this.listView = (ListView) rootView.findViewById(R.id.lvMatches);
		this.emptyView = (RelativeLayout) rootView
				.findViewById(R.id.rlNoMatches);

		TextView tv = (TextView) rootView.findViewById(R.id.tvNoMatch);

		if (tv != null)
			tv.setText(R.string.duel_not_won_duels_yet);

		// Hidden until a load finds no rows.
		this.emptyView.setVisibility(View.GONE);
		this.entries = new ArrayList<HistoryEntry>();
		this.adapter = new HistoryAdapter(getActivity(), this.entries);
		this.listView.setAdapter(this.adapter);

		return rootView;
	}
}
