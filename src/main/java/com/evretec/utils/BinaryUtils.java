package com.evretec.utils;

public class BinaryUtils {

	/**
	 * Eight '0'/'1' characters a byte, high bit first.
	 */
	public static String bytes2BinaryStr(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 8);
		for (byte b : data) {
			for (int bit = 7; bit >= 0; bit--) {
				sb.append(((b >> bit) & 1) == 1 ? '1' : '0');
			}
		}
		return sb.toString();
	}

	/**
	 * A string of '0'/'1' back to bytes, eight characters a byte, high bit first.
	 */
	public static byte[] byte2String(String bits) {
		byte[] out = new byte[bits.length() / 8];
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		}
		return out;
	}
}
