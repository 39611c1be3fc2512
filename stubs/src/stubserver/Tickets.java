/*
 * Imitates the server's ticket write paths on an in-memory Store. Each method checks the session
 * and the target ticket, inserts or edits JSON rows and writes a history entry. Status changes in
 * update, addActorRow, addFollowup, addSolution and addTask go through setStatus, which keeps the
 * solve, close and pending dates in step. create is the exception: it sets the assigned status
 * directly, without a status history entry.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Ticket workflow writes: tickets, actors, followups, solutions, tasks, satisfaction, users. */
final class Tickets {
    private Tickets() {
    }

    /** Positive ids from an int, a numeric string, a comma list or an array of those. */
    static List<Integer> ids(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (Json.isNull(e)) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) out.addAll(ids(x));
            return out;
        }
        for (String part : Json.str(e).split(",")) {
            Integer id = Search.parseInt(part, null);
            if (id != null && id > 0 && !out.contains(id)) out.add(id);
        }
        return out;
    }

    private static String plain(String html) {
        String t = html == null ? "" : html.replaceAll("&lt;[^&]*&gt;", " ").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return t.length() > 70 ? t.substring(0, 70) : t;
    }

    static JsonObject create(Store st, Session s, JsonObject in) {
        int entity = Json.integer(in, "entities_id", s.entityId);
        if (!s.activeEntities.contains(entity)) throw ApiError.badRequest("ERROR_GLPI_ADD", "You don't have permission to perform this action.");
        String name = Json.str(in, "name"), content = Json.str(in, "content");
        if ((name == null || name.isBlank()) && (content == null || content.isBlank())) {
            throw ApiError.badRequest("ERROR_GLPI_ADD", "Mandatory fields are not filled. Please correct: Title, Description");
        }
        if (name == null || name.isBlank()) name = plain(content);
        int status = Json.integer(in, "status", 1);
        if (status < 1 || status > 6) status = 1;
        int urgency = Json.integer(in, "urgency", 3), impact = Json.integer(in, "impact", 3);
        String now = st.now();
        // Priority here is the mean of urgency and impact, rounded and clamped to 1..5. For
        // example, urgency 3 and impact 4 give 3.5, which rounds to 4. The real server instead
        // looks the value up in its configurable urgency-by-impact priority matrix.
        JsonObject t = Json.obj("entities_id", entity, "name", name, "date", now, "closedate", null, "solvedate", null,
            "date_mod", now, "users_id_lastupdater", s.userId, "status", status, "users_id_recipient", s.userId,
            "requesttypes_id", 1, "content", content == null ? "" : content, "urgency", urgency, "impact", impact,
            "priority", Math.max(1, Math.min(5, Math.round((urgency + impact) / 2f))), "itilcategories_id", 0, "type", 1,
            "global_validation", 1, "slas_id_ttr", 0, "slas_id_tto", 0, "time_to_resolve", null, "time_to_own", null,
            "begin_waiting_date", null, "waiting_duration", 0, "close_delay_stat", 0, "solve_delay_stat", 0,
            "takeintoaccount_delay_stat", 0, "actiontime", 0, "is_deleted", 0, "locations_id", 0, "validation_percent", 0,
            "date_creation", now);
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!Store.hidden(e.getKey()) && !e.getKey().equals("id")) t.add(e.getKey(), e.getValue());
        }
        t.addProperty("name", name);
        t.addProperty("entities_id", entity);
        t.addProperty("status", status);
        JsonObject row = st.insert("Ticket", t);
        int id = row.get("id").getAsInt();
        List<Integer> requesters = in.has("_users_id_requester") ? ids(in.get("_users_id_requester")) : List.of(s.userId);
        for (int u : requesters) relate(st, "Ticket_User", "users_id", id, u, 1);
        for (int u : ids(in.get("_users_id_assign"))) relate(st, "Ticket_User", "users_id", id, u, 2);
        for (int u : ids(in.get("_users_id_observer"))) relate(st, "Ticket_User", "users_id", id, u, 3);
        for (int g : ids(in.get("_groups_id_requester"))) relate(st, "Group_Ticket", "groups_id", id, g, 1);
        for (int g : ids(in.get("_groups_id_assign"))) relate(st, "Group_Ticket", "groups_id", id, g, 2);
        for (int g : ids(in.get("_groups_id_observer"))) relate(st, "Group_Ticket", "groups_id", id, g, 3);
        for (int p : ids(in.get("_suppliers_id_assign"))) relate(st, "Supplier_Ticket", "suppliers_id", id, p, 2);
        if (status == 1 && hasAssigned(st, id)) row.addProperty("status", 2);
        st.log("Ticket", id, s, 0, "", "", 20, "");
        return row;
    }

    private static JsonObject relate(Store st, String relation, String field, int ticketId, int targetId, int type) {
        JsonObject r = Json.obj("tickets_id", ticketId, field, targetId, "type", type);
        if (!relation.equals("Group_Ticket")) {
            r.addProperty("use_notification", 1);
            r.addProperty("alternative_email", "");
        }
        return st.insert(relation, r);
    }

    static boolean hasAssigned(Store st, int ticketId) {
        return !st.actors(ticketId, "Ticket_User", "users_id", 2).isEmpty()
            || !st.actors(ticketId, "Group_Ticket", "groups_id", 2).isEmpty()
            || !st.actors(ticketId, "Supplier_Ticket", "suppliers_id", 2).isEmpty();
    }

    /** The ticket a sub-item is written to: 400 if it does not exist, 401 if the session cannot see it. */
    private static JsonObject ticket(Store st, Session s, int id) {
        JsonObject t = st.get("Ticket", id);
        if (t == null) throw ApiError.badRequest("ERROR_GLPI_ADD", "Item not found: Ticket " + id);
        if (!st.canSee(s, t)) throw ApiError.right();
        return t;
    }

    private static void touch(Store st, Session s, JsonObject t) {
        t.addProperty("date_mod", st.now());
        t.addProperty("users_id_lastupdater", s.userId);
    }

    /** Ticket update (PUT Ticket/{id}): any field; status changes move the dates; history is logged. */
    static void update(Store st, Session s, JsonObject t, JsonObject in) {
        if (st.isHelpdesk(s)) throw ApiError.right();
        int id = t.get("id").getAsInt();
        int oldStatus = Json.integer(t, "status", 1);
        if (in.has("status")) {
            int ns = Json.integer(in, "status", 0);
            if (ns < 1 || ns > 6) throw ApiError.badRequest("ERROR_GLPI_UPDATE", "Invalid status " + Json.str(in, "status"));
        }
        Map<String, Integer> tracked = Api.tracked();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String k = e.getKey();
            if (k.equals("id") || Store.hidden(k)) continue;
            JsonElement old = t.get(k);
            if (Objects.equals(Json.str(old), Json.str(e.getValue()))) continue;
            t.add(k, e.getValue());
            if (tracked.containsKey(k) && !k.equals("status")) {
                String target = Store.fkTarget(k, t);
                String ov = target != null ? st.displayName(target, Json.integer(old, 0)) : Json.str(old);
                String nv = target != null ? st.displayName(target, Json.integer(e.getValue(), 0)) : Json.str(e.getValue());
                st.log("Ticket", id, s, tracked.get(k), ov, nv, 0, "");
            }
        }
        for (int u : ids(in.get("_users_id_assign"))) addActorRow(st, s, t, "Ticket_User", "users_id", u, 2);
        for (int g : ids(in.get("_groups_id_assign"))) addActorRow(st, s, t, "Group_Ticket", "groups_id", g, 2);
        int newStatus = Json.integer(t, "status", oldStatus);
        if (newStatus != oldStatus) setStatus(st, s, t, oldStatus, newStatus);
        touch(st, s, t);
    }

    /** Applies a status change: solve/close dates, pending time, the satisfaction survey on close, history. */
    static void setStatus(Store st, Session s, JsonObject t, int from, int to) {
        String now = st.now();
        int id = t.get("id").getAsInt();
        t.addProperty("status", to);
        if (to == 5 && Json.isNull(t.get("solvedate"))) t.addProperty("solvedate", now);
        if (to == 6) {
            t.addProperty("closedate", now);
            if (Json.isNull(t.get("solvedate"))) t.addProperty("solvedate", now);
            if (st.where("TicketSatisfaction", "tickets_id", id).isEmpty()) {
                st.insert("TicketSatisfaction", Json.obj("tickets_id", id, "type", 1, "date_begin", now, "date_answered", null,
                    "satisfaction", null, "comment", null));
            }
        }
        if (to < 5) {
            t.add("solvedate", Json.of(null));
            t.add("closedate", Json.of(null));
        }
        if (to == 4) t.addProperty("begin_waiting_date", now);
        if (from == 4 && to != 4 && !Json.isNull(t.get("begin_waiting_date"))) {
            long waited = java.time.Duration.between(LocalDateTime.parse(Json.str(t, "begin_waiting_date"), Store.DATETIME), LocalDateTime.now()).getSeconds();
            t.addProperty("waiting_duration", Json.integer(t, "waiting_duration", 0) + waited);
            t.add("begin_waiting_date", Json.of(null));
        }
        st.log("Ticket", id, s, 12, Api.statusName(from), Api.statusName(to), 0, "");
    }

    static JsonObject addActor(Store st, Session s, String relation, String field, JsonObject in) {
        JsonObject t = ticket(st, s, Json.integer(in, "tickets_id", 0));
        if (st.isHelpdesk(s)) throw ApiError.right();
        int target = Json.integer(in, field, 0);
        return addActorRow(st, s, t, relation, field, target, Json.integer(in, "type", 1));
    }

    private static JsonObject addActorRow(Store st, Session s, JsonObject t, String relation, String field, int target, int type) {
        String targetType = Store.fkTarget(field, new JsonObject());
        if (target <= 0 || st.get(targetType, target) == null) throw ApiError.badRequest("ERROR_GLPI_ADD", "Item not found: " + targetType + " " + target);
        if (type < 1 || type > 3) throw ApiError.badRequest("ERROR_GLPI_ADD", "Invalid actor type " + type);
        int id = t.get("id").getAsInt();
        if (st.actors(id, relation, field, type).contains(target)) throw ApiError.badRequest("ERROR_GLPI_ADD", "Duplicate entry: this actor is already linked to the ticket");
        JsonObject row = relate(st, relation, field, id, target, type);
        if (type == 2 && Json.integer(t, "status", 1) == 1) setStatus(st, s, t, 1, 2);
        st.log("Ticket", id, s, 0, "", st.displayName(targetType, target), 15, targetType);
        touch(st, s, t);
        return row;
    }

    private static boolean isRequester(Store st, Session s, JsonObject t) {
        return st.actors(t.get("id").getAsInt(), "Ticket_User", "users_id", 1).contains(s.userId);
    }

    private static JsonObject pendingSolution(Store st, int ticketId) {
        JsonObject last = null;
        for (JsonObject sol : st.linked("ITILSolution", "Ticket", ticketId)) if (Json.integer(sol, "status", 0) == 2) last = sol;
        return last;
    }

    /**
     * A followup (POST ITILFollowup, or the legacy TicketFollowup). On a solved ticket add_close
     * approves the solution and closes it, add_reopen refuses it and reopens; a requester's followup
     * on a pending ticket puts it back to processing.
     */
    static JsonObject addFollowup(Store st, Session s, JsonObject in) {
        String itemtype = in.has("itemtype") ? Json.str(in, "itemtype") : "Ticket";
        int ticketId = in.has("items_id") ? Json.integer(in, "items_id", 0) : Json.integer(in, "tickets_id", 0);
        if (!"Ticket".equalsIgnoreCase(itemtype)) throw ApiError.badRequest("ERROR_GLPI_ADD", "Only followups of tickets are served");
        JsonObject t = ticket(st, s, ticketId);
        int status = Json.integer(t, "status", 1);
        boolean close = Json.integer(in, "add_close", 0) == 1, reopen = Json.integer(in, "add_reopen", 0) == 1;
        if (status == 6) throw ApiError.badRequest("ERROR_GLPI_ADD", "You can't add a followup to a closed ticket");
        String content = Json.str(in, "content");
        if ((content == null || content.isBlank()) && !close && !reopen) {
            throw ApiError.badRequest("ERROR_GLPI_ADD", "Mandatory fields are not filled. Please correct: Description");
        }
        String now = st.now();
        JsonObject row = st.insert("ITILFollowup", Json.obj("itemtype", "Ticket", "items_id", ticketId, "date", now,
            "users_id", s.userId, "users_id_editor", 0, "content", content == null ? "" : content,
            "is_private", Json.integer(in, "is_private", 0), "requesttypes_id", Json.integer(in, "requesttypes_id", 1),
            "date_mod", now, "date_creation", now, "timeline_position", isRequester(st, s, t) ? 1 : 4,
            "sourceitems_id", 0, "sourceof_items_id", 0));
        st.log("Ticket", ticketId, s, 0, "", "ITILFollowup (" + row.get("id").getAsInt() + ")", 17, "ITILFollowup");
        if (status == 5 && (close || reopen)) {
            JsonObject sol = pendingSolution(st, ticketId);
            if (sol != null) {
                sol.addProperty("status", close ? 3 : 4);
                sol.addProperty("users_id_approval", s.userId);
                sol.addProperty("date_approval", now);
                sol.addProperty("date_mod", now);
            }
            setStatus(st, s, t, 5, close ? 6 : hasAssigned(st, ticketId) ? 2 : 1);
        } else if (status == 4 && isRequester(st, s, t)) {
            setStatus(st, s, t, 4, hasAssigned(st, ticketId) ? 2 : 1);
        }
        touch(st, s, t);
        return row;
    }

    /** A solution (POST ITILSolution): waits for approval and solves the ticket. */
    static JsonObject addSolution(Store st, Session s, JsonObject in) {
        int ticketId = in.has("items_id") ? Json.integer(in, "items_id", 0) : Json.integer(in, "tickets_id", 0);
        JsonObject t = ticket(st, s, ticketId);
        if (st.isHelpdesk(s)) throw ApiError.right();
        int status = Json.integer(t, "status", 1);
        if (status == 6) throw ApiError.badRequest("ERROR_GLPI_ADD", "The ticket is closed");
        if (pendingSolution(st, ticketId) != null) throw ApiError.badRequest("ERROR_GLPI_ADD", "A solution is already waiting for approval");
        String now = st.now();
        JsonObject u = st.get("User", s.userId);
        JsonObject row = st.insert("ITILSolution", Json.obj("itemtype", "Ticket", "items_id", ticketId,
            "solutiontypes_id", Math.max(0, Json.integer(in, "solutiontypes_id", 0)), "solutiontype_name", null,
            "content", Json.str(in, "content") == null ? "" : Json.str(in, "content"), "date_creation", now, "date_mod", now,
            "date_approval", null, "users_id", s.userId, "user_name", u == null ? null : Json.str(u, "name"),
            "users_id_editor", 0, "users_id_approval", 0, "user_name_approval", null, "status", 2, "itilfollowups_id", null));
        st.log("Ticket", ticketId, s, 0, "", "ITILSolution (" + row.get("id").getAsInt() + ")", 17, "ITILSolution");
        if (status != 5) setStatus(st, s, t, status, 5);
        touch(st, s, t);
        return row;
    }

    /** A task (POST TicketTask); a template fills what the input leaves out. */
    static JsonObject addTask(Store st, Session s, JsonObject in) {
        int ticketId = Json.integer(in, "tickets_id", 0);
        JsonObject t = ticket(st, s, ticketId);
        if (st.isHelpdesk(s)) throw ApiError.right();
        if (Json.integer(t, "status", 1) == 6) throw ApiError.badRequest("ERROR_GLPI_ADD", "The ticket is closed");
        JsonObject tpl = st.get("TaskTemplate", Json.integer(in, "tasktemplates_id", 0));
        JsonObject d = tpl == null ? new JsonObject() : tpl;
        String content = Json.str(in, "content");
        if (content == null || content.isBlank()) content = Json.str(d, "content");
        if (content == null || content.isBlank()) throw ApiError.badRequest("ERROR_GLPI_ADD", "Mandatory fields are not filled. Please correct: Description");
        int actiontime = Json.integer(in, "actiontime", Json.integer(d, "actiontime", 0));
        String begin = Json.str(in, "begin"), end = Json.str(in, "end");
        if (begin != null && end == null) end = LocalDateTime.parse(begin, Store.DATETIME).plusSeconds(Math.max(actiontime, 3600)).format(Store.DATETIME);
        String now = st.now();
        JsonObject row = st.insert("TicketTask", Json.obj("uuid", UUID.randomUUID().toString(), "tickets_id", ticketId,
            "taskcategories_id", Math.max(0, Json.integer(in, "taskcategories_id", Json.integer(d, "taskcategories_id", 0))),
            "date", now, "users_id", s.userId, "users_id_editor", 0, "content", content,
            "is_private", Json.integer(in, "is_private", Json.integer(d, "is_private", 0)), "actiontime", actiontime,
            "begin", begin, "end", end, "state", Json.integer(in, "state", Json.integer(d, "state", 1)),
            "users_id_tech", Json.integer(in, "users_id_tech", Json.integer(d, "users_id_tech", s.userId)),
            "groups_id_tech", Json.integer(in, "groups_id_tech", 0), "date_mod", now, "date_creation", now,
            "tasktemplates_id", tpl == null ? 0 : tpl.get("id").getAsInt(), "timeline_position", 1, "sourceitems_id", 0));
        st.log("Ticket", ticketId, s, 0, "", "TicketTask (" + row.get("id").getAsInt() + ")", 17, "TicketTask");
        int status = Json.integer(t, "status", 1);
        if (begin != null && (status == 1 || status == 2)) setStatus(st, s, t, status, 3);
        sumActiontime(st, t);
        touch(st, s, t);
        return row;
    }

    /** PUT TicketTask/{id}. */
    static void updateTask(Store st, Session s, JsonObject task, JsonObject in) {
        if (st.isHelpdesk(s)) throw ApiError.right();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("id") && !Store.hidden(e.getKey())) task.add(e.getKey(), e.getValue());
        }
        task.addProperty("users_id_editor", s.userId);
        task.addProperty("date_mod", st.now());
        JsonObject t = st.get("Ticket", Json.integer(task, "tickets_id", 0));
        if (t != null) {
            st.log("Ticket", t.get("id").getAsInt(), s, 0, "", "TicketTask (" + task.get("id").getAsInt() + ")", 18, "TicketTask");
            sumActiontime(st, t);
            touch(st, s, t);
        }
    }

    static void sumActiontime(Store st, JsonObject t) {
        int sum = 0;
        for (JsonObject task : st.where("TicketTask", "tickets_id", t.get("id").getAsInt())) sum += Json.integer(task, "actiontime", 0);
        t.addProperty("actiontime", sum);
    }

    /** PUT TicketSatisfaction/{id}: satisfaction 0..5 (decimals rounded) and comment; date_answered is set. */
    static void answerSatisfaction(Store st, Session s, JsonObject sat, JsonObject in) {
        if (in.has("satisfaction")) {
            int v = Json.integer(in, "satisfaction", -1);
            if (v < 0 || v > 5) throw ApiError.badRequest("ERROR_GLPI_UPDATE", "satisfaction must be between 0 and 5");
            sat.addProperty("satisfaction", v);
        }
        if (in.has("comment")) sat.add("comment", in.get("comment"));
        sat.addProperty("date_answered", st.now());
    }

    /** POST User: login must be unique; emails from _useremails, a right from _entities_id/_is_recursive. */
    static JsonObject addUser(Store st, Session s, JsonObject in) {
        if (st.isHelpdesk(s)) throw ApiError.right();
        String login = Json.str(in, "name");
        if (login == null || login.isBlank()) throw ApiError.badRequest("ERROR_GLPI_ADD", "Mandatory fields are not filled. Please correct: Login");
        if (st.userByLogin(login) != null) throw ApiError.badRequest("ERROR_GLPI_ADD", "Unable to add. The user already exists.");
        int entity = Json.integer(in, "_entities_id", Json.integer(in, "entities_id", s.entityId));
        if (st.get("Entity", entity) == null) entity = 0;
        int profile = Json.integer(st.config, "default_profiles_id", 1);
        String now = st.now();
        JsonObject u = Json.obj("name", login, "realname", Json.str(in, "realname"), "firstname", Json.str(in, "firstname"),
            "phone", Json.str(in, "phone"), "phone2", Json.str(in, "phone2"), "mobile", Json.str(in, "mobile"), "picture", null,
            "is_active", 1, "entities_id", entity, "profiles_id", profile, "usercategories_id", Json.integer(in, "usercategories_id", 0),
            "last_login", null, "date_mod", now, "date_creation", now, "_password", Json.str(in, "password") == null ? "" : Json.str(in, "password"));
        JsonObject row = st.insert("User", u);
        int id = row.get("id").getAsInt();
        JsonElement emails = in.get("_useremails");
        int def = Json.integer(in, "_default_email", 0);
        if (emails != null && emails.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : emails.getAsJsonObject().entrySet()) {
                st.insert("UserEmail", Json.obj("users_id", id, "is_default", String.valueOf(def).equals(e.getKey()) ? 1 : 0, "is_dynamic", 0, "email", Json.str(e.getValue())));
            }
        } else if (emails != null && emails.isJsonArray()) {
            JsonArray a = emails.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) st.insert("UserEmail", Json.obj("users_id", id, "is_default", i == def ? 1 : 0, "is_dynamic", 0, "email", Json.str(a.get(i))));
        }
        st.insert("Profile_User", Json.obj("users_id", id, "profiles_id", profile, "entities_id", entity,
            "is_recursive", Json.integer(in, "_is_recursive", 0), "is_dynamic", 0, "is_default_profile", 1));
        return row;
    }
}
