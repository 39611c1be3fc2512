/*
 * Describes an add-on plug-in for display and management: its logo, author, names, links, version
 * and a numeric state, passed between components as a Parcelable. State codes are the STATE_
 * constants; isActive counts only STATE_ENABLED as on, and setState changes the state. The Parcel
 * constructor reads the fields in the order writeToParcel writes them, with the two Uris nested as
 * Parcelables. The nested classes hold further groups of constants and carry no state.
 */
package gal.tic.gapp.elementos;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.callback.RuntimeTypeMarker;

@RuntimeTypeMarker
public class Plugin implements Parcelable {


    /**
     * The state codes are not consecutive: -1, 1, 2, 4, 6, 10 and 20 each name a different state,
     * so code must compare against these constants rather than against ranges.
     */
    public static final int STATE_NOT_COMPATIBLE = -1;
    public static final int STATE_ENABLED = 1;
    public static final int STATE_DISABLED = 4;
    public static final int STATE_NEW = 2;
    public static final int STATE_OUTDATED = 6;
    public static final int STATE_GAPP_REQUIRED = 10;
    public static final int STATE_NOT_SUPPORTED = 20;
    /** Keys of the plug-ins in ConfigGapp.plugins (see its add*Plugin methods). */
    public static final int TAM_ID = 3;
    public static final int ACTUALTIME_ID = 5;
    public static final int CREDIT_ID = 6;
    public static final int FUSION_ID = 7;
    public static final Creator<Plugin> CREATOR = new Creator<Plugin>() {
        @Override
        public Plugin createFromParcel(Parcel in) {
            return new Plugin(in);
        }

        @Override
        public Plugin[] newArray(int size) {
            return new Plugin[size];
        }
    };
    /**
     * These numbered codes share values with the named states: STATE_ONE equals STATE_ENABLED,
     * STATE_TWO equals STATE_NEW, STATE_FOUR equals STATE_DISABLED and STATE_SIX equals
     * STATE_OUTDATED, so a stored state value cannot tell the two sets apart.
     */
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;
    public static final int STATE_SIX = 6;
    public static final int STATE_SEVEN = 7;
    public static final int STATE_EIGHT = 8;
    private String author;
    private Uri authorUrl;
    private int logo;
    private String logoUrl;
    private String name;
    private String internalName;
    private int pluginId;
    private Uri pluginUrl;
    private int state;
    private String version;

    /**
     * New plugins start in STATE_NEW with an empty version; pluginId stays 0 until setPluginId is
     * called.
     */
    public Plugin(int logo, String author, String name, String internalName,
                  Uri pluginUrl, Uri authorUrl, @Nullable String logoUrl) {
        this.state = STATE_NEW;
        this.logo = logo;
        this.version = "";
        this.author = author;
        this.name = name;
        this.internalName = internalName;
        this.pluginUrl = pluginUrl;
        this.authorUrl = authorUrl;
        this.logoUrl = logoUrl;
    }

    /**
     * Works like the first constructor but takes an explicit starting state, for example
     * STATE_ENABLED to build a plug-in that is already active; pluginId still stays 0.
     */
    public Plugin(int logo, String author, String name, String internalName,
                  Uri pluginUrl, Uri authorUrl, @Nullable String logoUrl, int state) {
        this.state = state;
        this.logo = logo;
        this.version = "";
        this.author = author;
        this.name = name;
        this.internalName = internalName;
        this.pluginUrl = pluginUrl;
        this.authorUrl = authorUrl;
        this.logoUrl = logoUrl;
    }

    /**
     * Reads pluginId first and logoUrl last, mirroring writeToParcel field for field; changing the
     * order in only one of the two methods breaks unparcelling.
     */
    public Plugin(Parcel in) {
        pluginId = in.readInt();
        state = in.readInt();
        logo = in.readInt();
        version = in.readString();
        author = in.readString();
        name = in.readString();
        internalName = in.readString();
        // Uris are nested Parcelables and need a class loader to be recreated; a null Uri written
        // by writeParcelable reads back as null.
        pluginUrl = in.readParcelable(Uri.class.getClassLoader());
        authorUrl = in.readParcelable(Uri.class.getClassLoader());
        logoUrl = in.readString();
    }

    public int getLogo() {
        return logo;
    }


    public String getLogoUrl() {
        return logoUrl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Uri getPluginUrl() {
        return pluginUrl;
    }

    public Uri getAuthorUrl() {
        return authorUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPluginId() {
        return pluginId;
    }

    public void setPluginId(int pluginId) {
        this.pluginId = pluginId;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setLogo(int logo) {
        this.logo = logo;
    }

    /**
     * Only STATE_ENABLED counts as active; every other state, including the default STATE_NEW, reads
     * as inactive.
     */
    public boolean isActive() {
        return this.state == STATE_ENABLED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Store the values in the parcel
     *
     * @param parcel The parcel
     * @param flags  The flags
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(pluginId);
        parcel.writeInt(state);
        parcel.writeInt(logo);
        parcel.writeString(version);
        parcel.writeString(author);
        parcel.writeString(name);
        parcel.writeString(internalName);
        // The Uris are written with the same flags that writeToParcel received, while logoUrl is
        // written as a plain string, so a null logoUrl survives the round trip.
        parcel.writeParcelable(pluginUrl, flags);
        parcel.writeParcelable(authorUrl, flags);
        parcel.writeString(logoUrl);
    }


    /**
     * Groups a string key and six mode codes numbered 0 through 5; nothing in Plugin reads them.
     */
    public static class InventoryConstants {
        public static final String ACTUAL_TIME = "ACTUALTIME";
        public static final int MODE_ZERO = 0;
        public static final int MODE_ONE = 1;
        public static final int MODE_TWO = 2;
        public static final int MODE_THREE = 3;
        public static final int MODE_FOUR = 4;
        public static final int MODE_FIVE = 5;
    }

    /**
     * Three level codes, 0 through 2, with no behaviour attached.
     */
    public static class LevelConstants {
        public static final int LEVEL_ZERO = 0;
        public static final int LEVEL_ONE = 1;
        public static final int LEVEL_TWO = 2;
    }

    public static class DeepLink {
        public static final String DEEP_LINK_PREFIX = "https://glpi-project.github.io/android-inventory-agent/deeplink?data=";
    }

}
