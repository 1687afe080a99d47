/*
 * Manages repositories, projects, branches, tags, commits, locks and resource files, each kept as
 * a database record through dao and, where it has files, as a directory located with
 * FileUtil.buildPath. Deletions are soft in the database: the record's status becomes INACTIVE,
 * dependent resources, tags and commits are cleared, and the matching directory is removed, after
 * a lock count check that refuses the delete while any file is locked. Repository and project
 * listings submit one detail task per item to a shared five-thread pool, join the results in
 * order, and cache the list under "repo.details" or "project.details" plus the repository name;
 * createRepository, deleteRepository and deleteProject remove those keys. Most failures are logged
 * and rethrown as ProcessingException carrying a message from messageSource. The documentation and
 * SVG readers return or stream file content from a branch directory after checking that the
 * resolved path stays inside it.
 */
package com.selnoto.collaboration.service.impl;

import com.selnoto.collaboration.constants.Constants;
import com.selnoto.collaboration.constants.StatusEnum;
import com.selnoto.collaboration.dao.DAO;
import com.selnoto.collaboration.exception.DataAccessException;
import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.model.Branch;
import com.selnoto.collaboration.model.Commit;
import com.selnoto.collaboration.model.CommitDetail;
import com.selnoto.collaboration.model.Lock;
import com.selnoto.collaboration.model.Project;
import com.selnoto.collaboration.model.Repository;
import com.selnoto.collaboration.model.Resource;
import com.selnoto.collaboration.model.Tag;
import com.selnoto.collaboration.service.CommonService;
import com.selnoto.collaboration.service.WIService;
import com.selnoto.collaboration.utils.Documentation;
import com.selnoto.collaboration.utils.FileUtil;
import com.selnoto.collaboration.utils.MessageUtils;
import com.selnoto.collaboration.utils.PeriodCache;
import com.selnoto.collaboration.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.selnoto.tempo.web.User;
import org.jdom.input.SAXBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring rolls back by default only on unchecked exceptions, so naming ProcessingException here
 * makes the wrap-and-rethrow in each catch block undo the DAO writes already made in that call.
 */
@Transactional(rollbackFor = ProcessingException.class)
@SuppressWarnings("unchecked")

public class WIServiceImpl implements WIService {

    private static Logger log = Logger.getLogger(WIServiceImpl.class);

    /**
     * Target of the pass-through reads such as fetchRepositoryNames, fetchBranches, fetchCommits,
     * fetchProjects and fetchTags.
     */
    private CommonService commonService;

    /**
     * Every database read and write in this class goes through this object, including the calls
     * made from the pooled detail tasks on other threads.
     */
    private DAO dao;

    /**
     * Shared by fetchRepositories and fetchProjectDetails. At most five detail tasks run at once
     * and the rest wait in the pool's queue, so a listing of twelve repositories runs in three
     * waves.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Holds two kinds of entries: "repo.details" for the repository listing and "project.details"
     * plus a repository name for that repository's project listing, each a list of per-item detail
     * maps.
     */
    private PeriodCache<String, List<Object>> cache = new PeriodCache<String, List<Object>>();

    /**
     * Source of every user-facing message and exception text, looked up by key through
     * MessageUtils.
     */
    private ResourceBundleMessageSource messageSource;

    @Autowired
    @Qualifier("collab.messageSource")
    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Autowired
    @Qualifier("collab.commonService")
    public void setCommonService(CommonService commonService) {
        this.commonService = commonService;
    }

    /**
     * shutdown lets queued detail tasks finish but rejects new submissions, so a cache miss in
     * fetchRepositories or fetchProjectDetails after this point fails with an exception wrapped as
     * ProcessingException.
     */
    public void destroy() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Autowired
    @Qualifier("collab.dao")
    public void setDao(DAO dao) {
        this.dao = dao;
    }

