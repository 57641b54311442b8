// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

/**
 * 取日志对象
 */
public class HiLog {
	public static Logger getLogger(HiMessage msg) {
		return getLogger("message");
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}
}
