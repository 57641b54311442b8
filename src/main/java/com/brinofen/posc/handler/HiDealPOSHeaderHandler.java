/*
 * Builds the MAC input header items for a POS message. process reads the body bytes and drops the
 * trailing MAC with getMACData. It stores the rest hex-encoded as MACDATA with their byte count as
 * DATALEN, then sets ECT to text/plain. serverInit must run before process, because process uses
 * the logger that serverInit assigns.
 */
package com.brinofen.posc.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.codec.binary.Hex;

public class HiDealPOSHeaderHandler implements IHandler, IServerInitListener {
	private Logger _serverLog = null;

	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		HiByteBuffer hbb = (HiByteBuffer) msg.getBody();
		byte[] data = getMACData(hbb.getBytes());
		// Hex.encodeHex emits two lowercase hex characters per byte.
		String macData = new String(Hex.encodeHex(data));
		msg.setHeadItem("MACDATA", macData);
		// DATALEN counts MAC data bytes, not hex characters: an 11-byte body gives a 6-character
		// MACDATA and DATALEN "3".
		msg.setHeadItem("DATALEN", String.valueOf(data.length));
		if (_serverLog.isDebugEnabled()) {
			_serverLog.debug("MACDATA:[" + macData + "]");
			_serverLog.debug("DATALEN:[" + data.length + "]");
		}
		msg.setHeadItem("ECT", "text/plain");
	}

	// Drops the trailing 8-byte MAC and caps the result at 512 bytes
	private byte[] getMACData(byte[] d8583) {
		int len = d8583.length - 8;
		// A 600-byte body leaves 592 bytes, which the cap cuts to 512.
		len = len <= 512 ? len : 512;
		// A body shorter than 8 bytes makes len negative, and this allocation throws
		// NegativeArraySizeException.
		byte[] ret = new byte[len];
		System.arraycopy(d8583, 0, ret, 0, len);
		return ret;
	}

	public void serverInit(ServerEvent event) throws HiException {
		_serverLog = event.getLog();
	}
}
