/*
 * Exposes the repository-manager operations as POST endpoints, plus one GET, whose returned maps
 * Spring writes as the response body. Each handler reads request parameters and may check the
 * caller's collaboration role through config. It then hands the work to wIService and copies the
 * outcome into a new HashMap under 'message', 'error' or a data key. Listing handlers collect the
 * user IDs found in the service's records and resolve them in one call to organizationUserService,
 * putting the names under 'user' beside the data. Most handlers catch every exception and put its
 * message under 'error', so callers read failures from the map rather than from the HTTP status.
 */
package com.selnoto.collaboration.web;

import com.selnoto.collaboration.model.Resource;
import com.selnoto.collaboration.service.WIService;
import com.selnoto.collaboration.utils.CollabApplicationState;
import com.selnoto.collaboration.utils.Configuration;
import com.selnoto.collaboration.utils.MessageUtils;
import com.selnoto.tempo.orgmapping.service.OrganizationUserService;
import com.selnoto.tempo.orgmapping.service.model.OrgUserID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Controller class containing a list of actions handling request for repository
 * manager
 * 
 */
@Controller
public class WIController extends MultiActionController {

    /**
     * Static, so it is shared by all instances. Every handler logs caught exceptions here with the
     * stack trace, and the bulk handlers also log each item's failure reason at warn level.
     */
    private final static Logger log = Logger.getLogger(WIController.class);
    /**
     * Set by the autowired setter after construction, so the constructor cannot use it. Every data
     * handler delegates to it.
     */
    private WIService wIService;
    /**
     * Supplies the role checks isCollabAdmin and isCollabDeveloper. These gate the create, delete
     * and unlock handlers and back getCollabRoles.
     */
    private Configuration config;
    /**
     * Handed to MessageUtils to turn keys such as 'user.not.allowed' into the text placed in
     * responses.
     */
    private ResourceBundleMessageSource messageSource;
    /**
     * Filled in the constructor from a shared bean factory rather than by injection. Handlers use
     * it to turn user IDs into display names.
     */
    private OrganizationUserService organizationUserService;

