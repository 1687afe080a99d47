/*
 * Declares the data-access contract for repositories, projects, branches, resources, commits,
 * locks and tags, with every operation declared to throw DataAccessException. Most lookups take
 * names that narrow the scope step by step: repository name, then project name, then branch name,
 * and sometimes a resource name or path. Alongside the name-keyed queries sit counters, paged
 * commit listings, three generic persistence methods and scoped bulk deletes. The shown code fixes
 * only the signatures, so call order and shared state are left to each implementation.
 */
package com.selnoto.collaboration.dao;

import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.model.Branch;
import com.selnoto.collaboration.model.Commit;
import com.selnoto.collaboration.model.Lock;
import com.selnoto.collaboration.model.Project;
import com.selnoto.collaboration.model.Repository;
import com.selnoto.collaboration.model.Resource;
import com.selnoto.collaboration.model.Tag;

import java.util.Date;
import java.util.List;

public interface DAO {
	List<Project> fetchProjects(String repositoryName) throws DataAccessException;

	/**
	 * Returns a boxed Long, so the type admits null, unlike the primitive long returned by the
	 * other count methods.
	 */
	Long fetchProjectCount(String repositoryName) throws DataAccessException;

	/**
	 * Overloads fetchProject: this form adds a branch name to the repository and project names.
	 */
	Project fetchProject(String repositoryName, String projectName, String branchName) throws DataAccessException;

	Project fetchProject(String repositoryName, String projectName) throws DataAccessException;

	List<String> fetchBranchNames(String repositoryName, String projectName) throws DataAccessException;

	Branch fetchBranchDetails(String repositoryName, String projectName, String branchName) throws DataAccessException;

	List<Branch> fetchBranches(String repositoryName, String projectName) throws DataAccessException;

	List<Branch> fetchBranchesFromRepo(String repositoryName) throws DataAccessException;

	Repository fetchRepository(String repositoryName) throws DataAccessException;

	List<String> fetchRepositoryNames() throws DataAccessException;

	/**
	 * These three methods take a plain Object, so the compiler accepts any argument, and which
	 * entity types work is up to the implementation.
	 */
	void saveOrUpdate(Object object) throws DataAccessException;

	void save(Object object) throws DataAccessException;

	void delete(Object object) throws DataAccessException;

	List<Resource> fetchResources(String repositoryName, String projectName, String branchName) throws DataAccessException;

	Resource fetchResource(String repositoryName, String projectName, String branchName, String resourcePath) throws DataAccessException;

	List<Repository> fetchRepositories() throws DataAccessException;

	/**
	 * The firstResult and maxResults ints form a page window, as in the other paged commit queries
	 * here.
	 */
	List<Commit> fetchCommits(String repositoryName, String projectName, String branchName, int firstResult, int maxResults) throws DataAccessException;

	long fetchCommitCount(String repositoryName, String projectName, String branchName) throws DataAccessException;

	/**
	 * Overloads the three-name count with a repository-wide variant.
	 */
	long fetchCommitCount(String repositoryName) throws DataAccessException;

	long fetchBranchCount(String repositoryName, String projectName) throws DataAccessException;

	Lock fetchLock(String repositoryName, String projectName, String branchName, String resourceName) throws DataAccessException;

	List<Commit> fetchCommitsBasedOnTS(int firstResult, int maxResults) throws DataAccessException;

	/**
	 * Takes both a list of resource names and a list of Resource objects and reduces the check to
	 * a single boolean.
	 */
	boolean validateResource(List<String> resourceNames, String repositoryName, String projectName, String branchName, List<Resource> resources) throws DataAccessException;

	/**
	 * Takes one String id and returns a single Commit, not a list.
	 */
	Commit fetchCommitsResources(String id) throws DataAccessException;

	List<Resource> fetchLocks(String repositoryName, String projectName, String branchName) throws DataAccessException;

	long fetchLockCountByBranch(String repositoryName, String projectName, String branchName) throws DataAccessException;

	/**
	 * Unlike the other lock lookups, this one is keyed by a numeric lock id rather than by names.
	 */
	List<Resource> fetchLockResources(Long lockId) throws DataAccessException;

	String fetchProjectDescription(String repositoryName, String projectName) throws DataAccessException;

	List<String> fetchProjectContributors(String repositoryName, String projectName) throws DataAccessException;

	List<String> fetchRepoContributors(String repositoryName) throws DataAccessException;

	List<Commit> searchCommits(String repositoryName, String projectName, String commitedBy, int firstResult, int maxResults) throws DataAccessException;

	/**
	 * Has no paging parameters, while its counterpart fetchCommitsBeforeDate adds firstResult and
	 * maxResults.
	 */
	List<Commit> fetchCommitsAfterDate(String repositoryName, String projectName, String branchName, Date date) throws DataAccessException;

	List<Commit> fetchCommitsBeforeDate(String repositoryName, String projectName, String branchName, Date date, int firstResult, int maxResults) throws DataAccessException;

	List<Tag> fetchTags(String repositoryName, String projectName) throws DataAccessException;

	/**
	 * Bulk deletes like this one are scoped only by names and return nothing, so the caller gets
	 * no count of removed rows.
	 */
	void deleteResources(String repositoryName, String projectName, String branchName) throws DataAccessException;

	Tag fetchTag(String tagName, String repositoryName, String projectName) throws DataAccessException;

	void deleteTags(String repositoryName, String projectName) throws DataAccessException;

	long fetchLockCountByRepository(String repositoryName) throws DataAccessException;

	long fetchLockCountByProject(String repositoryName, String projectName) throws DataAccessException;

	void deleteCommits(String repositoryName, String projectName, String branchName) throws DataAccessException;

	/**
	 * Its List<String> result has the same type as the parameter of deleteCommitDetail below.
	 */
	List<String> fetchCommitsId(String repositoryName, String projectName, String branchName) throws DataAccessException;

	void deleteCommitDetail(List<String> commitsId) throws DataAccessException;
}
