/*
 * Declares a service contract, extending CommonService, for checking credentials, listing locked
 * resources, fetching a project, locking and unlocking resources, committing or sharing an
 * uploaded file, resetting a branch head and tagging a commit. Every method can throw
 * ProcessingException, and most return a string-keyed map, so callers depend on key names agreed
 * with the implementation rather than on types.
 */
package com.selnoto.collaboration.service;

import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.exception.ProcessingException;

import java.util.List;
import java.util.Map;

import org.selnoto.tempo.web.User;
import org.springframework.web.multipart.MultipartFile;

public interface DesignerService extends CommonService {
    Map<String, Object> authenticate(String userName, String password) throws ProcessingException;

    Map<String, Object> testConnection(String userName, String password) throws ProcessingException;

    List<String> getLockedResourceList(String workspaceId, String repoName, String projectName, String branchName)
            throws ProcessingException;

    Map<String, Object> fetchProject(User user, String repoName, String projectName, String branch)
            throws ProcessingException;

    /**
     * Lock and unlock take identical arguments: a list of resource names scoped by repository,
     * project, branch and workspace.
     */
    Map<String, Object> lock(User user, String repoName, String projectName, String branchName,
            List<String> resourceNames, String workspaceId) throws ProcessingException;

    Map<String, Object> unlock(User user, String repoName, String projectName, String branchName,
            List<String> resourceNames, String workspaceId) throws ProcessingException;

    /**
     * Unlike the User-based methods, commit and shareProject identify the caller by a token
     * string. Commit also passes the changed paths split into added, renamed, deleted and modified
     * lists alongside the uploaded file.
     */
    Map<String, Object> commit(String token, String repoName, String projectName, String branchName,
            MultipartFile multipartFile, List<String> filesAdded, List<String> filesRenamed,
            List<String> filesDeleted, List<String> filesModified, String commitMessage, String workspaceId)
            throws ProcessingException, DataAccessException;

    Map<String, Object> shareProject(String token, String repoName, String projectName, String branchName,
            MultipartFile multipartFile, String commitMessage, String description) throws ProcessingException;

    /**
     * resetBranchHead and createTag both take an existing commit id, and like commit they may
     * throw DataAccessException as well as ProcessingException.
     */
    Map<String, Object> resetBranchHead(User user, String repoName, String projectName, String branchName,
            String commitId, String workspaceId) throws ProcessingException, DataAccessException;

    Map<String, Object> createTag(User user, String repoName, String projectName, String branchName, String commitId,
            String description, String tagName) throws ProcessingException, DataAccessException;
}
