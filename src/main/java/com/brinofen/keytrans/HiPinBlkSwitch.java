/*
 * Translates a PIN block from one key to another through the key platform. PinBlkSwitch first
 * stores the logger in the instance field. getParamStr then looks up the source PIK by KEYIDX in
 * POSTKEK and the destination key index and PIK by TarApp in POSTCRPK, and assembles a "PT"
 * request. The request goes out over a new socket with the base class's length-prefixed framing.
 * recvMsg checks the response code and writes the translated block into the current message's ETF
 * body.
 */
package com.brinofen.keytrans;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * <p>description: POSP工作密钥更新转换</p>
 * </pre>
 */
public class HiPinBlkSwitch extends HiPospKeySwitch {
	//日志对象
	private Logger log = null;

	/**
	 * 16位转16位PinBLK
	 * @param args
	 * @param ctx
	 * @return
	 * @throws HiException
	 */
	public int PinBlkSwitch(HiATLParam args,
			HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// Must be set before getParamStr runs, because that method logs through this field.
		log = HiLog.getLogger(msg);

		//获取发送报文参数
		String sendMsg = getParamStr(args, ctx);

		// 获取IP
		String ip = HiArgUtils.getStringNotNull(args, "ip");
		// 获取Port
		int port = Integer.valueOf(HiArgUtils.getStringNotNull(args, "port"));

		Socket clientSocket = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			//与服务器建立连接
			clientSocket = new Socket(ip, port);
			//输入流
			is = clientSocket.getInputStream();
			//输出流
			os = clientSocket.getOutputStream();
			//发送报文
			sendMsg(os, sendMsg, log);
			/*接收返回报文*/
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
		return SUCC_FLG;
	}

