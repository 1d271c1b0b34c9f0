/*
 * Checked exception with the four usual Exception constructors, each passing its arguments
 * straight to the superclass.
 */
package org.aldabex.updater.commons.model;

public class ArgumentParsingException extends Exception {
	public ArgumentParsingException() {
		super();
	}

	public ArgumentParsingException(String message) {
		super(message);
	}

	public ArgumentParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ArgumentParsingException(Throwable cause) {
		super(cause);
	}
}
