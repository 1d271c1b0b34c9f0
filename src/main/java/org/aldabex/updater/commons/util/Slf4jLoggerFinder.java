/*
 * Hands out a new Slf4jLogger for each requested name and module.
 */
package org.aldabex.updater.commons.util;

public class Slf4jLoggerFinder extends System.LoggerFinder {
	@Override
	public System.Logger getLogger(String s, Module module) {
		return new Slf4jLogger(s, module);
	}
}
