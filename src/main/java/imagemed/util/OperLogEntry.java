package imagemed.util;

import com.erad.pacs.services.usermanager.client.Session;

/**
 * An entry of the operation log.
 */
public class OperLogEntry {
	public enum LEVEL {
		OBJECT, STUDY
	}

	public enum FIELD {
		USER, FNAME, STUDY, PNAME, MODALITY, HOST, MESSAGE
	}

	public OperLogEntry(LEVEL level, String action) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setField(FIELD field, String value) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setLevel(LEVEL level) {
		throw new UnsupportedOperationException("TODO");
	}

	public void log(Session session, Syslog logger, int level) {
		throw new UnsupportedOperationException("TODO");
	}
}
