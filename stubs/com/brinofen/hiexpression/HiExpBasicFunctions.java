// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.hiexpression;

/**
 * 表达式函数
 */
public class HiExpBasicFunctions {
	/** 取环境变量，未设置时为 null */
	public static String GETENV(String[] args) {
		return System.getenv(args[0]);
	}
}
