/*
 * Derives both per-study paths from MULTIHUB_HOME on each call. Neither method checks for or
 * creates the files, so callers test for them.
 */
package imagemed.dotcom.multihub;

import imagemed.imsession.IMEnvBase;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Files of studies being moved to another hub, in MULTIHUB_HOME/&lt;study&gt;: the move info "info"
 * (see MHInfo), there while the study is being moved, and the folder "lateobjects" of the objects
 * that arrive meanwhile.
 */
public class MHUtils {

	public static Path getInfoFile(String study) {
		return Paths.get(IMEnvBase.getEnv("MULTIHUB_HOME"), study, "info");
	}

	public static Path getLateObjectDir(String study) {
		return Paths.get(IMEnvBase.getEnv("MULTIHUB_HOME"), study, "lateobjects");
	}
}
