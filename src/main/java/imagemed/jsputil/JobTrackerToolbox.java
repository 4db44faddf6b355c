package imagemed.jsputil;

import com.erad.pacs.services.usermanager.client.Session;

import imagemed.util.OperLogEntry;
import imagemed.util.Syslog;

/**
 * The counters of the job tracker.
 */
public class JobTrackerToolbox {
	public enum ProblemType {
		NONE, NOTEXIST, TEMP
	}

	public static void addOneToField(String jobId, String field) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void logError(Session session, Syslog logger, OperLogEntry entry, String jobId, boolean failed,
			ProblemType problemType) {
		throw new UnsupportedOperationException("TODO");
	}
}
