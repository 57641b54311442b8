package com.brinofen.keytrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hsm.HiHsmStub;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.posc.handler.HiDealPOSHeaderHandler;
import com.brinofen.util.HiByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 加密机作业：期望值由 openssl des-ede-ecb 另行算出
 * S001=0123456789ABCDEFFEDCBA9876543210 S002=FEDCBA98765432100123456789ABCDEF T001=00112233445566778899AABBCCDDEEFF
 */
public class HiKeyTransTest {
	/**
	 * The HSM port as text. startHsm sets it before any test runs, and args and relay read it.
	 */
	private static String port;

	@BeforeClass
	public static void startHsm() throws Exception {
		// start binds a free loopback port and serves on a daemon thread, so nothing has to stop
		// it when the tests finish.
		port = String.valueOf(HiHsmStub.start());
	}

	private static HiATLParam args(String... nameValues) {
		HiATLParam args = new HiATLParam();
		args.put("ip", "127.0.0.1");
		args.put("port", port);
		// Pairs are read as name then value, so the count must be even. Because the map is filled
		// in order, a later "port" pair replaces the default.
		for (int i = 0; i < nameValues.length; i += 2)
			args.put(nameValues[i], nameValues[i + 1]);
		return args;
	}

	/** 回环中转：请求转给加密机，应答逐字节送回；close 时收到连接即关闭 */
	private static String relay(boolean close) throws IOException {
		// Port 0 lets the system pick a free port. The backlog is 1 because each relay serves a
		// single client.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// The HSM connection is opened right after accept. Try-with-resources closes all three
			// sockets when the body ends, so with close set the client sees end of stream and gets
			// no reply.
			try (ServerSocket s = ss; Socket c = s.accept(); Socket h = new Socket("127.0.0.1", Integer.parseInt(port))) {
				if (close)
					return;
				// Requests are copied on a second thread so that both directions run at once.
				// shutdownOutput then passes the client's end of stream on to the HSM, whose
				// handle loop stops on EOF.
				new Thread(() -> {
					try {
						c.getInputStream().transferTo(h.getOutputStream());
						h.shutdownOutput();
					} catch (IOException e) {
					}
				}).start();
				InputStream in = h.getInputStream();
				OutputStream out = c.getOutputStream();
				// Each reply byte is written and flushed on its own, with a 2 ms pause in between.
				// The component therefore receives the length and the body spread over many small
				// reads.
				for (int b; (b = in.read()) >= 0; Thread.sleep(2)) {
					out.write(b);
					out.flush();
				}
			} catch (Exception e) {
			}
		});
		// The thread is a daemon, so a relay still blocked in accept or read does not keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
		// The socket is already bound, so a client can connect before the thread reaches accept.
		return String.valueOf(ss.getLocalPort());
	}

	private static HiMessageContext ctx(HiDataBaseUtil db) {
		// Each context starts with an empty ROOT ETF body, and the components add their result
		// nodes under it.
		return new HiMessageContext(new HiMessage(new HiETF("ROOT")), db);
	}

	@Test
	public void tmkParity() throws HiException {
		// TMK 1111111111111111 2222222222222222 -> 1010101010101010 2323232323232323
		String res = new HiAddTmkParity().addTmkParity(new String[] { "127.0.0.1", port, "S001",
				"9B3A7B883A100F73B4ABA2BB791C50E7" }, HiLog.getLogger("test"));
		// The whole return value is compared as one string: the fixed prefix, then the adjusted
		// TMK ciphertext under S001.
		assertEquals("1600" + "33B64D8FE324B6AC555B255D0B2C5EDA", res);
	}

	/** TMK 33333333333333334444444444444444 from under S001 to under T001 */
	private static void sekTekSwitchTmk(String p) throws HiException {
		HiMessageContext ctx = ctx(null);
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		// SEK2TEK is created beforehand with a stale value. The expected text requires that value
		// to be replaced, and RES_COD, ERR_COD and CSC_VALUE to be added in the same node.
		etf.appendNode("SEK2TEK").setChildValue("RES_TMK_ENCDATA", "OLD");
		new HiSekTekSwitchTMK().SEKTEKSwitchTMK(args("port", p, "sekEncIdx", "S001", "tekEncIdx", "T001", "switchFlg", "0",
				"tmlEncLen", "Y", "tmlEncData", "5ADC39F46164960E17B9F1B1A1B2D33C"), ctx);
		assertEquals("ROOT[SEK2TEK[RES_COD=KF, ERR_COD=00, RES_TMK_ENCDATA=889E2933428E0EF3F147D4143574D000, "
				+ "CSC_VALUE=E18DE25ECBCF1591]]", etf.toString());
	}

	@Test
	public void sekTekSwitchTmk() throws Exception {
		// The same case runs directly and then through a byte-by-byte relay. Both runs must give
		// identical ETF text.
		sekTekSwitchTmk(port);
		// 应答分段到达
		sekTekSwitchTmk(relay(false));
	}

	@Test
	public void peerClosesBeforeReply() throws Exception {
		try {
			// relay(true) closes the accepted socket without reading it, so the component meets
			// end of stream where it expects the reply.
			sekTekSwitchTmk(relay(true));
			fail();
		} catch (HiException e) {
			// The message is passed as the assertion text, so a failure shows what was actually
			// thrown.
			assertTrue(e.getMessage(), e.getMessage().endsWith("IO_ERROR"));
		}
	}

	/** TMK 5555555555555555AAAAAAAAAAAAAAAA under S001; PIK 0F..F0.. and MAK 1C1C1C1C1C1C1C1C from under TMK to under S002 */
	private static void sekTmkSwitchPmk(String p) throws HiException {
		HiMessageContext ctx = ctx(null);
		// A length code of Y marks a 32-hex-digit key and X marks a 16-digit key. This matches the
		// tmkEncData, pinKeyData and makKeyData given here.
		new HiSekTmkSwitchPMK().SEKTMKSwitchPMK(args("port", p, "sek1EncIdx", "S001", "sek2EncIdx", "S002", "tmkEncLen", "Y",
				"tmkEncData", "00396833D152DA8E415D1761980B0311", "switchFlg", "1", "pinKeyLen", "Y",
				"pinKeyData", "1E35DC034DDB79201F2971E4F91F5CA4", "makKeyLen", "X", "makKeyData",
				"DA9880D641ECC716"), ctx);
		HiETF etf = ctx.getCurrentMsg().getETFBody();
		// One call yields two result nodes, PIK_SEK2TEK and then MAK_SEK2TEK, and each has its own
		// check value in CSC_COD.
		assertEquals("ROOT[PIK_SEK2TEK[RES_COD=KF, ERR_COD=00, RES_TMK_ENCDATA=875555020E4D37645BDF84F33AACCF61, "
				+ "CSC_COD=9C6094F9416A11E5], MAK_SEK2TEK[RES_COD=KF, ERR_COD=00, RES_TMK_ENCDATA=0DFAB0D6AEB60D9D, "
				+ "CSC_COD=77800CBA1E6054A5]]", etf.toString());
	}

	@Test
	public void sekTmkSwitchPmk() throws Exception {
		sekTmkSwitchPmk(port);
		// 两个应答都分段到达
		sekTmkSwitchPmk(relay(false));
	}

	@Test
	public void hsmErrorCodeThrows() {
		try {
			new HiSekTekSwitchTMK().SEKTEKSwitchTMK(args("sekEncIdx", "S009", "tekEncIdx", "T001", "switchFlg", "1",
					"tmlEncLen", "Y", "tmlEncData", "5ADC39F46164960E17B9F1B1A1B2D33C"), ctx(null));
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Error_Code:46"));
		}
	}

	/** 报文体：21 字节数据（0x00..0x14）加 8 字节 MAC */
	private static String macChk(String mac) throws HiException {
		byte[] body = new byte[29];
		for (int i = 0; i < 21; i++)
			body[i] = (byte) i;
		// The eight MAC characters are ASCII hex, so getBytes yields exactly 8 bytes, and they
		// fill offsets 21 to 28.
		System.arraycopy(mac.getBytes(), 0, body, 21, 8);
		HiMessage pos = new HiMessage(new HiByteBuffer(body));
		HiDealPOSHeaderHandler h = new HiDealPOSHeaderHandler();
		h.serverInit(new ServerEvent(HiLog.getLogger("test")));
		// The header handler sets DATALEN and MACDATA on pos from the body minus its trailing 8
		// bytes. Here DATALEN is 21, which %04d turns into 0021.
		h.process(new HiMessageContext(pos, null));
		// MAK 1C1C1C1C1C1C1C1C under S001
		HiMessageContext ctx = ctx(null);
		assertEquals(0, new HiMacChk().macChk(args("macAlg", "1", "sekInx", "S001", "macEncData", "0988B74AD3BE6469",
				"waitChkMac", mac, "dataLen", String.format("%04d", Integer.valueOf(pos.getHeadItem("DATALEN"))),
				"data", pos.getHeadItem("MACDATA")), ctx));
		// macChk reports success as 0, and this string lets the caller also check the MACCHK node
		// that it wrote.
		return ctx.getCurrentMsg().getETFBody().toString();
	}

	@Test
	public void macCheck() throws HiException {
		assertEquals("ROOT[MACCHK[RES_COD=, ERR_COD=00]]", macChk("0448D864"));
		try {
			macChk("0448D865");
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Error_Code:01"));
		}
	}

	@Test
	public void pinBlockSwitch() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after this setup connection
		// closes, so the component's own connection still sees the inserted rows.
		String url = "jdbc:h2:mem:pin;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			// source PIK 13131313131313134646464646464646 under S001, target PIK 2A2A..5B5B.. under S002
			st.execute("INSERT INTO POSTKEK VALUES('K01', '2ADB94D065A39091058AAFCE50FDFC69')");
			st.execute("INSERT INTO POSTCRPK VALUES('CUP', '002', '9C16E54B821879EE5484A3A2729C72F6')");
		}
		// Unlike the other cases, which pass null, this context carries a database on the same
		// URL, because PinBlkSwitch reads the key rows inserted above.
		HiMessageContext ctx = ctx(new HiDataBaseUtil(url));
		// PIN 123456, account 400000123456 -> 622200012345
		new HiPinBlkSwitch().PinBlkSwitch(args("KEYIDX", "K01", "SrcApp", "POS", "TarApp", "CUP", "SEKIDX2", "S001",
				"SPbkTyp", "01", "TPbkTyp", "01", "PinBlk", "0FC271D31071FA9F", "SrcAct", "400000123456",
				"TarAct", "622200012345"), ctx);
		assertEquals("92CB660FBE69649E", ctx.getCurrentMsg().getETFBody().getChildValue("NEW_KEYBLK"));
	}
}
