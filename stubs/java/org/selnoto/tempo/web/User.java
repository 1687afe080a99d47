/*
 * Stand-in for the host server's signed-in user, built from the properties
 * that the token service gives for a token.
 */
package org.selnoto.tempo.web;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.selnoto.tempo.security.Property;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "user";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ROLE = "role";

    private final String token;
    private String name;
    private String displayName;
    private final List<String> roles = new ArrayList<String>();

    public User(String token, String tenant, Property[] properties) {
        this.token = token;
        for (Property property : properties) {
            if (NAME.equals(property.getName())) {
                name = property.getValue();
            } else if (DISPLAY_NAME.equals(property.getName())) {
                displayName = property.getValue();
            } else if (ROLE.equals(property.getName())) {
                roles.add(property.getValue());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String[] getRoles() {
        return roles.toArray(new String[0]);
    }

    /**
     * The stand-in's user list holds no super administrator.
     */
    public boolean isSuperAdmin() {
        return false;
    }
}
