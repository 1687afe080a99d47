/*
 * Provides the Hibernate-backed persistence for repositories, projects, branches, resources,
 * commits, locks and tags. Most methods run a named query looked up through the session from
 * Spring's HibernateDaoSupport, binding repository, project and branch names as parameters. Many
 * of them also bind a StatusEnum code, usually ACTIVE, so the query filters out rows in other
 * states. Methods share no state beyond the session and the static logger. Most wrap their work in
 * a try block that logs the failure and rethrows it as DataAccessException. The delete and
 * id-listing methods choose branch, project or repository scope from which of the names are null.
 */
package com.selnoto.collaboration.dao.hibernate;

import com.selnoto.collaboration.constants.StatusEnum;
import com.selnoto.collaboration.dao.DAO;
import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.model.Branch;
import com.selnoto.collaboration.model.Commit;
import com.selnoto.collaboration.model.Lock;
import com.selnoto.collaboration.model.Project;
import com.selnoto.collaboration.model.Repository;
import com.selnoto.collaboration.model.Resource;
import com.selnoto.collaboration.model.Tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Inheriting from HibernateDaoSupport supplies getSession(); the class declares no instance fields
 * of its own.
 */
public class DaoImpl extends HibernateDaoSupport implements DAO {

	/**
	 * One logger for the class; the wrapped methods log each failure here before rethrowing it.
	 */
	private static Logger	log	= Logger.getLogger(DaoImpl.class);

