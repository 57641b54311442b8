/*
 * Sends a TMK request to the key exchange platform over a new TCP connection and returns the
 * platform's reply as text. addTmkParity builds the request from the caller's parameter array and
 * sends it through the inherited length-prefixed sendMsg. It reads the reply through recvMsgExt
 * rather than the message-based recvMsg, so the result goes back to the caller instead of into a
 * message tree.
 */
package com.brinofen.keytrans;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * 密钥交换平台生成小机的TMK
 * <pre>
 * <p>description: POSP 接入密钥的生成</p>
 * </pre>
 */
public class HiAddTmkParity extends HiPospKeySwitch {
    /**
     * Command code placed first in every request built by addTmkParity.
     */
    private static final String ORDER_FLG = "15";

    /**
     * 处理小机TMK 基准加密的交换
     * @param param
     * @param log
     * @return
     * @throws HiException
     */
    public String addTmkParity(String[] param, Logger log) throws HiException {
        // param needs at least four entries, in this order: IP, port, bankIx, encData. A
        // non-numeric port throws NumberFormatException, which is not turned into a HiException.
        String ip = param[0];
        int port = Integer.valueOf(param[1]);
        String bankIx = param[2];
        String encFlg = "";
        String encData = param[3];

        StringBuffer sendData = new StringBuffer();
        sendData.append(ORDER_FLG).append(bankIx).append(encFlg)
                .append(encData);
        String newTmkData = "";
        Socket clientSocket = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            clientSocket = new Socket(ip, port);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
            sendMsg(os, sendData.toString(), log);
            newTmkData = recvMsgExt(is, log);
        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so its catch has to stay before
            // the IOException catch; the reverse order does not compile.
            log.error("You Send a error IP Or Port");
            throw new HiException("", "IP_ERROR", e);
        } catch (IOException e) {
            log.error("Socket IO Error");
            throw new HiException("", "IO_ERROR", e);
        } finally {
            // Closing the socket's streams also closes the socket, and null streams are skipped
            // when the connection never opened.
            streamClose(is, os, log);
        }
        return newTmkData;
    }

    /**
     * Left empty only to satisfy the abstract base; this class reads its replies with recvMsgExt.
     */
    public void recvMsg(InputStream is, HiMessage msg, Logger log)
            throws IOException, HiException {

    }

    /**
     * 从交换平台返回数据中取出TMK密钥密文
     * @param is  读取的输入流
     * @param log 日志对象
     * @return
     * @throws IOException
     * @throws HiException
     */
    public String recvMsgExt(InputStream is, Logger log) throws IOException,
            HiException {
        byte[] bs = new byte[512];
        // readMsg fills bs with the two-byte big-endian length followed by the body and returns
        // the total count; for example, a header of 0x00 0x10 gives len 18.
        int len = readMsg(is, bs);
        if (log.isDebugEnabled()) {
            log.debug("" + HiByteUtilExt.toHex(bs, 0, len) + "]");
        }
        byte[] recvBs = new byte[len];
        System.arraycopy(bs, 0, recvBs, 0, len);
        // 整个报文的错误代码
        String tmpResCod = HiByteUtilExt.byte2String(recvBs, 4, 2);
        // The response code sits at bytes 4-5 of the reply; any value other than "00" aborts with
        // that code in the exception text.
        if (!tmpResCod.equals("00")) {
            throw new HiException("recvMsgExt!" + " Error_Code:" + tmpResCod);
        }
        // Returns everything after the two-byte length prefix, response code included.
        return HiByteUtilExt.byte2String(recvBs, 2, recvBs.length - 2);
    }
}
