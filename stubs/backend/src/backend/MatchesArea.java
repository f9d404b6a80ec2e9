// Part of the backend stand-in (not the real server): the football data endpoints of the results,
// team, standings, lineups, news and match-stats screens. The seed's matches and teams are the data;
// "matchDetails" adds cards, substitutions, stats and news by match id, "liveMatches" matches now in play.
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends seven /api/partidos/ endpoints, each followed by two path parts that must name a session,
 * to reply, which builds an ok map with an empty message_es. The match data is b.matches plus the
 * seed's liveMatches, and a match counts as live whenever it has minutesPlayed; its kickoff is
 * then counted back from now. resultJson shapes one row, teamMatchJson adds the opponent's view,
 * and putDetails adds lineups, stats and news from the seed's matchDetails by match id. In
 * lineups, players who come on in a substitution sit on the bench, and the others fill slots in
 * squad order and feed the formation. Standings use b.matches alone, giving each team a 14-int row
 * with home counts at 0..6 and away counts at 7..13. Rows are sorted by total points, then by goal
 * difference. Rank 0 is marked Champions League and the last rank Relegation. An unknown match id,
 * or a team with no played match, answers error 4.
 */
@SuppressWarnings("unchecked")
final class MatchesArea implements BackendStandIn.Area {

    /** The standings league id the app asks for, by the seed's category id (LaLiga is "8" for "32"). */
    private static final Map<String, String> STANDINGS_LEAGUE = Map.of("32", "8", "1", "17", "7", "34");

    private final BackendStandIn b;

    MatchesArea(BackendStandIn backend) {
        this.b = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest;
        for (String endpoint : Arrays.asList("getMatchesResults", "getMatchesResultsOnGoing", "getMatchInfo",
                "getTeamMatches", "getLeagueStandings", "getMatch", "getLastMatch")) {
            if ((rest = BackendStandIn.after(path, "/api/partidos/" + endpoint + "/")) != null && rest.size() == 2) {
                if (b.session(rest) == null) return BackendStandIn.error("1");
                return reply(endpoint, form);
            }
        }
        return null;
    }

    private Map<String, Object> reply(String endpoint, Map<String, String> form) {
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        switch (endpoint) {
            case "getMatchesResults":
            case "getMatchesResultsOnGoing":
                boolean onGoing = endpoint.endsWith("OnGoing");
                List<Object> list = new ArrayList<>();
                Map<String, List<Object>> leagueTeams = new LinkedHashMap<>();
                for (Map<String, Object> match : allMatches()) {
                    // The matches in play (and, but for the on-going call, those played); the teams of every match.
                    if (isLive(match) || !onGoing && Boolean.TRUE.equals(match.get("played"))) list.add(resultJson(match));
                    for (String side : Arrays.asList("localID", "visitorID")) {
                        List<Object> ids = leagueTeams.computeIfAbsent(BackendStandIn.str(match.get("categoryID")), k -> new ArrayList<>());
                        int id = BackendStandIn.num(match.get(side), 0);
                        if (!ids.contains(id)) ids.add(id);
                    }
                }
                r.put("matches", list);
                if (!onGoing) r.put("leagues_teams", leagueTeams);
                return r;
            case "getMatchInfo":
            case "getMatch": {
                Map<String, Object> match = BackendStandIn.byKey(allMatches(), "id", String.valueOf(form.get("matchID")));
                if (match == null) return BackendStandIn.error("4");
                Map<String, Object> o = resultJson(match);
                o.put("localName", o.get("localTeam"));
                o.put("visitorName", o.get("visitorTeam"));
                putDetails(o, match);
                r.put("match", o);
                return r;
            }
            case "getTeamMatches": {
                String teamId = String.valueOf(form.get("teamID"));
                List<Object> matches = new ArrayList<>();
                for (Map<String, Object> match : allMatches()) {
                    if (Boolean.TRUE.equals(match.get("played")) && plays(match, teamId)) matches.add(teamMatchJson(match, teamId));
                }
                r.put("matches", matches);
                return r;
            }
            case "getLastMatch": {
                String teamId = String.valueOf(form.get("teamID"));
                Map<String, Object> last = null;
                for (Map<String, Object> match : allMatches()) {
                    if (Boolean.TRUE.equals(match.get("played")) && plays(match, teamId)
                            && (last == null || kickoff(match).isAfter(kickoff(last)))) last = match;
                }
                if (last == null) return BackendStandIn.error("4");
                r.put("match", teamMatchJson(last, teamId));
                return r;
            }
            default:
                r.put("leagues", standings());
                return r;
        }
    }

    // ---- matches ----

    /** The seed's week of matches and the ones now in play. */
    private List<Map<String, Object>> allMatches() {
        List<Map<String, Object>> all = new ArrayList<>(b.matches);
        all.addAll((List<Map<String, Object>>) b.seed.getOrDefault("liveMatches", new ArrayList<>()));
        return all;
    }

