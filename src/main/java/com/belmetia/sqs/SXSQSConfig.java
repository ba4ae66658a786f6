/*
 * Serves settings read once from the classpath resource sxsqsmodule.properties, and derives folder
 * paths, file names and limits from them. A static initializer fills the shared Properties before
 * any getter runs. Most getters trim the value, so a missing required key ends in a
 * NullPointerException, while the endpoint getters return null instead. The path getters build
 * nested local folders (root, xparsers folder, bridges folder, parser id, data folder) and create
 * each level on demand; the root is picked by the configured EC2 operating system.
 */
package com.belmetia.sqs;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class SXSQSConfig {

	/**
	 * Shared by every getter and filled only by the static initializer; nothing in this class
	 * writes to it later.
	 */
	private static Properties props = new Properties();
	
	static
	{
		// Get properties file from classpath
		// A missing resource makes getResource return null. The resulting exception is caught
		// below like any other load failure.
		try (InputStream inStream = Thread.currentThread().getContextClassLoader().getResource("sxsqsmodule.properties").openStream()) {
			
			// Load properties file
			props.load(inStream);
		}
		catch(Throwable t)
		{
			// Throwing from a static initializer fails class initialization, so the first use
			// surfaces an ExceptionInInitializerError and later uses of the class fail with
			// NoClassDefFoundError.
			throw new IllegalStateException("Failed to read SX SQS System Configuration Properties");
		}
	}
	
	public static String getS3AccessKey()
	{
		return props.getProperty("amazon.s3.accessKey").trim();
	}
	public static String getS3SecretKey()
	{
		return props.getProperty("amazon.s3.secretKey").trim();
	}
	public static String getS3BucketName()
	{
		return props.getProperty("amazon.s3.bucketName").trim();
	}
	public static String getEC2OperatingSystem()
	{
		return props.getProperty("amazon.ec2.os").trim();
	}
	public static String getXParsersFolderName()
	{
		return props.getProperty("xparser.xparsers.folder.name").trim();		
	}
	public static String getBridgesFolderName()
	{
		return props.getProperty("xparser.bridges.folder.name").trim();		
	}
	public static String getXParserDataFolderName()
	{
		return props.getProperty("xparser.data.folder.name").trim();		
	}
	public static String getXParserLogFolderName()
	{
		return props.getProperty("xparser.log.folder.name").trim();		
	}	
	public static String getXParserDoneFolderName(Boolean includeDate)
	{
		String rtn = props.getProperty("xparser.done.folder.name").trim();
		// includeDate is a boxed Boolean, so null throws NullPointerException on unboxing. With a
		// folder value of "done", the result is "done/" followed by today's two-digit day,
		// abbreviated month name and four-digit year, joined by hyphens.
		if(includeDate) 
		{
			rtn = rtn + '/' + getDateAsString(new Date(), "dd-MMM-yyyy");
		}
		return rtn;
	}
	public static String getXParserErrorFolderName(Boolean includeDate)
	{
		String rtn = props.getProperty("xparser.error.folder.name").trim();
		if(includeDate) 
		{
			rtn = rtn + '/' + getDateAsString(new Date(), "dd-MMM-yyyy");
		}
		return rtn;
	}
	public static String getXParserUnitFolderName(Boolean includeDate)
	{
		String rtn = props.getProperty("xparser.unit.folder.name").trim();
		if(includeDate) 
		{
			rtn = rtn + '/' + getDateAsString(new Date(), "dd-MMM-yyyy");
		}
		return rtn;
	}	
	public static String getXParserPartFolderName(Boolean includeDate)
	{
		String rtn = props.getProperty("xparser.part.folder.name").trim();
		if(includeDate) 
		{
			rtn = rtn + '/' + getDateAsString(new Date(), "dd-MMM-yyyy");
		}
		return rtn;
	}
	public static String getXParserPathVariable()
	{
		return props.getProperty("xparser.path.variable").trim();		
	}
	public static String getDownloadTempFolderName()
	{
		return props.getProperty("xparser.download.temp.folder.name").trim();		
	}
	public static String getServiceLogFolderName()
	{
		return props.getProperty("xparser.sx-sqs-service.log.folder.name").trim();		
	}
	public static String getInstanceIdFileName()
	{
		return props.getProperty("xparser.instanceId.file.name").trim();		
	}
	/**
	 * The endpoints are optional: null when the key is absent, and the client then keeps the
	 * SDK's own endpoint.
	 */
	public static String getS3Endpoint()
	{
		return StringUtils.trimToNull(props.getProperty("amazon.s3.endpoint"));
	}
	public static String getSQSEndpoint()
	{
		return StringUtils.trimToNull(props.getProperty("amazon.sqs.endpoint"));
	}
	public static String getEC2Endpoint()
	{
		return StringUtils.trimToNull(props.getProperty("amazon.ec2.endpoint"));
	}
	public static String getInstanceIdUrl()
	{
		// Unlike the other required keys, this one falls back to a built-in metadata URL when the
		// key is absent.
		return props.getProperty("amazon.ec2.instanceIdUrl", "http://169.254.169.254/1.0/meta-data/instance-id").trim();
	}
	
	
		
	public static String getXParserFolderConstantRootValue(String operatingSystem)
	{
		String value = null;
		// An operating system other than windows or linux, compared without case, leaves the
		// result null.
		if(operatingSystem.equalsIgnoreCase("windows"))
		{
			value = props.getProperty("xparser.root.windows").trim();	
		}
		else if(operatingSystem.equalsIgnoreCase("linux"))
		{
			value = props.getProperty("xparser.root.linux").trim();	
		}
		return value;
	}
	public static String getXParserFolderConstantRoot()
	{
		return props.getProperty("xparser.folderConstant.root").trim();		
	}
	public static String getXParserFolderConstantBridgesFolderName()
	{
		return props.getProperty("xparser.folderConstant.bridgesFolderName").trim();		
	}
	public static String getXParserFolderConstantBridgeId()
	{
		return props.getProperty("xparser.folderConstant.bridgeId").trim();		
	}
	public static String getXParserFolderConstantDataFolderName()
	{
		return props.getProperty("xparser.folderConstant.dataFolderName").trim();		
	}
	public static String getXParserFolderConstantPath()
	{
		return props.getProperty("xparser.folderConstant.path").trim();		
	}
	public static String getXParserFolderConstantPathValue()
	{
		// Joins three configured values with "/": root "r", bridges folder "b" and bridge id "7"
		// give "r/b/7".
		return getXParserFolderConstantRoot() + "/" + getXParserFolderConstantBridgesFolderName() + "/" + getXParserFolderConstantBridgeId();		
	}
	public static String getXParserFolderConstantDataPath()
	{
		return props.getProperty("xparser.folderConstant.data.path").trim();		
	}
	public static String getXParserFolderConstantDataPathValue()
	{
		return getXParserFolderConstantPathValue() + "/" + getXParserFolderConstantDataFolderName();		
	}
	
	
	
	public static String getRootPath()
	{
		String path = null;
		// The configured OS is read once per branch, and a value matching neither name returns
		// null.
		if(getEC2OperatingSystem().equalsIgnoreCase("windows")) {
			path = getXParserFolderConstantRootValue("windows");		
		}
		else if(getEC2OperatingSystem().equalsIgnoreCase("linux")) {
			path = getXParserFolderConstantRootValue("linux");		
		}
		return path;
	}	
	public static String getXParsersPath()
	{
		String path = getRootPath() + "/" + getXParsersFolderName() + "/" + getBridgesFolderName();
		File dir = new File(path);
		// mkdirs creates the whole chain, because the root and xparsers folders may not exist yet.
		if (!dir.exists())
			dir.mkdirs();
		return path;
	}
	public static String getXParserPath(long xparserId)
	{
		String path = getXParsersPath() + "/" + xparserId;
		File dir = new File(path);
		// A plain mkdir is enough here because getXParsersPath has just created the parent.
		if (!dir.exists())
			dir.mkdir();
		return path;
	}
	public static String getXParserDataPath(long xparserId)
	{
		String path = getXParserPath(xparserId) + "/" +  getXParserDataFolderName();
		File dir = new File(path);
		// The parser folder exists after getXParserPath, so only the last level needs creating.
		if (!dir.exists())
			dir.mkdir();
		return path;
	}
	
	
	public static String getXParserZipFileName(long xparserId)
	{
		// Replaces every "<xparserId>" in the template before trimming; template
		// "x-<xparserId>.zip" with id 42 gives "x-42.zip".
		return props.getProperty("xparser.zip.file.name")
				.replace("<xparserId>", xparserId + "")
				.trim();
	}	
	
	public static String getXParserThreadName(long xparserId)
	{
		return props.getProperty("xparser.thread.name")
				.replace("<xparserId>", xparserId + "")
				.trim();
	}	
	
	public static long getEC2InstanceIdleSeconds() 
	{
		// Defaults to 7200 seconds, two hours, when the key is absent; a non-numeric value throws
		// NumberFormatException.
		return Long.parseLong(props.getProperty("xparser.ec2Instance.terminateAfterIdleSecs","7200").trim());
	}
	
	public static String getXParserPathData(Long xparserId) {
		// Builds the same path as getXParserDataPath, but the boxed Long means a null id throws
		// NullPointerException on unboxing.
		String path = getXParserPath(xparserId) + "/" + getXParserDataFolderName();
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdir();
		return path;
	}
	
	public static String getDateAsString(Date date, String format)
	{
		// A new formatter per call means none is shared between threads. It uses the default
		// locale and time zone, so month names and the day boundary follow the host.
		SimpleDateFormat dateformatter = new SimpleDateFormat(format);
		return dateformatter.format(date);
	}
}
