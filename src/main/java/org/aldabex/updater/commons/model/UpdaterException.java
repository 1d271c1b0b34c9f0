/*
 * Checked exception whose cause-taking constructors fold the cause's text into the message.
 */
package org.aldabex.updater.commons.model;

import org.aldabex.updater.commons.util.Util;

public class UpdaterException extends Exception {
	public UpdaterException() {
		super();
	}

	public UpdaterException(String message) {
		super(message);
	}

	public UpdaterException(String message, Throwable cause) {
		// The given message is followed by whatever Util.getExceptionMessageAppendable builds from
		// the cause.
		super(message + Util.getExceptionMessageAppendable(cause), cause);
	}

	public UpdaterException(Throwable cause) {
		super(Util.getExceptionMessageNullable(cause), cause);
	}
}
