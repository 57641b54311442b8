/*
 * Rewrites a POS message body in place. It keeps the leading message id bytes and everything from
 * offset 12 on, but replaces the bitmap bytes between them with their uppercase hex text, so each
 * bitmap byte becomes two ASCII characters. serverInit must run before process, because process
 * uses the logger that serverInit assigns.
 */
package com.brinofen.posc.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.keytrans.HiByteUtilExt;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

public class HiPOSBitMapReplaceHandler implements IHandler, IServerInitListener {
	private Logger log = null;

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		byte[] bodyBytes = buf.getBytes();
		byte[] msgIdMap = buf.subbyte(0, 4);
		byte[] bitMap = buf.subbyte(4, 8);

		// A body shorter than 12 bytes makes len negative, and the allocation below throws.
		int len = buf.getBytes().length - 12;
		byte[] fieldBytes = new byte[len];
		System.arraycopy(bodyBytes, 12, fieldBytes, 0, len);

		// Expand the binary bitmap into uppercase hex characters
		StringBuffer sb = new StringBuffer(100);
		// The high nibble is written before the low one, so 0x7A becomes "7A".
		for (int i = 0; i < bitMap.length; i++) {
			sb.append(bin2char((bitMap[i] & 0xF0) >> 4));
			sb.append(bin2char(bitMap[i] & 0xF));
		}

		// All three pieces are extracted before clear, because the same buffer is emptied and
		// rebuilt as the output.
		buf.clear();
		buf.append(msgIdMap);
		buf.append(sb.toString().getBytes());
		buf.append(fieldBytes);

		if (this.log.isDebugEnabled())
			this.log.debug(HiByteUtilExt.byteArrayToHex(buf.getBytes()));
	}

	private static char bin2char(int bin) {
		// Maps a nibble from 0 to 15 onto '0'-'9' or 'A'-'F', so 12 gives 'C'.
		return (char) (bin < 10 ? bin + '0' : bin - 10 + 'A');
	}

	public void serverInit(ServerEvent event) throws HiException {
		this.log = event.getLog();
	}
}
