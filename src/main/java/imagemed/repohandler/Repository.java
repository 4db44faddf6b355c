/*
 * Ties each repository to the environment variable that holds its root folder, which
 * StudyRepositoryWrapper reads when it builds a study folder path.
 */
package imagemed.repohandler;

/**
 * The repositories of rendered images: PROCESSED (REPOSITORY_PROCESSED) and CACHE
 * (REPOSITORY_CACHE).
 */
public enum Repository {
	PROCESSED("REPOSITORY_PROCESSED"), CACHE("REPOSITORY_CACHE");

	private final String envName;

	Repository(String envName) {
		this.envName = envName;
	}

	public String getEnvName() {
		return envName;
	}
}
