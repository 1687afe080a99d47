package com.selnoto.collaboration.utils;

import com.selnoto.collaboration.exception.ProcessingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtil {

	private static Logger log = Logger.getLogger(ZipUtil.class);
	private static String TEMP_DIR = System.getProperty("java.io.tmpdir");
	private ZipOutputStream zip;
	private String srcFolder;
	private List<String> fileNames;
	private boolean includeAll;

	/**
	 * Default Constructor
	 */
	public ZipUtil() {
	}

	/**
	 * Constructor will be used when the target zip file will have all files
	 * from the srcFolder.
	 * 
	 * @param srcFolder
	 *            - The folder for which a zip to be created
	 */
	public ZipUtil(String srcFolder) {
		this.srcFolder = srcFolder;
		this.includeAll = true;
	}

	/**
	 * Constructor will be used when the target zip file will have the specific
	 * files from the srcFolder
	 * 
	 * @param srcFolder
	 *            - The folder for which a zip to be created
	 * @param fileNames
	 *            - List of file names relative to srcFolder.
	 */
	public ZipUtil(String srcFolder, List<String> fileNames) {
		this.srcFolder = srcFolder;
		this.includeAll = false;
		this.fileNames = fileNames;
	}

	/**
	 * This method will add the specified file to the zip file
	 * 
	 * @param path
	 *            - zip location of the file
	 * @param srcFile
	 *            - The File to be added
	 * @throws ProcessingException
	 */
	private void addFileToZip(String path, String srcFile)
			throws ProcessingException {

		File folder = new File(srcFile);
		// If the passed file is folder, we are going to add all files under the
		// folder to a separate folder
		// Path will look like source/testfile/a.txt -> where "testfile"
		// is the source folder
		if (folder.isDirectory()) {
			addFolderToZip(path, srcFile, true);
		} else {
			byte[] buf = new byte[1024];
			int len;
			FileInputStream in = null;
			try {
				zip.putNextEntry(new ZipEntry((path.equals("") ? "" : path + "/") + folder.getName()));
				in = new FileInputStream(srcFile);
				while ((len = in.read(buf)) > 0) {
					zip.write(buf, 0, len);
				}
			} catch (FileNotFoundException e) {
				throw new ProcessingException(e);
			} catch (IOException e) {
				throw new ProcessingException(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					throw new ProcessingException(e);
				}
			}
		}
	}

	/**
	 * This method will add the files listed in fileNames from srcFolder to
	 * the ZIP. Folders are added with addFolderToZip(), files are written
	 * directly.
	 * 
	 * @throws ProcessingException
	 */
	private void addFilesToZip() throws ProcessingException {
		byte[] buf = new byte[1024];
		int len;
		FileInputStream in = null;
		try {
			// Use only the folder name of srcFolder
			String folderName = new File(srcFolder).getName();
			for (Iterator<String> iterator = this.fileNames.iterator(); iterator
					.hasNext();) {
				String fileName = iterator.next().trim();
				// Check whether the file name has "/" inside it. If it has
				// strip the file name to get the new folder path
				String folderPath = folderName;
				if (fileName.contains("/")) {
					folderPath = folderName
							+ "/"
							+ fileName.substring(0, fileName.lastIndexOf("/"));
				}
				String srcFile = srcFolder.concat("/").concat(fileName);
				// check whether the file name is a directory itself
				if (FileUtil.isDirectory(srcFile)) {
					// In this case we have got a folder name instead of a file.
					// If it is, then include all files under that folder to a
					// separate
					// folder in the zip file.
					addFolderToZip(folderPath, srcFile, true);
				} else {
					// If it is a file, then include in zip by specifying only
					// the file name (inside the source folder and excluding
					// the path) -> Path will look like source/a.txt
					zip.putNextEntry(new ZipEntry(folderName.concat("/"
							+ fileName)));
					in = new FileInputStream(srcFile);
					while ((len = in.read(buf)) > 0) {
						zip.write(buf, 0, len);
					}
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			throw new ProcessingException(e);
		} catch (IOException e) {
			throw new ProcessingException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new ProcessingException(e);
			}
		}
	}

	/**
	 * Adds a folder to zip. If there are more than one level folder, we will
	 * add the base folder, and iterate to its internal files/folder by calling
	 * addFileToZip
	 * 
	 * @param path
	 *            - zip location of the folder
	 * @param srcFile
	 *            - The folder to be added
	 * @param include
	 *            - whether the folder itself is included when path is empty
	 * @throws ProcessingException
	 */
	private void addFolderToZip(String path, String srcFile, boolean include)
			throws ProcessingException {
		try {

			// Subversion metadata folders should not be copied to zip.
			if (!".svn".equals(FileUtil.getExtension(srcFile))) {

				File folder = new File(srcFile);

				for (String fileName : folder.list()) {

					if (path.equals("")) {
						if (include)
							addFileToZip(folder.getName(), srcFile + "/"
									+ fileName);
						else
							addFileToZip("", srcFile + "/" + fileName);
					} else {
						addFileToZip(path + "/" + folder.getName(), srcFile
								+ "/" + fileName);
					}

				}
			}
		} catch (Exception ex) {
			log.warn("Exception while zipping the folder");
			throw new ProcessingException(ex);
		}
	}

	/**
	 * This method will create a ZIP file with the source folder or files
	 * specified
	 * 
	 * @param include
	 *            - if true,include all files under the folder. If false, then
	 *            skip the folder and include only its internal files/folder. -->
	 *            Calling addFolderToZip with this flag
	 * @return Map- The return map will have the zip file name and the status
	 *         (true/false).
	 * @throws ProcessingException
	 */
	public Map<String, Object> createZip(boolean include) throws ProcessingException {
		return createZip(null, include);
	}
	
	
	/**
	 * This method will create a ZIP file with the source folder or files
	 * specified
	 * 
	 * @param zipFileName
	 *            - name of the zip file; if null, a random name in the temp
	 *            directory is used
	 * @param include
	 *            - if true,include all files under the folder. If false, then
	 *            skip the folder and include only its internal files/folder. -->
	 *            Calling addFolderToZip with this flag
	 * @return Map - The return map will have the zip file name and the status
	 *         (true/false).
	 * @throws ProcessingException
	 */
	public Map<String, Object> createZip(String zipFileName, boolean include) throws ProcessingException {
		log.debug("Entering createZip");
		FileOutputStream fileWriter = null;
		final Map<String, Object> resultMap = new HashMap<String, Object>();
		try {

			if (zipFileName == null) {
				zipFileName = TEMP_DIR.concat(File.separator
						+ UUID.randomUUID() + ".zip");
			}
			fileWriter = new FileOutputStream(zipFileName);
			zip = new ZipOutputStream(fileWriter);
			// Differentiate whether we have to add all folder to zip (Which
			// will create a folder inside Zip
			// for each folder in the source folder)
			if (this.includeAll) {
				// if yes, call related method
				addFolderToZip("", srcFolder.trim(), include);
			} else {
				// or call the below method directly
				addFilesToZip();
			}
			resultMap.put("status", true);
			resultMap.put("zipFileName", zipFileName);

		} catch (FileNotFoundException e) {
			throw new ProcessingException(e);
		} catch (Exception e) {
			throw new ProcessingException(e);
		} finally {
			try {
				if (zip != null) {
					zip.flush();
					zip.close();
				}
			} catch (IOException e) {
				throw new ProcessingException(e);
			}
		}
		log.debug("Exiting createZip : " + resultMap);
		return resultMap;
	}

}
