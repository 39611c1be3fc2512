package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The in-memory data of one server run: GLPI-like tables (itemtype to rows by id), uploaded file
 * contents, sessions, and the helpers that read them (entity tree, display names, links). Callers
 * hold the Store's lock while they use it.
 */
final class Store {
    static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Itemtypes served even when the seed has no row of them. */
    private static final String[] KNOWN = {
        "Ticket", "User", "UserEmail", "Group", "Group_User", "Supplier", "Entity", "Profile", "Profile_User",
        "Ticket_User", "Group_Ticket", "Supplier_Ticket", "Item_Ticket", "ITILFollowup", "ITILSolution",
        "TicketTask", "TicketSatisfaction", "TicketValidation", "Document", "Document_Item", "DocumentType",
        "DocumentCategory", "ITILCategory", "Location", "TaskCategory", "TaskTemplate", "SolutionTemplate",
        "SolutionType", "RequestType", "Computer", "ComputerType", "ComputerModel", "Manufacturer", "Monitor",
        "Printer", "Software", "SoftwareCategory", "UserCategory", "Plugin", "Log",
        "PluginCreditEntity", "PluginCreditType", "PluginCreditTicket", "PluginTamDay", "PluginTamTam",
        "PluginActualtimeTask", "PluginGappextendedWaypoint", "PluginRcsangolaPart", "PluginRcsangolaInfotask",
        "PluginRcsangolaMalfunction"};

    /** Foreign-key stem (the part before "_id") to itemtype, as GLPI names them. */
    static final Map<String, String> FK = new LinkedHashMap<>();

    static {
        String[][] pairs = {{"users", "User"}, {"groups", "Group"}, {"suppliers", "Supplier"}, {"entities", "Entity"},
            {"profiles", "Profile"}, {"tickets", "Ticket"}, {"itilcategories", "ITILCategory"}, {"locations", "Location"},
            {"taskcategories", "TaskCategory"}, {"tasktemplates", "TaskTemplate"}, {"solutiontypes", "SolutionType"},
            {"solutiontemplates", "SolutionTemplate"}, {"requesttypes", "RequestType"}, {"computers", "Computer"},
            {"computertypes", "ComputerType"}, {"computermodels", "ComputerModel"}, {"manufacturers", "Manufacturer"},
            {"monitors", "Monitor"}, {"printers", "Printer"}, {"softwares", "Software"},
            {"softwarecategories", "SoftwareCategory"}, {"documents", "Document"},
            {"documentcategories", "DocumentCategory"}, {"itilfollowups", "ITILFollowup"},
            {"usercategories", "UserCategory"}, {"plugin_credit_entities", "PluginCreditEntity"},
            {"plugin_credit_types", "PluginCreditType"}, {"plugin_tam_days", "PluginTamDay"},
            {"malfunctions", "PluginRcsangolaMalfunction"}};
        for (String[] p : pairs) FK.put(p[0], p[1]);
    }

    private static final Set<String> SECRET = Set.of("password", "api_token", "personal_token", "cookie_token",
        "password_forget_token", "password_forget_token_date");

    final Map<String, TreeMap<Integer, JsonObject>> tables = new LinkedHashMap<>();
    private final Map<String, String> canon = new HashMap<>();
    /** Document id to file content. */
    final Map<Integer, byte[]> files = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** User id to the last position the app reported (actualtime, tam, waypoint calls). */
    final Map<Integer, JsonObject> lastLocation = new HashMap<>();
    JsonObject config = new JsonObject();
    private final SecureRandom random = new SecureRandom();

    private Store() {
        for (String t : KNOWN) register(t);
    }

    private void register(String type) {
        canon.putIfAbsent(type.toLowerCase(), type);
        tables.putIfAbsent(canon.get(type.toLowerCase()), new TreeMap<>());
    }

