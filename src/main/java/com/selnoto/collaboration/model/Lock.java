/*
 * Represents a lock that one workspace holds on resources, with who locked and unlocked it, when,
 * and a status code. The lock and each Resource point at each other. setResources here and
 * Resource.setLock keep both sides in step, each calling the other's collection or field.
 */
package com.selnoto.collaboration.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The lock that one workspace holds on a set of resources.
 */
public class Lock {

    private Long lockId;
    private String lockedBy;
    private Date lockedDate;
    private String workspaceId;
    private String unlockedBy;
    private Date unlockedDate;
    private Integer status;
    /**
     * Kept in step with each member's lock field by setResources and Resource.setLock.
     */
    private Set<Resource> resources = new HashSet<Resource>();

    public Long getLockId() {
        return lockId;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public Date getLockedDate() {
        return lockedDate;
    }

    public void setLockedDate(Date lockedDate) {
        this.lockedDate = lockedDate;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    public void setUnlockedBy(String unlockedBy) {
        this.unlockedBy = unlockedBy;
    }

    public void setUnlockedDate(Date unlockedDate) {
        this.unlockedDate = unlockedDate;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Set<Resource> getResources() {
        return resources;
    }

    /**
     * Locks the given resources with this lock, and releases those it held that are not among them.
     */
    public void setResources(Set<Resource> resources) {
        // Iterates a copy because Resource.setLock(null) removes the resource from this.resources,
        // which would otherwise change the set while the loop walks it.
        for (Resource resource : new HashSet<Resource>(this.resources)) {
            if (!resources.contains(resource)) {
                resource.setLock(null);
            }
        }
        // The caller's set is adopted, not copied. setLock(this) below adds each resource to it
        // again, which a Set ignores as a duplicate. A null set throws NullPointerException.
        this.resources = resources;
        for (Resource resource : resources) {
            resource.setLock(this);
        }
    }
}
