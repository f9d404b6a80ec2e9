// Part of the backend stand-in (stubs/backend), not the real server: the porra screen's endpoints.
// A porra (full, compiled and fast), its comments, sending and liking comments, troll reports and
// ban requests, invitations, the porra's prize value and the tutorial videos its popups offer.
// Each porra keeps its comments and a log of participant changes; the app asks with the indexes
// it already holds and gets what came after.
package backend;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class PorraArea implements BackendStandIn.Area {

    private final BackendStandIn b;
    /** Per porra: its comments in order; the app's dataIndexComments counts them. */
    final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    /** Per porra: participant changes ({"type","data"} as JSON text); dataIndexUsers counts them. */
    final Map<String, List<String>> userChanges = new HashMap<>();
    final List<Map<String, Object>> banRequests = new ArrayList<>();
    final List<Map<String, Object>> invitations = new ArrayList<>();
    private int nextComment = 1;

    PorraArea(BackendStandIn backend) {
        b = backend;
        Map<String, Object> seeded = (Map<String, Object>) b.seed.getOrDefault("porraComments", new HashMap<>());
        for (Map<String, Object> porra : b.porras) {
            String id = BackendStandIn.str(porra.get("porraID"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : (List<Map<String, Object>>) seeded.getOrDefault(id, new ArrayList<>())) {
                Map<String, Object> comment = new LinkedHashMap<>(c);
                comment.put("commentID", "c" + nextComment++);
                comment.put("likedBy", new ArrayList<String>());
                comment.put("trollFlag", 0);
                list.add(comment);
            }
            comments.put(id, list);
            userChanges.put(id, new ArrayList<>());
        }
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        String[][] endpoints = {
                {"/api/porra/getGlobalPorra/", "full"},
                {"/api/porra/getGlobalPorraCompiled/", "compiled"},
                {"/api/fast/porra/getGlobalPorraFast/", "fast"},
                {"/api/fast/porra/getGlobalPorraComments/", "comments"},
                {"/api/porra/getPorraPrizeValue/", "prize"},
                {"/api/porra/comment/send/", "send"},
                {"/api/porra/comment/likeMultipleComments/", "like"},
                {"/api/porra/comment/reportTroll/", "troll"},
                {"/api/requestBanUser/", "ban"},
                {"/api/porra/invite/", "invite"},
                {"/api/tutorials/", "tutorials"},
                {"/api/sendClickTutorial/", "tutorialClick"}};
        for (String[] endpoint : endpoints) {
            List<String> rest = BackendStandIn.after(path, endpoint[0]);
            if (rest == null || rest.size() != 2) continue;
            Map<String, Object> user = b.session(rest);
            if (user == null) return BackendStandIn.error("1");
            String userId = BackendStandIn.str(user.get("id"));
            Map<String, Object> porra = BackendStandIn.byKey(b.porras, "porraID", String.valueOf(form.get("porraID")));
            if (porra != null) {
                // A porra created or joined after the start (ParticipateArea) gets its lists on first use.
                comments.putIfAbsent(BackendStandIn.str(porra.get("porraID")), new ArrayList<>());
                userChanges.putIfAbsent(BackendStandIn.str(porra.get("porraID")), new ArrayList<>());
            }
            if (endpoint[1].equals("ban")) return requestBan(userId, form);
            if (endpoint[1].equals("tutorials")) return tutorials();
            if (endpoint[1].equals("tutorialClick")) return tutorialClick(form);
            if (porra == null || BackendStandIn.participant(porra, userId) == null) return BackendStandIn.error("4");
            switch (endpoint[1]) {
                case "full": return porraReply(porra, userId, false, form);
                case "compiled": return porraReply(porra, userId, true, form);
                case "fast": return fastReply(porra);
                case "comments": return commentsReply(porra, userId, form);
                case "prize": return prizeReply(porra);
                case "send": return send(porra, userId, form);
                case "like": return like(porra, userId, form);
                case "troll": return reportTroll(porra, userId, form);
                default: return invite(porra, userId, form);
            }
        }
        return null;
    }

    // ---- the porra ----

    /** The match part every porra reply carries: state, scores, goals and cards, stats. */
    private Map<String, Object> matchPart(Map<String, Object> porra) {
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
        String state = BackendStandIn.state(match);
        Map<String, Object> o = BackendStandIn.ok();
        o.put("porraID", BackendStandIn.str(porra.get("porraID")));
        o.put("matchID", BackendStandIn.str(match.get("id")));
        o.put("porraState", state);
        o.put("matchState", state.equals("Finalizada") ? 100 : state.equals("EnCurso") ? 6 : 0);
        o.put("date", BackendStandIn.date(match));
        if (!state.equals("Proxima")) o.put("startTime", BackendStandIn.date(match));
        // The second half starts an hour after kick-off (45 minutes and the break).
        Instant kickoff = BackendStandIn.kickoff(match);
        Instant secondHalf = kickoff.plus(Duration.ofMinutes(60));
        if (state.equals("EnCurso") && secondHalf.isBefore(Instant.now())) o.put("dateStartSecond", BackendStandIn.ISO.format(secondHalf));
        o.put("localActualScore", BackendStandIn.num(match.get("localScore"), state.equals("Proxima") ? -1 : 0));
        o.put("visitorActualScore", BackendStandIn.num(match.get("visitorScore"), state.equals("Proxima") ? -1 : 0));
        if (match.containsKey("localScoreHalf")) {
            o.put("localScoreHalf", BackendStandIn.num(match.get("localScoreHalf"), 0));
            o.put("visitorScoreHalf", BackendStandIn.num(match.get("visitorScoreHalf"), 0));
        }
        int prize = BackendStandIn.num(porra.get("prize"), -1);
        if (prize >= 0) o.put("prize", prize);
        List<Object> goals = new ArrayList<>();
        for (Map<String, Object> goal : (List<Map<String, Object>>) match.getOrDefault("goals", new ArrayList<>())) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("minute", BackendStandIn.str(goal.get("minute")));
            g.put("player", playerName(BackendStandIn.str(goal.get("playerID"))));
            g.put("playerID", BackendStandIn.str(goal.get("playerID")));
            g.put("team", Boolean.TRUE.equals(goal.get("local")) ? "local" : "visitor");
            int minute = BackendStandIn.num(goal.get("minute"), 0);
            g.put("period", minute <= 45 ? 1 : 3);
            // Its time of day: minutes of play after kick-off, and the break after the first half.
            g.put("date", BackendStandIn.ISO.format(kickoff.plus(Duration.ofMinutes(minute <= 45 ? minute : minute + 15))));
            goals.add(g);
        }
        o.put("goals", goals);
        o.put("cards", new ArrayList<>());
        o.put("substitutions", new ArrayList<>());
        Map<String, Object> stats = (Map<String, Object>) ((Map<String, Object>) b.seed.getOrDefault("matchStats", new HashMap<>()))
                .get(BackendStandIn.str(match.get("id")));
        if (stats != null) o.put("stats", stats);
        return o;
    }

    private Map<String, Object> porraReply(Map<String, Object> porra, String userId, boolean compiled, Map<String, String> form) {
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
        Map<String, Object> o = matchPart(porra);
        o.put("localID", BackendStandIn.str(match.get("localID")));
        o.put("visitorID", BackendStandIn.str(match.get("visitorID")));
        o.put("localName", b.team(match.get("localID")).get("name"));
        o.put("visitorName", b.team(match.get("visitorID")).get("name"));
        for (String key : new String[]{"category", "categoryID", "league"}) {
            o.put(key, BackendStandIn.str(match.get(key)));
        }
        o.put("groupName", porra.get("groupName"));
        List<String> changes = userChanges.get(BackendStandIn.str(porra.get("porraID")));
        if (compiled) {
            List<Object> participants = new ArrayList<>();
            for (Map<String, Object> bet : (List<Map<String, Object>>) porra.get("participants")) {
                participants.add(participantJson(porra, bet));
            }
            Map<String, Object> compilation = new LinkedHashMap<>();
            compilation.put("participants", participants);
            o.put("compilationData", Json.write(compilation));
            o.put("changesUsers", new ArrayList<>());
        } else {
            int from = Math.max(0, BackendStandIn.num(form.get("dataIndexUsers"), 0));
            o.put("changesUsers", new ArrayList<>(changes.subList(Math.min(from, changes.size()), changes.size())));
        }
        o.put("dataIndexUsers", changes.size());
        o.put("dataIndexNews", 0);
        putComments(o, porra, userId, compiled ? new HashMap<>() : form);
        ParticipantArea.putWinners(b, porra, userId, o, bet -> participantJson(porra, bet));
        return o;
    }

    private Map<String, Object> fastReply(Map<String, Object> porra) {
        return matchPart(porra);
    }

    private Map<String, Object> commentsReply(Map<String, Object> porra, String userId, Map<String, String> form) {
        Map<String, Object> o = BackendStandIn.ok();
        o.put("dataIndexNews", 0);
        putComments(o, porra, userId, form);
        return o;
    }

    /** The comments after the app's dataIndexComments (all of them from -1 and in a compiled reply), and the new index. */
    private void putComments(Map<String, Object> o, Map<String, Object> porra, String userId, Map<String, String> form) {
        List<Map<String, Object>> list = comments.get(BackendStandIn.str(porra.get("porraID")));
        int from = Math.max(0, BackendStandIn.num(form.get("dataIndexComments"), 0));
        List<Object> changes = new ArrayList<>();
        for (int i = Math.min(from, list.size()); i < list.size(); i++) {
            changes.add(commentJson(list.get(i), userId));
        }
        o.put("changesComments", changes);
        o.put("dataIndexComments", list.size());
    }

    private Map<String, Object> participantJson(Map<String, Object> porra, Map<String, Object> bet) {
        String id = BackendStandIn.str(bet.get("userID"));
        Map<String, Object> user = BackendStandIn.byKey(b.users, "id", id);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", id);
        o.put("inPorra", true);
        o.put("nick", user.get("nick"));
        o.put("avatar", Json.write(user.get("avatar")));
        o.put("localScore", BackendStandIn.num(bet.get("localScore"), -1));
        o.put("visitorScore", BackendStandIn.num(bet.get("visitorScore"), -1));
        if (bet.containsKey("localScoreHalf")) {
            o.put("localScoreHalf", BackendStandIn.num(bet.get("localScoreHalf"), 0));
            o.put("visitorScoreHalf", BackendStandIn.num(bet.get("visitorScoreHalf"), 0));
        }
        o.put("originalBet", BackendStandIn.num(porra.get("bet"), 0));
        int likes = 0;
        for (Map<String, Object> c : comments.get(BackendStandIn.str(porra.get("porraID")))) {
            if (id.equals(BackendStandIn.str(c.get("user")))) likes += ((List<String>) c.get("likedBy")).size();
        }
        o.put("likes", likes);
        // The user's own language (ProfileArea keeps it), the porra's when they have none.
        o.put("language", user.getOrDefault("language", porra.getOrDefault("language", "es")));
        List<Object> blocked = (List<Object>) ((Map<String, Object>) b.seed.getOrDefault("trollBlocked", new HashMap<>()))
                .getOrDefault(BackendStandIn.str(porra.get("porraID")), new ArrayList<>());
        o.put("isTroll", blocked.contains(id));
        return o;
    }

    private static Map<String, Object> commentJson(Map<String, Object> c, String userId) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String key : new String[]{"commentID", "user", "text", "dateTime", "matchTime", "trollFlag", "ref"}) {
            if (c.containsKey(key)) o.put(key, c.get(key));
        }
        o.put("period", period(String.valueOf(c.get("matchTime"))));
        List<String> likedBy = (List<String>) c.get("likedBy");
        o.put("likes", likedBy.size());
        o.put("liked", likedBy.contains(userId));
        return o;
    }

    /** The match phase of a comment's time (AppConstants.MatchPhase): before, first half, second half, after. */
    static int period(String matchTime) {
        if (matchTime.equals("PRE")) return 0;
        if (matchTime.equals("FIN")) return 4;
        return BackendStandIn.num(matchTime.replace("'", ""), 0) <= 45 ? 1 : 3;
    }

    private String playerName(String playerId) {
        for (Map<String, Object> team : b.teams) {
            Map<String, Object> p = BackendStandIn.byKey((List<Map<String, Object>>) team.get("players"), "id", playerId);
            if (p != null) return String.valueOf(p.get("known"));
        }
        return "";
    }

    private Map<String, Object> prizeReply(Map<String, Object> porra) {
        Map<String, Object> o = BackendStandIn.ok();
        o.put("prize", BackendStandIn.str(BackendStandIn.num(porra.get("prize"), 0)));
        return o;
    }

    // ---- comments ----

    /** "4": an empty text. The comment's minute follows the match: PRE before it, FIN after. */
    private Map<String, Object> send(Map<String, Object> porra, String userId, Map<String, String> form) {
        String text = form.get("text");
        if (text == null || text.trim().isEmpty()) return BackendStandIn.error("4");
        Map<String, Object> match = BackendStandIn.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
        String state = BackendStandIn.state(match);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("commentID", "c" + nextComment++);
        c.put("user", userId);
        c.put("text", text);
        c.put("dateTime", BackendStandIn.ISO.format(Instant.now()));
        c.put("matchTime", state.equals("Proxima") ? "PRE" : state.equals("Finalizada") ? "FIN"
                : Duration.between(BackendStandIn.kickoff(match), Instant.now()).toMinutes() + "'");
        if (form.get("ref") != null) c.put("ref", form.get("ref"));
        c.put("likedBy", new ArrayList<String>());
        c.put("trollFlag", 0);
        comments.get(BackendStandIn.str(porra.get("porraID"))).add(c);
        Map<String, Object> o = BackendStandIn.ok();
        o.put("commentID", c.get("commentID"));
        o.put("dateTime", c.get("dateTime"));
        o.put("matchTime", c.get("matchTime"));
        o.put("period", period(String.valueOf(c.get("matchTime"))));
        if (c.containsKey("ref")) o.put("ref", c.get("ref"));
        return o;
    }

    private Map<String, Object> comment(Map<String, Object> porra, String commentId) {
        return commentId == null ? null
                : BackendStandIn.byKey(comments.get(BackendStandIn.str(porra.get("porraID"))), "commentID", commentId);
    }

    /** The liked comments' ids as a JSON array in "comments"; each like is logged as a userLike change. */
    private Map<String, Object> like(Map<String, Object> porra, String userId, Map<String, String> form) {
        Object ids;
        try {
            ids = Json.parse(String.valueOf(form.get("comments")));
        } catch (RuntimeException e) {
            return BackendStandIn.error("4");
        }
        if (!(ids instanceof List)) return BackendStandIn.error("4");
        for (Object id : (List<Object>) ids) {
            Map<String, Object> c = comment(porra, String.valueOf(id));
            if (c == null || ((List<String>) c.get("likedBy")).contains(userId)) continue;
            ((List<String>) c.get("likedBy")).add(userId);
            logChange(porra, "userLike", c, "like", true);
        }
        return BackendStandIn.ok();
    }

    /** A comment flagged as troll or spam: counted on it and logged as a troll_flag_comment change. */
    private Map<String, Object> reportTroll(Map<String, Object> porra, String userId, Map<String, String> form) {
        Map<String, Object> c = comment(porra, form.get("commentID"));
        if (c == null) return BackendStandIn.error("4");
        c.put("trollFlag", BackendStandIn.num(c.get("trollFlag"), 0) + 1);
        logChange(porra, "troll_flag_comment", c, "from", userId);
        return BackendStandIn.ok();
    }

    private void logChange(Map<String, Object> porra, String type, Map<String, Object> c, String key, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userID", c.get("user"));
        data.put("commentID", c.get("commentID"));
        data.put(key, value);
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("type", type);
        change.put("data", data);
        userChanges.get(BackendStandIn.str(porra.get("porraID"))).add(Json.write(change));
    }

    /** A user reported to the moderators: kept with who asked. "4": no user named. */
    private Map<String, Object> requestBan(String userId, Map<String, String> form) {
        String reported = form.get("userID");
        if (reported == null || BackendStandIn.byKey(b.users, "id", reported) == null) return BackendStandIn.error("4");
        Map<String, Object> r = new LinkedHashMap<>(form);
        r.put("from", userId);
        banRequests.add(r);
        return BackendStandIn.ok();
    }

    // ---- tutorial videos: the list (code, id, link) and the clicks on them ----

    final Map<String, Integer> tutorialClicks = new HashMap<>();

    private Map<String, Object> tutorials() {
        Map<String, Object> o = BackendStandIn.ok();
        o.put("tutorials", b.seed.getOrDefault("tutorials", new ArrayList<>()));
        return o;
    }

    private Map<String, Object> tutorialClick(Map<String, String> form) {
        tutorialClicks.merge(String.valueOf(form.get("tutorialID")), 1, Integer::sum);
        return BackendStandIn.ok();
    }

    // ---- invitations ----

    private Map<String, Object> invite(Map<String, Object> porra, String userId, Map<String, String> form) {
        Map<String, Object> r = new LinkedHashMap<>(form);
        r.put("from", userId);
        invitations.add(r);
        return BackendStandIn.ok();
    }
}
