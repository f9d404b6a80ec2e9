/*
 * Named set of Match objects keyed by string; adding under an existing key replaces the earlier
 * match, and getMatches returns the live map.
 */
package app.matches2;

import java.util.HashMap;

public class MatchCollection {
    private String name;
    private HashMap<String, Match> matches;

    public MatchCollection() {
        matches = new HashMap<>();
    }

    public void addMatch(String key, Match match) {
        matches.put(key, match);
    }

    public String getName() {
        return name;
    }

    public HashMap<String, Match> getMatches() {
        return matches;
    }

    public void setName(String name) {
        this.name = name;
    }
}