    /**
     * Creates the Repository on file System and database.
     *
     * @return map
     */
    @Override
    public final Map<String, Object> createRepository(User user,
            String repoName) throws ProcessingException {
        // Creates the row first and the directory second, so a failure in createDirectory throws
        // into the catch below and the rethrown ProcessingException rolls the saved row back.
        log.debug("In createRepository");

        Map<String, Object> response = new HashMap<String, Object>();
        // Repository-level path: project and branch are null, giving the directory that later
        // holds every project of this repository.
        String path = FileUtil.buildPath(repoName, null, null);
        Repository repository = null;

        try {
            repository = dao.fetchRepository(repoName);

            // Only an ACTIVE record blocks creation; an existing INACTIVE record from an earlier
            // delete falls to the else branch, where a new Repository object is built instead of
            // reactivating the fetched one.
            if (repository != null && repository.getStatus() == StatusEnum.ACTIVE.getCode()) {
                Util.createResponse(response, false, MessageUtils.getMessage("repo.already.in.database", messageSource));
            } else {
                repository = new Repository();
                repository.setCreatedBy(user.getName());
                repository.setCreatedDate(new Date());
                repository.setModifiedBy(user.getName());
                // Reuses the created timestamp so a new repository reports identical created and
                // modified times.
                repository.setModifiedDate(repository.getCreatedDate());
                repository.setName(repoName);
                repository.setStatus(StatusEnum.ACTIVE.getCode());
                dao.saveOrUpdate(repository);
                FileUtil.createDirectory(path);
                Util.createResponse(response, true, MessageUtils.getMessage("repo.created.successfully", messageSource));
                // Drops the cached repository listing so the next fetchRepositories call rebuilds
                // it and includes the new entry.
                cache.remove("repo.details");
            }
            return response;
        } catch (Exception e) {
            log.error("Exception while creating repository", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.creating.repository", messageSource), e);
        }

    }

    @Override
    public Map<String, Object> deleteProject(User user, String repoName, String projectName) throws ProcessingException {
        Project project = null;
        Map<String, Object> response = new HashMap<String, Object>();
        List<String> brancheNames = null;
        Branch branch = null;
        try {
            // The project must exist and be ACTIVE; a missing or already deleted project goes to
            // the failure response at the bottom without touching anything.
            project = dao.fetchProject(repoName, projectName);

            if (project != null && project.getStatus() == StatusEnum.ACTIVE.getCode()) {
                String path = FileUtil.buildPath(repoName, projectName, null);
                // Checked before any change so a project with even one locked file is left fully
                // intact and the caller gets a failure response.
                long count = dao.fetchLockCountByProject(repoName, projectName);

                if (count > 0) {
                    Util.createResponse(response, false, MessageUtils.getMessage("project.files.locked", messageSource));
                    return response;
                }

                // Each branch row is marked INACTIVE individually; the branch-level commit cleanup
                // that deleteRepository does per branch is not done here, since cleanupCommits
                // below runs once with a null branch.
                brancheNames = dao.fetchBranchNames(project.getRepoName(), project.getProjectName());
                if (brancheNames != null) {
                    for (String branchName : brancheNames) {
                        branch = dao.fetchBranchDetails(project.getRepoName(), project.getProjectName(), branchName);
                        branch.setStatus(StatusEnum.INACTIVE.getCode());
                        dao.saveOrUpdate(branch);
                    }

                }

                project.setModifiedBy(user.getName());
                project.setModifiedDate(new Date());
                project.setStatus(StatusEnum.INACTIVE.getCode());
                dao.saveOrUpdate(project);
                // Null branch argument, the project-wide form of the call that deleteBranch makes
                // with a branch name.
                dao.deleteResources(repoName, projectName, null);
                dao.deleteTags(repoName, projectName);
                // With a null branch, cleanupCommits removes commit rows and details but skips its
                // per-commit folder deletion; the files go when the project directory is deleted
                // below.
                cleanupCommits(repoName, projectName, null);
                // Only the project listing of this repository is invalidated; "repo.details" stays
                // cached.
                cache.remove("project.details" + repoName);

                // Guards the delete so a project whose directory is already gone still completes
                // and reports success.
                if (FileUtil.doesDirectoryExist(path)) {
                    FileUtil.delete(path);
                }
                Util.createResponse(response, true, MessageUtils.getMessage("project.deleted.successfully", messageSource));
            } else {
                log.error("Project not found in database : repoName " + repoName + " projectName : " + projectName);
                Util.createResponse(response, false, MessageUtils.getMessage("project.not.in.database", messageSource));
            }

            return response;
        } catch (Exception e) {
            log.error("Exception in service  while deleting project", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.deleting.project", messageSource), e);
        }
    }

    /**
     * Fetch the Project Details.
     *
     * @return map
     */
    @Override
    public Map<String, Object> fetchProject(String repoName, String projectName) throws ProcessingException {
        List<String> brancheNames = null;
        Project project = null;
        Map<String, Object> response = new HashMap<String, Object>();
        try {
            // No status check here, so a project marked INACTIVE is still found and its branch
            // names are returned.
            project = dao.fetchProject(repoName, projectName);
            if (project != null) {
                brancheNames = dao.fetchBranchNames(repoName, projectName);
                if (brancheNames != null) {
                    // The result is keyed by the project name itself, for example {"billing":
                    // ["main", "dev"]}; the two failure cases both use the single key "error".
                    response.put(projectName, brancheNames);
                } else {
                    response.put("error", MessageUtils.getMessage("project.not.exist", messageSource));
                }
            } else {
                response.put("error", MessageUtils.getMessage("project.not.exist", messageSource));
            }

            return response;
        } catch (Exception e) {
            log.error("Exception in service  while fetching Project", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.project", messageSource), e);
        }
    }

    @Override
    public List<Object> fetchProjectDetails(User user, String repoName) throws ProcessingException {

        // One cache entry per repository, for example "project.details" followed by "sales" for
        // repository sales.
        String key = "project.details" + repoName;
        List<Object> projects = cache.get(key);

        // Double-checked read: the first lookup skips locking when the list is cached, and the
        // second inside the lock stops two threads that both missed from building the list twice.
        if (projects == null) {
            // This lock object is shared by all repositories, so building one repository's project
            // list blocks builders for every other repository until it finishes.
            synchronized (Constants.PROJECT_LOCK) {
                projects = cache.get(key);

                if (projects == null) {
                    projects = new ArrayList<Object>();
                    Map<String, Object> response = new HashMap<String, Object>();
                    try {
                        List<Project> projs = dao.fetchProjects(repoName);
                        if (projs != null) {

                            // All tasks are submitted before any result is awaited, so up to five
                            // projects are fetched in parallel instead of one after another.
                            for (Project proj : projs) {
                                log.debug("Fetching details for project: " + proj.getProjectName());
                                Callable<Map<String, Object>> repoDetail = new FetchProjectDetails(proj);
                                Future<Map<String, Object>> future = executor.submit(repoDetail);

                                // Futures are keyed by project name; if two Project entries shared
                                // a name, the later future replaces the earlier one and its result
                                // is added twice in the loop below.
                                response.put(proj.getProjectName(), future);
                            }

                            for (Project proj : projs) {
                                Future<Map<String, Object>> future = (Future<Map<String, Object>>) response.get(proj.getProjectName());
                                // get blocks until that project's task ends; results are added in
                                // the DAO's project order, not in completion order.
                                projects.add(future.get());
                            }

                            // Only a non-null DAO result is cached; when projs is null an empty
                            // list is returned uncached, so the next call queries the database
                            // again.
                            cache.put(key, projects);
                        } else {
                            log.warn("No projects in the database for repository : " + repoName);
                        }
                    } catch (Exception e) {
                        log.error("DAO exception occurred while fetching projects for repository : " + repoName, e);
                        // Covers DAO failures and interruption or execution errors from the
                        // futures; the detail task itself catches its own errors, so a single bad
                        // project yields a partial map rather than this exception.
                        throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.projects.name", messageSource), e);
                    }
                }
            }
        }

        return projects;
    }

    /**
     * Inner class so the task can use the enclosing service's dao and log from a pool thread.
     */
    class FetchProjectDetails implements Callable<Map<String, Object>> {

        private Project project;

        public FetchProjectDetails(Project project) {
            this.project = project;
        }

        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> projectDetails = new HashMap<String, Object>();

            // On failure the map keeps what was put before the error: if fetchBranchCount throws,
            // the result holds only "projectName", and the listing still includes it.
            try {
                projectDetails.put("projectName", project.getProjectName());
                projectDetails.put("branchCount", dao.fetchBranchCount(project.getRepoName(), project.getProjectName()));
                // The contributor entry is the size of the returned list, not the list itself.
                projectDetails.put("contributorCount", dao.fetchProjectContributors(project.getRepoName(), project.getProjectName()).size());
                projectDetails.put("createdBy", project.getCreatedBy());
                projectDetails.put("createdOn", project.getCreatedDate());
            } catch (Exception e) {
                log.warn("Unable to fetch details for project: " + project.getProjectName(), e);
            }

            return projectDetails;
        }
    }

    @Override
    public final Map<String, Object> deleteBranch(User user, String repoName, String projectName, String branchName) throws ProcessingException {
        log.debug("In deleteBranch");

        Map<String, Object> response = new HashMap<String, Object>();

        try {
            // The branch must exist and be ACTIVE; otherwise the failure response is returned and
            // nothing is changed.
            Branch branch = dao.fetchBranchDetails(repoName, projectName, branchName);

            if (branch != null && branch.getStatus() == StatusEnum.ACTIVE.getCode()) {
                // Any locked file in the branch blocks the delete; a count of zero or less lets it
                // proceed.
                long count = dao.fetchLockCountByBranch(repoName, projectName, branchName);

                if (count <= 0) {
                    String path = FileUtil.buildPath(repoName, projectName, branchName);
                    branch.setModifiedBy(user.getName());
                    branch.setModifiedDate(new Date());
                    branch.setStatus(StatusEnum.INACTIVE.getCode());
                    dao.saveOrUpdate(branch);
                    // Resources are cleared before commits; cleanupCommits logs and swallows its
                    // own errors, so a commit cleanup failure does not stop the delete or its
                    // success response.
                    dao.deleteResources(repoName, projectName, branchName);
                    // With a branch name given, cleanupCommits also removes each commit's folder
                    // under the project's "commits" directory.
                    cleanupCommits(repoName, projectName, branchName);

                    if (FileUtil.doesDirectoryExist(path)) {
                        FileUtil.delete(path);
                    }

                    Util.createResponse(response, true, MessageUtils.getMessage("branch.deleted.successfully", messageSource));
                } else {
                    Util.createResponse(response, false, MessageUtils.getMessage("branch.files.locked", messageSource));
                }
            } else {
                log.error("Branch not found in database : repoName " + repoName + " projectName : " + projectName + " : branch : " + branchName);
                Util.createResponse(response, false, MessageUtils.getMessage("branch.not.exist", messageSource));
            }

            return response;
        } catch (Exception ex) {
            log.error("Exception while deleting branch", ex);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.deleting.branch", messageSource), ex);
        }
    }

    @Override
    public Map<String, Object> fetchRepositoryNames() throws ProcessingException {
        return commonService.fetchRepositoryNames();
    }

    @Override
    public Map<String, Object> fetchBranches(String repoName, String projectName) throws ProcessingException {
        return commonService.fetchBranches(repoName, projectName);
    }

    @Override
    public List<Object> fetchRepositories() throws ProcessingException {
        // Same double-checked scheme as fetchProjectDetails, using the single key "repo.details"
        // and its own lock object, REPO_LOCK.
        List<Object> response = cache.get("repo.details");

        if (response == null) {
            synchronized (Constants.REPO_LOCK) {
                response = cache.get("repo.details");
                if (response == null) {
                    response = new ArrayList<Object>();
                    Map<String, Object> repos = new HashMap<String, Object>();
                    try {
                        List<String> repoNames = dao.fetchRepositoryNames();

                        // Submits one task per repository before collecting any, so detail queries
                        // for up to five repositories run at the same time.
                        for (String repoName : repoNames) {
                            if (log.isDebugEnabled()) {
                                log.debug("Fetching details for repository: " + repoName);
                            }

                            Callable<Map<String, Object>> repoDetail = new FetchRepoDetails(repoName);
                            Future<Map<String, Object>> future = executor.submit(repoDetail);

                            // Keyed by repository name; a duplicate name would leave only the
                            // later future in the map.
                            repos.put(repoName, future);
                        }

                        for (String repoName : repoNames) {
                            Future<Map<String, Object>> future = (Future<Map<String, Object>>) repos.get(repoName);
                            // Results are joined in the order of repoNames; each get waits for its
                            // task, so the call returns only after the slowest repository
                            // finishes.
                            response.add(future.get());
                        }

                        // Cached only after every future has been collected; an exception before
                        // this line leaves the cache empty and the next call rebuilds from
                        // scratch.
                        cache.put("repo.details", response);
                    } catch (Exception e) {
                        log.error("Exception in service  while fetching Repositories", e);
                        throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.repositories.name", messageSource), e);
                    }
                }
            }
        }

        return response;
    }

    /**
     * Runs on a pool thread and uses the enclosing service's dao and log.
     */
    class FetchRepoDetails implements Callable<Map<String, Object>> {

        private String repoName;

        public FetchRepoDetails(String repoName) {
            this.repoName = repoName;
        }

        @Override
        public Map<String, Object> call() throws Exception {
            Map<String, Object> repoDetails = new HashMap<String, Object>();

            try {
                repoDetails.put("repoName", repoName);
                repoDetails.put("projectCount", dao.fetchProjectCount(repoName));
                repoDetails.put("contributorCount", dao.fetchRepoContributors(repoName).size());
                // If the repository row is not found, getCreatedBy throws, the catch below logs
                // it, and the map returns with only repoName, projectCount and contributorCount.
                Repository repo = dao.fetchRepository(repoName);
                repoDetails.put("createdBy", repo.getCreatedBy());
                repoDetails.put("createdOn", repo.getCreatedDate());
            } catch (Exception e) {
                log.warn("Unable to fetch details for repo: " + repoName, e);
            }

            return repoDetails;
        }
    }

    /**
     * Deletes a repository from file system and database. The repository data is
     * set as inactive in the database.
     *
     * @return map
     */
    @Override
    public final Map<String, Object> deleteRepository(User user, String repoName) throws ProcessingException {
        log.debug("In deleteRepository");
        Map<String, Object> response = new HashMap<String, Object>();
        String path = FileUtil.buildPath(repoName, null, null);
        Repository repository = null;
        List<Project> projects = null;
        List<String> branches = null;
        Branch branch = null;

        try {
            repository = dao.fetchRepository(repoName);
            // Only a missing record is rejected; there is no status check, so an already INACTIVE
            // repository goes through the deletion steps again.
            if (repository == null) {
                Util.createResponse(response, false, MessageUtils.getMessage("repo.not.in.database", messageSource));
                return response;
            }

            // Counts locks across all projects and branches of the repository; any lock refuses
            // the whole delete with nothing changed.
            long count = dao.fetchLockCountByRepository(repoName);

            if (count <= 0) {
                projects = dao.fetchProjects(repository.getName());
                if (projects != null) {
                    for (Project project : projects) {

                        branches = dao.fetchBranchNames(repository.getName(), project.getProjectName());
                        if (branches != null) {
                            for (String branchName : branches) {
                                branch = dao.fetchBranchDetails(repository.getName(), project.getProjectName(), branchName);
                                branch.setStatus(StatusEnum.INACTIVE.getCode());
                                dao.saveOrUpdate(branch);
                                // Called per branch with the branch name, so commit folders of
                                // each branch are removed from disk as well as the commit rows.
                                cleanupCommits(repoName, project.getProjectName(), branchName);
                            }
                        }

                        project.setStatus(StatusEnum.INACTIVE.getCode());
                        dao.saveOrUpdate(project);
                        // Tags are removed per project; unlike deleteProject, the project's
                        // modifiedBy and modifiedDate are left as they were.
                        dao.deleteTags(repoName, project.getProjectName());
                    }
                }

                repository.setModifiedBy(user.getName());
                repository.setModifiedDate(new Date());
                repository.setStatus(StatusEnum.INACTIVE.getCode());
                dao.saveOrUpdate(repository);
                // Null project and branch arguments, the repository-wide form of the resource
                // delete.
                dao.deleteResources(repoName, null, null);

                if (FileUtil.doesDirectoryExist(path)) {
                    // Uses the repository name rather than the built path; the false flag is
                    // passed through to FileUtil unchanged.
                    FileUtil.deleteDirectory(repoName, false);
                }

                Util.createResponse(response, true, MessageUtils.getMessage("repo.deleted.successfully", messageSource));
                // Only the repository listing is invalidated on success; the locked-files path
                // below leaves the cache alone.
                cache.remove("repo.details");
            } else {
                Util.createResponse(response, false, MessageUtils.getMessage("repository.files.locked", messageSource));
            }

            return response;
        } catch (Exception e) {
            log.error("Exception while deleting repository", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.deleting.repository", messageSource), e);
        }

    }

    @Override
    public final Map<String, Map<String, String>> fetchResources(String repoName, String projName, String branchName, String path)
            throws ProcessingException {
        List<File> files = null;
        Iterator<File> itrFile;
        Map<String, Map<String, String>> fileStructure = new HashMap<String, Map<String, String>>();

        try {
            String dirPath = null;

            // With no path, the listing starts at the branch root; a non-null path lists a deeper
            // folder, taken from a "path" value an earlier call returned.
            if (path == null) {
                dirPath = FileUtil.buildPath(repoName, projName, branchName);
            } else {
                dirPath = path;
            }

            // A given path is listed only when it lies inside this branch's root; a path outside
            // it, or a directory that does not exist, yields an empty map instead of an error.
            if (FileUtil.doesDirectoryExist(dirPath)
                    && (path == null || FileUtil.isInsideDirectory(FileUtil.buildPath(repoName, projName, branchName), path))) {
                files = Arrays.asList(new File(dirPath).listFiles());

                if (files != null) {
                    itrFile = files.iterator();
                    while (itrFile.hasNext()) {
                        File file = itrFile.next();
                        Map<String, String> childStatus = new HashMap<String, String>();

                        // Names starting with "." are left out of the listing.
                        if (file.getName().startsWith(".")) {
                            continue;
                        }

                        // Directories ending in .bpm, .bre, .gi or .sql are shown as leaf entries,
                        // matching fetchDocumentationData, which treats those same suffixes as
                        // bundles holding documentation.xml. For example, folder orders maps to
                        // {"hasChild": "yes", "path": its absolute path}, while folder flow.bpm
                        // maps to {"hasChild": "no"}.
                        if (file.isDirectory() && !file.getName().endsWith(".bpm") && !file.getName().endsWith(".bre") && !file.getName().endsWith(".gi") && !file.getName().endsWith(".sql")) {
                            childStatus.put("hasChild", "yes");
                            // The absolute path is returned so the caller can send it back as the
                            // path argument to expand this folder.
                            childStatus.put("path", file.getAbsolutePath());
                            // Entries are keyed by file name in a HashMap, so the listing carries
                            // no order.
                            fileStructure.put(file.getName(), childStatus);
                        } else {
                            childStatus.put("hasChild", "no");
                            fileStructure.put(file.getName(), childStatus);
                        }
                    }
                }
            }
            return fileStructure;
        } catch (Exception e) {
            log.error("Exception in service  while listing resources", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.resources", messageSource), e);
        }
    }

    /**
     * Fetch commits of the branch.
     *
     * @return List<Map<String, Object>>
     */
    @Override
    public final List<Map<String, Object>> fetchCommits(String repoName, String projName, String branchName, int start, int max) throws ProcessingException {
        return commonService.fetchCommits(repoName, projName, branchName, start, max);
    }

    /**
     * Fetch the commits resources details.
     *
     * @return commitDetails
     */
    @Override
    public final Map<String, Object> fetchCommitsResources(String commitId) throws ProcessingException {
        Commit commit = null;
        Set<CommitDetail> cDetails = null;
        List<String> resourceName = new ArrayList<String>();
        Map<String, Object> commitDetails = new HashMap<String, Object>();

        try {
            commit = dao.fetchCommitsResources(commitId);

            // An unknown commit id returns an empty map rather than a failure.
            if (commit != null) {
                commitDetails.put("commitMessage", commit.getCommitMessage());
                commitDetails.put("commitedBy", commit.getCommitedBy());
                commitDetails.put("modifiedBy", commit.getModifiedBy());
                commitDetails.put("commitedOn", commit.getCommitedDate());
                commitDetails.put("modifiedOn", commit.getModifiedDate());
                cDetails = commit.getDetails();

                Iterator<CommitDetail> itrResource = cDetails.iterator();
                while (itrResource.hasNext()) {
                    Resource resource = itrResource.next().getResource();
                    String resName = resource.getResourceName();
                    // Resources whose names start with "." are skipped; the rest are collected in
                    // the iteration order of the commit's detail set.
                    if (resName.startsWith(".")) {
                        continue;
                    } else {
                        resourceName.add(resource.getResourceName());
                    }
                }

                commitDetails.put("resourceName", resourceName);
            }

            return commitDetails;
        } catch (Exception e) {
            log.error("Exception in service while fetching commits resources", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.commit.resources", messageSource), e);
        }
    }

    @Override
    public List<Object> fetchCommitsBasedOnTS(int start, int max) throws ProcessingException {
        List<Commit> commits = null;
        List<Object> commitsDetails = new ArrayList<Object>();
        Iterator<Commit> itrCommit;

        try {
            // Paging goes straight to the DAO: start is the offset and max the page size; each
            // commit becomes a map of seven keys, the same shape searchCommits produces.
            commits = dao.fetchCommitsBasedOnTS(start, max);

            if (commits != null) {
                itrCommit = commits.iterator();

                while (itrCommit.hasNext()) {
                    Map<String, Object> commitDetail = new HashMap<String, Object>();
                    Commit commit = itrCommit.next();
                    commitDetail.put("commitMessage", commit.getCommitMessage());
                    commitDetail.put("commitedBy", commit.getCommitedBy());
                    commitDetail.put("commitedOn", commit.getCommitedDate());
                    commitDetail.put("commitId", commit.getCommitId());
                    commitDetail.put("branch", commit.getBranchName());
                    commitDetail.put("projectName", commit.getProjectName());
                    commitDetail.put("repoName", commit.getRepoName());
                    commitsDetails.add(commitDetail);
                }
            }

            return commitsDetails;
        } catch (Exception e) {
            log.error("Exception in service while fetching commits : ", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.commits", messageSource), e);
        }
    }

    /**
     * Fetch the details of resources which are locked.
     *
     * @return list
     */
    @Override
    public final List<Object> fetchLocks(String repoName, String projName, String branchName) throws ProcessingException {
        List<Resource> resources = null;
        List<Object> lockDetails = new ArrayList<Object>();

        try {
            // Each returned resource is expected to carry a lock; a null lock would throw here and
            // surface as a ProcessingException.
            resources = dao.fetchLocks(repoName, projName, branchName);

            if (resources != null) {
                Iterator<Resource> itrResource = resources.iterator();

                while (itrResource.hasNext()) {
                    Map<String, Object> lockResourceDetails = new HashMap<String, Object>();
                    Resource resource = itrResource.next();
                    lockResourceDetails.put("resourceName", resource.getResourceName());
                    lockResourceDetails.put("lockedBy", resource.getLock().getLockedBy());
                    lockResourceDetails.put("lockedDate", resource.getLock().getLockedDate());
                    lockDetails.add(lockResourceDetails);
                }
            }

            log.debug("Resource list in service " + resources);
            return lockDetails;
        } catch (Exception e) {
            log.error("Exception in service  while fetching locks", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.locks", messageSource), e);
        }
    }

    /**
     * fetch lock count of the branch.
     *
     * @return long
     */
    @Override
    public final long fetchLockCount(String repoName, String projName, String branchName) throws ProcessingException {
        try {
            // The same per-branch count deleteBranch uses to decide whether it may proceed.
            return dao.fetchLockCountByBranch(repoName, projName, branchName);
        } catch (Exception e) {
            log.error("Exception in service  while fetching lock count", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.lock.count", messageSource), e);
        }
    }

    /**
     * Unlock the resource in database.
     */
    @Override
    public final Map<String, Object> unlockResource(User user, String repoName, String projName, String branchName, String resourceName) throws ProcessingException {
        Resource resource = null;
        Map<String, Object> response = new HashMap<String, Object>();
        try {
            // The three failure outcomes are distinct: unknown resource, resource with no lock, or
            // an exception wrapped as ProcessingException.
            resource = dao.fetchResource(repoName, projName, branchName, resourceName);
            if (resource != null) {
                Lock lock = resource.getLock();
                if (lock != null) {
                    // The resource is detached and saved before the lock is examined, so the size
                    // check below sees the lock's collection after this change.
                    resource.setLock(null);
                    dao.saveOrUpdate(resource);
                    // A lock can span several resources; it is closed with unlockedBy,
                    // unlockedDate and INACTIVE status only when its resource collection reports
                    // zero entries, otherwise it stays active for the remaining files.
                    if (lock.getResources().size() == 0) {
                        lock.setUnlockedBy(user.getName());
                        lock.setUnlockedDate(new Date());
                        lock.setStatus(StatusEnum.INACTIVE.getCode());
                        dao.saveOrUpdate(lock);
                    }
                    Util.createResponse(response, true, MessageUtils.getMessage("resource.unlocked.successfully", messageSource));
                } else {
                    Util.createResponse(response, false, MessageUtils.getMessage("lock.not.exist", messageSource));
                }
            } else {
                Util.createResponse(response, false, MessageUtils.getMessage("resource.not.exist", messageSource));
            }
            return response;
        } catch (Exception e) {
            log.error("Exception in service  while unlocking resource", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.unlocking.resource", messageSource), e);
        }
    }

    /**
     * fetch the resource details.
     *
     * @return Resource
     */
    @Override
    public final Resource fetchResource(String repoName, String projName, String branchName, String resourceName) throws ProcessingException {
        try {
            // Returns the DAO entity as is, which may be null when nothing matches.
            return dao.fetchResource(repoName, projName, branchName, resourceName);
        } catch (Exception e) {
            log.error("Exception  while fetching resource", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.resource", messageSource), e);
        }
    }

    @Override
    public List<Map<String, Object>> fetchProjects(User user, String repoName) throws ProcessingException {
        return commonService.fetchProjects(user, repoName);
    }

    @Override
    public long fetchCommitCount(String repoName, String projName, String branchName) throws ProcessingException {
        try {
            // Pass-through count; any DAO error is logged and rethrown with a localized message so
            // the transaction rolls back.
            return dao.fetchCommitCount(repoName, projName, branchName);
        } catch (Exception e) {
            log.error("Exception in service while fetching commit count", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.commit.count", messageSource), e);
        }
    }

    @Override
    public String fetchProjectDescription(String repoName, String projectName) throws ProcessingException {
        try {
            return dao.fetchProjectDescription(repoName, projectName);
        } catch (Exception e) {
            log.error("Exception in service while fetching project description", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.project.description", messageSource), e);
        }
    }

    @Override
    public List<String> fetchProjectContributors(String repoName, String projectName) throws ProcessingException {
        try {
            return dao.fetchProjectContributors(repoName, projectName);
        } catch (Exception e) {
            log.error("Exception in service while fetching project contributors", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.project.contributors", messageSource), e);
        }
    }

    @Override
    public List<Object> searchCommits(String repoName, String projectName, String commitedBy, int start, int max) throws ProcessingException {
        List<Commit> searchCommits = null;
        List<Object> commitsDetails = new ArrayList<Object>();
        Iterator<Commit> itrCommit;

        try {
            // Filters by repository, project and committer, with start as offset and max as page
            // size; results are mapped to the same seven keys fetchCommitsBasedOnTS uses.
            searchCommits = dao.searchCommits(repoName, projectName, commitedBy, start, max);

            if (searchCommits != null) {
                itrCommit = searchCommits.iterator();
                while (itrCommit.hasNext()) {
                    Map<String, Object> commitDetails = new HashMap<String, Object>();
                    Commit commit = itrCommit.next();
                    commitDetails.put("commitMessage", commit.getCommitMessage());
                    commitDetails.put("commitedBy", commit.getCommitedBy());
                    commitDetails.put("commitedOn", commit.getCommitedDate());
                    commitDetails.put("commitId", commit.getCommitId());
                    commitDetails.put("branch", commit.getBranchName());
                    commitDetails.put("projectName", commit.getProjectName());
                    commitDetails.put("repoName", commit.getRepoName());
                    commitsDetails.add(commitDetails);
                }
            }

            return commitsDetails;
        } catch (Exception e) {
            log.error("Exception in service while searching commits", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.searching.commit", messageSource), e);
        }

    }

    @Override
    public List<Map<String, Object>> fetchTags(String repoName, String projName) throws ProcessingException {
        return commonService.fetchTags(repoName, projName);
    }

    @Override
    public Map<String, Object> updateProjectDescription(User user, String repoName, String projectName, String description) throws ProcessingException {
        Project project = null;
        Map<String, Object> response = new HashMap<String, Object>();

        try {
            project = dao.fetchProject(repoName, projectName);
            // No status check, so an INACTIVE project's description can still be updated.
            if (project != null) {
                project.setDescription(description);
                // The modifier is recorded with the user's display name here, while the delete
                // methods for repositories, projects and branches record user.getName().
                project.setModifiedBy(user.getDisplayName());
                project.setModifiedDate(new Date());
                dao.saveOrUpdate(project);
                Util.createResponse(response, true, MessageUtils.getMessage("description.updated.successful", messageSource));
            } else {
                Util.createResponse(response, false, MessageUtils.getMessage("project.not.in.database", messageSource));
            }

            return response;
        } catch (Exception e) {
            log.error("Exception in service while updating project description", e);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.updating.project.description", messageSource), e);
        }
    }

    @Override
    public Map<String, Object> deleteTag(User user, String repoName, String projectName, String tagName) throws ProcessingException {
        Tag tag = null;
        Map<String, Object> response = new HashMap<String, Object>();
        try {
            // The DAO takes the tag name first, then repository and project.
            tag = dao.fetchTag(tagName, repoName, projectName);
            if (tag != null) {
                // The tag row is kept and marked INACTIVE; only the archive file is removed from
                // disk.
                tag.setStatus(StatusEnum.INACTIVE.getCode());
                tag.setModifiedBy(user.getDisplayName());
                tag.setModifiedDate(new Date());
                dao.saveOrUpdate(tag);
                String tagPath = FileUtil.buildPath(repoName, projectName, "tags");
                // Tag archives sit under the project's "tags" folder as the tag name plus ".zip",
                // for example v1 becomes tags/v1.zip.
                tagPath = tagPath + "/" + tagName + ".zip";

                if (FileUtil.doesDirectoryExist(tagPath)) {
                    FileUtil.delete(tagPath);
                }
                Util.createResponse(response, true, MessageUtils.getMessage("tag.deleted.successfully", messageSource));
            } else {
                Util.createResponse(response, false, MessageUtils.getMessage("tag.not.in.database", messageSource));
            }
            return response;
        } catch (Exception ex) {
            log.error("Exception in service while deleting tag", ex);
            throw new ProcessingException(MessageUtils.getMessage("exception.while.deleting.tag", messageSource), ex);
        }
    }

    /*
     * This will remove commits and commit details of commit ids.
     */
    private void cleanupCommits(String repoName, String projectName, String branchName) {
        try {
            List<String> commitsId = null;

            // Ids are read before the rows are deleted, since afterwards they could no longer be
            // looked up for removing details and folders.
            commitsId = dao.fetchCommitsId(repoName, projectName, branchName);
            dao.deleteCommits(repoName, projectName, branchName);

            if (commitsId != null) {
                // Details are removed by id list, after the commit rows themselves.
                dao.deleteCommitDetail(commitsId);
                // Folder removal only happens for a named branch; with a null branch, the
                // project-wide call from deleteProject, the folders go with the project directory
                // instead.
                if (branchName != null) {
                    String path = FileUtil.buildPath(repoName, projectName, "commits");
                    String commitPath = null;

                    for (String id : commitsId) {
                        commitPath = path + "/" + id;
                        if (FileUtil.doesDirectoryExist(commitPath)) {
                            FileUtil.delete(commitPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers continue and report success; because
            // nothing is thrown, this failure does not roll back the caller's transaction.
            log.error("Error occurred removing commits for repo: " + repoName + " project: " + projectName + " branchName: " + branchName, e);
        }

    }

    /** get branch details */
    @Override
    public Map<String, Object> fetchBranchDetails(String repoName, String projectName) throws ProcessingException {
        Map<String, Object> branchDetails = new HashMap<String, Object>();
        try {
            // Only DataAccessException is wrapped below; any other runtime exception propagates
            // unwrapped.
            List<Branch> branches = dao.fetchBranches(repoName, projectName);
            for (Branch branch : branches) {
                Map<String, Object> details = new HashMap<String, Object>();
                details.put("createdBy", branch.getCreatedBy());
                details.put("createdOn", branch.getCreatedDate());
                // Result is keyed by branch name, each value holding createdBy and createdOn.
                branchDetails.put(branch.getBranchName(), details);
            }
            return branchDetails;
        } catch (DataAccessException e) {
            throw new ProcessingException(MessageUtils.getMessage("exception.while.fetching.branch", messageSource), e);
        }
    }

    @Override
    public HashMap<String, Object> fetchDocumentationData(String repoName, String projectName, String branchName, String resourceName) {
        String resourcePath = null;
        // Never throws: success puts the parsed data under "documentation", failure puts the
        // exception message under "error", and an unknown or unsupported resource returns an empty
        // map.
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        String documentation = null;
        List<File> files = null;
        try {
            Properties properties = null;
            SAXBuilder builder = new SAXBuilder();
            resourcePath = FileUtil.buildPath(repoName, projectName, branchName);
            File file = new File(resourcePath + File.separator + resourceName);
            // The resolved file must exist and lie inside the branch directory, so a resourceName
            // that climbs out with ".." is reported as not found.
            if (file.exists() && FileUtil.isInsideDirectory(resourcePath, file.getPath())) {
                // Schema, service and rest descriptors are parsed with the shared SAXBuilder into
                // a documentation string.
                if (file.getName().endsWith(".xsd") || file.getName().endsWith(".wsdl") || file.getName().endsWith(".rest")) {
                    documentation = Documentation.parseDocumentation(builder, file);
                    resultData.put("documentation", documentation);
                } else if (file.getName().endsWith(".rptdesign")) {
                    documentation = Documentation.parseBirtDocumentation(builder, file);
                    resultData.put("documentation", documentation);
                } else if ((file.getName().endsWith(".sql") || file.getName().endsWith(".gi") || file.getName().endsWith(".bpm") || file.getName().endsWith(".bre")) && file
                        .isDirectory()) {
                    files = Arrays.asList(new File(file.getAbsolutePath()).listFiles());
                    Iterator<File> itrFile = files.iterator();
                    File tmpFile = null;
                    while (itrFile.hasNext()) {
                        tmpFile = itrFile.next();
                        if (tmpFile.getName().equals("documentation.xml")) {
                            properties = Documentation.parseDocumentation(tmpFile);
                            resultData.put("documentation", properties);
                        }
                    }
                }
            } else {
                log.warn("Resource " + resourceName + "not found in file system");
            }

        } catch (Exception ex) {
            log.error("Error occurred while fetching documantation. " + ex.getMessage(), ex);
            resultData.put("error", ex.getMessage());
        }
        return resultData;
    }

    @Override
    public void showSVG(String repoName, String projectName, String branchName, String resourceName, HttpServletResponse response) {
        OutputStream outputStream = null;
        FileChannel channel = null;
        RandomAccessFile randomAccessFile = null;
        try {
            String resourcePath = FileUtil.buildPath(repoName, projectName, branchName);
            File file = new File(resourcePath + File.separator + resourceName);
            // The stream is obtained before any check so both the SVG and the message branches can
            // write to it; this method sends the body itself and returns nothing.
            outputStream = response.getOutputStream();
            StringBuilder builder = new StringBuilder();

            if (file.exists() && FileUtil.isInsideDirectory(resourcePath, file.getPath())) {
                // Only a .bpm directory is handled; an existing file of any other kind writes
                // nothing, leaving the response body empty.
                if (file.isDirectory() && file.getName().endsWith(".bpm")) {
                    boolean isSVG = false;
                    // Uses only the last segment of resourceName, so flows/order.bpm gives
                    // order.bpm and the image looked up is order.svg inside that directory;
                    // replace changes every ".bpm" in the name, not just the suffix.
                    String resource = new File(resourceName).getName();
                    File svgFile = new File(file, resource.replace(".bpm", ".svg"));

                    if (svgFile.exists()) {
                        isSVG = true;

                        // Set before any bytes are written, because headers can no longer be added
                        // once the response has been committed.
                        response.setHeader("Content-Disposition", "attachment; filename=" + svgFile.getName());
                        randomAccessFile = new RandomAccessFile(svgFile, "r");
                        channel = randomAccessFile.getChannel();
                        // Copies in 8192-byte chunks: flip switches the buffer from filling to
                        // draining, each byte is written, and clear readies it for the next read
                        // until the channel returns -1 at end of file.
                        ByteBuffer buffer = ByteBuffer.allocate(8192);

                        while (channel.read(buffer) != -1) {
                            buffer.flip();

                            while (buffer.hasRemaining()) {
                                outputStream.write(buffer.get());
                            }

                            buffer.clear();
                        }

                        outputStream.flush();
                    }

                    // A bundle without its .svg gets a small XML message body instead of an error
                    // status.
                    if (!isSVG) {
                        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        builder.append("<message>");
                        builder.append(MessageUtils.getMessage("svg.not.exist", messageSource));
                        builder.append("</message>");
                        outputStream.write(builder.toString().getBytes());
                        outputStream.flush();
                    }
                }
            } else {
                builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                builder.append("<message>");
                // The requested name is escaped because it is echoed into XML markup; a name such
                // as a<b would otherwise break the document.
                builder.append(StringEscapeUtils.escapeXml(resourceName) + " ");
                builder.append(MessageUtils.getMessage("file.not.exist.in.file.system", messageSource));
                builder.append("</message>");
                outputStream.write(builder.toString().getBytes());
                outputStream.flush();
                log.warn("File " + file.getAbsolutePath() + " does not exist in file system.");
            }
        } catch (Exception e) {
            // Failures are only logged; the caller receives whatever was written before the error.
            log.error("Exception occurred while fetching resource" + e.getMessage(), e);
        } finally {
            // Closes in reverse order of opening, the channel before its file, and closes the
            // response stream too, so nothing more can be written after this method returns.
            try {
                if (channel != null) {
                    channel.close();
                }

                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                log.error("Error occurred while closing resource." + e);
            }
        }
    }

}
