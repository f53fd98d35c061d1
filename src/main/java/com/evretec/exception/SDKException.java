package com.evretec.exception;

/**
 * Failure of an SDK call; the message is the error code.
 */
public class SDKException extends Exception {

	private final String errCode;

	public SDKException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	public String getErrCode() {
		return errCode;
	}
}
