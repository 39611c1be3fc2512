package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The core API, {@code /apirest.php/...}: sessions, items, sub-items, search, documents. */
final class Api {
    private static final String[] STATUS = {"", "New", "Processing (assigned)", "Processing (planned)", "Pending", "Solved", "Closed"};
    /** Ticket fields whose changes go to the history, with their search option ids. */
    private static final Map<String, Integer> TRACKED = Map.of("status", 12, "name", 1, "content", 21, "priority", 3,
        "urgency", 10, "impact", 11, "itilcategories_id", 7, "type", 14, "locations_id", 83, "time_to_resolve", 18);

    private final Store st;
    private final Search search;

    Api(Store st) {
        this.st = st;
        this.search = new Search(st);
    }

    Res handle(Req req) {
        List<String> seg = req.seg;
        if (seg.isEmpty()) return Res.json(200, Json.obj("message", "GLPI REST API stand-in (stub server), see stubs/src/stubserver/StubServer.java"));
        String first = seg.get(0).toLowerCase();
        if (first.equals("initsession")) return initSession(req);
        if (first.equals("lostpassword")) return lostPassword(req);
        Session s = session(req, st);
        switch (first) {
            case "killsession":
                st.sessions.remove(s.token);
                return Res.json(200, new JsonPrimitive(true));
            case "getmyprofiles": return Res.json(200, Json.obj("myprofiles", myProfiles(s)));
            case "getactiveprofile": return Res.json(200, Json.obj("active_profile", activeProfile(s)));
            case "changeactiveprofile": return changeProfile(req, s);
            case "getmyentities": return myEntities(req, s);
            case "getactiveentities": return activeEntities(s);
            case "changeactiveentities": return changeEntities(req, s);
            case "getfullsession": return Res.json(200, Json.obj("session", fullSession(s)));
            case "getglpiconfig": return glpiConfig(req);
            case "getmultipleitems": return multipleItems(req, s);
            case "listsearchoptions": return Res.json(200, search.describe(type(seg.size() > 1 ? seg.get(1) : "")));
            case "search": return search.run(req, s, type(seg.size() > 1 ? seg.get(1) : ""));
            default: return items(req, s);
        }
    }

    /** The session named by the Session-Token header (or the session_token query parameter). */
    static Session session(Req req, Store st) {
        String t = req.header("Session-Token");
        if (t == null || t.isBlank()) t = req.q("session_token");
        Session s = t == null ? null : st.sessions.get(t.trim());
        if (s == null) throw ApiError.glpi(401, "ERROR_SESSION_TOKEN_INVALID", "session_token seems invalid");
        req.session = s;
        return s;
    }

    private String type(String name) {
        if (name.equalsIgnoreCase("TicketFollowup")) return "ITILFollowup";
        String t = st.canonical(name);
        if (t == null) {
            throw ApiError.badRequest("ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM",
                "resource not found or not an instance of CommonDBTM; view documentation in your browser at /apirest.php/#ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM");
        }
        return t;
    }

    // ---- session ------------------------------------------------------------------------------

