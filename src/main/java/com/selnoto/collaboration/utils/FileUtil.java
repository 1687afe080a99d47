/*
 * Static helpers for file-system work in a repository tree: checking, creating, deleting, copying
 * and renaming files and directories, and unpacking a zip stream into a folder. A shared base
 * path, set through setSystemPath on any instance, is prefixed by deleteDirectory and buildPath,
 * so it has to be set before those are called. writeFile drives the unzip path: each entry is
 * checked against the target folder with isWithinDirectory, filtered and classified with
 * validateExtension, and written through doesDirectoryExist, createDirectory and delete. Failures
 * from the underlying calls are logged and rethrown as ProcessingException.
 */
package com.selnoto.collaboration.utils;

import com.selnoto.collaboration.exception.ProcessingException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileUtil {

	private static final Logger log = Logger.getLogger(FileUtil.class);
	/**
	 * Shared by every instance and by all static methods; deleteDirectory and buildPath append to
	 * it with no separator in between, and while it is null they fail with ProcessingException
	 * (buildPath only when repoName is given).
	 */
	private static String SYSTEM_PATH ;

	public void setSystemPath(String repoPath) {
		SYSTEM_PATH = repoPath;
		log.debug("Repo Path : " + SYSTEM_PATH);
	}

	/**
	 * Check whether directory exists or not
	 */
	public static boolean doesDirectoryExist(String dirName) throws ProcessingException {
		try {
			File directory = new File(dirName);
			// exists() is also true for a plain file, so a file at dirName yields true as well.
			if (directory.exists()) {
				log.debug("Directory " + dirName + " does exist.");
				return true;
			} else {
				log.debug("Directory " + dirName + " does not exist.");
				return false;
			}
		} catch (Exception ex) {
			log.warn("Excepion while checking directory existence", ex);
			throw new ProcessingException(ex);
		}
	}

	/**
	 * Create directory with the given path
	 */
	public static void createDirectory(String dirPath) throws ProcessingException {

		boolean status = false;
		log.debug("Entering create Directory");
		try {

			// mkdirs also creates missing parents; a false result (already present or not created)
			// is only logged and is not reported to the caller.
			status = new File(dirPath).mkdirs();

			log.debug("File Creation Status : " + status + " at " + SYSTEM_PATH + " folderName : " + dirPath);

		} catch (Exception e) {
			log.warn("Exception while creating directory", e);
			throw new ProcessingException(e);
		}
	}

	/**
	 * Delete directory with given path
	 */
	public static boolean deleteDirectory(String dirPath, boolean ifDirEmpty) throws ProcessingException {

		log.debug("Entering create Directory");
		boolean result = false;
		try {

			// Unlike createDirectory and delete, which use the path as given, dirPath here is
			// taken relative to SYSTEM_PATH.
			String folderName = SYSTEM_PATH.concat(dirPath);

			File directory = new File(folderName);

			// list() returns null for a missing path or a non-directory, which counts as empty, so
			// ifDirEmpty never blocks deletion in those cases.
			String[] children = directory.list();
			boolean isEmpty = children == null || children.length == 0;

			if (ifDirEmpty && !isEmpty) {
				return false;
			} else {

				if (!directory.exists()) {
					log.debug("Directory does not exist.");
				} else {
					// Deletes recursively; result stays false when the directory was absent.
					delete(directory);
					result = true;
				}
			}
		} catch (Exception e) {
			log.warn("Exception while deleting directory");
			throw new ProcessingException(e);
		}

		return result;
	}

	/**
	 * Delete File/Directory pointed by the given File
	 * 
	 * @throws ProcessingException
	 */
	public static void delete(File file) throws ProcessingException {
		try {
			
			// A missing target is a no-op rather than an error, because forceDelete would
			// otherwise throw for it.
			if(!file.exists())
				return;
			
			FileUtils.forceDelete(file);
		
		} catch (Exception e) {
			log.warn("Exception while deleting file", e);
			throw new ProcessingException(e);
		}
	}
	
	public static void copy(String sourcePath, String destinationPath, String fileName)
            throws ProcessingException {
        // Source and destination are both built as dir + "/" + fileName, so the copy keeps its
        // name; a missing source fails before anything is written.
        File srcFile = new File(sourcePath + "/" + fileName);
        if (!srcFile.exists()) {
            throw new ProcessingException("Cannot find file: " + srcFile.toString());
        }
        File destFile = new File(destinationPath + "/" + fileName);
        try {

            // A directory source is copied with its whole contents.
            if (srcFile.isFile()) {
                FileUtils.copyFile(srcFile, destFile);
            } else {
                FileUtils.copyDirectory(srcFile, destFile);
            }
        } catch (Exception e) {
            throw new ProcessingException("Unable to copy file ", e);
        }
    }
	
	/**
	 * Delete File/Directory pointed by given filename
	 * 
	 * @throws ProcessingException
	 */
	public static void delete(String filename) throws ProcessingException {
		delete(new File(filename));
	}

	/**
	 * Build complete path with user level
	 * 
	 * @throws ProcessingException 
	 */
	public static String buildPath(String repoName, String projectName, String branchName) throws ProcessingException {

		StringBuilder path = null;
		try {
			// With SYSTEM_PATH "/data/", ("r", "p", null) gives "/data/r/p"; a null projectName
			// ignores branchName, and a null repoName yields an empty string without SYSTEM_PATH.
			if (repoName != null) {
				if (projectName != null) {
					if (branchName != null)
						path = new StringBuilder(SYSTEM_PATH).append(repoName).append("/").append(projectName).append("/").append(branchName);
					else
						path = new StringBuilder(SYSTEM_PATH).append(repoName).append("/").append(projectName);
				} else {
					path = new StringBuilder(SYSTEM_PATH).append(repoName);
				}
			} else {
				path = new StringBuilder();
			}
			log.debug("path = " + path);
		}catch (Exception e) {
			log.warn("Exception while building the path", e);
			throw new ProcessingException(e);
		}
		return path.toString();
	}

	/**
	 * Write InputStream data to the file pointed to the given path
	 * 
	 * @throws ProcessingException
	 */
	public static List<String> writeFile(String path, InputStream inputStream) throws ProcessingException {
		log.debug("Entering writeFile");
		FileOutputStream fStream = null;
		BufferedOutputStream bStream = null;
		ZipInputStream zin = null;
		// Collects entry names whose parent path carries none of the markers validateExtension
		// looks for; this list is the return value.
		List<String> resourceNames = new ArrayList<String>();
		try {
			File file = new File(path);
			// The target folder is created first so the canonical-path checks and writes below
			// have a base.
			if (!file.exists())
				file.mkdirs();
			byte[] buffer = new byte[1024];
			zin = new ZipInputStream(inputStream);
			ZipEntry ze = null;
			String lastDeleted = "";
			while ((ze = zin.getNextEntry()) != null) {
				log.debug("Unzipping: " + ze.getName());
				String filePath = path + "/" + ze.getName();
				log.debug(ze.getName() +   " :filePath: " + filePath);
				// Canonical comparison rejects entries such as "../x" that resolve outside path;
				// unpacking stops at the first such entry, leaving earlier entries already
				// written.
				if (!isWithinDirectory(file, new File(filePath))) {
					throw new ProcessingException("Entry is outside of the target directory: " + ze.getName());
				}
				if(validateExtension(new File(filePath).getParent(), false)){
					if(ze.isDirectory()) {
						// Directory entry names end in "/", so the trailing slash is cut: "docs/"
						// becomes "docs".
						resourceNames.add(ze.getName().substring(0, ze.getName().lastIndexOf("/")));
					}else{
						resourceNames.add(ze.getName());
					}
				}

				if (ze.isDirectory()) {
					if (!doesDirectoryExist(filePath)){
						createDirectory(filePath);
					}				
				} else {
					
					String parent  = new File(filePath).getParent();
					
					//If the file belongs to a process or rule folder,
					//delete that folder once before rewriting it
					if(!validateExtension(parent, true)){
						
						// Only the most recently deleted folder is remembered, so the skip works
						// for consecutive entries of the same folder; its old content is replaced
						// by what the archive holds.
						if(doesDirectoryExist(parent) && !lastDeleted.equals(parent)){
						
							lastDeleted = parent;
							
							delete(parent);
						}
					}
					
					if (!doesDirectoryExist(parent)) {
						createDirectory(parent);
					}

					// Each file entry gets its own streams, closed below once the entry is read
					// out; read returns -1 at the end of the current entry, not of the whole
					// archive.
					fStream = new FileOutputStream(filePath);
					bStream = new BufferedOutputStream(fStream, buffer.length);
					int size = 0;
					while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
						bStream.write(buffer, 0, size);
					}
					bStream.flush();
					bStream.close();
					fStream.flush();
					fStream.close();
				}
			}
		} catch (IOException e) {
			log.error("IOExcepton while writing file", e);
			throw new ProcessingException(e);
		} finally {

			// Closing zin also closes the caller's inputStream; the output streams are normally
			// closed already, so these calls matter after a failure mid-entry.
			try {
				
				if (bStream != null)
					bStream.close();
				if (fStream != null) 
					fStream.close();
				if(zin != null)
					zin.close();
			} catch (IOException e) {
				throw new ProcessingException(e);
			}
		}
		
		log.debug("Exiting status : " + resourceNames);
		return resourceNames;

	}

	/**
	 * Check whether the target file lies within the given base directory
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended so a sibling like "/base2/x" is not taken as inside "/base";
		// the base itself counts as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * Check whether the given path names a file or folder inside the given directory
	 */
	public static boolean isInsideDirectory(String dirPath, String path) throws ProcessingException {
		try {
			// Tests the canonical parent of path, so a direct child of dirPath passes.
			return isWithinDirectory(new File(dirPath), new File(path).getCanonicalFile().getParentFile());
		} catch (IOException e) {
			throw new ProcessingException(e);
		}
	}

	/**
	 * Check if extension is valid or not
	 */
	public static boolean validateExtension(String pathname, boolean isWrite) {

		log.debug("Entering validateExtension : pathname : " + pathname);
		// For writes only the last path segment is tested, so a marker higher up the path is
		// ignored.
		if (isWrite)
			pathname = pathname.contains(File.separator) ? pathname.substring(pathname.lastIndexOf(File.separator) + 1): pathname;
		// Returns false when the name holds one of these markers, e.g. "rules/a.bre"; matching is
		// by substring, so ".gi" also hits ".git", and a null pathname with isWrite false returns
		// true.
		if (pathname != null && pathname.contains(".")&& (pathname.contains(".bpm")	|| pathname.contains(".bre") || pathname.contains(".gi")
						|| pathname.contains(".sql") || pathname.contains(".svn"))) {
			return false;
		}
		return true;
	}

	/**
	 * Rename directory
	 */
	public static boolean renameDirectory(String oldName, String newName) {

		log.debug("Entering renameDirector" + oldName + " : " + newName);

		File dir = new File(oldName);
		File newDir = new File(newName);
		// A file or missing path returns false without attempting the rename.
		if (dir.isDirectory()) {
			return dir.renameTo(newDir);
		}
		return false;
	}

	/**
	 * Get Extension of the given file
	 */
	public static String getExtension(String fileName) {

		// Returns the text from the last dot, dot included: "a.tar.gz" gives ".gz", "README" gives
		// "".
		int dot = fileName.lastIndexOf(".");
		return dot < 0 ? "" : fileName.substring(dot);
	}

	/**
	 * Get whether the specified file is directory or not
	 */
	public static boolean isDirectory(String fileName) {
		File file = new File(fileName);
		return file.isDirectory();
	}

}
