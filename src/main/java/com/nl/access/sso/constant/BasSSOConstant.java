/*
 * Holds the element names, type codes, result code and charset that both clients use to build
 * requests and read replies.
 */
package com.nl.access.sso.constant;

public class BasSSOConstant {

	public static final String REQUEST = "reuqest";

	public static final String TYPE = "type";

	public static final String REQUEST_TARGET = "requestTarget";

	public static final String TOKEN = "token";

	public static final String RESULT_CODE = "resultCode";

	public static final String RESULT_DESC = "resultDesc";

	/**
	 * Used for the XML declaration, the Content-Type header, the Content-Length byte count and
	 * decoding the reply.
	 */
	public static final String SYSENCODE = "utf-8";

	public static final String REQUEST_TARGET_IP = "requestTargetIP";

	public static final String REQUEST_TARGET_DOMAIN = "requestTargetDomain";

	/**
	 * Type codes written into the type element: "0" asks for generation and "1" for validation.
	 */
	public static final String GENERATE_TYPE = "0";

	public static final String VALIDATE_TYPE = "1";

	/**
	 * Compared with resultCode only by GenerateTokenClient.
	 */
	public static final String SUCCESS = "0";
}
