/*
 * Describes one branch of a project in a repository, with a sync flag and its head commit. All
 * members are plain accessors with no checks, and the audit fields come from Audited.
 */
package com.selnoto.collaboration.model;

/**
 * A branch of a project, pointing at its head commit.
 */
public class Branch extends Audited {

    private Long id;
    private String repoName;
    private String projectName;
    private String branchName;
    /**
     * A Boolean wrapper, so the flag can be null as well as true or false.
     */
    private Boolean inSync;
    /**
     * Holds the Commit object itself, so reading it gives the full head commit, not just a
     * reference.
     */
    private Commit headCommit;

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public Boolean getInSync() {
        return inSync;
    }

    public void setInSync(Boolean inSync) {
        this.inSync = inSync;
    }

    public Commit getHeadCommit() {
        return headCommit;
    }

    public void setHeadCommit(Commit headCommit) {
        this.headCommit = headCommit;
    }
}
