// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;

/**
 * 取组件参数
 */
public class HiArgUtils {
	public static String getStringNotNull(HiATLParam args, String name)
			throws HiException {
		String value = args.get(name);
		if (value == null || value.length() == 0)
			throw new HiException("argument missing", name);
		return value;
	}
}
