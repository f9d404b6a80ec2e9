// Part of the backend stand-in (see BackendStandIn): the tipster's premium content, premium-only
// statistics, the follower-token history, token gifts and spending a token on a followed user.
package backend;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class PremiumArea implements BackendStandIn.Area {

    private final BackendStandIn backend;

    PremiumArea(BackendStandIn backend) {
        this.backend = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest = null;
        String endpoint = null;
        for (String prefix : new String[] {"/api/porra/tipster/newTipster/", "/api/user/stats/getStats/",
                "/api/user/getTokensHistoric/", "/api/user/getTokensHistoricRestricted/",
                "/api/user/buyTokensAsGift/", "/api/porra/consumeToken/"}) {
            if ((rest = BackendStandIn.after(path, prefix)) != null) {
                endpoint = prefix;
                break;
            }
        }
        if (endpoint == null || rest.size() != 2) return null;
        Map<String, Object> user = backend.session(rest);
        if (user == null) return BackendStandIn.error("1");
        boolean premium = BackendStandIn.premiumEnd(user) > System.currentTimeMillis();
        String me = BackendStandIn.str(user.get("id"));
        Map<String, Object> other = BackendStandIn.byKey(backend.users, "id", form.getOrDefault("userID", me));
        switch (endpoint) {
            case "/api/porra/tipster/newTipster/": {
                // "4": the content is for premium users only.
                if (!premium) return BackendStandIn.error("4");
                Map<String, Object> r = BackendStandIn.ok();
                r.put("isPremium", true);
                return r;
            }
            case "/api/user/stats/getStats/":
                // Another user's statistics are premium ("10"); the rest is the stats area's.
                return other != user && !premium ? BackendStandIn.error("10") : null;
            case "/api/user/getTokensHistoric/":
                return historic(user);
            case "/api/user/getTokensHistoricRestricted/":
                return other == null ? BackendStandIn.error("5") : historic(other);
            case "/api/user/buyTokensAsGift/": {
                int amount = BackendStandIn.num(form.get("followerTokens"), 0);
                if (amount <= 0) return BackendStandIn.error("6");
                if (other == null || other == user) return BackendStandIn.error("5");
                other.put("followerTokens", BackendStandIn.num(other.get("followerTokens"), 0) + amount);
                Map<String, Object> gift = entry(Instant.now());
                gift.put("productID", "token_gift");
                gift.put("consumed", true);
                gift.put("points", amount);
                events(other, "followerTokensPurchases").add(gift);
                return BackendStandIn.ok();
            }
            default: {
                // Spending a token: one is needed, on a porra that exists.
                Map<String, Object> porra = BackendStandIn.byKey(backend.porras, "porraID", String.valueOf(form.get("porraID")));
                if (other == null || porra == null) return BackendStandIn.error("5");
                int tokens = BackendStandIn.num(user.get("followerTokens"), 0);
                if (tokens <= 0) return BackendStandIn.error("4");
                user.put("followerTokens", tokens - 1);
                Map<String, Object> spent = entry(Instant.now());
                spent.put("porraID", porraOf(porra));
                spent.put("users", Arrays.asList(BackendStandIn.str(other.get("id"))));
                events(user, "followerTokensConsumption").add(spent);
                Map<String, Object> r = BackendStandIn.ok();
                r.put("followerTokens", tokens - 1);
                return r;
            }
        }
    }

    /** The user's token balance and history, as FollowerTokensHistoricActivity reads them. */
    private Map<String, Object> historic(Map<String, Object> user) {
        Map<String, Object> r = BackendStandIn.ok();
        r.put("followerTokens", BackendStandIn.num(user.get("followerTokens"), 0));
        for (String list : Arrays.asList("followerTokensPurchases", "followerTokensConsumption", "followerTokensPrizes")) {
            r.put(list, events(user, list));
        }
        return r;
    }

    /**
     * The user's list of token events of that kind; first filled from the seed's "tokenHistory"
     * (entries dated daysAgo, a porra entry naming its porra by id).
     */
    List<Object> events(Map<String, Object> user, String list) {
        return (List<Object>) user.computeIfAbsent(list, k -> {
            List<Object> filled = new ArrayList<>();
            Map<String, Object> seeded = (Map<String, Object>) ((Map<String, Object>) backend.seed
                    .getOrDefault("tokenHistory", new LinkedHashMap<>())).get(BackendStandIn.str(user.get("id")));
            for (Object o : seeded == null ? new ArrayList<>() : (List<Object>) seeded.getOrDefault(list, new ArrayList<>())) {
                Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
                Map<String, Object> dated = entry(Instant.now().minus(BackendStandIn.num(e.remove("daysAgo"), 0), ChronoUnit.DAYS));
                if (e.containsKey("porraID")) {
                    e.put("porraID", porraOf(BackendStandIn.byKey(backend.porras, "porraID", BackendStandIn.str(e.get("porraID")))));
                }
                dated.putAll(e);
                filled.add(dated);
            }
            return filled;
        });
    }

    /** A bought pack of tokens in the user's history, under the product it was bought as. */
    void recordTokens(Map<String, Object> user, String productId) {
        Map<String, Object> bought = entry(Instant.now());
        bought.put("productID", productId);
        bought.put("consumed", true);
        events(user, "followerTokensPurchases").add(bought);
    }

    private static Map<String, Object> entry(Instant when) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("date", BackendStandIn.ISO.format(when));
        return e;
    }

    /** A porra as a token entry names it: its match's teams, league and state. */
    private Map<String, Object> porraOf(Map<String, Object> porra) {
        Map<String, Object> match = BackendStandIn.byKey(backend.matches, "id", BackendStandIn.str(porra.get("matchID")));
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("_id", BackendStandIn.str(porra.get("porraID")));
        o.put("matchID", BackendStandIn.str(match.get("id")));
        o.put("categoryID", BackendStandIn.str(match.get("categoryID")));
        o.put("leagueID", BackendStandIn.str(match.get("leagueID")));
        o.put("state", BackendStandIn.state(match));
        o.put("localID", BackendStandIn.num(match.get("localID"), 0));
        o.put("visitorID", BackendStandIn.num(match.get("visitorID"), 0));
        o.put("localName", backend.team(match.get("localID")).get("name"));
        o.put("visitorName", backend.team(match.get("visitorID")).get("name"));
        return o;
    }
}
