/*
 * Holds a row's status code and who created and last modified it, and when, for Branch, Project,
 * Repository and Tag, which extend it. It sets nothing itself, so each field stays null until a
 * caller or a subclass sets it.
 */
package com.selnoto.collaboration.model;

import java.util.Date;

/**
 * The status and the creation and modification details of a row.
 */
public abstract class Audited {

    /**
     * A wrapper type, so a row with no status stays null; Tag's constructor fills it with the
     * ACTIVE code of StatusEnum.
     */
    private Integer status;
    private String createdBy;
    private Date createdDate;
    private String modifiedBy;
    private Date modifiedDate;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
