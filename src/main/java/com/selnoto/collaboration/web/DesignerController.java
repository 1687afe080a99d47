/*
 * Exposes repository operations of the designer client as POST endpoints that each follow one
 * pattern: start from a map built by Util.createResponse, fill or replace it through
 * DesignerService, and write it as JSON in a finally block through sendResponse. Service failures
 * are recorded on the map by passing false and the exception message to Util.createResponse. A
 * failure while writing sets HTTP 417. fetchProject, lock and resetHead may instead stream a zip
 * whose path the service returns, through writeZipToOutputStream, which hands the path to
 * FileUtil.delete afterwards; those handlers skip the JSON body once the archive went out. The
 * service and a message bundle for fixed failure texts are set by Spring through setters.
 */
package com.selnoto.collaboration.web;

import com.selnoto.collaboration.exception.ProcessingException;
import com.selnoto.collaboration.service.DesignerService;
import com.selnoto.collaboration.utils.FileUtil;
import com.selnoto.collaboration.utils.MessageUtils;
import com.selnoto.collaboration.utils.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.selnoto.tempo.web.User;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Handles all the functionality of repository view and its operation
 */
@Controller
public class DesignerController extends MultiActionController {
	/**
	 * Shared log4j logger; debug messages sit behind isDebugEnabled checks, so their string
	 * building, such as the full JSON dump in sendResponse, is skipped when debug is off.
	 */
	private static final Logger log = Logger.getLogger(DesignerController.class);

	/**
	 * Set by Spring through setDesignerService; every handler delegates its repository work to
	 * this service.
	 */
	private DesignerService designerService;

	/**
	 * Set by sendResponse before every JSON body, and set early on the failure paths of lock,
	 * unlock and commit.
	 */
	private static String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Used only by writeZipToOutputStream, when a project archive is sent back in place of JSON.
	 */
	private static String CONTENT_TYPE_ZIP = "application/zip";

	/**
	 * Bundle from which MessageUtils looks up fixed failure texts by key, for an empty upload, an
	 * empty tag name and a lock result without a status.
	 */
	private ResourceBundleMessageSource messageSource;

