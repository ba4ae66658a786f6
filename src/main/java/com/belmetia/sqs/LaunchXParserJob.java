/*
 * Runs an external parser executable for one xparser id until that id's data folder is empty, then
 * archives logs and uploads results to S3. Each pass starts the exe from the xparser folder, waits
 * for it to end, and counts the remaining data files. A nonzero count starts another pass. At
 * zero, log files are renamed into a per-day folder and the data and log trees are uploaded, with
 * each uploaded file moved into a sibling done folder. The data files are then counted again, and
 * any new file restarts the loop.
 */
package com.belmetia.sqs;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LaunchXParserJob implements Runnable {

	private Log log = LogFactory.getLog(LaunchXParserJob.class);

	private String threadName;
	private String exeName;
	private long xparserId;
	private long bridgeId;
	/**
	 * Created by initS3 on the first upload and reused for the rest of this job.
	 */
	private AmazonS3 _s3;

	public LaunchXParserJob(String threadName, long xparserId,
			long bridgeId, String exeName) {
		this.threadName = threadName;
		this.xparserId = xparserId;
		this.bridgeId = bridgeId;
		this.exeName = exeName;
	}

	public String getName() {
		return this.threadName;
	}

	@Override
	public void run() {
		int numberOfFilesInDataFolder;
		// Repeats while the data folder still holds files.
		do {
			// executing XParser EXE
			try {
				String xparserFolder = SXSQSConfig.getXParserPath(xparserId) + "/";
				String command = xparserFolder + exeName;
				log.info("EXE Path: " + command);
				// Canonical paths resolve ".." and symbolic links, so an exeName such as
				// "../other.exe" is refused before any process starts.
				if (!isInsideFolder(new File(xparserFolder), new File(command))) {
					throw new IOException("XParser EXE " + this.exeName
							+ " is outside of the XParser folder");
				}

				// The exe's output is discarded, so that it never waits on a full pipe, and its
				// input is closed, so that no pipe is left open.
				Process p = new ProcessBuilder(command).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				p.getOutputStream().close();

				log.info("Executing XParser EXE " + this.exeName + " ...");
				// Blocks until the exe ends; the exit code is only logged and does not change what
				// follows.
				int exeExitCode = p.waitFor();
				log.info("Execution XParser EXE " + this.exeName
						+ " is done.(p.waitFor() method return " + exeExitCode
						+ ")");
			} catch (Throwable t) {
				// A failure to start or wait is only logged, and the data files are still counted
				// afterwards.
				log.error("Could not execute XParser EXE " + this.exeName + ": "
						+ t.getMessage(), t);
				log
						.info("Could not execute XParser EXE " + this.exeName
								+ ": ");
			}
		
			numberOfFilesInDataFolder = SXSQSUtils.getNumberOfFilesInFolder(SXSQSConfig.getXParserDataPath(xparserId));
			log.info(">>>>>>>>>>>>>>> Remaining Files: " + numberOfFilesInDataFolder);
			if (numberOfFilesInDataFolder > 0){
				// In a do-while, continue jumps to the loop test, which is true here, so the exe
				// runs again.
				continue;
			}else{ // There is no file in data folder
				// Log files are moved into the day folder before the log tree is uploaded, so they
				// go up under that folder's name.
				MoveLogFileToDayFolder(this.xparserId);
				// Upload new files on S3
				try {				
					uploadFiles(SXSQSConfig.getXParserPath(xparserId) + "/" + SXSQSConfig.getXParserDataFolderName(),
							getXParserPathKey(xparserId) + "/" + SXSQSConfig.getXParserDataFolderName(), true);
					// Passes false so that files directly inside the log folder are uploaded too.
					uploadFiles(SXSQSConfig.getXParserPath(xparserId) + "/" + SXSQSConfig.getXParserLogFolderName(),
							getXParserBridgeLogPathKey(this.bridgeId), false);
				} catch (Throwable t) {
					log.error("Could not upload files on S3: " + t.getMessage(), t);
				}			
				// Check again for new files in the data folder
				numberOfFilesInDataFolder = SXSQSUtils.getNumberOfFilesInFolder(SXSQSConfig.getXParserDataPath(xparserId));
			}
		} while (numberOfFilesInDataFolder > 0);
	}
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling from matching: "/a/xp2/run" does not start with
		// "/a/xp/".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private void initS3() throws IOException {
		if (_s3 == null) {
			AWSCredentials credentials = new BasicAWSCredentials(
					SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey());
			_s3 = new AmazonS3Client(credentials);
			if (SXSQSConfig.getS3Endpoint() != null)
				_s3.setEndpoint(SXSQSConfig.getS3Endpoint());
		}
	}

	/**
	 * Recurses through LocalRootPath, adding each subfolder name to the S3 key. A folder that
	 * listFiles cannot read gives null and ends that branch.
	 */
	private void uploadFiles(String LocalRootPath,
			String S3RootKey, boolean noneServiceDir) throws Exception {
		File parent_dirF = new File(LocalRootPath);
		File child_filesArr[] = parent_dirF.listFiles();
		if (child_filesArr == null) {
			return;
		}
		for (File child_fileF : child_filesArr) {
			if (child_fileF.isDirectory()) {
				// Folders named like the done or download temp folder, ignoring case, are not
				// entered, so files already moved to done are not uploaded again.
				if (!child_fileF.getName().toLowerCase().equals(SXSQSConfig.getXParserDoneFolderName(false).toLowerCase()) &&  
						!child_fileF.getName().toLowerCase().equals(SXSQSConfig.getDownloadTempFolderName().toLowerCase())){					
					uploadFiles(child_fileF.getPath(), S3RootKey + "/"
							+ child_fileF.getName(), noneServiceDir);					
				}
			} else {
				// With noneServiceDir true, files whose folder equals the data path, ignoring
				// case, are skipped; files in its subfolders are still uploaded.
				if (!noneServiceDir || !LocalRootPath.toLowerCase().equals(SXSQSConfig.getXParserDataPath(xparserId).toLowerCase())){
					uploadS3File("sxbucket", S3RootKey + "/"
							+ child_fileF.getName(), child_fileF);
				}
			}
		}
	}

	private void uploadS3File(String bucketName, String key, File file)
			throws Exception {
		initS3();
		_s3.putObject(new PutObjectRequest(bucketName, key, file));

		String file_path = file.getPath();
		// The parent folder is everything before the last separator, and "done" is created beside
		// the file, one per folder.
		String file_dir = file_path.substring(0, file_path.lastIndexOf(File.separator));

		File doneFolder = new File(file_dir + File.separator + "done");
		if (!doneFolder.exists()) {
			doneFolder.mkdir();
		}
		log.info("File Moving ... : " + file.getPath());
		File existingFile = new File(doneFolder + File.separator
				+ file.getName());
		// A file of the same name already in done is deleted first, since renameTo may fail when
		// the target exists.
		if (existingFile.exists()) {
			existingFile.delete();
		}
		boolean moved = file.renameTo(new File(
				doneFolder, file.getName()));
		if (moved) {
			log.info("File Moved: " + file.getPath());
		} else {
			// A failed rename gets one retry after three seconds; if that also fails, the file
			// stays where it is.
			log.info("Waiting for 3 seconds for file moved.");
			Thread.sleep(3000);
			moved = file.renameTo(new File(doneFolder,
					file.getName()));
			if (moved) {
				log.info("File Moved: " + file.getPath());
			}
		}
	}

	private String getXParserPathKey(long xparserId) {
		return SXSQSConfig.getXParsersFolderName() + "/" + xparserId;
	}

	private String getXParserBridgeLogPathKey(long bridgeId) {
		return SXSQSConfig.getXParsersFolderName() + "/"
				+ SXSQSConfig.getXParserLogFolderName() + "/"
				+ SXSQSConfig.getBridgesFolderName() + "/" + bridgeId;
	}

	private static String getDateAsString() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
		return formatter.format(c.getTime());
	}

	/**
	 * mkdir creates only the last level, so the log folder must already exist for the day folder
	 * to be made.
	 */
	private static void MoveLogFileToDayFolder(long xparserId) {
		File logDayFolder = new File(SXSQSConfig.getXParserPath(xparserId) + "/"
				+ SXSQSConfig.getXParserLogFolderName() + "/" + getDateAsString());
		if (!logDayFolder.exists()) {
			logDayFolder.mkdir();
		}

		File parent_dirF = new File(SXSQSConfig.getXParserPath(xparserId) + "/" + SXSQSConfig.getXParserLogFolderName());
		File child_filesArr[] = parent_dirF.listFiles();
		if (child_filesArr == null || child_filesArr.length <= 0) {
			return;
		}
		for (File child_fileF : child_filesArr) {
			if (child_fileF.isFile()) {
				// Each top-level file gets the current milliseconds before its extension, so
				// "run.log" becomes "run-<millis>.log" and repeated runs on one day do not
				// collide. Subfolders, including earlier day folders, stay in place.
				child_fileF
						.renameTo(new File(logDayFolder, child_fileF.getName()
								.substring(0,
										child_fileF.getName().lastIndexOf("."))
								+ "-" + System.currentTimeMillis()
								+ "."
								+ child_fileF.getName().substring(
										child_fileF.getName().lastIndexOf(".") + 1)));
			}
		}

	}
}
