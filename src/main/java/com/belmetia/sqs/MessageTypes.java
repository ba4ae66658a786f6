/*
 * Declares the two message kinds, Init and ParseRequest, as enum constants.
 */
package com.belmetia.sqs;

public enum MessageTypes {
	Init, ParseRequest
}