	public void recvMsg(InputStream is, HiMessage msg, Logger log)
			throws IOException, HiException {
		byte[] bs = new byte[1024];
		int len = readMsg(is, bs);
		if (log.isDebugEnabled()) {
			log.info("" + HiByteUtilExt.toHex(bs, 0, len) + "]");
		}
		//存储实际数据定长数组
		byte[] recvBs = new byte[len];
		//截取实际数据
		System.arraycopy(bs, 0, recvBs, 0, len);
		// 整个报文的错误代码
		String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);
		/*判断是否转换成功*/
		if (!tmpResCod.equals("00")) {
			throw new HiException("PinBlock_Switch_Error!" + " Error_Code:"
					+ tmpResCod);
		}
		//获取ETF树的根节点
		HiETF etf = msg.getETFBody();
		//添加发送给上送节点的返回报文的子节点
		HiETF tmpEtf = etf.appendNode("PINBLK");
		//解析并获取返回报文的错误代码
		tmpEtf.setChildValue("RES_COD", "");
		// Codes other than "00" throw above, so ERR_COD is always "00" here.
		tmpEtf.setChildValue("ERR_COD", HiByteUtilExt
				.byte2String(recvBs, 4, 2));
		//转换后的PinBLK
		tmpEtf.setChildValue("KEYBLK", HiByteUtilExt
				.byte2String(recvBs, 6, 16));
		// Bytes 6-21 hold the translated block, so the reply must be at least 22 bytes long. The
		// block is written twice: under PINBLK as KEYBLK, and as NEW_KEYBLK on the root.
		etf.setChildValue("NEW_KEYBLK", HiByteUtilExt
				.byte2String(recvBs, 6, 16));

	}

	/**
	 * 获取客户端发送到密钥交换平台的请求报文
	 * @param args 请求参数表
	 * @param ctx 公共内存
	 * @return
	 * @throws HiException
	 */
	private String getParamStr(HiATLParam args,
			HiMessageContext ctx) throws HiException {
		//根据KEYIDX在POSTKEK表中抽取PIK
		String sltPikSql = "SELECT PIK FROM POSTKEK WHERE KEYIDX=%s";
		//根据目的系统标识在POSTCRPK表中抽取目的密钥索引与PIK密文
		String sltUPikSql = "SELECT 'S' || BKEYIDX AS DESTKEYIDX,BPIK AS DESTPIKENC FROM POSTCRPK WHERE APPCOD=%s";

		StringBuffer sbStr = new StringBuffer();
		//获取原始交易KEKIDX
		String KEYIDX = HiArgUtils.getStringNotNull(args, "KEYIDX");
		//上送系统标识（仅校验存在）
		HiArgUtils.getStringNotNull(args,
				"SrcApp");
		//目的系统标识
		String TarApp = HiArgUtils.getStringNotNull(args,
				"TarApp");
		//原始ZMK ZMK密钥索引
		String SEKIDX2 = HiArgUtils.getStringNotNull(args, "SEKIDX2");
		//源pinblk格式
		String SPbkTyp = HiArgUtils.getStringNotNull(args,
				"SPbkTyp");
		//目的pinblk格式
		String TPbkTyp = HiArgUtils.getStringNotNull(args,
				"TPbkTyp");

		String PinBlk = HiArgUtils.getStringNotNull(args, "PinBlk");
		HiDataBaseUtil hdu = ctx.getDataBaseUtil();
		//根据keidx获取PIK(待发送终端的密钥索引与密钥数据)
		HashMap<String, String> pikMap = hdu
				.readRecord(sltPikSql, KEYIDX);
		String termPik = pikMap.get("PIK");
		// A missing POSTKEK row shows up as an absent PIK key, while the POSTCRPK result is
		// checked for emptiness instead.
		if (termPik == null)
			throw new HiException("PIK_Not_Found! KEYIDX:" + KEYIDX);
		//根据目的系统id获取PIK(上送系统的密钥索引与密钥数据)
		HashMap<String, String> upikMap = hdu
				.readRecord(sltUPikSql, TarApp);
		if (upikMap.isEmpty())
			throw new HiException("POSTCRPK_Not_Found! TarApp:" + TarApp);
		// The SQL prefixes BKEYIDX with S, so a stored index 0003 comes back as S0003. Both values
		// are trimmed of surrounding whitespace before use.
		String destSekIdx = upikMap.get("DESTKEYIDX").trim();
		String destPikEncData = upikMap.get("DESTPIKENC")
				.trim();
		// Request layout: PT, SEKIDX2, the destination index, the length flag and source PIK, the
		// length flag and destination PIK, the source and target formats, PinBlk, then the
		// optional accounts.
		sbStr.append("PT");
		sbStr.append(SEKIDX2);
		sbStr.append(destSekIdx);
		// getDataLenFlg maps key text lengths 16, 32 and 48 to X, Y and Z, and other lengths get
		// no flag letter. For example, a 32-character PIK is preceded by Y.
		sbStr.append(getDataLenFlg(termPik.length()));
		sbStr.append(termPik);
		sbStr.append(getDataLenFlg(destPikEncData.length()));
		sbStr.append(destPikEncData);
		sbStr.append(SPbkTyp);
		sbStr.append(TPbkTyp);
		sbStr.append(PinBlk);
		// Format 01 carries an account number, so SrcAct is required only then. The two checks are
		// independent: when both formats are 01, both accounts are appended, source first.
		if (StringUtils.equals(SPbkTyp, "01")) {
			//源账户，SPbkTyp值为01时，该值传输
			String SrcAct = HiArgUtils.getStringNotNull(args,
					"SrcAct");
			sbStr.append(SrcAct);
		}
		if (StringUtils.equals(TPbkTyp, "01")) {
			//目的账户，TPbkTyp值为01时，采用该值传输
			String TarAct = HiArgUtils.getStringNotNull(args,
					"TarAct");
			sbStr.append(TarAct);
		}

		if (log.isDebugEnabled()) {
			log.debug("SRC_SEND_MSG_IS:" + sbStr.toString());
		}
		return sbStr.toString();
	}
}
