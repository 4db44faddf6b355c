/*
 * Keeps reference counts as rows of the refcounts table, keyed by type, id and holder. Adding and
 * creating insert a row with count 1; adding raises the count of an existing row, while creating
 * leaves it alone. Removing lowers the count, then deletes rows at zero or below. Every statement
 * goes through update, which logs an SQL error and returns false instead of throwing.
 */
package imagemed.util;

import com.erad.pacs.store.RegistrationDBConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Reference counts kept in the database: a holder keeps a resource (a study folder, an object file,
 * a received object) as long as its count is above zero. Errors are logged and return false.
 */
public class ReferenceCounter {

	/**
	 * Adds one reference of the holder, creating it when it is not there.
	 */
	public static boolean addReference(Connection db, String type, String id, String holder) {
		// ON DUPLICATE KEY raises CNT only when a row with the same key exists; otherwise the row
		// is inserted with 1.
		return update(db, "INSERT INTO refcounts (TYPE, ID, HOLDER, CNT) VALUES (?, ?, ?, 1) "
				+ "ON DUPLICATE KEY UPDATE CNT = CNT + 1", type, id, holder);
	}

	/**
	 * Creates the holder with one reference; a holder that is there already stays as it is.
	 */
	public static boolean createReference(Connection db, String type, String id, String holder) {
		return update(db, "INSERT IGNORE INTO refcounts (TYPE, ID, HOLDER, CNT) VALUES (?, ?, ?, 1)", type, id, holder);
	}

	/**
	 * Removes one reference of the holder; the holder goes with its last reference. A holder that
	 * is not there is no error.
	 */
	public static boolean removeReference(Connection db, String type, String id, String holder) {
		// E.g. CNT 2 becomes 1 and the row stays; CNT 1 becomes 0 and the delete removes it. The
		// delete runs only when the decrement succeeded; an absent holder changes no row and still
		// gives true.
		return update(db, "UPDATE refcounts SET CNT = CNT - 1 WHERE TYPE = ? AND ID = ? AND HOLDER = ?", type, id, holder)
				&& update(db, "DELETE FROM refcounts WHERE TYPE = ? AND ID = ? AND HOLDER = ? AND CNT <= 0", type, id, holder);
	}

	/**
	 * removeReference on the connection of the current thread.
	 */
	public static boolean removeReference(String type, String id, String holder) {
		// The connector is closed when the call returns.
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			return removeReference(rdbc.nativeDB(), type, id, holder);
		}
	}

	private static boolean update(Connection db, String sql, String type, String id, String holder) {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setString(1, type);
			ps.setString(2, id);
			ps.setString(3, holder);
			// The number of changed rows is not checked, so true means only that the statement
			// ran.
			ps.executeUpdate();
			return true;
		} catch (SQLException e) {
			Helper.ERRORLOG("ReferenceCounter", type + " " + id + " " + holder + ": " + e.getMessage());
			return false;
		}
	}
}
