package com.evretec.config;

/**
 * Holds a single compile-time protocol identifier constant, set to 1.
 */
public class ProtocolConstants {
	
	public static final int PROTOCOL_VERSION = 0x0001; //协议标识
	
}
