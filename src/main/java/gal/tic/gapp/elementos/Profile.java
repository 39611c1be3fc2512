/*
 * Represents a profile with its id, name, default entity id, default recursivity and an iterated
 * counter, and passes it between components as a Parcelable whose read order mirrors
 * writeToParcel. Equality compares only profileId, and toString returns the name.
 */
package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import app.callback.RuntimeTypeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class Profile implements Parcelable {
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
    private int profileId;
    private int defaultEntityId;
    private String name;
    private int defaultRecursivity;
    private int iterated;

    public Profile(int profileId, String name, int defaultEntityId, int defaultRecursivity) {
        this.profileId = profileId;
        // The full constructor resets iterated to 0, while the parcel constructor restores
        // whatever value was written.
        this.iterated = 0;
        this.name = name;
        this.defaultEntityId = defaultEntityId;
        this.defaultRecursivity = defaultRecursivity;
    }

    public Profile(Parcel in) {
        profileId = in.readInt();
        defaultEntityId = in.readInt();
        name = in.readString();
        defaultRecursivity = in.readInt();
        iterated = in.readInt();
    }

    /**
     * Sets only the id and leaves name null, so toString returns null, yet this profile still
     * equals any other profile with the same id.
     */
    public Profile(int profileId) {
        this.profileId = profileId;
    }

    public int getDefaultEntityId() {
        return defaultEntityId;
    }

    public int getDefaultRecursivity() {
        return defaultRecursivity;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getIterated() {
        return iterated;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Name, defaults and iterated are ignored, so new Profile(4) equals a fully built profile
        // with id 4.
        return obj instanceof Profile && ((Profile) obj).profileId == this.profileId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profileId);
        dest.writeInt(defaultEntityId);
        dest.writeString(name);
        dest.writeInt(defaultRecursivity);
        dest.writeInt(iterated);
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setIterated(int iterated) {
        this.iterated = iterated;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NotNull
    @Override
    public String toString() {
        return name;
    }
}
