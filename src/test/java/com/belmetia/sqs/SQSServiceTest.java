/*
 * Exercises SQSService's message handling against the local SQS and S3. queueAndHandle sends a
 * ParseRequest to an instance queue and passes what it receives to handleMessages, which installs
 * the XParser from its zip, downloads the data file and starts a job thread named after the
 * XParser. hold makes the script wait, so that thread stays alive during the asserts. release in
 * finally lets it finish and joins it, so other tests see no stray thread. Each test uses its own
 * XParser and instance ids, so queues and folders don't collide.
 */
package com.belmetia.sqs;

import static org.junit.Assert.*;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.belmetia.sqs.messages.SQSMessageParseRequest;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SQSServiceTest {

	@Test
	public void handleMessagesInstallsXParserDownloadsDataAndStartsJob() throws Exception {
		SQSService service = StandIns.newService();
		StandIns.putXParser(21);
		StandIns.hold(21);
		try {
			StandIns.queueAndHandle(service, "i-handle", 21, "handle.csv");

			File exe = new File(SXSQSConfig.getXParserPath(21), "parser.exe");
			assertTrue(exe.canExecute());
			assertTrue(new File(SXSQSConfig.getXParserDataPath(21), "handle.csv").isFile());
			// Counts live threads named xparser-21.
			assertEquals(1, StandIns.jobThreads(21).length);

			AmazonSQSClient sqs = StandIns.sqsClient();
			String queueUrl = sqs.getQueueUrl(SXSQSUtils.getInstanceQueueName("i-handle")).getQueueUrl();
			Map<String, String> attributes = sqs.getQueueAttributes(
					new GetQueueAttributesRequest(queueUrl).withAttributeNames("All")).getAttributes();
			// A received but undeleted message would show as not visible, so both counts at 0 mean
			// handleMessages deleted it.
			assertEquals("0", attributes.get("ApproximateNumberOfMessages"));
			assertEquals("0", attributes.get("ApproximateNumberOfMessagesNotVisible"));
		} finally {
			StandIns.release(21);
		}
	}

	@Test
	public void secondRequestForRunningXParserStartsNoSecondThread() throws Exception {
		SQSService service = StandIns.newService();
		StandIns.putXParser(22);
		StandIns.hold(22);
		try {
			StandIns.queueAndHandle(service, "i-second", 22, "first.csv");
			// Arrives while the first job is held, so its file is downloaded but no new thread may
			// start.
			StandIns.queueAndHandle(service, "i-second", 22, "second.csv");

			assertEquals(1, StandIns.jobThreads(22).length);
			assertArrayEquals(new String[] { "first.csv", "second.csv", "temp" },
					StandIns.list(new File(SXSQSConfig.getXParserDataPath(22))));
		} finally {
			StandIns.release(22);
		}
		// The one held job handles the later file too, because the script moves every file in data
		// in one run.
		assertTrue(StandIns.s3("xparsers/22/data/unit/day/second.csv").isFile());
	}

	@Test
	public void checkIdleStateCountsIdleSecondsOnlyWithoutJobThread() throws Exception {
		String idleSeconds = StandIns.setConfig("xparser.ec2Instance.terminateAfterIdleSecs", "1");
		try {
			SQSService service = StandIns.newService();
			// Right after construction nothing has been idle for 1 s yet.
			assertFalse(service.checkIdleState());
			// 2100 ms exceeds the 1 s limit with margin, so the next check reports idle.
			Thread.sleep(2100);
			assertTrue(service.checkIdleState());

			StandIns.putXParser(23);
			StandIns.hold(23);
			try {
				StandIns.queueAndHandle(service, "i-idle", 23, "idle.csv");
				Thread.sleep(2100);
				// A live job thread keeps the service from counting as idle, even after 2.1 s.
				assertFalse(service.checkIdleState());
			} finally {
				StandIns.release(23);
			}
			// Once the thread ends, the idle time counts again from zero rather than from before
			// the job, and becomes true only after another 2.1 s.
			assertFalse(service.checkIdleState());
			Thread.sleep(2100);
			assertTrue(service.checkIdleState());
		} finally {
			StandIns.setConfig("xparser.ec2Instance.terminateAfterIdleSecs", idleSeconds);
		}
	}

	@Test
	public void sentParseRequestComesBackWithEveryField() throws Exception {
		SQSService service = StandIns.newService();
		service.sendParseRequestMessage("i-send", 31, 41, "sxbucket/in/send.csv", "parser.exe", "ak", "sk");
		service.sendParseRequestMessage("i-send-other", 32, 42, "sxbucket/in/other.csv", "parser.exe", "ak", "sk");

		// The second request went to another instance's queue, so exactly one message here shows
		// that routing follows the instance id.
		List<Message> messages = service.receiveMessages(SXSQSUtils.getInstanceQueueName("i-send"), 10);
		assertEquals(1, messages.size());
		// The body is XML that XMLDecoder reads back into an SQSMessageParseRequest.
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(messages.get(0).getBody().getBytes(StandardCharsets.UTF_8)));
		SQSMessageParseRequest request = (SQSMessageParseRequest) decoder.readObject();
		decoder.close();
		assertEquals(MessageTypes.ParseRequest, request.getMessageType());
		assertEquals("i-send", request.getEc2InstanceId());
		assertEquals(31, request.getXparserId());
		assertEquals(41, request.getBridgeId());
		assertEquals("sxbucket/in/send.csv", request.getS3FileUrl());
		assertEquals("parser.exe", request.getExeName());
		assertEquals("ak", request.getS3AccessKey());
		assertEquals("sk", request.getS3SecretKey());
	}

	@Test
	public void queuesAreListedAndAllDeleted() throws Exception {
		SQSService service = StandIns.newService();
		// Receiving from a queue name that does not exist yet creates it, as the next check shows.
		service.receiveMessages(SXSQSUtils.getInstanceQueueName("i-queues"), 1);
		assertTrue(service.getQueuesList().stream().anyMatch(url -> url.endsWith("/i-queues-instance-queue")));

		// Deletes every queue on the endpoint, including queues that other tests made.
		service.deleteAllQueue();
		assertEquals(0, service.getQueuesList().size());
	}
}
