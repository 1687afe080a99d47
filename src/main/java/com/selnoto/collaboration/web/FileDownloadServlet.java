/*
 * Sends a file from the repository tree to the client as an HTTP download. doGet reads the request
 * parameters and asks getFile to resolve them to a file. getFile refuses ".." segments in the
 * repository, project or branch names, and refuses resource paths outside the built directory. For
 * a directory whose name ends in ".sql", getFile returns the first ".sql" entry in listing order.
 * A resolved file is copied to the response with a content type picked from its extension; a null
 * result gives 404, and an exception in doGet gives 500.
 */
package com.selnoto.collaboration.web;

import com.selnoto.collaboration.utils.FileUtil;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDownloadServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final static Logger LOG = LoggerFactory.getLogger(FileDownloadServlet.class);
	private static final String XML_CONTENT_TYPE = "text/xml";
	private static final String PDF_CONTENT_TYPE = "application/pdf";
	private static final String WSDL_CONTENT_TYPE = "application/wsdl+xml";
	private static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
	private static final String ZIP_CONTENT_TYPE = "application/zip";
	private static final String XSLT_CONTENT_TYPE = "application/xslt+xml";
	private static final String PDF = ".pdf";
	private static final String XML = ".xml";
	private static final String WSDL = ".wsdl";
	private static final String XSD = ".xsd";
	private static final String XSLT = ".xslt";
	private static final String XSL = ".xsl";
	private static final String ZIP = ".zip";

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		String repoName = request.getParameter("repoName");
		String projectName = request.getParameter("projectName");
		String branchName = request.getParameter("branchName");
		String resourceName = request.getParameter("resourceName");
		String tagName = request.getParameter("tagName");
		OutputStream outputStream = null;
		RandomAccessFile randomAccessFile = null;
		FileChannel channel = null;
		File file = null;
		try {
			outputStream = response.getOutputStream();
			// A tag name takes precedence: "tags" is used as the branch and the tag as the
			// resource, so branchName and resourceName are ignored.
			if (tagName != null) {
				file = getFile(repoName, projectName, "tags", tagName);
			} else {
				file = getFile(repoName, projectName, branchName, resourceName);
			}
			if (file != null) {
				response.setContentType(getContentType(file.getName()));
				// Only the file's own name goes into the header, never its directory path.
				response.setHeader("Content-Disposition", "attachment ;filename=" + file.getName());
				randomAccessFile = new RandomAccessFile(file, "r");
				channel = randomAccessFile.getChannel();
				outputStream = response.getOutputStream();
				ByteBuffer buffer = ByteBuffer.allocate(8192);
				// Each read fills the buffer, flip limits it to the bytes just read, and clear
				// readies it for the next read. A 10,000-byte file is read as 8192 bytes, then
				// 1808, then -1.
				while (channel.read(buffer) != -1) {
					buffer.flip();
					while (buffer.hasRemaining()) {
						outputStream.write(buffer.get());
					}
					buffer.clear();
				}
				outputStream.flush();
				randomAccessFile.close();
			} else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}

		} catch (Exception ex) {
			LOG.error("Exception  while fetching resource from file system. " + ex.getMessage(), ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// Failures while closing are only logged and leave the response status unchanged.
			try {
				if (randomAccessFile != null)
					randomAccessFile.close();
				if (outputStream != null)
					outputStream.close();
				if (channel != null)
					channel.close();
			} catch (Exception ex) {
				LOG.error("Exception occurred while closing the resources. " + ex.getMessage(), ex);
			}
		}

	}

	private File getFile(String repoName, String projectName, String branchName, String resourceName) {
		File file;
		try {
			List<File> files = null;
			// The resource name is not checked here; it is checked below by testing whether the
			// joined path stays inside the build path.
			if (hasParentSegment(repoName) || hasParentSegment(projectName) || hasParentSegment(branchName)) {
				LOG.warn("Repository, project or branch name refers to a parent folder. ");
				return null;
			}
			String buildPath = FileUtil.buildPath(repoName, projectName, branchName);
			file = new File(buildPath + File.separator + resourceName);
			// Reject resource names that resolve outside the build path
			if (!FileUtil.isInsideDirectory(buildPath, file.getPath())) {
				LOG.warn("Resource " + resourceName + " is outside the repository path. ");
				return null;
			}
			if (file.exists()) {
				// A directory named like a ".sql" file stands for the script inside it; a plain
				// file, or a directory with any other name, is returned as is.
				if (file.getName().endsWith(".sql") && file.isDirectory()) {
					files = Arrays.asList((new File(file.getAbsolutePath())).listFiles());
					for (Iterator<File> itrFile = files.iterator(); itrFile.hasNext();) {
						File tmpFile = itrFile.next();
						if (tmpFile.getName().endsWith(".sql")) {
							return tmpFile;
						}
					}
				} else {
					return file;
				}
			} else
				LOG.warn("Resource " + resourceName + " does not exist in file system. ");
		} catch (Exception e) {
			LOG.error("Exception  while fetching resource", e);
		}
		// Reached when the file is missing, when a ".sql" directory holds no ".sql" entry, or
		// after a logged exception; doGet then answers 404.
		return null;
	}

	private static boolean hasParentSegment(String name) {
		if (name == null) {
			return false;
		}
		// Splits on both forward and back slashes, and trims each segment. For example, "a/ .. \b"
		// has the segment " .. ", which counts. A null name counts as having no parent segment.
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	private String getContentType(String fileName) {
		// The suffix checks are case-sensitive, so "REPORT.PDF" falls through to the octet-stream
		// type.
		if (fileName.endsWith(XML) || fileName.endsWith(XSD)) {
			return XML_CONTENT_TYPE;
		} else if (fileName.endsWith(WSDL)) {
			return WSDL_CONTENT_TYPE;
		} else if (fileName.endsWith(PDF)) {
			return PDF_CONTENT_TYPE;
		}  else if (fileName.endsWith(ZIP)) {
			return ZIP_CONTENT_TYPE;
		} else if (fileName.endsWith(XSLT) || fileName.endsWith(XSL) ) {
			return XSLT_CONTENT_TYPE;
		} else {
			return DEFAULT_CONTENT_TYPE;
		}
	}

}
