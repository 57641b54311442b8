/*
 * Runs three POS handlers on hand-built messages with no database. The header handler splits the
 * trailing MAC off a byte body. The bitmap handler rewrites a binary bitmap as hex inside the same
 * buffer. The match handler pairs a response ETF with a request stored in HiMessagePool. Handlers
 * that need it get serverInit with one shared event before process.
 */
package com.brinofen.posc.handler;

import static org.junit.Assert.assertEquals;

import com.brinofen.engine.HiMessagePool;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import org.junit.Test;

/**
 * POS 处理器：MAC 数据、位图、请求匹配
 */
public class HiPOSHandlerTest {
	private static final ServerEvent EVENT = new ServerEvent(HiLog.getLogger("test"));

	private static HiMessageContext ctx(Object body) {
		return new HiMessageContext(new HiMessage(body), null);
	}

	@Test
	public void headerGivesMacDataWithoutTheMac() throws HiException {
		HiDealPOSHeaderHandler h = new HiDealPOSHeaderHandler();
		h.serverInit(EVENT);
		// The body has eleven bytes and the last eight are the MAC. MACDATA is therefore the first
		// three bytes in lowercase hex (1A FF 'z' gives 1aff7a), and DATALEN is 3.
		HiMessageContext ctx = ctx(new HiByteBuffer(new byte[] { 0x1A, (byte) 0xFF, 'z', 1, 2, 3, 4, 5, 6, 7, 8 }));
		h.process(ctx);
		HiMessage msg = ctx.getCurrentMsg();
		assertEquals("1aff7a", msg.getHeadItem("MACDATA"));
		assertEquals("3", msg.getHeadItem("DATALEN"));
		assertEquals("text/plain", msg.getHeadItem("ECT"));
	}

	@Test
	public void bitMapBecomesHex() throws HiException {
		HiPOSBitMapReplaceHandler h = new HiPOSBitMapReplaceHandler();
		h.serverInit(EVENT);
		// The eight bytes after 0200 must become 16 uppercase hex characters in the same buffer,
		// with the trailing xy untouched, so the buffer grows by 8 bytes.
		byte[] body = { '0', '2', '0', '0', 0x70, 0x20, 0x04, (byte) 0x80, 0x00, (byte) 0xC0, 0x10, (byte) 0xAB, 'x', 'y' };
		HiByteBuffer buf = new HiByteBuffer(body);
		h.process(ctx(buf));
		assertEquals("0200" + "7020048000C010AB" + "xy", new String(buf.getBytes()));
	}

	private static HiETF response(String msgId) {
		HiETF etf = new HiETF("ROOT");
		etf.setChildValue("MsgId", msgId);
		etf.setChildValue("CSeqNo", "000123");
		etf.setChildValue("TermId", "T0000001");
		etf.setChildValue("MercId", "M00000000000001");
		etf.setChildValue("RsvDat", "22000042000");
		return etf;
	}

	@Test
	public void responseTakesPooledRequest() throws HiException {
		HiMessagePool pool = HiMessagePool.getMessagePool(null);
		// Both keys join MsgId, CSeqNo, TermId and MercId. The 0210 key also appends 000042, which
		// appears inside RsvDat, while the 0810 key stops after MercId.
		for (String[] c : new String[][] { { "0210", "0210000123T0000001M00000000000001000042" },
				{ "0810", "0810000123T0000001M00000000000001" } }) {
			HiMessage req = new HiMessage(null);
			req.setRequestId("REQ" + c[0]);
			req.setHeadItem("STC", "STC" + c[0]);
			pool.putHeader(c[1], req);
			HiMessageContext ctx = ctx(response(c[0]));
			// The handler must carry the pooled request's request id and its STC head item over to
			// the response message.
			new HiPOSCMsgMatchHandler().process(ctx);
			assertEquals("REQ" + c[0], ctx.getCurrentMsg().getRequestId());
			assertEquals("STC" + c[0], ctx.getCurrentMsg().getHeadItem("STC"));
		}
	}

	private static String error(HiETF body) {
		try {
			new HiPOSCMsgMatchHandler().process(ctx(body));
			return "no error";
		} catch (HiException e) {
			return e.getMessage();
		}
	}

	@Test
	public void matchErrors() {
		HiETF noTerm = response("0210");
		noTerm.removeChildNode("TermId");
		// A missing TermId gives code 213307 together with the field name. A key that is not in
		// the pool gives 310009 on its own.
		assertEquals("213307:TermId", error(noTerm));
		HiETF notPooled = response("0210");
		notPooled.setChildValue("CSeqNo", "999999");
		assertEquals("310009", error(notPooled));
	}
}
