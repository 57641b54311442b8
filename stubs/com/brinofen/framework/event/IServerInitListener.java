// Stand-in for the transaction platform's interface, which loads these components; not part of this project.
package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

/**
 * 服务启动监听
 */
public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
