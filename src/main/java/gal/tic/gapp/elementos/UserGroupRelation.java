/*
 * Holds one user or group entry: id, status, name, an optional alternative email and a numeric
 * external id, all mutable through setters. Equality and hashing look only at id, so instances
 * sharing an id are interchangeable as set members or map keys.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeTypeMarker;

@RuntimeTypeMarker
public class UserGroupRelation {
    /**
     * These ids are all that tells the three shared header instances apart, so any relation
     * created with id 10 equals ASSIGNED_HEADER whatever its name or status.
     */
    public final static int ASSIGNED_HEADER_ID = 10;
    public final static int WATCHER_HEADER_ID = 11;
    public final static int REQUESTER_HEADER_ID = 12;

    public final static UserGroupRelation ASSIGNED_HEADER = new UserGroupRelation(ASSIGNED_HEADER_ID, 0, "");
    public final static UserGroupRelation WATCHER_HEADER = new UserGroupRelation(WATCHER_HEADER_ID, 0, "");
    public final static UserGroupRelation REQUESTER_HEADER = new UserGroupRelation(REQUESTER_HEADER_ID, 0, "");

    private String alternativeEmail;
    private int glpiId;
    private String name;
    private int status;
    private int id;

    public UserGroupRelation(int id, int status, String name) {
        this.name = name;
        this.status = status;
        this.id = id;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public int getGlpiId() {
        return glpiId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        // Name, status and email are ignored; instanceof also yields false for null.
        return o instanceof UserGroupRelation && ((UserGroupRelation) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
    }

    public void setGlpiId(int glpiId) {
        this.glpiId = glpiId;
    }

    /**
     * The id is the hash code, so an instance stored in a hash-based collection is not found again
     * after its id changes.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