    private Res initSession(Req req) {
        String auth = req.header("Authorization");
        JsonObject user;
        if (auth != null && auth.trim().regionMatches(true, 0, "user_token ", 0, 11)) {
            user = st.userByToken(auth.trim().substring(11).trim());
            if (user == null) throw ApiError.glpi(401, "ERROR_GLPI_LOGIN_USER_TOKEN", "parameter user_token seems invalid");
        } else if (req.q("user_token") != null) {
            user = st.userByToken(req.q("user_token"));
            if (user == null) throw ApiError.glpi(401, "ERROR_GLPI_LOGIN_USER_TOKEN", "parameter user_token seems invalid");
        } else {
            String login, password;
            if (auth != null && auth.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
                String pair;
                try {
                    pair = new String(Base64.getMimeDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    throw ApiError.glpi(401, "ERROR_GLPI_LOGIN", "Incorrect username or password");
                }
                int colon = pair.indexOf(':');
                login = colon < 0 ? pair : pair.substring(0, colon);
                password = colon < 0 ? "" : pair.substring(colon + 1);
            } else if (req.q("login") != null && req.q("password") != null) {
                login = req.q("login");
                password = req.q("password");
            } else {
                throw ApiError.badRequest("ERROR_LOGIN_PARAMETERS_MISSING", "parameter(s) login, password or user_token are missing");
            }
            user = st.userByLogin(login);
            if (user == null || !password.equals(Json.str(user, "_password"))) {
                throw ApiError.glpi(401, "ERROR_GLPI_LOGIN", "Incorrect username or password");
            }
        }
        if (Json.integer(user, "is_active", 1) == 0) throw ApiError.glpi(401, "ERROR_GLPI_LOGIN", "Incorrect username or password");
        Session s = st.newSession(user);
        JsonObject out = Json.obj("session_token", s.token);
        if (req.flag("get_full_session")) out.add("session", fullSession(s));
        return Res.json(200, out);
    }

    /**
     * This handler runs for any HTTP method, while GLPI accepts lostPassword only with PUT or
     * PATCH.
     */
    private Res lostPassword(Req req) {
        JsonElement body = req.json();
        JsonObject in = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (in.has("input") && in.get("input").isJsonObject()) in = in.getAsJsonObject("input");
        String email = Json.str(in, "email");
        if (email == null || email.isBlank()) throw ApiError.badRequest("ERROR_BAD_ARRAY", "email parameter missing");
        JsonObject user = st.userByEmail(email.trim());
        if (user == null) throw ApiError.badRequest("ERROR", "Email address not found.");
        String token = Json.str(in, "password_forget_token");
        if (token == null) {
            // A fixed token from the seed (config.password_reset_token) lets tests finish the reset; else a random one.
            String t = st.config.has("password_reset_token") ? Json.str(st.config, "password_reset_token") : st.token();
            user.addProperty("password_forget_token", t);
            user.addProperty("password_forget_token_date", st.now());
            // Nothing is mailed here: the token only goes to the stub server's log. GLPI sends the
            // user an email that carries it.
            StubServer.log("password_forget_token for " + email + ": " + t);
            return Res.json(200, single("An email has been sent to your email address. The email contains information for reset your password."));
        }
        // Only the token itself is compared, and this method does not look at its date. GLPI also
        // refuses a token older than one day.
        if (!token.equals(Json.str(user, "password_forget_token"))) {
            throw ApiError.badRequest("ERROR", "Your password reset request has expired or is invalid. Please renew it.");
        }
        String password = Json.str(in, "password");
        if (password == null || password.isEmpty()) throw ApiError.badRequest("ERROR", "Password is empty");
        user.addProperty("_password", password);
        user.remove("password_forget_token");
        user.remove("password_forget_token_date");
        return Res.json(200, single("Reset password successful."));
    }

    private static JsonArray single(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    /** One profile of the user as GLPI shows it, with the entities of its rights. */
    private JsonObject profileWithEntities(int userId, int profileId, boolean entitiesAsArray) {
        JsonObject p = st.get("Profile", profileId);
        JsonObject out = p == null ? Json.obj("id", profileId, "name", "") : st.bare(p);
        JsonArray arr = new JsonArray();
        JsonObject byRight = new JsonObject();
        for (JsonObject pu : st.rights(userId, profileId)) {
            int e = Json.integer(pu, "entities_id", 0);
            JsonObject entry = Json.obj("id", e, "name", st.entityName(e), "is_recursive", Json.integer(pu, "is_recursive", 0));
            arr.add(entry);
            byRight.add(pu.get("id").getAsString(), entry);
        }
        out.add("entities", entitiesAsArray ? arr : byRight);
        return out;
    }

    private JsonArray myProfiles(Session s) {
        JsonArray out = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonObject pu : st.rights(s.userId, -1)) seen.add(Json.integer(pu, "profiles_id", 0));
        for (int p : seen) out.add(profileWithEntities(s.userId, p, true));
        return out;
    }

    private JsonObject activeProfile(Session s) {
        return profileWithEntities(s.userId, s.profileId, false);
    }

    private JsonObject body(Req req) {
        JsonElement b = req.json();
        if (b.isJsonObject()) {
            JsonObject o = b.getAsJsonObject();
            return o.has("input") && o.get("input").isJsonObject() ? o.getAsJsonObject("input") : o;
        }
        return new JsonObject();
    }

    private Res changeProfile(Req req, Session s) {
        JsonObject in = body(req);
        String raw = in.has("profiles_id") ? Json.str(in, "profiles_id") : req.q("profiles_id");
        Integer id = raw == null ? null : Search.parseInt(raw, null);
        if (id == null) throw ApiError.badRequest("ERROR_BAD_ARRAY", "parameter profiles_id is missing");
        if (st.rights(s.userId, id).isEmpty()) throw ApiError.badRequest("ERROR_ITEM_NOT_FOUND", "Item not found");
        st.activateProfile(s, id, s.entityId);
        return Res.json(200, new JsonPrimitive(true));
    }

    private Res myEntities(Req req, Session s) {
        JsonObject in = body(req);
        boolean recursive = Json.truthy(in.get("is_recursive")) || req.flag("is_recursive");
        Set<Integer> ids = new LinkedHashSet<>();
        if (recursive) ids.addAll(st.allowedEntities(s.userId, s.profileId));
        else for (JsonObject pu : st.rights(s.userId, s.profileId)) ids.add(Json.integer(pu, "entities_id", 0));
        JsonArray out = new JsonArray();
        for (int e : ids) out.add(Json.obj("id", e, "name", st.entityName(e)));
        return Res.json(200, Json.obj("myentities", out));
    }

    private Res activeEntities(Session s) {
        JsonArray list = new JsonArray();
        for (int e : s.activeEntities) list.add(Json.obj("id", e));
        return Res.json(200, Json.obj("active_entity",
            Json.obj("id", s.entityId, "active_entity_recursive", s.recursive, "active_entities", list)));
    }

    private Res changeEntities(Req req, Session s) {
        JsonObject in = body(req);
        String raw = in.has("entities_id") ? Json.str(in, "entities_id") : req.q("entities_id");
        boolean recursive = in.has("is_recursive") ? Json.truthy(in.get("is_recursive")) : req.flag("is_recursive");
        Set<Integer> allowed = st.allowedEntities(s.userId, s.profileId);
        if (raw == null) throw ApiError.badRequest("ERROR_BAD_ARRAY", "parameter entities_id is missing");
        if (raw.equalsIgnoreCase("all") || raw.trim().equals("-1")) {
            List<JsonObject> rs = st.rights(s.userId, s.profileId);
            s.entityId = rs.isEmpty() ? 0 : Json.integer(rs.get(0), "entities_id", 0);
            s.recursive = true;
            s.activeEntities = new LinkedHashSet<>(allowed);
            return Res.json(200, new JsonPrimitive(true));
        }
        Integer id = Search.parseInt(raw, null);
        if (id == null || !allowed.contains(id)) throw ApiError.badRequest("ERROR_ITEM_NOT_FOUND", "Item not found");
        st.activateEntity(s, id, recursive);
        return Res.json(200, new JsonPrimitive(true));
    }

    JsonObject fullSession(Session s) {
        JsonObject u = st.get("User", s.userId);
        JsonObject out = new JsonObject();
        out.addProperty("valid_id", s.token);
        out.addProperty("glpi_currenttime", st.now());
        out.addProperty("glpi_use_mode", 0);
        out.addProperty("glpiID", s.userId);
        out.addProperty("glpiname", Json.str(u, "name"));
        out.addProperty("glpirealname", Json.str(u, "realname"));
        out.addProperty("glpifirstname", Json.str(u, "firstname"));
        out.addProperty("glpidefault_entity", Json.integer(u, "entities_id", 0));
        // These two values are fixed for every session, however it was opened. GLPI fills them
        // from the way the user logged in, where authtype 1 means its own user database.
        out.addProperty("glpiextauth", 0);
        out.addProperty("glpiauthtype", 1);
        out.addProperty("glpilanguage", u.has("language") ? Json.str(u, "language") : "en_GB");
        out.add("glpiactiveprofile", activeProfile(s));
        JsonObject profiles = new JsonObject();
        for (JsonElement p : myProfiles(s)) {
            JsonObject po = p.getAsJsonObject();
            profiles.add(po.get("id").getAsString(), Json.obj("name", Json.str(po, "name"),
                "entities", profileWithEntities(s.userId, po.get("id").getAsInt(), false).get("entities")));
        }
        out.add("glpiprofiles", profiles);
        JsonObject active = new JsonObject();
        List<String> quoted = new ArrayList<>();
        for (int e : s.activeEntities) {
            active.addProperty(String.valueOf(e), e);
            quoted.add("'" + e + "'");
        }
        out.add("glpiactiveentities", active);
        out.addProperty("glpiactiveentities_string", String.join(", ", quoted));
        out.addProperty("glpiactive_entity", s.entityId);
        out.addProperty("glpiactive_entity_name", st.entityName(s.entityId) + (s.recursive ? " (tree structure)" : ""));
        JsonObject ent = st.get("Entity", s.entityId);
        out.addProperty("glpiactive_entity_shortname", ent == null ? "" : Json.str(ent, "name"));
        out.addProperty("glpiactive_entity_recursive", s.recursive ? 1 : 0);
        JsonArray groups = new JsonArray();
        for (JsonObject gu : st.where("Group_User", "users_id", s.userId)) groups.add(Json.integer(gu, "groups_id", 0));
        out.add("glpigroups", groups);
        JsonObject cfg = st.config.has("session") ? st.config.getAsJsonObject("session") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : cfg.entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }

    private Res glpiConfig(Req req) {
        JsonObject cfg = st.config.has("cfg_glpi") ? st.config.getAsJsonObject("cfg_glpi").deepCopy() : new JsonObject();
        // Both base addresses come from the request here, while GLPI reports the ones set in its
        // configuration.
        cfg.addProperty("url_base", req.siteBase());
        cfg.addProperty("url_base_api", req.apiBase());
        return Res.json(200, Json.obj("cfg_glpi", cfg));
    }

    private Res multipleItems(Req req, Session s) {
        JsonArray out = new JsonArray();
        boolean expand = req.flag("expand_dropdowns");
        for (Object o : req.tree("items").values()) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            String type = st.canonical(String.valueOf(m.get("itemtype")));
            Integer id = Search.parseInt(String.valueOf(m.get("items_id")), null);
            JsonObject row = type == null || id == null ? null : st.get(type, id);
            if (row == null || !readable(s, type, row)) continue;
            out.add(st.present(row, req.apiBase(), expand));
        }
        return Res.json(200, out);
    }

