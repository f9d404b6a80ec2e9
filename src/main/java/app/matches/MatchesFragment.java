/*
 * Builds the list of upcoming matches each time the fragment resumes. The matches JSON that
 * MainActivity caches is read and parsed, and every match still in the future becomes a Snapshot
 * row in the list NotStartedMatchAdapter draws. The adapter is bound once, in onCreateView, to the
 * same ArrayList that loadMatches clears and refills. After each refill notifyDataSetChanged
 * redraws the rows, and the no-data layout is shown when nothing remains.
 */
package app.matches;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalbetec.R;
import com.zalbetec.activities.MainActivity;
import com.zalbetec.utilities.customlayouts.BaseFragment;

import app.game.model.Snapshot;
import app.matches.adapters.NotStartedMatchAdapter;
import app.util.DateUtils2;
import app.util.TeamNames;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First page of the participate pager: the matches of the week not yet started, from the matches
 * MainActivity keeps ("partidos"), each with a button that opens ParticipateActivity for it
 * (request 41, on the host activity).
 */
public class MatchesFragment extends BaseFragment {

    private ListView matchesList;
    private RelativeLayout noDataLayout;
    /**
     * Shared with the adapter by reference, so it is never reassigned, only cleared and refilled.
     */
    private final ArrayList<Snapshot> matches = new ArrayList<>();
    private NotStartedMatchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_matches, container, false);
        matchesList = (ListView) result.findViewById(R.id.lvMatches);
        noDataLayout = (RelativeLayout) result.findViewById(R.id.rlNoData);
        // The adapter keeps this very list, which is why loadMatches edits it in place.
        adapter = new NotStartedMatchAdapter(getActivity(), matches);
        matchesList.setAdapter(adapter);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each return, so a match joined meanwhile shows the cached data's state.
        loadMatches();
    }

    /**
     * Fills the rows the way MatchesUserActivity does: teams in author/summary, day in url, hour in
     * path, the score ("localScore", "visitorScore", -1 when not known) in rank/index, the user's
     * prediction ("localScoreSelf", "visitorScoreSelf", -1 when not in the match) in depth/level, team ids in total/limit, "id" in title and "categoryID" in
     * description. Matches without a readable date, or already kicked off, are left out.
     */
    private void loadMatches() {
        // Returns early when the fragment is detached or the view has not been created yet;
        // without the adapter there is nothing to fill.
        Activity activity = getActivity();
        if (activity == null || adapter == null)
            return;
        // Cleared first, so repeated resumes rebuild the list instead of appending duplicates.
        matches.clear();
        JSONArray cached = MainActivity.getMatchesJson(activity);
        for (int i = 0; i < cached.length(); i++) {
            // Entries that are not JSON objects come back as null and are skipped.
            JSONObject match = cached.optJSONObject(i);
            if (match == null)
                continue;
            Date date = DateUtils2.parseDate(match.optString("date"));
            // Strictly earlier than now is dropped. With kick-off at 18:00, a resume at 18:05
            // leaves the match out, while a resume at 17:55 keeps it.
            if (date == null || date.before(new Date()))
                continue;
            // optInt gives 0 when an id is missing; that 0 is passed to TeamNames and stored in
            // total/limit.
            int localId = match.optInt("localID");
            int visitorId = match.optInt("visitorID");
            Snapshot snapshot = new Snapshot();
            snapshot.setAuthor(TeamNames.getTeamName(activity, match.optString("localName"), localId));
            snapshot.setSummary(TeamNames.getTeamName(activity, match.optString("visitorName"), visitorId));
            snapshot.setUrl(DateUtils2.formatDayOrRelative(activity, date, true, true));
            // Epoch milliseconds of kick-off, kept beside the formatted day and hour strings.
            snapshot.setTimestamp(date.getTime());
            snapshot.setPath(DateUtils2.formatTime(activity, date));
            snapshot.setRank(match.optInt("localScore", -1));
            snapshot.setIndex(match.optInt("visitorScore", -1));
            snapshot.setDepth(match.optInt("localScoreSelf", -1));
            snapshot.setLevel(match.optInt("visitorScoreSelf", -1));
            snapshot.setTotal(localId);
            snapshot.setLimit(visitorId);
            snapshot.setTitle(match.optString("id"));
            snapshot.setDescription(match.optString("categoryID"));
            snapshot.setCreated(date);
            matches.add(snapshot);
        }
        // Evaluated after the loop, so the no-data view appears when every cached match was
        // skipped or the cache was empty.
        noDataLayout.setVisibility(matches.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
