/*
 * Checks that getNumberOfFilesInFolder takes either a path or a File and gives 0 for a folder that
 * does not exist.
 */
package com.belmetia.sqs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SXSQSUtilsTest {

	@Test
	public void countsPlainFilesOnlyAndZeroForMissingFolder() throws Exception {
		File folder = Files.createTempDirectory("count").toFile();
		new File(folder, "a.csv").createNewFile();
		new File(folder, "b.csv").createNewFile();
		new File(folder, "sub").mkdir();
		new File(folder, "sub/c.csv").createNewFile();

		// Gives 2: sub and sub/c.csv are not counted.
		assertEquals(2, SXSQSUtils.getNumberOfFilesInFolder(folder.getPath()));
		assertEquals(0, SXSQSUtils.getNumberOfFilesInFolder(new File(folder, "missing")));
	}
}
