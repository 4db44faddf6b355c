package com.erad.pacs.wormhole.queue;

/**
 * The command that stores one object on a replica device; it waits in that device's queue.
 */
public class StoreDicomObjectCommand {
	private final String study;
	private final String file;

	public StoreDicomObjectCommand(String study, String file) {
		this.study = study;
		this.file = file;
	}

	public boolean queueFor(String device) {
		throw new UnsupportedOperationException("TODO");
	}
}
