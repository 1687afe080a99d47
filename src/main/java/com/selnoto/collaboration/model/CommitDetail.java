package com.selnoto.collaboration.model;

/**
 * What one commit did to one resource, as a StatusEnum code.
 */
public class CommitDetail {

    private Long id;
    private Commit commit;
    private Resource resource;
    private Integer status;

    CommitDetail() {
    }

    public CommitDetail(Commit commit, Resource resource, Integer status) {
        this.commit = commit;
        this.resource = resource;
        this.status = status;
    }

    public Resource getResource() {
        return resource;
    }

    public Integer getStatus() {
        return status;
    }
}
