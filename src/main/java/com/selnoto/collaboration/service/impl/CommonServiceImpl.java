/*
 * Implements the shared read operations by calling the DAO and reshaping its Branch, Commit and
 * Tag objects, or its name lists, into string-keyed maps that callers can serialize. Each method
 * catches DAO failures and rethrows them as a ProcessingException, whose message is resolved
 * through messageSource. The class-level @Transactional names ProcessingException in rollbackFor,
 * so these rethrown checked exceptions roll the transaction back. By Spring's default rule, a
 * checked exception would not cause a rollback. Spring injects both collaborators through their
 * collab-qualified beans.
 */
package com.selnoto.collaboration.service.impl;

import com.selnoto.collaboration.constants.StatusEnum;
import com.selnoto.collaboration.dao.DAO;
import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.model.Branch;
import com.selnoto.collaboration.model.Commit;
import com.selnoto.collaboration.model.Tag;
import com.selnoto.collaboration.service.CommonService;
import com.selnoto.collaboration.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.transaction.annotation.Transactional;

@Transactional(rollbackFor = { ProcessingException.class })
public class CommonServiceImpl implements CommonService {

    private static final Logger log = Logger.getLogger(CommonServiceImpl.class);

    // This is set only through setDao, and every method dereferences it without a null check, so
    // it must be injected before any call.
    private DAO dao;

    // This is injected by field, and setMessageSource can replace it later. It is used only to
    // resolve the messages of thrown ProcessingExceptions.
    @Autowired
    @Qualifier("collab.messageSource")
    private ResourceBundleMessageSource messageSource;


    @Autowired
    @Qualifier("collab.dao")
    public final void setDao(DAO dao) {
        this.dao = dao;
    }


    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    // Despite the name, this produces one map per branch rather than per project. The list is
    // created after the DAO call succeeds, so the method returns an empty list, never null, when
    // the DAO returns null or every branch is deleted.
    @Override
    public final List<Map<String, Object>> fetchProjects(User user, String repoName) throws ProcessingException {
        log.info("In fetchProjects");
        List<Map<String, Object>> projectsDetail = null;
        try {
            List<Branch> branches = dao.fetchBranchesFromRepo(repoName);
            projectsDetail = new ArrayList<Map<String, Object>>();
            if (branches != null) {
                // For example, if the DAO returns three branches and one has status DELETED, the
                // result holds two maps.
                for (Iterator<Branch> itrBranch = branches.iterator(); itrBranch.hasNext();) {
                    Branch branch = itrBranch.next();
                    Map<String, Object> projectDetail = null;
                    // Skip branches marked as deleted
                    if (branch.getStatus().intValue() != StatusEnum.DELETED.getCode()) {

                        projectDetail = new HashMap<String, Object>();
                        projectDetail.put("projectName", branch.getProjectName());
                        projectDetail.put("branch", branch.getBranchName());
                        projectDetail.put("createdBy", branch.getCreatedBy());
                        projectDetail.put("createdOn", branch.getCreatedDate());
                        projectDetail.put("modifiedBy", branch.getModifiedBy());
                        projectDetail.put("modifiedOn", branch.getModifiedDate());
                        projectsDetail.add(projectDetail);
                    }
                }
            } else {
                // This warns only on a null result; an empty list from the DAO passes silently and
                // yields an empty result.
                log.warn("No projects in the database for repo : " + repoName);
            }
        } catch (DataAccessException e) {
            log.error("DAO exception occurred while fetching projects for repository : " + repoName, e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.projects", messageSource),e);
        }
        return projectsDetail;
    }

    @Override
    public Map<String, Object> fetchRepositoryNames() throws ProcessingException {
        Map<String, Object> repoNamesDetail =new HashMap<String, Object>();
        try {
            List<String> repoNames = dao.fetchRepositoryNames();
            
            repoNamesDetail.put("repoNames", repoNames);
            
        } catch (DataAccessException e) {
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.repositories.name", messageSource),e);
        }
        
        return repoNamesDetail;
    }

    @Override
    public Map<String, Object> fetchBranches(String repoName, String projectName) throws ProcessingException {
        Map<String, Object> branchesNameDetail = new HashMap<String, Object>();
        try {
            List<String> branchesName = dao.fetchBranchNames(repoName, projectName);
            branchesNameDetail.put("branches", branchesName);
            
        } catch(DataAccessException e) {
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.branch", messageSource),e);
        }
        return branchesNameDetail;
    }

    @Override
    public final List<Map<String, Object>> fetchCommits(String repoName, String projName, String branchName, int start,
            int max) throws ProcessingException {
        List<Commit> commits = null;
        List<Map<String, Object>> commitsDetail = new ArrayList<Map<String, Object>>();
        try {
            commits = dao.fetchCommits(repoName, projName, branchName, start, max);
            if (commits != null) {
                for (Iterator<Commit> itrCommit = commits.iterator(); itrCommit.hasNext();) {
                    Map<String, Object> commitDetails = new HashMap<String, Object>();
                    Commit commit = itrCommit.next();
                    commitDetails.put("commitMessage", commit.getCommitMessage());
                    // Callers must read these exact key strings, including the spelling
                    // "commitedBy", which mirrors the model getter.
                    commitDetails.put("commitedBy", commit.getCommitedBy());
                    commitDetails.put("commitedOn", commit.getCommitedDate());
                    commitDetails.put("commitId", commit.getCommitId());
                    commitDetails.put("branch", commit.getBranchName());
                    commitDetails.put("projectName", commit.getProjectName());
                    commitDetails.put("repoName", commit.getRepoName());
                    commitsDetail.add(commitDetails);
                }
            }
        } catch (Exception e) {
            log.error("Exception in service while fetching commits", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.commits", messageSource),e);
        }
        return commitsDetail;
    }

    @Override
    public List<Map<String, Object>> fetchTags(String repoName, String projName) throws ProcessingException {
        List<Map<String, Object>> tagsDetail = new ArrayList<Map<String, Object>>();
        try {
            List<Tag> tags = dao.fetchTags(repoName, projName);
            for (Iterator<Tag> tagItr = tags.iterator(); tagItr.hasNext();) {
                Map<String, Object> tagDetails = new HashMap<String, Object>();
                Tag tag = tagItr.next();
                tagDetails.put("tagName", tag.getName());
                // The tag fields are exposed under "createdBy" and "createdOn", the same keys used
                // for branches in fetchProjects, so callers can read both shapes alike.
                tagDetails.put("createdBy", tag.getTaggedBy());
                tagDetails.put("createdOn", tag.getTaggedDate());
                tagDetails.put("description", tag.getDescription());
                tagsDetail.add(tagDetails);
            }
        } catch (Exception e) {
            log.error("Exception in service while fetching commits", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.tags", messageSource),e);
        }
        return tagsDetail;
    }
}
