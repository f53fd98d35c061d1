package com.evretec.utils;

/**
 * Two-byte BCD length fields: 384 is sent as 03 84.
 */
public class LengthUtil {

	public static byte[] len2LLVAR(int len) {
		return new byte[] { HexUtil.ByteToBcd(len / 100 % 100), HexUtil.ByteToBcd(len % 100) };
	}

	public static int llvar2Len(byte high, byte low) {
		return bcd(high) * 100 + bcd(low);
	}

	private static int bcd(byte b) {
		return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
	}
}
