/*
 * Pairs an incoming POS response with the request still waiting for it. The handler reads five
 * fields from the ETF body and throws HiException 213307 naming the first one that is absent. It
 * then joins the values into a lookup key and fetches the request header from the HiMessagePool.
 * If nothing is found it throws 310009. Otherwise it copies the request id and the STC head item
 * onto the response.
 */
package com.brinofen.posc.handler;

import com.brinofen.engine.HiMessagePool;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

public class HiPOSCMsgMatchHandler implements IHandler {
	private static final String SIGN_MSG_ID = "0810";

	public void process(HiMessageContext messContext) throws HiException {
		HiMessage mess = messContext.getCurrentMsg();
		HiETF etf = (HiETF) mess.getBody();
		// Only absence is rejected here; an empty value passes and goes into the key as an empty
		// string.
		String msgType = etf.getChildValue("MsgId");
		if (msgType == null)
			throw new HiException("213307", "MsgId");

		String cSeqNo = etf.getChildValue("CSeqNo");
		if (cSeqNo == null) {
			throw new HiException("213307", "CSeqNo");
		}

		String termId = etf.getChildValue("TermId");
		if (termId == null) {
			throw new HiException("213307", "TermId");
		}

		String mercId = etf.getChildValue("MercId");
		if (mercId == null) {
			throw new HiException("213307", "MercId");
		}

		String rsvDat = etf.getChildValue("RsvDat");
		if (rsvDat == null) {
			throw new HiException("213307", "RsvDat");
		}

		// Sign-on responses carry no batch number
		String batNo = "";
		if (!SIGN_MSG_ID.equals(msgType)) {
			// The batch number is characters 2 through 7 of RsvDat, so "01123456..." gives
			// "123456". An RsvDat shorter than 8 characters throws
			// StringIndexOutOfBoundsException.
			batNo = rsvDat.substring(2, 8);
			if (batNo == null) {
				throw new HiException("213307", "BatNo");
			}
		}

		Logger log = HiLog.getLogger("testRestore.trc");
		if (log.isDebugEnabled()) {
			log.debug("==================================================");
			log.debug(msgType + "|" + cSeqNo + "|" + termId + "|" + mercId + "|" + batNo);

			log.debug("==================================================");
		}

		// Look up the pending request by its composite key
		HiMessagePool mp = HiMessagePool.getMessagePool(messContext);
		// The parts are joined with no separator. For 0810 the empty batNo leaves the key ending
		// at MercId.
		HiMessage reqMsg = (HiMessage) mp.getHeader(msgType + cSeqNo + termId + mercId + batNo);
		if (reqMsg == null)
			throw new HiException("310009");
		// The response takes over the request id of the pending request it matched.
		mess.setRequestId(reqMsg.getRequestId());

		mess.setHeadItem("STC", reqMsg.getHeadItem("STC"));
	}
}
