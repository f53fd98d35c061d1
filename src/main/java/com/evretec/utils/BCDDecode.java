package com.evretec.utils;

public class BCDDecode {

	/**
	 * A string of decimal digits packed two to a byte: "0384" gives 03 84. An odd count is padded
	 * with a leading 0.
	 */
	public static byte[] str2Bcd(String digits) {
		if (digits.length() % 2 != 0) {
			digits = "0" + digits;
		}
		byte[] out = new byte[digits.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(digits.charAt(2 * i), 16);
			int low = Character.digit(digits.charAt(2 * i + 1), 16);
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
