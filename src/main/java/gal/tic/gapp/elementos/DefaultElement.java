/*
 * Base class for named items that have an id, a short name, a complete name and an optional entity
 * name; subclasses such as Category and Location set these public fields directly. toString
 * returns the complete name, so anything that renders the object through toString shows that name.
 */
package gal.tic.gapp.elementos;

import androidx.annotation.Nullable;

import app.callback.RuntimeTypeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class DefaultElement {
    public int elementId;
    public String name;
    public String completeName;
    public String entityCompleteName;

    /**
     * Leaves every field null or 0; Category's parcel constructor relies on this and fills the
     * fields afterwards.
     */
    public DefaultElement() {
    }

    public DefaultElement(int id, String name, String completeName, @Nullable String entityCompleteName) {
        this.elementId = id;
        this.name = name;
        this.completeName = completeName;
        this.entityCompleteName = entityCompleteName;
    }

    public String getCompleteName() {
        return completeName;
    }

    public int getElementId() {
        return elementId;
    }
    public String getName() {
        return name;
    }

    public void setElementId(int elementId) {
        this.elementId = elementId;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String toString() {
        return completeName;
    }
}
