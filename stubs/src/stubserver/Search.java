/*
 * Answers GLPI-style search requests in memory over the store's rows. run keeps the rows that pass
 * the deletion flag, the entity or ticket visibility check and the criteria tree, then sorts them
 * by one option, cuts the requested range and renders the chosen columns. Each option's values
 * function reads a row and its show function renders each value. The option tables map GLPI option
 * ids to these functions.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * GLPI's search engine (GET search/{itemtype}) over the store: criteria with link/field/searchtype/
 * value (nested criteria groups too; AND binds tighter than OR, as in GLPI's SQL), forcedisplay,
 * sort/order, range. Rows are keyed by search option id as a string, or with uid_cols by the
 * option's uid as GLPI builds it ("Ticket.name", "Ticket.Entity.completename").
 */
final class Search {
    /** One search option: how to read its values from a row and how to show one value. */
    static final class Opt {
        final int id;
        final String name;
        final String field;
        final String datatype;
        /** Itemtype whose tree "under"/"notunder" walk, or null. */
        final String tree;
        final Function<JsonObject, List<Object>> values;
        final Function<Object, Object> show;
        /** The uid less its leading itemtype: [link field.][join itemtype.][item type.]column. */
        String uid;

        Opt(int id, String name, String field, String datatype, String tree, Function<JsonObject, List<Object>> values, Function<Object, Object> show) {
            this.id = id;
            this.name = name;
            this.field = field;
            this.datatype = datatype;
            this.tree = tree;
            this.values = values;
            this.show = show;
            this.uid = field;
        }

        Opt uid(String uid) {
            this.uid = uid;
            return this;
        }
    }

    private final Store st;

    Search(Store st) {
        this.st = st;
    }

    // ---- option tables ------------------------------------------------------------------------

    private static List<Object> one(Object v) {
        List<Object> l = new ArrayList<>();
        if (v != null) l.add(v);
        return l;
    }

    private Opt num(int id, String name, String field) {
        return new Opt(id, name, field, "number", null, r -> one(r.has(field) && !Json.isNull(r.get(field)) ? Json.integer(r.get(field), 0) : null), v -> v);
    }

    private Opt text(int id, String name, String field, String datatype) {
        return new Opt(id, name, field, datatype, null, r -> one(Json.str(r, field)), v -> v);
    }

    private Opt ref(int id, String name, String field, String itemtype) {
        String tree = itemtype.equals("Entity") || st.rows(itemtype).stream().anyMatch(x -> x.has("completename")) ? itemtype : null;
        return new Opt(id, name, field, "dropdown", tree, r -> one(Json.integer(r, field, 0)), v -> st.displayName(itemtype, (Integer) v))
            .uid((field.equals(Store.fkOf(itemtype)) ? "" : field + ".") + itemtype + (tree != null ? ".completename" : ".name"));
    }

    /** Ticket actors: users by login, groups by complete name, suppliers by name. */
    private Opt actor(int id, String name, String relation, String relField, int type, String itemtype) {
        Function<Object, Object> show = itemtype.equals("User")
            ? v -> { JsonObject u = st.get("User", (Integer) v); return u == null ? "" : Json.str(u, "name"); }
            : v -> st.displayName(itemtype, (Integer) v);
        return new Opt(id, name, relField, "dropdown", itemtype.equals("Group") ? "Group" : null,
            r -> new ArrayList<>(st.actors(r.get("id").getAsInt(), relation, relField, type)), show)
            .uid(relation + "." + itemtype + (itemtype.equals("Group") ? ".completename" : ".name"));
    }

    private Opt validation(int id, String name, String field, boolean user) {
        return new Opt(id, name, field, user ? "dropdown" : "number", null, r -> {
            List<Object> l = new ArrayList<>();
            for (JsonObject v : st.where("TicketValidation", "tickets_id", r.get("id").getAsInt())) l.add(Json.integer(v, field, 0));
            return l;
        }, user ? v -> { JsonObject u = st.get("User", (Integer) v); return u == null ? "" : Json.str(u, "name"); } : v -> v)
            .uid(!user ? "TicketValidation." + field : (field.equals("users_id") ? "" : field + ".") + "TicketValidation.User.name");
    }