    // ---- items --------------------------------------------------------------------------------

    private Res items(Req req, Session s) {
        List<String> seg = req.seg;
        boolean legacyFollowup = seg.get(0).equalsIgnoreCase("TicketFollowup");
        String type = type(seg.get(0));
        Integer id = seg.size() > 1 ? Search.parseInt(seg.get(1), null) : null;
        if (seg.size() > 1 && id == null) throw ApiError.badRequest("ERROR_ITEM_NOT_FOUND", "Item not found");
        String sub = seg.size() > 2 ? seg.get(2) : null;
        switch (req.method) {
            case "GET":
                if (sub != null) return subItems(req, s, type, id, sub);
                if (id != null) return getItem(req, s, type, id);
                return list(req, s, type, st.rows(type));
            case "POST":
                if (sub != null) {
                    // POST {itemtype}/{id}/{sub}: the parent fills the link fields of the new sub-item.
                    String subType = type(sub);
                    return create(req, s, subType, sub.equalsIgnoreCase("TicketFollowup"), type, id);
                }
                if (id != null) throw ApiError.badRequest("ERROR_METHOD_NOT_ALLOWED", "You can't use this method with an id");
                return create(req, s, type, legacyFollowup, null, null);
            case "PUT":
            case "PATCH":
                return update(req, s, type, id);
            case "DELETE":
                return delete(req, s, type, id);
            default:
                throw ApiError.glpi(405, "ERROR_METHOD_NOT_ALLOWED", "Method not allowed");
        }
    }

