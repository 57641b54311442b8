// Stand-in for the transaction platform's part, which loads these components; not part of this project.
// It creates the message, context and arguments from the command line and calls one component.
package com.brinofen.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.brinofen.common.util.HiByteUtil;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.keytrans.HiAddTmkParity;
import com.brinofen.keytrans.HiByteUtilExt;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

/**
 * 组件启动：Class.method name=value ...，或处理器类名 name=value ...
 */
public class HiPlatformRunner {
	private static final String DB_URL = "jdbc:h2:./target/hidb;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

	public static void main(String[] argv) throws Exception {
		String[] target = argv[0].split("\\.");
		HiATLParam args = new HiATLParam();
		List<String> values = new ArrayList<String>();
		for (int i = 1; i < argv.length; i++) {
			int eq = argv[i].indexOf('=');
			args.put(argv[i].substring(0, eq), argv[i].substring(eq + 1));
			values.add(argv[i].substring(eq + 1));
		}
		try {
			if (target.length == 1) {
				handle(target[0], args);
			} else if (target[1].equals("addTmkParity")) {
				System.out.println(new HiAddTmkParity().addTmkParity(values.toArray(new String[0]),
						HiLog.getLogger("HiAddTmkParity")));
			} else {
				HiMessage msg = new HiMessage(new HiETF("ROOT"));
				HiMessageContext ctx = new HiMessageContext(msg,
						new HiDataBaseUtil(System.getProperty("hi.db.url", DB_URL)));
				Class<?> cls = Class.forName("com.brinofen.keytrans." + target[0]);
				Method m = cls.getMethod(target[1], HiATLParam.class, HiMessageContext.class);
				System.out.println("return: " + m.invoke(cls.getDeclaredConstructor().newInstance(), args, ctx));
				System.out.println(msg.getETFBody());
			}
		} catch (InvocationTargetException e) {
			fail(e.getCause());
		} catch (HiException e) {
			fail(e);
		}
	}

	private static void fail(Throwable e) throws Exception {
		if (!(e instanceof HiException))
			throw (Exception) e;
		System.err.println("HiException: " + e.getMessage());
		System.exit(1);
	}

	/** 处理器：body=十六进制为字节报文体，否则参数组成 ETF；poolKey、poolId、poolSTC 为先入池的请求 */
	private static void handle(String name, HiATLParam args) throws Exception {
		String key = args.remove("poolKey");
		if (key != null) {
			HiMessage req = new HiMessage(null);
			req.setRequestId(args.remove("poolId"));
			req.setHeadItem("STC", args.remove("poolSTC"));
			HiMessagePool.getMessagePool(null).putHeader(key, req);
		}
		Object body;
		if (args.containsKey("body")) {
			body = new HiByteBuffer(HiByteUtil.hexToByteArray(args.get("body")));
		} else {
			HiETF etf = new HiETF("ROOT");
			for (String n : args.keySet())
				etf.setChildValue(n, args.get(n));
			body = etf;
		}
		HiMessage msg = new HiMessage(body);
		IHandler h = (IHandler) Class.forName("com.brinofen.posc.handler." + name).getDeclaredConstructor()
				.newInstance();
		if (h instanceof IServerInitListener)
			((IServerInitListener) h).serverInit(new ServerEvent(HiLog.getLogger(name)));
		h.process(new HiMessageContext(msg, null));
		System.out.println(msg);
		System.out.println(body instanceof HiByteBuffer
				? HiByteUtilExt.byteArrayToHex(((HiByteBuffer) body).getBytes()) : body);
	}
}
