package com.selnoto.collaboration.service.impl;

import com.selnoto.collaboration.authentication.AuthenticationService;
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
import com.selnoto.collaboration.service.DesignerService;
import com.selnoto.collaboration.utils.Configuration;
import com.selnoto.collaboration.utils.FileUtil;
import com.selnoto.collaboration.utils.MessageUtils;
import com.selnoto.collaboration.utils.Util;
import com.selnoto.collaboration.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 
 * This class contains the implementation of DesignerService and implementation
 * of all methods defined to be used by Designer
 *
 */
public class DesignerServiceImpl implements DesignerService {

    /** Logger for the DesignerServiceImpl class */
    private static final Logger log = Logger.getLogger(DesignerServiceImpl.class);

    /** DAO object to interact with database */
    private DAO dao;

    /** Provides redirection to commonServiceImpl methods */
    private CommonService commonService;
    
    /** Provides authentication service */
    private AuthenticationService authService;

    /** Contains various configuration details */
    private Configuration config;
    
    /** Contains the message source object */
    private ResourceBundleMessageSource messageSource;

    /**
     * Used to set the messageSource.
     * 
     * @param messageSource
     */
    @Autowired
    @Qualifier("collab.messageSource")
    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        // Injected by Spring from the qualified bean; every message key used in this class is
        // resolved against it through MessageUtils.
        this.messageSource = messageSource;
    }
    
    /**
     * Used to set the config.
     * 
     * @param config
     */
    @Autowired
    @Qualifier("collab.config")
    public void setConfig(Configuration config) {
        this.config = config;
    }
    
    /**
     * Used to set the authService.
     * 
     * @param authService
     */
    @Autowired
    @Qualifier("collab.authService")
    public final void setAuthService(AuthenticationService authService) {
        this.authService = authService;
    }

    /**
     * Used to set the DAO.
     * 
     * @param dao
     */
    @Autowired
    @Qualifier("collab.dao")
    public final void setDao(DAO dao) {
        // Every database read and write in this class goes through this one DAO, so the
        // transaction on each public method covers all of its steps.
        this.dao = dao;
    }

    /**
     * This method is used to set the common service object.
     * 
     * @param commonService
     */
    @Autowired
    @Qualifier("collab.commonService")
    public void setCommonService(CommonService commonService) {
        this.commonService = commonService;
    }

    /**
     * This method is used to authenticate and authorize the user
     */
    @Override
    public final Map<String, Object> authenticate(String userName,
            String password) throws ProcessingException {

        // On success the returned map carries a "token" and the authenticated "user". A null map
        // skips every branch below and is returned to the caller as it is.
        Map<String, Object> response = authService.authenticateUser(
                userName, password);

        if (response != null) {
            if (response.get("token") != null) {
                User user = (User) response.get("user");
                
                // Only users the configuration marks as collaboration developers or admins get
                // through. Anyone else gets a brand new map, so the token just issued by
                // authService is dropped and not returned.
                if (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user)) {

                    response = new HashMap<String, Object>();
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("user.not.allowed", messageSource));
                    log.warn("User not allowed to perform this activity : "+userName);
                } else {

                    // The success path reuses the auth map, so the token stays in the reply while
                    // the User object is removed before it goes back to the client.
                    Util.createResponse(response, true,
                            MessageUtils.getMessage("user.authentcation.success", messageSource));
                    response.remove("user");
                }    
            } else {

                // A missing token means the credentials failed. A fresh map replaces the auth
                // result so none of its entries reach the reply.
                response = new HashMap<String, Object>();
                Util.createResponse(response, false,
                        MessageUtils.getMessage("user.authentcation.failure", messageSource));
                log.warn("Authentication failed for user : "+userName);
            }
        }
        return response;
    }

    /**
     * This method is used to test the connection
     */
    @Override
    public final Map<String, Object> testConnection(String userName,
            String password) throws ProcessingException {

        // Same checks as authenticate, except the success reply drops the token as well as the
        // user, so a connection test never hands out a session token.
        Map<String, Object> response = authService.authenticateUser(
                userName, password);

        if (response != null) {
            if (response.get("token") != null) {
                
                User user = (User) response.get("user");
                
                if (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user)) {

                    response = new HashMap<String, Object>();
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("user.not.allowed", messageSource));
                    log.warn("User not allowed to perform this activity : "+userName);
                } else {

                    Util.createResponse(response, true,
                            MessageUtils.getMessage("user.authentcation.success", messageSource));
                    response.remove("user");
                    response.remove("token");
                }
                
                
            } else {

                response = new HashMap<String, Object>();
                Util.createResponse(response, false,
                        MessageUtils.getMessage("user.authentcation.failure", messageSource));
                log.warn("Authentication failed for user : "+userName);
            }
        }
        return response;
    }

    /**
     * Fetches the project details from the database
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final List<Map<String, Object>> fetchProjects(User user, String repoName)
            throws ProcessingException {
        // Pure delegation; the shared service builds one map per project of the repository for
        // this user.
        List<Map<String, Object>> projectsDetail = commonService.fetchProjects(user, repoName);
        return projectsDetail;
    }

    /**
     * This method is used to fetch the complete project from the server
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final Map<String, Object> fetchProject(User user, String repoName,
            String projName, String branchName) throws ProcessingException {

        // Default reply. If the branch is in sync but its path is blank or its folder is missing,
        // this default is returned unchanged.
        Map<String, Object> response = Util.createResponse();

        try {
            
            Branch branch = dao.fetchBranchDetails(repoName, projName, branchName);
                
                if (branch != null) {
                    // A branch flagged as out of sync is refused, because its files on disk may
                    // not match the recorded commits.
                    if (branch.getInSync()) {

                        String projectPath = FileUtil.buildPath(repoName, projName, branchName);

                        if (projectPath != null && !"".equals(projectPath.trim())
                                && FileUtil.doesDirectoryExist(projectPath)) {
                            // The reply becomes whatever map ZipUtil builds for the whole branch
                            // folder, replacing the default response.
                            ZipUtil zipUtil = new ZipUtil(projectPath);
                            response = zipUtil.createZip(true);
                        }
                    } else {

                        log.warn("Project Branch not in sync with the database");
                        Util.createResponse(response, false,
                                MessageUtils.getMessage("project.not.in.sync", messageSource));
                    }
                } else {

                    log.warn("Project Branch details not found in database");
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("project.not.in.database", messageSource));
                }
        
            return response;
        } catch (DataAccessException e) {

            // DAO failures are caught first and logged at error level. Any other exception is
            // logged at debug level. Both are wrapped in ProcessingException, which is the type
            // the rollbackFor setting on this method names.
            log.error("DAO exception occurred while fetching project " + projName
                    + " for repository : " + repoName, e);
            throw new ProcessingException("DAO exception occurred while " +
                    "fetching project for repository", e);
        } catch (Exception e) {

            log.debug("Exception occurred while fetching project " + projName
                    + " for repository : " + repoName, e);
            throw new ProcessingException("Exception occurred while " +
                    "fetching project " + projName + " for repository", e);
        }
    }

    /**
     * This method is used to lock the requested resources. If none of the
     * resources is locked then it will lock all the resources and zip the
     * locked resources and send it to the designer.
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final Map<String, Object> lock(User user, String repoName, String projectName,
            String branchName, List<String> resourceNames, String workspaceId)
            throws ProcessingException {

        log.debug("Entering requestLock repoName : " + repoName + 
                " projectName : " + projectName + "branchName : " + branchName);
        Map<String, Object> response = Util.createResponse();
        // The branch path is built up front but used only after the lock is saved, to zip the
        // requested files.
        String path = FileUtil.buildPath(repoName, projectName, branchName);

        try {
            List<Resource> resources = new ArrayList<Resource>(0);

            // validateResource fills the empty list with the matching Resource rows. When it
            // returns false, nothing is locked and the client is told the files do not exist.
            if (!dao.validateResource(resourceNames, repoName, projectName,
                            branchName, resources)) {
                log.warn("Files requested for lock do not exist in database");
                Util.createResponse(response, false,
                        MessageUtils.getMessage("files.do.not.exist", messageSource));
                return response;
            }

            ArrayList<String> lockedFiles = new ArrayList<String>(0);
            // Any existing lock counts, whichever workspace or user holds it, so a workspace
            // cannot lock a file again even if it already holds the lock.
            for (Resource resource : resources) {
                Lock lock = resource.getLock();
                if (lock != null) {
                    log.debug("File "+resource.getResourceName()+" already locked by another user: " 
                                    + lock.getLockedBy());
                    lockedFiles.add(resource.getResourceName());
                }
            }

            // Locking is all or nothing. For example, a request for a.xml and b.xml where only
            // b.xml is locked fails as a whole, and the message names just b.xml.
            if (lockedFiles.size()>0) {
                Util.createResponse(response, false, MessageUtils.getMessage("files.already.locked",
                        new Object[]{lockedFiles}, messageSource));
                return response;
            }

            // One Lock row covers every requested resource and records the user name and the
            // workspace id. That workspace id is what unlock and commit later match against.
            Lock lock = createLock(resources, repoName, projectName, branchName, user.getName(), workspaceId);

            if (lock != null) {
                // The zip is built from the names the client sent, which validateResource has just
                // matched to database rows.
                ZipUtil zipUtil = new ZipUtil(path, resourceNames);
                response = zipUtil.createZip(true);
            }

            log.debug("Exiting requestLock : " + response);
            return response;
        } catch (Exception e) {

            // Any failure, including a failed zip, becomes a ProcessingException, so the
            // transaction also rolls back the lock created above.
            throw new ProcessingException("Error occurred while locking the files", e);
        }
    }

    /**
     * This method is used to unlock the resources
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final Map<String, Object> unlock(User user, String repoName, String projectName,
            String branchName, List<String> resourceNames, String workspaceId)
        throws ProcessingException {
        
        try {
            Lock lock = null;
            log.debug("Entering requestUnlock : " + resourceNames + " : " + workspaceId);
            Map<String, Object> response = Util.createResponse();
            List<Resource> resources = new ArrayList<Resource>(0);
            List<Lock> locks = new ArrayList<Lock>();
            
            if (!dao.validateResource(resourceNames, repoName, projectName,
                    branchName, resources)) {
                log.warn("Files requested for unlock do not exist in database");
                Util.createResponse(response, false,
                        MessageUtils.getMessage("files.do.not.exist", messageSource));
                return response;
            }
            
            // Only resources whose lock belongs to the same workspace are released. Unlocked
            // resources and resources locked by another workspace are skipped without error, and
            // the reply still reports success.
            for (Iterator<Resource> itrResource = resources.iterator(); itrResource.hasNext();) {
                Resource res = itrResource.next();
                lock = res.getLock();
                if (lock != null && workspaceId.equals(lock.getWorkspaceId()))  {
                    
                    // Several resources usually share one Lock, so each lock is listed once, for
                    // the emptiness check that follows.
                    if (!locks.contains(lock)) {
                        locks.add(lock);
                    }
                    
                    // Freeing the file means clearing the resource's lock reference and saving the
                    // resource. The Lock row itself stays until unlocking finds that nothing
                    // refers to it.
                    res.setLock(null);
                    dao.saveOrUpdate(res);
                }
            }
            
            // Runs after the saves above, so the resources detached here are no longer counted
            // when unlocking asks the DAO which resources still hold each lock.
            unlocking(user,locks);
            
            Util.createResponse(response, true, "Lock deleted successful");

            log.debug("Exiting requestUnlock : " + response);
            return response;

        } catch (Exception ex) {

            log.error("Exception while unlocking the resources", ex);
            throw new ProcessingException(ex);
        }

    }

    /**
     * This is an internal method which deactivates the locks that no longer
     * hold any resources
     * 
     * @param user
     * @param locks
     * @throws ProcessingException 
     */
    private void unlocking(User user, List<Lock> locks) throws ProcessingException {
        
        try {
            // Nothing to check when no lock was detached, for example when none of the requested
            // files was locked by this workspace.
            if (locks.size() == 0) {
                return;
            }
            List<Resource> resources = null;
            // Copying into a HashSet removes repeated entries, so each lock is queried and updated
            // once. commitToDatabase and deleteFilesToRevertCommit add one entry per detached
            // resource.
            for (Iterator<Lock> itrLock = new HashSet<Lock>(locks).iterator(); itrLock.hasNext();) {
                Lock lock = itrLock.next();
                resources = dao.fetchLockResources(lock.getLockId());
                
                // A lock that still covers any resource stays active, so a partial unlock keeps
                // the remaining files locked. Only an empty lock is marked INACTIVE and stamped
                // with the unlocking user and time.
                if (resources.size()==0) {
                    lock.setUnlockedBy(user.getName());
                    lock.setUnlockedDate(new Date());
                    lock.setStatus(StatusEnum.INACTIVE.getCode());
                    dao.saveOrUpdate(lock);
                }
            }

        } catch (Exception ex) {

            log.error("Exception while deleting lock ", ex);
            throw new ProcessingException(ex);
        }

    }

    /**
     * This method is used to commit the resources
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final Map<String, Object> commit(String token, String repoName,
            String projectName, String branchName, MultipartFile multipartFile,
            List<String> filesAdded, List<String> filesRenamed,
            List<String> filesDeleted, List<String> filesModified,
            String commitMessage, String workspaceId)
            throws ProcessingException, DataAccessException {

        Map<String, Object> response = Util.createResponse();
        String path = FileUtil.buildPath(repoName, projectName, branchName);
        // This entry point takes a token instead of a User, so the token's user is looked up and
        // the developer/admin role check is repeated here. A null user gets the same failure
        // reply.
        User user = authService.validateToken(token);

        if (user == null || (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user))) {
            log.error("User not found");
            Util.createResponse(response, false,
                    MessageUtils.getMessage("user.authentcation.failure", messageSource));
        } else {
            try {

                // A commit needs an existing branch row; otherwise it fails before any commit row
                // or file is written.
                if (!checkIfBranchExists(repoName, projectName, branchName)) {
                    log.error("Cannot find branch for the commit");
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("branch.not.exist", messageSource));
                    return response;
                }
                
                // The commit row and the copy of the upload under the commits folder are created
                // first, because commitToDatabase links every resource and detail to this commit.
                Commit commit = saveCommit(repoName, projectName, branchName, multipartFile, commitMessage, user);

                // The database update runs before the branch folder is touched. If it throws, for
                // example because a file is not locked by this workspace, the branch files on disk
                // are left as they were.
                commitToDatabase(repoName, projectName, branchName, user, filesAdded, filesRenamed, 
                        filesDeleted, filesModified, workspaceId, commit);

                if (multipartFile != null) {
                    // The uploaded archive's content is written into the branch folder, so the new
                    // versions of added and modified files replace the old ones there.
                    FileUtil.writeFile(path, multipartFile.getInputStream());
                }

                // The old names of renamed files are added to the delete list, so only the new
                // name stays in the branch folder. For example, "a.xml>>b.xml" deletes a.xml here.
                if (filesDeleted == null) {
                    filesDeleted = new ArrayList<String>();
                }
                if (filesRenamed != null) {
                    filesDeleted.addAll(getOldFileNames(filesRenamed).keySet());
                }
                for (Iterator<String> iterator = filesDeleted.iterator(); iterator.hasNext();) {
                    FileUtil.delete(path.concat("/").concat(iterator.next()));
                }

                Util.createResponse(response, true, "commit is created successful");

            } catch (Exception e) {
                throw new ProcessingException(e);
            }
        }

        log.debug("Exiting requestCommit : " + response);
        return response;
    }

    /**
     * This is an internal method to commit the resources in the database
     * 
     * @param repoName
     * @param projectName
     * @param branchName
     * @param user
     * @param filesAdded
     * @param filesRenamed
     * @param filesDeleted
     * @param filesModified
     * @param workspaceId
     * @param commit
     * @throws ProcessingException
     */
    private void commitToDatabase(String repoName, 
            String projectName, String branchName, User user,
            List<String> filesAdded, List<String> filesRenamed, List<String> filesDeleted,
            List<String> filesModified, String workspaceId, Commit commit) throws ProcessingException {
        
        // isLocked starts true and is cleared by any touched resource not locked by this
        // workspace. The matching exception is thrown after the try block, so it keeps its own
        // message instead of being wrapped as a generic commit error.
        boolean isLocked = true;
        try {
            List<String> resourceNames = new ArrayList<String>();
            Map<String, String> oldFilesNames = null;

            // Modified files, deleted files and renamed files (by their old names) must already
            // exist as rows. Added files are not validated, because they have no rows yet.
            if (filesModified != null) {
                resourceNames.addAll(filesModified);
            }

            if (filesDeleted != null) {
                resourceNames.addAll(filesDeleted);
            }

            if (filesRenamed != null) {
                oldFilesNames = getOldFileNames(filesRenamed);
                resourceNames.addAll(oldFilesNames.keySet());
            }

            List<Resource> resources = new ArrayList<Resource>(0);

            if (!dao.validateResource(resourceNames, repoName, projectName,
                    branchName, resources)) {
                   log.error("Modified files trying to commit do not exist in database");
                   throw new ProcessingException("Modified files trying to commit do not exist in database");
            }

            for (Resource res: resources) {
                Lock lock = res.getLock();
                if (lock == null) {
                    log.warn(res.getResourceName() + " is not locked");
                    isLocked = false;
                } else if(!lock.getWorkspaceId().equals(workspaceId)){
                    log.warn(res.getResourceName() + " is not locked");
                    isLocked = false;
                }
            }
            
            if (isLocked) {
                
                Date currentDate = new Date();
                List<Lock> lockToDelete = new ArrayList<Lock>();
                for (Resource res: resources) {
                    // Each validated resource came from one of the three lists, so one branch
                    // below sets its status. If a name appears in several lists, modified takes
                    // precedence over deleted, and deleted over renamed.
                    int status = -1;
                    res.setModifiedBy(user.getName());
                    res.setModifiedDate(currentDate);
                    res.setLatestCommit(commit);

                    String resName = res.getResourceName();
                    // Modified files keep their lock, so the workspace can go on editing them.
                    // Deleted and renamed files give their lock up below.
                    if (filesModified != null && filesModified.contains(resName)) {
                        
                        status = StatusEnum.MODIFIED.getCode();
                        res.setStatus(status);

                    } else if (filesDeleted != null && filesDeleted.contains(resName)) {
                        
                        status = StatusEnum.DELETED.getCode();
                        res.setStatus(status);
                        lockToDelete.add(res.getLock());
                        res.setLock(null);

                    } else if (oldFilesNames.containsKey(resName)){

                        // A rename is stored as a new ADDED resource, copied from the old one
                        // under the new name, plus a RENAMED_TO status on the old resource
                        // pointing to it. The commit gets a detail for each.
                        Resource renamedTo = new Resource(res);
                        renamedTo.setStatus(StatusEnum.ADDED.getCode());
                        renamedTo.setResourceName(oldFilesNames.get(resName));
                        dao.save(renamedTo);

                        commit.getDetails().add(new CommitDetail(commit, renamedTo, StatusEnum.ADDED.getCode()));

                        status = StatusEnum.RENAMED_TO.getCode();
                        res.setRenamedTo(renamedTo);
                        res.setStatus(status);
                        lockToDelete.add(res.getLock());
                        res.setLock(null);
                    }

                    commit.getDetails().add(new CommitDetail(commit, res, status));
                    dao.saveOrUpdate(res);
                }

                // Runs after the loop has detached every deleted or renamed resource. A lock that
                // still covers modified files of this commit stays active.
                unlocking(user, lockToDelete);

                // Added files get fresh Resource rows tied to this commit. They are not locked, so
                // the next commit touching them needs a lock request first.
                for (String resName: filesAdded) {
                    Resource newRes = new Resource(repoName, projectName,
                            branchName, resName, user.getName(), currentDate, commit);
                    dao.save(newRes);
                    commit.getDetails().add(new CommitDetail(commit, newRes, StatusEnum.ADDED.getCode()));
                }

                // The commit is saved again now that its details are filled in. The branch head
                // then moves to it, and the branch, project and repository all get the same
                // modification time and user.
                dao.saveOrUpdate(commit);
                Branch branch = dao.fetchBranchDetails(repoName, projectName, branchName);
                branch.setHeadCommit(commit);
                branch.setModifiedDate(currentDate);
                branch.setModifiedBy(user.getName());
                dao.saveOrUpdate(branch);

                Project project = dao.fetchProject(repoName, projectName);
                project.setModifiedDate(currentDate);
                project.setModifiedBy(user.getName());
                dao.saveOrUpdate(project);

                Repository repo = dao.fetchRepository(repoName);
                repo.setModifiedDate(currentDate);
                repo.setModifiedBy(user.getName());
                dao.saveOrUpdate(repo);
            }
        } catch (Exception e) {
            log.error(e);
            throw new ProcessingException("Error occurred while committing the files", e);
        }
        
        // Reached only when the try block completed without changes, because nothing is written
        // unless every touched resource was locked by this workspace.
        if (!isLocked) {
            throw new ProcessingException("Files are not locked for commit");
        }
    }

    /**
     * Creates and saves an ACTIVE Commit with a random UUID id. Its path is the project's
     * "commits" folder plus that id, and the raw upload is stored there; performReverting later
     * copies older file versions from this path.
     */
    private Commit saveCommit(String repoName,
            String projectName, String branchName,
            MultipartFile multipartFile, String commitMessage, User user)
            throws ProcessingException {

        Commit commit = null;

        try {
            String commitId = UUID.randomUUID().toString();
            String commitPath = FileUtil.buildPath(repoName,
                    projectName, "commits") + "/" + commitId;
            Date commitDate = new Date();

            commit = new Commit();
            commit.setCommitId(commitId);
            commit.setBranchName(branchName);
            commit.setCommitedDate(commitDate);
            commit.setCommitMessage(commitMessage);
            commit.setCommitedBy(user.getName());
            commit.setCommitPath(commitPath);
            commit.setModifiedBy(user.getName());
            commit.setModifiedDate(commitDate);
            commit.setProjectName(projectName);
            commit.setRepoName(repoName);
            commit.setStatus(StatusEnum.ACTIVE.getCode());

            dao.save(commit);

            if (multipartFile != null) {
                // Without an upload the row is still saved, and its path points to a location
                // where nothing is written.
                FileUtil.writeFile(commitPath, multipartFile.getInputStream());
            }

        } catch (Exception e) {
            log.error("Error occurred while saving the commit", e);
            throw new ProcessingException("Error occurred while saving the commit", e);
        }
        return commit;
    }

    /**
     * This method is used to share a new project branch with the server
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public final Map<String, Object> shareProject(String token, String repoName,
            String projectName, String branchName, MultipartFile multipartFile, String commitMessage, String description)
            throws ProcessingException {

        Map<String, Object> response = Util.createResponse();
        User user = authService.validateToken(token);
        Commit commit = null;
        boolean projectCreated = false;

        if (user == null || (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user))) {
            
            log.error("User not found");
            Util.createResponse(response, false,
                    MessageUtils.getMessage("user.authentcation.failure", messageSource));
        } else {

            String path = null;

            try {

                // Sharing never creates a repository. The repository must already exist and the
                // branch must not, otherwise the reply fails before anything is written.
                if (!checkIfRepoExists(repoName)) {
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("repo.not.in.database", messageSource));
                    return response;
                }

                if (checkIfBranchExists(repoName, projectName, branchName)) {
                    Util.createResponse(response, false,
                            MessageUtils.getMessage("branch.already.exists", messageSource));
                    return response;
                }

                // The project row is created only on the first share. projectCreated tells the
                // catch block whether the whole project folder may be removed.
                if (!checkIfProjectExists(repoName, projectName)) {
                    saveProjectInDB(user, repoName, projectName, description);
                    projectCreated = true;
                }

                // The commit is saved before the branch, because the new branch row takes it as
                // its head commit.
                commit = saveCommit(repoName, projectName, branchName, multipartFile, commitMessage, user);

                saveBranchInDB(user, repoName, projectName, branchName, commit, description);

                path = FileUtil.buildPath(repoName, projectName, branchName);

                // writeFile returns the names of the files it wrote, and each name becomes an
                // ADDED resource of the initial commit. If no names come back, the default reply
                // is returned without a success message.
                List<String> resourceNames = FileUtil.writeFile(path, multipartFile.getInputStream());
                log.debug("Resource names :  "+resourceNames);
                if (!resourceNames.isEmpty()) {

                    // The details are gathered in a set and attached to the commit in one step;
                    // the commit is then saved again with them.
                    Set<CommitDetail> cDetails = new HashSet<CommitDetail>();
                    for (Iterator<String> itrResName = resourceNames.iterator(); itrResName.hasNext();) {
                        int status = StatusEnum.ADDED.getCode();
                        String resName = itrResName.next();
                        
                        Resource resource = new Resource(repoName,
                                projectName, branchName, resName, user.getName(), new Date(), commit);
                        dao.save(resource);
                        
                        cDetails.add(new CommitDetail(commit, resource, status));
                    }
                    
                    commit.getDetails().addAll(cDetails);
                    dao.saveOrUpdate(commit);

                    Util.createResponse(response, true, "project has shared successful");
                }
            } catch (Exception e) {

                log.error("Exception occurred while sharing project", e);
                // Cleanup on failure. If this call created the project, the project folder is
                // deleted (null branch). Otherwise only this commit's stored upload and the branch
                // folder are removed, so other branches are untouched. The ProcessingException
                // thrown below is the type the rollbackFor setting names.
                if (projectCreated) {

                    FileUtil.delete(FileUtil.buildPath(repoName, projectName, null));
                } else {
                    if(commit != null) {
                        FileUtil.delete(commit.getCommitPath());
                    }
                    FileUtil.delete(FileUtil.buildPath(repoName, projectName, branchName));
                }
                throw new ProcessingException(MessageUtils.getMessage("share.project.failed", messageSource),e);
            }
        }

        log.debug("Exiting shareProject : " + response);
        return response;
    }

    /**
     * This method is used to fetch the names of all repositories from server
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public Map<String, Object> fetchRepositoryNames() throws ProcessingException {
        // Delegates to the shared service; this class does not change the result.
        return commonService.fetchRepositoryNames();
    }

    /**
     * This method is used to lock all the resources in the given list
     * 
     * @param resources
     * @param repoName
     * @param projectName
     * @param branchName
     * @param userName
     * @param workspaceId
     * @throws ProcessingException
     */
    private Lock createLock(List<Resource> resources, String repoName,
            String projectName, String branchName, String userName,
            String workspaceId) throws ProcessingException {
        
        log.debug("Entering createLock");
        Lock lock = null;

        try {
            // The lock gets its own HashSet of the resources and stays ACTIVE until unlocking
            // finds it empty and marks it INACTIVE.
            lock = new Lock();
            lock.setLockedBy(userName);
            lock.setLockedDate(new Date());
            lock.setResources(new HashSet<Resource>(resources));
            lock.setWorkspaceId(workspaceId);
            lock.setStatus(StatusEnum.ACTIVE.getCode());
            dao.saveOrUpdate(lock);

            log.debug("Exiting createLock");
            return lock;
        } catch (Exception ex) {

            log.warn("Exception while creating lock", ex);
            throw new ProcessingException(ex);
        }
    }

    /**
     * This method is used to fetch all the branches for an project from the
     * database
     * 
     * @param repoName
     * @param projectName
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public Map<String, Object> fetchBranches(String repoName, String projectName)
            throws ProcessingException {
        // Delegates to the shared service for the project's branches.
        return commonService.fetchBranches(repoName, projectName);
    }

    /**
     * This methods create a map from the given list of files which conatins the
     * old file name as key and new file name as a value
     * 
     * @param files
     * @return
     */
    private Map<String, String> getOldFileNames(List<String> files) {
        // Each entry has the form "old>>new". For example, "forms/a.xml>>forms/b.xml" maps
        // forms/a.xml to forms/b.xml. An entry without ">>" makes fileNames[1] throw
        // ArrayIndexOutOfBoundsException, and a later entry with the same old name replaces an
        // earlier one.
        Map<String, String> oldFiles = new HashMap<String, String>();
        for (Iterator<String> itrFile = files.iterator(); itrFile.hasNext();) {
            String[] fileNames = itrFile.next().split(">>");
            oldFiles.put(fileNames[0], fileNames[1]);
        }
        return oldFiles;
    }

    /**
     * This method is used to reset the head of a branch to the given commit,
     * reverting all later commits
     * 
     * @param user
     * @param repoName
     * @param projectName
     * @param branchName
     * @param commitId
     * @param workspaceId
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public Map<String, Object> resetBranchHead(User user,String repoName, String projectName,
            String branchName, String commitId, String workspaceId)
            throws ProcessingException, DataAccessException {

        Map<String, Object> response = Util.createResponse();
        Map<String, Object> backupFile = null;
        Set<Resource> filesToAdd = new HashSet<Resource>();
        Set<Resource> filesToDelete = new HashSet<Resource>();
        String branchPath = null;

        try {
            
            //Back up all files of the branch
            branchPath = FileUtil.buildPath(repoName, projectName, branchName);
            // The whole branch folder is zipped first as a backup, so a failure later on can write
            // the original files back.
            if (branchPath != null && !"".equals(branchPath.trim()) 
                    && FileUtil.doesDirectoryExist(branchPath)) {
                ZipUtil zipUtil = new ZipUtil(branchPath);
                backupFile = zipUtil.createZip(false);
                
            }
            
            // The reset goes ahead only when the backup zip reports status true; otherwise the
            // client gets the commit-failed message and nothing changes.
            if ((Boolean)backupFile.get("status")) {
                // The target commit is loaded with its resources, and every commit dated after it
                // is fetched, so the changes made since then can be undone.
                Commit resetHeadTo = dao.fetchCommitsResources(commitId);
                List<Commit> laterCommits = dao.fetchCommitsAfterDate(repoName,
                        projectName, branchName, resetHeadTo.getCommitedDate());

                Branch branch = dao.fetchBranchDetails(repoName, projectName, branchName);
                // The head is moved before the files change. If a later step throws, the
                // ProcessingException names the type rollbackFor covers, and the backup restores
                // the folder.
                branch.setHeadCommit(resetHeadTo);
                dao.saveOrUpdate(branch);

                // The order matters. revertCommitInDB fills both sets, files that later commits
                // added are then deleted, and last the earlier versions are copied back from
                // commits dated before the target.
                revertCommitInDB(laterCommits, filesToAdd, filesToDelete,
                        workspaceId, commitId);
                deleteFilesToRevertCommit(filesToDelete, user);
                // A null target path makes performReverting copy into the branch folder and also
                // update the resource rows.
                addFilesToRevertCommit(filesToAdd, repoName, projectName, branchName, null, resetHeadTo.getCommitedDate());

                // The reply is a fresh zip of the branch as it stands after the reset.
                if (branchPath != null && !"".equals(branchPath.trim())
                        && FileUtil.doesDirectoryExist(branchPath)) {
                    ZipUtil zipUtil = new ZipUtil(branchPath);
                    response = zipUtil.createZip(true);
                }
            } else {

                Util.createResponse(response, false, MessageUtils.getMessage("commit.failed", messageSource));
            }

        } catch (Exception e) {
            
            // The backup zip is written back into the branch folder. Errors while doing so are
            // only logged, so the original exception is the one rethrown.
            FileInputStream fis = null;
            try {
                
                if (backupFile != null && (Boolean)backupFile.get("status")) {
                    String zip = (String) backupFile.get("zipFileName");
                    fis = new FileInputStream(zip);
                    FileUtil.writeFile(branchPath, fis);
                }
            } catch (Exception ex) {
                log.error("Fatal Error occurred while reveriting the commit, could not apply the backup", ex);
            } finally {

                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch(Exception ex) {
                    log.error("Error while closing the stream", ex);
                }
            }

            log.error("Error occurred while reverting commit", e);
            throw new ProcessingException(e);
        } finally {
            // The backup zip is removed on success and on failure alike, once it is no longer
            // needed.
            if (backupFile != null && (Boolean)backupFile.get("status")) {
                String zip = (String) backupFile.get("zipFileName");
                File zipFile = new File(zip);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
        }

        return response;
    }
    
    /**
     * Keys the files to restore by name, then reads older commits page by page until each name is
     * found. performReverting removes names as it copies them and throws when a page comes back
     * empty, so the loop ends either way.
     */
    private void addFilesToRevertCommit(Set<Resource> filesToAdd,  String repoName, String projectName, 
            String branchName, String targetPath, Date date) throws DataAccessException, ProcessingException {
        
        int iteration = 0;
        // Resources with the same name collapse into one entry, so a name is restored once.
        HashMap<String, Resource> tempFileToAdd = new HashMap<String, Resource>();
        for (Iterator<Resource> iterator = filesToAdd.iterator(); iterator.hasNext();) {
            Resource res = iterator.next();
            tempFileToAdd.put(res.getResourceName(), res);
        }
        
        while(tempFileToAdd.size() > 0) {
            performReverting(tempFileToAdd, iteration, repoName, projectName, branchName, targetPath, date);
            iteration++;
        }
    }
    
    /**
     * Page number times 25 gives the offset. For example, iteration 2 reads commits 50 to 74 dated
     * before the target commit.
     */
    private void performReverting(HashMap<String, Resource> tempFileToAdd, int iteration,
            String repoName, String projectName, String branchName, String targetPath, 
            Date date) throws DataAccessException, ProcessingException {
        
        // Older commits are read in pages of 25
        List<Commit> commits = dao.fetchCommitsBeforeDate(repoName,
                projectName, branchName, date, iteration * 25, 25);
        
        // An empty page while names are still pending means some file has no earlier version to
        // restore, so the reset or tag cannot be built.
        if (commits.size() == 0) {
            throw new ProcessingException("Cannot reset head to this commit");
        }
        
        for (Iterator<Commit> commitsItr = commits.iterator(); commitsItr.hasNext();) {
            Commit commit = commitsItr.next();
            for (CommitDetail cDetail : commit.getDetails()) {
                
                Resource res = cDetail.getResource();
                String resourceName = res.getResourceName();
                
                // Within the page, the first commit met that lists a pending name supplies it. The
                // file is copied from that commit's stored upload, and the name is removed so
                // later commits do not overwrite it.
                if (tempFileToAdd.containsKey(resourceName)) {
                    String commitPath = commit.getCommitPath();
                    // With no target path the branch itself is being reset, so the resource row
                    // also takes that commit as its latest and that detail's status. With a target
                    // path only files are copied.
                    if (targetPath == null) {
                        String branchPath = FileUtil.buildPath(repoName, projectName, branchName);
                        FileUtil.copy(commitPath, branchPath, resourceName);
                        res.setLatestCommit(commit);
                        res.setStatus(cDetail.getStatus());
                        dao.saveOrUpdate(res);
                    } else {
                        FileUtil.copy(commitPath, targetPath, resourceName);
                    }
                    tempFileToAdd.remove(resourceName);
                }
                
                // Stops as soon as nothing is pending, without reading the rest of the page or
                // further pages.
                if (tempFileToAdd.size() == 0) {
                    return;
                }
            }
        }
        
    }

    /**
     * All resources here come from one branch's commits, so the folder path is built once from the
     * first resource.
     */
    private void deleteFilesToRevertCommit(Set<Resource> filesToDelete, User user) throws ProcessingException, DataAccessException {
        String path = null;
        
        List<Lock> locksToDelete = new ArrayList<Lock>();
        
        for (Iterator<Resource> iterator = filesToDelete.iterator(); iterator.hasNext();) {
            Resource res = iterator.next();
            if (path == null) {
                path = FileUtil.buildPath(res.getRepoName(), res.getProjectName(), res.getBranchName());
            }
            FileUtil.delete(path + "/" + res.getResourceName());
            // Resources are marked DELETED rather than removed, and any lock is detached, so
            // unlocking can deactivate locks that are left empty.
            res.setStatus(StatusEnum.DELETED.getCode());
            Lock lock = res.getLock();
            if (lock != null) {
                locksToDelete.add(lock);
                res.setLock(null);
            }

            dao.saveOrUpdate(res);
        }
        
        unlocking(user, locksToDelete);
    }

    private void revertCommitInDB(List<Commit> laterCommits,
            Set<Resource> filesToAdd, Set<Resource> filesToDelete,
            String workspaceId, String commitId) throws DataAccessException,
            ProcessingException {

        Commit commit;
        
        // Drops commits from the front of the list up to and including the target. For example,
        // [C5 (target), C6, C7] becomes [C6, C7]. If the target is absent the list ends up empty
        // and nothing is reverted; an empty list makes get(0) throw.
        do {
           commit = laterCommits.get(0);
           laterCommits.remove(0);
        } while(!commitId.equals(commit.getCommitId()) && laterCommits.size() != 0);
        
        for (Iterator<Commit> itrCommit = laterCommits.iterator(); itrCommit.hasNext();) {
            Commit laterCommit = itrCommit.next();
            
            Set<CommitDetail> cDetail = laterCommit.getDetails();
            for (Iterator<CommitDetail> iterator = cDetail.iterator(); iterator.hasNext();) {

                CommitDetail detail = iterator.next();
                int status = detail.getStatus();
                Resource res = detail.getResource();
                Lock lock = res.getLock();

                // A lock on any resource touched by a later commit stops the whole reset, and the
                // exception rolls the transaction back.
                if (lock != null) {
                    
                    throw new ProcessingException(MessageUtils.getMessage("branch.files.locked", messageSource));

                } else {
                    
                    // Later additions are deleted unless already queued for restore. A later
                    // deletion is restored, unless the file was also added later, in which case
                    // the two cancel out. For example, added in C6 and deleted in C7 leaves the
                    // file in neither set. Modified or renamed files get their older version back
                    // unless queued for deletion.
                    if (status == StatusEnum.ADDED.getCode()) {
                        if (!filesToAdd.contains(res)) {
                            filesToDelete.add(res);
                        }
                    } else if (status == StatusEnum.DELETED.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        } else {
                            filesToDelete.remove(res);
                        }
                    } else if (status == StatusEnum.MODIFIED.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        }
                    } else if (status == StatusEnum.RENAMED_TO.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        }
                    }
                }
            }
            // Each undone commit stays in the database but is marked INACTIVE.
            laterCommit.setStatus(StatusEnum.INACTIVE.getCode());
            dao.saveOrUpdate(laterCommit);
        }
    }

    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public Map<String, Object> createTag(User user,String repoName, String projectName,
            String branchName, String commitId, String description, String tagName)
            throws ProcessingException, DataAccessException {
        
        Map<String, Object> response = Util.createResponse();
        // Tag names are unique per repository and project, not per branch.
        Tag fetchedTag = dao.fetchTag(tagName, repoName, projectName);
        
        if (fetchedTag == null) {
            
            String tagPath = FileUtil.buildPath(repoName, projectName, "tags");
            // The tag folder path is checked with isInsideDirectory before anything is created,
            // and a failed check rejects the name.
            if (!FileUtil.isInsideDirectory(tagPath, tagPath + "/" + tagName)) {
                Util.createResponse(response, false, MessageUtils.getMessage("tag.name.not.valid", messageSource));
                return response;
            }
            tagPath = tagPath + "/" + tagName;
            FileUtil.createDirectory(tagPath);
            
            Branch branch = dao.fetchBranchDetails(repoName, projectName, branchName);
            // The branch is needed for its head commit, to decide whether the tag must be rolled
            // back.
            if (branch == null) {
                Util.createResponse(response, false, MessageUtils.getMessage("branch.not.exist", messageSource));
                return response;
            }

            Commit commit = dao.fetchCommitsResources(commitId);
            
            try {

                // The final artifact is a zip next to the working folder, named after the tag. The
                // working folder is deleted once zipping succeeds.
                String zippedTagPath = tagPath.concat(".zip");
                Tag tag = new Tag(repoName, projectName, branchName, tagName, description, commit, user.getName());
                dao.save(tag);
                
                String branchPath = FileUtil.buildPath(repoName, projectName, branchName);
                File tagFile = new File(tagPath);
                // The tag starts as a copy of the branch's current files. If the chosen commit is
                // older than the head, this copy is then rolled back the same way a reset would
                // be.
                FileUtils.copyDirectory(new File(branchPath), tagFile);
                
                if (!commitId.equals(branch.getHeadCommit().getCommitId())) {
                    
                    Set<Resource> filesToAdd = new HashSet<Resource>();
                    Set<Resource> filesToDelete = new HashSet<Resource>();
                    
                    List<Commit> laterCommits = dao.fetchCommitsAfterDate(repoName, projectName, branchName,
                            commit.getCommitedDate());
                    
                    // trackChanges makes the same add/delete decisions as revertCommitInDB, but
                    // skips the lock check and leaves the later commits active, so the branch
                    // itself is not changed.
                    trackChanges(laterCommits, filesToAdd, filesToDelete, commitId);
                    
                    for (Iterator<Resource> iterator = filesToDelete.iterator(); iterator.hasNext();) {
                        Resource res = iterator.next();
                        FileUtil.delete(tagPath + "/"
                                + res.getResourceName());
                    }

                    // Passing the tag folder as target makes performReverting copy files there
                    // only and leave the resource rows untouched.
                    addFilesToRevertCommit(filesToAdd, repoName, projectName, branchName, tagPath,
                            commit.getCommitedDate());
                        
                }
                
                ZipUtil zipIt = new ZipUtil(tagPath);
                Map<String, Object> zip = zipIt.createZip(zippedTagPath, false);
                
                // Only a successful zip removes the working folder and sets status true; otherwise
                // the default reply is returned.
                if ((Boolean)zip.get("status")) {
                    
                    FileUtils.deleteDirectory(tagFile);
                    response.put("status", true); 
                }
                
            } catch (Exception e) {
                
                 throw new ProcessingException(e);
            }
            
        } else {

            // An existing tag name leaves the file system untouched and returns a failure message.
            log.warn("Tag already exist in database");
            Util.createResponse(response, false,
                    MessageUtils.getMessage("tag.name.already.exist", messageSource));
        }

        return response;
    }
    
    private void trackChanges(List<Commit> laterCommits,
            Set<Resource> filesToAdd, Set<Resource> filesToDelete,
            String commitId) {

        Commit commit;
        
        // Same trimming as revertCommitInDB: every commit up to and including the target is
        // removed from the front of the list.
        do {
           commit = laterCommits.get(0);
           laterCommits.remove(0);
        } while(!commitId.equals(commit.getCommitId()) && laterCommits.size() != 0);
        
        for (Iterator<Commit> itrCommit = laterCommits.iterator(); itrCommit.hasNext();) {
            Commit laterCommit = itrCommit.next();
            
            Set<CommitDetail> cDetail = laterCommit.getDetails();
            for (Iterator<CommitDetail> iterator = cDetail.iterator(); iterator.hasNext();) {

                CommitDetail detail = iterator.next();
                int status = detail.getStatus();
                Resource res = detail.getResource();
                
                    
                    // Same rules as in revertCommitInDB. For example, a file modified in C6 is
                    // queued for restore unless an earlier entry already queued it for deletion.
                    if (status == StatusEnum.ADDED.getCode()) {
                        if (!filesToAdd.contains(res)) {
                            filesToDelete.add(res);
                        }
                    } else if (status == StatusEnum.DELETED.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        } else {
                            filesToDelete.remove(res);
                        }
                    } else if (status == StatusEnum.MODIFIED.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        }
                    } else if (status == StatusEnum.RENAMED_TO.getCode()) {
                        if (!filesToDelete.contains(res)){
                            filesToAdd.add(res);
                        }
                    }
                
            }
        }
    }

    /**
     * This method is used to fetch commits from the database
     * 
     * @param repoName
     * @param projName
     * @param branchName
     * @param start
     * @param max
     * @throws ProcessingException
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public List<Map<String, Object>> fetchCommits(String repoName,
            String projName, String branchName, int start, int max) throws ProcessingException {
        // Delegates paging to the shared service: start is the offset and max the page size.
        return commonService.fetchCommits(repoName, projName, branchName, start, max);
    }

    /**
     * This method is used to fetch the tags from the database
     * 
     * @param repoName
     * @param projName
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public List<Map<String, Object>> fetchTags(String repoName, String projName)
            throws ProcessingException {
        // Delegates to the shared service for the project's tags.
        return commonService.fetchTags(repoName, projName);
    }

    /**
     * This method is used fetch the locked resources from the database
     * 
     * @param workspaceId
     * @param repoName
     * @param projectName
     * @param branchName
     */
    @Override
    @Transactional(rollbackFor = ProcessingException.class)
    public List<String> getLockedResourceList(String workspaceId, String repoName,
            String projectName, String branchName) throws ProcessingException {
        List<String> lockedResources = new ArrayList<String>();

        try {
            // fetchLocks returns the branch's locked resources. Only those whose lock belongs to
            // the given workspace are reported, so files locked by other workspaces are left out.
            List<Resource> resources = dao.fetchLocks(repoName, projectName, branchName);
            for (Iterator<Resource> iterator = resources.iterator(); iterator.hasNext();) {
                Resource res = iterator.next();
                if (workspaceId.equals(res.getLock().getWorkspaceId())) {
                    lockedResources.add(res.getResourceName());
                }
            }
            return lockedResources;
        } catch (Exception e) {
            throw new ProcessingException(e); 
        }

    }
    
    /**
     * This method is used to create Branch and add it to the database
     * 
     * @param user
     * @param repoName
     * @param projectName
     * @param branchName
     * @param headCommit
     * @param description
     * @throws ProcessingException 
     */
    private final void saveBranchInDB(User user, String repoName, String projectName, 
            String branchName,Commit headCommit, String description) throws ProcessingException {
        try {
            Date createDate = new Date();

            // A new branch starts ACTIVE and in sync with its first commit as head. fetchProject
            // requires the in-sync flag before it serves the branch. The description argument is
            // not stored on the branch.
            Branch branch = new Branch();
            branch.setRepoName(repoName);
            branch.setProjectName(projectName);
            branch.setBranchName(branchName);
            branch.setCreatedBy(user.getName());
            branch.setCreatedDate(createDate);
            branch.setStatus(StatusEnum.ACTIVE.getCode());
            branch.setModifiedBy(user.getName());
            branch.setModifiedDate(createDate);
            branch.setInSync(Boolean.TRUE);
            branch.setHeadCommit(headCommit);

            dao.save(branch);

        } catch (Exception e) {
            log.error("Error occurred while creating branch", e);
            throw new ProcessingException(e);
        }
    }

    /**
     * This method is used to create the new project and add it to the database
     * 
     * @param user
     * @param repoName
     * @param projectName
     * @param description
     * @throws ProcessingException 
     */
    private final void saveProjectInDB(User user, String repoName, String projectName, String description) throws ProcessingException {
        try {

            Date createDate = new Date();

            // The project row records the description given at first share, and the same time for
            // creation and last change.
            Project project = new Project();
            project.setRepoName(repoName);
            project.setProjectName(projectName);
            project.setCreatedBy(user.getName());
            project.setCreatedDate(createDate);
            project.setStatus(StatusEnum.ACTIVE.getCode());
            project.setModifiedBy(user.getName());
            project.setModifiedDate(createDate);
            project.setDescription(description);

            dao.save(project);

        } catch (Exception e) {
            log.error("Error occurred while creating project", e);
            throw new ProcessingException(e);
        }
    }
    
    /**
     * This method checks whether the given repository exists or not
     * 
     * @param repoName
     * @throws DataAccessException
     */
    public boolean checkIfRepoExists(String repoName) throws DataAccessException {
        // A repository exists when the DAO returns a row for the name. DataAccessException is
        // passed on to the caller unchanged.
        boolean exists = true;
        Repository repository = dao.fetchRepository(repoName);
        if (repository == null) {
            exists = false;
        }
        return exists;
    }
    
    /**
     * This method checks whether the given projectname is already exist or not
     * 
     * @param repoName
     * @param projectName
     * @throws DataAccessException
     */
    public boolean checkIfProjectExists(String repoName, String projectName) throws DataAccessException {
        // Used by shareProject to decide whether a project row must be created first.
        boolean exists = true;
        Project project = dao.fetchProject(repoName, projectName);
        if (project == null) {
            exists = false;
        }
        return exists;
    }
    
    /**
     * This method checks whether the given branch is alredy exist or not
     * 
     * @param repoName
     * @param projectName
     * @param branchName
     * @throws DataAccessException
     */
    private boolean checkIfBranchExists(String repoName, String projectName, String branchName) throws DataAccessException {
        // commit requires this to be true and shareProject requires it to be false, so the same
        // branch lookup serves both checks.
        boolean exists = true;
        Branch branch = dao.fetchBranchDetails(repoName, projectName, branchName);
        if (branch == null) {
            exists = false;
        }
        return exists;
    }
}
