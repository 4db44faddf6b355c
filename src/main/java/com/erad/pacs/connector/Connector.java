package com.erad.pacs.connector;

import com.erad.pacs.services.settings.client.SettingsClient;
import com.erad.pacs.services.settings.client.interfaces.SettingsFacade;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the clients of the services, by the name each is asked for.
 */
public class Connector {
	private static final Connector INSTANCE = new Connector();

	private final Map<String, Object> clients = new HashMap<String, Object>();

	private Connector() {
		clients.put(SettingsFacade.Caller, new SettingsClient());
	}

	public static Connector getInstance() {
		return INSTANCE;
	}

	public Object get(String caller) {
		return clients.get(caller);
	}
}
