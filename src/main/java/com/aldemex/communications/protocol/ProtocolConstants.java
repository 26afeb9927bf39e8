/*
 * Holds the protocol's constants: layer codes, header names, plain-text separators, a request
 * timeout in seconds and the two connection-mode characters. The config and control layers share
 * the code "C", which processResponse handles together with "S".
 */
package com.aldemex.communications.protocol;

public class ProtocolConstants {
//Constants related to the control fields or flags of the Protocol Manager
	
	public static final String __PROTOCOL_VERSION_NUMBER = "1.1@A";
	
	//Configuration Layer
	public static final String __LAYER_CONFIG  ="C";
	
	//Signaling Layer
	public static final String __LAYER_SIGNAL  ="S";
	
	//Data Layer
	public static final String __LAYER_DATA  ="D";
	
	//Control Layer
	public static final String __LAYER_CONTROL  ="C";	
	
	public static final String __DEFAULT_PROTOCOL_NAME = "plain";
	public static final String __DEFAULT_ENCODING = "plain";	
	
	//Header variables
	public static final String __HEADER_PROTOCOL = "WB_PROT";
	/**
	 * ConnectionManager reads this header and routes a reply by its first character.
	 */
	public static final String __HEADER_LAYER = "WB_LAYER";
	public static final String __HEADER_ENCODING = "WB_ENC";
	public static final String __HEADER_CRC = "WB_CRC";
	public static final String __HEADER_VERSION_ID = "WB_VER";
	public static final String __HEADER_CODE ="WB_CODE";
	public static final String __HEADER_SECURITY_TOKEN = "WB_SC";
	public static final String __HEADER_APP = "WB_APP";
	
	//Protocol separators
	public static final String __PROT_PLAIN_SEP_L1 = ">";
	public static final String __PROT_PLAIN_SEP_L2 = "|";
	public static final String __PROT_PLAIN_SEP_L3 = "_";
	public static final int __MAX_REQUEST_TIMEOUT_SECONDS = 15;
	
	//Connection modes
	public static final char __CONN_MODE_ASYNC = 'A';
	/**
	 * sendMessages takes the asynchronous path when the mode is 'A' and the synchronous path for
	 * any other value.
	 */
	public static final char __CONN_MODE_SYNC = 'S';	
}
