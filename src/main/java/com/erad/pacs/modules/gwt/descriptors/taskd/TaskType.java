package com.erad.pacs.modules.gwt.descriptors.taskd;

/**
 * What the command of a queued task is.
 */
public enum TaskType {
	JavaClass
}
