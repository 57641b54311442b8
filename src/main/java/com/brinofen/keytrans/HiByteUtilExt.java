/*
 * Static, stateless helpers that turn bytes into uppercase hex or text, and turn an int into a
 * two-byte big-endian length.
 */
package com.brinofen.keytrans;

import java.io.UnsupportedEncodingException;
import java.util.HexFormat;

/**
 * 字节工具：十六进制与字符串转换
 */
public class HiByteUtilExt {
	/** 大写十六进制串 */
	public static String toHex(byte[] b, int off, int len) {
		return HexFormat.of().withUpperCase().formatHex(b, off, off + len);
	}

	public static String byteArrayToHex(byte[] b) {
		return toHex(b, 0, b.length);
	}

	public static String byte2String(byte[] b, int off, int len) {
		return new String(b, off, len);
	}

	public static String byte2String(byte[] b, int off, int len, String charset)
			throws UnsupportedEncodingException {
		return new String(b, off, len, charset);
	}

	/** 两字节长度，高位在前 */
	public static byte[] shortToByteArray(int n) {
		// Only the low 16 bits of n are kept: 300 gives 0x01 0x2C, and 70000 wraps to 0x11 0x70.
		return new byte[] { (byte) (n >> 8), (byte) n };
	}
}
