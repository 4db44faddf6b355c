package com.erad.pacs.services.usermanager.client;

/**
 * The session a task runs under: the user it acts for.
 */
public class Session {
	private final String user;

	public Session(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}
}
