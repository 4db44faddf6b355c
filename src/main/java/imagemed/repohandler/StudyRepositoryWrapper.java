/*
 * Builds a study's folder path under the root named by the repository's environment variable and
 * optionally creates it. The path is returned whether or not mkdirs succeeded.
 */
package imagemed.repohandler;

import imagemed.imsession.IMEnvBase;

import java.io.File;

/**
 * The folders of the studies in the repositories.
 */
public class StudyRepositoryWrapper {

	/**
	 * The study's folder in the repository; made when create is set.
	 */
	public static String createDirectory(Repository repository, String study, boolean create) {
		File dir = new File(IMEnvBase.getEnv(repository.getEnvName()), study);
		if (create) {
			dir.mkdirs();
		}
		return dir.getPath();
	}
}
