package com.erad.pacs.product;

/**
 * The role of this server.
 */
public enum ServerRole {
	HUB;

	public static ServerRole get() {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean defaultAutoRetrieve() {
		throw new UnsupportedOperationException("TODO");
	}
}
