/*
 * Holds an id, a severity, flags and a message for the operator, and formats them as one line of
 * text.
 */
package imagemed.util;

/**
 * A message for the operator about a task that keeps failing.
 */
public class DrWatson {
	private final String id;
	private final int severity;
	private final int flags;
	private final String message;

	public DrWatson(String id, int severity, int flags, String message) {
		this.id = id;
		this.severity = severity;
		this.flags = flags;
		this.message = message;
	}

	@Override
	public String toString() {
		// E.g. id "T1", severity 2, flags 0 and message "stuck" give "T1 (2/0): stuck".
		return id + " (" + severity + "/" + flags + "): " + message;
	}
}
