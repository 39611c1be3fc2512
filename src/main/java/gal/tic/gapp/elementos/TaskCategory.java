/*
 * Holds a task category's id, short name and complete name as final fields, built from raw values
 * or copied from a SearchableTaskCategory. toString returns the complete name, so anything that
 * renders the category through toString shows the full form rather than the short name.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeTypeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class TaskCategory {
    private final String name;
    private final String completeName;
    private final int categoryId;

    public TaskCategory(String name, String completeName, int categoryId) {
        this.name = name;
        this.completeName = completeName;
        this.categoryId = categoryId;
    }

    public TaskCategory(@NotNull SearchableTaskCategory category) {
        this.name = category.getName();
        this.completeName = category.getCompleteName();
        this.categoryId = category.getId();
    }

    public String getCompleteName() {
        return completeName;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public String toString() {
        return completeName;
    }
}
