// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

/**
 * 待匹配请求池，本替身只有一个服务，其报文共用一个池
 */
public class HiMessagePool {
	private static final HiMessagePool POOL = new HiMessagePool();
	private final Map<String, HiMessage> headers = new ConcurrentHashMap<String, HiMessage>();

	public static HiMessagePool getMessagePool(HiMessageContext ctx) {
		return POOL;
	}

	public void putHeader(String key, HiMessage msg) {
		headers.put(key, msg);
	}

	public HiMessage getHeader(String key) {
		return headers.get(key);
	}
}
