/*
 * Resolves a study's owner device to that device's router id. The study's store state supplies the
 * OwnerDevice attribute, and the device configuration read over the held connection maps it to a
 * router id.
 */
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.util.StoreState;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the database knows of studies.
 */
public class StudyDB {
	private final Connection connection;

	StudyDB(Connection connection) {
		this.connection = connection;
	}

	/**
	 * The router id of the study's owner device; null where it has none.
	 */
	public String getRouterId(String study) throws IMException {
		StoreState storeState = new StoreState(study);
		storeState.load();
		String owner = storeState.getAttribute("OwnerDevice");
		if (owner == null) {
			return null;
		}
		try {
			return new ConfigDB(connection).getRouterId(owner);
		} catch (SQLException e) {
			// The SQLException is wrapped, so callers only have to handle IMException.
			throw new IMException("Router lookup for " + owner + " failed", e);
		}
	}
}
