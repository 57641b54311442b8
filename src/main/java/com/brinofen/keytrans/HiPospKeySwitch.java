package com.brinofen.keytrans;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 * <p>description: POSP 接入密钥的生成</p>
 * </pre>
 */
public abstract class HiPospKeySwitch {
    // 成功返回码
    protected static final int SUCC_FLG = 0;

    // 不进行奇校验标志
    protected static final String FLG_X = "";

    // 进行奇校验标志
    protected static final String FLG_Y = "";

    // 16进制输入标志
    protected static final String FLG_Z = "";

    // 进行奇偶校验标志
    protected static final String CHK_PARITY_FLG = "";

    // 不进行奇偶校验标志
    protected static final String NOT_CHK_PARITY_FLG = "";

    /**
     * 发送报文
     * @param os
     * @param data
     * @param log
     * @throws IOException
     */
    public void sendMsg(OutputStream os, String data, Logger log)
            throws IOException {
        byte[] bs1 = HiByteUtilExt.shortToByteArray(data.length());
        byte[] bs = new byte[data.length() + 2];

        for (int i = 0; i < bs1.length; i++) {
            bs[i] = bs1[i];
        }
        for (int i = 0; i < data.length(); i++) {
            bs[i + 2] = (byte) data.charAt(i);
        }
        if (log.isDebugEnabled()) {
            log.debug("" + writeHexByte(bs) + "]");
        }
        os.write(bs);
        os.flush();
    }

    /**
     * 接收返回报文
     * @param is
     * @param msg
     * @param log
     * @throws IOException
     * @throws HiException
     */
    public abstract void recvMsg(InputStream is, HiMessage msg, Logger log)
            throws IOException, HiException;

    /**
     * 读入一个完整的返回报文：两字节长度加报文，可分多次到达
     * @param is
     * @param bs 存放长度与报文
     * @return 读入的字节数
     * @throws IOException 对方在报文读完前关闭连接
     */
    protected int readMsg(InputStream is, byte[] bs) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        dis.readFully(bs, 0, 2);
        int len = 2 + (((bs[0] & 0xFF) << 8) | (bs[1] & 0xFF));
        dis.readFully(bs, 2, len - 2);
        return len;
    }

    /**
     * 关闭流
     * @param is
     * @param os
     * @param log
     * @throws HiException
     */
    protected void streamClose(InputStream is, OutputStream os, Logger log)
            throws HiException {
        try {
            if (null != is) {
                is.close();
            }
            if (null != os) {
                os.close();
            }
        } catch (IOException e) {
            log.error("stream close fail:" + e);
            throw new HiException(e);
        }
    }

    /**
     * byte转String
     * @param b 要转换的字节数组
     * @return 十六进制字符串
     * @throws IOException
     */
    protected String writeHexByte(byte[] b) throws IOException {
        StringBuffer sbStr = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sbStr.append(bin2char((b[i] & 0xF0) >> 4));
            sbStr.append(bin2char(b[i] & 0x0F));
        }
        return sbStr.toString();
    }

    /**
     * 将0-15的数值转为16进制字符
     * @param bin
     * @return
     */
    protected char bin2char(int bin) {
        return (char) (bin < 10 ? bin + '0' : bin - 10 + 'A');
    }

    /**
     * 根据长度标识，将对应标志位拼加到报文中
     * @param len
     * @return
     */
    protected static String getDataLenFlg(int len) {
        String resStr = "";
        if (len == 16)
            resStr = "X";
        else if (len == 32)
            resStr = "Y";
        else if (len == 48)
            resStr = "Z";
        return resStr;
    }

}
