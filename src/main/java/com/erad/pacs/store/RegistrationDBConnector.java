package com.erad.pacs.store;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database connection of the current thread. Nested instance() calls share it; it closes when
 * the outermost user closes.
 */
public class RegistrationDBConnector implements AutoCloseable {
	private static final ThreadLocal<RegistrationDBConnector> CURRENT = new ThreadLocal<RegistrationDBConnector>();

	private final Connection connection;
	private int users = 0;

	private RegistrationDBConnector(Connection connection) {
		this.connection = connection;
	}

	public static RegistrationDBConnector instance() {
		RegistrationDBConnector rdbc = CURRENT.get();
		if (rdbc == null) {
			try {
				rdbc = new RegistrationDBConnector(EPDBConnector.openConnection());
			} catch (SQLException e) {
				throw new IllegalStateException("No database connection: " + e.getMessage(), e);
			}
			CURRENT.set(rdbc);
		}
		rdbc.users++;
		return rdbc;
	}

	public Connection nativeDB() {
		return connection;
	}

	public ConfigDB cDB() {
		return new ConfigDB(connection);
	}

	public StudyDB sDB() {
		return new StudyDB(connection);
	}

	public ObjectDB oDB() {
		return new ObjectDB(connection);
	}

	@Override
	public void close() {
		if (--users > 0) {
			return;
		}
		CURRENT.remove();
		try {
			connection.close();
		} catch (SQLException e) {
			imagemed.util.Helper.defaultCatch(e);
		}
	}
}
