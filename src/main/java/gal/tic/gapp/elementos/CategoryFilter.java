/*
 * Selects whether a category list is narrowed to request categories or to incident categories. The
 * constructor is private, so the two factories are the only way to build one, and each factory
 * sets exactly one of the two flags.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeTypeMarker;

@RuntimeTypeMarker
public class CategoryFilter {
    private boolean requestFilter;
    private boolean incidentFilter;

    private CategoryFilter(boolean request, boolean incident) {
        this.requestFilter = request;
        this.incidentFilter = incident;
    }

    public static CategoryFilter forIncident() {
        return new CategoryFilter(false, true);
    }

    public static CategoryFilter forRequest() {
        return new CategoryFilter(true, false);
    }

    public boolean isIncidentFilter() {
        return incidentFilter;
    }

    public boolean isRequestFilter() {
        return requestFilter;
    }
}
