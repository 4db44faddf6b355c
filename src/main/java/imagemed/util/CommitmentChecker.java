/*
 * Answers whether storage commitments are to be sent by asking the registration database whether
 * the storage commitment service is present.
 */
package imagemed.util;

import com.erad.pacs.store.RegistrationDBConnector;

import java.sql.SQLException;

/**
 * Tells whether storage commitments are to be sent: when a device has the storage commitment
 * service (ComU).
 */
public class CommitmentChecker {

	public static CommitmentChecker get() {
		return new CommitmentChecker();
	}

	/**
	 * The connector is closed by try-with-resources; a database error is logged and counts as not
	 * needed, so no commitment is sent.
	 */
	public boolean isNeeded() {
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			return rdbc.cDB().haveComU();
		} catch (SQLException e) {
			Helper.ERRORLOG("CommitmentChecker", e.getMessage());
			return false;
		}
	}
}
