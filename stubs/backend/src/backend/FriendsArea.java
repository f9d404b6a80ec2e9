// Part of the backend stand-in (not the real server): friends, friend requests, blocked users, people search and chats.
package backend;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed: the "friendsChat" key of seed.json. "people" are users who never sign in here; "friends"
 * pairs users with a state ("Aceptado", or "Pendiente" while the other one has to answer the
 * request sent by "from"); "blocked" holds {by, userID}; "chatsOff" the ids whose chats are turned
 * off, kept as each one's enabledChats (which the main menu and the profile read and set too);
 * "chats" the conversations with their messages (minutesAgo gives each one's date).
 */
@SuppressWarnings("unchecked")
final class FriendsArea implements BackendStandIn.Area {

    private final BackendStandIn backend;
    private final List<Map<String, Object>> people;
    private final List<Map<String, Object>> friends;
    private final List<Map<String, Object>> blocked;
    private final List<Map<String, Object>> chats;
    private int nextId = 1;

    FriendsArea(BackendStandIn backend) {
        this.backend = backend;
        Map<String, Object> seed = (Map<String, Object>) backend.seed.get("friendsChat");
        people = (List<Map<String, Object>>) seed.get("people");
        friends = (List<Map<String, Object>>) seed.get("friends");
        blocked = (List<Map<String, Object>>) seed.get("blocked");
        for (Object id : (List<Object>) seed.get("chatsOff")) {
            Map<String, Object> p = person(BackendStandIn.str(id));
            if (p != null) p.put("enabledChats", false);
        }
        chats = (List<Map<String, Object>>) seed.get("chats");
        long now = System.currentTimeMillis();
        for (Map<String, Object> chat : chats) {
            for (Map<String, Object> m : (List<Map<String, Object>>) chat.get("messages")) {
                m.put("dateTime", BackendStandIn.ISO.format(
                        Instant.ofEpochMilli(now - 60000L * BackendStandIn.num(m.remove("minutesAgo"), 0))));
            }
        }
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        String[] users = {"/api/user/getFriendsLastInteraction/", "/api/user/acceptFriend/", "/api/user/rejectFriend/",
                "/api/user/blockPerson/", "/api/user/getBlockedList/", "/api/user/deleteBlockedPerson/",
                "/api/user/search/", "/api/update/enableChat/", "/api/chats/getChatsPost/",
                "/api/chats/getBlockedChatsPost/", "/api/chats/getChatById/", "/api/chats/sendMessage/",
                "/api/chats/eraseChat/", "/api/chats/updateLastConnection/"};
        for (String prefix : users) {
            List<String> rest = BackendStandIn.after(path, prefix);
            if (rest == null || rest.size() != 2) continue;
            Map<String, Object> user = backend.session(rest);
            if (user == null) return BackendStandIn.error("1");
            return answer(prefix, BackendStandIn.str(user.get("id")), form);
        }
        return null;
    }

    private Map<String, Object> answer(String endpoint, String me, Map<String, String> form) {
        String other = form.get("userID");
        Map<String, Object> r = BackendStandIn.ok();
        switch (endpoint) {
            case "/api/user/getFriendsLastInteraction/":
                r.put("friends", friendsOf(me));
                return hashed(r, form);
            case "/api/user/acceptFriend/":
                Map<String, Object> request = pair(me, other);
                if (request == null || !"Pendiente".equals(request.get("state"))) return BackendStandIn.error("4");
                request.put("state", "Aceptado");
                return r;
            case "/api/user/rejectFriend/":
                return friends.remove(pair(me, other)) ? r : BackendStandIn.error("4");
            case "/api/user/blockPerson/":
                if (blockOf(me, other) == null) {
                    Map<String, Object> block = new LinkedHashMap<>();
                    block.put("by", me);
                    block.put("userID", other);
                    blocked.add(block);
                }
                return r;
            case "/api/user/deleteBlockedPerson/":
                return blocked.remove(blockOf(me, other)) ? r : BackendStandIn.error("4");
            case "/api/user/getBlockedList/":
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> block : blocked) {
                    if (me.equals(BackendStandIn.str(block.get("by")))) list.add(userJson(BackendStandIn.str(block.get("userID"))));
                }
                r.put("blocked", list);
                return r;
            case "/api/user/search/":
                return search(me, form.get("nick"));
            case "/api/update/enableChat/":
                person(me).put("enabledChats", true);
                return r;
            case "/api/chats/getChatsPost/":
            case "/api/chats/getBlockedChatsPost/":
                return chatList(me, endpoint.contains("Blocked"), BackendStandIn.num(form.get("index"), 0), form);
            case "/api/chats/getChatById/":
                return chat(me, other);
            case "/api/chats/sendMessage/":
                return send(me, other, form.get("text"));
            case "/api/chats/eraseChat/":
                return chats.remove(chatOf(me, other)) ? r : BackendStandIn.error("4");
            default:
                // updateLastConnection: nothing to keep.
                return r;
        }
    }

    /** Adds the reply's hashCode, and sameHash when the app already holds that reply. */
    private static Map<String, Object> hashed(Map<String, Object> r, Map<String, String> form) {
        int hash = Json.write(r).hashCode();
        r.put("hashCode", hash);
        r.put("sameHash", Integer.toString(hash).equals(form.get("hashCode")));
        return r;
    }

    // ---- people ----

    private Map<String, Object> person(String id) {
        Map<String, Object> user = BackendStandIn.byKey(backend.users, "id", id);
        return user != null ? user : BackendStandIn.byKey(people, "id", id);
    }

    private boolean chatsOff(String id) {
        Map<String, Object> p = id == null ? null : person(id);
        return p != null && Boolean.FALSE.equals(p.get("enabledChats"));
    }

    private List<Map<String, Object>> everybody() {
        List<Map<String, Object>> all = new ArrayList<>(backend.users);
        all.addAll(people);
        return all;
    }

    /** userID, nick, avatar, facebookID and language of one user. */
    private Map<String, Object> userJson(String id) {
        Map<String, Object> p = person(id);
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("userID", id);
        o.put("nick", p == null ? "" : p.get("nick"));
        o.put("avatar", p == null ? new LinkedHashMap<>() : p.get("avatar"));
        o.put("facebookID", "");
        o.put("language", p == null ? "" : String.valueOf(p.getOrDefault("language", "es")));
        return o;
    }

    private static boolean has(Map<String, Object> item, String a, String b) {
        List<Object> pair = (List<Object>) item.get("users");
        return pair.size() == 2 && (a.equals(BackendStandIn.str(pair.get(0))) && b.equals(BackendStandIn.str(pair.get(1)))
                || b.equals(BackendStandIn.str(pair.get(0))) && a.equals(BackendStandIn.str(pair.get(1))));
    }

    private Map<String, Object> pair(String a, String b) {
        for (Map<String, Object> f : friends) if (b != null && has(f, a, b)) return f;
        return null;
    }

    private Map<String, Object> blockOf(String by, String id) {
        for (Map<String, Object> block : blocked) {
            if (by.equals(BackendStandIn.str(block.get("by"))) && String.valueOf(id).equals(BackendStandIn.str(block.get("userID"))))
                return block;
        }
        return null;
    }

    private static String otherOf(Map<String, Object> item, String me) {
        List<Object> pair = (List<Object>) item.get("users");
        String first = BackendStandIn.str(pair.get(0));
        return me.equals(first) ? BackendStandIn.str(pair.get(1)) : first;
    }

    /** The friends and the requests waiting for this user's answer, as FriendsFragment reads them. */
    private List<Object> friendsOf(String me) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> f : friends) {
            List<Object> pair = (List<Object>) f.get("users");
            if (!pair.contains(me)) continue;
            boolean pending = "Pendiente".equals(f.get("state"));
            if (pending && me.equals(BackendStandIn.str(f.get("from")))) continue;
            String id = otherOf(f, me);
            Map<String, Object> o = userJson(id);
            o.put("avatar", String.valueOf(Json.write(o.get("avatar"))));
            o.put("state", pending ? "Pendiente" : "Aceptado");
            int games = 0;
            for (Map<String, Object> porra : backend.porras) {
                if (BackendStandIn.participant(porra, id) != null) games++;
            }
            o.put("numPorras", Integer.toString(games));
            Map<String, Object> chat = chatOf(me, id);
            o.put("lastInteractionType", chat == null ? "" : "chat");
            o.put("lastInteraction", chat == null ? "" : lastMessage(chat).get("dateTime"));
            list.add(o);
        }
        return list;
    }

    private Map<String, Object> search(String me, String nick) {
        if (nick == null || nick.trim().isEmpty()) return BackendStandIn.error("4");
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> p : everybody()) {
            String id = BackendStandIn.str(p.get("id"));
            if (id.equals(me) || !String.valueOf(p.get("nick")).toLowerCase().contains(nick.trim().toLowerCase())) continue;
            Map<String, Object> o = userJson(id);
            o.put("enabledChats", !chatsOff(id));
            o.put("blocked", blockOf(me, id) != null);
            found.add(o);
        }
        if (found.isEmpty()) return BackendStandIn.error("4");
        Map<String, Object> r = BackendStandIn.ok();
        r.put("message_es", "");
        r.put("users", found);
        return r;
    }

    // ---- chats ----

    private Map<String, Object> chatOf(String a, String b) {
        for (Map<String, Object> chat : chats) if (b != null && has(chat, a, b)) return chat;
        return null;
    }

    private static Map<String, Object> lastMessage(Map<String, Object> chat) {
        List<Map<String, Object>> messages = (List<Map<String, Object>>) chat.get("messages");
        return messages.get(messages.size() - 1);
    }

    /** The user's chats, newest first: those with users they blocked, or all the others. */
    private Map<String, Object> chatList(String me, boolean blockedOnes, int index, Map<String, String> form) {
        if (chatsOff(me)) return BackendStandIn.error("7");
        List<Map<String, Object>> mine = new ArrayList<>();
        boolean hasBlocked = false;
        for (Map<String, Object> chat : chats) {
            if (!((List<Object>) chat.get("users")).contains(me)) continue;
            boolean isBlocked = blockOf(me, otherOf(chat, me)) != null;
            hasBlocked |= isBlocked;
            if (isBlocked == blockedOnes) mine.add(chat);
        }
        if (index > 0) return BackendStandIn.error("6");
        if (mine.isEmpty()) return BackendStandIn.error("4");
        mine.sort((x, y) -> String.valueOf(lastMessage(y).get("dateTime")).compareTo(String.valueOf(lastMessage(x).get("dateTime"))));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> chat : mine) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("chatID", chat.get("chatID"));
            o.put("user", userJson(otherOf(chat, me)));
            o.put("numCommentsNotSeen", 0);
            o.put("lastDate", lastMessage(chat).get("dateTime"));
            o.put("lastText", lastMessage(chat).get("text"));
            list.add(o);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("chats", list);
        r.put("hasBlocked", hasBlocked);
        return blockedOnes ? r : hashed(r, form);
    }

    private Map<String, Object> chat(String me, String other) {
        Map<String, Object> chat = chatOf(me, other);
        Map<String, Object> r = BackendStandIn.error(chat == null ? "4" : "0");
        r.put("isGoalGo", pair(me, other) != null && "Aceptado".equals(pair(me, other).get("state")));
        r.put("isFacebook", false);
        r.put("blockedBy", other != null && blockOf(other, me) != null);
        r.put("blocked", blockOf(me, other) != null);
        r.put("selfEnabledChats", !chatsOff(me));
        r.put("otherEnabledChats", !chatsOff(other));
        r.put("facebookID", "");
        r.put("language", userJson(String.valueOf(other)).get("language"));
        if (chat == null) return r;
        List<Object> messages = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) chat.get("messages")) {
            Map<String, Object> o = new LinkedHashMap<>(m);
            o.put("receiverMatches", new ArrayList<>());
            o.put("senderMatches", new ArrayList<>());
            messages.add(o);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat", messages);
        body.put("lastConnectionOther", lastMessage(chat).get("dateTime"));
        body.put("now", BackendStandIn.ISO.format(Instant.now()));
        r.put("chatID", chat.get("chatID"));
        r.put("index", messages.size());
        r.put("numCommentsNotSeen", 0);
        r.put("chat", body);
        return r;
    }

    private Map<String, Object> send(String me, String other, String text) {
        if (other == null || person(other) == null || text == null) return BackendStandIn.error("4");
        if (chatsOff(me)) return BackendStandIn.error("7");
        Map<String, Object> chat = chatOf(me, other);
        if (chat == null) {
            chat = new LinkedHashMap<>();
            chat.put("chatID", "new" + nextId++);
            List<Object> pair = new ArrayList<>();
            pair.add(me);
            pair.add(other);
            chat.put("users", pair);
            chat.put("messages", new ArrayList<>());
            chats.add(chat);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("_id", "msg" + nextId++);
        m.put("senderID", me);
        m.put("text", text);
        m.put("dateTime", BackendStandIn.ISO.format(Instant.now()));
        ((List<Object>) chat.get("messages")).add(m);
        Map<String, Object> r = BackendStandIn.ok();
        r.put("dateTime", m.get("dateTime"));
        r.put("messageID", m.get("_id"));
        r.put("chatID", chat.get("chatID"));
        return r;
    }
}