    /**
     * Injected by Spring with the bean named 'collab.messageSource'; the qualifier picks that bean
     * when several of the same type exist.
     */
    @Autowired
    @Qualifier("collab.messageSource")
    public void setMessageSource(ResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Qualified by bean name so that the 'collab.config' Configuration is the one injected.
     */
    @Autowired
    @Qualifier("collab.config")
    public void setConfig(Configuration config) {
        this.config = config;
    }

    @Autowired
    @Qualifier("collab.wIService")
    public void setWIService(WIService wIService) {
        this.wIService = wIService;
    }

    /**
     * Looks up the user service eagerly, so creating the controller fails if the
     * 'shareSpringContext' factory or the 'orgMapping.userService' bean cannot be found.
     */
    public WIController() {
        // SingletonBeanFactoryLocator returns a process-wide locator, which lets this controller
        // reach a bean factory defined outside its own application context.
        BeanFactoryLocator beanFactoryLocator = SingletonBeanFactoryLocator
                .getInstance();
        BeanFactoryReference bf = beanFactoryLocator
                .useBeanFactory("shareSpringContext");
        // The bean is fetched by name and cast; a bean of another type raises ClassCastException
        // here and aborts construction.
        organizationUserService = (OrganizationUserService) bf.getFactory()
                .getBean("orgMapping.userService");
    }

    /**
     * Only a collaboration admin may create a repository. The service's status decides whether its
     * message is returned as 'message' or as 'error'.
     */
    @RequestMapping(value = "/createRepository", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> createRepository(
            @RequestParam(value = "repoName") String repoName,
            HttpServletRequest request, HttpServletResponse response) {
        // Created before the try block so that the catch block can add 'error' to the same map
        // that is returned.
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            // The user is resolved from the request on every call and is passed both to the role
            // check and to the service.
            User user = CollabApplicationState.getUserFromRequest(request);
            if (config.isCollabAdmin(user)) {
                Map<String, Object> responseData = this.wIService
                        .createRepository(user, repoName);
                // Logs the whole service map at debug level before it is interpreted.
                log.debug("Repository result map " + responseData);
                // A null result from the service leaves resultData empty, so the caller gets a map
                // with neither 'message' nor 'error'.
                if (responseData != null) {
                    // Success is decided by comparing the string form of 'status' with "true", so
                    // a Boolean true and the string "true" both count. Any other value sends the
                    // service's 'message' to 'error'. A missing 'status' makes toString throw, and
                    // the catch block reports that exception instead.
                    if (responseData.get("status").toString().equals("true")) {
                        resultData.put("message", responseData.get("message"));
                    } else {
                        resultData.put("error", responseData.get("message"));

                    }
                }
            } else {
                // Non-admins get the resolved refusal text under 'error', and the service is never
                // called.
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            }
        } catch (Exception e) {
            log.error("Exception  while Creating Repository", e);
            // This handler prefixes the exception message with fixed text, with no separator, so
            // the message follows 'Repository' directly. The other handlers return the bare
            // message.
            resultData.put("error", "Exception  while creating Repository"
                    + e.getMessage());
        }
        return resultData;
    }

    /**
     * Works like createRepository: admin only, with the same status-to-key mapping. A caught
     * exception here yields only its message.
     */
    @RequestMapping(value = "/deleteRepository", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> deleteRepository(
            @RequestParam(value = "repoName") String repoName,
            HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            User user = CollabApplicationState.getUserFromRequest(request);
            if (config.isCollabAdmin(user)) {
                Map<String, Object> responseData = this.wIService
                        .deleteRepository(user, repoName);
                if (responseData != null) {
                    if (responseData.get("status").toString().equals("true")) {
                        resultData.put("message", responseData.get("message"));
                    } else {
                        resultData.put("error", responseData.get("message"));
                    }
                }
            } else {
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            }
        } catch (Exception e) {
            log.error("Exception  while deleting Repository", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Takes no parameters beyond the request and makes no role check. The repository list goes
     * under 'repositories'.
     */
    @RequestMapping(value = "/fetchRepositories", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchRepositories(
            HttpServletRequest request, HttpServletResponse response) {
        List<Object> repositoriesName = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            // Each element must be a map with a 'createdBy' entry. Otherwise the unchecked cast
            // below throws ClassCastException, which the catch block turns into an 'error' entry.
            repositoriesName = wIService.fetchRepositories();
            if (repositoriesName != null) {
                // IDs are collected in list order and duplicates are kept. For example, two
                // repositories created by u1 send ['u1', 'u1'] to getDisplayNames, and an entry
                // without 'createdBy' adds null.
                List<String> userIDs = new ArrayList<String>();
                for (Object object : repositoriesName) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> repoMap = (Map<String, Object>) object;
                    String userID = (String) repoMap.get("createdBy");
                    userIDs.add(userID);
                }
                // An empty repository list skips the lookup, so 'user' is then absent.
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            // Put even when the service returned null, so 'repositories' is present after every
            // call that does not throw, possibly with a null value.
            resultData.put("repositories", repositoriesName);

        } catch (Exception e) {
            log.error("Exception  while fetching Repositories", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Developers and admins may delete projects. The user is resolved before the try block, so a
     * failure there propagates to Spring instead of becoming an 'error' entry.
     */
    @RequestMapping(value = "/deleteProject", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> deleteProject(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            HttpServletRequest request, HttpServletResponse response) {
        User user = CollabApplicationState.getUserFromRequest(request);
        Map<String, Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            // A caller is rejected only when both checks fail, so a user who is only a developer
            // passes.
            if (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user)) {
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            } else {
                responseData = this.wIService.deleteProject(user, repoName,
                        projectName);
                if (responseData != null) {
                    if (responseData.get("status").toString().equals("true")) {
                        resultData.put("message", responseData.get("message"));
                    } else {
                        resultData.put("error", responseData.get("message"));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Exception  while deleting project", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Makes no role check. On success the service's map itself is returned under 'project'.
     */
    @RequestMapping(value = "/fetchProject", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchProject(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            responseData = this.wIService.fetchProject(repoName, projectName);
            // This service signals failure through an 'error' entry in its map, not a 'status'
            // flag. The map is not null-checked, so a null result ends in the catch block.
            if (responseData.get("error") == null) {
                resultData.put("project", responseData);
            } else {
                resultData.put("error", responseData.get("error"));
            }
        } catch (Exception e) {
            log.error("Exception  while fetching project", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Same shape as fetchRepositories, except that the service also receives the current user and
     * the list goes under 'projects'.
     */
    @RequestMapping(value = "/fetchProjects", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchProjects(
            @RequestParam(value = "repoName") String repoName,
            HttpServletRequest request, HttpServletResponse response) {
        // Resolved outside the try block, so an exception here is not turned into an 'error'
        // entry.
        User user = CollabApplicationState.getUserFromRequest(request);
        List<Object> projectNames = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            projectNames = wIService.fetchProjectDetails(user, repoName);
            if (projectNames != null) {
                List<String> userIDs = new ArrayList<String>();
                for (Object object : projectNames) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> projectMap = (Map<String, Object>) object;
                    String userID = (String) projectMap.get("createdBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            resultData.put("projects", projectNames);
        } catch (Exception e) {
            log.error("Exception  while listing projects", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Deletes each named branch in turn and replies with one summary message. The reasons for
     * individual failures go only to the log.
     */
    @RequestMapping(value = "/deleteBranches", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> deleteBranches(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projName,
            @RequestParam(value = "branches[]") List<String> branchNames,
            HttpServletRequest request, HttpServletResponse response) {
        User user = CollabApplicationState.getUserFromRequest(request);
        // Maps each branch name to the service's failure message. A name listed twice keeps only
        // its last reason.
        Map<String, String> failedToDelete = new HashMap<String, String>();
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            if (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user)) {
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            } else {
                // A failed branch does not stop the loop, so later branches are still attempted.
                // An exception from the service does stop it: branches deleted before it stay
                // deleted, and the reply carries only the exception message.
                for (String branchName : branchNames) {
                    Map<String, Object> responseData = this.wIService
                            .deleteBranch(user, repoName, projName, branchName);
                    // Unlike the single-item handlers, responseData is not null-checked here. A
                    // null result throws and leaves the loop through the catch block.
                    if (!responseData.get("status").toString().equals("true")) {
                        failedToDelete.put(branchName, responseData
                                .get("message").toString());
                    }
                }
                // Example: branches ['a', 'b'] where only 'b' fails give failedToDelete {b:
                // reason} of size 1, so the reply is the 'branch.deletion.failed' text plus one
                // warn line for 'b'. A partial failure is reported like a total one. An empty list
                // never calls the service and yields the success text.
                if (failedToDelete.size() == 0) {
                    resultData.put("message", MessageUtils.getMessage(
                            "branch.deleted.successfully", messageSource));
                } else {
                    // Logging follows HashMap iteration order, not the order of the request.
                    for (String branchName : failedToDelete.keySet()) {
                        log.warn("Unable to delete branch: " + branchName
                                + " reason: "
                                + failedToDelete.get(branchName));
                    }
                    resultData.put("error", MessageUtils.getMessage(
                            "branch.deletion.failed", messageSource));
                }
            }
        } catch (Exception e) {
            log.error("Exception  while deleting branch", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * The service returns a map whose values are branch maps; its keys are not read here. The
     * whole map is sent under 'branches'.
     */
    @RequestMapping(value = "/fetchBranches", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchBranches(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            responseData = this.wIService.fetchBranchDetails(repoName,
                    projectName);
            if (responseData != null) {
                List<String> userIDs = new ArrayList<String>();
                // Only the values are read, and each must be a map with a 'createdBy' entry for
                // the cast and lookup to work.
                for (Object object : responseData.values()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> branchMap = (Map<String, Object>) object;
                    String userID = (String) branchMap.get("createdBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            // Put even when the service returned null, so 'branches' is present after every call
            // that does not throw.
            resultData.put("branches", responseData);

        } catch (Exception e) {
            log.error("Exception  while listing projects", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Returns the resource id plus the display names of the creator and the last modifier, not the
     * whole resource object.
     */
    @RequestMapping(value = "/fetchResource", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchResource(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "resourceName") String resourceName,
            HttpServletRequest request, HttpServletResponse response) {
        Resource resource = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            resource = this.wIService.fetchResource(repoName, projectName,
                    branchName, resourceName);
            // A null resource is reported as the 'resource.not.exist' text under 'error'.
            if (resource != null) {
                String createdBy = resource.getCreatedBy();
                String modifiedBy = resource.getModifiedBy();
                List<String> userIDs = new ArrayList<>();
                // createdBy is added unconditionally, even when null or empty. modifiedBy is added
                // only when StringUtils.isEmpty reports it as neither null nor "". A resource
                // created and modified by the same user therefore sends that ID twice.
                userIDs.add(createdBy);
                if (!StringUtils.isEmpty(modifiedBy)) {
                    userIDs.add(modifiedBy);
                }
                List<OrgUserID> users = organizationUserService
                        .getDisplayNames(userIDs);
                resultData.put("user", users);
                // Only getResourceId is returned; the other Resource fields are used only for the
                // name lookup.
                resultData.put("resource", resource.getResourceId());
            } else {
                resultData.put("error", MessageUtils.getMessage(
                        "resource.not.exist", messageSource));
            }
        } catch (Exception e) {
            log.error("Exception  while fetching resource", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * path is optional. When the request leaves it out, Spring passes null, and the service
     * receives it as given.
     */
    @RequestMapping(value = "/fetchResources", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchResources(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "path", required = false) String path,
            HttpServletRequest request, HttpServletResponse response) {
        Map<String, Map<String, String>> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            responseData = this.wIService.fetchResources(repoName, projectName,
                    branchName, path);
            // Unlike the listing handlers above, 'resources' is omitted when the service returns
            // null, and no name lookup is made.
            if (responseData != null) {
                resultData.put("resources", responseData);
            }
        } catch (Exception e) {
            log.error("Exception  while listing resources", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * start and max are required ints, so a missing or non-numeric value makes Spring reject the
     * request before this method runs. Both are passed to the service unchanged.
     */
    @RequestMapping(value = "/fetchCommits", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchCommits(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "start") int start,
            @RequestParam(value = "max") int max, HttpServletRequest request,
            HttpServletResponse response) {
        List<Map<String, Object>> commits = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            commits = wIService.fetchCommits(repoName, projectName, branchName,
                    start, max);
            if (commits != null) {
                List<String> userIDs = new ArrayList<String>();
                for (Map<String, Object> commitMap : commits) {
                    // The author is read under the key 'commitedBy', the same spelling the other
                    // commit handlers use.
                    String userID = (String) commitMap.get("commitedBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
                // Put inside the null check, so a null service result leaves 'commits' absent
                // rather than null.
                resultData.put("commits", commits);
            }
        } catch (Exception e) {
            log.error("Exception  while fetching commits", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Looks up a single commit by its id and returns the service's map under 'commits', with
     * display names under 'user'.
     */
    @RequestMapping(value = "/fetchCommitsResources", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchCommitsResources(
            @RequestParam(value = "commitId") String commitId,
            HttpServletRequest request, HttpServletResponse response) {
        // This empty map is replaced by the assignment below. If the service returns null,
        // 'commits' is put with a null value.
        Map<String, Object> commitResources = new HashMap<>();
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            commitResources = wIService.fetchCommitsResources(commitId);
            // Both a null and an empty result skip the name lookup.
            if (commitResources != null && !commitResources.isEmpty()) {
                // The author comes from 'commitedBy' and the modifier from 'modifiedBy'. As in
                // fetchResource, only the modifier is filtered through StringUtils.isEmpty.
                String createdBy = (String) commitResources.get("commitedBy");
                String modifiedBy = (String) commitResources.get("modifiedBy");
                List<String> userIDs = new ArrayList<>();
                userIDs.add(createdBy);
                if (!StringUtils.isEmpty(modifiedBy)) {
                    userIDs.add(modifiedBy);
                }
                List<OrgUserID> users = organizationUserService
                        .getDisplayNames(userIDs);
                resultData.put("user", users);
            }
            resultData.put("commits", commitResources);
        } catch (Exception e) {
            log.error("Exception  while fetching commits resources", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Takes only paging values, with no repository or project. The service's list goes under
     * 'commitActivities', and the names of the committers under 'user'.
     */
    @RequestMapping(value = "/fetchCommitsBasedOnTS", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchCommitsBasedOnTS(
            @RequestParam(value = "start") int start,
            @RequestParam(value = "max") int max, HttpServletRequest request,
            HttpServletResponse response) {
        List<Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            responseData = wIService.fetchCommitsBasedOnTS(start, max);
            if (responseData != null) {
                List<String> userIDs = new ArrayList<String>();
                for (Object object : responseData) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> commitMap = (Map<String, Object>) object;
                    String userID = (String) commitMap.get("commitedBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            resultData.put("commitActivities", responseData);
        } catch (Exception e) {
            log.error("Exception  while fetching commits", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Mapped to '/fetchLocks' although the Java method is named fetchLock; clients use the URL.
     */
    @RequestMapping(value = "/fetchLocks", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchLock(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projName,
            @RequestParam(value = "branch") String branchName,
            HttpServletRequest request, HttpServletResponse response) {
        List<Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            responseData = this.wIService.fetchLocks(repoName, projName,
                    branchName);
            if (responseData != null) {
                List<String> userIDs = new ArrayList<String>();
                for (Object object : responseData) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> commitMap = (Map<String, Object>) object;
                    // Each lock entry names its holder under 'lockedBy'. The variable name
                    // commitMap is carried over from the commit handlers.
                    String userID = (String) commitMap.get("lockedBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            // Put even when the service returned null.
            resultData.put("lockResources", responseData);
        } catch (Exception e) {
            log.error("Exception  while fetching lock", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Returns only the count: the long is boxed into a Long under 'lockResourceCount', and no name
     * lookup is made.
     */
    @RequestMapping(value = "/fetchLockCount", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchLockCount(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projName,
            @RequestParam(value = "branch") String branchName,
            HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> resultData = new HashMap<>();
        try {
            long lockCount = wIService
                    .fetchLockCount(repoName, projName, branchName);
            resultData.put("lockResourceCount", lockCount);

        } catch (Exception e) {
            log.error("Exception  while fetching lock", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Admin only. Each listed resource is unlocked in turn, using the same collect-then-summarize
     * flow as deleteBranches.
     */
    @RequestMapping(value = "/unlockResources", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> unlockResources(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "resourceNames[]") List<String> resourceNames,
            HttpServletRequest request, HttpServletResponse response) {
        // Keyed by resource name; holds the service's 'message' for each resource whose status is
        // not "true".
        Map<String, String> failedUnlock = new HashMap<String, String>();
        User user = CollabApplicationState.getUserFromRequest(request);
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            if (config.isCollabAdmin(user)) {
                // An exception from unlockResource stops the loop, and resources unlocked before
                // it stay unlocked.
                for (String resourceName : resourceNames) {
                    Map<String, Object> lockStatus = this.wIService
                            .unlockResource(user, repoName, projName,
                                    branchName, resourceName);
                    if (!lockStatus.get("status").toString().equals("true")) {
                        failedUnlock.put(resourceName, lockStatus.get("message")
                                .toString());
                    }
                }
                // Example: three resources with one failure give the 'unlock.failed' text under
                // 'error'. An empty list calls no service and yields the success text.
                if (failedUnlock.size() == 0) {
                    resultData.put("message", MessageUtils.getMessage(
                            "resource.unlocked.successfully", messageSource));
                } else {
                    for (String resourceName : failedUnlock.keySet()) {
                        log.warn("Unable to unlock resource: " + resourceName
                                + " reason: "
                                + failedUnlock.get(resourceName));
                    }
                    resultData.put("error", MessageUtils.getMessage(
                            "unlock.failed", messageSource));
                }
            } else {
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            }
        } catch (Exception e) {
            log.error("Exception  while fetching lock", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * commitsCount starts at 0 but is put only on success. After an exception the map holds
     * 'error' and no 'totalCommits'.
     */
    @RequestMapping(value = "/fetchCommitCount", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchCommitCount(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            HttpServletRequest request, HttpServletResponse response) {
        long commitsCount = 0;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            commitsCount = wIService.fetchCommitCount(repoName, projectName,
                    branchName);
            resultData.put("totalCommits", commitsCount);
        } catch (Exception e) {
            log.error("Exception  while total commits", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Combines two service calls into one reply: the project description and its contributor list
     * are fetched separately.
     */
    @RequestMapping(value = "/fetchProjectInfo", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchProjectInfo(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            HttpServletRequest request, HttpServletResponse response) {
        String projectDescription = null;
        List<String> projectContributors = null;
        HashMap<String, Object> projectInfo = new HashMap<String, Object>();
        try {
            projectDescription = this.wIService.fetchProjectDescription(
                    repoName, projectName);
            projectContributors = this.wIService.fetchProjectContributors(
                    repoName, projectName);
            // Both values are put only after both service calls return, so a failure in either
            // call leaves neither in the map. If getDisplayNames throws, the reply still holds
            // them beside 'error'.
            projectInfo.put("description", projectDescription);
            projectInfo.put("contributors", projectContributors);
            // The contributor list itself is used as the ID list and passed as-is, duplicates
            // included.
            if (projectContributors != null && !projectContributors.isEmpty()) {
                List<OrgUserID> users = organizationUserService
                        .getDisplayNames(projectContributors);
                projectInfo.put("user", users);
            }
        } catch (Exception e) {
            log.error("Exception  while project information", e);
            projectInfo.put("error", e.getMessage());
        }
        return projectInfo;
    }

    /**
     * Filters by the commitedBy parameter together with repository, project and paging values.
     * Results go under 'searchCommits'.
     */
    @RequestMapping(value = "/searchCommit", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> searchCommit(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "commitedBy") String commitedBy,
            @RequestParam(value = "start") int start,
            @RequestParam(value = "max") int max, HttpServletRequest request,
            HttpServletResponse response) {
        List<Object> commits = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            commits = wIService.searchCommits(repoName, projectName,
                    commitedBy, start, max);
            if (commits != null) {
                List<String> userIDs = new ArrayList<String>();
                for (Object object : commits) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> commitMap = (Map<String, Object>) object;
                    String userID = (String) commitMap.get("commitedBy");
                    userIDs.add(userID);
                }
                if (!userIDs.isEmpty()) {
                    List<OrgUserID> users = organizationUserService
                            .getDisplayNames(userIDs);
                    resultData.put("user", users);
                }
            }
            // Put even when the service returned null.
            resultData.put("searchCommits", commits);
        } catch (Exception e) {
            log.error("Exception  while searching commits", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Returns nothing, so the body is whatever the service writes to the servlet response. There
     * is no try/catch, so an IOException or any other failure propagates to Spring.
     */
    @RequestMapping(value = "/showSVG", method = RequestMethod.POST)
    @ResponseBody
    public void showSVG(@RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "resourceName") String resourceName,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        this.wIService.showSVG(repoName, projectName, branchName, resourceName,
                response);
    }

    /**
     * The local variable is named commits but holds the tag maps. They are put under 'tags' only
     * when non-null.
     */
    @RequestMapping(value = "/fetchTags", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> fetchTags(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            HttpServletRequest request, HttpServletResponse response) {
        List<Map<String, Object>> commits = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            commits = wIService.fetchTags(repoName, projectName);
            if (commits != null) {
                resultData.put("tags", commits);
            }
        } catch (Exception e) {
            log.error("Exception  while fetching tags", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Returns the service's map unchanged as the body. There is no exception handling, so failures
     * propagate instead of becoming an 'error' entry. The method is named showDocumentaion, while
     * the URL is '/showDocumentation'.
     */
    @RequestMapping(value = "/showDocumentation", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> showDocumentaion(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "branch") String branchName,
            @RequestParam(value = "resourceName") String resourceName,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        return this.wIService.fetchDocumentationData(repoName, projectName,
                branchName, resourceName);
    }

    /**
     * Passes the current user to the service along with the new description. The reply follows the
     * same 'status'/'message' mapping as the create and delete handlers.
     */
    @RequestMapping(value = "/updateDescription", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> updateDescription(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "description") String description,
            HttpServletRequest request, HttpServletResponse response) {

        Map<String, Object> responseData = null;
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        // Resolved outside the try block, as in deleteProject, so a failure here propagates.
        User user = CollabApplicationState.getUserFromRequest(request);
        try {
            responseData = this.wIService.updateProjectDescription(user,
                    repoName, projectName, description);
            if (responseData != null) {
                if (responseData.get("status").toString().equals("true")) {
                    resultData.put("message", responseData.get("message"));
                } else {
                    resultData.put("error", responseData.get("message"));
                }
            }
        } catch (Exception e) {
            // The log line reads 'fetching tags'; search for that text when tracing failures of
            // this handler.
            log.error("Exception  while fetching tags", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }

    /**
     * Developers and admins may delete tags. Each tag is deleted in turn, and failures are
     * collected by name and summarized in one message, as in deleteBranches.
     */
    @RequestMapping(value = "/deleteTags", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> deleteTags(
            @RequestParam(value = "repoName") String repoName,
            @RequestParam(value = "projectName") String projectName,
            @RequestParam(value = "tagNames[]") List<String> tagNames,
            HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> failedToDelete = new HashMap<String, String>();
        User user = CollabApplicationState.getUserFromRequest(request);
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        try {
            if (!config.isCollabDeveloper(user) && !config.isCollabAdmin(user)) {
                resultData.put("error", MessageUtils.getMessage(
                        "user.not.allowed", messageSource));
            } else {
                // A failed tag does not stop the loop, but an exception does, leaving tags deleted
                // before it in place.
                for (String tagName : tagNames) {
                    Map<String, Object> responseData = this.wIService
                            .deleteTag(user, repoName, projectName, tagName);
                    if (!responseData.get("status").toString().equals("true")) {
                        failedToDelete.put(tagName, responseData.get("message")
                                .toString());
                    }
                }
                // An empty tagNames list makes no service call and yields the
                // 'tag.deleted.successfully' text.
                if (failedToDelete.size() == 0) {
                    resultData.put("message", MessageUtils.getMessage(
                            "tag.deleted.successfully", messageSource));
                } else {
                    for (String tagName : failedToDelete.keySet()) {
                        log.warn("Unable to delete tag: " + tagName
                                + " reason: " + failedToDelete.get(tagName));
                    }
                    resultData.put("error", MessageUtils.getMessage(
                            "tag.deletion.failed", messageSource));
                }
            }
        } catch (Exception e) {
            log.error("Exception  while fetching tags", e);
            resultData.put("error", e.getMessage());
        }
        return resultData;
    }
    
    /**
     * The only GET handler: it tells a client whether the current user is a collaboration admin.
     * There is no try/catch, so a failure in user resolution or in the role check propagates.
     */
    @RequestMapping(value = "/getCollabRoles", method = RequestMethod.GET)
    @ResponseBody
    public HashMap<String, Object> getCollabRoles(HttpServletRequest request,
            HttpServletResponse response) {
        User user = CollabApplicationState.getUserFromRequest(request);
        HashMap<String, Object> resultData = new HashMap<String, Object>();
        // Reports only the admin flag; developer status is not included in the map.
        resultData.put("collabAdmin", config.isCollabAdmin(user));
        return resultData;
    }
}
