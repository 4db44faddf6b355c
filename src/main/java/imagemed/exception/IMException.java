/*
 * Carries a message, and optionally the cause, for failures that callers must handle, such as a
 * missing SelfId.
 */
package imagemed.exception;

/**
 * Checked exception of the imagemed layer.
 */
public class IMException extends Exception {
	private static final long serialVersionUID = 1L;

	public IMException(String message) {
		super(message);
	}

	public IMException(String message, Throwable cause) {
		super(message, cause);
	}
}
