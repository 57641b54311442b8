// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * 可增长的字节缓冲
 */
public class HiByteBuffer {
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	public HiByteBuffer(byte[] b) {
		append(b);
	}

	public byte[] getBytes() {
		return buf.toByteArray();
	}

	public byte[] subbyte(int off, int len) {
		return Arrays.copyOfRange(getBytes(), off, off + len);
	}

	public void clear() {
		buf.reset();
	}

	public void append(byte[] b) {
		buf.write(b, 0, b.length);
	}

	public String toString(String charset) {
		return new String(getBytes(), Charset.forName(charset));
	}
}