    /** GLPI's standard Ticket search options (the ids the app and GLPI use). */
    Map<Integer, Opt> ticketOptions() {
        // Only a subset of GLPI's Ticket search options is defined here, while GLPI itself offers
        // many more option ids for tickets.
        Map<Integer, Opt> m = new LinkedHashMap<>();
        for (Opt o : List.of(
            text(1, "Title", "name", "itemlink"), num(2, "ID", "id"), num(3, "Priority", "priority"),
            actor(4, "Requester", "Ticket_User", "users_id", 1, "User"),
            actor(5, "Technician", "Ticket_User", "users_id", 2, "User"),
            actor(6, "Assigned to a supplier", "Supplier_Ticket", "suppliers_id", 2, "Supplier"),
            ref(7, "Category", "itilcategories_id", "ITILCategory"),
            actor(8, "Technician group", "Group_Ticket", "groups_id", 2, "Group"),
            ref(9, "Request source", "requesttypes_id", "RequestType"),
            num(10, "Urgency", "urgency"), num(11, "Impact", "impact"), num(12, "Status", "status"),
            num(14, "Type", "type"), text(15, "Opening date", "date", "datetime"),
            text(16, "Closing date", "closedate", "datetime"), text(17, "Resolution date", "solvedate", "datetime"),
            text(18, "Time to resolve", "time_to_resolve", "datetime"), text(19, "Last update", "date_mod", "datetime"),
            text(21, "Description", "content", "text"), ref(22, "Writer", "users_id_recipient", "User"),
            num(45, "Total duration", "actiontime"), num(52, "Approval", "global_validation"),
            validation(55, "Approval status", "status", false), validation(58, "Approval requester", "users_id", true),
            validation(59, "Approver", "users_id_validate", true), ref(64, "Last edit by", "users_id_lastupdater", "User"),
            actor(65, "Watcher group", "Group_Ticket", "groups_id", 3, "Group"),
            actor(66, "Watcher", "Ticket_User", "users_id", 3, "User"),
            actor(71, "Requester group", "Group_Ticket", "groups_id", 1, "Group"),
            ref(80, "Entity", "entities_id", "Entity"), ref(83, "Location", "locations_id", "Location"),
            text(121, "Creation date", "date_creation", "datetime"))) {
            m.put(o.id, o);
        }
        // Users are shown by login; the Writer and Last-edit options as well.
        m.put(22, actorLike(m.get(22)));
        m.put(64, actorLike(m.get(64)));
        return m;
    }

    private Opt actorLike(Opt o) {
        return new Opt(o.id, o.name, o.field, o.datatype, null, o.values,
            v -> { JsonObject u = st.get("User", (Integer) v); return u == null ? "" : Json.str(u, "name"); }).uid(o.uid);
    }

    /** Options of other itemtypes: the common ones GLPI gives every item plus a few per type. */
    Map<Integer, Opt> genericOptions(String type) {
        // Other itemtypes get a small common set plus a few options per type, far fewer than GLPI
        // defines for those itemtypes.
        Map<Integer, Opt> m = new LinkedHashMap<>();
        boolean tree = st.rows(type).stream().anyMatch(x -> x.has("completename"));
        m.put(1, text(1, "Name", tree ? "completename" : "name", "itemlink"));
        m.put(2, num(2, "ID", "id"));
        if (tree) {
            m.put(14, text(14, "Name", "name", "string"));
            String parent = Store.fkOf(type);
            if (parent != null) m.put(13, ref(13, "As child of", parent, type).uid("completename"));
        }
        m.put(16, text(16, "Comments", "comment", "text"));
        m.put(19, text(19, "Last update", "date_mod", "datetime"));
        m.put(121, text(121, "Creation date", "date_creation", "datetime"));
        m.put(80, ref(80, "Entity", "entities_id", "Entity"));
        m.put(86, num(86, "Child entities", "is_recursive"));
        switch (type) {
            case "ITILCategory":
                m.put(3, num(3, "Visible in the simplified interface", "is_helpdeskvisible"));
                m.put(74, num(74, "Visible for an incident", "is_incident"));
                m.put(75, num(75, "Visible for a request", "is_request"));
                m.put(76, num(76, "Visible for a problem", "is_problem"));
                m.put(85, num(85, "Visible for a change", "is_change"));
                m.put(70, ref(70, "Technician in charge", "users_id", "User"));
                m.put(71, ref(71, "Group in charge", "groups_id", "Group"));
                break;
            case "TaskCategory":
                m.put(3, num(3, "Visible in the simplified interface", "is_helpdeskvisible"));
                m.put(8, num(8, "Active", "is_active"));
                break;
            case "Location":
                m.put(20, text(20, "Latitude", "latitude", "string"));
                m.put(21, text(21, "Longitude", "longitude", "string"));
                break;
            case "User":
                m.put(1, text(1, "Login", "name", "itemlink"));
                m.put(34, text(34, "Last name", "realname", "string"));
                m.put(9, text(9, "First name", "firstname", "string"));
                m.put(8, num(8, "Active", "is_active"));
                m.put(6, text(6, "Phone", "phone", "string"));
                m.put(11, text(11, "Mobile phone", "mobile", "string"));
                break;
            default:
        }
        return m;
    }

