/*
 * Represents a named file or folder of one branch, with its latest commit, its lock and the
 * resource it was renamed to. Every resource built by the main constructor starts with the ADDED
 * status code. The copy constructor reuses that constructor and then carries over the status and
 * modification fields. setLock keeps the lock's resource set consistent with this resource's lock
 * field.
 */
package com.selnoto.collaboration.model;

import com.selnoto.collaboration.constants.StatusEnum;

import java.util.Date;

/**
 * A file or folder of a branch. A locked resource points at its lock.
 */
public class Resource extends Audited {

    private Long resourceId;
    private String repoName;
    private String projectName;
    private String branchName;
    private String resourceName;
    private Lock lock;
    private Commit latestCommit;
    private Resource renamedTo;

    Resource() {
    }

    /**
     * A copy of the given resource, not locked and not renamed.
     */
    public Resource(Resource resource) {
        // Copies the repository, project, branch, name, creator and latest commit. Lock, renamedTo
        // and resourceId stay unset, so the copy starts unlocked with a null id.
        this(resource.getRepoName(), resource.getProjectName(), resource.getBranchName(),
                resource.getResourceName(), resource.getCreatedBy(), resource.getCreatedDate(), resource.latestCommit);
        // Overwrites the ADDED status that the main constructor set with the source resource's
        // status.
        setStatus(resource.getStatus());
        setModifiedBy(resource.getModifiedBy());
        setModifiedDate(resource.getModifiedDate());
    }

    /**
     * A resource added by the given commit.
     */
    public Resource(String repoName, String projectName, String branchName, String resourceName,
            String createdBy, Date createdDate, Commit latestCommit) {
        this.repoName = repoName;
        this.projectName = projectName;
        this.branchName = branchName;
        this.resourceName = resourceName;
        this.latestCommit = latestCommit;
        setCreatedBy(createdBy);
        setCreatedDate(createdDate);
        setStatus(StatusEnum.ADDED.getCode());
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getBranchName() {
        return branchName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public Lock getLock() {
        return lock;
    }

    /**
     * Moves this resource to the given lock, or out of its lock for null.
     */
    public void setLock(Lock lock) {
        // The old lock's set is updated only when switching to a different lock. Passing the same
        // lock leaves it alone, and the add below is then a no-op on the Set. Passing null removes
        // the resource from its old lock and adds it nowhere.
        if (this.lock != null && this.lock != lock) {
            this.lock.getResources().remove(this);
        }
        if (lock != null) {
            lock.getResources().add(this);
        }
        this.lock = lock;
    }

    public void setLatestCommit(Commit latestCommit) {
        this.latestCommit = latestCommit;
    }

    public void setRenamedTo(Resource renamedTo) {
        this.renamedTo = renamedTo;
    }
}
