/*
 * Carries one parse job: the target EC2 instance, parser and bridge ids, the S3 file URL, the
 * executable name and S3 credentials.
 */
package com.belmetia.sqs.messages;

import com.belmetia.sqs.MessageTypes;

public class SQSMessageParseRequest extends SQSMessage {

	private static final long serialVersionUID = -1448379229028498925L;
	private long xparserId;
	private long bridgeId;
	private String s3FileUrl;
	private String exeName;
	private String s3AccessKey;
	private String s3SecretKey;
	
	/**
	 * The public no-argument constructor and the matching getter/setter pairs let the object be
	 * written and rebuilt as a JavaBean; on this path messageType is set only through the
	 * inherited setter.
	 */
	public SQSMessageParseRequest()
	{		
	}

	public SQSMessageParseRequest(String ec2InstanceId, 
			long xparserId, 
			long bridgeId,
			String s3FileUrl, 
			String exeName,
			String s3AccessKey,
			String s3SecretKey)
	{
		// Only this constructor tags the message as ParseRequest.
		super.setMessageType(MessageTypes.ParseRequest);
		super.setEc2InstanceId(ec2InstanceId);
		this.xparserId = xparserId;
		this.bridgeId = bridgeId;
		this.s3FileUrl = s3FileUrl;
		this.exeName = exeName;
		this.s3AccessKey = s3AccessKey;
		this.s3SecretKey = s3SecretKey;		
	}
	
	public void setS3FileUrl(String s3FileUrl) {
		this.s3FileUrl = s3FileUrl;
	}

	public String getS3FileUrl() {
		return s3FileUrl;
	}

	public void setXparserId(long xparserId) {
		this.xparserId = xparserId;
	}

	public long getXparserId() {
		return xparserId;
	}

	public void setExeName(String exeName) {
		this.exeName = exeName;
	}

	public String getExeName() {
		return exeName;
	}

	public void setS3AccessKey(String s3AccessKey) {
		this.s3AccessKey = s3AccessKey;
	}

	public String getS3AccessKey() {
		return s3AccessKey;
	}

	public void setS3SecretKey(String s3SecretKey) {
		this.s3SecretKey = s3SecretKey;
	}

	public String getS3SecretKey() {
		return s3SecretKey;
	}

	public void setBridgeId(long bridgeId) {
		this.bridgeId = bridgeId;
	}

	public long getBridgeId() {
		return bridgeId;
	}

}