    /** Read rights: tickets by entity and actor; ticket sub-items through their ticket; others by entity. */
    boolean readable(Session s, String type, JsonObject row) {
        if (type.equals("Ticket")) return st.canSee(s, row);
        JsonObject ticket = null;
        if (row.has("tickets_id") && !type.startsWith("Plugin")) ticket = st.get("Ticket", Json.integer(row, "tickets_id", 0));
        else if ("Ticket".equalsIgnoreCase(Json.str(row, "itemtype"))) ticket = st.get("Ticket", Json.integer(row, "items_id", 0));
        if (ticket != null) {
            if (!st.canSee(s, ticket)) return false;
            return !(type.equals("ITILFollowup") || type.equals("TicketTask")) || !hiddenPrivate(s, row);
        }
        if (type.equals("User") || type.equals("Profile") || type.equals("Plugin") || type.equals("Entity")) return true;
        return st.inEntities(s, row);
    }

    /** Private followups and tasks are hidden from helpdesk users who did not write them. */
    private boolean hiddenPrivate(Session s, JsonObject row) {
        return st.isHelpdesk(s) && Json.integer(row, "is_private", 0) == 1 && Json.integer(row, "users_id", 0) != s.userId;
    }

    private JsonObject find(Session s, String type, int id) {
        // GLPI reads ticket surveys by their ticket: TicketSatisfaction's index name is tickets_id.
        JsonObject row = type.equals("TicketSatisfaction") ? st.where(type, "tickets_id", id).stream().findFirst().orElse(null) : st.get(type, id);
        if (row == null) throw ApiError.notFound();
        if (!readable(s, type, row)) throw ApiError.right();
        return row;
    }

