package com.erad.pacs.store;

import imagemed.exception.IMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The objects registered for the studies.
 */
public class ObjectDB {
	public static final String MAPPEDOBJTABLE = "mappedobjects";

	private final Connection connection;

	ObjectDB(Connection connection) {
		this.connection = connection;
	}

	public void removeObject(String file, String study) throws IMException {
		try (PreparedStatement ps = connection.prepareStatement(
				"DELETE FROM " + MAPPEDOBJTABLE + " WHERE STUDY = ? AND FILE = ?")) {
			ps.setString(1, study);
			ps.setString(2, file);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IMException("Removing " + study + "/" + file + " failed", e);
		}
	}
}
