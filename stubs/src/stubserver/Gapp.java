/*
 * Serves the non-core and plug-in REST routes from the in-memory Store. Each handler first
 * resolves the caller's session, except the e-mail login, which creates one; the plug-in routes
 * also require the matching Plugin rows to have state 1. Handlers then read rows or change them in
 * place, and return a JSON Res or throw an ApiError. Start, pause, stop and trip calls also record
 * the user's last position in the Store's lastLocation map.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The non-core API ({@code /apirest.gapp.php/...}) and the gappextended plug-in API
 * ({@code /plugins/gappextended/apirest.php/...}: actualtime, credit, tam, planningTask, waypoint,
 * rcsangola). Both use the core API's Session-Token.
 */
final class Gapp {
    private final Store st;
    private final Api api;

    Gapp(Store st, Api api) {
        this.st = st;
        this.api = api;
    }

    private boolean active(String directory) {
        for (JsonObject p : st.rows("Plugin")) if (directory.equals(Json.str(p, "directory"))) return Json.integer(p, "state", 0) == 1;
        return false;
    }

    private static ApiError unknown() {
        return ApiError.badRequest("ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found");
    }

    private static String seg(Req req, int i) {
        return req.seg.size() > i ? req.seg.get(i) : "";
    }

    // ---- /apirest.gapp.php --------------------------------------------------------------------

    Res handleNonCore(Req req) {
        String first = seg(req, 0).toLowerCase();
        if (first.equals("initoauth")) return initOauth(req);
        Session s = Api.session(req, st);
        switch (first) {
            case "usersphotos": return usersPhotos(req);
            case "basicinfo": return basicInfo();
            case "itilcategory": return itilCategories(req, s);
            case "pluginlist": {
                JsonArray out = new JsonArray();
                for (JsonObject p : st.rows("Plugin")) out.add(st.bare(p));
                return Res.json(200, out);
            }
            case "documentsticket": return ticketDocuments(req, s);
            case "fusioninventory": {
                if (!seg(req, 1).equalsIgnoreCase("glpiAgentConfig")) throw unknown();
                if (!active("fusioninventory")) throw ApiError.badRequest("ERROR_PLUGIN_NOT_ACTIVE", "The fusioninventory plugin is not active");
                JsonObject e = st.get("Entity", s.entityId);
                String tag = e != null && Json.str(e, "tag") != null ? Json.str(e, "tag") : st.entityName(s.entityId);
                return Res.json(200, Json.obj("url", req.siteBase() + "/plugins/fusioninventory/", "tag", tag,
                    "frequency", Json.integer(st.config, "fusion_frequency", 24)));
            }
            case "gethistory": {
                String type = st.canonical(req.q("itemtype", "Ticket"));
                Integer id = Search.parseInt(req.q("id", ""), null);
                if (type == null || id == null) throw ApiError.badRequest("ERROR_BAD_ARRAY", "itemtype and id are required");
                JsonObject row = st.get(type, id);
                if (row == null) throw ApiError.notFound();
                if (!api.readable(s, type, row)) throw ApiError.right();
                return Res.json(200, api.history(type, id));
            }
            default: throw unknown();
        }
    }

    private Res initOauth(Req req) {
        JsonElement b = req.json();
        JsonObject in = b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
        String email = Json.str(in, "email"), token = Json.str(in, "token");
        if (email == null || email.isBlank() || token == null || token.isBlank()) {
            throw ApiError.badRequest("ERROR_LOGIN_PARAMETERS_MISSING", "parameter(s) email or token are missing");
        }
        // The identity provider's token is not checked by the stand-in; the e-mail must belong to an active user.
        JsonObject user = st.userByEmail(email.trim());
        if (user == null || Json.integer(user, "is_active", 1) == 0) throw ApiError.badRequest("ERROR_GLPI_LOGIN", "No active user with this email address");
        return Res.json(200, Json.obj("session_token", st.newSession(user).token));
    }

