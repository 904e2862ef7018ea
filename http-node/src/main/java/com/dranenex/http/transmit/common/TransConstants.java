package com.dranenex.http.transmit.common;

/**
 * Shared names for the user-key request parameter and the transmit service and method.
 */
public class TransConstants {


	public static final String USER_KEY_PARAM_NAME = "dranenexUserKey";
	
	public static final String TRAN_SERVICE_NAME = "TransmitService";
	public static final String TRAN_METHOD_NAME = "getData";

}
