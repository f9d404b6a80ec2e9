// Part of the backend stand-in (not the real server): duels ("strategoal"), seeded from the seed's "duels" key.
// A game's board is kept as the app's sort and move calls leave it; the only rule played here is
// that a piece moved onto a rival's piece takes it when its rank is higher (both go on a tie); such a
// fight is the game's lastDuel until the next move.
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class DuelsArea implements BackendStandIn.Area {

    private static final int ROWS = 8, COLS = 5;
    private static final int[] RANKS = {0, 1, 1, 2, 3, 4, 5, 6, 7, 8};
    private static final long TURN_MILLIS = 24L * 3600 * 1000;

    private final BackendStandIn b;
    private final List<Map<String, Object>> games;
    private final Map<String, Object> points;
    private final Map<String, Object> history;
    private final Map<String, Object> prices;
    private int nextId = 1;

    DuelsArea(BackendStandIn backend) {
        b = backend;
        Map<String, Object> duels = (Map<String, Object>) b.seed.getOrDefault("duels", new LinkedHashMap<>());
        games = (List<Map<String, Object>>) duels.getOrDefault("games", new ArrayList<>());
        points = (Map<String, Object>) duels.getOrDefault("points", new LinkedHashMap<>());
        history = (Map<String, Object>) duels.getOrDefault("history", new LinkedHashMap<>());
        prices = (Map<String, Object>) duels.getOrDefault("prices", new LinkedHashMap<>());
        for (Map<String, Object> g : games) {
            long ago = (long) (BackendStandIn.num(g.get("hoursAgo"), 1) * 3600 * 1000L);
            g.put("date", System.currentTimeMillis() - ago);
            if (!g.containsKey("pieces")) g.put("pieces", pieces(BackendStandIn.str(g.get("_id")), g.get("userOne"), g.get("userTwo")));
        }
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        String[] names = {"getGamesPost", "findRandomGame", "rematch", "rejectDuel", "setGamesSeen", "getGameById",
                "movePiece", "sort", "abandon"};
        for (String name : names) {
            List<String> rest = BackendStandIn.after(path, "/api/strategoal/" + name + "/");
            if (rest == null || rest.size() != 2) continue;
            Map<String, Object> user = b.session(rest);
            return user == null ? BackendStandIn.error("1") : strategoal(name, BackendStandIn.str(user.get("id")), form);
        }
        for (String product : new String[]{"Tokens", "Premium"}) {
            List<String> rest = BackendStandIn.after(path, "/api/user/buy" + product + "WithDuelPoints/");
            if (rest == null || rest.size() != 2) continue;
            Map<String, Object> user = b.session(rest);
            return user == null ? BackendStandIn.error("1") : buy(user, product);
        }
        List<String> rest = BackendStandIn.after(path, "/api/user/stats/getStats/");
        if (rest != null && rest.size() == 2) return stats(path, form, rest);
        return null;
    }

    private Map<String, Object> strategoal(String name, String me, Map<String, String> form) {
        if (name.equals("getGamesPost")) return list(me);
        if (name.equals("setGamesSeen")) {
            for (Map<String, Object> g : mine(me)) seenBy(g).add(me);
            return BackendStandIn.ok();
        }
        if (name.equals("findRandomGame")) return random(me);
        Map<String, Object> g = game(form.get("gameID"));
        if (g == null || side(g, me) == 0) return BackendStandIn.error("4");
        switch (name) {
            case "rematch":
                Map<String, Object> friendly = newGame(me, other(g, me));
                friendly.put("noPointsMatch", true);
                friendly.put("accepted", false);
                Map<String, Object> r = BackendStandIn.ok();
                r.put("message_es", "");
                r.put("game", idOnly(friendly));
                return r;
            case "rejectDuel":
                games.remove(g);
                return BackendStandIn.ok();
            case "getGameById":
                return gameReply(g, me);
            case "sort":
                return sort(g, me, form.get("pieces"));
            case "movePiece":
                return move(g, me, form);
            default:
                g.put("ended", true);
                g.put("winner", 3 - side(g, me));
                g.put("endReason", "abandon");
                return gameReply(g, me);
        }
    }

    // ---- games ----

    private Map<String, Object> game(String id) {
        return id == null ? null : BackendStandIn.byKey(games, "_id", id);
    }

    /** 1 when the user is userOne, 2 when userTwo, 0 when not in the game. */
    private static int side(Map<String, Object> g, String me) {
        if (me.equals(BackendStandIn.str(g.get("userOne")))) return 1;
        return me.equals(BackendStandIn.str(g.get("userTwo"))) ? 2 : 0;
    }

    private static String other(Map<String, Object> g, String me) {
        Object id = side(g, me) == 1 ? g.get("userTwo") : g.get("userOne");
        return id == null ? null : BackendStandIn.str(id);
    }

    private List<Map<String, Object>> mine(String me) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> g : games) {
            if (side(g, me) != 0) list.add(g);
        }
        return list;
    }

    private static List<Object> seenBy(Map<String, Object> g) {
        return (List<Object>) g.computeIfAbsent("seenBy", k -> new ArrayList<>());
    }

    private static boolean flag(Map<String, Object> g, String key, boolean fallback) {
        Object v = g.get(key);
        return v instanceof Boolean ? (Boolean) v : fallback;
    }

    private static boolean myTurn(Map<String, Object> g, String me) {
        return !flag(g, "ended", false) && flag(g, "turnOne", true) == (side(g, me) == 1);
    }

    private Map<String, Object> newGame(String userOne, String userTwo) {
        Map<String, Object> g = new LinkedHashMap<>();
        String id = "new" + nextId++;
        g.put("_id", id);
        g.put("userOne", userOne);
        g.put("userTwo", userTwo);
        g.put("turnOne", true);
        g.put("turnsPlayed", 0);
        g.put("userOneSorted", false);
        g.put("userTwoSorted", false);
        g.put("ended", false);
        g.put("date", System.currentTimeMillis());
        g.put("pieces", pieces(id, userOne, userTwo));
        games.add(g);
        return g;
    }

    /** Each side's ten pieces on its two back rows: userOne on rows 0-1, userTwo on rows 6-7. */
    private static List<Object> pieces(String gameId, Object userOne, Object userTwo) {
        List<Object> list = new ArrayList<>();
        Object[] owners = {userOne, userTwo};
        for (int s = 0; s < 2; s++) {
            if (owners[s] == null) continue;
            for (int i = 0; i < RANKS.length; i++) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("_id", gameId + "-" + (s + 1) + "-" + i);
                p.put("userID", BackendStandIn.str(owners[s]));
                p.put("rank", RANKS[i]);
                p.put("x", i % COLS);
                p.put("y", s == 0 ? i / COLS : ROWS - 1 - i / COLS);
                list.add(p);
            }
        }
        return list;
    }

    /** Joins a rival's waiting game; with none, the user's own game waits for one. */
    private Map<String, Object> random(String me) {
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        for (Map<String, Object> g : games) {
            if (g.get("userTwo") == null && !flag(g, "ended", false) && !me.equals(BackendStandIn.str(g.get("userOne")))) {
                g.put("userTwo", me);
                g.put("turnOne", false);
                List<Object> pieces = (List<Object>) g.get("pieces");
                for (Object p : pieces(BackendStandIn.str(g.get("_id")), null, me)) pieces.add(p);
                Map<String, Object> rival = b.byKey(b.users, "id", BackendStandIn.str(g.get("userOne")));
                Map<String, Object> game = idOnly(g);
                game.put("userID", BackendStandIn.str(rival.get("id")));
                game.put("userNick", rival.get("nick"));
                game.put("userAvatar", Json.write(rival.get("avatar")));
                r.put("game", game);
                return r;
            }
        }
        for (Map<String, Object> g : games) {
            if (g.get("userTwo") == null && !flag(g, "ended", false)) return BackendStandIn.error("6");
        }
        r.put("game", idOnly(newGame(me, null)));
        return r;
    }

    private static Map<String, Object> idOnly(Map<String, Object> g) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", g.get("_id"));
        return o;
    }

    private Map<String, Object> sort(Map<String, Object> g, String me, String order) {
        if (order != null) {
            for (Object o : (List<Object>) Json.parse(order)) {
                Map<String, Object> placed = (Map<String, Object>) o;
                Map<String, Object> p = piece(g, BackendStandIn.str(placed.get("_id")));
                if (p != null && me.equals(p.get("userID"))) {
                    p.put("x", BackendStandIn.num(placed.get("x"), 0));
                    p.put("y", BackendStandIn.num(placed.get("y"), 0));
                }
            }
        }
        g.put(side(g, me) == 1 ? "userOneSorted" : "userTwoSorted", true);
        g.put("accepted", true);
        return gameReply(g, me);
    }

    private Map<String, Object> move(Map<String, Object> g, String me, Map<String, String> form) {
        if (!myTurn(g, me) || !flag(g, "userOneSorted", false) || !flag(g, "userTwoSorted", false)) {
            Map<String, Object> r = BackendStandIn.error("4");
            r.put("message_es", "Not your turn");
            return r;
        }
        Map<String, Object> p = piece(g, form.get("pieceID"));
        int x = BackendStandIn.num(form.get("x"), -1), y = BackendStandIn.num(form.get("y"), -1);
        if (p == null || !me.equals(p.get("userID")) || x < 0 || x >= COLS || y < 0 || y >= ROWS) {
            Map<String, Object> r = BackendStandIn.error("5");
            r.put("message_es", "Wrong move");
            return r;
        }
        List<Object> pieces = (List<Object>) g.get("pieces");
        Map<String, Object> target = null;
        for (Object o : pieces) {
            Map<String, Object> q = (Map<String, Object>) o;
            if (BackendStandIn.num(q.get("x"), -1) == x && BackendStandIn.num(q.get("y"), -1) == y) target = q;
        }
        if (target != null && !me.equals(target.get("userID"))) {
            int attack = BackendStandIn.num(p.get("rank"), 0), defend = BackendStandIn.num(target.get("rank"), 0);
            if (attack <= defend) pieces.remove(p);
            if (attack >= defend) pieces.remove(target);
            // The fight the board shows in its duel popup: 1 the attacker won, -1 the defender, 0 both went.
            Map<String, Object> duel = new LinkedHashMap<>();
            duel.put("_id", g.get("_id") + "-" + BackendStandIn.num(g.get("turnsPlayed"), 0));
            duel.put("pieceAttack", attack);
            duel.put("pieceDefend", defend);
            duel.put("winCondition", Integer.signum(attack - defend));
            duel.put("visibleByOther", false);
            g.put("lastDuel", duel);
        } else if (target != null) {
            target.put("x", p.get("x"));
            target.put("y", p.get("y"));
        }
        if (target == null || me.equals(target.get("userID"))) g.remove("lastDuel");
        p.put("x", x);
        p.put("y", y);
        g.put("turnsPlayed", BackendStandIn.num(g.get("turnsPlayed"), 0) + 1);
        g.put("turnOne", !flag(g, "turnOne", true));
        g.put("date", System.currentTimeMillis());
        return gameReply(g, me);
    }

    private static Map<String, Object> piece(Map<String, Object> g, String id) {
        for (Object o : (List<Object>) g.get("pieces")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (BackendStandIn.str(p.get("_id")).equals(id)) return p;
        }
        return null;
    }

    private Map<String, Object> userJson(Object id) {
        Map<String, Object> user = b.byKey(b.users, "id", BackendStandIn.str(id));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", BackendStandIn.str(user.get("id")));
        o.put("nick", user.get("nick"));
        o.put("avatar", Json.write(user.get("avatar")));
        return o;
    }

    /** The game as getGameById and the game calls answer it: the game object the board reads. */
    private Map<String, Object> gameReply(Map<String, Object> g, String me) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", g.get("_id"));
        o.put("userOne", userJson(g.get("userOne")));
        if (g.get("userTwo") != null) o.put("userTwo", userJson(g.get("userTwo")));
        for (String key : new String[]{"turnOne", "userOneSorted", "userTwoSorted", "ended", "noPointsMatch"}) {
            o.put(key, flag(g, key, key.equals("turnOne")));
        }
        o.put("turnsPlayed", BackendStandIn.num(g.get("turnsPlayed"), 0));
        o.put("winner", BackendStandIn.num(g.get("winner"), -1));
        o.put("endReason", g.getOrDefault("endReason", ""));
        o.put("rows", ROWS);
        o.put("cols", COLS);
        List<Object> pieces = new ArrayList<>();
        for (Object p : (List<Object>) g.get("pieces")) {
            Map<String, Object> piece = new LinkedHashMap<>((Map<String, Object>) p);
            piece.put("visible", flag(g, "ended", false));
            pieces.add(piece);
        }
        o.put("pieces", pieces);
        if (g.containsKey("lastDuel")) o.put("lastDuel", g.get("lastDuel"));
        Map<String, Object> r = BackendStandIn.ok();
        r.put("game", o);
        putTurnTimes(r, g);
        return r;
    }

    private static void putTurnTimes(Map<String, Object> o, Map<String, Object> g) {
        long expiration = ((Number) g.get("date")).longValue() + TURN_MILLIS;
        o.put("expirationDateTurn", BackendStandIn.ISO.format(Instant.ofEpochMilli(expiration)));
        o.put("timeLeftToPlayOther", Math.max(0, expiration - System.currentTimeMillis()));
    }

    /** The duel list: each of the user's games with its rival, the duel points and their history. */
    private Map<String, Object> list(String me) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> g : mine(me)) {
            Map<String, Object> o = new LinkedHashMap<>();
            boolean ended = flag(g, "ended", false);
            o.put("seen", seenBy(g).contains(me));
            o.put("myTurn", myTurn(g, me));
            String rival = other(g, me);
            if (rival != null) o.put("userID", userJson(rival));
            Map<String, Object> game = new LinkedHashMap<>();
            game.put("_id", g.get("_id"));
            game.put("porraName", g.getOrDefault("porraName", ""));
            game.put("userOne", BackendStandIn.str(g.get("userOne")));
            game.put("turnOne", flag(g, "turnOne", true));
            game.put("ended", ended);
            game.put("winner", BackendStandIn.num(g.get("winner"), -1));
            game.put("userTwoSorted", flag(g, "userTwoSorted", false));
            game.put("turnsPlayed", BackendStandIn.num(g.get("turnsPlayed"), 0));
            o.put("game", game);
            // A friendly challenge waits for the challenged side to accept it.
            o.put("accepted", flag(g, "accepted", true) || side(g, me) == 1);
            o.put("noPointsMatch", flag(g, "noPointsMatch", false));
            putTurnTimes(o, g);
            o.put("date", BackendStandIn.ISO.format(Instant.ofEpochMilli(((Number) g.get("date")).longValue())));
            if (ended) o.put("winner", BackendStandIn.num(g.get("winner"), -1) == side(g, me));
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("serverDate", BackendStandIn.ISO.format(Instant.now()));
        r.put("games", list);
        r.put("pointsDuel", BackendStandIn.num(points.get(me), 0));
        r.put("premiumSubscription", BackendStandIn.byKey(b.users, "id", me).get("subscription") != null);
        r.put("newUser", false);
        r.put("duelPointsHistoric", history.getOrDefault(me, new ArrayList<>()));
        return r;
    }

    // ---- spending duel points ----

    /** Ten follower tokens or 24 hours of premium for the seed's price in duel points; "4" when they don't reach it. */
    private Map<String, Object> buy(Map<String, Object> user, String product) {
        String me = BackendStandIn.str(user.get("id"));
        int price = BackendStandIn.num(prices.get(product.toLowerCase()), 0);
        int have = BackendStandIn.num(points.get(me), 0);
        if (have < price) return BackendStandIn.error("4");
        points.put(me, have - price);
        Map<String, Object> r = BackendStandIn.ok();
        String productId;
        if (product.equals("Tokens")) {
            productId = "10_DuelTokens";
            user.put("followerTokens", BackendStandIn.num(user.get("followerTokens"), 0) + 10);
            b.premium.recordTokens(user, productId);
        } else {
            productId = "24H_DuelPremium";
            long from = Math.max(BackendStandIn.premiumEnd(user), System.currentTimeMillis());
            user.put("premiumEnd", from + 24L * 3600 * 1000);
        }
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("id", "buy" + nextId++);
        purchase.put("productID", productId);
        purchase.put("date", BackendStandIn.ISO.format(Instant.now()));
        purchase.put("points", -price);
        ((List<Object>) history.computeIfAbsent(me, k -> new ArrayList<>())).add(0, purchase);
        r.put("pointsDuel", have - price);
        r.put("purchase", purchase);
        return r;
    }

    // ---- duel statistics: wins and losses against each rival, added to what the other areas answer ----

    private Map<String, Object> stats(String path, Map<String, String> form, List<String> rest) {
        Map<String, Object> r = null;
        for (BackendStandIn.Area area : b.areas) {
            if (area != this && (r = area.route(path, form)) != null) break;
        }
        if (r == null) {
            Map<String, Object> user = b.session(rest);
            r = user == null ? BackendStandIn.error("1") : BackendStandIn.ok();
        }
        if (!"0".equals(r.get("error"))) return r;
        String who = form.getOrDefault("userID", rest.get(0));
        Map<String, Map<String, Object>> byRival = new LinkedHashMap<>();
        for (Map<String, Object> g : mine(who)) {
            if (!flag(g, "ended", false) || other(g, who) == null) continue;
            String rival = other(g, who);
            Map<String, Object> s = byRival.computeIfAbsent(rival, k -> {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", k);
                o.put("name", b.byKey(b.users, "id", k).get("nick"));
                o.put("numWinsStrategoal", 0);
                o.put("numLosesStrategoal", 0);
                o.put("last", 0L);
                return o;
            });
            boolean won = BackendStandIn.num(g.get("winner"), -1) == side(g, who);
            s.merge(won ? "numWinsStrategoal" : "numLosesStrategoal", 1, (a, c) -> (Integer) a + 1);
            long date = ((Number) g.get("date")).longValue();
            if (date >= (Long) s.get("last")) {
                s.put("last", date);
                s.put("lastWin", won ? 1 : 0);
                s.put("lastDuel", BackendStandIn.ISO.format(Instant.ofEpochMilli(date)));
            }
        }
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : byRival.values()) {
            s.remove("last");
            list.add(s);
        }
        r.put("duel_stats", list);
        r.put("duel_stats_lastUpdate", BackendStandIn.ISO.format(Instant.now()));
        return r;
    }
}
