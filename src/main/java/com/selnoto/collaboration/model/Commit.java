/*
 * Holds one commit's identity and its place (repository, project and branch), with its author,
 * message, storage path and the set of per-resource details. The date is stored only as a long and
 * converted to and from Date at each access.
 */
package com.selnoto.collaboration.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A commit of a branch; its details tell which resources it added, modified,
 * deleted or renamed. The commit date is kept as milliseconds.
 */
public class Commit extends Audited {

    private String commitId;
    private String repoName;
    private String projectName;
    private String branchName;
    private String commitMessage;
    private String commitedBy;
    /**
     * Milliseconds since the epoch. It is zero until setCommitedDate is called, so getCommitedDate
     * on a fresh commit gives the epoch instant.
     */
    private long commitedDateLongVal;
    private String commitPath;
    private Set<CommitDetail> details = new HashSet<CommitDetail>();

    /**
     * Builds a new Date on each call, so changing the returned object leaves the stored value as
     * it was.
     */
    public Date getCommitedDate() {
        return new Date(commitedDateLongVal);
    }

    /**
     * A null date throws NullPointerException from getTime.
     */
    public void setCommitedDate(Date commitedDate) {
        this.commitedDateLongVal = commitedDate.getTime();
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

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

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        this.commitMessage = commitMessage;
    }

    public String getCommitedBy() {
        return commitedBy;
    }

    public void setCommitedBy(String commitedBy) {
        this.commitedBy = commitedBy;
    }

    public String getCommitPath() {
        return commitPath;
    }

    public void setCommitPath(String commitPath) {
        this.commitPath = commitPath;
    }

    /**
     * Returns the live set itself, so callers add details by changing it; there is no setter.
     */
    public Set<CommitDetail> getDetails() {
        return details;
    }
}
