/*
 * Checks the names and paths SXSQSConfig builds from ids, the current date and settings.
 * StandIns.setConfig changes the loaded properties in place, so a change is seen at once and is
 * restored in finally.
 */
package com.belmetia.sqs;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SXSQSConfigTest {

	@Test
	public void xparserIdIsPutIntoZipAndThreadNames() {
		assertEquals("xparser-42.zip", SXSQSConfig.getXParserZipFileName(42));
		assertEquals("xparser-42", SXSQSConfig.getXParserThreadName(42));
	}

	@Test
	public void folderNamesTakeTheDateOnlyWhenAsked() {
		// The date format uses the default locale for the month name. Both sides format the same
		// day.
		String date = new SimpleDateFormat("dd-MMM-yyyy").format(new Date());
		assertEquals("done", SXSQSConfig.getXParserDoneFolderName(false));
		assertEquals("done/" + date, SXSQSConfig.getXParserDoneFolderName(true));
		assertEquals("error/" + date, SXSQSConfig.getXParserErrorFolderName(true));
		assertEquals("unit", SXSQSConfig.getXParserUnitFolderName(false));
		assertEquals("part/" + date, SXSQSConfig.getXParserPartFolderName(true));
	}

	@Test
	public void rootFollowsOperatingSystem() throws Exception {
		// The OS name matches without regard to case, and an unknown OS gives null.
		assertEquals("C:/sx", SXSQSConfig.getXParserFolderConstantRootValue("Windows"));
		assertEquals("target/xparser-root", SXSQSConfig.getXParserFolderConstantRootValue("LINUX"));
		assertNull(SXSQSConfig.getXParserFolderConstantRootValue("solaris"));
		// The test settings name Linux, so the root is target/xparser-root.
		assertEquals("target/xparser-root", SXSQSConfig.getRootPath());
		String os = StandIns.setConfig("amazon.ec2.os", "windows");
		try {
			assertEquals("C:/sx", SXSQSConfig.getRootPath());
			StandIns.setConfig("amazon.ec2.os", "solaris");
			assertNull(SXSQSConfig.getRootPath());
		} finally {
			StandIns.setConfig("amazon.ec2.os", os);
		}
	}

	@Test
	public void folderConstantPathsJoinTheConstants() {
		// The %…% placeholders are only joined here, not replaced by values.
		assertEquals("%ROOT%/%BRIDGES_FOLDER%/%BRIDGE_ID%", SXSQSConfig.getXParserFolderConstantPathValue());
		assertEquals("%ROOT%/%BRIDGES_FOLDER%/%BRIDGE_ID%/%DATA_FOLDER%", SXSQSConfig.getXParserFolderConstantDataPathValue());
	}
}
