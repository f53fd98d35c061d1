package com.evretec.utils;

public class ByteUtil {

	/**
	 * True for a null or empty array, or one whose bytes are all zero.
	 */
	public static boolean isNullOrZero(byte[] data) {
		if (data == null) {
			return true;
		}
		for (byte b : data) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	public static byte[] append(byte[] first, byte[] second) {
		byte[] out = new byte[first.length + second.length];
		System.arraycopy(first, 0, out, 0, first.length);
		System.arraycopy(second, 0, out, first.length, second.length);
		return out;
	}
}
