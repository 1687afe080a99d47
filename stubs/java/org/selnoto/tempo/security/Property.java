/*
 * Stand-in for the host server's security property: one name and value of a
 * signed-in user, as the token service hands them out.
 */
package org.selnoto.tempo.security;

import java.io.Serializable;

public class Property implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
