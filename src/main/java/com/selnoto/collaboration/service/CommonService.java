/*
 * Contract for reading repository data: repository names, projects, branches, commits and tags,
 * all returned as generic maps or lists of maps, with failures reported as ProcessingException.
 */
package com.selnoto.collaboration.service;

import com.selnoto.collaboration.exception.ProcessingException;

import java.util.List;
import java.util.Map;

import org.selnoto.tempo.web.User;

public interface CommonService {
    List<Map<String, Object>> fetchProjects(User user, String repoName) throws ProcessingException;

    Map<String, Object> fetchRepositoryNames() throws ProcessingException;

    Map<String, Object> fetchBranches(String repoName, String projectName) throws ProcessingException;

    /**
     * start and max pick a window of commits, so callers can page through a branch's history.
     */
    List<Map<String, Object>> fetchCommits(String repoName, String projectName, String branch, int start, int max)
            throws ProcessingException;

    List<Map<String, Object>> fetchTags(String repoName, String projectName) throws ProcessingException;

}