    private Res getItem(Req req, Session s, String type, int id) {
        JsonObject row = find(s, type, id);
        String accept = req.header("Accept");
        if (type.equals("Document") && ((accept != null && accept.contains("application/octet-stream")) || "media".equals(req.q("alt")))) {
            byte[] content = st.files.get(id);
            if (content == null) throw ApiError.badRequest("ERROR_FILE_NOT_FOUND", "File not found");
            String mime = Json.str(row, "mime");
            return new Res(200, mime == null || mime.isEmpty() ? "application/octet-stream" : mime, content)
                .header("Content-Disposition", "attachment; filename=\"" + Json.str(row, "filename") + "\"");
        }
        JsonObject out = st.present(row, req.apiBase(), req.flag("expand_dropdowns"));
        if (req.flag("with_documents")) {
            JsonArray docs = new JsonArray();
            for (JsonObject di : st.linked("Document_Item", type, id)) {
                JsonObject d = st.get("Document", Json.integer(di, "documents_id", 0));
                if (d != null) docs.add(st.present(d, req.apiBase(), false));
            }
            out.add("_documents", docs);
        }
        if (req.flag("with_logs")) out.add("_logs", history(type, id));
        return Res.json(200, out);
    }

    /** Log rows of an item, newest first, with a readable field label and change text. */
    JsonArray history(String type, int id) {
        JsonArray out = new JsonArray();
        List<JsonObject> logs = st.linked("Log", type, id);
        logs.sort(Comparator.comparing((JsonObject l) -> l.get("id").getAsInt()).reversed());
        Map<Integer, Search.Opt> opts = search.options(type);
        for (JsonObject l : logs) {
            JsonObject o = l.deepCopy();
            int option = Json.integer(l, "id_search_option", 0);
            int action = Json.integer(l, "linked_action", 0);
            String field = opts.containsKey(option) ? opts.get(option).name : Json.str(l, "itemtype_link");
            String change;
            if (action == 20) change = "Add the item";
            else if (action == 17 || action == 15) change = "Add the item: " + Json.str(l, "new_value");
            else if (action == 18) change = "Update the item: " + Json.str(l, "new_value");
            else change = "Change " + Json.str(l, "old_value") + " to " + Json.str(l, "new_value");
            o.addProperty("field", field == null ? "" : field);
            o.addProperty("change", change);
            out.add(o);
        }
        return out;
    }

