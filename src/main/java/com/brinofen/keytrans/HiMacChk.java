/*
 * Asks the key platform to verify a MAC. macChk reads ip and port from the arguments, builds an
 * "MV" request with getMacData and sends it on a new socket with the inherited length-prefixed
 * sendMsg. It then hands the reply to recvMsg, which rejects a non-"00" response code and
 * otherwise records the result under a MACCHK node of the current message's ETF body.
 */
package com.brinofen.keytrans;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.common.util.HiByteUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * <pre>
 * <p>description: POSP 接入密钥的生成</p>
 * </pre>
 */
public class HiMacChk extends HiPospKeySwitch {
	public int macChk(HiATLParam args, HiMessageContext ctx)
			throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		String ip = HiArgUtils.getStringNotNull(args, "ip");
		int port = Integer.valueOf(HiArgUtils.getStringNotNull(args, "port"));
		String sendData = getMacData(args);
		System.out.println(sendData);
		Socket clientSocket = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			clientSocket = new Socket(ip, port);
			is = clientSocket.getInputStream();
			os = clientSocket.getOutputStream();
			sendMsg(os, sendData, log);
			recvMsg(is, msg, log);
		} catch (UnknownHostException e) {
			log.error("You Send a error IP Or Port");
			throw new HiException("", "IP_ERROR", e);
		} catch (IOException e) {
			log.error("Socket IO Error");
			throw new HiException("", "IO_ERROR", e);
		} finally {
			streamClose(is, os, log);
		}
		// Success is reported only by returning SUCC_FLG; every failure path throws HiException
		// instead.
		return SUCC_FLG;
	}

	/**
	 * Request layout: MV, then macAlg, sekInx, macEncData, waitChkMac and dataLen, then the
	 * converted XOR block.
	 */
	private static String getMacData(HiATLParam args) throws HiException {
		// 获取输入参数
		String macAlg = HiArgUtils.getStringNotNull(args, "macAlg");
		String sekInx = HiArgUtils.getStringNotNull(args, "sekInx");
		String macEncData = HiArgUtils.getStringNotNull(args, "macEncData");
		String waitChkMac = HiArgUtils.getStringNotNull(args, "waitChkMac");
		String dataLen = HiArgUtils.getStringNotNull(args, "dataLen");
		String data = HiArgUtils.getStringNotNull(args, "data");

		byte[] inbuf = HiByteUtil.hexToByteArray(data);
		byte[] buf = new byte[8];
		int len = Integer.valueOf(dataLen);
		// dataLen counts bytes of the hex-decoded data, and the block count is len / 8 + 1. For
		// dataLen 10 this gives 2 blocks, the second XORing bytes 8-9 and zero for the rest. For
		// dataLen 16 it gives 3, and the last block is all zero, so it changes nothing.
		int l = len / 8 + 1;
		for (int i = 0; i < l; i++) {
			for (int k = 0; k < 8; k++) {
				System.out.println("" + i + "" + k);
				// Positions at or past dataLen contribute zero, which pads the final block. A
				// dataLen larger than the decoded data indexes past the end of inbuf.
				buf[k] = (byte) (buf[k] ^ (i * 8 + k < len ? inbuf[i * 8 + k] : 0));
			}
		}
		System.out.println(HiConvHelper.ascii2Str(HiConvHelper
				.bcd2Ascii(buf)));
		HiByteBuffer hbb = new HiByteBuffer("".getBytes());
		hbb.append(HiConvHelper.bcd2Ascii(buf));
		System.out.println();
		StringBuffer sbff = new StringBuffer("");

		// Decoding with ISO-8859-1 maps each byte to one char, so the char-to-byte cast in sendMsg
		// restores the same byte values.
		sbff.append("MV").append(macAlg)
				.append(sekInx).append(macEncData).append(waitChkMac).append(
						dataLen).append(hbb.toString("ISO-8859-1"));
		return sbff.toString();
	}

	public void recvMsg(InputStream is, HiMessage msg, Logger log)
			throws IOException, HiException {
		byte[] bs = new byte[1024];

		int len = readMsg(is, bs);//接收

		System.out.println("" + HiByteUtilExt.toHex(bs, 0, len) + "]");
		byte[] recvBs = new byte[len];
		System.arraycopy(bs, 0, recvBs, 0, len);
		// 整个报文的错误代码
		String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);
		String tmp = HiByteUtilExt.byte2String(recvBs, 2, len - 2);
		System.out.println(tmp);
		// Checked after the prints, so the raw reply is shown even when the code is an error.
		if (!tmpResCod.equals("00")) {
			throw new HiException("SEKTEK_Switch_Error!" + " Error_Code:"
					+ tmpResCod);
		}
		HiETF etf = msg.getETFBody();
		HiETF tmpEtf = etf.appendNode("MACCHK");
		tmpEtf.setChildValue("RES_COD", "");
		// Codes other than "00" throw above, so ERR_COD is only ever written as "00".
		tmpEtf.setChildValue("ERR_COD", HiByteUtilExt
				.byte2String(recvBs, 4, 2));
		System.out.println(etf);
	}

}
