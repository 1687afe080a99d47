/*
 * Stand-in for the host server's organisation user: an id and its display name.
 */
package com.selnoto.tempo.orgmapping.service.model;

public class OrgUserID {

    private final String id;
    private final String displayName;

    public OrgUserID(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