    private Res usersPhotos(Req req) {
        List<String> ids = new ArrayList<>();
        for (Object v : req.tree("ids").values()) ids.add(String.valueOf(v));
        if (req.q("ids") != null) for (String x : req.q("ids").split(",")) ids.add(x);
        JsonArray out = new JsonArray();
        for (String raw : ids) {
            Integer id = Search.parseInt(raw, null);
            JsonObject u = id == null ? null : st.get("User", id);
            if (u == null) continue;
            String pic = Json.str(u, "picture");
            // The app puts its base URL ("http://host/") in front of the url.
            out.add(Json.obj("id", id, "url", pic == null || pic.isEmpty() ? "" : "front/document.send.php?file=_pictures/" + pic,
                "firstname", Json.str(u, "firstname") == null ? "" : Json.str(u, "firstname"),
                "realname", Json.str(u, "realname") == null ? "" : Json.str(u, "realname")));
        }
        return Res.json(200, out);
    }

    private Res basicInfo() {
        JsonArray types = new JsonArray();
        for (JsonObject t : st.rows("DocumentType")) if (Json.integer(t, "is_uploadable", 1) == 1) types.add(Json.obj("ext", Json.str(t, "ext")));
        JsonObject cfg = st.config.has("cfg_glpi") ? st.config.getAsJsonObject("cfg_glpi") : new JsonObject();
        // GLPI's setting is in megabytes; the app reads max_size in bytes.
        return Res.json(200, Json.obj("max_size", Json.integer(cfg, "document_max_size", 2) * 1024 * 1024, "documenttype", types,
            "token", st.config.has("gapp_token") ? Json.str(st.config, "gapp_token") : ""));
    }

