/*
 * Lists the outcomes of a record access. exists() treats both OK and OK_NEW as success, which lets
 * writers tell whether a write landed.
 */
package imagemed.meta;

/**
 * Outcome of a meta record access.
 */
public enum Status {
	/** The record is there. */
	OK,
	/** The record was created. */
	OK_NEW,
	/** The record is not there. */
	NOT_FOUND,
	/** A create-only write found the record there. */
	EXISTS,
	/** The record could not be read or written. */
	ERROR;

	public boolean exists() {
		return this == OK || this == OK_NEW;
	}
}
