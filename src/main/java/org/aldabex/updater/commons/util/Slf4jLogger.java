/*
 * Adapts the JDK System.Logger interface to SLF4J so that platform logging calls end up in the
 * same backend as the rest of the code. Each call picks an SLF4J method by level: ALL and TRACE go
 * to trace, WARNING goes to warn, and OFF falls through every switch without logging. The
 * ResourceBundle overloads pass the bundle on to nothing and reuse the plain overloads.
 */
package org.aldabex.updater.commons.util;

import java.util.ResourceBundle;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLogger implements System.Logger {

	/**
	 * SLF4J target for every call; its name joins the module name and the logger name, so the same
	 * name in two modules gives two loggers.
	 */
	private final Logger logger;
	private final String name;

	public Slf4jLogger(String name, Module module) {
		this.name = name;
		// For an unnamed module Module.getName() returns null, so the SLF4J name becomes "null-"
		// followed by name.
		this.logger =  LoggerFactory.getLogger(module.getName() + '-' + name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isLoggable(Level level) {
		// ALL counts as loggable when any SLF4J level is enabled, and OFF never does; any other
		// level reports true.
		switch (level) {
			case OFF:
				return false;
			case ALL:
				return logger.isTraceEnabled() || logger.isDebugEnabled() || logger.isInfoEnabled() || logger.isWarnEnabled() || logger.isErrorEnabled();
			case TRACE:
				return logger.isTraceEnabled();
			case DEBUG:
				return logger.isDebugEnabled();
			case INFO:
				return logger.isInfoEnabled();
			case WARNING:
				return logger.isWarnEnabled();
			case ERROR:
				return logger.isErrorEnabled();
			default:
				return true;
		}
	}

	@Override
	public void log(Level level, String s) {
		// OFF has no case, so its messages are dropped, while ALL falls through to trace.
		switch(level) {
			case ALL:
			case TRACE:
				logger.trace(s);
				break;
			case DEBUG:
				logger.debug(s);
				break;
			case INFO:
				logger.info(s);
				break;
			case WARNING:
				logger.warn(s);
				break;
			case ERROR:
				logger.error(s);
				break;
		}
	}

	@Override
	public void log(Level level, Supplier<String> supplier) {
		// The supplier is called inside the matched case, before SLF4J checks whether that level
		// is enabled, so it runs for every level except OFF.
		switch(level) {
			case ALL:
			case TRACE:
				logger.trace(supplier.get());
				break;
			case DEBUG:
				logger.debug(supplier.get());
				break;
			case INFO:
				logger.info(supplier.get());
				break;
			case WARNING:
				logger.warn(supplier.get());
				break;
			case ERROR:
				logger.error(supplier.get());
				break;
		}
	}

	@Override
	public void log(Level level, Object o) {
		switch(level) {
			case ALL:
			case TRACE:
				// Handing o to a {} pattern leaves its toString to SLF4J, which formats it only
				// when the level is enabled.
				logger.trace("{}", o);
				break;
			case DEBUG:
				logger.debug("{}", o);
				break;
			case INFO:
				logger.info("{}", o);
				break;
			case WARNING:
				logger.warn("{}", o);
				break;
			case ERROR:
				logger.error("{}", o);
				break;
		}
	}

	@Override
	public void log(Level level, String s, Throwable throwable) {
		switch(level) {
			case ALL:
			case TRACE:
				logger.trace(s, throwable);
				break;
			case DEBUG:
				logger.debug(s, throwable);
				break;
			case INFO:
				logger.info(s, throwable);
				break;
			case WARNING:
				logger.warn(s, throwable);
				break;
			case ERROR:
				logger.error(s, throwable);
				break;
		}

	}

	@Override
	public void log(Level level, Supplier<String> supplier, Throwable throwable) {
		switch(level) {
			case ALL:
			case TRACE:
				logger.trace(supplier.get(), throwable);
				break;
			case DEBUG:
				logger.debug(supplier.get(), throwable);
				break;
			case INFO:
				logger.info(supplier.get(), throwable);
				break;
			case WARNING:
				logger.warn(supplier.get(), throwable);
				break;
			case ERROR:
				logger.error(supplier.get(), throwable);
				break;
		}

	}

	@Override
	public void log(Level level, String s, Object... objects) {
		switch(level) {
			case ALL:
			case TRACE:
				logger.trace(s, objects);
				break;
			case DEBUG:
				logger.debug(s, objects);
				break;
			case INFO:
				logger.info(s, objects);
				break;
			case WARNING:
				logger.warn(s, objects);
				break;
			case ERROR:
				logger.error(s, objects);
				break;
		}

	}

	/**
	 * The bundle is not used; s is logged as the message text without any lookup.
	 */
	@Override
	public void log(Level level, ResourceBundle resourceBundle, String s, Throwable throwable) {
        log(level, s, throwable);
	}

	@Override
	public void log(Level level, ResourceBundle resourceBundle, String s, Object... objects) {
		log(level, s, objects);
	}
}
