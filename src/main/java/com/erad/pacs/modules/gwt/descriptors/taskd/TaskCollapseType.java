package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * How a queued task collapses with its duplicates.
 */
public enum TaskCollapseType {
	Normal
}