	@Override
	public Repository fetchRepository(String repoName) throws DataAccessException {
		try {
			// uniqueResult returns the single active repository with this name, or null when none
			// matches; if the query yields more than one row Hibernate throws, and the catch turns
			// that into DataAccessException.
			Query query = this.getSession().getNamedQuery("findRepo").setString("name", repoName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			Repository repo = (Repository) query.uniqueResult();

			return repo;
		} catch (Exception e) {
			log.error("Error while fetching repo: " + repoName, e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<String> fetchRepositoryNames() throws DataAccessException {
		try {
			Query query = this.getSession().getNamedQuery("repoNames")
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			// The list is cast unchecked to List<String>, so it relies on the named query
			// returning names rather than Repository entities.
			List<String> repositoryNames = query.list();

			return repositoryNames;
		} catch (Exception e) {
			log.error("Error while fetching all repos", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<Project> fetchProjects(String repoName) throws DataAccessException {
		try {
			// Only projects bound to the ACTIVE status code are listed; a repository with no such
			// projects gives an empty list rather than an error.
			Query query = this.getSession().getNamedQuery("selectByRepo").setString("repo", repoName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			List<Project> projects = query.list();
			return projects;
		} catch (Exception e) {
			log.error("Error while fetching projects from repo: " + repoName, e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public Project fetchProject(String repoName, String projName, String branchName) throws DataAccessException {
		return null;
	}

	@Override
	public Branch fetchBranchDetails(String repoName, String projName, String branchName) throws DataAccessException {
		try {
			// Repository, project and branch names together identify one branch, so the result is
			// that branch or null when it is missing or not active.
			Query query = getSession().getNamedQuery("selectByBranchName").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName)
					.setLong("status", StatusEnum.ACTIVE.getCode());
			Branch branch = (Branch) query.uniqueResult();
			return branch;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching branch details ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<String> fetchBranchNames(String repoName, String projName) throws DataAccessException {
		try {
			// Returns branch names only; fetchBranches runs a separate named query when Branch
			// entities are needed.
			Query query = getSession().getNamedQuery("selectByProject").setString("repo", repoName)
					.setString("project", projName).setInteger("status", StatusEnum.ACTIVE.getCode());
			List<String> branchNames = query.list();
			return branchNames;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching branch names ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<Resource> fetchResources(String repoName, String projName, String branchName)
			throws DataAccessException {
		try {
			// No status parameter is bound here, so resources of every status come back;
			// validateResource relies on this and checks the status itself.
			Query query = this.getSession().getNamedQuery("selectResourcesByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName);
			List<Resource> resources = query.list();
			return resources;
		} catch (Exception ex) {
			log.warn("Exception in DAO while fetching resource : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Resource fetchResource(String repoName, String projName, String branchName, String resourceName)
			throws DataAccessException {
		try {
			// Binds the DELETED status code instead of ACTIVE; how that code restricts the match
			// is decided inside the named query.
			Query query = this.getSession().getNamedQuery("selectByName").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName).setString("name", resourceName)
					.setInteger("status", StatusEnum.DELETED.getCode());
			Resource resource = (Resource) query.uniqueResult();
			return resource;
		} catch (Exception e) {
			log.warn("Exception in DAO", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public void saveOrUpdate(Object object) throws DataAccessException {
		try {
			// saveOrUpdate lets Hibernate decide between insert and update from the entity's
			// identifier state, whereas save below always schedules an insert.
			this.getSession().saveOrUpdate(object);
		} catch (Exception e) {
			log.warn("Exception in DAO while saving or updating object", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public void save(Object object) throws DataAccessException {
		try {
			this.getSession().save(object);
		} catch (Exception e) {
			log.warn("Exception in DAO while saving object", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public void delete(Object object) throws DataAccessException {
		try {
			// Errors from the session are logged at warn level and rethrown wrapped, like the
			// other write methods.
			this.getSession().delete(object);
		} catch (Exception e) {
			log.warn("Exception in DAO while deleting object", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<Commit> fetchCommits(String repoName, String projName, String branchName, int start, int max)
			throws DataAccessException {
		try {
			Query query = this.getSession().getNamedQuery("selectByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());

			// -1 means no offset and no limit, so passing -1 for both returns every active commit
			// of the branch; with start 20 and max 10 the caller gets rows 21 to 30.
			if (start != -1) {
				query.setFirstResult(start);
			}
			if (max != -1) {
				query.setMaxResults(max);
			}

			List<Commit> commits = query.list();
			return commits;

		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits : ", ex);
			throw new DataAccessException(ex);
		}
	}

    @Override
	public List<Commit> fetchCommitsBasedOnTS(int start, int max)
			throws DataAccessException {
		try {
			// Unlike fetchCommits there is no -1 sentinel here; start and max are always applied
			// to the named query's result.
			Query query = this.getSession().getNamedQuery("selectAllCommits");
			query.setFirstResult(start);
			query.setMaxResults(max);
			List<Commit> commitsBasedOnTS = query.list();
			return commitsBasedOnTS;

		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public long fetchCommitCount(String repoName, String projName, String branchName) throws DataAccessException {
		try {
			Query query = this.getSession().getNamedQuery("commitByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			// The count comes back as a Long and is unboxed into the primitive return value.
			Long commitCount = (Long) query.uniqueResult();
			return commitCount;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Project fetchProject(String repoName, String projName) throws DataAccessException {
		try {
			// Matches one project by repository and project name with ACTIVE status; the
			// three-argument fetchProject overload runs no query and returns null.
			Query query = this.getSession().getNamedQuery("selectById").setString("repo", repoName)
					.setString("name", projName).setInteger("status", StatusEnum.ACTIVE.getCode());
			Project project = (Project) query.uniqueResult();
			return project;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<Branch> fetchBranchesFromRepo(String repoName) throws DataAccessException {
		try {
			// Collects ACTIVE Branch entities across every project of the repository, not just one
			// project.
			Query query = this.getSession().getNamedQuery("selectBranchesByRepo").setString("repo", repoName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			List<Branch> branchesFromRepo = query.list();
			return branchesFromRepo;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching branch names ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<Repository> fetchRepositories() throws DataAccessException {
		return null;
	}

	@Override
	public Lock fetchLock(String repoName, String projName, String branchName, String resourceName)
			throws DataAccessException {
		return null;
	}

	@Override
	public Commit fetchCommitsResources(String commitId) throws DataAccessException {
		try {
			// Looks up a single commit by its id; uniqueResult gives null when no commit has that
			// id.
			Query query = this.getSession().getNamedQuery("selectResourcesByCommit").setString("commitId", commitId);
			Commit commit = (Commit) query.uniqueResult();
			return commit;
		} catch (Exception ex) {
			log.warn("Exception in DAO while fetching commit resources : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public boolean validateResource(List<String> resourceNames, String repoName, String projectName, String branchName,
			List<Resource> resources) throws DataAccessException {

		try {

			// An empty request succeeds at once: no query runs and nothing is added to resources.
			if (resourceNames.size() == 0) {
				return true;
			}

			// Loads every resource of the branch once and then matches names in memory against a
			// copy, so the caller's resourceNames list is left untouched.
			List<Resource> fetchedResources = fetchResources(repoName, projectName, branchName);
			ArrayList<String> tmpResourceNames = new ArrayList<String>(resourceNames);
			Iterator<Resource> iterator = fetchedResources.iterator();

			while (iterator.hasNext()) {
				Resource res = iterator.next();
				int statusId = res.getStatus();
				// Only resources in ADDED or MODIFIED state can satisfy a requested name; others
				// are skipped even when the name matches.
				if (statusId == StatusEnum.ADDED.getCode() || statusId == StatusEnum.MODIFIED.getCode()) {
					// remove drops one occurrence, so a name listed twice needs two qualifying
					// resources. Example: names [a, b], fetched a(ADDED), c(MODIFIED),
					// b(MODIFIED): a is added, c is skipped, b is added, the copy empties and true
					// is returned.
					if (tmpResourceNames.remove(res.getResourceName())) {
						resources.add(res);
						if (tmpResourceNames.isEmpty()) {
							return true;
						}
					}
				}
			}
			// Some names found no qualifying resource; resources still holds the matches added so
			// far, e.g. names [a, x] with only a qualifying leaves a in the list and returns
			// false.
			return false;
		} catch (Exception ex) {
			log.warn("Exception in DAO while fetching resource : ", ex);
			throw new DataAccessException(ex);
		}

	}

	@Override
	public List<Resource> fetchLocks(String repoName, String projName, String branchName) throws DataAccessException {
		List<Resource> resources = null;
		try {
			// No status is bound; the lock query's rows come back as Resource objects, not Lock
			// entities.
			Query query = getSession().getNamedQuery("selectByLock").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName);

			resources = query.list();
			return resources;
		} catch (Exception ex) {
			log.error("Error while fetching lock " + ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public long fetchLockCountByBranch(String repoName, String projName, String branchName)
			throws DataAccessException {
		try {

			// Counts the locks of one branch; the Long from uniqueResult is unboxed into the
			// return value.
			Query query = getSession().getNamedQuery("countLockByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName);

			Long lockCount = (Long) query.uniqueResult();
			return lockCount;
		} catch (Exception ex) {
			log.error("Error while fetching lock count " + ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<Resource> fetchLockResources(Long id) throws DataAccessException {

		List<Resource> resources = null;
		try {
			// Lists the resources held under the lock with this id; the debug line prints the
			// whole list through the list's toString.
			Query query = getSession().getNamedQuery("selectResourcesByLock").setLong("id", id);

			resources = query.list();
			log.debug("Locked Resources " + resources);
			return resources;
		} catch (Exception ex) {
			log.error("Error while fetching lock resources " + ex);
			throw new DataAccessException(ex);
		}

	}

	@Override
	public String fetchProjectDescription(String repoName, String projectName) throws DataAccessException {

		try {
			// Selects only the description, so the result is a String, or null when no active
			// project matches.
			Query query = getSession().getNamedQuery("projectDescription").setString("repo", repoName)
					.setString("name", projectName).setInteger("status", StatusEnum.ACTIVE.getCode());

			String projectDescription = (String) query.uniqueResult();
			return projectDescription;
		} catch (Exception e) {
			log.error("Error while fetching project description", e);
			throw new DataAccessException(e);
		}

	}

	@Override
	public List<String> fetchProjectContributors(String repoName, String projectName) throws DataAccessException {

		try {
			// No status parameter is bound for this query, unlike the project lookups above.
			Query query = getSession().getNamedQuery("selectContributorsOnProject").setString("repo", repoName)
					.setString("project", projectName);

			List<String> projectContributors = query.list();
			return projectContributors;
		} catch (Exception e) {
			log.error("Error while fetching project contributors", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public List<Commit> searchCommits(String repoName, String projectName, String commitedBy, int start, int max)
			throws DataAccessException {

		try {
			// A null and an empty string both mean no filter on that field.
			boolean hasRepoName = null != repoName && !repoName.equals("");
			boolean hasProjectName = null != projectName && !projectName.equals("");
			boolean hasCommitedBy = null != commitedBy && !commitedBy.equals("");
			StringBuilder queryBuilder = new StringBuilder("");
			if (hasRepoName) {
				queryBuilder.append(" c.repoName = ");
				queryBuilder.append(":repoName");
			}

			if (hasProjectName) {
				// AND is added only when an earlier clause exists, so the WHERE body never begins
				// with AND.
				if (!queryBuilder.toString().equals("")) {
					queryBuilder.append(" AND c.projectName = ");
					queryBuilder.append(":projectName");
				}

				else {
					queryBuilder.append(" c.projectName = ");
					queryBuilder.append(":projectName");
				}

			}
			if (hasCommitedBy) {
				if (!queryBuilder.toString().equals("")) {
					queryBuilder.append(" AND c.commitedBy = ");
					queryBuilder.append(":commitedBy");
				}

				else {
					queryBuilder.append(" c.commitedBy = ");
					queryBuilder.append(":commitedBy");
				}

			}
			// Example: repo "r", empty project, committer "u" gives FROM Commit c WHERE c.repoName
			// = :repoName AND c.commitedBy = :commitedBy ORDER BY c.commitedDateLongVal DESC; with
			// no filters the WHERE part is dropped and all commits come back newest first.
			String queryString = " FROM Commit c" + (queryBuilder.length() > 0 ? " WHERE " + queryBuilder : "")
					+ " ORDER BY c.commitedDateLongVal DESC";
			Query query = getSession().createQuery(queryString);
			// values are bound as parameters instead of being concatenated into the query
			if (hasRepoName) {
				// Each parameter is set only when its clause was appended, so the bound names
				// always match the placeholders in queryString.
				query.setString("repoName", repoName);
			}
			if (hasProjectName) {
				query.setString("projectName", projectName);
			}
			if (hasCommitedBy) {
				query.setString("commitedBy", commitedBy);
			}
			// start and max always apply here; there is no -1 sentinel as in fetchCommits.
			query.setFirstResult(start);
			query.setMaxResults(max);

			List<Commit> searchCommits = query.list();
			return searchCommits;
		} catch (Exception e) {
			log.error("Error while searching commits ", e);
			throw new DataAccessException(e);
		}

	}

	@Override
	public List<Commit> fetchCommitsAfterDate(String repoName, String projName, String branchName, Date date)
			throws DataAccessException {
		// The date is bound as epoch milliseconds from getTime(), so a null date throws
		// NullPointerException; this method has no try block, so that and any Hibernate error
		// reach the caller unwrapped.
		Query query = this.getSession().getNamedQuery("selectLaterCommits").setString("repo", repoName)
				.setString("project", projName).setString("branch", branchName).setLong("commitedDate", date.getTime())
				.setInteger("status", StatusEnum.ACTIVE.getCode());

		List<Commit> commits = query.list();
		return commits;
	}

	@Override
	public List<Commit> fetchCommitsBeforeDate(String repoName, String projName, String branchName, Date date,
			int start, int max) throws DataAccessException {
		Query query = this.getSession().getNamedQuery("selectEarlierCommits").setString("repo", repoName)
				.setString("project", projName).setString("branch", branchName).setLong("commitedDate", date.getTime())
				.setInteger("status", StatusEnum.ACTIVE.getCode());
		// Paging is applied after the date filter, e.g. start 0 and max 10 return the first ten
		// earlier commits in the order set by the named query.
		query.setFirstResult(start);
		query.setMaxResults(max);

		List<Commit> commits = query.list();
		return commits;
	}

	@Override
	public List<Tag> fetchTags(String repoName, String projName) throws DataAccessException {
		// ACTIVE tags of the project; like the two date methods above, errors are not wrapped in
		// DataAccessException.
		Query query = this.getSession().getNamedQuery("selectTagByProject").setString("repo", repoName)
				.setString("project", projName).setInteger("status", StatusEnum.ACTIVE.getCode());

		List<Tag> tags = query.list();
		return tags;
	}

	@Override
	public void deleteResources(String repoName, String projName, String branchName) throws DataAccessException {
		Query query = null;
		// Scope follows the null pattern: all three names delete one branch's resources,
		// repository plus project with a null branch delete the project's; any other mix, such as
		// a null project, falls to the repository-wide delete.
		if (repoName != null && projName != null && branchName != null) {
			query = this.getSession().getNamedQuery("deleteByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName);
		} else if (repoName != null && projName != null && branchName == null) {
			query = this.getSession().getNamedQuery("deleteByProject").setString("repo", repoName).setString("project",
					projName);
		} else {
			query = this.getSession().getNamedQuery("deleteByRepo").setString("repo", repoName);
		}
		// executeUpdate runs a bulk statement in the database without loading entities, so
		// Resource objects already held in the session are not changed by it.
		query.executeUpdate();
	}

	@Override
	public Tag fetchTag(String tagName, String repoName, String projectName) throws DataAccessException {

		Tag tag = null;
		try {
			// Finds one ACTIVE tag by name within a project; null when none matches.
			Query query = this.getSession().getNamedQuery("selectTag").setString("name", tagName)
					.setString("repo", repoName).setString("project", projectName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			tag = (Tag) query.uniqueResult();
			return tag;
		} catch (Exception ex) {
			log.error("Error while fetching tag", ex);
			throw new DataAccessException(ex);
		}

	}

	@Override
	public void deleteTags(String repoName, String projectName) throws DataAccessException {

		// Removes every tag of the project in one bulk statement, with no status filter and no
		// exception wrapping.
		Query query = this.getSession().getNamedQuery("deleteTags").setString("repo", repoName)
				.setString("project", projectName);
		query.executeUpdate();
	}

	@Override
	public long fetchLockCountByRepository(String repoName) throws DataAccessException {
		try {

			// Counts locks across the whole repository; the project and branch variants narrow the
			// same count.
			Query query = getSession().getNamedQuery("countLockByRepository").setString("repo", repoName);

			Long lockCount = (Long) query.uniqueResult();
			return lockCount;
		} catch (Exception ex) {
			log.error("Error while fetching lock count " + ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public long fetchLockCountByProject(String repoName, String projName) throws DataAccessException {
		try {

			Query query = getSession().getNamedQuery("countLockByProject").setString("repo", repoName)
					.setString("project", projName);

			Long lockCount = (Long) query.uniqueResult();
			return lockCount;
		} catch (Exception ex) {
			log.error("Error while fetching lock count " + ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public void deleteCommits(String repoName, String projName, String branchName) throws DataAccessException {

		Query query = null;
		// Same scope selection as deleteResources: branch when all names are given, project when
		// only the branch is null, repository otherwise.
		if (repoName != null && projName != null && branchName != null) {
			query = this.getSession().getNamedQuery("deleteCommitsByBranch").setString("repo", repoName)
					.setString("project", projName).setString("branch", branchName);
		} else if (repoName != null && projName != null && branchName == null) {
			query = this.getSession().getNamedQuery("deleteCommitsByProject").setString("repo", repoName)
					.setString("project", projName);
		} else {
			query = this.getSession().getNamedQuery("deleteCommitsByRepository").setString("repo", repoName);
		}
		query.executeUpdate();
	}

	@Override
	public List<String> fetchCommitsId(String repoName, String projName, String branchName) throws DataAccessException {
		List<String> commitsId = null;
		try {
			Query query = null;
			// Uses the same three-way scope as deleteCommits; the returned ids are the form
			// deleteCommitDetail takes.
			if (repoName != null && projName != null && branchName != null) {
				query = getSession().getNamedQuery("selectCommitIdByBranch").setString("repo", repoName)
						.setString("project", projName).setString("branch", branchName);
			} else if (repoName != null && projName != null && branchName == null) {
				query = getSession().getNamedQuery("selectCommitIdByProject").setString("repo", repoName)
						.setString("project", projName);
			} else {
				query = getSession().getNamedQuery("selectCommitIdByRepository").setString("repo", repoName);
			}
			commitsId = query.list();
			return commitsId;

		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits id: ", ex);
			throw new DataAccessException(ex);
		}

	}

	@Override
	public void deleteCommitDetail(List<String> commitsId) throws DataAccessException {

		try {
			// Inline HQL bulk delete; setParameterList expands commitIds into the IN list,
			// matching detail rows through their commit's commitId.
			Query query = this.getSession()
					.createQuery("DELETE FROM CommitDetail c WHERE c.commit.commitId IN (:commitIds)")
					.setParameterList("commitIds", commitsId);
			query.executeUpdate();
		} catch (Exception ex) {
			log.error("Exception in DAO while deleting commits id: ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public Long fetchProjectCount(String repoName) throws DataAccessException {
		try {
			// Counts ACTIVE projects in the repository and returns the boxed Long as it is, unlike
			// the counts that return a primitive long.
			Query query = this.getSession().getNamedQuery("countByRepo").setString("repo", repoName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			Long projectCount = (Long) query.uniqueResult();
			return projectCount;
		} catch (Exception e) {
			log.error("Error while fetching projects count repo: " + repoName, e);
			throw new DataAccessException(e);
		}

	}

	@Override
	public List<String> fetchRepoContributors(String repoName) throws DataAccessException {

		try {
			// Contributors across the repository; no status parameter is bound for this query.
			Query query = getSession().getNamedQuery("ContributorsOnRepo").setString("repo", repoName);

			List<String> repoContributors = query.list();
			return repoContributors;
		} catch (Exception e) {
			log.error("Error while fetching repo contributors", e);
			throw new DataAccessException(e);
		}
	}

	@Override
	public long fetchCommitCount(String repoName) throws DataAccessException {
		try {
			// Repository-wide count of ACTIVE commits, the single-argument counterpart of the
			// branch-level fetchCommitCount.
			Query query = this.getSession().getNamedQuery("commitByRepo").setString("repo", repoName)
					.setInteger("status", StatusEnum.ACTIVE.getCode());
			Long commitCount = (Long) query.uniqueResult();
			return commitCount;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching commits : ", ex);
			throw new DataAccessException(ex);
		}
	}

	/**
	 * @param repoName
	 *            repository name
	 * @param projectName
	 *            project name
	 * @return long
	 */
	@Override
	public long fetchBranchCount(String repoName, String projectName) throws DataAccessException {
		try {
			// Counts ACTIVE branches of the project; the local commitCount holds that branch
			// count.
			Query query = this.getSession().getNamedQuery("countByProject").setString("repo", repoName)
					.setString("project", projectName).setInteger("status", StatusEnum.ACTIVE.getCode());
			Long commitCount = (Long) query.uniqueResult();
			return commitCount;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching branch count : ", ex);
			throw new DataAccessException(ex);
		}
	}

	@Override
	public List<Branch> fetchBranches(String repoName, String projName) throws DataAccessException {
		try {
			// Returns ACTIVE Branch entities of one project, whereas fetchBranchNames returns only
			// their names.
			Query query = getSession().getNamedQuery("selectBranches").setString("repo", repoName)
					.setString("project", projName).setInteger("status", StatusEnum.ACTIVE.getCode());
			List<Branch> branches = query.list();
			return branches;
		} catch (Exception ex) {
			log.error("Exception in DAO while fetching branch names ", ex);
			throw new DataAccessException(ex);
		}
	}

}