    private Res subItems(Req req, Session s, String parentType, int parentId, String subName) {
        find(s, parentType, parentId);
        String subType = type(subName);
        List<JsonObject> rows = new ArrayList<>();
        if (subType.equals("Document")) {
            for (JsonObject di : st.linked("Document_Item", parentType, parentId)) {
                JsonObject d = st.get("Document", Json.integer(di, "documents_id", 0));
                if (d != null) rows.add(d);
            }
        } else {
            String fk = Store.fkOf(parentType);
            for (JsonObject r : st.rows(subType)) {
                // a link between two items of one type (Ticket_Ticket) holds the parent on either side
                boolean byFk = fk != null && (Json.integer(r, fk, -1) == parentId || Json.integer(r, fk + "_1", -1) == parentId || Json.integer(r, fk + "_2", -1) == parentId);
                boolean byItem = parentType.equalsIgnoreCase(Json.str(r, "itemtype")) && Json.integer(r, "items_id", -1) == parentId;
                if ((byFk || byItem) && !((subType.equals("ITILFollowup") || subType.equals("TicketTask")) && hiddenPrivate(s, r))) rows.add(r);
            }
        }
        return page(req, subType, rows);
    }

    private Res list(Req req, Session s, String type, List<JsonObject> all) {
        List<JsonObject> rows = new ArrayList<>();
        int deleted = Search.parseInt(req.q("is_deleted", "0"), 0);
        Map<String, Object> searchText = req.tree("searchText");
        for (JsonObject r : all) {
            if (!readable(s, type, r)) continue;
            if (r.has("is_deleted") && Json.integer(r, "is_deleted", 0) != deleted) continue;
            boolean ok = true;
            for (Map.Entry<String, Object> e : searchText.entrySet()) {
                String v = Json.str(r, e.getKey());
                if (v == null || !v.toLowerCase().contains(String.valueOf(e.getValue()).toLowerCase())) ok = false;
            }
            if (ok) rows.add(r);
        }
        return page(req, type, rows);
    }

    /** GLPI's getItems paging: sort (field name, default id), order, range (default 0-49); 206 when partial. */
    private Res page(Req req, String type, List<JsonObject> rows) {
        String sort = req.q("sort", "id");
        Comparator<JsonObject> cmp = Comparator.comparing((JsonObject r) -> {
            String v = Json.str(r, sort);
            return v == null ? "" : v;
        }, (a, b) -> {
            Integer x = Search.parseInt(a, null), y = Search.parseInt(b, null);
            return x != null && y != null ? Integer.compare(x, y) : a.compareTo(b);
        }).thenComparingInt(r -> r.get("id").getAsInt());
        if ("DESC".equalsIgnoreCase(req.q("order"))) cmp = cmp.reversed();
        rows.sort(cmp);
        int total = rows.size();
        int[] range = Search.range(req.q("range"), 0, 49);
        if (total > 0 && range[0] >= total) throw ApiError.badRequest("ERROR_RANGE_EXCEED_TOTAL", "Provided range exceed total count of data");
        int end = Math.min(range[1], total - 1);
        boolean expand = req.flag("expand_dropdowns"), onlyId = req.flag("only_id");
        JsonArray out = new JsonArray();
        for (int i = range[0]; i <= end; i++) {
            JsonObject r = rows.get(i);
            out.add(onlyId ? Json.obj("id", r.get("id")) : st.present(r, req.apiBase(), expand));
        }
        int count = out.size();
        String contentRange = range[0] + "-" + (range[0] + count - 1) + "/" + total;
        return Res.json(count < total ? 206 : 200, out).header("Content-Range", contentRange).header("Accept-Range", type + " 1000");
    }

