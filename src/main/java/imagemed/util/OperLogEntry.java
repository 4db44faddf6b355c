/*
 * Collects the level, action and fields of one operation and writes them as a single line through
 * a Syslog, adding the session's user when a session is given.
 */
package imagemed.util;

import com.erad.pacs.services.usermanager.client.Session;

import java.util.EnumMap;
import java.util.Map;

/**
 * An entry of the operation log: a level (object or study), an action and fields, logged as one
 * line "LEVEL action FIELD=value ...", e.g. "OBJECT fwd USER=alice FNAME=CT.1.2 STUDY=1.2 ...",
 * with the user of the session it was logged under as SESSION.
 */
public class OperLogEntry {
	public enum LEVEL {
		OBJECT, STUDY
	}

	public enum FIELD {
		USER, FNAME, STUDY, PNAME, MODALITY, HOST, MESSAGE
	}

	private LEVEL level;
	private final String action;
	/**
	 * An EnumMap lists fields in the order FIELD declares them, whatever order they were set in;
	 * setting a field again replaces its value.
	 */
	private final Map<FIELD, String> fields = new EnumMap<FIELD, String>(FIELD.class);

	public OperLogEntry(LEVEL level, String action) {
		this.level = level;
		this.action = action;
	}

	public void setField(FIELD field, String value) {
		fields.put(field, value);
	}

	public void setLevel(LEVEL level) {
		this.level = level;
	}

	public void log(Session session, Syslog logger, int level) {
		// The int level here is the syslog level handed to Syslog, not the LEVEL of the entry.
		logger.syslog(level, toString() + (session == null ? "" : " SESSION=" + session.getUser()));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(level + " " + action);
		// A null value is written as "null".
		fields.forEach((field, value) -> sb.append(' ').append(field).append('=').append(value));
		return sb.toString();
	}
}
