/*
 * Holds a named lock as a row of the locks table for the life of the object. The constructor polls
 * every 200 ms until it can insert the row or the timeout passes. close deletes only the row with
 * this object's owner, so use the object in try-with-resources so the row goes even when the work
 * fails.
 */
package imagemed.util;

import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.exception.IMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A named lock in the database. It is waited for up to the timeout (seconds); a lock older than its
 * timeout is taken over, as its holder is gone. It is released on close.
 */
public class LockSimpleGlobal implements AutoCloseable {
	private final RegistrationDBConnector rdbc;
	private final String name;
	private final String owner;

	public LockSimpleGlobal(RegistrationDBConnector rdbc, String name, String owner, int timeout)
			throws IMException, InterruptedException {
		this.rdbc = rdbc;
		this.name = name;
		// The process id and thread id make the owner distinct, so close from one holder never
		// removes a lock that another holder has taken over.
		this.owner = owner + "." + ProcessHandle.current().pid() + "." + Thread.currentThread().getId();
		long end = System.currentTimeMillis() + timeout * 1000L;
		// The timeout is both how long to wait and how long the lock lasts: with timeout 5,
		// waiting ends after about 5 s, and the row expires 5 s after it was written.
		while (!tryLock(timeout)) {
			if (System.currentTimeMillis() > end) {
				throw new IMException("Lock " + name + " could not be had in " + timeout + " s");
			}
			Thread.sleep(200);
		}
	}

	private boolean tryLock(int timeout) throws IMException {
		long now = System.currentTimeMillis();
		try (PreparedStatement expired = rdbc.nativeDB().prepareStatement("DELETE FROM locks WHERE NAME = ? AND EXPIRES < ?");
				PreparedStatement take = rdbc.nativeDB().prepareStatement(
						"INSERT IGNORE INTO locks (NAME, OWNER, EXPIRES) VALUES (?, ?, ?)")) {
			expired.setString(1, name);
			expired.setLong(2, now);
			// An expired row of this name is removed first, so the insert below can take over a
			// lock whose holder is gone.
			expired.executeUpdate();
			take.setString(1, name);
			take.setString(2, owner);
			take.setLong(3, now + timeout * 1000L);
			// INSERT IGNORE skips a row that clashes with an existing key instead of failing, so
			// one changed row means the lock was taken and zero means it is still held.
			return take.executeUpdate() == 1;
		} catch (SQLException e) {
			throw new IMException("Lock " + name + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void close() throws IMException {
		try (PreparedStatement ps = rdbc.nativeDB().prepareStatement("DELETE FROM locks WHERE NAME = ? AND OWNER = ?")) {
			ps.setString(1, name);
			ps.setString(2, owner);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IMException("Lock " + name + " could not be released", e);
		}
	}
}
