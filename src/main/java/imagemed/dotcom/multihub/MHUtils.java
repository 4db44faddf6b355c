package imagemed.dotcom.multihub;

import java.nio.file.Path;

/**
 * Files of studies being moved to another hub.
 */
public class MHUtils {

	public static Path getInfoFile(String study) {
		throw new UnsupportedOperationException("TODO");
	}

	public static Path getLateObjectDir(String study) {
		throw new UnsupportedOperationException("TODO");
	}
}
