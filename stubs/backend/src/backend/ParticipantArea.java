// Part of the backend stand-in (stubs/backend), not the real server: a participant's popup and
// leaving a porra. The matches a user played in porras, each with the real score, the user's
// prediction, the best hit and the points it gave; leaving a porra before its match starts.
package backend;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Routes five /api/ prefixes, each followed by two path parts resolved through b.session; an
 * unknown session answers error 1 and any other path gives null. getMatchesListPerWeek lists every
 * porra the named user is in, with the predicted score. Once the match state is Finalizada, it
 * adds the hit index from StatsArea.hitIndex and points equal to participants divided by those
 * sharing that hit, raised to 1/4 (or 1/2 for matches before a fixed cutoff). For example, 8
 * participants with 2 sharing the hit give 4^0.25, about 1.41. leave removes the bet only while
 * the match is Proxima, counting leaves per user in the leaves map up to LEAVES_PER_DAY. answer
 * and claimPrize edit bet maps in place. The static helpers putWinners and putRequest fill a
 * caller's map o: putWinners with winners, prize shares and hit flags, putRequest with invitation
 * or join-request details.
 */
@SuppressWarnings("unchecked")
final class ParticipantArea implements BackendStandIn.Area {

    /** Points of each hit, from the best: exact score, goal difference, winner's goals, total goals, 1X2. */
    static final double[] HIT_POINTS = {10, 6, 4, 3, 2};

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
        for (String answer : new String[]{"/api/porra/responseInvitation/", "/api/porra/responseParticipation/"}) {
            rest = BackendStandIn.after(path, answer);
            if (rest != null && rest.size() == 2) {
                Map<String, Object> user = b.session(rest);
                return user == null ? BackendStandIn.error("1")
                        : answer(BackendStandIn.str(user.get("id")), form, answer.contains("Invitation"));
            }
        }
        rest = BackendStandIn.after(path, "/api/porra/sendEmailData/");
        if (rest != null && rest.size() == 2) {
            Map<String, Object> user = b.session(rest);
            return user == null ? BackendStandIn.error("1") : claimPrize(BackendStandIn.str(user.get("id")), form);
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
            int hit = played ? StatsArea.hitIndex(bet, match) : -1;
            o.put("hit", hit);
            o.put("points", hit >= 0 ? points(porra, match, hit) : 0.0);
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("nick", BackendStandIn.byKey(b.users, "id", userId).get("nick"));
        r.put("matches", list);
        return r;
    }

