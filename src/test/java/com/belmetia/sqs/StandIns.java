package com.belmetia.sqs;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * What the tests share: the S3 stand-in's bucket folder (stubs/start runs the stand-ins), an
 * XParser zip put there, and settings changed for one test.
 */
class StandIns {

	static final File BUCKET = new File(".stubs/s3/" + SXSQSConfig.getS3BucketName());

	/** Files each data file under data/unit/day and writes log/run.log; waits while "hold" exists. */
	static final String SCRIPT = "#!/bin/sh\ncd \"$(dirname \"$0\")\"\n"
			+ "while [ -f hold ]; do sleep 0.1; done\n"
			+ "mkdir -p data/unit/day log\n"
			+ "for f in data/*; do [ -f \"$f\" ] && mv \"$f\" data/unit/day/; done\n"
			+ "echo ran >> log/run.log\n";

	static SQSService newService() {
		return new SQSService(SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey());
	}

	static AmazonSQSClient sqsClient() {
		AmazonSQSClient sqs = new AmazonSQSClient(new BasicAWSCredentials(SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey()));
		sqs.setEndpoint(SXSQSConfig.getSQSEndpoint());
		return sqs;
	}

	static File s3(String key) {
		return new File(BUCKET, key);
	}

	static void putS3(String key, String content) throws Exception {
		File file = s3(key);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Removes what an earlier run left of this xparser, here and in S3. */
	static void fresh(long xparserId) throws Exception {
		FileUtils.deleteDirectory(new File(SXSQSConfig.getXParserPath(xparserId)));
		FileUtils.deleteDirectory(s3(SXSQSConfig.getXParsersFolderName() + "/" + xparserId));
	}

	/** The XParser zip, holding SCRIPT as parser.exe, where the service looks for it in S3. */
	static void putXParser(long xparserId) throws Exception {
		fresh(xparserId);
		File zip = s3(SXSQSConfig.getXParsersFolderName() + "/" + xparserId + "/" + SXSQSConfig.getXParserZipFileName(xparserId));
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("parser.exe"));
			out.write(SCRIPT.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
	}

	/** Sends a ParseRequest for a data file put in S3, then hands what the queue gives to handleMessages. */
	static void queueAndHandle(SQSService service, String instanceId, long xparserId, String dataName) throws Exception {
		putS3("in/" + dataName, "a,b,c\n");
		service.sendParseRequestMessage(instanceId, xparserId, 7, SXSQSConfig.getS3BucketName() + "/in/" + dataName,
				"parser.exe", SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey());
		service.handleMessages(service.receiveMessages(SXSQSUtils.getInstanceQueueName(instanceId), 1));
	}

	static Thread[] jobThreads(long xparserId) {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals(SXSQSConfig.getXParserThreadName(xparserId)))
				.toArray(Thread[]::new);
	}

	static void release(long xparserId) throws Exception {
		new File(SXSQSConfig.getXParserPath(xparserId), "hold").delete();
		for (Thread t : jobThreads(xparserId))
			t.join(30000);
	}

	static void hold(long xparserId) throws Exception {
		new File(SXSQSConfig.getXParserPath(xparserId), "hold").createNewFile();
	}

	/** Sets a setting, or removes it for null; returns the value it had. */
	static String setConfig(String key, String value) throws Exception {
		Field field = SXSQSConfig.class.getDeclaredField("props");
		field.setAccessible(true);
		Properties props = (Properties) field.get(null);
		String old = props.getProperty(key);
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
		return old;
	}

	static String[] list(File folder) {
		String[] names = folder.list();
		Arrays.sort(names);
		return names;
	}
}
