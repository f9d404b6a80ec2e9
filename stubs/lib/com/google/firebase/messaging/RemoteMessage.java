// Stand-in of Firebase Cloud Messaging (not served here): a received message read from its Bundle, as the real class reads it; no network.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One received message. The Bundle holds the sender under "from", the notification part under
 * "gcm.n.*" keys (present when "gcm.n.e" is "1" or a title or body is given), and the data map
 * under every other key that is not reserved ("google.*", "gcm.*", "from", "message_type",
 * "collapse_key").
 */
public final class RemoteMessage {

    private final Bundle bundle;
    private Map<String, String> data;
    private Notification notification;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The sender id, or null. */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload: string values only, reserved keys left out; never null. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification part, or null when the message carries none. */
    public Notification getNotification() {
        if (notification == null && ("1".equals(bundle.getString("gcm.n.e"))
                || bundle.getString("gcm.n.title") != null || bundle.getString("gcm.n.body") != null)) {
            notification = new Notification(bundle);
        }
        return notification;
    }

    /** The notification part of a message. */
    public static class Notification {

        private final String body;

        Notification(Bundle bundle) {
            this.body = bundle.getString("gcm.n.body");
        }

        /** The body text, or null. */
        public String getBody() {
            return body;
        }
    }
}
