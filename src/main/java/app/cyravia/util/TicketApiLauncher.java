/*
 * Starts each ticket, session and lookup request as a new AsyncTask subclass and returns at once,
 * leaving the outcome to the task and the given ApiCallback. Every method except killSession hands
 * its task a callback and an int code, so one callback shared by several requests can be given a
 * distinct code per request. Most tasks run on THREAD_POOL_EXECUTOR and may overlap.
 * fetchTicketData, fetchTicketUsers and fetchTicket use SERIAL_EXECUTOR, and uploadDocument uses
 * execute, so those four run one at a time in submission order. loadTicketDetails combines four
 * requests and empties part of GappDataCache first.
 */
package app.cyravia.util;

import android.os.AsyncTask;

import app.callback.ApiCallback;

import app.cyravia.task.ActiveEntitiesTask;
import app.cyravia.task.ActiveProfileTask;
import app.cyravia.task.AddFollowupTask;
import app.cyravia.task.AddSolutionTask;
import app.cyravia.task.AddTicketTaskTask;
import app.cyravia.task.UpdateTicketTaskTask;
import app.cyravia.task.ChangeEntityTask;
import app.cyravia.task.ChangeProfileTask;
import app.cyravia.task.CreateTicketTask;
import app.cyravia.task.DocumentItemTask;
import app.cyravia.task.EntitiesTask;
import app.cyravia.task.FetchTicketGroupsTask;
import app.cyravia.task.FetchTicketUsersTask;
import app.cyravia.task.FilteredTicketsFetcher;
import app.cyravia.task.FollowupLoadTask;
import app.cyravia.task.FullSessionTask;
import app.cyravia.task.GetProfilesTask;
import app.cyravia.task.GetTicketSatisfactionTask;
import app.cyravia.task.GlpiConfigTask;
import app.cyravia.task.ItilCategoryTask;
import app.cyravia.task.JsonArrayFetcher;
import app.cyravia.task.KillSessionTask;
import app.cyravia.task.LocationFetchTask;
import app.cyravia.task.LoginTask;
import app.cyravia.task.SatisfactionFetchTask;
import app.cyravia.task.SolutionTemplateTask;
import app.cyravia.task.SupplierTask;
import app.cyravia.task.TaskCategoryTask;
import app.cyravia.task.TaskTemplateTask;
import app.cyravia.task.TicketCountTask;
import app.cyravia.task.TicketDocumentsTask;
import app.cyravia.core.task.TicketDataTask;
import app.cyravia.core.task.TicketRelationsTask;
import app.cyravia.task.TicketFetchTask;
import app.cyravia.task.TicketFollowupTask;
import app.cyravia.task.TicketItemsFetchTask;
import app.cyravia.task.TicketSolutionTask;
import app.cyravia.task.TicketTasksFetcher;
import app.cyravia.task.TokenLoginTask;
import app.cyravia.task.UpdateTicketSatisfactionTask;
import app.cyravia.task.UpdateTicketStatusTask;
import app.cyravia.core.task.UploadDocumentTask;

import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiUser;

import app.config2.GappConfig;

