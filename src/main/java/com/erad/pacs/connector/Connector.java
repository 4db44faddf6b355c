package com.erad.pacs.connector;

/**
 * Hands out the clients of the services.
 */
public class Connector {

	public static Connector getInstance() {
		throw new UnsupportedOperationException("TODO");
	}

	public Object get(String caller) {
		throw new UnsupportedOperationException("TODO");
	}
}