    private static boolean isLive(Map<String, Object> match) {
        return match.containsKey("minutesPlayed");
    }

    private static boolean plays(Map<String, Object> match, String teamId) {
        return teamId.equals(BackendStandIn.str(match.get("localID"))) || teamId.equals(BackendStandIn.str(match.get("visitorID")));
    }

    /** A live match kicked off minutesPlayed minutes ago. */
    private static Instant kickoff(Map<String, Object> match) {
        if (isLive(match)) return Instant.now().minusSeconds(60L * BackendStandIn.num(match.get("minutesPlayed"), 0));
        return BackendStandIn.kickoff(match);
    }

    /** One row of the results: the keys MatchesResultsActivity.addMatch and the details screen read. */
    private Map<String, Object> resultJson(Map<String, Object> match) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("matchID", BackendStandIn.str(match.get("id")));
        o.put("localID", BackendStandIn.num(match.get("localID"), 0));
        o.put("localTeam", b.team(match.get("localID")).get("name"));
        o.put("visitorID", BackendStandIn.num(match.get("visitorID"), 0));
        o.put("visitorTeam", b.team(match.get("visitorID")).get("name"));
        o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
        o.put("leagueID", BackendStandIn.str(match.get("leagueID")));
        o.put("date", BackendStandIn.ISO.format(kickoff(match)));
        o.put("localScore", BackendStandIn.num(match.get("localScore"), -1));
        o.put("visitorScore", BackendStandIn.num(match.get("visitorScore"), -1));
        if (isLive(match)) {
            // The first half (6) from kick-off, the second (7) from its start once past minute 45.
            int minutes = BackendStandIn.num(match.get("minutesPlayed"), 0);
            o.put("matchState", minutes > 45 ? 7 : 6);
            o.put("minute", Integer.toString(minutes));
            o.put("currentPeriod", minutes > 45 ? BackendStandIn.ISO.format(Instant.now().minusSeconds(60L * (minutes - 45))) : o.get("date"));
        } else {
            o.put("matchState", Boolean.TRUE.equals(match.get("played")) ? 100 : 0);
        }
        o.put("goals", goals(match));
        o.put("cards", detail(match, "cards"));
        o.put("substitutions", detail(match, "substitutions"));
        return o;
    }

    /** A played match as one team sees it: the opponent in teamID/teamName, local when the team plays at home. */
    private Map<String, Object> teamMatchJson(Map<String, Object> match, String teamId) {
        boolean local = teamId.equals(BackendStandIn.str(match.get("localID")));
        Object opponent = match.get(local ? "visitorID" : "localID");
        Map<String, Object> o = resultJson(match);
        o.put("teamID", BackendStandIn.num(opponent, 0));
        o.put("teamName", b.team(opponent).get("name"));
        o.put("local", local);
        putDetails(o, match);
        return o;
    }

    private void putDetails(Map<String, Object> o, Map<String, Object> match) {
        // Lineups of a played or live match, or of an upcoming one whose lineups are published (lineupAvailable).
        if (Boolean.TRUE.equals(match.get("played")) || isLive(match)
                || b.lineupsPublished(match))
            o.put("lineups", lineups(match));
        Object stats = detail(match, "stats");
        if (stats instanceof Map) o.put("stats", stats);
        o.put("news", detail(match, "news"));
    }

    /** The "matchDetails" entry of the match under that key (empty list when there is none). */
    private Object detail(Map<String, Object> match, String key) {
        Map<String, Object> details = (Map<String, Object>) b.seed.getOrDefault("matchDetails", new LinkedHashMap<>());
        Map<String, Object> entry = (Map<String, Object>) details.get(BackendStandIn.str(match.get("id")));
        Object value = entry == null ? null : entry.get(key);
        return value == null ? new ArrayList<>() : value;
    }

    /**
     * The seed's goals with the scorer's name and shirt. "local" is the side the goal counts for (as the
     * results, lineups and team page read it), "team" the scorer's side, 1 local or 2 visitor (as the
     * match details read it, swapping an own goal), so an own goal counts alike on every screen.
     */
    private List<Object> goals(Map<String, Object> match) {
        List<Object> goals = new ArrayList<>();
        for (Map<String, Object> goal : (List<Map<String, Object>>) match.getOrDefault("goals", new ArrayList<>())) {
            Map<String, Object> g = new LinkedHashMap<>(goal);
            g.put("team", Boolean.TRUE.equals(goal.get("local")) != Boolean.TRUE.equals(goal.get("ownGoal")) ? 1 : 2);
            Map<String, Object> player = player(BackendStandIn.str(goal.get("playerID")));
            if (player != null) {
                g.put("playerName", player.get("known"));
                g.put("playerShirt", BackendStandIn.num(player.get("number"), 0));
            }
            goals.add(g);
        }
        return goals;
    }

    private Map<String, Object> player(String id) {
        for (Map<String, Object> team : b.teams) {
            Map<String, Object> p = BackendStandIn.byKey((List<Map<String, Object>>) team.get("players"), "id", id);
            if (p != null) return p;
        }
        return null;
    }

    /**
     * Both squads as lineups: a player who comes on in a substitution starts on the bench, the others
     * start, in squad order (goalkeeper first) on slots 1, 2...; the formation counts the starters'
     * defenders, midfielders and forwards.
     */
    private Map<String, Object> lineups(Map<String, Object> match) {
        List<String> comingOn = new ArrayList<>();
        for (Map<String, Object> s : (List<Map<String, Object>>) detail(match, "substitutions")) {
            comingOn.add(BackendStandIn.str(s.get("playerIn")));
        }
        Map<String, Object> o = new LinkedHashMap<>();
        for (String side : Arrays.asList("local", "visitor")) {
            List<Object> players = new ArrayList<>();
            int[] lines = new int[4];
            int slot = 0;
            for (Map<String, Object> p : (List<Map<String, Object>>) b.team(match.get(side + "ID")).get("players")) {
                boolean bench = comingOn.contains(BackendStandIn.str(p.get("id")));
                Map<String, Object> lp = new LinkedHashMap<>();
                lp.put("id", BackendStandIn.str(p.get("id")));
                lp.put("name", p.get("known"));
                lp.put("shirt", BackendStandIn.num(p.get("number"), 0));
                lp.put("substitute", bench ? 1 : 0);
                if (!bench) {
                    lp.put("position", ++slot);
                    lines[Math.min(3, Math.max(0, BackendStandIn.num(p.get("position"), 2)))]++;
                }
                players.add(lp);
            }
            o.put(side + "Formation", lines[1] + "-" + lines[2] + "-" + lines[3]);
            o.put(side, players);
        }
        return o;
    }

    // ---- standings: each category's table from its played matches ----

    private List<Object> standings() {
        Map<String, Map<String, int[]>> byCategory = new LinkedHashMap<>();
        for (Map<String, Object> match : b.matches) {
            Map<String, int[]> table = byCategory.computeIfAbsent(BackendStandIn.str(match.get("categoryID")), k -> new LinkedHashMap<>());
            int[] local = table.computeIfAbsent(BackendStandIn.str(match.get("localID")), k -> new int[14]);
            int[] visitor = table.computeIfAbsent(BackendStandIn.str(match.get("visitorID")), k -> new int[14]);
            if (!Boolean.TRUE.equals(match.get("played"))) continue;
            int l = BackendStandIn.num(match.get("localScore"), 0), v = BackendStandIn.num(match.get("visitorScore"), 0);
            count(local, 0, l, v);
            count(visitor, 7, v, l);
        }
        List<Object> leagues = new ArrayList<>();
        byCategory.forEach((category, table) -> {
            List<Map.Entry<String, int[]>> rows = new ArrayList<>(table.entrySet());
            rows.sort((x, y) -> {
                int px = x.getValue()[6] + x.getValue()[13], py = y.getValue()[6] + y.getValue()[13];
                int dx = x.getValue()[4] + x.getValue()[11] - x.getValue()[5] - x.getValue()[12];
                int dy = y.getValue()[4] + y.getValue()[11] - y.getValue()[5] - y.getValue()[12];
                return px != py ? py - px : dy - dx;
            });
            List<Object> teams = new ArrayList<>();
            for (int rank = 0; rank < rows.size(); rank++) {
                int[] c = rows.get(rank).getValue();
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("teamID", rows.get(rank).getKey());
                t.put("name", b.team(rows.get(rank).getKey()).get("name"));
                t.put("rank", rank);
                t.put("home", counts(c, 0));
                t.put("away", counts(c, 7));
                t.put("competition", rank == 0 ? "Champions League" : rank == rows.size() - 1 ? "Relegation" : "");
                teams.add(t);
            }
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("group", "");
            group.put("teams", teams);
            Map<String, Object> league = new LinkedHashMap<>();
            league.put("leagueID", STANDINGS_LEAGUE.getOrDefault(category, category));
            league.put("date", BackendStandIn.ISO.format(Instant.now()));
            league.put("groups", List.of(group));
            leagues.add(league);
        });
        return leagues;
    }

    /** played, won, drawn, lost, goalsFor, goalsAgainst, points from the offset on. */
    private static void count(int[] c, int at, int scored, int conceded) {
        c[at]++;
        c[at + (scored > conceded ? 1 : scored == conceded ? 2 : 3)]++;
        c[at + 4] += scored;
        c[at + 5] += conceded;
        c[at + 6] += scored > conceded ? 3 : scored == conceded ? 1 : 0;
    }

    private static Map<String, Object> counts(int[] c, int at) {
        Map<String, Object> o = new LinkedHashMap<>();
        String[] keys = {"played", "won", "drawn", "lost", "goalsFor", "goalsAgainst", "points"};
        for (int i = 0; i < keys.length; i++) o.put(keys[i], c[at + i]);
        return o;
    }
}