	/**
	 * The qualifier picks the bean named collab.messageSource, so another
	 * ResourceBundleMessageSource in the context does not make this injection ambiguous.
	 */
	@Autowired
	@Qualifier("collab.messageSource")
	public void setMessageSource(ResourceBundleMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * Setter injection of the bean named collab.designerService; the field stays null until Spring
	 * calls this.
	 */
	@Autowired
	@Qualifier("collab.designerService")
	public void setDesignerService(DesignerService designerService) {
		this.designerService = designerService;
	}

	/**
	 * This service will denotes whether a credentials are valid or not by
	 * testing connection to any repository
	 * 
	 * @param userName
	 * @param password
	 * @param response
	 */
	@RequestMapping(value = "/testConnection.au", method = RequestMethod.POST)
	public void testConnection(
			@RequestParam(value = "userName", required = true) String userName,
			@RequestParam(value = "password", required = true) String password,
			HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering testConnection");
		}
		// Starting map, kept only when the service throws; on success it is replaced whole by the
		// service's map, so the client then gets exactly what testConnection returned.
		Map<String, Object> responseData = Util.createResponse();
		try {
			responseData = designerService.testConnection(userName, password);
		} catch (ProcessingException e) {
			// The starting map is marked with false and the exception message, and that map is
			// what the finally block writes.
			Util.createResponse(responseData, false, e.getMessage());
			log.error("Exception  while testing the connection", e);
		} finally {
			try {
				// Runs on both paths, so the client gets one JSON body either way; if writing
				// fails the status becomes 417, which takes effect only while the response is not
				// yet committed.
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * Used to denotes whether user is authenticate to selnoto or not
	 * 
	 * @param userName
	 * @param password
	 * @param response
	 */
	@RequestMapping(value = "/authenticate.au", method = RequestMethod.POST)
	public void authenticate(
			@RequestParam(value = "userName", required = true) String userName,
			@RequestParam(value = "password", required = true) String password,
			HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering authenticate");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			// The service's map replaces the starting one and goes back to the client with
			// whatever keys it holds.
			responseData = designerService.authenticate(userName, password);
		} catch (ProcessingException e) {
			Util.createResponse(responseData, false, e.getMessage());
			log.error("Exception  while testing the connection", e);
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service is to fetch all the repository from selnoto repos
	 * 
	 * @param response
	 */
	@RequestMapping(value = "/fetchRepoNames.do", method = RequestMethod.POST)
	public void fetchRepositoryNames(HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering fetchRepositoryNames");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			// No request parameters are read; the repository list comes entirely from the service.
			responseData = designerService.fetchRepositoryNames();
		} catch (ProcessingException e) {
			Util.createResponse(responseData, false, e.getMessage());
			log.error("Exception  while testing the connection", e);
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service is used to fetch selnoto branches
	 * 
	 * @param token
	 * @param projectName
	 * @param repoName
	 * @param response
	 */
	@RequestMapping(value = "/fetchBranches.do", method = RequestMethod.POST)
	public void fetchBranches(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering fetchBranches");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			// Arguments go repository first, then project, the reverse of the request parameter
			// order.
			responseData = designerService.fetchBranches(repoName, projectName);
		} catch (ProcessingException e) {
			Util.createResponse(responseData, false, e.getMessage());
			log.error("Exception  while testing the connection", e);
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This will share the designer project to selnoto central repositories
	 * 
	 * @param token
	 *            - token passed on to the service when sharing the project
	 * @param projectName
	 *            - name of the project to be shared
	 * @param repoName
	 *            - name of the selnoto repository
	 * @param branchName
	 *            - name of the selnoto branch name
	 * @param commitMessage
	 *            - commit message to deliver feedback
	 * @param multipartFile
	 *            - the project uploaded as a binary file
	 * @param description
	 *            - description for the designer project to be shared
	 * @param request
	 *            - Instance of javax.servlet.http.HttpServletRequest
	 * @param response
	 *            - response will be of status , success or failure. If failure
	 *            error message will be included.
	 * 
	 */
	@RequestMapping(value = "/shareProject.au", method = RequestMethod.POST)
	public void shareProject(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "commitMessage", required = true) String commitMessage,
			@RequestParam(value = "file", required = true) MultipartFile multipartFile,
			@RequestParam(value = "description", required = false) String description,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering shareProject");
		}
		Map<String, Object> responseData = Util.createResponse();
		// MultipartFile.isEmpty is true when no file was chosen or the file has zero bytes; such
		// an upload is refused before the service is called.
		if (!multipartFile.isEmpty()) {
			try {
				// Order differs from the request parameters: repoName comes before projectName and
				// the file before commitMessage; description may be null because that parameter is
				// optional.
				responseData = designerService.shareProject(token, repoName,
						projectName, branchName, multipartFile, commitMessage,
						description);
			} catch (ProcessingException e) {
				Util.createResponse(responseData, false, e.getMessage());
				log.error("Exception  while testing the connection", e);
			} finally {
				try {
					sendResponse(response, responseData);
				} catch (Exception e) {
					log.error("Exception occurred while sending response", e);
					response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				}
			}
		} else {
			// Text comes from the key share.project.failed; this branch writes its own response
			// because the finally block above belongs only to the non-empty branch.
			Util.createResponse(responseData, false, MessageUtils.getMessage("share.project.failed", messageSource));
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This is used by the Client to fetch all the designer project names
	 * associated with selnoto user
	 * 
	 * @param token
	 * @param repoName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/fetchProjectList.do", method = RequestMethod.POST)
	public void fetchProjects(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "repoName", required = true) String repoName,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering fetchProjects");
		}
		Map<String, Object> responseData = Util.createResponse();

		// The User is read from the request attribute user, not from a parameter; if that
		// attribute is absent getAttribute returns null, and that null is what the service
		// receives.
		User user = (User) request.getAttribute("user");
		try {
			List<Map<String, Object>> result = designerService.fetchProjects(
					user, repoName);
			// Keeps its own map and adds the service's list under projectList, then marks it
			// successful with the message projects.
			responseData.put("projectList", result);
			Util.createResponse(responseData, true, "projects");
		} catch (ProcessingException e) {
			Util.createResponse(responseData, false, e.getMessage());
			log.error("Exception  while testing the connection", e);
		} catch (Exception e) {
			log.error("Exception occurred while sending response", e);
			response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service will fetch a designer project selected with its head at
	 * particular branch
	 * 
	 * @param token
	 * @param projectName
	 * @param repoName
	 * @param branchName
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/fetchProject.do", method = RequestMethod.POST)
	public void fetchProject(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering fetchProject");
		}
		Map<String, Object> responseData = Util.createResponse();
		User user = (User) request.getAttribute("user");
		try {
			// The service's map carries the status and, under zipFileName, the path of a prepared
			// archive whose bytes become the whole response body on success.
			responseData = designerService.fetchProject(user, repoName,
					projectName, branchName);
			String zipFileName = (String) responseData.get("zipFileName");
			writeZipToOutputStream(responseData, zipFileName, response);
		} catch (Exception e) {
			log.error("Exception while fetching project", e);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				// JSON goes out only on failure: after the zip was streamed through
				// getOutputStream, the getWriter call in sendResponse would throw
				// IllegalStateException under the servlet rules. A missing status unboxes null
				// into a NullPointerException, which the catch turns into 417.
				if (!(Boolean) responseData.get("status")) {
					sendResponse(response, responseData);
				}
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}

	}

	/**
	 * This returns all the locked resources of a particular project for current
	 * user
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/lockedResourceList.do", method = RequestMethod.POST)
	public void lockedResourceList(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "workspaceId", required = true) String workspaceId,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> responseData = Util.createResponse();
		try {
			// The service is queried with workspaceId, repoName, projectName and branchName in
			// that order; its result goes under lockResources and the map is marked successful
			// with the message Success.
			responseData.put("lockResources", designerService
					.getLockedResourceList(workspaceId, repoName, projectName,
							branchName));
			Util.createResponse(responseData, true, "Success");
		} catch (Exception e) {
			log.error("Exception while fetching locked resource list", e);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}

	}

	/**
	 * This is used to create a visual lock which contains set of locked
	 * resources for a particular Logged in user, which is specific to a branch
	 * head, project name and workspace id
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/lock.do", method = RequestMethod.POST)
	public void lock(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "workspaceId", required = true) String workspaceId,
			@RequestParam(value = "files", required = true) String resourceNames,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering requestLock");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			User user = (User) request.getAttribute("user");
			// The files parameter must be JSON array text, for example ["a.xml","b.xml"], which
			// becomes a list of two names; other text makes the JSONArray constructor throw and
			// the catch reports the parse message.
			JSONArray files = new JSONArray(resourceNames);
			responseData = designerService.lock(user, repoName, projectName,
					branchName, Util.convertJsonArrayToList(files), workspaceId);
			// Three outcomes: a true status with a zipFileName streams the archive; a true status
			// without one, or a false status, is answered with JSON; a map without any status gets
			// the generic exception.message text.
			if (responseData != null && responseData.get("status") != null) {
				if ((Boolean) responseData.get("status")) {
					String zipFileName = (String) responseData
							.get("zipFileName");
					if (zipFileName != null) {
						writeZipToOutputStream(responseData, zipFileName,
								response);
					}
				} else {
					// sendResponse sets the same content type again before writing, so this line
					// matters only when that write fails.
					response.setContentType(CONTENT_TYPE_JSON);
				}
			} else {
				log.error("ResultMap is null : " + responseData);
				response.setContentType(CONTENT_TYPE_JSON);
				Util.createResponse(responseData, false, MessageUtils
						.getMessage("exception.message", messageSource));
			}
		} catch (Exception e) {
			log.error("Exception while processing lock", e);
			response.setContentType(CONTENT_TYPE_JSON);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				// Mirrors the branches above: JSON is skipped only when the status is true and
				// zipFileName is present, the one case where the archive already went out. With
				// status true and zipFileName null, JSON is sent.
				if (!(Boolean) responseData.get("status") || responseData.get("zipFileName") == null) {
					sendResponse(response, responseData);
				}
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service will unlock or remove the resource from lock for current
	 * logged in user
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/unlock.do", method = RequestMethod.POST)
	public void unlock(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam("projectName") String projectName,
			@RequestParam("repoName") String repoName,
			@RequestParam("branch") String branchName,
			@RequestParam("workspaceId") String workspaceId,
			@RequestParam("files") String resourceNames,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering requestUnlock");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			User user = (User) request.getAttribute("user");
			// Parsed the same way as in lock; these @RequestParam annotations omit required, which
			// still defaults to required, so a missing files parameter is refused by Spring before
			// this method runs.
			JSONArray files = new JSONArray(resourceNames);
			// No archive is streamed here; whatever map the service returns is written as JSON.
			responseData = designerService.unlock(user, repoName, projectName,
					branchName, Util.convertJsonArrayToList(files), workspaceId);
		} catch (Exception e) {
			log.error("Exception while processing lock", e);
			response.setContentType(CONTENT_TYPE_JSON);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service will commit the specified resources list for current logged
	 * in user
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/commit.au", method = RequestMethod.POST)
	public void commit(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "workspaceId", required = true) String workspaceId,
			@RequestParam(value = "files", required = true) String resourceNames,
			@RequestParam(value = "commitMessage", required = true) String commitMessage,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering requestCommit");
		}
		Map<String, Object> responseData = Util.createResponse();
		try {
			// The files parameter is a JSON object with optional arrays new, modified, renamed and
			// deleted; getFileList puts an empty list under any absent key, so each of the four
			// lookups below finds a list.
			Map<String, Object> files = getFileList(resourceNames);
			MultipartFile multipartFile = null;
			// The archive part named file is read only when Spring wrapped the request as
			// multipart; a plain form post passes null as the file.
			if (request instanceof MultipartHttpServletRequest) {
				multipartFile = ((MultipartHttpServletRequest) request)
						.getFile("file");
			}
			// The four lists are passed in the order new, renamed, deleted, modified, which
			// differs from the order getFileList builds them.
			responseData = designerService.commit(token, repoName, projectName,
					branchName, multipartFile, (List<String>) files.get("new"),
					(List<String>) files.get("renamed"), (List<String>) files
							.get("deleted"), (List<String>) files
							.get("modified"), commitMessage, workspaceId);
		} catch (Exception e) {
			log.error("Exception while commiting files", e);
			response.setContentType(CONTENT_TYPE_JSON);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service will used to reset the current branch from to specified
	 * commit
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/resetHead.do", method = RequestMethod.POST)
	public void resetHead(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "workspaceId", required = true) String workspaceId,
			@RequestParam(value = "commitId", required = true) String commitId,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> responseData = Util.createResponse();
		User user = (User) request.getAttribute("user");
		try {
			// Same archive flow as fetchProject: the returned map's zipFileName names the file to
			// stream, and status decides whether JSON follows.
			responseData = designerService.resetBranchHead(user, repoName,
					projectName, branchName, commitId, workspaceId);
			String zipFileName = (String) responseData.get("zipFileName");
			writeZipToOutputStream(responseData, zipFileName, response);
		} catch (Exception e) {
			log.error("Exception while Reseting the head", e);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				// JSON only on failure, for the same writer rule as in fetchProject.
				if (!(Boolean) responseData.get("status")) {
					sendResponse(response, responseData);
				}
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This service will used to create a tag on a specific commit
	 * 
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/createTag.do", method = RequestMethod.POST)
	public void createTag(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "description", required = true) String description,
			@RequestParam(value = "tagName", required = true) String tagName,
			@RequestParam(value = "commitId", required = true) String commitId,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> responseData = Util.createResponse();
		User user = (User) request.getAttribute("user");
		try {
			// Only the empty string is refused here, with the text under tag.name.not.defined; a
			// name made of spaces, such as two blanks, passes and is sent to the service as is.
			if (!tagName.equals("")) {
				responseData = designerService.createTag(user, repoName,
						projectName, branchName, commitId, description, tagName);
			} else {
				Util.createResponse(responseData, false, MessageUtils
						.getMessage("tag.name.not.defined", messageSource));
			}
		} catch (Exception e) {
			log.error("Exception while creating the tag", e);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}

	/**
	 * This will write a zip archive to the servlet output stream
	 * 
	 * @param responseData
	 * @param zipFileName
	 * @param response
	 * @throws ProcessingException
	 */
	private void writeZipToOutputStream(Map<String, Object> responseData,
			String zipFileName, HttpServletResponse response)
			throws ProcessingException {
		if (log.isDebugEnabled()) {
			log.debug("Entering writeZipToOutputStream : ");
		}
		// Declared outside the try so the finally block can close it even when getting the output
		// stream or copying fails.
		FileInputStream fileInputStream = null;
		// A null name makes the whole method do nothing: no bytes, no headers, no change to the
		// map and no delete.
		if (zipFileName != null) {
			try {
				fileInputStream = new FileInputStream(zipFileName);
				ServletOutputStream servletOutputStream = response
						.getOutputStream();
				// Only the last path segment is offered as the download name; splitting
				// /tmp/work/proj.zip on slashes gives four parts, the first empty, and the header
				// carries proj.zip.
				String fileNames[] = zipFileName.split("/");
				log.debug("filename : " + fileNames[0]);
				// Type and header are set before the copy, since headers cannot change once the
				// copied bytes commit the response.
				response.setContentType(CONTENT_TYPE_ZIP);
				response.setHeader("Content-Disposition",
						"attachment;filename=\""
								+ fileNames[fileNames.length - 1] + "\"");
				// commons-io copies the whole file in buffered chunks; the flush pushes the last
				// bytes out before the handler returns.
				IOUtils.copy(fileInputStream, servletOutputStream);
				servletOutputStream.flush();
			} catch (Exception ex) {
				log.error(
						"Exception occurred while writing zip to outputstream ",
						ex);
				// The map is marked failed before rethrowing so the caller's finally block chooses
				// JSON; if getOutputStream was already called, that JSON write throws and the
				// caller sets 417.
				Util.createResponse(responseData, false, ex.getMessage());
				throw new ProcessingException(ex);
			} finally {
				try {
					if (fileInputStream != null) {
						fileInputStream.close();
					}
				} catch (IOException e) {
					// A failed close is recorded on the map as well, but is logged rather than
					// rethrown.
					Util.createResponse(responseData, false, e.getMessage());
					log.error(
							"IOException while closing the stream after refreshing project",
							e);
				}
				// Runs on success and failure alike, so the archive path goes to FileUtil.delete
				// whether or not the bytes reached the client.
				FileUtil.delete(zipFileName);
			}
		}
	}

	/**
	 * This will return list of all the resources to be commit
	 * 
	 * @param resourceNames
	 * @return
	 * @throws ProcessingException
	 */
	private Map<String, Object> getFileList(String resourceNames)
			throws ProcessingException {
		if (log.isDebugEnabled()) {
			log.debug("Entering getFileList: " + resourceNames);
		}
		// Keyed by the four change kinds; once parsing succeeds the map holds all four keys.
		Map<String, Object> filesDetails = new HashMap<String, Object>();
		try {
			// Example: {"new":["a.xml"],"deleted":["b.xml"]} gives new=[a.xml], deleted=[b.xml],
			// and empty lists for modified and renamed.
			JSONObject files = new JSONObject(resourceNames);
			if (files.has("new")) {
				filesDetails.put("new", Util.convertJsonArrayToList(files
						.getJSONArray("new")));
			} else {
				// A missing key yields an empty list rather than no entry, so commit's lookup of
				// new, modified, renamed or deleted never finds the key absent.
				filesDetails.put("new", new ArrayList<String>(0));
			}

			if (files.has("modified")) {
				filesDetails.put("modified", Util.convertJsonArrayToList(files
						.getJSONArray("modified")));
			} else {
				filesDetails.put("modified", new ArrayList<String>(0));
			}

			if (files.has("renamed")) {
				filesDetails.put("renamed", Util.convertJsonArrayToList(files
						.getJSONArray("renamed")));
			} else {
				filesDetails.put("renamed", new ArrayList<String>(0));
			}

			if (files.has("deleted")) {
				filesDetails.put("deleted", Util.convertJsonArrayToList(files
						.getJSONArray("deleted")));
			} else {
				filesDetails.put("deleted", new ArrayList<String>(0));
			}

		} catch (Exception ex) {
			// Malformed JSON, or a key whose value is not an array, makes org.json throw; wrapping
			// it in ProcessingException lets commit's catch report the message in its JSON reply.
			log.error("Exception occurred while getting fileList response", ex);
			throw new ProcessingException(ex);
		}
		if (log.isDebugEnabled()) {
			log.debug("Exiting : " + filesDetails);
		}
		return filesDetails;
	}

	/**
	 * This service will send response to client
	 * 
	 * @param response
	 * @param resultMap
	 * @throws JsonGenerationException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	private static void sendResponse(HttpServletResponse response,
			Map<String, Object> resultMap) throws JsonGenerationException,
			JsonMappingException, IOException {
		// Replaces any content type a handler set earlier, so every JSON body carries the same
		// type.
		response.setContentType(CONTENT_TYPE_JSON);
		// A new codehaus Jackson mapper per call; nested lists and maps placed in the result by
		// the service are written as nested JSON.
		ObjectMapper mapper = new ObjectMapper();
		String jsonString = mapper.writeValueAsString(resultMap);
		if (log.isDebugEnabled()) {
			log.debug("jsonString: " + jsonString);
		}
		// getWriter throws IllegalStateException if getOutputStream was already used on this
		// response, which is why the zip handlers call this only when no archive was sent.
		PrintWriter responseWriter = response.getWriter();
		try {
			responseWriter.write(jsonString);
		} finally {
			if (responseWriter != null) {
				// Flushing and closing completes the body, so nothing more can be appended to this
				// response after this method returns.
				responseWriter.flush();
				responseWriter.close();
			}
		}
	}

	/**
	 * This Service will be used to fetch commits, starting at start and
	 * returning at most max of them
	 * 
	 * @param token
	 * @param projectName
	 * @param repoName
	 * @param branchName
	 * @param start
	 * @param max
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/fetchCommits.do", method = RequestMethod.POST)
	public void fetchCommits(
			@RequestParam(value = "token", required = true) String token,
			@RequestParam(value = "projectName", required = true) String projectName,
			@RequestParam(value = "repoName", required = true) String repoName,
			@RequestParam(value = "branch", required = true) String branchName,
			@RequestParam(value = "start", required = true) int start,
			@RequestParam(value = "max", required = true) int max,
			HttpServletRequest request, HttpServletResponse response) {
		if (log.isDebugEnabled()) {
			log.debug("Entering fetchCommits");
		}
		Map<String, Object> responseData = Util.createResponse();
		List<Map<String, Object>> commitsDetail = null;
		try {
			// start and max are bound as int, so a missing or non-numeric value is refused by
			// Spring before this method runs; both pass unchanged to the service as the first
			// commit and the largest count.
			commitsDetail = designerService.fetchCommits(repoName, projectName,
					branchName, start, max);
			responseData.put("commits", commitsDetail);
			// Sets status to true directly instead of calling Util.createResponse, and places the
			// service's list under commits.
			responseData.put("status", true);
		} catch (Exception e) {
			log.error("Exception while fetching commits", e);
			Util.createResponse(responseData, false, e.getMessage());
		} finally {
			try {
				sendResponse(response, responseData);
			} catch (Exception e) {
				log.error("Exception occurred while sending response", e);
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
			}
		}
	}
}
