package com.erad.pacs.product;

import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;

/**
 * The role of this server, ServerRole in $CONF/self.rec: a HUB (the default) keeps studies for its
 * sites; a SITE reads studies locally and retrieves their priors by default.
 */
public enum ServerRole {
	HUB(false), SITE(true);

	private final boolean autoRetrieve;

	ServerRole(boolean autoRetrieve) {
		this.autoRetrieve = autoRetrieve;
	}

	public static ServerRole get() {
		return valueOf(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ServerRole", HUB.name()));
	}

	public boolean defaultAutoRetrieve() {
		return autoRetrieve;
	}
}