    private Res itilCategories(Req req, Session s) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : st.rows("ITILCategory")) {
            if (!st.inEntities(s, c)) continue;
            if (st.isHelpdesk(s) && Json.integer(c, "is_helpdeskvisible", 1) == 0) continue;
            if (req.flag("is_incident") && Json.integer(c, "is_incident", 1) == 0) continue;
            if (req.flag("is_request") && Json.integer(c, "is_request", 1) == 0) continue;
            rows.add(c);
        }
        rows.sort(Comparator.comparing(c -> String.valueOf(Json.str(c, "completename"))));
        JsonArray out = new JsonArray();
        for (JsonObject c : rows) out.add(st.present(c, req.apiBase(), req.flag("expand_dropdowns")));
        return Res.json(200, out);
    }

    private Res ticketDocuments(Req req, Session s) {
        Integer id = Search.parseInt(seg(req, 1), null);
        JsonObject t = id == null ? null : st.get("Ticket", id);
        if (t == null) throw ApiError.notFound();
        if (!st.canSee(s, t)) throw ApiError.right();
        List<JsonObject> docs = new ArrayList<>();
        for (JsonObject di : st.linked("Document_Item", "Ticket", id)) {
            JsonObject d = st.get("Document", Json.integer(di, "documents_id", 0));
            if (d != null && Json.integer(d, "is_deleted", 0) == 0) docs.add(d);
        }
        docs.sort(Comparator.comparing((JsonObject d) -> String.valueOf(Json.str(d, "date_mod"))).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject d : docs) {
            JsonObject p = st.present(d, req.apiBase(), req.flag("expand_dropdowns"));
            if (!p.has("filesize")) p.addProperty("filesize", st.files.containsKey(d.get("id").getAsInt()) ? st.files.get(d.get("id").getAsInt()).length : 0);
            out.add(p);
        }
        return Res.json(200, out);
    }

    // ---- /plugins/gappextended/apirest.php ----------------------------------------------------

    Res handlePlugin(Req req) {
        String first = seg(req, 0).toLowerCase();
        boolean tam = first.equals("tam");
        Session s;
        try {
            s = Api.session(req, st);
        } catch (ApiError e) {
            if (tam) throw tamError(401, "session_token seems invalid");
            throw e;
        }
        if (!active("gappextended")) {
            if (tam) throw tamError(400, "The gappextended plugin is not active");
            throw ApiError.badRequest("ERROR_PLUGIN_NOT_ACTIVE", "The gappextended plugin is not active");
        }
        switch (first) {
            case "actualtime": return actualtime(req, s);
            case "credit": return credits(req, s);
            case "tam": return tam(req, s);
            case "planningtask": return planning(req, s);
            case "waypoint": return waypoint(req, s);
            case "rcsangola": return rcsangola(req, s);
            default: throw unknown();
        }
    }

    private void requirePlugin(String directory) {
        if (!active(directory)) throw ApiError.badRequest("ERROR_PLUGIN_NOT_ACTIVE", "The " + directory + " plugin is not active");
    }

    private static Double coord(String v) {
        try {
            return v == null || v.equalsIgnoreCase("null") || v.isBlank() ? null : Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void locate(Session s, Req req) {
        Double lat = coord(req.q("latitude")), lng = coord(req.q("longitude"));
        if (lat != null && lng != null && !(lat == 0 && lng == 0)) {
            st.lastLocation.put(s.userId, Json.obj("latitude", lat, "longitude", lng, "date", st.now()));
        }
    }

    private long seconds(String from, String to) {
        LocalDateTime a = LocalDateTime.parse(from, Store.DATETIME);
        LocalDateTime b = to == null ? LocalDateTime.now() : LocalDateTime.parse(to, Store.DATETIME);
        return Math.max(0, Duration.between(a, b).getSeconds());
    }

    /** The ticket task a plug-in call names: 400 when missing, 401 when its ticket is not visible. */
    private JsonObject task(Session s, Integer id) {
        JsonObject task = id == null ? null : st.get("TicketTask", id);
        if (task == null) throw ApiError.badRequest("ERROR_ITEM_NOT_FOUND", "Task not found");
        if (!api.readable(s, "TicketTask", task)) throw ApiError.right();
        return task;
    }

    // actualtime: timer segments per task; one running segment per user.

    private JsonObject running(int userId) {
        for (JsonObject t : st.where("PluginActualtimeTask", "users_id", userId)) if (Json.isNull(t.get("actual_end"))) return t;
        return null;
    }

    private long total(int taskId) {
        long sum = 0;
        for (JsonObject t : st.where("PluginActualtimeTask", "tasks_id", taskId)) {
            sum += Json.isNull(t.get("actual_end")) ? seconds(Json.str(t, "actual_begin"), null) : Json.integer(t, "actual_actiontime", 0);
        }
        return sum;
    }

    private void closeSegment(JsonObject seg, Req req) {
        String now = st.now();
        seg.addProperty("actual_end", now);
        seg.addProperty("actual_actiontime", seconds(Json.str(seg, "actual_begin"), now));
        seg.addProperty("origin_end", 2);
        seg.add("latitude_end", Json.of(coord(req.q("latitude"))));
        seg.add("longitude_end", Json.of(coord(req.q("longitude"))));
    }

    private Res actualtime(Req req, Session s) {
        requirePlugin("actualtime");
        String cmd = seg(req, 1).toLowerCase();
        Integer taskId = Search.parseInt(seg(req, 2), null);
        JsonObject mine = running(s.userId);
        switch (cmd) {
            case "starttimer": {
                JsonObject task = task(s, taskId);
                if (Json.integer(task, "state", 1) == 2) return Res.text(409, "The task is already done; its timer can't be started again.");
                if (mine != null && Json.integer(mine, "tasks_id", 0) == taskId) return Res.text(409, "The timer of this task is already running.");
                if (mine != null) return Res.text(409, "The timer of task " + Json.integer(mine, "tasks_id", 0) + " is running; stop or pause it first.");
                st.insert("PluginActualtimeTask", Json.obj("tasks_id", taskId, "actual_begin", st.now(), "actual_end", null,
                    "users_id", s.userId, "actual_actiontime", 0, "origin_start", 2, "latitude_start", coord(req.q("latitude")),
                    "longitude_start", coord(req.q("longitude")), "origin_end", 0, "latitude_end", null, "longitude_end", null));
                locate(s, req);
                return Res.json(200, Json.obj("message", "Timer started", "ticket_id", Json.integer(task, "tickets_id", 0),
                    "task_id", taskId, "time", total(taskId), "task_time", Json.integer(task, "actiontime", 0)));
            }
            case "pausetimer": {
                JsonObject task = task(s, taskId);
                if (mine == null || Json.integer(mine, "tasks_id", 0) != taskId) return Res.text(409, "The timer of this task is not running.");
                closeSegment(mine, req);
                locate(s, req);
                return Res.json(200, Json.obj("message", "Timer paused", "time", total(taskId), "task_time", Json.integer(task, "actiontime", 0)));
            }
            case "stoptimer": {
                JsonObject task = task(s, taskId);
                if (mine != null && Json.integer(mine, "tasks_id", 0) == taskId) closeSegment(mine, req);
                else if (st.where("PluginActualtimeTask", "tasks_id", taskId).isEmpty()) return Res.text(409, "The timer of this task has not been started.");
                long time = total(taskId);
                task.addProperty("state", 2);
                task.addProperty("actiontime", time);
                task.addProperty("date_mod", st.now());
                JsonObject ticket = st.get("Ticket", Json.integer(task, "tickets_id", 0));
                if (ticket != null) Tickets.sumActiontime(st, ticket);
                locate(s, req);
                return Res.json(200, Json.obj("message", "Timer stopped, task done", "time", time, "task_time", time));
            }
            case "timerstatus": {
                Integer asked = Search.parseInt(req.q("task_id", ""), null);
                if (asked != null) {
                    JsonObject task = task(s, asked);
                    boolean runningHere = false;
                    for (JsonObject t : st.where("PluginActualtimeTask", "tasks_id", asked)) if (Json.isNull(t.get("actual_end"))) runningHere = true;
                    return Res.json(200, Json.obj("free", !runningHere, "time", total(asked), "task_time", Json.integer(task, "actiontime", 0)));
                }
                if (mine == null) return Res.json(200, Json.obj("free", true));
                int tid = Json.integer(mine, "tasks_id", 0);
                JsonObject task = st.get("TicketTask", tid);
                return Res.json(200, Json.obj("free", false, "ticket_id", task == null ? 0 : Json.integer(task, "tickets_id", 0), "task_id", tid, "time", total(tid)));
            }
            case "statstimer": {
                JsonObject task = task(s, taskId);
                return Res.json(200, Json.obj("time", total(taskId), "task_time", Json.integer(task, "actiontime", 0),
                    "segments", st.where("PluginActualtimeTask", "tasks_id", taskId).size()));
            }
            default: throw unknown();
        }
    }

    private Res credits(Req req, Session s) {
        requirePlugin("credit");
        if (!seg(req, 1).equalsIgnoreCase("creditList")) throw unknown();
        JsonArray credits = new JsonArray();
        for (JsonObject c : st.rows("PluginCreditEntity")) {
            if (!st.inEntities(s, c)) continue;
            int id = c.get("id").getAsInt();
            JsonArray tickets = new JsonArray();
            int consumed = 0;
            for (JsonObject ct : st.where("PluginCreditTicket", "plugin_credit_entities_id", id)) {
                consumed += Json.integer(ct, "consumed", 0);
                tickets.add(Json.obj("id", ct.get("id"), "tickets_id", Json.integer(ct, "tickets_id", 0), "date_creation", Json.str(ct, "date_creation"),
                    "consumed", Json.integer(ct, "consumed", 0), "users_id", Json.integer(ct, "users_id", 0)));
            }
            credits.add(Json.obj("credit", Json.str(c, "name"), "id", id, "quantity", Json.integer(c, "quantity", 0),
                "type", st.displayName("PluginCreditType", Json.integer(c, "plugin_credit_types_id", 0)),
                "is_active", Json.integer(c, "is_active", 1), "total_consumed", consumed,
                "begin_date", Json.str(c, "begin_date"), "end_date", Json.str(c, "end_date"), "Tickets", tickets));
        }
        return Res.json(200, Json.obj("Client", st.entityName(s.entityId), "credits", credits));
    }

    // tam: working periods (PluginTamTam) grouped by day (PluginTamDay); errors are {"message": ...} objects.

    private static ApiError tamError(int status, String message) {
        return new ApiError(Res.json(status, Json.obj("message", message)));
    }

    private JsonObject openPeriod(int userId) {
        for (JsonObject p : st.where("PluginTamTam", "users_id", userId)) if (Json.isNull(p.get("date_end"))) return p;
        return null;
    }

    private JsonObject day(int userId, String date, boolean create) {
        for (JsonObject d : st.where("PluginTamDay", "users_id", userId)) if (date.equals(Json.str(d, "date"))) return d;
        return create ? st.insert("PluginTamDay", Json.obj("users_id", userId, "date", date, "date_creation", st.now())) : null;
    }

    private Res tam(Req req, Session s) {
        if (!active("tam")) throw tamError(400, "The tam plugin is not active");
        String cmd = seg(req, 1).toLowerCase();
        JsonObject open = openPeriod(s.userId);
        String now = st.now();
        switch (cmd) {
            case "checkworking":
                break;
            case "inittam": {
                if (open != null) throw tamError(400, "The working day is already started");
                JsonObject d = day(s.userId, LocalDate.now().toString(), true);
                st.insert("PluginTamTam", Json.obj("plugin_tam_days_id", d.get("id"), "users_id", s.userId, "date_start", now,
                    "ip_start", req.remoteIp, "origin_start", 2, "latitude_start", coord(req.q("latitude")), "longitude_start", coord(req.q("longitude")),
                    "date_end", null, "ip_end", null, "origin_end", null, "latitude_end", null, "longitude_end", null));
                locate(s, req);
                break;
            }
            case "endtam": {
                if (open == null) throw tamError(400, "The working day is not started");
                open.addProperty("date_end", now);
                open.addProperty("ip_end", req.remoteIp);
                open.addProperty("origin_end", 2);
                open.add("latitude_end", Json.of(coord(req.q("latitude"))));
                open.add("longitude_end", Json.of(coord(req.q("longitude"))));
                locate(s, req);
                break;
            }
            default:
                throw tamError(400, "Unknown tam action");
        }
        return Res.json(200, tamStatus(s));
    }

    /**
     * status "initiated" while a period is open, "finished" when today's periods are all closed,
     * "not_initiated" otherwise; working_day 0 (every day is a working day here); active_time
     * the seconds of the open period; total_worked the seconds of the day including it.
     */
    private JsonObject tamStatus(Session s) {
        JsonObject open = openPeriod(s.userId);
        JsonObject d = open != null ? st.get("PluginTamDay", Json.integer(open, "plugin_tam_days_id", 0)) : day(s.userId, LocalDate.now().toString(), false);
        JsonArray periods = new JsonArray();
        long total = 0;
        if (d != null) {
            for (JsonObject p : st.where("PluginTamTam", "plugin_tam_days_id", d.get("id").getAsInt())) {
                total += seconds(Json.str(p, "date_start"), Json.str(p, "date_end"));
                periods.add(st.bare(p));
            }
        }
        return Json.obj("status", open != null ? "initiated" : periods.size() > 0 ? "finished" : "not_initiated",
            "working_day", 0,
            "active_time", open == null ? 0 : seconds(Json.str(open, "date_start"), null), "total_worked", total, "tam", periods);
    }

    private static LocalDate parseDate(String v) {
        if (v == null || v.isBlank()) return LocalDate.now();
        String d = v.trim().split("[ T]")[0];
        for (String p : List.of("yyyy-MM-dd", "dd/MM/yyyy", "dd-MM-yyyy", "yyyy/MM/dd")) {
            try {
                return LocalDate.parse(d, DateTimeFormatter.ofPattern(p));
            } catch (RuntimeException ignored) {
                // next pattern
            }
        }
        throw ApiError.badRequest("ERROR_BAD_DATE", "date must be yyyy-MM-dd");
    }

    /** The technician's planned tasks of a day, his last timer/trip and last known position. */
    private Res planning(Req req, Session s) {
        LocalDate date = parseDate(req.q("date"));
        String dayStart = date + " 00:00:00", dayEnd = date + " 23:59:59";
        List<JsonObject> tasks = new ArrayList<>();
        for (JsonObject t : st.where("TicketTask", "users_id_tech", s.userId)) {
            String b = Json.str(t, "begin"), e = Json.str(t, "end");
            if (b == null) continue;
            if (e == null) e = b;
            JsonObject ticket = st.get("Ticket", Json.integer(t, "tickets_id", 0));
            if (ticket == null || !st.canSee(s, ticket) || Json.integer(ticket, "is_deleted", 0) == 1) continue;
            if (b.compareTo(dayEnd) <= 0 && e.compareTo(dayStart) >= 0) tasks.add(t);
        }
        tasks.sort(Comparator.comparing(t -> Json.str(t, "begin")));
        JsonArray list = new JsonArray();
        for (JsonObject t : tasks) {
            JsonObject ticket = st.get("Ticket", Json.integer(t, "tickets_id", 0));
            int loc = Json.integer(ticket, "locations_id", 0), ent = Json.integer(ticket, "entities_id", 0);
            JsonObject e = st.get("Entity", ent);
            list.add(Json.obj("task_id", t.get("id"), "ticket_id", ticket.get("id"), "ticket_title", Json.str(ticket, "name"),
                "task_content", Json.str(t, "content"), "task_begin_date", Json.str(t, "begin"),
                "task_end_date", Json.str(t, "end") == null ? Json.str(t, "begin") : Json.str(t, "end"),
                "ticket_location", loc > 0 ? st.displayName("Location", loc) : null, "ticket_location_id", loc,
                "ticket_entity", e == null ? "" : Json.str(e, "name"), "ticket_entity_id", ent, "task_state", Json.integer(t, "state", 1),
                "entity_completename", st.entityName(ent), "ticket_status", Json.integer(ticket, "status", 1),
                "task_actiontime", Json.integer(t, "actiontime", 0)));
        }
        JsonObject lastTimer = new JsonObject();
        JsonObject wp = last(st.where("PluginGappextendedWaypoint", "users_id", s.userId));
        if (wp != null) lastTimer.add("waypoint", st.bare(wp));
        JsonObject at = last(st.where("PluginActualtimeTask", "users_id", s.userId));
        if (at != null) lastTimer.add("actualtime", st.bare(at));
        JsonObject where = st.lastLocation.get(s.userId);
        return Res.json(200, Json.obj("listTask", list, "lastTimer", lastTimer, "tech_location", where == null ? new JsonObject() : where));
    }

    private static JsonObject last(List<JsonObject> rows) {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** Trips to and from a task (type 1 one way, 2 round trip); one open trip per user. */
    private Res waypoint(Req req, Session s) {
        String cmd = seg(req, 1).toLowerCase();
        JsonObject open = null;
        for (JsonObject w : st.where("PluginGappextendedWaypoint", "users_id", s.userId)) if (Json.isNull(w.get("date_end"))) open = w;
        int glpiTask = Search.parseInt(req.q("glpi_task_id", ""), 0);
        switch (cmd) {
            case "startwaypoint": {
                if (open != null) throw ApiError.badRequest("ERROR_WAYPOINT_RUNNING", "A trip is already in progress; finish it before starting another one");
                task(s, glpiTask);
                JsonObject w = st.insert("PluginGappextendedWaypoint", Json.obj("glpi_task_id", glpiTask,
                    "gapp_task_id", Search.parseInt(req.q("gapp_task_id", ""), 0), "type", Search.parseInt(req.q("type", "1"), 1),
                    "users_id", s.userId, "date_start", st.now(), "date_end", null, "actiontime", 0,
                    "latitude_start", coord(req.q("latitude")), "longitude_start", coord(req.q("longitude")),
                    "latitude_end", null, "longitude_end", null));
                locate(s, req);
                return Res.json(200, Json.obj("waypoint", st.bare(w)));
            }
            case "endwaypoint": {
                if (open == null || (glpiTask > 0 && Json.integer(open, "glpi_task_id", 0) != glpiTask)) {
                    throw ApiError.badRequest("ERROR_WAYPOINT_NOT_RUNNING", "No trip in progress for this task; start one first");
                }
                String now = st.now();
                open.addProperty("date_end", now);
                open.addProperty("actiontime", seconds(Json.str(open, "date_start"), now));
                open.add("latitude_end", Json.of(coord(req.q("latitude"))));
                open.add("longitude_end", Json.of(coord(req.q("longitude"))));
                locate(s, req);
                return Res.json(200, Json.obj("waypoint", st.bare(open),
                    "actualtime", Json.obj("time", total(Json.integer(open, "glpi_task_id", 0)))));
            }
            default: throw unknown();
        }
    }

    private Res rcsangola(Req req, Session s) {
        requirePlugin("rcsangola");
        if (seg(req, 1).equalsIgnoreCase("task")) return rcsTask(s, Search.parseInt(seg(req, 2), null));
        if (!req.method.equals("POST")) throw ApiError.glpi(405, "ERROR_METHOD_NOT_ALLOWED", "Method not allowed");
        JsonElement b = req.json();
        JsonObject in = b.isJsonObject() && b.getAsJsonObject().has("input") && b.getAsJsonObject().get("input").isJsonObject()
            ? b.getAsJsonObject().getAsJsonObject("input") : null;
        if (in == null) throw ApiError.badRequest("ERROR_BAD_ARRAY", "input parameter must be an object");
        int taskId = Json.integer(in, "task_id", 0);
        task(s, taskId);
        switch (seg(req, 1).toLowerCase()) {
            case "savepart": {
                JsonElement parts = in.get("part");
                if (parts == null || !parts.isJsonArray()) throw ApiError.badRequest("ERROR_BAD_ARRAY", "part must be an array");
                JsonArray out = new JsonArray();
                for (JsonElement p : parts.getAsJsonArray()) {
                    JsonObject po = p.getAsJsonObject();
                    JsonObject row = st.insert("PluginRcsangolaPart", Json.obj("task_id", taskId, "part_number", Json.str(po, "part_number"),
                        "description", Json.str(po, "description"), "quantity", Json.integer(po, "quantity", 1),
                        "status", Json.integer(po, "status", 0), "users_id", s.userId, "date_creation", st.now()));
                    out.add(Json.obj("id", row.get("id"), "message", ""));
                }
                return Res.json(201, out);
            }
            case "saveinfotask": {
                JsonObject row = new JsonObject();
                for (Map.Entry<String, JsonElement> e : Api.normalize(in).entrySet()) row.add(e.getKey(), e.getValue());
                row.addProperty("users_id", s.userId);
                row.addProperty("date_creation", st.now());
                JsonObject saved = st.insert("PluginRcsangolaInfotask", row);
                return Res.json(201, Json.obj("id", saved.get("id"), "message", "Task information saved"));
            }
            default: throw unknown();
        }
    }

    /**
     * A field-service task (one with a PluginRcsangolaTask row): its ticket, people and first
     * item, its trip and timer ("waypoint": {"waypoint", "actualtime"}) and its last closing
     * ("tech_task", absent before one is saved).
     */
    private Res rcsTask(Session s, Integer id) {
        JsonObject task = task(s, id);
        JsonObject fs = last(st.where("PluginRcsangolaTask", "task_id", id));
        if (fs == null) throw ApiError.badRequest("ERROR_ITEM_NOT_FOUND", "Not a field-service task");
        JsonObject ticket = st.get("Ticket", Json.integer(task, "tickets_id", 0));
        JsonObject out = Json.obj("task_id", id, "ticket_id", ticket.get("id"), "ticket_title", Json.str(ticket, "name"),
            "ticket_content", Json.str(ticket, "content").replaceAll("&lt;[^&]*&gt;|<[^>]*>", "").trim(), "ticket_intervention_type", Json.integer(fs, "intervention_type", 1),
            "task_content", Json.str(task, "content"), "assigned_name", null, "requester_login", null, "requester_name", null,
            "requester_phone", null, "item_name", null, "item_id", 0, "item_model_name", null, "item_serial", null, "item_type_name", null,
            "ticket_location", st.displayName("Location", Json.integer(ticket, "locations_id", 0)),
            "ticket_entity", st.displayName("Entity", Json.integer(ticket, "entities_id", 0)));
        for (String k : List.of("helper", "driver_name", "vehicle_plate", "agency", "distance", "contract_num")) out.add(k, Json.of(fs.get(k)));
        for (JsonObject tu : st.where("Ticket_User", "tickets_id", ticket.get("id").getAsInt())) {
            JsonObject u = st.get("User", Json.integer(tu, "users_id", 0));
            if (u == null) continue;
            int type = Json.integer(tu, "type", 0);
            if (type == 2 && out.get("assigned_name").isJsonNull()) out.addProperty("assigned_name", st.displayName("User", u.get("id").getAsInt()));
            if (type == 1 && out.get("requester_login").isJsonNull()) {
                out.addProperty("requester_login", Json.str(u, "name"));
                out.addProperty("requester_name", st.displayName("User", u.get("id").getAsInt()));
                out.add("requester_phone", Json.of(u.get("phone")));
            }
        }
        for (JsonObject it : st.where("Item_Ticket", "tickets_id", ticket.get("id").getAsInt())) {
            String type = Json.str(it, "itemtype");
            JsonObject item = st.get(type, Json.integer(it, "items_id", 0));
            if (item == null) continue;
            String k = type.toLowerCase();
            out.addProperty("item_name", Json.str(item, "name"));
            out.add("item_id", item.get("id"));
            out.addProperty("item_model_name", st.displayName(type + "Model", Json.integer(item, k + "models_id", 0)));
            out.add("item_serial", Json.of(item.get("serial")));
            out.addProperty("item_type_name", st.displayName(type + "Type", Json.integer(item, k + "types_id", 0)));
            break;
        }
        JsonObject trip = null;
        for (JsonObject w : st.where("PluginGappextendedWaypoint", "glpi_task_id", id)) if (Json.integer(w, "users_id", 0) == s.userId) trip = w;
        boolean running = false;
        for (JsonObject t : st.where("PluginActualtimeTask", "tasks_id", id)) running |= Json.isNull(t.get("actual_end"));
        out.add("waypoint", Json.obj("waypoint", trip == null ? null : st.bare(trip), "actualtime", Json.obj("time", total(id), "timer_active", running)));
        JsonObject info = last(st.where("PluginRcsangolaInfotask", "task_id", id));
        if (info != null) out.add("tech_task", Json.obj("job_description", Json.str(info, "description"), "tech_comment", Json.str(info, "tech_comment"),
            "is_done", Json.integer(info, "is_done", 0), "new_task", Json.integer(info, "new_task", 0), "malfunctions_id", Json.integer(info, "malfunctions_id", 0)));
        return Res.json(200, out);
    }
}
