// Part of the backend stand-in (not the real server): hit statistics, tournament rankings, prizes
// and followed users, computed from the seed's porras and its "prizes", "tournament" and "follows" keys.
package backend;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class StatsArea implements BackendStandIn.Area {

    private static final List<String> LEVELS = Arrays.asList("hitScore", "hitDiff", "hitGoalsWinner",
            "hitGoalsTotal", "hit1x2", "hitNoHit");

    private final BackendStandIn b;
    private final List<Map<String, Object>> prizes;
    private final Map<String, Object> tournament;
    private final Map<String, Object> follows;

    StatsArea(BackendStandIn backend) {
        b = backend;
        prizes = (List<Map<String, Object>>) b.seed.getOrDefault("prizes", new ArrayList<>());
        tournament = (Map<String, Object>) b.seed.getOrDefault("tournament", new LinkedHashMap<>());
        follows = (Map<String, Object>) b.seed.getOrDefault("follows", new LinkedHashMap<>());
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        String[][] endpoints = {
                {"/api/user/stats/getStats/", "stats"},
                {"/api/user/getMatchesListThisWeek/", "week"},
                {"/api/user/stats/getListPrizes/", "listPrizes"},
                {"/api/user/stats/getUserPrizes/", "userPrizes"},
                {"/api/user/redeemDeferredPrizes/", "redeem"},
                {"/api/ranking/getGroup/", "group"},
                {"/api/ranking/getAllTournaments/", "all"},
                {"/api/ranking/getAllTournamentsScorers/", "all"},
                {"/api/user/follow/getFollowedUsers/", "followed"},
                {"/api/user/follow/followUser/", "follow"},
                {"/api/porra/findUserPorras/", "porras"},
                {"/api/user/search/", "search"},
        };
        for (String[] e : endpoints) {
            List<String> rest = BackendStandIn.after(path, e[0]);
            if (rest == null || rest.size() != 2) continue;
            Map<String, Object> user = b.session(rest);
            if (user == null) return BackendStandIn.error("1");
            String me = BackendStandIn.str(user.get("id"));
            String other = form.getOrDefault("userID", me);
            switch (e[1]) {
                case "stats":
                    // Another user's statistics are for premium users only.
                    if (!other.equals(me) && BackendStandIn.premiumEnd(user) <= System.currentTimeMillis())
                        return BackendStandIn.error("10");
                    return stats(other);
                case "week":
                    return week(other, form);
                case "listPrizes":
                    return listPrizes(me);
                case "userPrizes":
                    return winnings(BackendStandIn.ok(), other);
                case "redeem":
                    return redeem(me);
                case "group":
                    return group(me, form);
                case "all":
                    return allTournaments(me);
                case "followed":
                    return followed(me);
                case "follow":
                    return follow(me, other, !"false".equals(form.get("follow")));
                case "search":
                    return search(me, form.getOrDefault("nick", ""));
                default:
                    return userPorras(user, other);
            }
        }
        return null;
    }

    // ---- hit statistics: each finished porra counts once, at its best hit level ----

    /** Monday 00:00 (local clock) of the match's week, in the stand-in's date format. */
    static String weekStart(Map<String, Object> match) {
        LocalDate day = BackendStandIn.kickoff(match).atZone(ZoneId.systemDefault()).toLocalDate();
        Instant start = day.with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant();
        return BackendStandIn.ISO.format(start);
    }

    static String level(Map<String, Object> bet, Map<String, Object> match) {
        Map<String, Object> hits = new LinkedHashMap<>();
        BackendStandIn.putHits(hits, "", BackendStandIn.num(bet.get("localScore"), 0), BackendStandIn.num(bet.get("visitorScore"), 0),
                BackendStandIn.num(match.get("localScore"), 0), BackendStandIn.num(match.get("visitorScore"), 0));
        for (String level : LEVELS) {
            if (Boolean.TRUE.equals(hits.get(level))) return level;
        }
        return "hitNoHit";
    }

    /** The index in ParticipantArea.HIT_POINTS of the bet's best hit, or -1 for none. */
    static int hitIndex(Map<String, Object> bet, Map<String, Object> match) {
        int hit = LEVELS.indexOf(level(bet, match));
        return hit == 5 ? -1 : hit;
    }

    /** The week entries of the bets of one user (null = every user). */
    private List<Object> weeks(String userId) {
        Map<String, Map<String, Object>> byWeek = new TreeMap<>();
        for (Map<String, Object> porra : b.porras) {
            Map<String, Object> match = b.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
            if (!"Finalizada".equals(BackendStandIn.state(match))) continue;
            for (Map<String, Object> bet : (List<Map<String, Object>>) porra.get("participants")) {
                if (userId != null && !userId.equals(BackendStandIn.str(bet.get("userID")))) continue;
                Map<String, Object> week = byWeek.computeIfAbsent(weekStart(match), d -> {
                    Map<String, Object> w = counts();
                    w.put("date", d);
                    w.put("stats", new ArrayList<>());
                    return w;
                });
                String level = level(bet, match);
                add(week, level);
                List<Object> leagues = (List<Object>) week.get("stats");
                Map<String, Object> league = null;
                for (Object o : leagues) {
                    if (BackendStandIn.str(match.get("categoryID")).equals(((Map<String, Object>) o).get("id"))) league = (Map<String, Object>) o;
                }
                if (league == null) {
                    league = counts();
                    league.put("id", BackendStandIn.str(match.get("categoryID")));
                    leagues.add(league);
                }
                add(league, level);
            }
        }
        return new ArrayList<>(byWeek.values());
    }

    private static Map<String, Object> counts() {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("numGames", 0);
        for (String level : LEVELS) o.put(level, 0);
        return o;
    }

    private static void add(Map<String, Object> o, String level) {
        o.put("numGames", (Integer) o.get("numGames") + 1);
        o.put(level, (Integer) o.get(level) + 1);
    }

    private Map<String, Object> stats(String userId) {
        Map<String, Object> r = BackendStandIn.ok();
        String now = BackendStandIn.ISO.format(Instant.now());
        List<Object> own = weeks(userId);
        r.put("hit_stats_lastUpdate", now);
        r.put("week_stats", own);
        r.put("week_stats_by_category", own);
        Map<String, Object> global = new LinkedHashMap<>();
        List<Object> all = weeks(null);
        global.put("week_stats", all);
        global.put("week_stats_by_category", all);
        r.put("globalUser", global);
        // The tournament weeks: this week's and last week's group and points in each league.
        List<Object> leagueWeeks = new ArrayList<>();
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        for (int last = 1; last >= 0; last--) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("date", BackendStandIn.ISO.format(monday.minusWeeks(last).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            List<Object> leagues = new ArrayList<>();
            for (String leagueId : tournament.keySet()) {
                Map<String, Object> entry = entry(leagueId, userId);
                if (entry == null) continue;
                Map<String, Object> l = new LinkedHashMap<>();
                l.put("id", leagueId);
                l.put("group", entry.get(last == 1 ? "lastGroup" : "group"));
                l.put("group_scorers", entry.get(last == 1 ? "lastGroupScorers" : "groupScorers"));
                l.put("points", entry.get(last == 1 ? "lastPoints" : "points"));
                l.put("points_scorers", entry.get(last == 1 ? "lastPointsScorers" : "pointsScorers"));
                leagues.add(l);
            }
            w.put("leagues", leagues);
            leagueWeeks.add(w);
        }
        r.put("league_week_stats", leagueWeeks);
        r.put("league_week_stats_lastUpdate", now);
        return r;
    }

    /**
     * The finished matches the user bet on in the ranking's week (the one holding "date", in ms, or the
     * week before with lastWeek) and league, with the hit and its points (in scorers mode, one point a
     * scorer guessed), as the ranking's match list shows them.
     */
    private Map<String, Object> week(String userId, Map<String, String> form) {
        if (b.byKey(b.users, "id", userId) == null) return BackendStandIn.error("4");
        Instant day = Instant.ofEpochMilli(Long.parseLong(form.getOrDefault("date", Long.toString(System.currentTimeMillis()))));
        LocalDate monday = day.atZone(ZoneId.systemDefault()).toLocalDate().with(DayOfWeek.MONDAY)
                .minusWeeks("true".equals(form.get("lastWeek")) ? 1 : 0);
        String weekStart = BackendStandIn.ISO.format(monday.atStartOfDay(ZoneId.systemDefault()).toInstant());
        String leagueId = form.get("leagueID");
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> porra : b.porras) {
            Map<String, Object> bet = BackendStandIn.participant(porra, userId);
            Map<String, Object> match = b.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
            if (bet == null || !"Finalizada".equals(BackendStandIn.state(match)) || !weekStart.equals(weekStart(match))
                    || leagueId != null && !leagueId.equals(BackendStandIn.str(match.get("categoryID")))) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("localID", BackendStandIn.num(match.get("localID"), 0));
            o.put("visitorID", BackendStandIn.num(match.get("visitorID"), 0));
            o.put("localName", b.team(match.get("localID")).get("name"));
            o.put("visitorName", b.team(match.get("visitorID")).get("name"));
            o.put("date", BackendStandIn.date(match));
            o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
            o.put("numParticipants", ((List<Object>) porra.get("participants")).size());
            o.put("score", BackendStandIn.num(match.get("localScore"), 0) + "-" + BackendStandIn.num(match.get("visitorScore"), 0));
            o.put("userScore", BackendStandIn.num(bet.get("localScore"), 0) + "-" + BackendStandIn.num(bet.get("visitorScore"), 0));
            int hit = hitIndex(bet, match);
            o.put("hit", hit);
            double points = hit >= 0 ? ParticipantArea.HIT_POINTS[hit] : 0;
            if ("true".equals(form.get("scorers"))) {
                points = 0;
                for (Map<String, Object> goal : (List<Map<String, Object>>) match.getOrDefault("goals", new ArrayList<>())) {
                    if (!Boolean.TRUE.equals(goal.get("ownGoal"))
                            && ((List<Object>) bet.getOrDefault("playersScorers", new ArrayList<>())).contains(goal.get("playerID"))) points++;
                }
            }
            o.put("points", points);
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("nick", nick(userId));
        r.put("matches", list);
        return r;
    }

    // ---- prizes ----

    private Map<String, Object> listPrizes(String me) {
        Map<String, Object> r = winnings(BackendStandIn.ok(), me);
        List<Object> historic = new ArrayList<>();
        for (Map<String, Object> prize : prizes) {
            Map<String, Object> o = prizeJson(prize);
            o.put("user", BackendStandIn.str(prize.get("userID")));
            o.put("nick", nick(BackendStandIn.str(prize.get("userID"))));
            historic.add(o);
        }
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("updateDate", BackendStandIn.ISO.format(Instant.now()));
        h.put("prizes", historic);
        r.put("historic_stats", h);
        return r;
    }

    private Map<String, Object> winnings(Map<String, Object> r, String userId) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> prize : prizes) {
            if (!userId.equals(BackendStandIn.str(prize.get("userID")))) continue;
            Map<String, Object> o = prizeJson(prize);
            o.put("pendingDeferred", Boolean.TRUE.equals(prize.get("pendingDeferred")));
            o.put("state", prize.getOrDefault("state", "paid"));
            list.add(o);
        }
        r.put("automaticPayments", false);
        r.put("winning_stats_lastUpdate", BackendStandIn.ISO.format(Instant.now()));
        r.put("winning_stats", list);
        return r;
    }

    /** A porra prize carries its match; a ranking prize its league, group and mode. */
    private Map<String, Object> prizeJson(Map<String, Object> prize) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("prize", ((Number) prize.get("prize")).doubleValue());
        Object porraId = prize.get("porraID");
        if (porraId != null) {
            Map<String, Object> porra = b.byKey(b.porras, "porraID", BackendStandIn.str(porraId));
            Map<String, Object> match = b.byKey(b.matches, "id", BackendStandIn.str(porra.get("matchID")));
            o.put("porra", porraId);
            o.put("date", BackendStandIn.date(match));
            o.put("localID", BackendStandIn.str(match.get("localID")));
            o.put("visitorID", BackendStandIn.str(match.get("visitorID")));
            o.put("localName", b.team(match.get("localID")).get("name"));
            o.put("visitorName", b.team(match.get("visitorID")).get("name"));
            o.put("localScore", BackendStandIn.num(match.get("localScore"), 0));
            o.put("visitorScore", BackendStandIn.num(match.get("visitorScore"), 0));
            o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
            o.put("leagueID", BackendStandIn.str(match.get("leagueID")));
        } else {
            o.put("ranking", true);
            o.put("date", BackendStandIn.ISO.format(LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            o.put("scorers", Boolean.TRUE.equals(prize.get("scorers")));
            o.put("group", BackendStandIn.num(prize.get("group"), 0));
            o.put("categoryID", BackendStandIn.str(prize.get("categoryID")));
            o.put("category", BackendStandIn.str(prize.get("categoryID")));
        }
        return o;
    }

    /** Marks the user's deferred prizes as redeemed; "4" when none is pending. */
    private Map<String, Object> redeem(String me) {
        boolean any = false;
        for (Map<String, Object> prize : prizes) {
            if (me.equals(BackendStandIn.str(prize.get("userID"))) && Boolean.TRUE.equals(prize.get("pendingDeferred"))) {
                prize.put("pendingDeferred", false);
                prize.put("state", "requested");
                any = true;
            }
        }
        return BackendStandIn.error(any ? "0" : "4");
    }

    // ---- tournament rankings: the seed gives each user's group and points in each league ----

    private Map<String, Object> entry(String leagueId, String userId) {
        List<Map<String, Object>> entries = (List<Map<String, Object>>) tournament.get(leagueId);
        return entries == null ? null : b.byKey(entries, "userID", userId);
    }

    private Map<String, Object> group(String me, Map<String, String> form) {
        String leagueId = form.getOrDefault("leagueID", "32");
        boolean scorers = "true".equals(form.get("scorers"));
        boolean lastWeek = "true".equals(form.get("lastWeek"));
        String groupKey = scorers ? "groupScorers" : "group", pointsKey = scorers ? "pointsScorers" : "points";
        Map<String, Object> mine = entry(leagueId, me);
        Map<String, Object> r = BackendStandIn.ok();
        r.put("lastUpdate", BackendStandIn.ISO.format(Instant.now()));
        List<Object> rows = new ArrayList<>();
        r.put("ranking", rows);
        if (mine == null) return r;
        int group = BackendStandIn.num(mine.get(lastWeek ? last(groupKey) : groupKey), 0);
        r.put("group", group);
        List<Map<String, Object>> now = rank((List<Map<String, Object>>) tournament.get(leagueId), lastWeek ? last(groupKey) : groupKey,
                group, lastWeek ? last(pointsKey) : pointsKey);
        List<Map<String, Object>> before = lastWeek ? null : rank((List<Map<String, Object>>) tournament.get(leagueId), last(groupKey),
                group, last(pointsKey));
        for (int i = 0; i < now.size(); i++) {
            Map<String, Object> e = now.get(i);
            String id = BackendStandIn.str(e.get("userID"));
            Map<String, Object> o = new LinkedHashMap<>();
            double points = ((Number) e.getOrDefault(lastWeek ? last(pointsKey) : pointsKey, 0)).doubleValue();
            o.put("userID", id);
            o.put("nick", nick(id));
            o.put("language", e.getOrDefault("language", "es"));
            o.put("position", i + 1);
            o.put("lastPosition", before == null || before.indexOf(e) < 0 ? -1 : before.indexOf(e) + 1);
            o.put("points", points);
            o.put("played", points > 0);
            o.put("percentage", 100.0 * (now.size() - i) / now.size());
            o.put("winner", lastWeek && i == 0);
            o.put("prize", lastWeek && i == 0 ? 5 : 0);
            int from = BackendStandIn.num(e.get(last(groupKey)), group);
            if (!lastWeek && from != group) {
                o.put("groupFrom", from);
                o.put("groupTo", group);
            }
            rows.add(o);
        }
        return r;
    }

    private static String last(String key) {
        return "last" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    private static List<Map<String, Object>> rank(List<Map<String, Object>> entries, String groupKey, int group, String pointsKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : entries) {
            if (BackendStandIn.num(e.get(groupKey), -1) == group) list.add(e);
        }
        list.sort((x, y) -> Double.compare(((Number) y.getOrDefault(pointsKey, 0)).doubleValue(),
                ((Number) x.getOrDefault(pointsKey, 0)).doubleValue()));
        return list;
    }

    /** The user's group in each league, this week and last week, by points and by scorers. */
    private Map<String, Object> allTournaments(String me) {
        Map<String, Object> now = new LinkedHashMap<>(), before = new LinkedHashMap<>();
        for (String leagueId : tournament.keySet()) {
            Map<String, Object> e = entry(leagueId, me);
            if (e == null) continue;
            Map<String, Object> n = new LinkedHashMap<>(), l = new LinkedHashMap<>();
            n.put("group", BackendStandIn.num(e.get("group"), 0));
            n.put("group_scorers", BackendStandIn.num(e.get("groupScorers"), 0));
            l.put("group", BackendStandIn.num(e.get("lastGroup"), 0));
            l.put("group_scorers", BackendStandIn.num(e.get("lastGroupScorers"), 0));
            now.put(leagueId, n);
            before.put(leagueId, l);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("rankingsUser", now);
        r.put("rankingsUser_lastWeek", before);
        return r;
    }

    // ---- followed users ----

    private List<Object> followedIds(String me) {
        return (List<Object>) follows.computeIfAbsent(me, k -> new ArrayList<>());
    }

    private Map<String, Object> followed(String me) {
        List<Object> list = new ArrayList<>();
        for (Object id : followedIds(me)) {
            String other = BackendStandIn.str(id);
            int wins = 0, loses = 0, draws = 0, numPorras = 0;
            for (Map<String, Object> porra : b.porras) {
                Map<String, Object> theirs = BackendStandIn.participant(porra, other);
                if (theirs == null) continue;
                numPorras++;
                Map<String, Object> mine = BackendStandIn.participant(porra, me);
                if (mine == null || theirs.get("position") == null || mine.get("position") == null) continue;
                int diff = BackendStandIn.num(theirs.get("position"), 0) - BackendStandIn.num(mine.get("position"), 0);
                if (diff < 0) wins++;
                else if (diff > 0) loses++;
                else draws++;
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("userID", other);
            o.put("nick", nick(other));
            o.put("numPorras", numPorras);
            o.put("wins", wins);
            o.put("loses", loses);
            o.put("draws", draws);
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("followedUsers", list);
        return r;
    }

    /** Follows or unfollows a user; "4" for an unknown user or oneself. */
    private Map<String, Object> follow(String me, String other, boolean follow) {
        if (other.equals(me) || b.byKey(b.users, "id", other) == null) return BackendStandIn.error("4");
        List<Object> ids = followedIds(me);
        ids.removeIf(id -> BackendStandIn.str(id).equals(other));
        if (follow) ids.add(other);
        return BackendStandIn.ok();
    }

    /** Users (not oneself) whose nick holds the text, as FriendSearchActivity picks one to follow. */
    private Map<String, Object> search(String me, String text) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> user : b.users) {
            String id = BackendStandIn.str(user.get("id")), nick = String.valueOf(user.get("nick"));
            if (id.equals(me) || !nick.toLowerCase().contains(text.toLowerCase())) continue;
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("userID", id);
            o.put("nick", nick);
            o.put("avatar", user.get("avatar"));
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("users", list);
        return r;
    }

    /**
     * The porras of a user: each match with the viewer's own bet on it (in any of her porras, -1
     * when none) and the user's bet, hidden (-1) before kick-off unless the viewer spent a follower
     * token on him in that porra.
     */
    private Map<String, Object> userPorras(Map<String, Object> viewer, String userId) {
        String me = BackendStandIn.str(viewer.get("id"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> porra : b.porras) {
            Map<String, Object> bet = BackendStandIn.participant(porra, userId);
            if (bet == null) continue;
            String porraId = BackendStandIn.str(porra.get("porraID")), matchId = BackendStandIn.str(porra.get("matchID"));
            Map<String, Object> match = b.byKey(b.matches, "id", matchId);
            Map<String, Object> own = b.ownBet(matchId, me);
            boolean shown = !BackendStandIn.kickoff(match).isAfter(Instant.now());
            for (Object spent : b.premium.events(viewer, "followerTokensConsumption")) {
                Map<String, Object> e = (Map<String, Object>) spent;
                shown |= porraId.equals(BackendStandIn.str(((Map<String, Object>) e.get("porraID")).get("_id")))
                        && ((List<Object>) e.get("users")).contains(userId);
            }
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("_id", porraId);
            o.put("matchID", BackendStandIn.str(match.get("id")));
            o.put("localID", BackendStandIn.num(match.get("localID"), 0));
            o.put("visitorID", BackendStandIn.num(match.get("visitorID"), 0));
            o.put("localName", b.team(match.get("localID")).get("name"));
            o.put("visitorName", b.team(match.get("visitorID")).get("name"));
            o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
            o.put("date", BackendStandIn.date(match));
            o.put("localScore", shown ? BackendStandIn.num(bet.get("localScore"), -1) : -1);
            o.put("visitorScore", shown ? BackendStandIn.num(bet.get("visitorScore"), -1) : -1);
            o.put("localScoreSelf", own == null ? -1 : BackendStandIn.num(own.get("localScore"), -1));
            o.put("visitorScoreSelf", own == null ? -1 : BackendStandIn.num(own.get("visitorScore"), -1));
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("nick", nick(userId));
        r.put("matches", list);
        return r;
    }

    private String nick(String userId) {
        Map<String, Object> user = b.byKey(b.users, "id", userId);
        return user == null ? "" : String.valueOf(user.get("nick"));
    }
}
