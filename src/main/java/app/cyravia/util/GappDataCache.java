/*
 * Keeps the app's shared category, document, entity, event, location, profile and template
 * collections in static fields, so all callers work on the same instances. Most getters create an
 * empty collection on first use and return the live object, which callers fill and read directly.
 * The reset methods swap in new empty collections, clearLocationsAndCategories nulls two fields
 * for later lazy re-creation, and the setters store the list they are given.
 */
package app.cyravia.util;

import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.Location;
import gal.tic.gapp.elementos.Profile;
import gal.tic.gapp.elementos.SolutionTemplate;
import gal.tic.gapp.elementos.TaskCategory;
import gal.tic.gapp.elementos.TaskTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GappDataCache {
    private static ArrayList<Category> categories;
    private static Map<Integer, Document> documents;
    private static ArrayList<Entity> entities;
    private static ArrayList<Event> events;
    private static ArrayList<Location> locations;
    private static ArrayList<Profile> profiles;
    private static ArrayList<SolutionTemplate> solutionTemplates;
    private static ArrayList<TaskCategory> taskCategories;
    private static ArrayList<TaskTemplate> taskTemplates;

    public static ArrayList<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public static Map<Integer, Document> getDocuments() {
        if (documents == null) {
            documents = new HashMap();
        }
        return documents;
    }

    /**
     * Unlike the other getters this one creates nothing. It returns null until setEntities has
     * stored a list.
     */
    public static ArrayList<Entity> getEntities() {
        return entities;
    }

    public static ArrayList<Event> getEvents() {
        if (events == null) {
            events = new ArrayList<>();
        }
        return events;
    }

    public static ArrayList<Location> getLocations() {
        if (locations == null) {
            locations = new ArrayList<>();
        }
        return locations;
    }

    public static synchronized ArrayList<Event> getSortedEvents() {
        // Sorts the shared list in place into reverse natural order, so each Event must be
        // Comparable. The Index probe below is matched through equals, so only the fields that
        // equals compares matter. Only this method and getSortedTaskTemplates are synchronized on
        // the class.
        Collections.sort(getEvents(), Collections.reverseOrder());
        // The index entry, if present, is moved to the end of the list
        int indexOf = events.indexOf(new Index(org.threeten.bp.LocalDateTime.now(), "", androidx.core.text.HtmlCompat.fromHtml("", androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY), 0, ""));
        if (indexOf != -1) {
            ArrayList<Event> arrayList = events;
            // Remove then add moves only the first match to the end and shifts later entries down
            // one. For example, in five events a match at index 1 ends at index 4.
            arrayList.add(arrayList.remove(indexOf));
        }
        return events;
    }

    public static synchronized ArrayList<TaskTemplate> getSortedTaskTemplates() {
        // Sorts the shared list in place into ascending natural order and returns that same list.
        Collections.sort(getTaskTemplates());
        return taskTemplates;
    }

    public static ArrayList<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    public static ArrayList<SolutionTemplate> getSolutionTemplates() {
        if (solutionTemplates == null) {
            solutionTemplates = new ArrayList<>();
        }
        return solutionTemplates;
    }

    public static ArrayList<TaskCategory> getTaskCategories() {
        if (taskCategories == null) {
            taskCategories = new ArrayList<>();
        }
        return taskCategories;
    }

    public static ArrayList<TaskTemplate> getTaskTemplates() {
        if (taskTemplates == null) {
            taskTemplates = new ArrayList<>();
        }
        return taskTemplates;
    }

    public static void resetDocuments() {
        documents = new HashMap();
    }

    public static void clearLocationsAndCategories() {
        // Setting null rather than an empty list means the next getLocations or getCategories call
        // creates a fresh empty one.
        locations = null;
        categories = null;
    }

    public static void resetEventsAndDocuments() {
        // Both are new instances, so code that still holds the old list or map keeps its old
        // contents.
        events = new ArrayList<>();
        documents = new HashMap();
    }

    public static void resetSolutionTemplates() {
        solutionTemplates = new ArrayList<>();
    }

    public static void resetTaskCategories() {
        taskCategories = new ArrayList<>();
    }

    public static void resetTaskTemplates() {
        taskTemplates = new ArrayList<>();
    }

    public static void setCategories(ArrayList<Category> arrayList) {
        // Stores the caller's list itself, so later changes through either reference show in both.
        categories = arrayList;
    }

    public static void setEntities(ArrayList<Entity> arrayList) {
        entities = arrayList;
    }

    public static void setLocations(ArrayList<Location> arrayList) {
        locations = arrayList;
    }

    public static void setProfiles(ArrayList<Profile> arrayList) {
        profiles = arrayList;
    }
}
