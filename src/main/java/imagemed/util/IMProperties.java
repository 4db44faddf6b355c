/*
 * Reads and writes Properties as plain Key=Value lines, writing the keys in sorted order so that
 * equal contents always give the same text.
 */
package imagemed.util;

import java.util.Properties;

/**
 * Properties read from a record: one Key=Value a line.
 */
public class IMProperties extends Properties {
	private static final long serialVersionUID = 1L;

	/**
	 * Reads the Key=Value lines of a record; lines without '=' are skipped.
	 *
	 * @return false when there is no record to read
	 */
	public boolean recReadFromString(String content) {
		// Null leaves the properties as they were.
		if (content == null) {
			return false;
		}
		for (String line : content.split("\\r?\\n")) {
			int eq = line.indexOf('=');
			// eq > 0 skips lines without '=' and lines that start with it; keys and values are
			// trimmed, and a repeated key keeps its last value.
			if (eq > 0) {
				setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return true;
	}

	/**
	 * Writes the properties back as Key=Value lines.
	 */
	public String recWriteToString() {
		StringBuilder sb = new StringBuilder();
		// Sorting makes the output independent of hash order; StoreState.modify compares two such
		// texts to detect a change.
		for (String key : new java.util.TreeSet<String>(stringPropertyNames())) {
			sb.append(key).append('=').append(getProperty(key)).append('\n');
		}
		return sb.toString();
	}
}
