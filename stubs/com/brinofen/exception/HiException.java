// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.exception;

/**
 * 平台异常：错误码与参数
 */
public class HiException extends Exception {
	public HiException(String msg) {
		super(msg);
	}

	public HiException(String code, String arg) {
		super(code + ":" + arg);
	}

	public HiException(String code, String arg, Throwable cause) {
		super(code + ":" + arg, cause);
	}

	public HiException(Throwable cause) {
		super(cause);
	}
}
