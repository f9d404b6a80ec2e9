// A stand-in of the game's server, for running and testing the app here (not the real server).
// Plain JDK (com.sun.net.httpserver), no dependencies. State lives in memory, seeded from
// stubs/backend/seed.json; what a call stores (a new login token...) is kept for later calls.
// The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=port()), so a
// request line holds the app's absolute URL; calls are routed by the URL's path.
// Reply convention: "error":"0" fine, "1" invalid session, "4"+ endpoint-specific, "9" unknown.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class BackendStandIn {

    public static final String DEFAULT_SEED = "stubs/backend/seed.json";

    static final List<String> USER_FLAGS = Arrays.asList("allowFacebookProfile", "allowMessages",
            "allowWinks", "notifOthers", "notifPartidos", "notifPorras", "notifChats", "notifLineups");
    static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer server;
    final SecureRandom random = new SecureRandom();
    final int minVersion;
    final List<Map<String, Object>> users;
    final List<Map<String, Object>> teams;
    final List<Map<String, Object>> matches;
    final List<Map<String, Object>> porras;
    final Set<String> creditedPurchases = new HashSet<>();
    final PremiumArea premium = new PremiumArea(this);
    final boolean verbose = Boolean.getBoolean("backend.verbose");

    /** Starts on 127.0.0.1 and a free port, seeded from stubs/backend/seed.json (working directory). */
    public static BackendStandIn start() {
        return start(Paths.get(DEFAULT_SEED));
    }

    public static BackendStandIn start(Path seedFile) {
        try {
            return new BackendStandIn(Files.readString(seedFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The paths called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** A value kept for a user (what a call stored), for tests to check; null when none. */
    public Object userValue(String userId, String key) {
        Map<String, Object> user = byKey(users, "id", userId);
        return user == null ? null : user.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs it alone: java backend.BackendStandIn [seed.json]; prints the port, serves until killed. */
    public static void main(String[] args) {
        BackendStandIn backend = args.length > 0 ? start(Paths.get(args[0])) : start();
        System.out.println("Backend stand-in on 127.0.0.1:" + backend.port());
    }

    /** The endpoints of one part of the game, in a file of their own; null = not one of theirs. */
    interface Area {
        Map<String, Object> route(String path, Map<String, String> form);
    }

    final Map<String, Object> seed;
    final List<Area> areas = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private BackendStandIn(String seedText) throws IOException {
        seed = (Map<String, Object>) Json.parse(seedText);
        minVersion = num(seed.get("minVersion"), 0);
        users = (List<Map<String, Object>>) seed.get("users");
        teams = (List<Map<String, Object>>) seed.get("teams");
        matches = (List<Map<String, Object>>) seed.get("matches");
        porras = (List<Map<String, Object>>) seed.get("porras");
        areas.add(new NotificationsArea(this));
        areas.add(new InfoArea(this));
        areas.add(new PorraArea(this));
        areas.add(new ParticipateArea(this));
        areas.add(new FriendsArea(this));
        areas.add(new DuelsArea(this));
        areas.add(new ProfileArea(this));
        areas.add(new ParticipantArea(this));
        areas.add(new MatchesArea(this));
        areas.add(premium);
        areas.add(new StatsArea(this));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- HTTP ----

    synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        String path = ex.getRequestURI().getPath();
        calls.add(path);
        try {
            Map<String, String> form = new HashMap<>();
            readForm(ex.getRequestURI().getRawQuery(), form);
            readForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            reply = route(path, form);
            if (reply == null) {
                status = 404;
                reply = error("9");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = error("9");
        }
        // A web page (the help and privacy pages) comes back as {"html": ...} from its area.
        boolean page = reply.containsKey("html");
        byte[] body = (page ? str(reply.get("html")) : Json.write(reply)).getBytes(StandardCharsets.UTF_8);
        if (verbose) {
            System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
        ex.getResponseHeaders().set("Content-Type", (page ? "text/html" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void readForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The segments after the prefix (empty ones dropped), or null when the path does not start with it. */
    static List<String> after(String path, String prefix) {
        if (!path.startsWith(prefix)) return null;
        List<String> rest = new ArrayList<>();
        for (String s : path.substring(prefix.length()).split("/")) {
            if (!s.isEmpty()) rest.add(s);
        }
        return rest;
    }

    /** One branch per endpoint; null = unknown path (404). */
    Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest;
        if ((rest = after(path, "/api/login/")) != null) {
            if (rest.isEmpty()) return login(form.get("email"), form.get("password"));
            if (rest.size() == 2) {
                Map<String, Object> user = session(rest);
                return user == null ? error("1") : loginReply(user);
            }
        }
        if ((rest = after(path, "/api/user/forgotPassword/")) != null && rest.isEmpty()) {
            return userByEmail(form.get("email")) == null ? error("5") : ok();
        }
        if ((rest = after(path, "/api/checkVersion/")) != null && rest.size() <= 1) {
            int version = rest.isEmpty() ? 0 : num(rest.get(0), 0);
            Map<String, Object> r = ok();
            r.put("update", version < minVersion ? "1" : "0");
            return r;
        }
        if ((rest = after(path, "/api/mainMenuCompiledPorras/")) != null && rest.size() == 2) {
            Map<String, Object> user = session(rest);
            return user == null ? error("1") : mainMenu(user);
        }
        if ((rest = after(path, "/api/partidos/")) != null && rest.size() == 2) {
            Map<String, Object> user = session(rest);
            return user == null ? error("1") : partidos(user);
        }
        for (String check : Arrays.asList("/api/porra/addTokensPreCheck/", "/api/porra/buyPremium24/")) {
            if ((rest = after(path, check)) != null && rest.size() == 2) {
                return session(rest) == null ? error("1") : ok();
            }
        }
        for (String credit : Arrays.asList("/api/porra/addTokensConsumePurchase/",
                "/api/porra/buyPremium24ConsumePurchase/", "/api/user/newBecomePremium/")) {
            if ((rest = after(path, credit)) != null && rest.size() == 2) {
                Map<String, Object> user = session(rest);
                return user == null ? error("1") : creditPurchase(user, credit, form);
            }
        }
        for (Area area : areas) {
            Map<String, Object> reply = area.route(path, form);
            if (reply != null) return reply;
        }
        return null;
    }

    // ---- users and sessions ----

    Map<String, Object> login(String email, String password) {
        Map<String, Object> user = userByEmail(email);
        if (user == null) return error("5");
        if (!String.valueOf(user.get("password")).equals(password)) return error("4");
        if (user.containsKey("banCode")) return error(str(user.get("banCode")));
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        user.put("token", token.toString());
        return loginReply(user);
    }

    Map<String, Object> loginReply(Map<String, Object> user) {
        Map<String, Object> r = ok();
        for (String key : Arrays.asList("id", "token", "nick", "points", "coins")) {
            r.put(key, String.valueOf(user.get(key)));
        }
        for (String flag : USER_FLAGS) {
            r.put(flag, String.valueOf(user.getOrDefault(flag, "1")));
        }
        r.put("email", user.get("email"));
        r.put("avatar", user.get("avatar"));
        r.put("newUser", false);
        r.put("privacyAccepted", !Boolean.FALSE.equals(user.get("privacyAccepted")));
        // A new account is new at its first sign-in only; it may then give a referral code.
        r.put("newUser", Boolean.TRUE.equals(user.remove("newUser")));
        r.put("referralNeeded", r.get("newUser"));
        return r;
    }

    /** The user whose id and current token are the two segments, or null. */
    Map<String, Object> session(List<String> idAndToken) {
        Map<String, Object> user = byKey(users, "id", idAndToken.get(0));
        if (user == null || !idAndToken.get(1).equals(String.valueOf(user.get("token")))) return null;
        return user;
    }

    Map<String, Object> userByEmail(String email) {
        return email == null ? null : byKey(users, "email", email.trim().toLowerCase());
    }

    // ---- main menu: the user's porras ----

    Map<String, Object> mainMenu(Map<String, Object> user) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> porra : porras) {
            Map<String, Object> bet = participant(porra, str(user.get("id")));
            if (bet != null) list.add(porraJson(porra, bet));
        }
        Map<String, Object> r = ok();
        r.put("porras", list);
        r.put("isPremium", premiumEnd(user) > System.currentTimeMillis());
        r.put("premiumEnd", premiumEnd(user));
        r.put("followerTokens", num(user.get("followerTokens"), 0));
        r.put("enabledChats", !Boolean.FALSE.equals(user.get("enabledChats")));
        r.put("paypalInfo", Boolean.TRUE.equals(seed.get("paypalInfo")));
        // What the server has to tell the user, once.
        for (String notice : Arrays.asList("announcement", "userRanks", "rateApp", "syncLevel", "syncNick", "relatedUserNick")) {
            if (user.containsKey(notice)) r.put(notice, user.remove(notice));
        }
        return r;
    }

    /** One porra as the user sees it: the keys PorraMatch.fromJson reads. */
    Map<String, Object> porraJson(Map<String, Object> porra, Map<String, Object> bet) {
        Map<String, Object> match = byKey(matches, "id", str(porra.get("matchID")));
        String state = state(match);
        boolean finished = state.equals("Finalizada");
        List<Map<String, Object>> bets = (List<Map<String, Object>>) porra.get("participants");
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("porraID", str(porra.get("porraID")));
        o.put("matchID", str(match.get("id")));
        o.put("groupName", porra.get("groupName"));
        for (String key : Arrays.asList("categoryID", "leagueID", "category", "league")) {
            o.put(key, str(match.get(key)));
        }
        o.put("localName", team(match.get("localID")).get("name"));
        o.put("visitorName", team(match.get("visitorID")).get("name"));
        o.put("localID", num(match.get("localID"), 0));
        o.put("visitorID", num(match.get("visitorID"), 0));
        o.put("porraState", state);
        putScores(o, match);
        o.put("goals", match.getOrDefault("goals", new ArrayList<>()));
        o.put("numComments", num(bet.get("numComments"), 0));
        o.put("language", porra.getOrDefault("language", "es"));
        o.put("state", 4);
        ParticipantArea.putRequest(this, bet, o);
        o.put("date", date(match));
        o.put("lineupAvailable", lineupsPublished(match));
        int ul = num(bet.get("localScore"), 0), uv = num(bet.get("visitorScore"), 0);
        int uhl = num(bet.get("localScoreHalf"), -1), uhv = num(bet.get("visitorScoreHalf"), -1);
        if (finished) {
            putHits(o, "", ul, uv, num(match.get("localScore"), 0), num(match.get("visitorScore"), 0));
            o.put("uniqueWinner", Boolean.TRUE.equals(bet.get("uniqueWinner")));
            int hit = StatsArea.hitIndex(bet, match);
            o.put("scoreRatio", hit >= 0 ? ParticipantArea.HIT_POINTS[hit] : 0.0);
            // The amount won: the bet's share of the prize when it won
            int winners = 0;
            for (Map<String, Object> b : bets) if (Boolean.TRUE.equals(b.get("uniqueWinner"))) winners++;
            o.put("totalPoints", Boolean.TRUE.equals(bet.get("uniqueWinner")) ? ParticipantArea.winnerShare(porra, winners) : 0.0);
            if (uhl >= 0) putHits(o, "Half", uhl, uhv, num(match.get("localScoreHalf"), 0), num(match.get("visitorScoreHalf"), 0));
        }
        o.put("numMessages", num(porra.get("numMessages"), 0));
        o.put("numParticipants", bets.size());
        o.put("userLocalScore", ul);
        o.put("userVisitorScore", uv);
        o.put("userLocalScoreHalf", uhl);
        o.put("userVisitorScoreHalf", uhv);
        o.put("playersScorers", bet.getOrDefault("playersScorers", new ArrayList<>()));
        o.put("position", finished ? num(bet.get("position"), -1) : -1);
        int coins = num(porra.get("bet"), 0);
        o.put("originalBet", coins);
        o.put("numTotalCoins", coins * bets.size());
        o.put("prize", num(porra.get("prize"), -1));
        o.put("following", new ArrayList<>());
        o.put("followers", new ArrayList<>());
        int local = 0, visitor = 0;
        for (Map<String, Object> b : bets) {
            int diff = num(b.get("localScore"), 0) - num(b.get("visitorScore"), 0);
            if (diff > 0) local++;
            if (diff < 0) visitor++;
        }
        o.put("usersWithLocal", 100.0 * local / bets.size());
        o.put("usersWithVisitor", 100.0 * visitor / bets.size());
        o.put("usersWithDraw", 100.0 * (bets.size() - local - visitor) / bets.size());
        o.put("pointsDuel", 0);
        o.put("winnerShown", false);
        return o;
    }

    /** The hit flags, by their plain meaning (exact score, 1X2, goal difference, winner's goals, total goals). */
    static void putHits(Map<String, Object> o, String suffix, int ul, int uv, int l, int v) {
        boolean hit1x2 = Integer.signum(ul - uv) == Integer.signum(l - v);
        o.put("hitGoalsTotal" + suffix, hit1x2 && ul + uv == l + v);
        o.put("hitGoalsWinner" + suffix, hit1x2 && (l >= v ? ul == l : uv == v));
        o.put("hitScore" + suffix, ul == l && uv == v);
        o.put("hitDiff" + suffix, ul - uv == l - v);
        o.put("hit1x2" + suffix, hit1x2);
    }

    /** The user's own prediction on a match: from the first of its porras that the user is in, null if none. */
    Map<String, Object> ownBet(String matchId, String userId) {
        for (Map<String, Object> porra : porras) {
            Map<String, Object> bet = matchId.equals(str(porra.get("matchID"))) ? participant(porra, userId) : null;
            if (bet != null) return bet;
        }
        return null;
    }

    static Map<String, Object> participant(Map<String, Object> porra, String userId) {
        for (Map<String, Object> bet : (List<Map<String, Object>>) porra.get("participants")) {
            if (userId.equals(str(bet.get("userID")))) return bet;
        }
        return null;
    }

    // ---- purchases: the store's purchase token is taken as paid (no store here), each credited once ----

    /** Credits a paid purchase: 10 follower tokens (with their history entry), 24 hours of premium or a month of premium. "4": no token or already credited. */
    Map<String, Object> creditPurchase(Map<String, Object> user, String endpoint, Map<String, String> form) {
        String purchaseToken = form.get("purchaseToken");
        if (purchaseToken == null || purchaseToken.isEmpty() || !creditedPurchases.add(purchaseToken)) return error("4");
        Map<String, Object> r = ok();
        if (endpoint.contains("addTokens")) {
            user.put("followerTokens", num(user.get("followerTokens"), 0) + 10);
            premium.recordTokens(user, form.get("productID"));
            r.put("followerTokens", num(user.get("followerTokens"), 0));
            return r;
        }
        // The monthly subscription is kept by its product, as the duels' premiumSubscription answers it
        if (endpoint.contains("BecomePremium")) user.put("subscription", form.get("productID"));
        ZonedDateTime from = Instant.ofEpochMilli(Math.max(premiumEnd(user), System.currentTimeMillis())).atZone(ZoneOffset.UTC);
        user.put("premiumEnd", (endpoint.contains("Premium24") ? from.plusHours(24) : from.plusMonths(1)).toInstant().toEpochMilli());
        r.put("isPremium", true);
        r.put("premiumEnd", premiumEnd(user));
        return r;
    }

    /** When the user's premium ends (epoch millis), 0 when never bought. */
    static long premiumEnd(Map<String, Object> user) {
        Object end = user.get("premiumEnd");
        return end instanceof Number ? ((Number) end).longValue() : 0;
    }

    // ---- partidos: the week's matches, each with its two teams and their players ----

    Map<String, Object> partidos(Map<String, Object> user) {
        String userId = str(user.get("id"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> match : matches) {
            String state = state(match);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("_id", str(match.get("id")));
            o.put("id", num(match.get("id"), 0));
            o.put("localID", num(match.get("localID"), 0));
            o.put("visitorID", num(match.get("visitorID"), 0));
            o.put("localName", team(match.get("localID")).get("name"));
            o.put("visitorName", team(match.get("visitorID")).get("name"));
            for (String key : Arrays.asList("categoryID", "leagueID", "category", "league")) {
                o.put(key, str(match.get(key)));
            }
            o.put("date", date(match));
            o.put("matchState", state.equals("Finalizada") ? 100 : state.equals("EnCurso") ? 6 : 0);
            putScores(o, match);
            o.put("goals", match.getOrDefault("goals", new ArrayList<>()));
            Map<String, Object> own = ownBet(str(match.get("id")), userId);
            if (own != null) {
                o.put("localScoreSelf", num(own.get("localScore"), -1));
                o.put("visitorScoreSelf", num(own.get("visitorScore"), -1));
            }
            Map<String, Integer> games = new LinkedHashMap<>();
            for (Map<String, Object> porra : porras) {
                if (!str(porra.get("matchID")).equals(str(match.get("id")))) continue;
                for (Map<String, Object> bet : (List<Map<String, Object>>) porra.get("participants")) {
                    games.merge(str(bet.get("userID")), 1, Integer::sum);
                }
            }
            List<Object> participants = new ArrayList<>();
            games.forEach((id, n) -> {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("user", id);
                p.put("games", n);
                participants.add(p);
            });
            o.put("imInPorra", games.containsKey(userId));
            o.put("participants", participants);
            o.put("teams", Arrays.asList(teamJson(team(match.get("localID"))), teamJson(team(match.get("visitorID")))));
            list.add(o);
        }
        List<Object> allTeams = new ArrayList<>();
        for (Map<String, Object> t : teams) allTeams.add(teamJson(t));
        Map<String, Object> r = ok();
        r.put("matches", list);
        r.put("teams", allTeams);
        return r;
    }

    static Map<String, Object> teamJson(Map<String, Object> team) {
        int teamId = num(team.get("id"), 0);
        List<Object> players = new ArrayList<>();
        for (Map<String, Object> p : (List<Map<String, Object>>) team.get("players")) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("id", str(p.get("id")));
            o.put("known", p.get("known"));
            o.put("number", num(p.get("number"), -1));
            o.put("position", num(p.get("position"), 0));
            o.put("country", p.getOrDefault("country", ""));
            o.put("teamID", teamId);
            players.add(o);
        }
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", teamId);
        o.put("name", team.get("name"));
        o.put("players", players);
        return o;
    }

    // ---- matches ----

    /** Kick-off: today plus the seed's dayOffset, at its "time" (local clock of this machine). */
    static Instant kickoff(Map<String, Object> match) {
        LocalDate day = LocalDate.now().plusDays(num(match.get("dayOffset"), 0));
        LocalTime time = LocalTime.parse(str(match.getOrDefault("time", "20:00")));
        return LocalDateTime.of(day, time).atZone(ZoneId.systemDefault()).toInstant();
    }

    static String date(Map<String, Object> match) {
        return ISO.format(kickoff(match));
    }

    /** Whether the seed publishes the match's lineups before kick-off (lineupsPublished). */
    boolean lineupsPublished(Map<String, Object> match) {
        return ((List<Object>) seed.getOrDefault("lineupsPublished", new ArrayList<>())).contains(str(match.get("id")));
    }

    /** "Finalizada" when the seed says played, "EnCurso" once kicked off, else "Proxima". */
    static String state(Map<String, Object> match) {
        if (Boolean.TRUE.equals(match.get("played"))) return "Finalizada";
        return kickoff(match).isBefore(Instant.now()) ? "EnCurso" : "Proxima";
    }

    /** The scores when the match has any, -1 before it starts. */
    static void putScores(Map<String, Object> o, Map<String, Object> match) {
        for (String key : Arrays.asList("localScore", "visitorScore", "localScoreHalf", "visitorScoreHalf")) {
            o.put(key, num(match.get(key), -1));
        }
    }

    Map<String, Object> team(Object id) {
        return byKey(teams, "id", str(id));
    }

    // ---- small helpers ----

    static Map<String, Object> byKey(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> item : list) {
            if (value.equals(str(item.get(key)))) return item;
        }
        return null;
    }

    static String str(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return Long.toString(((Double) value).longValue());
        }
        return String.valueOf(value);
    }

    static int num(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? fallback : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, Object> ok() {
        return error("0");
    }

    static Map<String, Object> error(String code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("error", code);
        return r;
    }
}
