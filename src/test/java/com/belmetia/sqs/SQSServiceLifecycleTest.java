/*
 * Runs SQSService.start end to end against the local SQS, S3 and EC2 services. It sends one
 * ParseRequest before start and one while it runs. It then checks that start wrote the instance
 * id, filed both data files, deleted the instance queue, uploaded its log and had the instance
 * terminated. The idle limit is set to 1 s and restored in finally.
 */
package com.belmetia.sqs;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SQSServiceLifecycleTest {

	@Test
	public void startHandlesQueuedAndLeftoverRequestsThenDeletesQueueUploadsLogAndTerminates() throws Exception {
		String idleSeconds = StandIns.setConfig("xparser.ec2Instance.terminateAfterIdleSecs", "1");
		try {
			File instanceIdFile = new File(SXSQSConfig.getInstanceIdFileName());
			// The file is emptied so that the check at the end proves start rewrote it.
			Files.write(instanceIdFile.toPath(), new byte[0]);
			String instanceId;
			// The EC2 metadata URL gives the one id that the local EC2 server made at its start,
			// which is the same id the service will read.
			try (InputStream in = new URL(SXSQSConfig.getInstanceIdUrl()).openStream()) {
				instanceId = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
			StandIns.putXParser(11);
			StandIns.putS3("in/life.csv", "a,b,c\n");
			StandIns.newService().sendParseRequestMessage(instanceId, 11, 71, "sxbucket/in/life.csv", "parser.exe",
					SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey());

			File ec2Log = new File(".stubs/ec2.log");
			// ec2.log grows across runs, so only what comes after this length is searched at the
			// end.
			long ec2LogLength = ec2Log.length();
			SQSService service = StandIns.newService();
			Thread started = new Thread(service::start);
			started.start();
			// Sent while start sleeps before its last idle check, so that it is still queued then.
			Thread.sleep(90000);
			StandIns.putS3("in/left.csv", "d,e,f\n");
			StandIns.newService().sendParseRequestMessage(instanceId, 11, 71, "sxbucket/in/left.csv", "parser.exe",
					SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey());
			// Gives start up to 120 s to handle both requests and terminate. A start that never
			// returns leaves the asserts to fail.
			started.join(120000);

			assertEquals(instanceId, new String(Files.readAllBytes(instanceIdFile.toPath()), StandardCharsets.UTF_8));
			assertTrue(StandIns.s3("xparsers/11/data/unit/day/life.csv").isFile());
			assertTrue(StandIns.s3("xparsers/11/data/unit/day/left.csv").isFile());
			assertFalse(service.getQueuesList().stream().anyMatch(url -> url.endsWith("/" + SXSQSUtils.getInstanceQueueName(instanceId))));
			assertTrue(StandIns.s3(SXSQSConfig.getServiceLogFolderName() + "/" + instanceId + ".txt").isFile());
			assertTrue(Files.readString(ec2Log.toPath()).substring((int) ec2LogLength).contains("Instance " + instanceId + " terminated"));
		} finally {
			StandIns.setConfig("xparser.ec2Instance.terminateAfterIdleSecs", idleSeconds);
		}
	}
}
