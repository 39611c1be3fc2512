/*
 * A stand-in for the GLPI server (its REST API, the non-core "apirest.gapp.php" API and the
 * gappextended plug-in API), used by the app's tests and for the local start. It is not the real
 * product: a small in-memory imitation, loaded from stubs/seed.json on each start, that answers
 * the calls the app makes in the shapes the app's parsers read.
 */
package stubserver;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the stand-in GLPI server.
 *
 * <pre>
 * Use:   StubServer s = StubServer.start(0);   // 0 = a free port; binds 127.0.0.1 only
 *        ... "http://127.0.0.1:" + s.port() + "/apirest.php" ...
 *        s.stop();
 * Start: java -cp stubbuild:gson-2.10.1.jar -Dstub.port=8080 [-Dstub.seed=stubs/seed.json] stubserver.StubServer
 * Properties: stub.port (main only, default 8080), stub.seed (default stubs/seed.json, relative to
 *             the current directory), stub.log (print one line per request; on by default in main).
 *
 * Bases (the app sends the plug-in base with a double slash; one slash works as well):
 *   core      /apirest.php/...
 *   non-core  /apirest.gapp.php/...   usersPhotos, basicInfo, itilCategory, pluginList,
 *                                      documentsTicket/{id}, fusioninventory/glpiAgentConfig,
 *                                      getHistory, initOauth
 *   plug-in   //plugins/gappextended/apirest.php/...  actualtime, credit, tam, planningTask,
 *                                      waypoint, rcsangola
 *   pictures  /front/document.send.php?file=_pictures/... (a placeholder image) or ?docid=N
 *
 * Errors are GLPI's ["CODE", "message"] arrays (400/401/404), except the tam plug-in
 * ({"message": ...} objects) and actualtime's 409 (plain text). No or unknown Session-Token:
 * 401 ["ERROR_SESSION_TOKEN_INVALID", "session_token seems invalid"]. Any App-Token is accepted.
 *
 * ---- Contract of the calls whose task classes are missing from the first commit ----------------
 * (GLPI REST API form; A = http://host/apirest.php; headers Session-Token and optional App-Token;
 *  write bodies are {"input": {...}}; itemtype names are accepted in any letter case)
 *
 * GetProfilesTask         GET  A/getMyProfiles
 *                         200 {"myprofiles":[{"id","name","interface",<rights>..,
 *                                             "entities":[{"id","name","is_recursive"}]}]}
 * SupplierTask            GET  A/Ticket/{id}/Supplier_Ticket[?expand_dropdowns=true]
 *                         200 [{"id","tickets_id","suppliers_id"(name when expanded),"type":1|2|3,
 *                               "use_notification","alternative_email","links":[{"rel","href"}]}]
 * FollowupLoadTask        GET  A/Ticket/{id}/ITILFollowup[?expand_dropdowns=true&order=DESC]
 *                         200 (206 if the range is partial) [{"id","itemtype":"Ticket","items_id",
 *                               "date","users_id","content","is_private","requesttypes_id",
 *                               "date_mod","date_creation","links"}]
 *                         (others' private followups are hidden from helpdesk profiles)
 * (followup add)          POST A/ITILFollowup {"input":{"itemtype":"Ticket","items_id":N,"content":"..",
 *                               "is_private":0|1,"requesttypes_id":n,"add_close":1 | "add_reopen":1}}
 *                         also POST A/Ticket/{id}/ITILFollowup and legacy POST A/TicketFollowup
 *                         with "tickets_id". 201 {"id":N,"message":""}. On a solved ticket
 *                         add_close approves the solution and closes, add_reopen refuses and
 *                         reopens. 400 ["ERROR_GLPI_ADD",..] on a closed ticket or empty content.
 * UpdateTicketStatusTask  PUT  A/Ticket/{id} {"input":{"status":1..6, other fields}}
 *                         200 [{"<id>":true,"message":""}]; 400 ["ERROR_GLPI_UPDATE",..] for a bad
 *                         status; 401 ["ERROR_RIGHT_MISSING",..] for helpdesk profiles.
 *                         5 sets solvedate, 6 closedate and opens a satisfaction survey.
 * GetTicketSatisfactionTask GET A/Ticket/{id}/TicketSatisfaction
 *                         200 [] or [{"id","tickets_id","type","date_begin","date_answered",
 *                                     "satisfaction":null|0..5,"comment"}]
 * UpdateTicketSatisfactionTask PUT A/TicketSatisfaction/{id} {"input":{"satisfaction":0..5,"comment":".."}}
 *                         {id} is the survey's tickets_id (GLPI's index of TicketSatisfaction).
 *                         200 [{"<id>":true,"message":""}]; date_answered is set.
 * UpdateTicketTaskTask    PUT  A/TicketTask/{id} {"input":{"content","is_private","taskcategories_id",
 *                               "state","actiontime"}}  200 [{"<id>":true,"message":""}]
 * UploadDocumentTask      POST A/Document, Content-Type: multipart/form-data; boundary=...
 *                           part name="uploadManifest":
 *                             {"input":{"name":"..","_filename":["f.png"],"itemtype":"Ticket","items_id":N}}
 *                           part name="filename[0]"; filename="f.png" (Content-Type optional): the bytes
 *                         201 {"id":N,"message":"Document move succeeded.",
 *                              "upload_result":{"filename":[{"name","size","type"}]}}
 *                         A Document_Item links it to the ticket (Ticket/{id}/Document_Item).
 * FileDownloadTask        GET  A/Document/{id} with "Accept: application/octet-stream" (or ?alt=media)
 *                         200 the bytes; Content-Type the document's mime; Content-Disposition.
 * TicketDataTask          GET  A/Ticket/{id}?expand_dropdowns=true&with_documents=true
 *                         200 {ticket fields, "links":[..], "_documents":[..]}
 *                         GET  A/Ticket/{id}/{Ticket_User|Group_Ticket|Supplier_Ticket|Item_Ticket|
 *                              ITILFollowup|ITILSolution|TicketTask|TicketValidation|TicketSatisfaction|
 *                              Document_Item|Document|Log}  200/206 array (range, sort, order,
 *                              expand_dropdowns as in GLPI's getItems)
 * TicketRelationsTask     GET  A/Ticket/{id}/Ticket_Ticket/?expand_dropdowns=true
 *                         200 [{"id","tickets_id_1","tickets_id_2" (names when expanded),
 *                               "link":1 linked|2 duplicate|3 son of,"links":[ticket 1, ticket 2]}]
 *                         (the links in which the ticket stands on either side)
 * TaskFetcher             GET  //plugins/gappextended/apirest.php/rcsangola/task/{task id}
 *                         200 {"task_id","ticket_id","ticket_title","ticket_content" (plain text),
 *                              "ticket_intervention_type" 1..8,"task_content","requester_login",
 *                              "requester_name","requester_phone","assigned_name","item_*" (the
 *                              ticket's first item), the PluginRcsangolaTask fields ("helper",
 *                              "driver_name","vehicle_plate","agency","distance","contract_num"),
 *                              "waypoint":{"waypoint":null|{..},"actualtime":{"time","timer_active"}},
 *                              "tech_task":{"job_description","tech_comment","is_done","new_task",
 *                              "malfunctions_id"} (the last saveInfotask; absent before one)}
 *                         400 ["ERROR_ITEM_NOT_FOUND",..] when the task is not a field-service one
 * </pre>
 */
public final class StubServer {
    private final Store store;
    private final Api api;
    private final Gapp gapp;
    private final HttpServer http;
    private final Front front;
    private final ExecutorService workers;

    private StubServer(Store store, int port) throws IOException {
        this.store = store;
        this.api = new Api(store);
        this.gapp = new Gapp(store, api);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        this.http = HttpServer.create(new InetSocketAddress(loopback, 0), 64);
        this.workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        http.start();
        this.front = new Front(loopback, port, http.getAddress().getPort());
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with a fresh store loaded from the seed. */
    public static StubServer start(int port) {
        Path seed = Path.of(System.getProperty("stub.seed", "stubs/seed.json"));
        try {
            return new StubServer(Store.load(seed), port);
        } catch (IOException e) {
            throw new UncheckedIOException("stub server could not start (seed " + seed.toAbsolutePath() + ")", e);
        }
    }

    public int port() {
        return front.port();
    }

    /** "http://127.0.0.1:{port}/", the base the app's configuration takes as protocol + host. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        http.stop(0);
        workers.shutdownNow();
    }

    public static void main(String[] args) {
        if (System.getProperty("stub.log") == null) System.setProperty("stub.log", "true");
        StubServer s = start(Integer.getInteger("stub.port", 8080));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in GLPI server (stub) listening on " + s.baseUrl());
        System.out.println("  core API:     " + s.baseUrl() + "apirest.php");
        System.out.println("  non-core API: " + s.baseUrl() + "apirest.gapp.php");
        System.out.println("  plug-in API:  " + s.baseUrl() + "/plugins/gappextended/apirest.php");
    }

    static void log(String line) {
        if (Boolean.getBoolean("stub.log")) System.out.println("[stub] " + line);
    }

    // ---- dispatch -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) {
        Res res;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Req req = new Req(ex);
            synchronized (store) {
                res = route(req);
            }
        } catch (ApiError e) {
            res = e.res;
        } catch (JsonParseException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
            log("bad payload: " + e);
            res = Res.json(400, Json.error("ERROR_JSON_PAYLOAD_INVALID", "JSON payload seems not valid: " + e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, Json.error("ERROR_STUB_INTERNAL", String.valueOf(e)));
        }
        log(line + " -> " + res.status);
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", res.contentType);
            res.headers.forEach(h::set);
            h.set("Connection", "close");
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(res.body);
                }
            }
        } catch (IOException e) {
            log("write failed: " + e);
        } finally {
            ex.close();
        }
    }

    private static List<String> segments(String rest) {
        List<String> out = new ArrayList<>();
        for (String s : rest.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    private static String under(String path, String base) {
        if (path.length() >= base.length() && path.regionMatches(true, 0, base, 0, base.length())
            && (path.length() == base.length() || path.charAt(base.length()) == '/')) {
            return path.substring(base.length());
        }
        return null;
    }

    private Res route(Req req) {
        String rest;
        if ((rest = under(req.path, "/apirest.php")) != null) {
            req.seg = segments(rest);
            return api.handle(req);
        }
        if ((rest = under(req.path, "/apirest.gapp.php")) != null) {
            req.seg = segments(rest);
            return gapp.handleNonCore(req);
        }
        if ((rest = under(req.path, "/plugins/gappextended/apirest.php")) != null) {
            req.seg = segments(rest);
            return gapp.handlePlugin(req);
        }
        if (req.path.equalsIgnoreCase("/front/document.send.php")) return picture(req);
        return Res.json(404, Json.error("ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "Unknown path " + req.path));
    }

    /** 1x1 PNG used for user pictures. */
    private static final byte[] PIXEL = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** GLPI's document.send.php, as the app's image loaders call it (no session). */
    private Res picture(Req req) {
        Integer docId = Search.parseInt(req.q("docid", ""), null);
        if (docId != null && store.files.containsKey(docId)) {
            String mime = Json.str(store.get("Document", docId), "mime");
            return new Res(200, mime == null ? "application/octet-stream" : mime, store.files.get(docId));
        }
        String file = req.q("file", "");
        if (file.startsWith("_pictures/")) return new Res(200, "image/png", PIXEL);
        return Res.json(404, Json.error("ERROR_ITEM_NOT_FOUND", "File not found"));
    }
}
