package com.erad.pacs.modules.gwt.exception;

/**
 * Error reported to the user land callers of the services.
 */
public class UserlandException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserlandException(String message, Throwable cause) {
		super(message, cause);
	}
}
