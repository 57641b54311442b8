// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

/**
 * 公共内存：当前报文与数据库
 */
public class HiMessageContext {
	private final HiMessage msg;
	private final HiDataBaseUtil dbUtil;

	public HiMessageContext(HiMessage msg, HiDataBaseUtil dbUtil) {
		this.msg = msg;
		this.dbUtil = dbUtil;
	}

	public HiMessage getCurrentMsg() {
		return msg;
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return dbUtil;
	}
}
