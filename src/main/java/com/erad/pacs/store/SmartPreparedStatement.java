package com.erad.pacs.store;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement kept for reuse.
 */
public class SmartPreparedStatement {
	private final PreparedStatement statement;

	SmartPreparedStatement(PreparedStatement statement) {
		this.statement = statement;
	}

	void clearArgs() throws SQLException {
		statement.clearParameters();
	}

	public void setStringArg(int index, String value) throws SQLException {
		statement.setString(index, value);
	}

	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}
}
