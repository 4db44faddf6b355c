package com.erad.pacs.store;

import imagemed.imsession.IMEnvBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Connections to the database named by DB_URL, DB_USER and DB_PASSWORD, and the prepared
 * statements cached on the connection of each thread.
 */
public class EPDBConnector {
	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<Connection>();
	private static final ThreadLocal<Map<String, SmartPreparedStatement>> STATEMENTS =
			ThreadLocal.withInitial(HashMap::new);

	static Connection openConnection() throws SQLException {
		String password = IMEnvBase.getEnv("DB_PASSWORD");
		return DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"), IMEnvBase.getEnv("DB_USER"),
				password == null ? "" : password);
	}

	/**
	 * A prepared statement of the query on this thread's cached connection, its parameters cleared.
	 */
	public static SmartPreparedStatement getCachedSpsWithParams(String query) throws SQLException {
		Connection connection = CONNECTION.get();
		if (connection == null || !connection.isValid(2)) {
			connection = openConnection();
			CONNECTION.set(connection);
			STATEMENTS.get().clear();
		}
		SmartPreparedStatement sps = STATEMENTS.get().get(query);
		if (sps == null) {
			sps = new SmartPreparedStatement(connection.prepareStatement(query));
			STATEMENTS.get().put(query, sps);
		}
		sps.clearArgs();
		return sps;
	}
}
