/*
 * Converts a PIK and a MAK in one session with an encryption device. The two requests share a
 * prefix from groupSek2TmkData, and each then adds its own key length code and key data. Both go
 * over one socket in a fixed order, PIK first and then MAK, each followed by reading its own
 * reply. Building the requests sets switchFlg, pikEncDataLen and makEncDataLen. recvPikMsg and
 * recvMakMsg then use these fields to name the ETF nodes and to slice the replies.
 */
package com.brinofen.keytrans;

import com.brinofen.atc.common.HiArgUtils;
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

import org.apache.commons.lang.StringUtils;

/**
 * 加密机调用：组装 PIK、MAK 报文并依次发送给加密机转加密
 */
public class HiSekTmkSwitchPMK extends HiPospKeySwitch {
	/**
	 * When switchFlg equals this value, the replies are stored under the PIK_SEK2TEK and
	 * MAK_SEK2TEK nodes; otherwise under PIK_TEK2SEK and MAK_TEK2SEK.
	 */
	private static final String TEK2SEK_FLG = "1"; // 转加密标识
	private String              switchFlg   = ""; // 加密标识
	/**
	 * PIK密文数据长度
	 */
	private int                 pikEncDataLen    = 0;
	/**
	 * MAK密文数据长度
	 */
	private int                 makEncDataLen    = 0;
	/**
	 * Returns SUCC_FLG only when both replies carry code "00". Any other code, or a socket error,
	 * ends the call with a HiException.
	 */
	public int SEKTMKSwitchPMK(HiATLParam args, HiMessageContext ctx) throws HiException{
		// 消息context
		HiMessage msg = ctx.getCurrentMsg();

		Logger log = HiLog.getLogger(msg);

		String ip = HiArgUtils.getStringNotNull(args, "ip");
		// 端口
		int port = Integer.valueOf(HiArgUtils.getStringNotNull(args, "port"));
		
		// 组装请求PIK 和MAK 的报文
		String pikSendData = groupSek2TmkData(args).append(getPikkeyInfo(args)).toString();
		// groupSek2TmkData is called once for each request so that each gets its own buffer.
		// Appending both keys to one buffer would merge them into a single request.
		String makSendData = groupSek2TmkData(args).append(getMakkeyInfo(args)).toString();

    	 Socket clientSocket = null;
    	 InputStream is = null;
    	 OutputStream os = null;


    	//发送pik
    	try {
    		//创建socket
    		 clientSocket = new Socket(ip,port);
    		 
    		 is = clientSocket.getInputStream();
    		 //获取输出流对象
    		 os = clientSocket.getOutputStream();
    		 //发送pik报文并接收响应
    		 sendMsg(os,pikSendData,log);   		
    		 // The PIK reply must be read completely before the MAK request goes out, because both
    		 // use the same streams.
    		 recvPikMsg(is,msg,log);
    		 
    		 if(null==clientSocket){
    			 clientSocket = new Socket(ip,port);
    		 }
    		 //发送mak
    		 sendMsg(os,makSendData,log);
    		 // The MAK reply is read only after the PIK reply has passed its "00" check, since
    		 // recvPikMsg throws otherwise.
    		 recvMakMsg(is, msg, log);
    	} catch (UnknownHostException e ) {
    		//IP地址有问题
    		log.error("You Send a error IP Or Port");
    		// This catch must come before the IOException one, because UnknownHostException is its
    		// subclass.
    		throw new HiException("","IP_ERROR",e);
    	} catch (IOException e){
    		//连接加密机失败
    		log.error("Socket IO Error");
    		throw new HiException("","IO_ERROR",e);
    	}
    	finally {
    		// Runs on success and on every failure above, including a HiException thrown by either
    		// reply check.
    		streamClose(is,os,log);
    	}
        return SUCC_FLG;
    	 	
	}

