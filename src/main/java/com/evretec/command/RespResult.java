package com.evretec.command;

/**
 * One K21 reply: the two-character response code ("00" = success) and the data after it, null
 * when the reply carries none.
 */
public class RespResult {

	private String respCode;

	private byte[] params;

	public String getRespCode() {
		return respCode;
	}

	public void setRespCode(String respCode) {
		this.respCode = respCode;
	}

	public byte[] getParams() {
		return params;
	}

	public void setParams(byte[] params) {
		this.params = params;
	}
}
