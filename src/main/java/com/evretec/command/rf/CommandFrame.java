/*
 * Holds a frame's type, subtype and payload with plain accessors; setPayload keeps the given array
 * itself, so later changes to that array show through getPayload.
 */
package com.evretec.command.rf;

/**
 * 公共头数据
 *
 */
public class CommandFrame {
	
	private byte type;
	private byte subtype;
	private byte[] payload;
	
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public byte getSubtype() {
		return subtype;
	}
	public void setSubtype(byte subtype) {
		this.subtype = subtype;
	}
	public byte[] getPayload() {
		return payload;
	}
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	
}
