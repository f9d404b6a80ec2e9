// Part of the backend stand-in (stubs/backend), not the real server: a participant's popup and
// leaving a porra. The matches a user played in porras, each with the real score, the user's
// prediction, the best hit and the points it gave; leaving a porra before its match starts.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ParticipantArea implements BackendStandIn.Area {

    /** Points of each hit, from the best: exact score, goal difference, winner's goals, total goals, 1X2. */
    private static final double[] HIT_POINTS = {10, 6, 4, 3, 2};

    private final BackendStandIn b;

    ParticipantArea(BackendStandIn backend) {
        b = backend;
    }

    /** How many porras a user may still leave today. */
    private static final int LEAVES_PER_DAY = 3;
    private final Map<String, Integer> leaves = new HashMap<>();

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest = BackendStandIn.after(path, "/api/porra/leave/");
        if (rest != null && rest.size() == 2) {
            Map<String, Object> user = b.session(rest);
            return user == null ? BackendStandIn.error("1") : leave(BackendStandIn.str(user.get("id")), form);
        }
        rest = BackendStandIn.after(path, "/api/user/getMatchesListPerWeek/");
        if (rest == null || rest.size() != 2) return null;
        if (b.session(rest) == null) return BackendStandIn.error("1");
        String userId = String.valueOf(form.get("userID"));
        if (BackendStandIn.byKey(b.users, "id", userId) == null) return BackendStandIn.error("4");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> porra : b.porras) {
            Map<String, Object> bet = BackendStandIn.participant(porra, userId);
            if (bet == null) continue;
            Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
            boolean played = BackendStandIn.state(match).equals("Finalizada");
            int l = BackendStandIn.num(match.get("localScore"), -1), v = BackendStandIn.num(match.get("visitorScore"), -1);
            int ul = BackendStandIn.num(bet.get("localScore"), -1), uv = BackendStandIn.num(bet.get("visitorScore"), -1);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("porraID", BackendStandIn.str(porra.get("porraID")));
            o.put("date", BackendStandIn.date(match));
            o.put("localID", BackendStandIn.num(match.get("localID"), 0));
            o.put("visitorID", BackendStandIn.num(match.get("visitorID"), 0));
            o.put("localName", b.team(match.get("localID")).get("name"));
            o.put("visitorName", b.team(match.get("visitorID")).get("name"));
            o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
            o.put("numParticipants", ((List<Object>) porra.get("participants")).size());
            o.put("score", played ? l + "-" + v : "");
            o.put("userScore", ul + "-" + uv);
            int hit = -1;
            if (played) {
                Map<String, Object> hits = new LinkedHashMap<>();
                BackendStandIn.putHits(hits, "", ul, uv, l, v);
                String[] order = {"hitScore", "hitDiff", "hitGoalsWinner", "hitGoalsTotal", "hit1x2"};
                for (int i = order.length - 1; i >= 0; i--) {
                    if (Boolean.TRUE.equals(hits.get(order[i]))) hit = i;
                }
            }
            o.put("hit", hit);
            o.put("points", hit >= 0 ? HIT_POINTS[hit] : 0.0);
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("nick", BackendStandIn.byKey(b.users, "id", userId).get("nick"));
        r.put("matches", list);
        return r;
    }

    /**
     * Leaves a porra whose match has not started: "4" once it has (or the user is not in it), "5"
     * with no leaves left today. The reply counts the leaves left.
     */
    private Map<String, Object> leave(String userId, Map<String, String> form) {
        Map<String, Object> porra = BackendStandIn.byKey(b.porras, "porraID", String.valueOf(form.get("porraID")));
        Map<String, Object> bet = porra == null ? null : BackendStandIn.participant(porra, userId);
        Map<String, Object> r;
        if (bet == null || !BackendStandIn.state(BackendStandIn.byKey(b.matches, "id",
                BackendStandIn.str(porra.get("matchID")))).equals("Proxima")) {
            r = BackendStandIn.error("4");
        } else if (leaves.getOrDefault(userId, 0) >= LEAVES_PER_DAY) {
            r = BackendStandIn.error("5");
        } else {
            ((List<Object>) porra.get("participants")).remove(bet);
            leaves.merge(userId, 1, Integer::sum);
            r = BackendStandIn.ok();
            r.put("leftPorrasRemaining", LEAVES_PER_DAY - leaves.get(userId));
        }
        r.put("message_es", "");
        return r;
    }
}
