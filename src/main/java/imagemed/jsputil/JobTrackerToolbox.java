/*
 * Keeps per-job counters in the jobtracker table and writes job error lines to syslog. A count is
 * an upsert that creates the row at 1 or adds one to it. Database errors are logged, not thrown,
 * so a failed count never stops the caller.
 */
package imagemed.jsputil;

import com.erad.pacs.services.usermanager.client.Session;
import com.erad.pacs.store.RegistrationDBConnector;

import imagemed.util.Helper;
import imagemed.util.OperLogEntry;
import imagemed.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The counters of the job tracker (table jobtracker: JOBID, FIELD, CNT), e.g. JTNS objects sent,
 * JTNR to retry, JTNF failed.
 */
public class JobTrackerToolbox {
	public enum ProblemType {
		NONE, NOTEXIST, TEMP
	}

	public static void addOneToField(String jobId, String field) {
		// ON DUPLICATE KEY UPDATE needs a unique key over JOBID and FIELD to add to an existing
		// row; each call opens and closes its own connection and statement.
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance();
				PreparedStatement ps = rdbc.nativeDB().prepareStatement(
						"INSERT INTO jobtracker (JOBID, FIELD, CNT) VALUES (?, ?, 1) ON DUPLICATE KEY UPDATE CNT = CNT + 1")) {
			ps.setString(1, jobId);
			ps.setString(2, field);
			ps.executeUpdate();
		} catch (SQLException e) {
			Helper.ERRORLOG("JobTrackerToolbox", "Counting " + field + " of job " + jobId + ": " + e.getMessage());
		}
	}

	/**
	 * Logs the error of the job: failed for good, or to be retried, and what kind of problem it is.
	 */
	public static void logError(Session session, Syslog logger, OperLogEntry entry, String jobId, boolean failed,
			ProblemType problemType) {
		// The line is logged at level 3, and the session user is appended only when a session is
		// given.
		logger.syslog(3, "Job " + jobId + (failed ? " failed" : " will retry") + " [" + problemType + "]: " + entry
				+ (session == null ? "" : " SESSION=" + session.getUser()));
	}
}