    // ---- writes -------------------------------------------------------------------------------

    /** The "input" of a create/update body: one object or an array of them. */
    private List<JsonObject> inputs(Req req) {
        JsonElement b;
        try {
            b = req.json();
        } catch (RuntimeException e) {
            throw ApiError.badRequest("ERROR_JSON_PAYLOAD_INVALID", "JSON payload seems not valid");
        }
        JsonElement in = b.isJsonObject() ? b.getAsJsonObject().get("input") : null;
        List<JsonObject> out = new ArrayList<>();
        if (in != null && in.isJsonObject()) out.add(normalize(in.getAsJsonObject()));
        else if (in != null && in.isJsonArray()) for (JsonElement e : in.getAsJsonArray()) if (e.isJsonObject()) out.add(normalize(e.getAsJsonObject()));
        if (out.isEmpty()) throw ApiError.badRequest("ERROR_BAD_ARRAY", "input parameter must be an array of objects");
        return out;
    }

    /**
     * Numeric strings become numbers for id-like and flag fields; booleans become 0/1 for is_* and add_* flags.
     * Other text is stored as GLPI stores its input: "<" and ">" as "&lt;" and "&gt;".
     */
    static JsonObject normalize(JsonObject in) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            boolean numeric = k.equals("id") || k.endsWith("_id") || k.contains("_id_") || k.startsWith("is_") || k.startsWith("add_")
                || Set.of("status", "type", "priority", "urgency", "impact", "state", "actiontime", "satisfaction", "global_validation").contains(k);
            if (numeric && v.isJsonPrimitive()) {
                String sv = v.getAsString().trim();
                if (v.getAsJsonPrimitive().isBoolean() || sv.equalsIgnoreCase("true") || sv.equalsIgnoreCase("false")) v = new JsonPrimitive(Json.truthy(v) ? 1 : 0);
                else if (sv.matches("-?\\d+")) v = new JsonPrimitive(Long.parseLong(sv));
                else if (sv.matches("-?\\d+\\.\\d+")) v = new JsonPrimitive(Math.round(Double.parseDouble(sv)));
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                v = new JsonPrimitive(v.getAsString().replace("<", "&lt;").replace(">", "&gt;"));
            }
            out.add(k, v);
        }
        return out;
    }

    private Res create(Req req, Session s, String type, boolean legacyFollowup, String parentType, Integer parentId) {
        if (type.equals("Document") && String.valueOf(req.header("Content-Type")).toLowerCase().startsWith("multipart/")) {
            return Res.json(201, Documents.upload(req, s, st));
        }
        List<JsonObject> ins = inputs(req);
        JsonArray results = new JsonArray();
        JsonObject last = null;
        for (JsonObject in : ins) {
            if (parentType != null) {
                String fk = Store.fkOf(parentType);
                if (type.equals("ITILFollowup") || type.equals("ITILSolution") || type.equals("Document_Item")) {
                    in.addProperty("itemtype", parentType);
                    in.addProperty("items_id", parentId);
                } else if (fk != null) {
                    in.addProperty(fk, parentId);
                }
            }
            if (legacyFollowup && in.has("tickets_id")) {
                in.addProperty("itemtype", "Ticket");
                in.add("items_id", in.remove("tickets_id"));
            }
            last = createOne(s, type, in);
            results.add(Json.obj("id", last.get("id"), "message", ""));
        }
        if (ins.size() > 1) return Res.json(201, results);
        JsonObject out = Json.obj("id", last.get("id"), "message", "");
        return Res.json(201, out).header("Location", req.apiBase() + "/" + type + "/" + last.get("id").getAsInt());
    }

    private JsonObject createOne(Session s, String type, JsonObject in) {
        switch (type) {
            case "Ticket": return Tickets.create(st, s, in);
            case "ITILFollowup": return Tickets.addFollowup(st, s, in);
            case "ITILSolution": return Tickets.addSolution(st, s, in);
            case "TicketTask": return Tickets.addTask(st, s, in);
            case "Ticket_User": return Tickets.addActor(st, s, "Ticket_User", "users_id", in);
            case "Group_Ticket": return Tickets.addActor(st, s, "Group_Ticket", "groups_id", in);
            case "Supplier_Ticket": return Tickets.addActor(st, s, "Supplier_Ticket", "suppliers_id", in);
            case "Document": return Documents.create(st, s, in, null, null);
            case "User": return Tickets.addUser(st, s, in);
            default:
                JsonObject row = new JsonObject();
                for (Map.Entry<String, JsonElement> e : in.entrySet()) if (!Store.hidden(e.getKey())) row.add(e.getKey(), e.getValue());
                if (!row.has("date_creation")) row.addProperty("date_creation", st.now());
                row.addProperty("date_mod", st.now());
                return st.insert(type, row);
        }
    }

    private Res update(Req req, Session s, String type, Integer urlId) {
        JsonArray results = new JsonArray();
        for (JsonObject in : inputs(req)) {
            Integer id = urlId != null ? urlId : in.has("id") ? Json.integer(in, "id", 0) : null;
            if (id == null) throw ApiError.badRequest("ERROR_BAD_ARRAY", "input parameter must contain the id of the item to update");
            JsonObject row = find(s, type, id);
            switch (type) {
                case "Ticket": Tickets.update(st, s, row, in); break;
                case "TicketSatisfaction": Tickets.answerSatisfaction(st, s, row, in); break;
                case "TicketTask": Tickets.updateTask(st, s, row, in); break;
                default:
                    if (st.isHelpdesk(s) && !type.equals("ITILFollowup")) throw ApiError.right();
                    if (type.equals("ITILFollowup") && Json.integer(row, "users_id", 0) != s.userId && st.isHelpdesk(s)) throw ApiError.right();
                    for (Map.Entry<String, JsonElement> e : in.entrySet()) {
                        if (!e.getKey().equals("id") && !Store.hidden(e.getKey())) row.add(e.getKey(), e.getValue());
                    }
                    if (row.has("date_mod")) row.addProperty("date_mod", st.now());
                    if (row.has("users_id_editor")) row.addProperty("users_id_editor", s.userId);
            }
            JsonObject r = new JsonObject();
            r.addProperty(String.valueOf(id), true);
            r.addProperty("message", "");
            results.add(r);
        }
        return Res.json(200, results);
    }

    private Res delete(Req req, Session s, String type, Integer urlId) {
        List<Integer> ids = new ArrayList<>();
        if (urlId != null) ids.add(urlId);
        else for (JsonObject in : inputs(req)) ids.add(Json.integer(in, "id", 0));
        if (st.isHelpdesk(s)) throw ApiError.right();
        boolean purge = req.flag("force_purge");
        JsonArray results = new JsonArray();
        for (int id : ids) {
            JsonObject row = find(s, type, id);
            if (row.has("is_deleted") && !purge) {
                row.addProperty("is_deleted", 1);
                row.addProperty("date_mod", st.now());
            } else {
                st.table(type).remove(id);
                if (type.equals("Document")) st.files.remove(id);
            }
            JsonObject r = new JsonObject();
            r.addProperty(String.valueOf(id), true);
            r.addProperty("message", "");
            results.add(r);
        }
        return Res.json(200, results);
    }

    static String statusName(int status) {
        return status >= 1 && status <= 6 ? STATUS[status] : String.valueOf(status);
    }

    static Map<String, Integer> tracked() {
        return new LinkedHashMap<>(TRACKED);
    }
}
