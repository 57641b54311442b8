// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.hilog4j;

import java.util.logging.Level;

/**
 * 日志对象，交给 java.util.logging
 */
public class Logger {
	private final java.util.logging.Logger log;

	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return log.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled() {
		return log.isLoggable(Level.INFO);
	}

	public void debug(Object o) {
		log.fine(String.valueOf(o));
	}

	public void info(Object o) {
		log.info(String.valueOf(o));
	}

	public void error(Object o) {
		log.severe(String.valueOf(o));
	}
}
