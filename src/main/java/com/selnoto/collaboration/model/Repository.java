/*
 * A repository known by its name, carrying the audit fields of Audited.
 */
package com.selnoto.collaboration.model;

/**
 * A repository holding projects.
 */
public class Repository extends Audited {

    private Long id;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