    /** A hit's points as the app reads them back: (participants / those with the same best hit)^(1/4), the square root before November 2019. */
    private static double points(Map<String, Object> porra, Map<String, Object> match, int hit) {
        List<Map<String, Object>> bets = (List<Map<String, Object>>) porra.get("participants");
        int same = 0;
        for (Map<String, Object> other : bets) if (StatsArea.hitIndex(other, match) == hit) same++;
        boolean old = BackendStandIn.kickoff(match).isBefore(LocalDate.of(2019, 11, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return Math.pow(bets.size() / (double) same, old ? 0.5 : 0.25);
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

    /** A winner's equal share of the porra's prize (none below 0) among its winners. */
    static double winnerShare(Map<String, Object> porra, int winners) {
        return Math.max(0, BackendStandIn.num(porra.get("prize"), 0)) / (double) winners;
    }

    /**
     * An ended porra's winners, once calculated ("winnersCalculated" in the seed): the bets marked
     * uniqueWinner, each as the participants list sends it, with an equal share of the prize, its scorers
     * and those hit, and its hit flags against the match's score (and half-time score);
     * whether the user still has a prize to claim.
     */
    static void putWinners(BackendStandIn b, Map<String, Object> porra, String userId, Map<String, Object> o,
                           Function<Map<String, Object>, Map<String, Object>> participant) {
        if (!"Finalizada".equals(o.get("porraState")) || !Boolean.TRUE.equals(porra.get("winnersCalculated"))) return;
        List<Map<String, Object>> winners = new ArrayList<>();
        for (Map<String, Object> bet : (List<Map<String, Object>>) porra.get("participants")) {
            if (Boolean.TRUE.equals(bet.get("uniqueWinner"))) winners.add(bet);
        }
        // The match's goals (own goals aside): each hits one predicted scorer of its player
        List<Object> goals = new ArrayList<>();
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
        for (Map<String, Object> goal : (List<Map<String, Object>>) match.getOrDefault("goals", new ArrayList<>())) {
            if (!Boolean.TRUE.equals(goal.get("ownGoal"))) goals.add(goal.get("playerID"));
        }
        List<Object> list = new ArrayList<>();
        boolean unclaimed = false;
        for (Map<String, Object> bet : winners) {
            String id = BackendStandIn.str(bet.get("userID"));
            Map<String, Object> w = participant.apply(bet);
            w.put("userID", id);
            w.put("prize", winnerShare(porra, winners.size()));
            w.put("playersScorers", bet.getOrDefault("playersScorers", new ArrayList<>()));
            List<Object> left = new ArrayList<>(goals);
            int hitPlayers = 0;
            for (Object scorer : (List<Object>) w.get("playersScorers")) {
                if (left.remove(scorer)) hitPlayers++;
            }
            w.put("hitPlayers", hitPlayers);
            BackendStandIn.putHits(w, "", BackendStandIn.num(bet.get("localScore"), -1), BackendStandIn.num(bet.get("visitorScore"), -1),
                    BackendStandIn.num(o.get("localActualScore"), 0), BackendStandIn.num(o.get("visitorActualScore"), 0));
            if (w.containsKey("localScoreHalf") && o.containsKey("localScoreHalf")) {
                BackendStandIn.putHits(w, "Half", (Integer) w.get("localScoreHalf"), (Integer) w.get("visitorScoreHalf"),
                        BackendStandIn.num(o.get("localScoreHalf"), 0), BackendStandIn.num(o.get("visitorScoreHalf"), 0));
            }
            list.add(w);
            if (id.equals(userId) && !bet.containsKey("prizeEmail")) unclaimed = true;
        }
        o.put("uniqueWinnerCalculated", true);
        o.put("uniqueWinnerList", list);
        o.put("unclaimedPrizeAvailable", unclaimed);
    }

    /** A winner's e-mail for the prize of a porra: "4" when not a winner there, "5" for no e-mail. */
    private Map<String, Object> claimPrize(String userId, Map<String, String> form) {
        Map<String, Object> porra = BackendStandIn.byKey(b.porras, "porraID", String.valueOf(form.get("porraID")));
        Map<String, Object> bet = porra == null ? null : BackendStandIn.participant(porra, userId);
        String email = form.get("email");
        Map<String, Object> r;
        if (bet == null || !Boolean.TRUE.equals(bet.get("uniqueWinner"))) {
            r = BackendStandIn.error("4");
        } else if (email == null || !email.contains("@")) {
            r = BackendStandIn.error("5");
        } else {
            bet.put("prizeEmail", email);
            r = BackendStandIn.ok();
        }
        r.put("message_es", "");
        return r;
    }

    /**
     * A porra the user is invited to ("state" 1, with who invited) or one with a user asking to join
     * ("state" 0, with who asks) instead of a porra the user is in ("state" 4).
     */
    static void putRequest(BackendStandIn b, Map<String, Object> bet, Map<String, Object> o) {
        Object state = bet.get("state");
        if (state == null) return;
        String who = BackendStandIn.num(state, 4) == 1 ? "organizator" : "participant";
        Map<String, Object> user = BackendStandIn.byKey(b.users, "id", BackendStandIn.str(bet.get("from")));
        o.put("state", BackendStandIn.num(state, 4));
        o.put(who + "ID", BackendStandIn.str(user.get("id")));
        o.put(who + "Nick", user.get("nick"));
        o.put(who + "Avatar", user.get("avatar"));
    }

    /**
     * The user's answer to an invitation (accepted with the user's score, or the invitation goes), or, as the porra's
     * owner, to a user asking to join (who then joins, or not). "4" when there is nothing to answer, or no request of the named user.
     */
    private Map<String, Object> answer(String userId, Map<String, String> form, boolean invitation) {
        Map<String, Object> porra = BackendStandIn.byKey(b.porras, "porraID", String.valueOf(form.get("porraID")));
        Map<String, Object> bet = porra == null ? null : BackendStandIn.participant(porra, userId);
        Map<String, Object> r;
        // A request to join is answered for the user who asked (participantID)
        if (bet == null || BackendStandIn.num(bet.get("state"), 4) != (invitation ? 1 : 0)
                || !invitation && !BackendStandIn.str(bet.get("from")).equals(form.get("participantID"))) {
            r = BackendStandIn.error("4");
        } else {
            boolean accepted = "true".equals(form.get("accepted"));
            bet.remove("state");
            if (invitation && !accepted) {
                ((List<Object>) porra.get("participants")).remove(bet);
            } else if (invitation) {
                bet.remove("from");
                bet.put("localScore", BackendStandIn.num(form.get("localScore"), 0));
                bet.put("visitorScore", BackendStandIn.num(form.get("visitorScore"), 0));
            } else if (!invitation && accepted) {
                Map<String, Object> joined = new LinkedHashMap<>();
                joined.put("userID", BackendStandIn.str(bet.remove("from")));
                ((List<Object>) porra.get("participants")).add(joined);
            }
            r = BackendStandIn.ok();
        }
        r.put("message_es", "");
        return r;
    }
}
