package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * When a queued task may run.
 */
public class TimeType {
	public enum TimeMode {
		normal
	}

	private final TimeMode mode;

	public TimeType(TimeMode mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		return mode.name();
	}
}
