package com.erad.pacs.modules.gwt.exception.usermanager;

/**
 * The session of the task daemon could not be had.
 */
public class SessionException extends Exception {
	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}
}
