/*
 * Declares a service contract, extending CommonService, for managing repositories, projects,
 * branches, tags and locks, and for reading resources, commit history, contributors and
 * documentation. Methods that create, delete, unlock or update take the acting User, as does
 * fetchProjectDetails. The remaining reads are keyed by repository, project and branch names.
 * Results are mostly loose lists or string-keyed maps, with long counts offered beside some list
 * methods.
 */
package com.selnoto.collaboration.service;

import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.model.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.selnoto.tempo.web.User;

public interface WIService extends CommonService {

    Map<String, Object> createRepository(User user, String repoName) throws ProcessingException;

    List<Object> fetchRepositories() throws ProcessingException;

    Map<String, Object> deleteRepository(User user, String repoName) throws ProcessingException;

    /**
     * The result is a two-level string map. resourcesPath is passed together with the repository,
     * project and branch names to pick which resources are read.
     */
    Map<String, Map<String, String>> fetchResources(String repoName, String projectName, String branch, String resourcesPath)
        throws ProcessingException;

    /**
     * This returns a count rather than a list, so a caller can size paging without loading the
     * commits.
     */
    long fetchCommitCount(String repoName, String projectName, String branch) throws ProcessingException;

    List<Object> fetchLocks(String repoName, String projectName, String branchName) throws ProcessingException;

    Resource fetchResource(String repoName, String projectName, String branchName, String resourceName)
        throws ProcessingException;

    Map<String, Object> deleteProject(User user, String repoName, String projectName) throws ProcessingException;

    Map<String, Object> fetchProject(String repoName, String projName) throws ProcessingException;

    Map<String, Object> deleteBranch(User user, String repoName, String projectName, String branch)
        throws ProcessingException;

    Map<String, Object> unlockResource(User user, String repoName, String projectName, String branch, String resourceName)
        throws ProcessingException;

    /**
     * start and max bound the returned window of commits. searchCommits takes the same pair and
     * also filters by committer.
     */
    List<Object> fetchCommitsBasedOnTS(int start, int max) throws ProcessingException;

    Map<String, Object> fetchCommitsResources(String commitId) throws ProcessingException;

    /**
     * This is the count counterpart of fetchLocks and uses the same three scoping arguments.
     */
    long fetchLockCount(String repoName, String projectName, String branchName) throws ProcessingException;

    List<Object> fetchProjectDetails(User user, String repoName) throws ProcessingException;

    String fetchProjectDescription(String repoName, String projectName) throws ProcessingException;

    List<String> fetchProjectContributors(String repoName, String projectName) throws ProcessingException;

    List<Object> searchCommits(String repoName, String projectName, String commitedBy, int start, int max)
        throws ProcessingException;

    Map<String, Object> updateProjectDescription(User user, String repoName, String projName, String description)
        throws ProcessingException;

    Map<String, Object> deleteTag(User user, String repoName, String projectName, String tag) throws ProcessingException;

    Map<String, Object> fetchBranchDetails(String repoName, String projectName) throws ProcessingException;

    /**
     * These are the only two methods here that declare no checked exception. showSVG returns
     * nothing and writes its output through the given servlet response.
     */
    HashMap<String, Object> fetchDocumentationData(String repoName, String projName, String branch, String resourceName);

    void showSVG(String repoName, String projName, String branch, String resourceName, HttpServletResponse response);

}
