// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.common.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 十六进制串转字节
 */
public class HiByteUtil {
	public static byte[] hexToByteArray(String hex) {
		try {
			return Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
