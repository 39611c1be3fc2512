/*
 * Holds the current user's auth token, ids, names, active profile, entity, a current Ticket and
 * per-status transfer rules, and passes them between components as a Parcelable. The Parcel
 * constructor must read the fields in the same order that writeToParcel writes them;
 * statusPermissions comes last, as JSON text that JsonParser turns back into an element. Both
 * getting and setting the token pass it through GappSettings.checkToken. isTransferAllowed checks
 * statusPermissions to decide whether a move from one status key to another is allowed.
 */
package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonArray;

import app.callback.RuntimeTypeMarker;
import app.cyravia.util.GappSettings;

@RuntimeTypeMarker
public class GlpiUser implements Parcelable {
    public static final Creator<GlpiUser> CREATOR = new Creator<GlpiUser>() {
        @Override
        public GlpiUser createFromParcel(Parcel in) {
            return new GlpiUser(in);
        }

        @Override
        public GlpiUser[] newArray(int size) {
            return new GlpiUser[size];
        }
    };
    private Entity entity;
    private Ticket currentTicket;
    private String username;
    /**
     * Initialised so that isAuthTokenEmpty has a non-null string to check before setAuthToken is
     * first called.
     */
    private String authToken = "";
    private int userId;
    private int ticketPermissions;
    private int activeProfileId;
    private boolean recursive;
    private String realName;
    private String name;
    private String imageUrl = "";
    private boolean canSign = false;
    /**
     * Either a JsonArray, which is read as having no restrictions, or a JsonObject keyed by origin
     * status, whose inner objects hold the blocked destination keys.
     */
    private JsonElement statusPermissions;

    public GlpiUser() {
    }

    public GlpiUser(Parcel in) {
        authToken = in.readString();
        username = in.readString();
        userId = in.readInt();
        ticketPermissions = in.readInt();
        realName = in.readString();
        name = in.readString();
        activeProfileId = in.readInt();
        entity = in.readParcelable(Entity.class.getClassLoader());
        recursive = in.readByte() != 0;
        currentTicket = in.readParcelable(Ticket.class.getClassLoader());
        imageUrl = in.readString();
        canSign = in.readByte() != 0;
        // Parses the JSON text that writeToParcel writes last; when no permissions were set, that
        // text is "{}", so the result is an empty object.
        statusPermissions = JsonParser.parseString(in.readString());
    }

    public String getAuthToken() {
        GappSettings.checkToken(authToken);
        return authToken;
    }

    public void setAuthToken(String authToken) {
        GappSettings.checkToken(authToken);
        this.authToken = authToken;
    }

    public Ticket getCurrentTicket() {
        return currentTicket;
    }

    public void setCurrentTicket(Ticket currentTicket) {
        this.currentTicket = currentTicket;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public int getActiveProfileId() {
        return activeProfileId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public int getTicketPermissions() {
        return ticketPermissions;
    }

    /**
     * Decides whether a move from status origin to status destiny is allowed. An entry for the
     * origin blocks exactly the destinations listed under it: with {"1":{"5":…}}, a move from 1 to
     * 5 returns false, while moves from 1 to 2 or from 3 to 5 return true.
     */
    public boolean isTransferAllowed(int origin, int destiny) {

        // same origin and destination
        if (origin == destiny) {
            return true;
        }

        // no permission restrictions loaded
        if (statusPermissions instanceof JsonArray) {
            return true;
        }

        // Past the array check, the value must be a JSON object, because Gson's getAsJsonObject
        // throws IllegalStateException for any other kind of element.
        JsonObject permissions = statusPermissions.getAsJsonObject();

        // Status ids are looked up as string keys because JSON object keys are strings; origin +
        // "" turns 3 into "3".
        if (permissions.has(origin + "")) {
            return !permissions.get(origin + "")
                    .getAsJsonObject()
                    .has(destiny + "");
        }

        // no restrictions defined for the origin
        return true;
    }

    public void setTicketPermissions(int ticketPermissions) {
        this.ticketPermissions = ticketPermissions;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /**
     * get the user name
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    public String getRealName() {
        // Stores the empty replacement for a null realName, so later calls and writeToParcel see
        // the same value.
        if (realName == null) {
            realName = "";
        }
        return realName;
    }

    /**
     * set the user name
     *
     * @param username String
     */
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write the content in a {@link Parcel}.
     *
     * @param dest  destination.
     * @param flags operation flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authToken);
        dest.writeString(username);
        dest.writeInt(userId);
        dest.writeInt(ticketPermissions);
        dest.writeString(realName);
        dest.writeString(name);
        dest.writeInt(activeProfileId);
        dest.writeParcelable(entity, flags);
        // Booleans are written as one byte each; the constructor reads any non-zero byte as true.
        dest.writeByte((byte) (recursive ? 1 : 0));
        dest.writeParcelable(currentTicket, flags);
        dest.writeString(imageUrl);
        dest.writeByte((byte) (canSign ? 1 : 0));
        // Writes "{}" when the field is null or when toString fails, so the reading constructor
        // always receives JSON text to parse.
        try {
            if (statusPermissions != null) {
                dest.writeString(statusPermissions.toString());
            } else {
                dest.writeString("{}");
            }
        } catch (Exception e) {
            dest.writeString("{}");
        }


    }

    public boolean isNotHelpdesk() {
        return !this.isHelpdesk();
    }

    public boolean isAuthTokenEmpty() {
        return this.authToken.isEmpty();
    }

    public boolean isHelpdesk() {
        return this.username.equalsIgnoreCase("helpdesk");
    }

    public boolean isCanSign() {
        return canSign;
    }

    public void setCanSign(boolean canSign) {
        this.canSign = canSign;
    }

    public void setActiveProfileId(Integer activeProfileId) {
        this.activeProfileId = activeProfileId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setStatusPermissions(JsonElement statusPermissions) {
        this.statusPermissions = statusPermissions;
    }
}
