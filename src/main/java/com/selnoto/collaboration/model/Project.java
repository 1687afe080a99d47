/*
 * Describes a project in a repository, with its names, a description and the audit fields from
 * Audited.
 */
package com.selnoto.collaboration.model;

/**
 * A designer project shared into a repository.
 */
public class Project extends Audited {

    private Long id;
    /**
     * The repository is named by a String, not held as a Repository object.
     */
    private String repoName;
    private String projectName;
    private String description;

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
