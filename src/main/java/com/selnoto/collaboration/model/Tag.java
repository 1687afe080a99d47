/*
 * Records a tag, a name and description attached to one commit of a named branch, with who tagged
 * it and when. The public constructor stamps the current time and the ACTIVE status. The
 * no-argument constructor sets neither, so both stay null.
 */
package com.selnoto.collaboration.model;

import com.selnoto.collaboration.constants.StatusEnum;

import java.util.Date;

/**
 * A named copy of a branch as of one commit.
 */
public class Tag extends Audited {

    private Long id;
    private String repoName;
    private String projectName;
    private String branchName;
    private String name;
    private String description;
    private Commit commit;
    private String taggedBy;
    private Date taggedDate;

    /**
     * Package-private, and leaves every field null.
     */
    Tag() {
    }

    public Tag(String repoName, String projectName, String branchName, String name, String description,
            Commit commit, String taggedBy) {
        this.repoName = repoName;
        this.projectName = projectName;
        this.branchName = branchName;
        this.name = name;
        this.description = description;
        this.commit = commit;
        this.taggedBy = taggedBy;
        // Read from the clock when the tag is built, not passed in, so it cannot be given another
        // time through this class.
        this.taggedDate = new Date();
        setStatus(StatusEnum.ACTIVE.getCode());
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTaggedBy() {
        return taggedBy;
    }

    public Date getTaggedDate() {
        return taggedDate;
    }
}
