/*
 * Resolves config file paths from environment variables and reads single keys, parsing the whole
 * file again on each call.
 */
package imagemed.imsession;

import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Settings of the program: the environment and the Key=Value config files it names.
 */
public class IMEnv extends IMEnvBase {

	/** The archive settings of this server. */
	public static final String ARCHIVE_CONF = getEnv("ARCHIVE_VAR") + "/archive.cfg";

	/**
	 * Reads one key of a Key=Value config file; null when the file or the key is missing.
	 */
	public static String getConfigProperty(String file, String key) {
		// null as the default makes a missing file and a missing key look the same to the caller.
		return getConfigProperty(file, key, null);
	}

	/**
	 * Reads one key of a Key=Value config file; the default when the file or the key is missing.
	 */
	public static String getConfigProperty(String file, String key, String defaultValue) {
		IMProperties prp = new IMProperties();
		try {
			prp.recReadFromString(Files.readString(Paths.get(file), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			// Read and parse errors, runtime ones included, give the default just as a missing
			// file does.
			return defaultValue;
		}
		return prp.getProperty(key, defaultValue);
	}

	public static void debugLog(String message) {
		Helper.DEBUG(message);
	}
}