    Map<Integer, Opt> options(String type) {
        return type.equals("Ticket") ? ticketOptions() : genericOptions(type);
    }

    /** listSearchOptions/{itemtype}. */
    JsonObject describe(String type) {
        JsonObject out = new JsonObject();
        out.addProperty("common", "Characteristics");
        String table = "glpi_" + (Store.fkOf(type) == null ? type.toLowerCase() + "s" : Store.fkOf(type).replace("_id", ""));
        for (Opt o : options(type).values()) {
            JsonArray types = new JsonArray();
            for (String t : o.tree != null ? List.of("contains", "notcontains", "equals", "notequals", "under", "notunder")
                : o.datatype.equals("datetime") || o.datatype.equals("number") ? List.of("contains", "notcontains", "equals", "notequals", "lessthan", "morethan")
                : List.of("contains", "notcontains", "equals", "notequals")) types.add(t);
            // Every option is reported as searchable and displayable, with the table of the
            // searched itemtype. GLPI instead gives each option the table its field lives in (for
            // example the users table for a requester) and per-option flags.
            out.add(String.valueOf(o.id), Json.obj("name", o.name, "table", table, "field", o.field, "datatype", o.datatype,
                "nosearch", false, "nodisplay", false, "available_searchtypes", types, "uid", type + "." + o.uid));
        }
        return out;
    }

