// Stand-in for the hardware security module (HSM), a device the key components talk to; not part of this project.
// It computes every reply from the request with real 3DES, under the keys of stubs/hsm.keys.
package com.brinofen.hsm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密机替身：两字节长度加 ASCII 报文，应答码、错误码、数据
 */
public class HiHsmStub {
	private static final String KEY_FILE = "stubs/hsm.keys";
	// 错误码：无此密钥索引、报文无法解析、MAC 校验失败
	private static final String ERR_NO_KEY = "46";
	private static final String ERR_FORMAT = "15";
	private static final String ERR_MAC = "01";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private final ServerSocket server;

	public HiHsmStub(int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get(KEY_FILE))) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 2 && !line.startsWith("#"))
				keys.put(f[0], HEX.parseHex(f[1]));
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		HiHsmStub hsm = new HiHsmStub(Integer.parseInt(args[0]));
		System.out.println("HSM stand-in on 127.0.0.1:" + hsm.server.getLocalPort());
		hsm.serve();
	}

	/** 测试用：在空闲回环端口后台启动，返回端口 */
	public static int start() throws IOException {
		HiHsmStub hsm = new HiHsmStub(0);
		Thread t = new Thread(hsm::serve);
		t.setDaemon(true);
		t.start();
		return hsm.server.getLocalPort();
	}

	private void serve() {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> handle(s));
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** 一个连接可依次处理多个请求 */
	private void handle(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] req = new byte[in.readUnsignedShort()];
				in.readFully(req);
				byte[] rep = reply(new String(req, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
				byte[] bs = new byte[rep.length + 2];
				bs[0] = (byte) (rep.length >> 8);
				bs[1] = (byte) rep.length;
				System.arraycopy(rep, 0, bs, 2, rep.length);
				out.write(bs);
				out.flush();
			}
		} catch (EOFException e) {
			// 对方关闭连接
		} catch (IOException e) {
			System.err.println("HSM stand-in: " + e);
		}
	}

	private String reply(String req) {
		String code = req.length() < 2 ? "  " : req.substring(0, 2);
		String res = code.substring(0, 1) + (char) (code.charAt(1) + 1);
		try {
			return res + "00" + answer(code, new Fields(req.substring(2)));
		} catch (HsmError e) {
			return res + e.getMessage();
		} catch (Exception e) {
			return res + ERR_FORMAT;
		}
	}

	private String answer(String code, Fields r) throws Exception {
		switch (code) {
		case "15": { // TMK 奇校验
			byte[] bank = key(r.take(4));
			byte[] tmk = des(bank, HEX.parseHex(r.rest()), false);
			for (int i = 0; i < tmk.length; i++) {
				if (Integer.bitCount(tmk[i] & 0xFF) % 2 == 0)
					tmk[i] ^= 1;
			}
			return HEX.formatHex(des(bank, tmk, true));
		}
		case "KE": { // SEK/TEK 转加密
			r.take(1);
			byte[] sek = key(r.take(4));
			byte[] tek = key(r.take(4));
			boolean toSek = r.take(1).equals("1");
			r.take(1);
			byte[] clear = des(toSek ? tek : sek, HEX.parseHex(r.rest()), false);
			return HEX.formatHex(des(toSek ? sek : tek, clear, true)) + kcv(clear);
		}
		case "KI": { // TMK 与 SEK2 之间转加密
			r.take(1);
			byte[] sek1 = key(r.take(4));
			byte[] sek2 = key(r.take(4));
			byte[] tmk = des(sek1, r.hexKey(), false);
			boolean toSek = r.take(1).equals("1");
			r.take(1);
			byte[] clear = des(toSek ? tmk : sek2, HEX.parseHex(r.rest()), false);
			return HEX.formatHex(des(toSek ? sek2 : tmk, clear, true)) + kcv(clear);
		}
		case "PT": { // PIN 转加密
			byte[] srcKek = key(r.take(4));
			byte[] tarKek = key(r.take(4));
			byte[] srcPik = des(srcKek, r.hexKey(), false);
			byte[] tarPik = des(tarKek, r.hexKey(), false);
			String srcFmt = r.take(2);
			String tarFmt = r.take(2);
			byte[] pin = des(srcPik, HEX.parseHex(r.take(16)), false);
			if (srcFmt.equals("01"))
				xor(pin, HEX.parseHex("0000" + r.take(12)));
			if (tarFmt.equals("01"))
				xor(pin, HEX.parseHex("0000" + r.take(12)));
			return HEX.formatHex(des(tarPik, pin, true));
		}
		case "MV": { // MAC 校验
			r.take(1);
			byte[] kek = key(r.take(4));
			String rest = r.rest();
			int n = rest.length() - 28;
			byte[] mak = des(kek, HEX.parseHex(rest.substring(0, n)), false);
			String xorBlk = rest.substring(n + 12);
			byte[] b = des(mak, xorBlk.substring(0, 8).getBytes(StandardCharsets.US_ASCII), true);
			xor(b, xorBlk.substring(8).getBytes(StandardCharsets.US_ASCII));
			String mac = HEX.formatHex(des(mak, b, true)).substring(0, 8);
			if (!mac.equalsIgnoreCase(rest.substring(n, n + 8)))
				throw new HsmError(ERR_MAC);
			return "";
		}
		default:
			throw new HsmError(ERR_FORMAT);
		}
	}

	private byte[] key(String idx) {
		byte[] k = keys.get(idx);
		if (k == null)
			throw new HsmError(ERR_NO_KEY);
		return k;
	}

	/** 16 字节密钥按 K1 K2 K1，8 字节为单 DES */
	private static byte[] des(byte[] key, byte[] data, boolean enc) throws Exception {
		byte[] k = key;
		if (key.length != 24) {
			k = new byte[24];
			for (int i = 0; i < 24; i++)
				k[i] = key[(i < 16 ? i : i - 16) % key.length];
		}
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	/** 校验值：密钥加密 8 字节 0 */
	private static String kcv(byte[] key) throws Exception {
		return HEX.formatHex(des(key, new byte[8], true));
	}

	private static void xor(byte[] a, byte[] b) {
		for (int i = 0; i < a.length; i++)
			a[i] ^= b[i];
	}

	/** 按顺序取定长字段 */
	private static class Fields {
		private final String s;
		private int at;

		Fields(String s) {
			this.s = s;
		}

		String take(int n) {
			at += n;
			return s.substring(at - n, at);
		}

		String rest() {
			return s.substring(at);
		}

		/** 长度码 X、Y、Z 加其后的密钥密文 */
		byte[] hexKey() {
			int len = 16 * ("XYZ".indexOf(take(1).toUpperCase()) + 1);
			if (len == 0)
				throw new IllegalArgumentException("length code");
			return HEX.parseHex(take(len));
		}
	}

	private static class HsmError extends RuntimeException {
		HsmError(String code) {
			super(code);
		}
	}
}