public class TicketApiLauncher {
    public static void fetchActiveProfile(int profile, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // A new task object is built on every call because an AsyncTask instance can be executed
        // only once. As AsyncTask requires, every method here must be called on the main thread.
        new ActiveProfileTask(profile, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchProfiles(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new GetProfilesTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketGroups(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Group and supplier lookups use the thread pool, so unlike fetchTicketUsers they may
        // overlap with other requests for the same ticket.
        new FetchTicketGroupsTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchSuppliers(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new SupplierTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketData(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // SERIAL_EXECUTOR is shared by the whole process, so this task waits behind any serial
        // task started earlier, including those from fetchTicketUsers, fetchTicket and
        // uploadDocument, and never overlaps them.
        new TicketDataTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void fetchTicketUsers(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Also serial: started after fetchTicketData, it begins only once that task has finished.
        new FetchTicketUsersTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void fetchTicketSolutions(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Solutions and tasks use the thread pool, so they can finish before or after the serial
        // ticket fetches started alongside them.
        new TicketSolutionTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketTasks(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new TicketTasksFetcher(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicket(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Serial like fetchTicketData, so it never runs at the same time as ticket data, ticket
        // users or an upload.
        new TicketFetchTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void fetchTicketRelations(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // TicketRelationsTask comes from the core task package, like TicketDataTask and
        // UploadDocumentTask, but it runs on the thread pool, not the serial queue.
        new TicketRelationsTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void loginWithToken(String apiToken, ApiCallback apiCallback, int code, ConfigGapp configGapp) {
        // The two login methods take no GlpiUser, only the token or the credentials plus the
        // connection config.
        new TokenLoginTask(apiToken, apiCallback, code, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void login(String usuario, String password, ApiCallback apiCallback, int code, ConfigGapp configGapp) {
        new LoginTask(usuario, password, apiCallback, code, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void updateTicketTask(int taskId, String message, boolean isPrivate, boolean changePrivateSetting, int category, int idStatus, int actiontime, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // category, idStatus and actiontime are adjacent ints, so a swapped argument still
        // compiles. Their order must stay aligned with the UpdateTicketTaskTask constructor.
        new UpdateTicketTaskTask(taskId, message, isPrivate, changePrivateSetting, category, idStatus, actiontime, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void updateSatisfaction(float rating, String content, int surveyId, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new UpdateTicketSatisfactionTask(rating, content, surveyId, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void addSolution(int idTicket, String content, int solutionType, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new AddSolutionTask(idTicket, content, solutionType, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void addTicketTask(int idTicket, String message, boolean isPrivate, int category, int idStatus, int actiontime, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Same layout as updateTicketTask without changePrivateSetting, and with the ticket id
        // first instead of a task id. The adjacent ints must match the AddTicketTaskTask
        // constructor order.
        new AddTicketTaskTask(idTicket, message, isPrivate, category, idStatus, actiontime, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void updateTicketStatus(int ticketId, int status, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // ticketId and status are neighbouring ints, so their order must match the
        // UpdateTicketStatusTask constructor.
        new UpdateTicketStatusTask(ticketId, status, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void uploadDocument(GappFile gappFile, int ticketId, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // execute with an empty Void array runs on AsyncTask's default serial executor, so uploads
        // queue with the serial fetches and run one at a time.
        new UploadDocumentTask(gappFile, ticketId, apiCallback, code, glpiUser, configGapp).execute(new Void[0]);
    }

    public static void addFollowup(String content, int requestSource, boolean cond, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Takes no ticket id, unlike sendApproval. content, requestSource and cond go to
        // AddFollowupTask unchanged.
        new AddFollowupTask(content, requestSource, cond, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void sendApproval(boolean approved, String reason, ApiCallback apiCallback, int ticketId, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Here the callback comes before ticketId and code, while in most methods the callback
        // directly precedes code.
        new TicketFollowupTask(approved, reason, apiCallback, ticketId, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void createTicket(String title, String content, int categoryId, int locationId, int requestType, int requestSource, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // categoryId, locationId, requestType and requestSource are adjacent ints, so a swapped
        // argument still compiles and reaches CreateTicketTask.
        new CreateTicketTask(title, content, categoryId, locationId, requestType, requestSource, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void changeEntity(Entity entity, boolean recur, boolean onlyRecursive, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // recur and onlyRecursive are adjacent booleans passed to ChangeEntityTask in this order.
        new ChangeEntityTask(entity, recur, onlyRecursive, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void changeProfile(int profile, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new ChangeProfileTask(profile, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketSatisfaction(int idTicket, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Takes the same arguments as fetchSatisfaction but starts a different task class,
        // GetTicketSatisfactionTask instead of SatisfactionFetchTask.
        new GetTicketSatisfactionTask(idTicket, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void killSession(GlpiUser glpiUser, ConfigGapp configGapp) {
        // The only request without a callback or code, so the caller gets no notice of when or
        // whether it ends.
        new KillSessionTask(glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchSatisfaction(int idTicket, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new SatisfactionFetchTask(idTicket, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchItilCategories(CategoryFilter categoryFilter, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new ItilCategoryTask(categoryFilter, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTaskCategories(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new TaskCategoryTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchGlpiConfig(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new GlpiConfigTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchFullSession(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new FullSessionTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchJsonArray(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new JsonArrayFetcher(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchActiveEntities(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new ActiveEntitiesTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchEntities(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new EntitiesTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchFollowups(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // loadTicketDetails calls this with followupsCode. Calling it directly does not reset
        // GappDataCache.
        new FollowupLoadTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketItems(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new TicketItemsFetchTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchDocumentItems(int id, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        // The non-extended route for document items in loadTicketDetails. On its own it does not
        // reset the cache either.
        new DocumentItemTask(id, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchFilteredTickets(String filter, ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new FilteredTicketsFetcher(filter, apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTicketCount(int code, ApiCallback apiCallback, GlpiUser glpiUser, ConfigGapp configGapp) {
        // The only method that takes code before the callback. Both go to TicketCountTask in that
        // same order.
        new TicketCountTask(code, apiCallback, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchLocations(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new LocationFetchTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchSolutionTemplates(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new SolutionTemplateTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void fetchTaskTemplates(ApiCallback apiCallback, int code, GlpiUser glpiUser, ConfigGapp configGapp) {
        new TaskTemplateTask(apiCallback, code, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads what is shown under one ticket with four concurrent requests through a single
     * callback. The four codes tell followups, solutions, tasks and document items apart, so they
     * should be distinct values.
     */
    public static void loadTicketDetails(int id, ApiCallback apiCallback, int followupsCode, int solutionsCode, int tasksCode, int documentsCode, GlpiUser glpiUser, ConfigGapp configGapp) {
        // Replaces the shared events list and documents map with empty ones, so the cache holds
        // nothing from an earlier load when the four requests are started.
        GappDataCache.resetEventsAndDocuments();
        // These three run concurrently on the thread pool, so their replies can arrive in any
        // order, and this method returns before any of them has finished.
        fetchFollowups(id, apiCallback, followupsCode, glpiUser, configGapp);
        fetchTicketSolutions(id, apiCallback, solutionsCode, glpiUser, configGapp);
        fetchTicketTasks(id, apiCallback, tasksCode, glpiUser, configGapp);
        // Document items go through TicketDocumentsTask when GappConfig reports the extended plug-in
        // active, and through the local task otherwise. Both paths use documentsCode.
        if (GappConfig.isGappExtendedActive(configGapp)) {
            // TicketDocumentsTask is started directly here, because no launcher method wraps it.
            new TicketDocumentsTask(id, apiCallback, documentsCode, glpiUser, configGapp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            fetchDocumentItems(id, apiCallback, documentsCode, glpiUser, configGapp);
        }
    }
}
