// Part of the backend stand-in (see BackendStandIn): the help and privacy web pages, opinions,
// dislikes and the rating answer and the account-sync warning answers.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an HTML page for .htm paths under /info/ or /privacy/ (twenty paragraphs for privacy, one
 * otherwise). For six API prefixes followed by two path parts it checks the session, then either
 * appends form values to a list on the user's map or, for both resets, removes syncReached. Any
 * other path gives null.
 */
@SuppressWarnings("unchecked")
final class InfoArea implements BackendStandIn.Area {

    private final BackendStandIn backend;

    InfoArea(BackendStandIn backend) {
        this.backend = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        // The web pages of portal.example: a plain page named after the file, one paragraph each.
        if ((path.startsWith("/info/") || path.startsWith("/privacy/")) && path.endsWith(".htm")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            // A policy is long: it has to be read (scrolled) to its end before it is answered.
            StringBuilder body = new StringBuilder("<p>Page " + name + " of the stand-in.</p>");
            for (int i = 1; i <= (path.startsWith("/privacy/") ? 20 : 1); i++) {
                body.append("<p>Paragraph ").append(i).append(" of the page ").append(name).append(".</p>");
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("html", "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1>" + body + "</body></html>");
            return page;
        }
        List<String> rest = null;
        String endpoint = null;
        for (String prefix : new String[] {"/api/user/sendOpinion/", "/api/user/sendDislike/",
                "/api/user/setRatedAppPost/", "/api/update/syncReached/", "/api/resetSyncIPCount/",
                "/api/resetSyncL1L2/"}) {
            if ((rest = BackendStandIn.after(path, prefix)) != null) {
                endpoint = prefix;
                break;
            }
        }
        if (endpoint == null || rest.size() != 2) return null;
        Map<String, Object> user = backend.session(rest);
        if (user == null) return BackendStandIn.error("1");
        switch (endpoint) {
            case "/api/user/sendOpinion/":
                return keep(user, "opinions", form.get("text"));
            case "/api/user/sendDislike/":
                return keep(user, "dislikes", form.get("problems") + ":" + form.get("text"));
            case "/api/user/setRatedAppPost/":
                return keep(user, "ratings", "rated=" + form.get("rated") + ",later=" + form.get("later"));
            case "/api/update/syncReached/":
                return keep(user, "syncReached", form.get("level"));
            default:
                user.remove("syncReached");
                return BackendStandIn.ok();
        }
    }

    /** Keeps what the user sent in a list of the user's record. */
    private static Map<String, Object> keep(Map<String, Object> user, String list, String value) {
        ((List<Object>) user.computeIfAbsent(list, k -> new ArrayList<>())).add(value);
        return BackendStandIn.ok();
    }
}
