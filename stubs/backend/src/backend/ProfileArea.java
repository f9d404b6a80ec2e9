// Part of the backend stand-in (stubs/backend), not the real server: the profile's endpoints.
// Settings and nick, favourite team, logout, the saved avatars list, the profile avatar,
// notification settings and a new account's referral code. Kept in the user's seed row.
// The administrators' tools (mass payments, prize confirmation, mails, account deletion) work on
// the seed's "prizes" and "deletionRequests"; a mail is kept in the administrator's row ("mails").
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ProfileArea implements BackendStandIn.Area {

    private static final int MAX_SAVED_AVATARS = 10;
    /** The nicks EditProfileActivity shows the administration section to, and the tools' endpoints. */
    private static final List<String> ADMINS = Arrays.asList("adminone", "admintwo");
    private static final List<String> ADMIN_TOOLS = Arrays.asList("checkMassPayments", "validateMassPayments",
            "sendMassPaymentsDetails", "sendEmailPrizes", "confirmPrizes", "requestDeleteUser");
    /** The notification fields the app posts, and the user keys the login reply reads them from. */
    private static final List<String> NOTIFICATION_FIELDS = Arrays.asList(
            "fromOthers", "fromPartidos", "fromPorras", "fromChats", "fromLineups");

    private final BackendStandIn backend;

    ProfileArea(BackendStandIn backend) {
        this.backend = backend;
    }

    @Override
    public Map<String, Object> route(String path, Map<String, String> form) {
        List<String> rest;
        if ((rest = BackendStandIn.after(path, "/api/user/getFavoriteTeams/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : favoriteTeams(user);
        }
        if ((rest = BackendStandIn.after(path, "/api/checkNick/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : withMessage(checkNick(user, form.get("nick")));
        }
        if ((rest = BackendStandIn.after(path, "/api/user/setUserConfig/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : setUserConfig(user, form);
        }
        if ((rest = BackendStandIn.after(path, "/api/logout/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            if (user == null) return BackendStandIn.error("1");
            // The session ends: its token opens nothing any more.
            user.remove("token");
            return BackendStandIn.ok();
        }
        if ((rest = BackendStandIn.after(path, "/api/update/notifications/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            if (user == null) return BackendStandIn.error("1");
            putNotifications(user, form);
            return BackendStandIn.ok();
        }
        if ((rest = BackendStandIn.after(path, "/api/user/getSavedAvatarList/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : avatarList(user);
        }
        if ((rest = BackendStandIn.after(path, "/api/user/saveAvatarToList/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : saveAvatarToList(user, form.get("avatar"));
        }
        if ((rest = BackendStandIn.after(path, "/api/user/deleteAvatarFromList/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : deleteAvatarFromList(user, form.get("index"));
        }
        if ((rest = BackendStandIn.after(path, "/api/user/saveAvatarChanges/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            if (user == null) return BackendStandIn.error("1");
            Object avatar = parse(form.get("avatar"));
            if (!(avatar instanceof Map)) return BackendStandIn.error("4");
            user.put("avatar", avatar);
            return BackendStandIn.ok();
        }
        for (String tool : ADMIN_TOOLS) {
            if ((rest = BackendStandIn.after(path, "/api/" + tool + "/")) != null && rest.size() == 2) {
                Map<String, Object> user = backend.session(rest);
                if (user == null) return BackendStandIn.error("1");
                if (!ADMINS.contains(BackendStandIn.str(user.get("nick")).toLowerCase())) return BackendStandIn.error("6");
                return admin(tool, user, form);
            }
        }
        // The referral is posted to the portal's root followed by the user's id and token.
        if (form.containsKey("referral") && (rest = BackendStandIn.after(path, "/")) != null && rest.size() == 2) {
            Map<String, Object> user = backend.session(rest);
            return user == null ? BackendStandIn.error("1") : referral(user, form);
        }
        return null;
    }

    private Map<String, Object> favoriteTeams(Map<String, Object> user) {
        Map<String, Object> r = withMessage(BackendStandIn.ok());
        r.put("favoriteTeamList", user.getOrDefault("favoriteTeamList", new ArrayList<>()));
        r.put("automaticPayments", !Boolean.FALSE.equals(user.get("automaticPayments")));
        return r;
    }

    /** "5" when the nick is not 3 to 10 characters, "4" when another person (one who signs in or not) has it. */
    private Map<String, Object> checkNick(Map<String, Object> user, String nick) {
        if (nick == null || nick.trim().length() < 3 || nick.trim().length() > 10) return BackendStandIn.error("5");
        List<Map<String, Object>> everybody = new ArrayList<>(backend.users);
        everybody.addAll((List<Map<String, Object>>) ((Map<String, Object>) backend.seed.get("friendsChat")).get("people"));
        for (Map<String, Object> other : everybody) {
            if (other != user && nick.trim().equalsIgnoreCase(BackendStandIn.str(other.get("nick"))))
                return BackendStandIn.error("4");
        }
        return BackendStandIn.ok();
    }

    private Map<String, Object> setUserConfig(Map<String, Object> user, Map<String, String> form) {
        if (form.containsKey("nick")) {
            Map<String, Object> check = checkNick(user, form.get("nick"));
            if (!"0".equals(check.get("error"))) return withMessage(check);
            user.put("nick", form.get("nick").trim());
        }
        if (form.containsKey("favoriteTeamList")) {
            Object teams = parse(form.get("favoriteTeamList"));
            if (teams instanceof List) user.put("favoriteTeamList", teams);
        }
        for (String key : Arrays.asList("language", "aboutMe", "email")) {
            if (form.containsKey(key)) user.put(key, form.get(key));
        }
        if (form.containsKey("enabledChats")) user.put("enabledChats", Boolean.parseBoolean(form.get("enabledChats")));
        if (form.containsKey("automaticPayments"))
            user.put("automaticPayments", Boolean.parseBoolean(form.get("automaticPayments")));
        putNotifications(user, form);
        return withMessage(BackendStandIn.ok());
    }

    /** fromOthers... are kept as the login reply's notifOthers... */
    private static void putNotifications(Map<String, Object> user, Map<String, String> form) {
        for (String field : NOTIFICATION_FIELDS) {
            if (form.containsKey(field)) user.put("notif" + field.substring(4), form.get(field));
        }
    }

    private List<Object> savedAvatars(Map<String, Object> user) {
        Map<String, Object> lists = (Map<String, Object>) backend.seed.computeIfAbsent("savedAvatars", k -> new LinkedHashMap<>());
        return (List<Object>) lists.computeIfAbsent(BackendStandIn.str(user.get("id")), k -> new ArrayList<>());
    }

    /** The saved avatars, oldest first, each as {"avatar": {...}}. */
    private Map<String, Object> avatarList(Map<String, Object> user) {
        List<Object> list = new ArrayList<>();
        for (Object avatar : savedAvatars(user)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("avatar", avatar);
            list.add(entry);
        }
        Map<String, Object> r = BackendStandIn.ok();
        r.put("avatarList", list);
        return r;
    }

    /** "4" when the same avatar is saved already; at 10 the oldest makes room. */
    private Map<String, Object> saveAvatarToList(Map<String, Object> user, String avatarJson) {
        Object avatar = parse(avatarJson);
        if (!(avatar instanceof Map)) return BackendStandIn.error("5");
        List<Object> saved = savedAvatars(user);
        if (saved.contains(avatar)) return BackendStandIn.error("4");
        if (saved.size() >= MAX_SAVED_AVATARS) saved.remove(0);
        saved.add(avatar);
        return avatarList(user);
    }

    private Map<String, Object> deleteAvatarFromList(Map<String, Object> user, String index) {
        List<Object> saved = savedAvatars(user);
        int i = BackendStandIn.num(index, -1);
        if (i < 0 || i >= saved.size()) return BackendStandIn.error("4");
        saved.remove(i);
        return avatarList(user);
    }

    /** A referral code is another user's nick; "4" for any other code. */
    private Map<String, Object> referral(Map<String, Object> user, Map<String, String> form) {
        String code = form.get("referral").trim();
        for (Map<String, Object> other : backend.users) {
            if (other != user && code.equalsIgnoreCase(BackendStandIn.str(other.get("nick")))) {
                user.put("referral", BackendStandIn.str(other.get("id")));
                if (form.containsKey("deviceID")) user.put("deviceID", form.get("deviceID"));
                return BackendStandIn.ok();
            }
        }
        return BackendStandIn.error("4");
    }

    private Map<String, Object> admin(String tool, Map<String, Object> admin, Map<String, String> form) {
        List<Map<String, Object>> prizes = (List<Map<String, Object>>) backend.seed.getOrDefault("prizes", new ArrayList<>());
        Map<String, Object> r = BackendStandIn.ok();
        switch (tool) {
            case "checkMassPayments":
                double total = 0;
                for (Map<String, Object> prize : inState(prizes, "requested")) total += ((Number) prize.get("prize")).doubleValue();
                r.put("prize", total);
                return r;
            case "validateMassPayments":
                for (Map<String, Object> prize : inState(prizes, "requested")) prize.put("state", "paid");
                return r;
            case "sendMassPaymentsDetails":
                return mail(admin, "massPaymentsDetails", inState(prizes, "requested"));
            case "sendEmailPrizes":
                return mail(admin, "pendingPrizes", inState(prizes, "pending"));
            case "confirmPrizes":
                Map<String, Object> prize = BackendStandIn.byKey(prizes, "prizeID", form.getOrDefault("prizeID", ""));
                if (prize == null) {
                    r = BackendStandIn.error("4");
                    r.put("message", "no prize has the id " + form.get("prizeID"));
                    return r;
                }
                prize.put("state", "paid");
                prize.put("pendingDeferred", false);
                return r;
            default:
                // The account at the head of the deletion requests goes; "4" when none is asked for.
                List<Object> requests = (List<Object>) backend.seed.getOrDefault("deletionRequests", new ArrayList<>());
                Map<String, Object> gone = requests.isEmpty() ? null
                        : BackendStandIn.byKey(backend.users, "id", BackendStandIn.str(requests.remove(0)));
                if (gone == null) return BackendStandIn.error("4");
                backend.users.remove(gone);
                r.put("newEmail", gone.containsKey("email"));
                return r;
        }
    }

    private static List<Map<String, Object>> inState(List<Map<String, Object>> prizes, String state) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> prize : prizes) {
            if (state.equals(prize.get("state"))) list.add(prize);
        }
        return list;
    }

    /** The mail the server would send the administrator: its subject and a copy of the prizes it lists. */
    private static Map<String, Object> mail(Map<String, Object> admin, String subject, List<Map<String, Object>> prizes) {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("subject", subject);
        List<Object> copies = new ArrayList<>();
        for (Map<String, Object> prize : prizes) copies.add(new LinkedHashMap<>(prize));
        mail.put("prizes", copies);
        ((List<Object>) admin.computeIfAbsent("mails", k -> new ArrayList<>())).add(mail);
        return BackendStandIn.ok();
    }

    private static Map<String, Object> withMessage(Map<String, Object> reply) {
        reply.put("message_es", "");
        return reply;
    }

    private static Object parse(String text) {
        try {
            return text == null ? null : Json.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
