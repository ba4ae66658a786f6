package com.belmetia.sqs;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LaunchXParserJobTest {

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

		new LaunchXParserJob(SXSQSConfig.getXParserThreadName(51), 51, 61, "parser.exe").run();

		assertEquals(0, SXSQSUtils.getNumberOfFilesInFolder(data));
		assertArrayEquals(new String[] { "r1.csv", "r2.csv" }, StandIns.list(new File(data, "unit/day/done")));
		assertTrue(StandIns.s3("xparsers/51/data/unit/day/r1.csv").isFile());
		assertTrue(StandIns.s3("xparsers/51/data/unit/day/r2.csv").isFile());

		String day = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		String[] logs = StandIns.list(new File(SXSQSConfig.getXParserPath(51), "log/" + day + "/done"));
		assertEquals(1, logs.length);
		assertTrue(logs[0].matches("run-\\d+\\.log"));
		assertTrue(StandIns.s3("xparsers/log/bridges/61/" + day + "/" + logs[0]).isFile());
	}

	@Test
	public void exeOutsideXParserFolderIsNotRun() throws Exception {
		install(52);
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
		uploadFiles.invoke(new LaunchXParserJob("t", 53, 63, "parser.exe"), data.getPath(), "xparsers/53/data", true);

		assertArrayEquals(new String[] { "unit" }, StandIns.list(StandIns.s3("xparsers/53/data")));
		assertArrayEquals(new String[] { "new.csv" }, StandIns.list(StandIns.s3("xparsers/53/data/unit")));
	}
}
