/*
 * Reads settings straight from the process environment on each call; they do not change while the
 * process runs.
 */
package imagemed.imsession;

/**
 * Access to the settings of the program, which are its process environment.
 */
public class IMEnvBase {

	/**
	 * Returns the environment variable, or null when it is not set.
	 */
	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