    /**
     * Loads the seed file. Date tokens in it are replaced first: {today}, {today-N} and {today+N}
     * become yyyy-MM-dd dates relative to the day the server starts.
     */
    static Store load(Path seed) throws IOException {
        String text = Files.readString(seed, StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?}").matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            int shift = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            m.appendReplacement(sb, LocalDate.now().plusDays(shift).toString());
        }
        m.appendTail(sb);
        JsonObject root = Json.parse(sb.toString()).getAsJsonObject();
        Store s = new Store();
        if (root.has("config")) s.config = root.getAsJsonObject("config");
        JsonObject items = root.has("items") ? root.getAsJsonObject("items") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : items.entrySet()) {
            s.register(e.getKey());
            TreeMap<Integer, JsonObject> table = s.tables.get(s.canonical(e.getKey()));
            for (JsonElement r : e.getValue().getAsJsonArray()) {
                JsonObject row = r.getAsJsonObject();
                if (row.has("_content_base64")) {
                    byte[] content = Base64.getMimeDecoder().decode(row.remove("_content_base64").getAsString());
                    s.files.put(row.get("id").getAsInt(), content);
                    row.addProperty("filesize", content.length);
                    if (!row.has("sha1sum")) row.addProperty("sha1sum", sha1(content));
                }
                table.put(row.get("id").getAsInt(), row);
            }
        }
        return s;
    }

    // ---- tables -------------------------------------------------------------------------------

    /** The canonical itemtype for a name in any letter case, or null when unknown. */
    String canonical(String name) {
        return name == null ? null : canon.get(name.toLowerCase());
    }

    TreeMap<Integer, JsonObject> table(String type) {
        return tables.computeIfAbsent(type, t -> new TreeMap<>());
    }

    JsonObject get(String type, int id) {
        return table(type).get(id);
    }

    List<JsonObject> rows(String type) {
        return new ArrayList<>(table(type).values());
    }

    /** Rows of a type whose field equals the given int. */
    List<JsonObject> where(String type, String field, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : table(type).values()) if (Json.integer(r, field, Integer.MIN_VALUE) == value) out.add(r);
        return out;
    }

    /** Rows linked to an item by itemtype/items_id (followups, solutions, document links, logs). */
    List<JsonObject> linked(String type, String itemtype, int itemsId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : table(type).values()) {
            if (itemtype.equalsIgnoreCase(Json.str(r, "itemtype")) && Json.integer(r, "items_id", -1) == itemsId) out.add(r);
        }
        return out;
    }

    /** Adds a row with the next free id; the id goes first. Returns the stored row. */
    JsonObject insert(String type, JsonObject fields) {
        TreeMap<Integer, JsonObject> t = table(type);
        int id = t.isEmpty() ? 1 : t.lastKey() + 1;
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) if (!e.getKey().equals("id")) row.add(e.getKey(), e.getValue());
        t.put(id, row);
        return row;
    }

    String now() {
        return LocalDateTime.now().format(DATETIME);
    }

    String token() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha1(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- presentation -------------------------------------------------------------------------

    static boolean hidden(String field) {
        return field.startsWith("_") || SECRET.contains(field);
    }

    /** The itemtype a field points to ("users_id_tech" gives User, "items_id" the row's itemtype), or null. */
    static String fkTarget(String field, JsonObject row) {
        if (field.equals("items_id")) return Json.str(row, "itemtype");
        int i = field.indexOf("_id");
        if (i <= 0 || (i + 3 < field.length() && field.charAt(i + 3) != '_')) return null;
        return FK.get(field.substring(0, i));
    }

    /** The foreign-key field other rows use for an itemtype ("Ticket" gives "tickets_id"), or null. */
    static String fkOf(String itemtype) {
        for (Map.Entry<String, String> e : FK.entrySet()) if (e.getValue().equals(itemtype)) return e.getKey() + "_id";
        return null;
    }

    /**
     * A row as the API shows it: internal and secret fields removed, a "links" array with one
     * {rel, href} per non-zero foreign key (absolute hrefs, in field order) and, with expand, the
     * foreign keys replaced by display names.
     */
    JsonObject present(JsonObject row, String apiBase, boolean expand) {
        JsonObject out = new JsonObject();
        JsonArray links = new JsonArray();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            String k = e.getKey();
            if (hidden(k) || k.equals("links")) continue;
            JsonElement v = e.getValue();
            String target = fkTarget(k, row);
            if (target != null && v.isJsonPrimitive()) {
                int id = Json.integer(v, 0);
                if (id > 0 && canonical(target) != null) links.add(Json.obj("rel", target, "href", apiBase + "/" + target + "/" + id));
                if (expand) v = new JsonPrimitive(displayName(target, id));
            }
            out.add(k, v);
        }
        if (links.size() > 0) out.add("links", links);
        return out;
    }

    /** A row without internal/secret fields and without links (plug-in payloads). */
    JsonObject bare(JsonObject row) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) if (!hidden(e.getKey())) out.add(e.getKey(), e.getValue());
        return out;
    }

    /** GLPI's dropdown name: completename for tree dropdowns, else name (a user's login). */
    String displayName(String type, int id) {
        String t = canonical(type);
        JsonObject r = t == null ? null : get(t, id);
        if (r == null) return id == 0 && "Entity".equals(t) ? "Root entity" : "";
        String c = Json.str(r, "completename");
        if (c != null && !c.isEmpty()) return c;
        String n = Json.str(r, "name");
        return n == null ? "" : n;
    }

    String entityName(int id) {
        return displayName("Entity", id);
    }

    /** "login (id)", the way GLPI writes the author of a history line. */
    String userLabel(int userId) {
        JsonObject u = get("User", userId);
        return u == null ? "(" + userId + ")" : Json.str(u, "name") + " (" + userId + ")";
    }

    // ---- entities -----------------------------------------------------------------------------

    /** The entity and all its descendants. */
    Set<Integer> subtree(int root) {
        Set<Integer> out = new LinkedHashSet<>();
        out.add(root);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject e : table("Entity").values()) {
                int id = e.get("id").getAsInt();
                if (!out.contains(id) && id != Json.integer(e, "entities_id", -1) && out.contains(Json.integer(e, "entities_id", -1))) {
                    out.add(id);
                    grew = true;
                }
            }
        }
        return out;
    }

    /** The subtree of any tree dropdown (Location, ITILCategory...) through its own parent field. */
    Set<Integer> subtree(String type, int root) {
        if (type.equals("Entity")) return subtree(root);
        String parent = fkOf(type);
        Set<Integer> out = new LinkedHashSet<>();
        out.add(root);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JsonObject e : table(type).values()) {
                int id = e.get("id").getAsInt();
                if (!out.contains(id) && parent != null && out.contains(Json.integer(e, parent, -1))) {
                    out.add(id);
                    grew = true;
                }
            }
        }
        return out;
    }

    /** The entity and its ancestors up to the root. */
    Set<Integer> ancestors(int id) {
        Set<Integer> out = new LinkedHashSet<>();
        Integer cur = id;
        while (cur != null && cur >= 0 && out.add(cur)) {
            JsonObject e = get("Entity", cur);
            cur = e == null ? null : Json.integer(e, "entities_id", -1);
        }
        return out;
    }

    /** Whether a row with entities_id/is_recursive is visible from the session's active entities. */
    boolean inEntities(Session s, JsonObject row) {
        if (!row.has("entities_id")) return true;
        int e = Json.integer(row, "entities_id", 0);
        if (s.activeEntities.contains(e)) return true;
        if (Json.integer(row, "is_recursive", 0) == 1) {
            for (int active : s.activeEntities) if (ancestors(active).contains(e)) return true;
        }
        return false;
    }

    // ---- users, profiles, sessions ------------------------------------------------------------

    JsonObject userByLogin(String login) {
        for (JsonObject u : table("User").values()) if (login != null && login.equals(Json.str(u, "name"))) return u;
        return null;
    }

    JsonObject userByToken(String token) {
        for (JsonObject u : table("User").values()) if (token != null && !token.isEmpty() && token.equals(Json.str(u, "api_token"))) return u;
        return null;
    }

    JsonObject userByEmail(String email) {
        for (JsonObject m : table("UserEmail").values()) {
            if (email != null && email.equalsIgnoreCase(Json.str(m, "email"))) return get("User", Json.integer(m, "users_id", 0));
        }
        return null;
    }

    String defaultEmail(int userId) {
        String any = "";
        for (JsonObject m : where("UserEmail", "users_id", userId)) {
            if (Json.integer(m, "is_default", 0) == 1) return Json.str(m, "email");
            any = Json.str(m, "email");
        }
        return any;
    }

    /** The Profile_User rows of a user, optionally for one profile only (profileId < 0: all). */
    List<JsonObject> rights(int userId, int profileId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject pu : where("Profile_User", "users_id", userId)) {
            if (profileId < 0 || Json.integer(pu, "profiles_id", 0) == profileId) out.add(pu);
        }
        return out;
    }

    /** Every entity the user may activate with a profile (recursive rights include the subtree). */
    Set<Integer> allowedEntities(int userId, int profileId) {
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonObject pu : rights(userId, profileId)) {
            int e = Json.integer(pu, "entities_id", 0);
            if (Json.integer(pu, "is_recursive", 0) == 1) out.addAll(subtree(e));
            else out.add(e);
        }
        return out;
    }

    Session newSession(JsonObject user) {
        Session s = new Session(token(), user.get("id").getAsInt());
        int profile = Json.integer(user, "profiles_id", 0);
        if (rights(s.userId, profile).isEmpty()) {
            List<JsonObject> all = rights(s.userId, -1);
            profile = all.isEmpty() ? 0 : Json.integer(all.get(0), "profiles_id", 0);
        }
        activateProfile(s, profile, Json.integer(user, "entities_id", -1));
        sessions.put(s.token, s);
        user.addProperty("last_login", now());
        return s;
    }

    /** Activates a profile and, within it, the preferred entity (or the first one of the profile's rights). */
    void activateProfile(Session s, int profileId, int preferredEntity) {
        s.profileId = profileId;
        List<JsonObject> rs = rights(s.userId, profileId);
        JsonObject chosen = rs.isEmpty() ? null : rs.get(0);
        for (JsonObject pu : rs) {
            if (Json.integer(pu, "entities_id", -2) == preferredEntity) chosen = pu;
        }
        if (chosen == null) {
            s.entityId = 0;
            s.recursive = false;
            s.activeEntities = new LinkedHashSet<>();
            return;
        }
        activateEntity(s, Json.integer(chosen, "entities_id", 0), Json.integer(chosen, "is_recursive", 0) == 1);
    }

    /** Sets the active entity; the active set is the entity, or its subtree when recursive, within the user's rights. */
    void activateEntity(Session s, int entityId, boolean recursive) {
        Set<Integer> allowed = allowedEntities(s.userId, s.profileId);
        s.entityId = entityId;
        s.recursive = recursive;
        Set<Integer> active = new LinkedHashSet<>();
        for (int e : recursive ? subtree(entityId) : Set.of(entityId)) if (allowed.contains(e)) active.add(e);
        s.activeEntities = active;
    }

    JsonObject profile(Session s) {
        JsonObject p = get("Profile", s.profileId);
        return p == null ? new JsonObject() : p;
    }

    boolean isHelpdesk(Session s) {
        return "helpdesk".equalsIgnoreCase(Json.str(profile(s), "interface"));
    }

    // ---- tickets ------------------------------------------------------------------------------

    /** Ticket_User / Group_Ticket / Supplier_Ticket ids of one actor type (1 requester, 2 assigned, 3 observer). */
    List<Integer> actors(int ticketId, String relation, String field, int type) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject r : where(relation, "tickets_id", ticketId)) {
            if (Json.integer(r, "type", 0) == type) out.add(Json.integer(r, field, 0));
        }
        return out;
    }

    /** Central profiles see every ticket of the active entities; helpdesk ones only tickets they are actor or writer of. */
    boolean canSee(Session s, JsonObject ticket) {
        if (!s.activeEntities.contains(Json.integer(ticket, "entities_id", 0))) return false;
        if (!isHelpdesk(s)) return true;
        int id = ticket.get("id").getAsInt();
        return actors(id, "Ticket_User", "users_id", 1).contains(s.userId)
            || actors(id, "Ticket_User", "users_id", 3).contains(s.userId)
            || Json.integer(ticket, "users_id_recipient", 0) == s.userId;
    }

    /** Records one history line (GLPI's Log table). */
    void log(String itemtype, int itemsId, Session s, int searchOption, String oldValue, String newValue, int linkedAction, String itemtypeLink) {
        insert("Log", Json.obj("itemtype", itemtype, "items_id", itemsId, "itemtype_link", itemtypeLink == null ? "" : itemtypeLink,
            "linked_action", linkedAction, "user_name", s == null ? "" : userLabel(s.userId), "date_mod", now(),
            "id_search_option", searchOption, "old_value", oldValue == null ? "" : oldValue, "new_value", newValue == null ? "" : newValue));
    }
}
