package com.evretec.utils;

public class HexUtil {

	/**
	 * Two decimal digits as one BCD byte: 34 gives 0x34.
	 */
	public static byte ByteToBcd(int value) {
		return (byte) (((value / 10 % 10) << 4) | (value % 10));
	}
}
