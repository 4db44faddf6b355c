/*
 * Writes messages to a named log4j logger, mapping syslog levels to log4j levels and prefixing the
 * facility in brackets when one is given.
 */
package imagemed.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A log facility with syslog levels (0 emergency ... 7 debug), written through log4j.
 */
public class Syslog {
	private final Logger logger;
	private final String facility;

	public Syslog(String name, int option, String facility) {
		this.logger = LogManager.getLogger(name);
		this.facility = facility;
	}

	public void syslog(int level, String message) {
		logger.log(toLevel(level), facility == null ? message : "[" + facility + "] " + message);
	}

	static Level toLevel(int level) {
		// 0 to 3, and any negative level, map to ERROR; 4 maps to WARN, 5 and 6 to INFO, and 7 and
		// above to DEBUG.
		if (level <= 3) {
			return Level.ERROR;
		} else if (level == 4) {
			return Level.WARN;
		} else if (level <= 6) {
			return Level.INFO;
		}
		return Level.DEBUG;
	}
}
