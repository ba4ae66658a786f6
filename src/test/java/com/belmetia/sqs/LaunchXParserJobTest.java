/*
 * Tests LaunchXParserJob by installing a shell script as parser.exe in an XParser folder and
 * calling run() on the test thread, then checking the local folders and the S3 bucket folder that
 * StandIns names. The default script moves each data file into data/unit/day and appends to
 * log/run.log, so after a run the job is expected to have uploaded those files and moved them to
 * done. The tests cover uploading results and logs, exe output larger than a pipe holds, repeating
 * the exe while data remains, refusing an exe path outside the XParser folder, and which folders
 * uploadFiles skips.
 */
package com.belmetia.sqs;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LaunchXParserJobTest {

	/**
	 * Clears what an earlier run left, so counts and listings start empty, and writes the script.
	 * setExecutable is needed because Files.writeString gives no execute bit, and without it the
	 * job could not start the script.
	 */
	private static File install(long xparserId) throws Exception {
		StandIns.fresh(xparserId);
		File exe = new File(SXSQSConfig.getXParserPath(xparserId), "parser.exe");
		Files.writeString(exe.toPath(), StandIns.SCRIPT);
		exe.setExecutable(true);
		return new File(SXSQSConfig.getXParserDataPath(xparserId));
	}

	@Test
	public void runEmptiesDataThenUploadsResultsAndLogsIntoDone() throws Exception {
		File data = install(51);
		Files.writeString(new File(data, "r1.csv").toPath(), "1");
		Files.writeString(new File(data, "r2.csv").toPath(), "2");

		// The XParser id is 51 and the bridge id is 61. run() is called directly, so every effect
		// is finished before the asserts.
		new LaunchXParserJob(SXSQSConfig.getXParserThreadName(51), 51, 61, "parser.exe").run();

		assertEquals(0, SXSQSUtils.getNumberOfFilesInFolder(data));
		// Traced: data/r1.csv is moved by the script to data/unit/day/r1.csv, uploaded as
		// xparsers/51/data/unit/day/r1.csv, and then the local file lands in data/unit/day/done.
		assertArrayEquals(new String[] { "r1.csv", "r2.csv" }, StandIns.list(new File(data, "unit/day/done")));
		assertTrue(StandIns.s3("xparsers/51/data/unit/day/r1.csv").isFile());
		assertTrue(StandIns.s3("xparsers/51/data/unit/day/r2.csv").isFile());

		String day = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		String[] logs = StandIns.list(new File(SXSQSConfig.getXParserPath(51), "log/" + day + "/done"));
		assertEquals(1, logs.length);
		// The script wrote log/run.log, and the job is expected to rename it to run-<digits>.log
		// under log/<yyyy.MM.dd>/done.
		assertTrue(logs[0].matches("run-\\d+\\.log"));
		// Log keys use the bridge id (61), not the XParser id.
		assertTrue(StandIns.s3("xparsers/log/bridges/61/" + day + "/" + logs[0]).isFile());
	}

	@Test(timeout = 30000)
	public void exeWritingMoreOutputThanAPipeHoldsIsWaitedFor() throws Exception {
		File data = install(54);
		// Adds 300000 bytes on stdout and again on stderr. If the job did not drain both streams
		// while waiting, the script would block on a full pipe and never exit, and the 30 s
		// timeout turns that hang into a failure.
		Files.writeString(new File(SXSQSConfig.getXParserPath(54), "parser.exe").toPath(),
				StandIns.SCRIPT + "head -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\n");
		Files.writeString(new File(data, "big.csv").toPath(), "1");

		new LaunchXParserJob(SXSQSConfig.getXParserThreadName(54), 54, 64, "parser.exe").run();

		assertTrue(StandIns.s3("xparsers/54/data/unit/day/big.csv").isFile());
	}

	@Test
	public void exeIsRepeatedWhileDataRemains() throws Exception {
		File data = install(55);
		// Each run appends a line to runs, and only the 1000th run deletes data/left.csv. Traced:
		// after run n the file has n lines, so the test `n -lt 1000` fails first at n = 1000. The
		// file is not moved, so every earlier run still leaves data non-empty.
		Files.writeString(new File(SXSQSConfig.getXParserPath(55), "parser.exe").toPath(),
				"#!/bin/sh\ncd \"$(dirname \"$0\")\"\necho >> runs\n[ $(wc -l < runs) -lt 1000 ] || rm data/left.csv\n");
		Files.writeString(new File(data, "left.csv").toPath(), "1");
		// A small stack, so that a repeat that nests calls overflows it well before the 1000th run.
		LaunchXParserJob job = new LaunchXParserJob(SXSQSConfig.getXParserThreadName(55), 55, 65, "parser.exe");
		// Thread documents the stack size as a hint that a JVM may ignore.
		Thread thread = new Thread(null, job, job.getName(), 256 * 1024);
		thread.start();
		thread.join(120000);

		// Exactly 1000 runs also shows that the job stops as soon as data is empty.
		assertEquals(1000, Files.readAllLines(new File(SXSQSConfig.getXParserPath(55), "runs").toPath()).size());
		assertEquals(0, SXSQSUtils.getNumberOfFilesInFolder(data));
	}

	@Test
	public void exeOutsideXParserFolderIsNotRun() throws Exception {
		install(52);
		// The XParsers path is the parent of each XParser folder, so "../x.exe" given for XParser
		// 52 resolves to this file.
		File outside = new File(SXSQSConfig.getXParsersPath(), "x.exe");
		File marker = new File(SXSQSConfig.getXParsersPath(), "x-ran");
		Files.writeString(outside.toPath(), "#!/bin/sh\ntouch " + marker.getAbsolutePath() + "\n");
		outside.setExecutable(true);

		new LaunchXParserJob(SXSQSConfig.getXParserThreadName(52), 52, 62, "../x.exe").run();

		assertFalse(marker.exists());
	}

	@Test
	public void filesDirectlyInDataAndDoneAndTempFoldersAreNotUploaded() throws Exception {
		File data = install(53);
		for (String name : new String[] { "direct.csv", "temp/t.csv", "unit/done/old.csv", "unit/new.csv" }) {
			new File(data, name).getParentFile().mkdirs();
			Files.writeString(new File(data, name).toPath(), name);
		}
		Method uploadFiles = LaunchXParserJob.class.getDeclaredMethod("uploadFiles", String.class, String.class, boolean.class);
		uploadFiles.setAccessible(true);
		// uploadFiles is private, so it is reached by reflection. Its arguments are the local
		// folder, the S3 key prefix and a flag. The job is only built for this call and never run.
		uploadFiles.invoke(new LaunchXParserJob("t", 53, 63, "parser.exe"), data.getPath(), "xparsers/53/data", true);

		// Of the four files, only unit/new.csv goes up. direct.csv lies directly in data,
		// temp/t.csv is under temp, and unit/done/old.csv is under done.
		assertArrayEquals(new String[] { "unit" }, StandIns.list(StandIns.s3("xparsers/53/data")));
		assertArrayEquals(new String[] { "new.csv" }, StandIns.list(StandIns.s3("xparsers/53/data/unit")));
	}
}
