/*
 * Runs as the worker for one EC2 instance: start finds the instance id, either from a local file
 * or from an HTTP lookup that is then saved to that file, and then polls this instance's SQS queue
 * once a minute until the instance has been idle long enough. Each message body is XMLEncoder XML.
 * It is checked against an element whitelist and decoded into an SQSMessage. A ParseRequest
 * fetches the parser zip and the input file from S3 and starts the parser on a thread in the
 * shared ThreadGroup. Live threads in that group, or handled messages, reset the idle clock held
 * in dtLastCheckIdleState. When idle, the service handles the messages still queued, deletes its
 * queue, waits for its threads, uploads its log to S3 and terminates the instance.
 */
package com.belmetia.sqs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.DeleteQueueRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.belmetia.sqs.messages.SQSMessage;
import com.belmetia.sqs.messages.SQSMessageParseRequest;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SQSService {

	private final Log log = LogFactory.getLog(SQSService.class);
	
	/**
	 * Stays null if neither the file nor the HTTP lookup yields an id; then receiveMessages(int)
	 * returns null and receiveAllMessages returns an empty list.
	 */
	private String _ec2InstanceId;
	/**
	 * Filled lazily by getQueueUrl on the first receive or send. handleMessages and start use it
	 * directly, so a receive must run before them.
	 */
	private String _instanceQueueUrl;
	private String _initQueueUrl;
	private AmazonSQS _sqs;
	/**
	 * Static, so every SQSService shares one client. initEC2 builds it with the credentials of
	 * whichever object first terminates an instance.
	 */
	private static AmazonEC2Client _ec2;
	private String _accessKey;
	private String _secretKey;
	/**
	 * Every parser launch thread joins this group. Its activeCount drives idle detection,
	 * duplicate-launch checks and the final wait in start.
	 */
	private ThreadGroup _tg;
	
	/**
	 * Start of the current idle stretch; null means the stretch has not begun yet.
	 */
	private Date dtLastCheckIdleState;
	
	/**
	 * Only the SQS client is built here; the EC2 client is created when the instance is
	 * terminated.
	 */
	public SQSService(String accessKey, String secretKey) {
		_accessKey = accessKey;
		_secretKey = secretKey;
		_tg = new ThreadGroup(SXSQSConfig.getXParsersFolderName());
		initSQS();
	}
	
	public static void main(String[] args) {
		new SQSService(SXSQSConfig.getS3AccessKey(), SXSQSConfig.getS3SecretKey()).start();
	}
	
	public void start()
	{
		boolean success = true;
		
		// Check Instance Id File
		
		try {
			success = checkInstanceIdFile();
		} catch (Throwable t) {
			log.error("Could not check the Instance Id file: " + t.getMessage(), t);
		}
		
		// If the Instance Id could not be read from the file, get it and create the file.
		
		if (!success) {
			// The id from the file wins. The HTTP lookup runs only when the file is absent or its
			// first line is blank.
			try {
				success = setInstanceId();
			} catch (Throwable t) {
				success = false;
				log.error("Could not get the Instance Id: " + t.getMessage(), t);
			}
			
			if (success) {
				try {
					// A failure here is only logged; _ec2InstanceId stays set and polling still
					// works, but the next start repeats the HTTP lookup.
					createInstanceIdFile(_ec2InstanceId);
				} catch (Throwable t) {
					success = false;
					log.error("Could not create the Instance Id File: " + t.getMessage(), t);
				}
			} 
		}
		
		log.info("Terminate Time: " + SXSQSConfig.getEC2InstanceIdleSeconds());
		
		// Check Idle State
		
		while (!checkIdleState()) {
			// checkIdleState needs several passes. The first pass with no threads starts the
			// clock, and later passes compare the elapsed seconds. With 300 idle seconds and no
			// messages, checks at 0, 60, …, 300 seconds return false (300 is not greater than
			// 300), and the check at about 360 seconds ends the loop.
			checkMessages();
			try {
				Thread.sleep(1000 * 60);
			} catch (InterruptedException e) {
			}
		}
		
		// Batches are drained until a receive comes back empty. Some of these messages may start
		// new parser threads, which the wait below then covers.
		List<Message> messages = receiveAllMessages();
		if (messages != null && messages.size() > 0) {
			log.info("Handling unhandle messages ...");
			handleMessages(messages);
		}
		// This uses the URL cached by getQueueUrl during the receives, not a fresh lookup.
		_sqs.deleteQueue(new DeleteQueueRequest(_instanceQueueUrl));		
		
		// Wait for running threads to finish
		
		while (_tg.activeCount() > 0) {
			// Polls every 10 seconds, so termination never cuts off a parser thread that is still
			// running.
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {}
		}
		
		// Save Log File
		
		File logFile = new File("logs/sx-sqs-service-log.txt");
		// The key has the form "<service log folder>/<instance id>.txt", one log object per
		// instance.
		String s3Key = SXSQSConfig.getServiceLogFolderName() + "/" + _ec2InstanceId + ".txt";
		String bucketName = SXSQSConfig.getS3BucketName();
		// An exception from the upload propagates out of start before terminateInstance runs.
		uploadS3File(bucketName, s3Key, logFile, _accessKey, _secretKey);
		
		// Terminate Instance
		
		terminateInstance(_ec2InstanceId);
		
	}
		
	///////////////////////////////////////////////////////////////////////
	// Instance Id File Util Methods
	///////////////////////////////////////////////////////////////////////
	
	private boolean checkInstanceIdFile() throws Exception {
		// Returns true only when the file exists and its first line is non-blank after trimming.
		// Any further lines are ignored.
		boolean success = false;
		
		File instanceIdFile = new File(SXSQSConfig.getInstanceIdFileName());
		if (instanceIdFile.exists()) {
			
			try (FileInputStream fis = new FileInputStream(instanceIdFile)) {
				List<String> lines = IOUtils.readLines(fis);
				if (lines != null && lines.size() > 0) {
					String ec2InstanceId = lines.get(0).trim();
					log.info("Instance Id read from the file: " + ec2InstanceId);
					if (ec2InstanceId.length() > 0) {
						_ec2InstanceId = ec2InstanceId;
						success = true;
					}
				}
			}
		}
		
		return success;
	}
	
	private boolean setInstanceId() throws Exception {
		// A null or blank response gives false; the stored id is trimmed, while the log shows the
		// raw response.
		boolean success = false;
		
		String ec2InstanceId = getInstanceId();
		if (ec2InstanceId != null && ec2InstanceId.trim().length() > 0) {
			_ec2InstanceId = ec2InstanceId.trim();
			log.info("Instance Id got from the Amazon Web Service: " + ec2InstanceId);
			success = true;
		}
		
		return success;
	}
	
	private String getInstanceId() throws Exception {
        // A new client is built for each call and its connection manager is shut down in finally.
        // BasicResponseHandler throws on a non-2xx status, so the caller gets an exception rather
        // than an error body.
        HttpClient httpclient = new DefaultHttpClient();

        HttpGet httpget = 
        	new HttpGet(SXSQSConfig.getInstanceIdUrl());

        log.info("executing request " + httpget.getURI()); 

        // Create a response handler
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        try {
            String responseBody = httpclient.execute(httpget, responseHandler);
            System.out.println("Instance Id: " + responseBody);
            return responseBody;
        } finally {
            // When HttpClient instance is no longer needed, also after a failed request,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();     
        }
	}
	
	private void createInstanceIdFile(String ec2InstanceId) throws Exception {
		// The id is written without a trailing newline; checkInstanceIdFile reads back the first
		// line, so a round trip gives the same value.
		File instanceIdFile = new File(SXSQSConfig.getInstanceIdFileName());
		if (instanceIdFile.exists())
			instanceIdFile.delete();
		
		FileOutputStream fos = new FileOutputStream(instanceIdFile);
		IOUtils.write(ec2InstanceId, fos);
		fos.flush();
		fos.close();
		
		log.info("Instance Id file has be created successfully.");
	}
	
	private TerminateInstancesResult terminateInstance(String instanceId) {
		// Builds the shared static EC2 client on first use.
		initEC2();
		
		TerminateInstancesRequest req = new TerminateInstancesRequest();
		req.withInstanceIds(instanceId);
		TerminateInstancesResult rsl = _ec2.terminateInstances(req);
		
		log.info("EC2 Instance " + instanceId + " has be terminated.");
		
		return rsl;
	}
	
	///////////////////////////////////////////////////////////////////////
	// SQS Methods
	///////////////////////////////////////////////////////////////////////
	
	private void initSQS() {
		// The endpoint override applies only when the config returns non-null; otherwise the SDK's
		// default endpoint is used.
		if (_sqs == null) {
			AWSCredentials credentials = 
					new BasicAWSCredentials(_accessKey, _secretKey);
			_sqs = new AmazonSQSClient(credentials);
			if (SXSQSConfig.getSQSEndpoint() != null)
				_sqs.setEndpoint(SXSQSConfig.getSQSEndpoint());
		}
	}
	
	private void initEC2() {
		if (_ec2 == null) {
			AWSCredentials credentials = new BasicAWSCredentials(_accessKey, _secretKey);
			_ec2 = new AmazonEC2Client(credentials);
			if (SXSQSConfig.getEC2Endpoint() != null)
				_ec2.setEndpoint(SXSQSConfig.getEC2Endpoint());
		}
	}
	
	public List<Message> receiveAllMessages() {
		// Receives batches of up to 10, the SQS per-call maximum, until a batch is empty. Nothing
		// is deleted here, so the messages stay in flight for their visibility timeout. An
		// exception ends the loop but keeps the messages collected so far, and the result is never
		// null.
		List<Message> messages = new LinkedList<Message>();
		if (_ec2InstanceId != null) {
			try {
				List<Message> msgs = receiveMessages(SXSQSUtils.getInstanceQueueName(_ec2InstanceId), 10);
				while (msgs != null && msgs.size() > 0) {
					for (Message message : msgs) {
						messages.add(message);
					}
					msgs = receiveMessages(SXSQSUtils.getInstanceQueueName(_ec2InstanceId), 10);
				}
			} catch (Throwable t) {
				log.error("Could not receive SQS Messages: " + t.getMessage(), t);
			}
		}
		return messages;
	}
	
	public List<Message> receiveMessages(int numberOfMessages) {
		// Unlike receiveAllMessages, this returns null when there is no instance id or the receive
		// throws; checkMessages treats null as "nothing left".
		List<Message> messages = null;
		
		if (_ec2InstanceId != null) {
			try {
				messages = receiveMessages(SXSQSUtils.getInstanceQueueName(_ec2InstanceId), numberOfMessages);
			} catch (Throwable t) {
				log.error("Could not receive SQS Messages: " + t.getMessage(), t);
			}
		}
		
		return messages;
	}
		
	public List<Message> receiveMessages(String queueName, int numberOfMessages) {
		// getQueueUrl may create the queue on a cache miss. Service errors propagate to the
		// caller.
		String queueUrl = getQueueUrl(queueName);
		ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl);
		receiveMessageRequest.withMaxNumberOfMessages(numberOfMessages);
		List<Message> messages = _sqs.receiveMessage(receiveMessageRequest).getMessages();
		
		log.info("Messages received: " + messages.size());
		
		return messages;
	}
	
	private boolean sendMessage(SQSMessage sqsMessage, String queueName) throws Exception {
		// Always returns true; a failure surfaces as an exception instead.
		String strXml = getSerializeXml(sqsMessage);
		String queueUrl = getQueueUrl(queueName);
		_sqs.sendMessage(new SendMessageRequest(queueUrl, strXml));
		
		return true;
	}
	
	public boolean sendParseRequestMessage(String ec2InstanceId, long parserId, long bridgeId, String s3FileUrl,
				String exeName, String s3AccessKey, String s3SecretKey) throws Exception {
		
		SQSMessageParseRequest message = new SQSMessageParseRequest(ec2InstanceId, parserId, bridgeId,
				s3FileUrl, exeName, s3AccessKey, s3SecretKey);
		
		// The queue belongs to the given instance id, which can differ from this one. In that case
		// getQueueUrl replaces the cached _instanceQueueUrl with that other queue's URL.
		return sendMessage(message, SXSQSUtils.getInstanceQueueName(ec2InstanceId));
	}
	
	///////////////////////////////////////////////////////////////////////
	// Message Transfer Methods
	///////////////////////////////////////////////////////////////////////
	
	private String getSerializeXml(SQSMessage sqsMessage) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(baos);
		encoder.writeObject(sqsMessage);
		// close flushes the closing tags into baos; reading the buffer before this would give
		// incomplete XML.
		encoder.close();
		
		return baos.toString();
	}
	
	private SQSMessage getDeserializeObject(Message message) {
		String xml = message.getBody();
		
		// XMLDecoder creates the classes and calls the methods that the XML names, so only what
		// getSerializeXml writes for a message is decoded.
		if (!isSerializedMessageXml(xml))
			throw new IllegalArgumentException("Message " + message.getMessageId() + " is not a serialized SQSMessage");
		// A top-level object that is not an SQSMessage fails the cast. That exception, like the
		// whitelist rejection above, propagates out of handleMessages and leaves the rest of the
		// batch unhandled.
		XMLDecoder decoder = new XMLDecoder(IOUtils.toInputStream(xml));
		SQSMessage sqsMessage = (SQSMessage) decoder.readObject();  
		decoder.close();
		
		return sqsMessage;
	}
	
	private static boolean isSerializedMessageXml(String xml) {
		// Checks every element in document order, with the root at index 0. Any element outside
		// the whitelist, any parse error and any extra attribute makes the result false.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// With this feature set, any document that has a DOCTYPE fails to parse and so returns
			// false before an element is checked.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList elements = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
					.getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String name = element.getTagName();
				String className = element.getAttribute("class");
				int attributes = element.getAttributes().getLength();
				boolean allowed;
				// Root "java" needs exactly the class and version attributes. An "object" is
				// either a class in the SQSMessage package or Enum.valueOf. A "void" is only a
				// property setter directly under an object. "class" must name MessageTypes, and
				// only "string" and "long" values pass. For example, a void with a method
				// attribute, or an int element, is rejected.
				if (name.equals("java"))
					allowed = i == 0 && className.equals(XMLDecoder.class.getName()) && element.hasAttribute("version") && attributes == 2;
				else if (name.equals("object"))
					// A message, or its message type through Enum.valueOf
					allowed = className.startsWith(SQSMessage.class.getPackage().getName() + ".") && attributes == 1
							|| className.equals(Enum.class.getName()) && element.getAttribute("method").equals("valueOf") && attributes == 2;
				else if (name.equals("void"))
					allowed = element.getParentNode().getNodeName().equals("object") && element.hasAttribute("property") && attributes == 1;
				else if (name.equals("class"))
					allowed = element.getTextContent().trim().equals(MessageTypes.class.getName()) && attributes == 0;
				else
					allowed = (name.equals("string") || name.equals("long")) && attributes == 0;
				if (!allowed)
					return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private String getQueueUrl(String queueName)
	{
		// The cache has two slots: one for the Init queue name and one for any other name. An
		// instance-queue hit needs the cached URL to end with "/" plus the name. For instance, a
		// URL cached for queue A and a lookup of queue B misses, so B is created and overwrites
		// the slot.
		String queueUrl = null;
	
		if (queueName.equals(MessageTypes.Init.toString()))
			queueUrl = _initQueueUrl;
		else if (StringUtils.endsWith(_instanceQueueUrl, "/" + queueName))
			queueUrl = _instanceQueueUrl;
		
		if (StringUtils.isBlank(queueUrl)) {
			// Create a queue
			queueUrl = createQueue(queueName);
			if (queueName.equals(MessageTypes.Init.toString()))
				_initQueueUrl = queueUrl;
			else
				_instanceQueueUrl = queueUrl;
		}
		
		return queueUrl;
	}
	
	private String createQueue(String queueName) {
		// SQS CreateQueue returns the existing URL when the queue already exists, so this doubles
		// as a lookup.
		String queueUrl = null;
    	CreateQueueRequest createQueueRequest = 
    		new CreateQueueRequest(queueName);
    	try {
    		queueUrl = _sqs.createQueue(createQueueRequest).getQueueUrl();
    	} catch (AmazonServiceException ase) {
    	    // SQS refuses a name for about a minute after that queue is deleted. The code waits 60
    	    // seconds and retries once; a second failure propagates, and other service errors are
    	    // rethrown unchanged.
    	    if (ase.getErrorCode().equals("AWS.SimpleQueueService.QueueDeletedRecently")) {
				log.error("Exception Code : AWS.SimpleQueueService.QueueDeletedRecently", ase);
    	        log.info("Waiting for 60 seconds (Create Queue action) ...");
    	        try {Thread.sleep(1000 * 60);} catch (Throwable t){}
    	        queueUrl = _sqs.createQueue(createQueueRequest).getQueueUrl();
    	    } else
    	    	throw ase;
    	}
    	
    	return queueUrl;
	}
	
	public void checkMessages() {
		
		List<Message> messages = receiveMessages(1);
		while (messages != null && messages.size() > 0) {
			handleMessages(messages);
			messages = receiveMessages(1);
		}
	}
	
	///////////////////////////////////////////////////////////////////////
	// Handle Messages Methods
	///////////////////////////////////////////////////////////////////////
	
	public void handleMessages(List<Message> messages) 
	{
		// A ParseRequest is deleted only when handled. On failure the service sleeps two minutes,
		// and the message comes back after its visibility timeout. Other message types are skipped
		// and never deleted.
		SQSMessage sqsMessage = null;
		
		if (messages != null) {
			for (Message message : messages) {
				sqsMessage = getDeserializeObject(message);
			
				switch (sqsMessage.getMessageType()) {
					case ParseRequest:
						if (handleMessageParseRequest((SQSMessageParseRequest) sqsMessage)) {
							_sqs.deleteMessage(new DeleteMessageRequest(
									_instanceQueueUrl,
						            message.getReceiptHandle()));
						} else {
							log.info("Message handle failed, waiting for 2 minutes to try again ...");
							try { Thread.sleep(1000 * 120); } catch (InterruptedException ie) {}
						}
						
						break;
					default:
						break;
				}
			}
		}
		
		// The idle clock restarts on every call, even with a null or empty list.
		dtLastCheckIdleState = null;
	}
	
	private boolean handleMessageParseRequest(SQSMessageParseRequest message) {
		
		// The local zip file marks the parser as installed. When it is absent, the zip is
		// downloaded from "<xparsers folder>/<parser id>/<zip name>" with the service's own
		// credentials and then unpacked.
		String xparserPathAtLocal = SXSQSConfig.getXParserPath(message.getXparserId());
		String xparserDataPathAtLocal = SXSQSConfig.getXParserDataPath(message.getXparserId());
		String xparserZipFileName = SXSQSConfig.getXParserZipFileName(message.getXparserId());
		String bucketName = null;
		String s3Key = null;
		String s3FileName = null;
		
		boolean isXParserInstalled = true;
		boolean isFileDownloaded = true;
		boolean isSuccess = false;
		
		File xparserZipAtLocal = new File(xparserPathAtLocal + "/" + xparserZipFileName);
		
		if(!xparserZipAtLocal.exists()) {
		
			//////////////////////////////////////////////////////////////////////////////
			// XParser Download
			//////////////////////////////////////////////////////////////////////////////
			
			// Check for XParser local, if not installed than download it from s3
			
			s3Key = SXSQSConfig.getXParsersFolderName() + "/" + message.getXparserId() + "/" + xparserZipFileName;
			bucketName = SXSQSConfig.getS3BucketName();
			
			// Download XParser From S3
			
			try {
				downloadS3File(bucketName, s3Key, 
						xparserPathAtLocal,
						xparserZipFileName,
						_accessKey, _secretKey);
			} catch (Throwable t) {
				isXParserInstalled = false;
				log.error("Could not download XParser Zip file from S3: " + t.getMessage(), t);
			}
			
			// Unzip and Save XParser Zip File Contents
			
			if (isXParserInstalled) {
				isXParserInstalled = unzipAndSaveXParserZipFileContents(xparserZipFileName, xparserPathAtLocal);
				log.info("XParser Zip file " + xparserZipFileName + " has been successfully downloaded from S3.");
			}
		}
		
		//////////////////////////////////////////////////////////////////////////////
		// Download File From S3
		//////////////////////////////////////////////////////////////////////////////
		
		if (isXParserInstalled) {
		
			String s3FileUrl = message.getS3FileUrl();
			// s3FileUrl must contain a '/'. For "bucketA/in/x/report.csv" the bucket is "bucketA",
			// the key is "in/x/report.csv" and the local name is "report.csv".
			bucketName = s3FileUrl.substring(0, s3FileUrl.indexOf("/"));
			s3Key = s3FileUrl.substring(s3FileUrl.indexOf("/") + 1);
			s3FileName = s3FileUrl.substring(s3FileUrl.lastIndexOf("/") + 1);
			
			try {
				// The input file is fetched with the credentials carried in the message, not the
				// service's own.
				downloadS3File(bucketName, s3Key, 
						xparserDataPathAtLocal,
						s3FileName,
						message.getS3AccessKey(), message.getS3SecretKey());
				log.info("File " + s3FileName + " has been successfully downloaded from S3.");
				
			} catch (Throwable t) {
				isFileDownloaded = false;
				log.error("Could not download the file " + s3FileUrl + " from S3: " + t.getMessage(), t);
			}
			
			if (isFileDownloaded) {
				executeXParser(message.getXparserId(), message.getBridgeId(), message.getExeName());
				// Success means the file arrived. executeXParser reports nothing, so a parser that
				// is already running also counts as success.
				isSuccess = true;
			}
		
		}
		
		return isSuccess;
		
	}
	
	private void executeXParser(long xparserId, long bridgeId, String exeName) 
	{
		
		// At most one thread runs per parser id. While one is alive, the request still downloads
		// its file but does not start another run.
		if (!isActiveXParserExe(xparserId)) {
		
			// Start XParser Thread

			LaunchXParserJob job = new LaunchXParserJob(SXSQSConfig.getXParserThreadName(xparserId), 
					xparserId, bridgeId, exeName);        
			new Thread(_tg, job, job.getName()).start();
			
			log.info("XParser launched ...");
		
		} else {
			
			log.info("XParser running ...");
			
		}
	}
	
	private boolean isActiveXParserExe(long xparserId) {
		// activeCount is an estimate. enumerate may fill fewer slots than the array holds, and
		// those null slots are skipped. Threads are matched by the configured thread name.
		boolean isActive = false;
		
		int count = _tg.activeCount();
		if (count > 0) {
			Thread[] tArray = new Thread[count];
			_tg.enumerate(tArray);
			
			if (tArray != null) {
				for (Thread t : tArray) {
					if (t != null && t.getName().equals(SXSQSConfig.getXParserThreadName(xparserId)))
						isActive = true;
				}
			}
		}
		
		return isActive;
	}
	
	private void downloadS3File(String bucketName, String s3Key, 
			String downloadPath, String downloadFileName, String s3AccessKey, String s3SecretKey) throws Exception {
		
		// A new S3 client is built for each call, because callers pass different credentials.
		AWSCredentials credentials = 
				new BasicAWSCredentials(s3AccessKey, s3SecretKey);
		AmazonS3 s3 = new AmazonS3Client(credentials);
		if (SXSQSConfig.getS3Endpoint() != null)
			s3.setEndpoint(SXSQSConfig.getS3Endpoint());
		
		S3Object s3Object = s3.getObject(new GetObjectRequest(
				bucketName, s3Key));
		
		// Only the last directory level is created, so downloadPath itself must already exist.
		File downloadTempDir = new File(downloadPath + "/" + SXSQSConfig.getDownloadTempFolderName());
		if (!downloadTempDir.exists())
			downloadTempDir.mkdir();
		
		File downloadedFile = new File(downloadTempDir.getPath() + "/" + downloadFileName);
		FileOutputStream fos = new FileOutputStream(downloadedFile);
		IOUtils.copy(s3Object.getObjectContent(), fos);
		fos.flush();
		fos.close();
		
		// The content is written to the temp folder first and then moved, so the final path only
		// appears once the copy is complete.
		downloadedFile.renameTo(new File(downloadPath, downloadFileName));
	}
	
	private void uploadS3File(String bucketName, String s3Key, 
			File uploadFile, String s3AccessKey, String s3SecretKey) {
		
		// A new client is built for each call; exceptions from putObject are not caught here.
		AWSCredentials credentials = 
				new BasicAWSCredentials(s3AccessKey, s3SecretKey);
		AmazonS3 s3 = new AmazonS3Client(credentials);
		if (SXSQSConfig.getS3Endpoint() != null)
			s3.setEndpoint(SXSQSConfig.getS3Endpoint());
		
		s3.putObject(new PutObjectRequest(bucketName, s3Key, uploadFile));
	}
	
	private boolean unzipAndSaveXParserZipFileContents(String xparserZipFileName,
			String xparserZipFilePath) {
		
		// Extracts every entry into the folder that holds the zip. On any failure it returns
		// false, and files already extracted stay on disk.
		boolean success = true;
		ZipFile zipFileUtil = null;
		try {
			
			String exeFileName = null;
			
			File zipFile = new File(xparserZipFilePath + "/" + xparserZipFileName);
			zipFileUtil = new ZipFile(zipFile);
		    Enumeration<? extends ZipEntry> entries = zipFileUtil.entries(); 
		     
		      while (entries.hasMoreElements()) {  
		            ZipEntry entry = entries.nextElement();
		            if (entry.isDirectory()) {
		            	// mkdir creates a single level, so a nested directory is only made when
		            	// its parent's entry came earlier.
		            	new File(xparserZipFilePath + "/" + entry.getName()).mkdir();
		            	continue; 
		            }
		            // Only the first entry ending in ".exe", case-insensitive, is made executable
		            // below.
		            if (exeFileName == null && entry.getName().toLowerCase().endsWith(".exe"))
		            	exeFileName = entry.getName();
		            
		            try (InputStream is = zipFileUtil.getInputStream(entry);
		            		FileOutputStream fos = new FileOutputStream(
		            		xparserZipFilePath + "/" + entry.getName())) {
		            	IOUtils.copy(is, fos);
		            }
		        }
		      
		      zipFileUtil.close();
		      
		      // Unzipped files carry no execute bit, so the exe could not start on linux.
		      if (exeFileName != null)
		    	  new File(xparserZipFilePath, exeFileName).setExecutable(true);
		      
		} catch (Throwable t) {
			success = false;
			log.error("Could not unzip XParser zip file: " + t.getMessage(), t);
		} finally {
			// closeQuietly covers the failure paths; after the explicit close above it has no
			// further effect.
			IOUtils.closeQuietly(zipFileUtil);
		}
		
		return success;
	}

	///////////////////////////////////////////////////////////////////////
	// Idle State Methods
	///////////////////////////////////////////////////////////////////////
	
	public boolean checkIdleState() {
		// Returns true only when no parser thread is active and a clock started on an earlier call
		// has run past the configured seconds. An active thread clears the clock.
		boolean stop = false;
		
		if (_tg.activeCount() == 0) {
			if (dtLastCheckIdleState != null) {
				if (isIdlePeriodCompleted())
					stop = true;
			} else {
				dtLastCheckIdleState = new Date();
			}
		} else {
			log.info(">>>>> Thread is running ...");
			dtLastCheckIdleState = null;
		}
			
		return stop;
	}
	
	private boolean isIdlePeriodCompleted() {
		boolean idle = false;
		
		Date dtCurrent = new Date();
		// Integer division truncates: 299,900 ms gives 299 seconds.
		long secondsDif = (dtCurrent.getTime() - dtLastCheckIdleState.getTime()) / 1000;
		// A negative difference, from the clock moving back, clears the start, and the next
		// checkIdleState restarts it.
		if (secondsDif < 0) dtLastCheckIdleState = null;
		
		log.info("Seconds elapsed: " + secondsDif);
		
		// Strictly greater than the configured value, so exactly that many seconds is not yet
		// idle.
		if (secondsDif > SXSQSConfig.getEC2InstanceIdleSeconds())
			idle = true;
		
		return idle;
	}
	
	public boolean deleteAllQueue() {
		// Deletes every queue URL the listing returns, waits 60 seconds and lists again, repeating
		// until the list is empty. It always returns false, and start never calls it.
		List<String> queueList = getQueuesList();
		while (queueList != null && queueList.size() > 0) {
			for (String queue : queueList) {
				 _sqs.deleteQueue(new DeleteQueueRequest(queue));
				 log.info("Queue deleted:" + queue);
			}
			
			try { Thread.sleep(1000 * 60); } catch (InterruptedException ie) {}
			
			queueList = getQueuesList();
		}
		
		return false;
	}
	
	public List<String> getQueuesList() {
		// No name prefix is set, so this lists every queue these credentials see at the client's
		// endpoint; SQS returns at most 1000 URLs per call.
		ListQueuesRequest listQueueReq = new ListQueuesRequest();
		return _sqs.listQueues(listQueueReq).getQueueUrls();
	}
	
}
