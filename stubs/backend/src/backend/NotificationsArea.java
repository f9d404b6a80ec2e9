// Part of the backend stand-in (stubs/backend, not the real server): what the push services call.
package backend;

import java.util.List;
import java.util.Map;

/**
 * For pingImAlive with two path parts, stamps the session user's lastConnection with the current
 * time in milliseconds.
 */
final class NotificationsArea implements BackendStandIn.Area {

    private final BackendStandIn backend;

    NotificationsArea(BackendStandIn backend) {
        this.backend = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest = BackendStandIn.after(path, "/api/user/pingImAlive/");
        if (rest == null || rest.size() != 2) return null;
        Map<String, Object> user = backend.session(rest);
        if (user == null) return BackendStandIn.error("1");
        user.put("lastConnection", System.currentTimeMillis());
        return BackendStandIn.ok();
    }
}