	/**
	 * Left empty, because this class reads its two replies through recvPikMsg and recvMakMsg
	 * instead.
	 */
	@Override
	public void recvMsg(InputStream is, HiMessage msg,Logger log)
			throws IOException, HiException {
	}
	/**
	 * PIK接收
	 */
	public void recvPikMsg(InputStream is, HiMessage msg, Logger log) throws IOException, HiException { 
		byte[] bs = new byte[1024];
		int len = readMsg(is, bs);
		if (log.isDebugEnabled())
			log.debug("响应报文:[" + HiByteUtilExt.toHex(bs, 0, len) + "]");
		byte[] recvBs = new byte[len];
		// 截取实际收到的数据
		System.arraycopy(bs, 0, recvBs, 0, len);
		// 错误码 00 成功 其他失败
		String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);
		// 如果返回码不成功
		if (!tmpResCod.equals("00")) {
			// The code sits at reply bytes 4 and 5; anything other than "00" stops the exchange
			// before the MAK is sent.
			throw new HiException("PIK_Switch_Error! Error_Code:"+tmpResCod);
		}
		// 获取ETF根节点
		HiETF tmpEtf = null;
		HiETF etf = msg.getETFBody();
		if (StringUtils.equals(TEK2SEK_FLG, this.switchFlg)) {
			tmpEtf = etf.appendNode("PIK_SEK2TEK");
		} else {
			tmpEtf = etf.appendNode("PIK_TEK2SEK");
		}
		tmpEtf.setChildValue("RES_COD", "KF");
		tmpEtf.setChildValue("ERR_COD", HiByteUtilExt.byte2String(recvBs, 4, 2));
		// The slice length comes from the PIK length code. For example, with code Y,
		// RES_TMK_ENCDATA is bytes 6 to 37 and CSC_COD is bytes 38 to 53.
		tmpEtf.setChildValue("RES_TMK_ENCDATA", HiByteUtilExt.byte2String(
				recvBs, 6, this.pikEncDataLen));
		tmpEtf.setChildValue("CSC_COD", HiByteUtilExt.byte2String(
				recvBs, 6+this.pikEncDataLen, 16));
		
	}
	
	/**
	 * MAK接收
	 */
	public void recvMakMsg(InputStream is, HiMessage msg, Logger log)
			throws IOException, HiException {
		byte[] bs = new byte[1024];
		int len = readMsg(is, bs);
		if (log.isDebugEnabled())
			log.debug("响应报文:[" + HiByteUtilExt.toHex(bs, 0, len) + "]");
		byte[] recvBs = new byte[len];
		// 截取实际收到的数据
		System.arraycopy(bs, 0, recvBs, 0, len);
		// 错误码 00 成功 其他失败
		String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);
		// 如果返回码不成功
		if (!tmpResCod.equals("00")) {
			throw new HiException("MAK_Switch_Error! Error_Code:"+ tmpResCod);
		}
		// 获取ETF根节点
		HiETF makEtf = null;
		HiETF etf = msg.getETFBody();
		if (StringUtils.equals(TEK2SEK_FLG, this.switchFlg)) {
			makEtf = etf.appendNode("MAK_SEK2TEK");
		} else {
			makEtf = etf.appendNode("MAK_TEK2SEK");
		}
		makEtf.setChildValue("RES_COD", "KF");
		makEtf.setChildValue("ERR_COD", HiByteUtilExt.byte2String(recvBs, 4, 2));
		// This slice is decoded as ISO-8859-1 explicitly, while the other fields use the default
		// byte2String call.
		makEtf.setChildValue("RES_TMK_ENCDATA", HiByteUtilExt.byte2String(
				recvBs, 6, this.makEncDataLen,"ISO-8859-1"));
		makEtf.setChildValue("CSC_COD", HiByteUtilExt.byte2String(
				recvBs, 6+this.makEncDataLen, 16));
	}
	

	/**
	 * SEKTMK——>PMK 报文组成
	 */
	private StringBuffer groupSek2TmkData(HiATLParam args) throws HiException{
		// 源因子索引
		String sek1EncIdx = HiArgUtils.getStringNotNull(args, "sek1EncIdx");
		// 目的因子索引
		String sek2EncIdx = HiArgUtils.getStringNotNull(args, "sek2EncIdx");
		// tmk加密组件长度
		String tmkEncLen = HiArgUtils.getStringNotNull(args, "tmkEncLen");
		// tmk加密因子数据
		String tmkEncData = HiArgUtils.getStringNotNull(args, "tmkEncData");
		// tmk加密转换标识
		switchFlg = HiArgUtils.getStringNotNull(args, "switchFlg");
		// 是否需要校验奇偶性
		String isChkPrt = args.get("isChkPrt");

		if (StringUtils.isEmpty(isChkPrt)) {
			isChkPrt = "Q";
		}

		// Unlike the single-key request, the switch flag is added last, after the key data.
		StringBuffer tmpBf = new StringBuffer("");
		// 报文头
		tmpBf.append("KI"); // 固定报文头
		// 校验奇偶性
		tmpBf.append(isChkPrt);
		// 源加密因子索引
		tmpBf.append(sek1EncIdx);
		// 目的加密因子索引
		tmpBf.append(sek2EncIdx);
		// 加密因子长度
		tmpBf.append(tmkEncLen);
		// 加密因子数据
		tmpBf.append(tmkEncData);
		// 转加密标志
		tmpBf.append(this.switchFlg);
		// The buffer is returned unfinished, so the caller can append the PIK or MAK fields to it.
		return tmpBf;
	}

	/**
	 * PIKKEY报文
	 */
	private StringBuffer getPikkeyInfo(HiATLParam args) throws HiException{
		// The 10 is only the starting capacity; the buffer grows to fit the key data.
		StringBuffer sbff = new StringBuffer(10);
		
		//pik密钥密文长度 X-16 Y-32 Z-48
		String pinKeyLen = HiArgUtils.getStringNotNull(args, "pinKeyLen");
		
		//pik密钥密文
		String pinKeyData = HiArgUtils.getStringNotNull(args, "pinKeyData");

		//根据长度得到pik密文实际长度，给最后获得数据时，按截取用
		this.pikEncDataLen = getEncLen(pinKeyLen);

		// The one-letter length code is sent as it stands; only getEncLen turns it into a number.
		return sbff.append(pinKeyLen).append(pinKeyData);
	}
	
	/**
	 * MAKKEY报文
	 */
	private StringBuffer getMakkeyInfo(HiATLParam args) throws HiException{
		StringBuffer sbff = new StringBuffer(10);
		
		//mak密钥密文长度 X-16 Y-32 Z-48
		String makKeyLen = HiArgUtils.getStringNotNull(args, "makKeyLen");
		
		//mak密钥密文
		String makKeyData = HiArgUtils.getStringNotNull(args, "makKeyData");

		//根据长度得到mak密文实际长度，给最后获得数据时，按截取用
		this.makEncDataLen = getEncLen(makKeyLen);

		// Sets makEncDataLen as a side effect, which recvMakMsg needs later to slice its reply.
		return sbff.append(makKeyLen).append(makKeyData);
	}
	
	/**
	 * Maps X, Y and Z, in either case, to 16, 32 and 48. For example, "y" gives 32.
	 */
	private int getEncLen(String para){
		// Any other code, including null, leaves 0. The key-data slice is then empty, and CSC_COD
		// is read from offset 6.
		int res = 0;
		
		if(StringUtils.equalsIgnoreCase("X", para)){
			res = 16;
		}else if(StringUtils.equalsIgnoreCase("Y", para)){
			res = 32;
		}else if(StringUtils.equalsIgnoreCase("Z", para)){
			res = 48;
		}
		
		return res;
	}
    
}
