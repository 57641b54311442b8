// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.framework.event;

import com.brinofen.hilog4j.Logger;

/**
 * 服务事件：带服务日志
 */
public class ServerEvent {
	private final Logger log;

	public ServerEvent(Logger log) {
		this.log = log;
	}

	public Logger getLog() {
		return log;
	}
}
