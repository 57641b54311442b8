// Stand-in for the transaction platform's interface, which loads these components; not part of this project.
package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

/**
 * 报文处理器
 */
public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
