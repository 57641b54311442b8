// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/**
 * 码制转换
 */
public class HiConvHelper {
	/** 字节转为其大写十六进制字符 */
	public static byte[] bcd2Ascii(byte[] b) {
		return Hex.encodeHexString(b, false).getBytes(StandardCharsets.US_ASCII);
	}

	public static String ascii2Str(byte[] b) {
		return new String(b, StandardCharsets.US_ASCII);
	}
}
