// Part of the backend stand-in (stubs/backend), not the real server: the endpoints of taking part
// in a porra. A prediction creates a porra, joins the match's weekly global porra or a random open
// porra; a stored prediction can be changed until kick-off. (The league standings that the change
// popup shows beside the teams come from MatchesArea.)
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ParticipateArea implements BackendStandIn.Area {

    /** Players a random porra takes before a new one is opened. */
    private static final int RANDOM_PORRA_SIZE = 10;

    private final BackendStandIn b;
    private int created = 0;

    ParticipateArea(BackendStandIn backend) {
        this.b = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest;
        String[] kinds = {"/api/porra/create/", "/api/porra/joinGlobalPorra/", "/api/porra/random/", "/api/porra/changeScore/"};
        for (String kind : kinds) {
            if ((rest = BackendStandIn.after(path, kind)) != null && rest.size() == 2) {
                Map<String, Object> user = b.session(rest);
                if (user == null) return BackendStandIn.error("1");
                return kind.endsWith("changeScore/") ? changeScore(user, form) : join(user, kind, form);
            }
        }
        return null;
    }

    /**
     * Create, global or random: "4" unknown match or kicked off, "5" create without a group name,
     * "6" already in that porra. The reply gives the porra as the main menu lists it.
     */
    private Map<String, Object> join(Map<String, Object> user, String kind, Map<String, String> form) {
        String matchId = form.getOrDefault("matchID", "");
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", matchId);
        if (match == null || !BackendStandIn.state(match).equals("Proxima")) return BackendStandIn.error("4");
        String userId = BackendStandIn.str(user.get("id"));
        Map<String, Object> porra;
        if (kind.endsWith("create/")) {
            String groupName = form.getOrDefault("groupName", "").trim();
            if (groupName.isEmpty()) return BackendStandIn.error("5");
            porra = newPorra("c" + (++created), matchId, groupName);
        } else if (kind.endsWith("joinGlobalPorra/")) {
            porra = BackendStandIn.byKey(b.porras, "porraID", "g" + matchId);
            if (porra == null) {
                porra = newPorra("g" + matchId, matchId, "Global");
                porra.put("global", true);
            }
        } else {
            porra = null;
            for (Map<String, Object> p : b.porras) {
                List<Object> bets = (List<Object>) p.get("participants");
                if (Boolean.TRUE.equals(p.get("random")) && matchId.equals(BackendStandIn.str(p.get("matchID")))
                        && BackendStandIn.participant(p, userId) == null && bets.size() < RANDOM_PORRA_SIZE) {
                    porra = p;
                    break;
                }
            }
            if (porra == null) {
                porra = newPorra("r" + (++created), matchId, "Random " + created);
                porra.put("random", true);
            }
        }
        if (BackendStandIn.participant(porra, userId) != null) return BackendStandIn.error("6");
        Map<String, Object> bet = new LinkedHashMap<>();
        bet.put("userID", userId);
        putPrediction(bet, form);
        ((List<Object>) porra.get("participants")).add(bet);
        if (!b.porras.contains(porra)) b.porras.add(porra);
        Map<String, Object> r = BackendStandIn.ok();
        r.put("porraID", porra.get("porraID"));
        r.put("porra", porraReply(porra, bet));
        return r;
    }

    /** "4" kicked off or unknown porra, "5" not taking part in it. */
    private Map<String, Object> changeScore(Map<String, Object> user, Map<String, String> form) {
        Map<String, Object> porra = BackendStandIn.byKey(b.porras, "porraID", form.getOrDefault("porraID", ""));
        if (porra == null) return BackendStandIn.error("4");
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
        if (match == null || !BackendStandIn.state(match).equals("Proxima")) return BackendStandIn.error("4");
        Map<String, Object> bet = BackendStandIn.participant(porra, BackendStandIn.str(user.get("id")));
        if (bet == null) return BackendStandIn.error("5");
        putPrediction(bet, form);
        Map<String, Object> r = BackendStandIn.ok();
        r.put("porraID", porra.get("porraID"));
        r.put("porra", porraReply(porra, bet));
        return r;
    }

    private Map<String, Object> newPorra(String porraId, String matchId, String groupName) {
        Map<String, Object> porra = new LinkedHashMap<>();
        porra.put("porraID", porraId);
        porra.put("matchID", matchId);
        porra.put("groupName", groupName);
        porra.put("bet", 0);
        porra.put("prize", -1);
        porra.put("numMessages", 0);
        porra.put("participants", new ArrayList<>());
        return porra;
    }

    private static void putPrediction(Map<String, Object> bet, Map<String, String> form) {
        for (String key : new String[] {"localScore", "visitorScore", "localScoreHalf", "visitorScoreHalf"}) {
            if (form.containsKey(key)) bet.put(key, BackendStandIn.num(form.get(key), 0));
        }
        if (form.containsKey("playersScorers")) {
            Object scorers = Json.parse(form.get("playersScorers"));
            bet.put("playersScorers", scorers instanceof List ? scorers : new ArrayList<>());
        }
    }

    /** The porra as the main menu gives it, with the match state the porra screen reads. */
    private Map<String, Object> porraReply(Map<String, Object> porra, Map<String, Object> bet) {
        Map<String, Object> o = b.porraJson(porra, bet);
        o.put("matchState", 0);
        return o;
    }
}
