package com.belmetia.sqs.messages;

import com.belmetia.sqs.MessageTypes;

import java.io.Serializable;

/**
 * Base of queued messages, sent as the XML that XMLEncoder writes. messageType stays null until a
 * subclass sets it.
 */
public abstract class SQSMessage implements Serializable{

	private static final long serialVersionUID = 1L;
	private MessageTypes messageType = null;
	private String ec2InstanceId;
	
	public void setMessageType(MessageTypes messageType) {
		this.messageType = messageType;
	}
	public MessageTypes getMessageType() {
		return messageType;
	}
	public void setEc2InstanceId(String ec2InstanceId) {
		this.ec2InstanceId = ec2InstanceId;
	}
	public String getEc2InstanceId() {
		return ec2InstanceId;
	}
}
