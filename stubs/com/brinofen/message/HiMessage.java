// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;

/**
 * 报文：报文体与报文头
 */
public class HiMessage {
	private final Object body;
	private final Map<String, String> head = new HashMap<String, String>();
	private String requestId;

	public HiMessage(Object body) {
		this.body = body;
	}

	public Object getBody() {
		return body;
	}

	public HiETF getETFBody() {
		return (HiETF) body;
	}

	public void setHeadItem(String name, String value) {
		head.put(name, value);
	}

	public String getHeadItem(String name) {
		return head.get(name);
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String toString() {
		return "head=" + head + " requestId=" + requestId;
	}
}