    // ---- evaluation ---------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> ordered(Map<String, Object> tree) {
        List<Map.Entry<String, Object>> es = new ArrayList<>(tree.entrySet());
        es.sort(Comparator.comparingInt(e -> { try { return Integer.parseInt(e.getKey()); } catch (NumberFormatException x) { return Integer.MAX_VALUE; } }));
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : es) if (e.getValue() instanceof Map) out.add((Map<String, Object>) e.getValue());
        return out;
    }

    /** Criteria left to right; "AND" chains bind tighter than "OR", "NOT" negates the criterion it links. */
    @SuppressWarnings("unchecked")
    private boolean matches(List<Map<String, Object>> criteria, JsonObject row, Map<Integer, Opt> opts, Session s) {
        boolean result = false;
        Boolean chain = null;
        for (Map<String, Object> c : criteria) {
            String link = String.valueOf(c.getOrDefault("link", "AND")).toUpperCase();
            boolean v;
            if (c.get("criteria") instanceof Map) {
                v = matches(ordered((Map<String, Object>) c.get("criteria")), row, opts, s);
            } else {
                Opt o = opts.get(parseInt(String.valueOf(c.get("field")), Integer.MIN_VALUE));
                if (o == null) continue; // unknown fields are ignored, as GLPI does
                v = test(o, row, String.valueOf(c.getOrDefault("searchtype", "contains")), String.valueOf(c.getOrDefault("value", "")), s);
            }
            if (link.contains("NOT")) v = !v;
            if (chain == null) chain = v;
            else if (link.startsWith("OR")) {
                result |= chain;
                chain = v;
            } else chain = chain && v;
        }
        return chain == null || result || chain;
    }

    private boolean test(Opt o, JsonObject row, String searchtype, String value, Session s) {
        List<Object> raw = o.values.apply(row);
        switch (searchtype.toLowerCase()) {
            case "equals": return equals(o, raw, value, s);
            case "notequals": return !equals(o, raw, value, s);
            case "contains": return contains(o, raw, value);
            case "notcontains": return !contains(o, raw, value);
            case "lessthan": return compareAny(o, raw, value) < 0;
            case "morethan": return compareAny(o, raw, value) > 0;
            case "under": return under(o, raw, value);
            case "notunder": return !under(o, raw, value);
            case "empty": return raw.isEmpty() || raw.stream().allMatch(x -> x == null || x.equals(0) || x.toString().isEmpty());
            default: return true;
        }
    }

    private boolean equals(Opt o, List<Object> raw, String value, Session s) {
        String v = value.trim();
        if (o.id == 12 && o.field.equals("status")) {
            int status = raw.isEmpty() ? 0 : (Integer) raw.get(0);
            switch (v.toLowerCase()) {
                case "all": return true;
                case "notold": return status >= 1 && status <= 4;
                case "notclosed": return status != 6;
                case "old": return status == 5 || status == 6;
                case "process": return status == 2 || status == 3;
                case "new": return status == 1;
                case "waiting": return status == 4;
                default:
            }
        }
        if (v.equalsIgnoreCase("myself") && s != null) v = String.valueOf(s.userId);
        Integer n = parseInt(v, null);
        for (Object r : raw) {
            if (n != null && r instanceof Integer && r.equals(n)) return true;
            Object shown = o.show.apply(r);
            if (shown != null && shown.toString().equalsIgnoreCase(v)) return true;
            if (o.datatype.equals("datetime") && shown != null && !v.isEmpty() && shown.toString().startsWith(v)) return true;
        }
        return false;
    }

    private boolean contains(Opt o, List<Object> raw, String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("NULL")) return raw.isEmpty() || raw.stream().allMatch(x -> x == null || x.equals(0) || x.toString().isEmpty());
        if (v.isEmpty()) return true;
        boolean start = v.startsWith("^"), end = v.endsWith("$") && v.length() > 1;
        String needle = v.substring(start ? 1 : 0, end ? v.length() - 1 : v.length()).toLowerCase();
        for (Object r : raw) {
            Object shown = o.show.apply(r);
            if (shown == null) continue;
            String hay = shown.toString().toLowerCase();
            if (start && end ? hay.equals(needle) : start ? hay.startsWith(needle) : end ? hay.endsWith(needle) : hay.contains(needle)) return true;
        }
        return false;
    }

    /** Compares the row's values with the criterion value: >0 if any value is greater, <0 if any is smaller. */
    private int compareAny(Opt o, List<Object> raw, String value) {
        String v = value.trim();
        boolean anyLess = false, anyMore = false;
        for (Object r : raw) {
            Object shown = o.datatype.equals("number") ? r : o.show.apply(r);
            if (shown == null) continue;
            int c;
            if (shown instanceof Integer && parseInt(v, null) != null) c = Integer.compare((Integer) shown, parseInt(v, 0));
            else c = shown.toString().compareTo(normalizeDate(v));
            if (c < 0) anyLess = true;
            if (c > 0) anyMore = true;
        }
        return anyMore && anyLess ? 0 : anyMore ? 1 : anyLess ? -1 : 0;
    }

    private String normalizeDate(String v) {
        if (v.equalsIgnoreCase("NOW")) return st.now();
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) return v + " 00:00:00";
        if (v.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) return v + ":00";
        return v;
    }

    private boolean under(Opt o, List<Object> raw, String value) {
        Integer root = parseInt(value.trim(), null);
        if (o.tree == null || root == null) return false;
        Set<Integer> sub = st.subtree(o.tree, root);
        for (Object r : raw) if (r instanceof Integer && sub.contains(r)) return true;
        return false;
    }

    static Integer parseInt(String s, Integer def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private JsonElement show(Opt o, JsonObject row) {
        List<Object> raw = o.values.apply(row);
        List<Object> shown = new ArrayList<>();
        for (Object r : raw) shown.add(o.show.apply(r));
        if (shown.isEmpty()) return Json.of(null);
        if (shown.size() == 1) return Json.of(shown.get(0));
        JsonArray a = new JsonArray();
        for (Object x : shown) a.add(Json.of(x));
        return a;
    }

    // ---- the endpoint -------------------------------------------------------------------------

    Res run(Req req, Session s, String type) {
        Map<Integer, Opt> opts = options(type);
        int deleted = Search.parseInt(req.q("is_deleted", "0"), 0);
        List<Map<String, Object>> criteria = ordered(req.tree("criteria"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : st.rows(type)) {
            if (row.has("is_deleted") && Json.integer(row, "is_deleted", 0) != deleted) continue;
            if (type.equals("Ticket") ? !st.canSee(s, row) : !st.inEntities(s, row)) continue;
            if (type.equals("ITILCategory") && st.isHelpdesk(s) && Json.integer(row, "is_helpdeskvisible", 1) == 0) continue;
            if (matches(criteria, row, opts, s)) found.add(row);
        }

        int sort = parseInt(req.q("sort", "1"), 1);
        String order = "DESC".equalsIgnoreCase(req.q("order")) ? "DESC" : "ASC";
        Opt sortOpt = opts.getOrDefault(sort, opts.get(1));
        Comparator<JsonObject> cmp = Comparator.comparing(r -> sortKey(sortOpt, r), Search::compareKeys);
        cmp = cmp.thenComparingInt(r -> r.get("id").getAsInt());
        if (order.equals("DESC")) cmp = cmp.reversed();
        found.sort(cmp);

        int total = found.size();
        int[] range = range(req.q("range"), 0, 49);
        if (range[0] > total || (total > 0 && range[0] == total)) {
            throw ApiError.badRequest("ERROR_RANGE_EXCEED_TOTAL", "Provided range exceed total count of data");
        }
        int end = Math.min(range[1], total - 1);

        // GLPI takes the default columns from the display preferences stored for the itemtype,
        // while this stub always starts from these fixed lists.
        Set<Integer> columns = new LinkedHashSet<>(type.equals("Ticket") ? List.of(1, 2, 80, 12, 19, 15, 3, 4, 5, 7) : List.of(1, 2, 80));
        for (Object f : req.tree("forcedisplay").values()) {
            Integer id = parseInt(String.valueOf(f), null);
            if (id != null) columns.add(id);
        }
        for (Map<String, Object> c : criteria) {
            Integer id = parseInt(String.valueOf(c.get("field")), null);
            if (id != null && opts.containsKey(id)) columns.add(id);
        }
        boolean indexed = req.flag("withindexes"), uids = req.flag("uid_cols");
        JsonArray data = new JsonArray();
        JsonObject dataById = new JsonObject();
        for (int i = range[0]; i <= end; i++) {
            JsonObject row = found.get(i);
            JsonObject line = new JsonObject();
            // Requested ids without a defined option are kept with a null value so the key set is predictable.
            for (int col : columns) {
                Opt o = opts.get(col);
                line.add(uids && o != null ? type + "." + o.uid : String.valueOf(col), o != null ? show(o, row) : Json.of(null));
            }
            if (indexed) dataById.add(row.get("id").getAsString(), line);
            else data.add(line);
        }
        int count = total == 0 ? 0 : end - range[0] + 1;
        String contentRange = range[0] + "-" + (range[0] + count - 1) + "/" + total;
        JsonObject out = Json.obj("totalcount", total, "count", count, "sort", sortOpt.id, "order", order,
            "data", indexed ? dataById : data, "content-range", contentRange);
        return Res.json(count < total ? 206 : 200, out)
            .header("Content-Range", contentRange).header("Accept-Range", type + " 1000");
    }

    private static Comparable<?> sortKey(Opt o, JsonObject row) {
        List<Object> raw = o.values.apply(row);
        if (raw.isEmpty()) return null;
        Object v = o.datatype.equals("number") ? raw.get(0) : o.show.apply(raw.get(0));
        return v instanceof Integer ? (Integer) v : v == null ? null : v.toString().toLowerCase();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareKeys(Comparable a, Comparable b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a.getClass() != b.getClass()) return a.toString().compareTo(b.toString());
        return a.compareTo(b);
    }

    /** "a-b" (inclusive) or the defaults. */
    static int[] range(String text, int defStart, int defEnd) {
        if (text != null) {
            String[] p = text.trim().split("-");
            if (p.length == 2) {
                Integer a = parseInt(p[0], null), b = parseInt(p[1], null);
                if (a != null && b != null && a >= 0 && b >= a) return new int[]{a, b};
            }
        }
        return new int[]{defStart, defEnd};
    }
}
