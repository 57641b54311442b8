/*
 * Sends one key re-encryption request to an encryption device over a plain TCP socket, and stores
 * the device's reply in the current message's ETF body. SEKTEKSwitchTMK reads the address and
 * port, then has groupSek2TekData build the request text. It sends the text with the inherited
 * sendMsg and parses the reply in recvMsg. groupSek2TekData fills the switchFlg and tmkEncDataLen
 * fields, and recvMsg reads them later. The request must therefore be built before the reply is
 * parsed on the same instance.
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
 * 加密机调用：通过 socket 发送 TMK 转加密报文给加密机
 */
public class HiSekTekSwitchTMK extends HiPospKeySwitch {
    /**
     * The value switchFlg must equal for the reply to go under the TEK2SEK node; any other value,
     * including an empty one, selects SEK2TEK.
     */
    private static final String TEK2SEK_FLG = "1"; // 转加密标识为1 代表TEK2SEK
    private String              switchFlg   = ""; // 加密标识
    /**
     * 加密因子数据字节长度
     */
    private int    tmkEncDataLen = 0;
    private String ip            = "";
    private int    port          = 0;
    private Logger log           = null;

    public int SEKTEKSwitchTMK(HiATLParam args, HiMessageContext ctx) throws HiException {
        // 消息context
        HiMessage msg = ctx.getCurrentMsg();

        log = HiLog.getLogger(msg);

        // 获取上下文中IP 端口
        this.ip = HiArgUtils.getStringNotNull(args, "ip");
        // A port that is not a number throws NumberFormatException here, before any socket is
        // opened, and it is not caught by the handlers below.
        this.port = Integer.valueOf(HiArgUtils.getStringNotNull(args, "port"));

        // 组送加密机报文
        String sendData = groupSek2TekData(args);

        // 定义需要的Socket变量
        Socket clientSocket = null;
        InputStream is = null;
        OutputStream os = null;

        try {
            // 创建socket
            clientSocket = new Socket(ip, port);

            // 获取输入流和输出流
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
            // 发送消息
            sendMsg(os, sendData, log);

            // 接收消息
            recvMsg(is, msg, log);

        } catch (UnknownHostException e) {
            // IP地址有问题
            log.error("You Send a error IP Or Port");
            // UnknownHostException is a subclass of IOException, so this catch must come before
            // the IOException one or the code would not compile.
            throw new HiException("", "IP_ERROR", e);
        } catch (IOException e) {
            // 连接加密机失败
            log.error("Socket IO Error");
            throw new HiException("", "IO_ERROR", e);
        } finally {
            // 关闭流
            streamClose(is, os, log);
        }
        return SUCC_FLG;
    }

    @Override
    public void recvMsg(InputStream is, HiMessage msg, Logger log) throws IOException, HiException {
        // Only the first len bytes that readMsg reports are copied into recvBs and parsed.
        byte[] bs = new byte[1024];
        int len = readMsg(is, bs);

        if (log.isInfoEnabled())
            log.info("响应报文:[" + HiByteUtilExt.toHex(bs, 0, len) + "]");

        byte[] recvBs = new byte[len];

        // 截取实际收到的数据
        System.arraycopy(bs, 0, recvBs, 0, len);

        // 错误码 00 成功 其他失败
        String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);

        // 如果返回码不成功
        if (!tmpResCod.equals("00")) {
            // A failing code throws before the ETF body is touched, so no result node is written.
            throw new HiException("SEKTEK_Switch_Error! Error_Code:" + tmpResCod);
        }

        // 获取ETF根节点
        HiETF tmpEtf = null;
        HiETF etf = msg.getETFBody();

        // 转加密标识为1 写入TEK2SEK节点，否则写入SEK2TEK节点
        if (StringUtils.equals(TEK2SEK_FLG, switchFlg)) {

            // Removing an existing node first means a repeated call leaves one TEK2SEK node rather
            // than adding a second.
            if (etf.isExist("TEK2SEK")) {
                etf.removeChildNode("TEK2SEK");
            }
            tmpEtf = etf.appendNode("TEK2SEK");
        } else {

            if (etf.isExist("SEK2TEK")) {
                etf.removeChildNode("SEK2TEK");
            }
            tmpEtf = etf.appendNode("SEK2TEK");
        }

        tmpEtf.setChildValue("RES_COD", "KF");

        // Bytes 4 and 5 are the same two characters already checked, so on this path ERR_COD is
        // always "00".
        tmpEtf.setChildValue("ERR_COD", HiByteUtilExt.byte2String(recvBs, 4, 2));

        // The reply's key data is as long as the request's data. For example, with 32 bytes of
        // tmlEncData, RES_TMK_ENCDATA is bytes 6 to 37 and CSC_VALUE is bytes 38 to 53.
        tmpEtf.setChildValue("RES_TMK_ENCDATA", HiByteUtilExt.byte2String(recvBs, 6, tmkEncDataLen));

        tmpEtf.setChildValue("CSC_VALUE", HiByteUtilExt.byte2String(recvBs, 6 + tmkEncDataLen, 16));
    }

    /**
     * SEK——>TEK 报文组成
     */
    private String groupSek2TekData(HiATLParam args) throws HiException {
        // 源因子索引
        String sekEncIdx = HiArgUtils.getStringNotNull(args, "sekEncIdx");
        // 目的因子索引
        String tekEncIdx = HiArgUtils.getStringNotNull(args, "tekEncIdx");
        // tmk加密转换标识
        this.switchFlg = HiArgUtils.getStringNotNull(args, "switchFlg");
        // tmk加密组件长度
        String tmkEncLen = HiArgUtils.getStringNotNull(args, "tmlEncLen");
        // tmk加密因子数据
        String tmkEncData = HiArgUtils.getStringNotNull(args, "tmlEncData");
        // 是否需要校验奇偶性
        String isChkPrt = args.get("isChkPrt");

        // isEmpty is true for both null and "", so a missing or blank argument becomes "Q".
        if (StringUtils.isEmpty(isChkPrt)) {
            isChkPrt = "Q";
        }

        // This is the byte length in the platform default charset, so the request data and the
        // reply slice are measured the same way.
        tmkEncDataLen = tmkEncData.getBytes().length;

        StringBuffer tmpBf = new StringBuffer("");

        // 报文头
        tmpBf.append("KE"); // 固定报文头

        // 校验奇偶性
        tmpBf.append(isChkPrt);

        // 源加密因子索引
        tmpBf.append(sekEncIdx);

        // 目的加密因子索引
        tmpBf.append(tekEncIdx);

        // 转加密标志
        tmpBf.append(this.switchFlg);

        // 加密因子长度
        tmpBf.append(tmkEncLen);

        // 加密因子数据
        tmpBf.append(tmkEncData);

        // The request is KE, then the parity flag, source index, target index, switch flag, length
        // field and data, joined with no separators.
        return tmpBf.toString();
    }

}
