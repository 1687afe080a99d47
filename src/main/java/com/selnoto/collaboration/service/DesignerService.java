package com.selnoto.collaboration.service;

import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.exception.ProcessingException;

import java.util.List;
import java.util.Map;

import org.selnoto.tempo.web.User;
import org.springframework.web.multipart.MultipartFile;

public interface DesignerService extends CommonService {
    Map<String, Object> authenticate(String token, String jndiName) throws ProcessingException;

    Map<String, Object> testConnection(String token, String jndiName) throws ProcessingException;

    List<String> getLockedResourceList(String repoName, String projectName, String branchName, String userName)
            throws ProcessingException;

    Map<String, Object> fetchProject(User user, String repoName, String projectName, String branch)
            throws ProcessingException;

    Map<String, Object> lock(User user, String repoName, String projectName, String branchName,
            List<String> resources, String baseCommitId) throws ProcessingException;

    Map<String, Object> unlock(User user, String repoName, String projectName, String branchName,
            List<String> resources, String baseCommitId) throws ProcessingException;

    Map<String, Object> commit(String repoName, String projectName, String branchName, String comment,
            MultipartFile archive, List<String> addedResources, List<String> modifiedResources,
            List<String> deletedResources, List<String> lockedResources, String createdBy, String createdOn)
            throws ProcessingException, DataAccessException;

    Map<String, Object> shareProject(String token, String repoName, String branchName, String projectName,
            MultipartFile archive, String baseCommitId, String jndiName) throws ProcessingException;

    Map<String, Object> resetBranchHead(User user, String repoName, String branchName, String projectName,
            String comment, String commitId) throws ProcessingException, DataAccessException;

    Map<String, Object> createTag(User user, String repoName, String branchName, String projectName, String tag,
            String description, String commitId) throws ProcessingException, DataAccessException;
}
