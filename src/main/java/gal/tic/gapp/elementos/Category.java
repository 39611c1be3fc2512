/*
 * Holds a category with request and incident flags stored as ints, and passes it between
 * components as a Parcelable. It can be built from raw values, from a SearchableCategory, or from
 * a Parcel through CREATOR, whose read order mirrors writeToParcel. Equality compares only
 * elementId.
 */
package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.callback.RuntimeTypeMarker;

@RuntimeTypeMarker
public class Category extends DefaultElement implements Parcelable {
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
    /**
     * Stored as an int rather than a boolean; isRequest treats only the value 1 as true, so 2 or
     * -1 read as false, and incidentFlag follows the same rule.
     */
    private int requestFlag;
    private int incidentFlag;

    public Category(
            int id,
            String completeName,
            @Nullable String entityCompleteName,
            int isRequest,
            int isIncident
    ) {
        // The short name is fixed to a constant here; only the complete name and the entity name
        // come from the caller.
        super(id, "vacio", completeName, entityCompleteName);
        this.requestFlag = isRequest;
        this.incidentFlag = isIncident;
    }

    public Category(SearchableCategory category) {
        super(category.getId(), category.getName(), category.getCompleteName(), null);
        // Converts the boolean back to the 1 or 0 form that the flags and the parcel use.
        this.requestFlag = category.isRequest() ? 1 : 0;
        this.incidentFlag = category.isIncident() ? 1 : 0;
    }

    /**
     * The implicit DefaultElement constructor leaves every field at its default until
     * readFromParcel fills them from the parcel's current position.
     */
    public Category(Parcel in) {
        readFromParcel(in);
    }

    public boolean isIncident() {
        return incidentFlag == 1;
    }

    public boolean isRequest() {
        return requestFlag == 1;
    }

    /**
     * Reads the id, names and two flags in the order writeToParcel writes them; both methods must
     * change together.
     */
    public void readFromParcel(Parcel in) {
        elementId = in.readInt();
        name = in.readString();
        completeName = in.readString();
        entityCompleteName = in.readString();
        requestFlag = in.readInt();
        incidentFlag = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Category) {
            // Names and flags are ignored, so two categories with the same id but different names
            // are equal.
            return this.elementId == ((Category) obj).elementId;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(elementId);
        dest.writeString(name);
        dest.writeString(completeName);
        dest.writeString(entityCompleteName);
        dest.writeInt(requestFlag);
        dest.writeInt(incidentFlag);
    }

    public void setIncident(int incident) {
        this.incidentFlag = incident;
    }

    public void setRequest(int request) {
        this.requestFlag = request;
    }
}
