package com.erad.pacs.modules.gwt.descriptors.devices;

/**
 * The services a device may have in the device services table.
 */
public enum DicomService {
	/** Storage commitment user. */
	ComU,
	/** Objects retrieved from it may not be edited. */
	UnEd,
	/** Study changes are synchronized to it. */
	Sync;

	public String getServiceCode() {
		return name();
	}
}
